/*
 * Wraps an import of another X3D file as a group in the current scene. getNode puts the nested
 * scene's top nodes into a new Group, names and registers it with base together with its file
 * path, and then clears the nested import. A USE'd node keeps that first group and later returns
 * clones of it.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.FilePath;

import java.net.URL;

import javafx.scene.Group;
import javafx.scene.Node;

final class InlineNode extends AbstractNodeElement {

    //--INSTANCE--------------------------------------------------------------

    final X3D x3d;
    private final String importedPath;
    private final URL absolutePath;
    private Group sharedInlineGroup = null;

    InlineNode(ElementBase base, ElementCache cache, X3D x3d, String importedPath, URL absolutePath) {
        super(base, cache);
        this.x3d = x3d;
        this.importedPath = importedPath;
        this.absolutePath = absolutePath;
    }

    @Override
    void setDEF(String def) {
        if (def != null) {
            this.def = def;
            // Registers this node in the cache under its DEF name so that USE references can find
            // it.
            cache.putInlineNode(def, this);
        }
    }

    @Override
    void initialize() {
        if (x3d != null) {
            x3d.initialize();
        }
    }

    @Override
    void clear() {
        if (x3d != null) {
            x3d.clear();
        }
        sharedInlineGroup = null;
        super.clear();
    }

    @Override
    Node getNode(Group parentGroup) {
        if (sharedInlineGroup != null && use != null) {
            // Later uses clone the stored group, because a JavaFX node can have only one parent.
            return base.cloneGroup(sharedInlineGroup);
        }

        final Group inlineGroup = new Group();
        if (x3d != null) {
            final SceneX scene = x3d.getScene();
            if (scene != null) {
                final Node[] topNodes = scene.getTopNodes();
                if (topNodes != null && topNodes.length > 0) {
                    inlineGroup.getChildren().addAll(topNodes);
                }
            }
        }

        if (use != null) {
            sharedInlineGroup = inlineGroup;
        }

        // Falls back to a unique name built from "Inline" when the DEF gives no name.
        String nodeId = base.createUniqueName(def);
        if (nodeId == null) {
            nodeId = base.createUniqueName("Inline");
        }
        inlineGroup.setId(nodeId);
        base.putNamedNode(nodeId, inlineGroup);
        base.putInlinePath(inlineGroup, new FilePath(importedPath, absolutePath));

        // release the imported data
        if (x3d != null) {
            // The nested import is cleared once its top nodes are moved into the group, so a
            // rebuild without the stored group would find no data.
            x3d.clear();
        }
        return inlineGroup;
    }

}
