package com.interactivemesh.jfx.modelbrowser;

/**
 * Types of the file and its format.
 * 
 */
enum FileType
{
  /**
   * Each constant stands for the file suffix noted beside it; ALL3D and ARCHIVE carry none.
   */
  ALL,       //   *.*
  ALL3D,
  ARCHIVE,
  TDS,       //   *.3DS
  COL,       //   *.COL
  FXML,      //   *.fxml
  OBJ,       //   *.obj
  STL,       //   *.stl
  X3D;       //   *.x3d
}
