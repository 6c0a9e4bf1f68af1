package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ModelImporter;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

/**
 * Public facade of the FXML importer; every call is delegated to one FxImporterImpl, which
 * receives this instance.
 */
public class FxmlModelImporter implements ModelImporter {

  private final FxImporterImpl importerImpl;

  public FxmlModelImporter() {
    importerImpl = new FxImporterImpl(this);
  }

  @Override
  public String getResourceBasePath() {
    return importerImpl.getResourcePath();
  }

  @Override
  public URL getResourceBaseUrl() {
    return importerImpl.getResourceUrl();
  }

  @Override
  public void setResourceBasePath(String path) {
    importerImpl.setResourcePath(path);
  }

  @Override
  public void setResourceBaseUrl(URL url) {
    importerImpl.setResourceUrl(url);
  }

  @Override
  public double getCreaseAngle() {
    return importerImpl.getCreaseAngle();
  }

  @Override
  public void setCreaseAngle(double creaseAngle) {
    importerImpl.setCreaseAngle(creaseAngle);
  }

  public EnumSet<FxmlImportOption> getOptions() {
    return importerImpl.getOptions();
  }

  public void setOptions(FxmlImportOption... options) {
    importerImpl.setOptions(options);
  }

  public void setOptions(EnumSet<FxmlImportOption> options) {
    importerImpl.setOptions(options);
  }

  @Override
  public void read(File file) {
    importerImpl.read(file);
  }

  @Override
  public void read(String fileName) {
    importerImpl.read(fileName);
  }

  @Override
  public void read(URL url) {
    importerImpl.read(url);
  }

  /**
   * Called by FxImporterImpl when a file has been imported; does nothing here.
   */
  @Override
  public void onFileImported() {
  }

  /**
   * The root node of the imported FXML file.
   *
   * @return null or Node
   */
  @Override
  public Node getImport() {
    return importerImpl.getImportedNode();
  }

  /**
   * The nodes with an id; the keys are the ids.
   *
   * @return null or the named nodes
   */
  public Map<String, Node> getNamedNodes() {
    return importerImpl.getNamedNodes();
  }

  @Override
  public Map<String, PhongMaterial> getNamedMaterials() {
    return importerImpl.getNamedMaterials();
  }

  @Override
  public Map<Image, FilePath> getImageFilePaths() {
    return importerImpl.getImagePaths();
  }

  /**
   * The root nodes of the included FXML files and their file paths.
   *
   * @return null or the included root nodes and their file paths
   */
  public Map<Node, FilePath> getIncludedFxmlFilePaths() {
    return importerImpl.getIncludedFxmlFilePaths();
  }

  /**
   * One viewpoint per camera, with its transform to the root node.
   *
   * @return null or the viewpoints
   */
  public Viewpoint[] getViewpoints() {
    return importerImpl.getViewpoints();
  }

  /**
   * Cameras and lights of the import, also present in the scene.
   *
   * @return null or Node array
   */
  public Node[] getCamLights() {
    return importerImpl.getCamLights();
  }

  @Override
  public void clear() {
    importerImpl.clear();
  }

  @Override
  public void close() {
    importerImpl.close();
  }
}
