package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.Group;
import javafx.scene.Node;

/**
 * Replace Transform with Group in the Scene Graph
 */
final class TransformNode extends GroupingNode {
    /**
     * Raw attribute strings, converted only when the group is built. null means the attribute was
     * absent.
     */
    String center = null;
    String rotation = null;
    String scale = null;
    String scaleOrientation = null;
    String translation = null;


    TransformNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void setDEF(String nodeDEF) {
        if (nodeDEF != null) {
            def = nodeDEF;
            this.cache.putTransformNode(nodeDEF, this);
        }
    }

    @Override
    void initialize() {
        super.initialize();
    }

    @Override
    void clear() {
        super.clear();
    }

    @Override
    Node getNode(Group rootNode) {
        // A USE'd transform with a built shared group returns a clone, because a JavaFX node can
        // have only one parent and so cannot be placed in the scene twice.
        if (sharedGroup != null && use != null) {
            return base.cloneGroup(sharedGroup);
        }

        Group group = createGroupInstance();
        // The transforms are attached to the group, and the group to its parent, before the
        // children are added.
        base.xUtils.createAndAddTransforms(group.getTransforms(), center, rotation, scale, scaleOrientation, translation);
        if (rootNode != null) rootNode.getChildren().add(group);
        addChildNodes(group);

        return group;
    }
}
