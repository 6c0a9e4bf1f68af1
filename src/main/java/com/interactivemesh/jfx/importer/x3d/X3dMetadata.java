package com.interactivemesh.jfx.importer.x3d;

/**
 * Common DEF and name of metadata nodes; both stay null with the no-argument constructor.
 */
abstract class X3dMetadata
{
  private String def = null;
  private String name = null;
  private boolean isUsed = false;
  
  X3dMetadata() { }

  X3dMetadata(final String d, final String n)
  {
    def = d;
    name = n;
  }

  /**
   * Returns the "DEF" part of the X3dMetadata.
   * @return String with DEF of the X3Dmetadata, can be {@code null}
   */
  public String getDEF() { return def; }

  /**
   * Returns the name of the X3Dmetadata.
   * @return String with name of the X3Dmetadata, can be {@code null}
   */
  public String getName() { return name; }

  /**
   * Returns the isUsed property of the X3Dmetadata.
   * @return {@code true} if the X3Dmetadata was used, otherwise {@code false}
   */
  public boolean isUsed() { return isUsed; }
  
  /**
   * One-way flag; nothing in this class resets it.
   */
  void setUsed() { isUsed = true; }
}
