/*
 * Holds a texture-properties element without any build logic. A non-null DEF name registers it in
 * the cache so that later USE references can find it.
 */
package com.interactivemesh.jfx.importer.x3d;

final class TexturePropertiesNode extends AbstractSceneElement {

    TexturePropertiesNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void setDEF(String nodeDEF) {
        if (nodeDEF != null) {
            def = nodeDEF;
            cache.putTexPropertiesNode(nodeDEF, this);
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
