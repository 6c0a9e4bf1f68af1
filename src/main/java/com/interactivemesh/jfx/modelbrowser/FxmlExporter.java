/*
 * Base for exporters that write FXML text to a file through a single BufferedWriter opened in the
 * constructor. A subclass sets the is* flags to the node and transform types it will emit, then
 * writes parts in document order: writeXML first, since an XML declaration is only valid at the
 * very start, then writeComments and writeModelImports or writeMeshImports, then its own body, and
 * finally close. getTabs builds indentation strings and caches them per level. Write errors are
 * printed and swallowed, so later writes still run after one fails.
 */
package com.interactivemesh.jfx.modelbrowser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Base class of the FXML exporters: writes the XML header, comments and import lines.
 * 
 */
abstract class FxmlExporter
{
  // flags for FXML imports
  boolean isAmbLight    = false;
  boolean isGroup       = false;
  boolean isParCam      = false;
  boolean isPerCam      = false;
  boolean isPointLight  = false;
  
  boolean isImage       = false;
  boolean isColor       = false;
  boolean isPhongMat    = false;
  
  boolean isMeshView    = false;
  boolean isTriaMesh    = false;
  
  /**
   * Each flag adds one import line in writeModelImports; isRotate adds two, Point3D and Rotate.
   */
  boolean isAffine      = false;
  boolean isRotate      = false;
  boolean isScale       = false;
  boolean isTranslate   = false;
  
  /**
   * Spaces per indentation level used by getTabs.
   */
  private int indent = 2;
  /**
   * Base level for the tabs array; it is still 0 when the constructor reads it, so tabs[i] holds
   * exactly i levels.
   */
  int sceneTabs = 0;
  String[] tabs = null;
  /**
   * Cache of indentation strings keyed by level, so each length is built only once.
   */
  private HashMap <Integer, String> tabMap = new HashMap <> ();
  BufferedWriter fxWriter = null;  
  
  /** Constructor for the concrete exporters. */
  FxmlExporter (File file) throws IOException
  {
    // Field initializers run before this body, so tabMap already exists here; with indent 2,
    // tabs[0] is "", tabs[1] is 2 spaces and tabs[7] is 14 spaces.
    tabs = new String [8];
    for (int i = 0; i < 8; i++)
    {
      tabs[i] = getTabs (sceneTabs + i);
    }    
    // If opening fails, the exception reaches the caller and no exporter is made.
    try
    {
      fxWriter = new BufferedWriter (new FileWriter (file));
    }
    catch (FileNotFoundException fe)
    {
      System.out.println ("file not found");
      throw fe;
    }
    catch (IOException ex)
    {
      throw ex;
    }
  }
  
  /**
   * Errors on close are printed, not thrown; fxWriter is non-null here because a failed open never
   * produces an exporter.
   */
  void close ()
  {
    try
    {
      fxWriter.close ();
    }
    catch (IOException ex)
    {
      ex.printStackTrace ();
    }
  }  
    // - tabs ----------------------------------------------------------------
  
  /** Returns a cached string of spaces for the given indentation level. */
  String getTabs (int tabs)
  {
    // Zero or negative levels give an empty string and are not cached.
    if (tabs < 1)
    {
      return "";
    }
    String result = tabMap.get (tabs);
    if (result == null)
    {
      final int space = 32;
      // For example, level 3 with indent 2 gives 6 spaces.
      int length = tabs * indent;
      StringBuffer buffer = new StringBuffer (length);
      for (int i = 0; i < length; i++)
      {
        buffer.append ((char)space);
      }
      result = buffer.toString ();
      tabMap.put (tabs, result);
    }
    return result;
  }  
    // - write FXML parts ----------------------------------------------------
  
  void writeXML ()
  {
    try
    {
      fxWriter.write ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    }
    catch (IOException ex)
    {
      ex.printStackTrace ();
    }
  }  
  
  void writeComments ()
  {
    try
    {
      // The version texts come from the ModelBrowser constants.
      fxWriter.write ("\n");
      fxWriter.write ("<!-- Copyright/License : unknown -->\n");
      fxWriter.write ("<!-- FXML specification : JRE/JavaFX 8.0 early access build " + 
                        ModelBrowser.JDKBUILD + " -->\n");
      fxWriter.write ("<!-- Generator : ModelImporterJFX " + 
                        ModelBrowser.VERSION + " of Polyvista, www.polyvista.example/models/jfx3dbrowser.html -->\n");
    }
    catch (IOException ex)
    {
      ex.printStackTrace ();
    }
  } 

  /** Writes FXML imports for loader. */
  void writeModelImports ()
  {
    try
    {
      fxWriter.write ("\n");
      // Point3D and Rotate are both keyed on isRotate, so a file with rotations gets both imports.
      if (isRotate)
      {
        fxWriter.write ("<?import javafx.geometry.Point3D?>\n");
      }
      if (isAmbLight)
      {
        fxWriter.write ("<?import javafx.scene.AmbientLight?>\n");
      }
      if (isGroup)
      {
        fxWriter.write ("<?import javafx.scene.Group?>\n");
      }
      if (isParCam)
      {
        fxWriter.write ("<?import javafx.scene.ParallelCamera?>\n");
      }
      if (isPerCam)
      {
        fxWriter.write ("<?import javafx.scene.PerspectiveCamera?>\n");
      }
      if (isPointLight)
      {
        fxWriter.write ("<?import javafx.scene.PointLight?>\n");
      }
      if (isImage)
      {
        fxWriter.write ("<?import javafx.scene.image.Image?>\n");
      }
      if (isColor)
      {
        fxWriter.write ("<?import javafx.scene.paint.Color?>\n");
      }
      if (isPhongMat)
      {
        fxWriter.write ("<?import javafx.scene.paint.PhongMaterial?>\n");
      }
      if (isMeshView)
      {
        fxWriter.write ("<?import javafx.scene.shape.MeshView?>\n");
      }
      if (isTriaMesh)
      {
        fxWriter.write ("<?import javafx.scene.shape.TriangleMesh?>\n");
      }
      if (isAffine)
      {
        fxWriter.write ("<?import javafx.scene.transform.Affine?>\n");
      }
      if (isRotate)
      {
        fxWriter.write ("<?import javafx.scene.transform.Rotate?>\n");
      }
      if (isScale)
      {
        fxWriter.write ("<?import javafx.scene.transform.Scale?>\n");
      }
      if (isTranslate)
      {
        fxWriter.write ("<?import javafx.scene.transform.Translate?>\n");
      }
      // A blank line separates the imports from the elements that follow.
      fxWriter.write ("\n");
    }
    catch (IOException ex)
    {
      ex.printStackTrace ();
    }
  }  
  
  /**
   * Imports only TriangleMesh and ignores every flag, for output whose body is a mesh alone.
   */
  void writeMeshImports ()
  {
    try
    {
      fxWriter.write ("\n");
      fxWriter.write ("<?import javafx.scene.shape.TriangleMesh?>\n");
      fxWriter.write ("\n");
    }
    catch (IOException ex)
    {
      ex.printStackTrace ();
    }
  }  
}
