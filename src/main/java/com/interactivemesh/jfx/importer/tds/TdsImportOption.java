/*
 * Flags that are read and written as an EnumSet through TdsModelImporter's options methods.
 */
package com.interactivemesh.jfx.importer.tds;

public enum TdsImportOption {
    NONE,
    GENERATE_NORMALS,
    REVERSE_GEOMETRY,
    MAP_WRITABLEIMAGE
}
