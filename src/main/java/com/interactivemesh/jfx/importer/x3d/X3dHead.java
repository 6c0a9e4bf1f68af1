package com.interactivemesh.jfx.importer.x3d;

import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public final class X3dHead
{
  // unit categories of the X3D "unit" statement
  public static enum UnitCat
  {
    ANGLE, FORCE, LENGTH, MASS;
    static UnitCat get(final String s)
    {
      // Every category name has at least four letters, so shorter strings are rejected before
      // valueOf.
      if (s == null || s.length() <= 3) return null;
      // Matching ignores case: "length" maps to LENGTH.
      final String ups = s.toUpperCase();
      try { return UnitCat.valueOf(ups); }
      catch (NullPointerException ne) { return null; }
      catch (IllegalArgumentException ie) { return null; }
    }
  }
  
  String profile = null;
  String version = null;
  /**
   * Each list and the map stay null until the parser adds a first entry; the getters return them
   * as they are.
   */
  List<Pair<String, Integer>> components = null;
  List<Pair<String, String>> metas = null;
  Map<UnitCat, Pair<String, Double>> units = null;

  X3dHead() { }
  
  /**
   * Returns the X3D version.
   * @return The version of the X3D file as a String. Can be {@code null}.
   */
  public String getVersion() { return version; }
  
  /**
   * Returns the profile of the X3D.
   * @return The profile of the file as a String. Can be {@code null}.
   */
  public String getProfile() { return profile; }

  public List<Pair<String, Integer>> getComponents() { return components; }

  public List<Pair<String, String>> getMedadata() { return metas; }

  public Map<UnitCat, Pair<String, Double>> getUnits() { return units; }
}
