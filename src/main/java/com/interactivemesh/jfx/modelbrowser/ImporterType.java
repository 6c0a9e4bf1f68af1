package com.interactivemesh.jfx.modelbrowser;

/**
 * Importer types.
 * 
 */
enum ImporterType
{
  ALL,
  ALL3D,
  COL,          //   COL
  FXML_LOADER,
  FXML_IMPORTER,
  OBJ,          //   *.obj
  /**
   * name() returns "Stl" for this constant, unlike the upper-case names of the others.
   */
  Stl,          //   *.stl
  TDS,          //   *.3ds
  X3D;          //   *.x3d
}
