/*
 * Wraps the scene's top-level grouping node. It passes initialize and clear on to it and exposes
 * its child nodes, along with a layer order array that stays null unless assigned.
 */
package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.Node;

final class SceneX extends AbstractElement {
    private final GroupingNode  topNodes;
    int[] layerOrder = null;

    SceneX(ElementBase base, ElementCache cache, GroupingNode topNodes) {
        super(base, cache);
        this.topNodes = topNodes;
    }

    @Override
    void initialize() {
        topNodes.initialize();
    }

    @Override
    void clear() {
        topNodes.clear();
    }

    Node [] getTopNodes() {
        return topNodes.getChildNodes();
    }

    int[] getLayerOrder() {
        return layerOrder;
    }
}
