package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ModelImporter;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

/**
 * Public facade; every call is delegated to one XImporterImpl, which receives this instance.
 */
public class X3dModelImporter implements ModelImporter
{
  private final XImporterImpl importerImpl;
  /**
   * The release version of this importer.
   */
  public static final String RELEASE = "0.4";
    
  public X3dModelImporter()
  {
    importerImpl = new XImporterImpl(this);
  }
  
  /**
   * Cameras and lights of the import.
   * @return null or Node array
   */
  public Node[] getCamLights() { return importerImpl.getCamLights(); }

  @Override
  public String getResourceBasePath()
  {
      return importerImpl.getResourcePath();
  }

  @Override
  public URL getResourceBaseUrl()
  {
      return importerImpl.getResourceUrl();
  }

  @Override
  public void setResourceBasePath(String path)
  {
      importerImpl.setResourcePath(path);
  }

  @Override
  public void setResourceBaseUrl(URL url)
  {
      importerImpl.setResourceUrl(url);
  }

  @Override
  public double getCreaseAngle()
  {
      return importerImpl.getCreaseAngle();
  }

  @Override
  public void setCreaseAngle(double creaseAngle)
  {
      importerImpl.setCreaseAngle(creaseAngle);
  }
  
  public EnumSet<X3dImportOption> getOptions()
  {
      // Null stands for an empty option set; otherwise a copy is returned, so changing it does not
      // change the importer's options.
      return importerImpl.getOptions().isEmpty() ? null : importerImpl.getOptions().clone();
  }

  public void setOptions(X3dImportOption... options)
  {
      importerImpl.setOptions(options);
  }

  public void setOptions(EnumSet<X3dImportOption> options)
  {
      importerImpl.setOptions(options);
  }

  /**
   * The three read overloads differ only in how the source is given; each is passed unchanged to
   * the implementation.
   */
  @Override
  public void read(File file)
  {
      importerImpl.read(file);
  }

  @Override
  public void read(String fileName)
  {
      importerImpl.read(fileName);
  }

  @Override
  public void read(URL url)
  {
      importerImpl.read(url);
  }

  /**
   * Left empty; nothing in this class calls it.
   */
  @Override
  public void onFileImported()
  {
  }
  
  public X3dHead getHead() { return importerImpl.getHead(); }
  
  @Override
  public Node[] getImport()
  {
      return importerImpl.getImportedNodes();
  }
  
  public int[] getLayerOrder() { return importerImpl.getLayerOrder(); }

  /**
   * The Nodes which have a DEF part.
   * The key Strings in the map are the DEF Strings.
   *  
   * @return the named Nodes
   */
  public Map<String,Node> getNamedNodes() { return importerImpl.getNamedNodes(); }

  @Override
  public Map<String, PhongMaterial> getNamedMaterials()
  {
      return importerImpl.getNamedMaterials();
  }

  @Override
  public Map<Image, FilePath> getImageFilePaths()
  {
      return importerImpl.getImagePaths();
  }
  
  /**
   * Returns a Map with the inlined Groups and their file paths as values.
   * @return the inlined Groups and their file paths
   */
  public Map<Group, FilePath> getInlinedX3DFilePaths()
  {
    return importerImpl.getInlinedX3DFilePaths();
  }
  
  /**
   * Returns the viewpoints of the import.
   * @return the viewpoints
   */
  public Viewpoint[] getViewpoints() { return importerImpl.getViewpoints(); }

  @Override
  public void clear()
  {
      importerImpl.clear();
  }

  @Override
  public void close()
  {
      importerImpl.close();
  }
}
