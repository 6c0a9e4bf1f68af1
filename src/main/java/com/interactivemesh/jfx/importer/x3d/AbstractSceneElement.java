/*
 * Adds DEF and USE ids and an optional metadata element to scene elements. setDEF stays abstract
 * so each subtype registers in its own cache map, while setUSE only records the id, which
 * subclasses check before reusing a shared result built earlier.
 */
package com.interactivemesh.jfx.importer.x3d;

abstract class AbstractSceneElement extends AbstractElement
{
  //-------------------------------------------------------------------------------
  // Fields

  String def = null;
  String use = null;
  AbstractMetaData metadata = null;

  //-------------------------------------------------------------------------------
  // Constructors

  AbstractSceneElement(ElementBase _base, ElementCache _cache)
  {
    super(_base, _cache);
  }

  //-------------------------------------------------------------------------------
  // Methods

  abstract void setDEF(String v);

  final void setUSE(String v)
  {
    use = v;
  }

  @Override
  void clear() // we clear the metadata for each node
  {
    if (metadata != null) {
      metadata.clear();
      metadata = null; // watch out for shared metadata ... !!
    }
  }

  final AbstractMetaData getMetaData()
  {
    return metadata;
  }

  final void setMetaData(AbstractMetaData v)
  {
    metadata = v;
  }
}
