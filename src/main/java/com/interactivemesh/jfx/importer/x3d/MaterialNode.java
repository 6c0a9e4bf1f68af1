/*
 * Holds one material's attribute values, preset with defaults that the parser may overwrite, and
 * registers itself under its DEF name so that USE references can find it.
 */
package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.paint.Color;

final class MaterialNode extends AbstractSceneElement {

    float ambientIntensity = 0.2f;
    float shininess = 0.2f;
    float transparency = 0.0f;
    Color diffuseColor = Color.color(0.8, 0.8, 0.8);
    Color emissiveColor = Color.color(0.0, 0.0, 0.0);
    Color specularColor = Color.color(0.0, 0.0, 0.0);

    MaterialNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void setDEF(String def) {
        if (def != null) {
            this.def = def;
            cache.putMaterialNode(def, this);
        }
    }

    @Override
    void initialize() {
    }

    @Override
    void clear() {
        super.clear();
    }
}
