/*
 * Holds the attributes of a light parsed from a light element and turns them into a JavaFX light.
 * Each light kind becomes a PointLight here, with color, on state and location applied. A USE'd
 * node stores the first light it builds, and later calls return clones from base.
 */
package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.Group;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.PointLight;
import javafx.scene.paint.Color;
import javafx.scene.transform.Translate;

final class LightNode extends AbstractNodeElement {

    //--INSTANCE--------------------------------------------------------------

    boolean isDirectional = false;
    boolean isPoint = false;
    boolean isSpot = false;
    Color color = null;
    boolean on = true;
    Translate location = null;
    LightBase sharedLight = null;

    LightNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void setDEF(String def) {
        if (def != null) {
            this.def = def;
            cache.putLightNode(def, this);
        }
    }

    @Override
    void initialize() {
    }

    @Override
    void clear() {
        sharedLight = null;
        super.clear();
    }

    @Override
    Node getNode(Group parentGroup) {
        if (sharedLight != null && use != null) {
            // The stored light is cloned, because one light node cannot sit in two places in the
            // scene graph.
            return base.cloneLight(sharedLight);
        }

        PointLight pointLight = new PointLight();
        if (color != null) {
            pointLight.setColor(color);
        }
        pointLight.setLightOn(on);
        if (location != null) {
            pointLight.getTransforms().add(location);
        }
        String nodeId = base.createUniqueName(def);
        if (nodeId == null) {
            nodeId = base.createUniqueName("PointLight");
        }
        pointLight.setId(nodeId);
        base.putNamedNode(nodeId, pointLight);
        // Besides being returned, the light is recorded with base as one of the scene's lights.
        base.addLight(pointLight);

        if (use != null) {
            sharedLight = pointLight;
        }
        return pointLight;
    }
}
