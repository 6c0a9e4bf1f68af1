package com.interactivemesh.jfx.importer.x3d;

import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;

final class CadNode extends GroupingNode
{
  //-------------------------------------------------------------------------------
  // Fields

  String defaultIdName = null; // 'CADAssembly' or 'CADPart'
  String name = null;
  boolean[] visible = null;

  String center = null;
  String rotation = null;
  String scale = null;
  String scaleOrientation = null;
  String translation = null;

  //-------------------------------------------------------------------------------
  // Constructors

  CadNode(ElementBase _base, ElementCache _cache)
  {
    super(_base, _cache);
  }

  //-------------------------------------------------------------------------------
  // Methods

  @Override
  void setDEF(String v)
  {
    if (v != null) {
      def = v;
      cache.putGroupingNode(def, this);
    }
  }

  @Override
  void initialize()
  {
    super.initialize();
  }

  @Override
  void clear()
  {
    super.clear();
  }

  @Override
  Node getNode(Group nodeParent)
  {
    // Later USE calls return a clone of the first built group. Each reference therefore gets its
    // own node, because a JavaFX node can have only one parent.
    if (sharedGroup != null && use != null) // use cached shared group
      return base.cloneGroup(sharedGroup); // clone cached node

    Group newGrp = new Group(); // create new node

    if (use != null) // keep the group for later USE references
      sharedGroup = newGrp;

    // set the group node name
    String cadName;
    // The id falls back from name to DEF to the default id. A null result from createUniqueName
    // moves on to the next candidate.
    if ((cadName = base.createUniqueName(name)) == null) // priority to name field
      if ((cadName = base.createUniqueName(def)) == null) // else use DEF id
        cadName = base.createUniqueName(defaultIdName); // else use a default specified id

    newGrp.setId(cadName);
    base.putNamedNode(cadName, newGrp);

    // defaultIdName must be set before this call, or equals throws NullPointerException.
    if (defaultIdName.equals("CADPart")) // part have tranforms
      base.xUtils.createAndAddTransforms(newGrp.getTransforms(), center, rotation, scale, scaleOrientation, translation);

    if (nodeParent != null) // attached before its children are built, as in GroupingNode
      nodeParent.getChildren().add(newGrp);

    addChildNodes(newGrp);

    // shortcut if no visible array or if it is empty
    if (visible != null && visible.length > 0) {
      ObservableList<Node> children = newGrp.getChildren();

      // Flags map to children by index. For example, 3 flags and 5 children set only the first
      // three, and surplus flags are reported below.
      int min = Math.min(visible.length, children.size());

      for (int i = 0; i < min; i++)
        children.get(i).setVisible(visible[i]);

      if (visible.length > children.size())
        System.out.println("CadNode : CADLayer : visible.length > children.size! -> " + visible.length + '/' + children.size());
    }

    return newGrp;
  }
}
