package com.interactivemesh.jfx.importer.obj;

/**
 * Options for OBJ import.<br>
 * NONE - doesn't change anything.<br>
 * GENERATE_NORMALS - smoothing groups from the crease angle instead of the file's s and vn.<br>
 * REVERSE_GEOMETRY - reverses the orientation of the faces.<br>
 * MAP_WRITABLEIMAGE - map texture images as WritableImage.<br>
 */
public enum ObjImportOption {
    NONE,
    GENERATE_NORMALS,
    REVERSE_GEOMETRY,
    MAP_WRITABLEIMAGE
}
