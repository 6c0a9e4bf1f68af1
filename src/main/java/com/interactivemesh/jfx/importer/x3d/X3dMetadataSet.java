package com.interactivemesh.jfx.importer.x3d;

import java.util.ArrayList;

/**
 * Metadata set node holding child sets and values in insertion order; each list is created on its
 * first add.
 */
final class X3dMetadataSet extends X3dMetadata
{
  private ArrayList<X3dMetadataSet> metaSets = null;
  private ArrayList<X3dMetadataValue> metaValues = null;
  
  private X3dMetadataSet() { }
  
  X3dMetadataSet(final String defStr, final String nameStr)
  {
    super(defStr, nameStr);
  }
  
  @Override public String toString()
  {
    return super.toString() + " - Name = " + getName();
  }
  
  /**
   * A null set is ignored.
   */
  void addSetNode(final X3dMetadataSet set)
  {
    if (set != null) {
      if (metaSets == null) { metaSets = new ArrayList<>(); }
      metaSets.add(set);
    }
  }
  
  /**
   * A null value is ignored.
   */
  void addValueNode(final X3dMetadataValue value)
  {
    if (value != null) {
      if (metaValues == null) { metaValues = new ArrayList<>(); }
      metaValues.add(value);
    }
  }
  
  /**
   * Returns all child MetadataSets.
   * @return All child MetadataSets, or null if there are none
   */
  public X3dMetadataSet[] getAllSets()
  {
    // Builds a new array on each call, so changing it does not change the children.
    X3dMetadataSet[] metaSetArray = null;
    if (metaSets != null && !metaSets.isEmpty()) {
      metaSetArray = new X3dMetadataSet[metaSets.size()];
      metaSets.toArray(metaSetArray);
    }
    return metaSetArray;
  }
  
  /**
   * Returns all child MetadataValues.
   * @return All child MetadataValues, or null if there are none
   */
  public X3dMetadataValue[] getAllValues()
  {
    X3dMetadataValue[] valueArray = null;
    if (metaValues != null && !metaValues.isEmpty()) {
      valueArray = new X3dMetadataValue[metaValues.size()];
      metaValues.toArray(valueArray);
    }
    return valueArray;
  }
  
  /**
   * Returns all MetadataSet with the specified name attribute, if such a MetadataSet is available.
   * This method can be seen as equal to {@code getChild(String)} of a tree type implementation.
   * @param name The name of the MetadataSet, which needs to be returned
   * @return All MetadataSets with the specified name attribute, if such a MetadataSet is available, otherwise null
   */
  public X3dMetadataSet[] getSets(final String name)
  {
    // Null only when there are no child sets at all; when there are children but none match, the
    // result is an empty array.
    X3dMetadataSet[] metaSetArray = null;
    if (metaSets != null && !metaSets.isEmpty()) {
      final ArrayList<X3dMetadataSet> list = new ArrayList<>();
      // Matching is exact and case-sensitive.
      for (X3dMetadataSet meta : metaSets) { if (meta.getName() != null && meta.getName().equals(name)) { list.add(meta); } }
      metaSetArray = new X3dMetadataSet[list.size()];
      list.toArray(metaSetArray);
    }
    return metaSetArray;
  }
  
  /**
   * Returns all MetadataValue with the specified name attribute, if such a MetadataValue is available.
   * This method can be seen as equal to {@code getChild(String)} of a tree type implementation.
   * @param name The name of the MetadataValue, which needs to be returned
   * @return All MetadataValues with the specified name attribute, if such a MetadataValue is available, otherwise null
   */
  public X3dMetadataValue[] getValues(final String name)
  {
    // Null only when there are no child values at all; when there are values but none match, the
    // result is an empty array.
    X3dMetadataValue[] valueArray = null;
    if (metaValues != null && !metaValues.isEmpty()) {
      final ArrayList<X3dMetadataValue> list = new ArrayList<>();
      for (X3dMetadataValue value : metaValues) { if (value.getName() != null && value.getName().equals(name)) { list.add(value); } }
      valueArray = new X3dMetadataValue[list.size()];
      list.toArray(valueArray);
    }
    return valueArray;
  }
  
  /**
   * Returns the first MetadataSet with the specified name attribute, if such a MetadataSet is available.
   * This method can be seen as equal to {@code getChild(String)} of a tree type implementation.
   * @param name The name of the MetadataSet, which needs to be returned
   * @return The first MetadataSet with the specified name attribute, if such a MetadataSet is available, otherwise null
   */
  public X3dMetadataSet getSet(final String name)
  {
    // Returns the first match in insertion order.
    if (metaSets != null && !metaSets.isEmpty()) {
      for (X3dMetadataSet meta : metaSets) { if (meta.getName() != null && meta.getName().equals(name)) { return meta; } }
    }
    return null;
  }
  
  /**
   * Returns the first MetadataValue with the specified name attribute, if such a MetadataValue is available.
   * This method can be seen as equal to {@code getChild(String)} of a tree type implementation.
   * @param name The name of the MetadataValue, which needs to be returned
   * @return The first MetadataValue with the specified name attribute, if such a MetadataValue is available, otherwise null
   */
  public X3dMetadataValue getValue(final String name)
  {
    if (metaValues != null && !metaValues.isEmpty()) {
      // Returns the first match in insertion order.
      for (X3dMetadataValue value : metaValues) { if (value.getName() != null && value.getName().equals(name)) { return value; } }
    }
    return null;
  }
}
