/*
 * Base for scene elements that build a JavaFX Node. Subclasses implement getNode, which receives
 * the parent Group the new node may attach to.
 */
package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.Group;
import javafx.scene.Node;

abstract class AbstractNodeElement extends AbstractSceneElement
{
  //-------------------------------------------------------------------------------
  // Constructors

  AbstractNodeElement(ElementBase _base, ElementCache _cache)
  {
    super(_base, _cache);
  }

  //-------------------------------------------------------------------------------
  // Methods

  abstract Node getNode(Group nodeParent);
}
