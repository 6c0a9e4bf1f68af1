package com.interactivemesh.jfx.importer.x3d;

/**
 * Import options for X3D.
 */
public enum X3dImportOption
{
  /**
   * EnumSet iterates these constants in declaration order.
   */
  NONE,
  /**
   * Generate the normals if the file does not contain normals.
   */
  GENERATE_NORMALS,
  /**
   * Ignore camera.
   */
  IGNORE_CAMERAS,
  /**
   * Ignore all lights.
   */
  IGNORE_LIGHTS,
  REVERSE_GEOMETRY,
  /**
   * Let the material use a (WritableImage) map.
   */
  MAP_WRITABLEIMAGE;
}
