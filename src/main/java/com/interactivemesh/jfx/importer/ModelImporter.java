package com.interactivemesh.jfx.importer;

import java.io.File;
import java.net.URL;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

/**
 * The methods common to all model importers.
 */
public interface ModelImporter {

    String getResourceBasePath();

    URL getResourceBaseUrl();

    void setResourceBasePath(String path);

    void setResourceBaseUrl(URL url);

    /**
     * @return the crease angle in degrees
     */
    double getCreaseAngle();

    /**
     * @param creaseAngle the crease angle in degrees
     */
    void setCreaseAngle(double creaseAngle);

    void read(File file);

    void read(String fileName);

    void read(URL url);

    /**
     * Called by the importer when a file has been imported.
     */
    void onFileImported();

    /**
     * @return the imported model: MeshView[], Node[] or the root Node
     */
    Object getImport();

    Map<String, PhongMaterial> getNamedMaterials();

    Map<Image, FilePath> getImageFilePaths();

    void clear();

    void close();
}
