/*
 * Holds one metadata value node: its DEF, its name and the raw value object. The typed getters
 * give the first element of that value when it is an array of the matching type.
 */
package com.interactivemesh.jfx.importer.x3d;

final class X3dMetadataValue extends X3dMetadata
{
  private Object value = null;
      
  private X3dMetadataValue() { }
  
  X3dMetadataValue(final String defStr, final String nameStr, final Object val)
  {
    super(defStr, nameStr);
    value = val;
  }
      
  @Override public String toString()
  {
    return super.toString() + " - Name = " + getName();
  }
  
  public Object getValue() { return value; }
  
  public boolean getBoolean() throws ClassCastException
  {
    // The value must be a boolean array, as the metadata parser makes it.
    return ((boolean[]) value)[0];
  }
  
  /**
   * Like the other typed getters, this reads element 0 of the stored array. A value of another
   * type throws ClassCastException, and an empty array throws ArrayIndexOutOfBoundsException.
   */
  public double getDouble() throws ClassCastException { return ((double[]) value)[0]; }

  public float getFloat() throws ClassCastException { return ((float[]) value)[0]; }

  public int getInt() throws ClassCastException { return ((int[]) value)[0]; }
  
  public String getString() throws ClassCastException { return ((String[]) value)[0]; }
}
