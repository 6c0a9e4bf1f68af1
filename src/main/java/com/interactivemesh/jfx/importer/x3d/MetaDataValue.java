/*
 * Holds one metadata value, stored as an array of its type. The typed getters cast the value and
 * return its first element.
 */
package com.interactivemesh.jfx.importer.x3d;

final class MetaDataValue extends AbstractMetaData {

    //--INSTANCE--------------------------------------------------------------

    Object value = null;

    MetaDataValue(ElementBase base, ElementCache cache) {
        this(base, cache, null);
    }

    MetaDataValue(ElementBase base, ElementCache cache, Object value) {
        super(base, cache);
        this.value = value;
    }

    @Override
    void initialize() {
    }

    @Override
    void clear() {
        value = null;
        super.clear();
    }

    Object getValue() {
        return value;
    }

    /**
     * The caller must know the stored type: a different array type throws ClassCastException, an
     * empty array throws ArrayIndexOutOfBoundsException, and null throws NullPointerException.
     */
    boolean getBoolean() {
        return ((boolean[]) value)[0];
    }

    double getDouble() {
        return ((double[]) value)[0];
    }

    float getFloat() {
        return ((float[]) value)[0];
    }

    int getInteger() {
        return ((int[]) value)[0];
    }

    String getString() {
        return ((String[]) value)[0];
    }
}
