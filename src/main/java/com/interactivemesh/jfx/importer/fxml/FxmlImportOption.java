package com.interactivemesh.jfx.importer.fxml;

/**
 * Options for FXML import.<br>
 * For multiple options<br>
 * use:<br>
 * setOptions(
 * FxmlImportOption.GENERATE_NORMALS,<br>
 * FxmlImportOption.MAP_WRITABLEIMAGE....)<br>
 * <br>
 * NONE - doesn't change anything.<br>
 * GENERATE_NORMALS - replace the indexed normal data with<br>
 * surface generated normals.<br>
 * IGNORE_LIGHTS - ignore all lights from file input.<br>
 * IGNORE_CAMERAS - ignore all camera related data ( viewpoints, etc. )<br>
 * REVERSE_GEOMETRY - reverses orientation and surface normals.<br>
 * MAP_WRITABLEIMAGE - map texture images as WritableImage.<br>
 */

public enum FxmlImportOption {

  /**
   * Doesn't change anything !
   */
  NONE,
  /**
   * Generate new surface normals for mesh objects.
   * Overwrites existing normals.
   */
  GENERATE_NORMALS,
  /**
   * Ignore all camera related data for scene ! ( viewpoints, etc. )
   */
  IGNORE_CAMERAS,
  /**
   * Ignore all lights from file for scene !
   */
  IGNORE_LIGHTS,
  /**
   * Reverse mesh's orientation and surface normals.<br>
   */
  REVERSE_GEOMETRY,
  /**
   * Map texture images as WritableImage.<br>
   */
  MAP_WRITABLEIMAGE
}
