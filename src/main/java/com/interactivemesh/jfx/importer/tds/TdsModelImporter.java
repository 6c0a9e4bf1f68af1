/*
 * Implements ModelImporter as a thin facade that forwards every call to one TdsModelImporterImpl,
 * created with a reference back to this object. All settings (resource base path or URL, crease
 * angle, options) and all import results (nodes, named nodes, materials, image paths) are held in
 * that impl. The read methods therefore see whatever was configured here. The facade adds only the
 * null-or-copy rule of getOptions, an empty onFileImported and the RELEASE constant.
 */
package com.interactivemesh.jfx.importer.tds;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ModelImporter;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

/**
 * @see ModelImporter
 * @see TdsModelImporterImpl
 * @see TdsImportOption
 */
public class TdsModelImporter implements ModelImporter { 
   /**
    * It is final and created once, so clear and close act on the same impl that the read methods
    * filled; the impl is given this facade when it is constructed.
    */
   private final TdsModelImporterImpl importerImpl = new TdsModelImporterImpl(this);

    @Override
    public String getResourceBasePath() {
        return importerImpl.getResourcePath();
    }
    @Override
    public URL getResourceBaseUrl() {
        return importerImpl.getResourceUrl();
    }

    @Override
    public void setResourceBasePath(String resourcePath) {
        importerImpl.setResourcePath(resourcePath);
    }
    @Override
    public void setResourceBaseUrl(URL resourceUrl) {
        importerImpl.setResourceUrl(resourceUrl);
    }

    @Override
    public double getCreaseAngle() {
        return importerImpl.getCreaseAngle();
    }
    @Override
    public void setCreaseAngle(double creaseAngle) {
        importerImpl.setCreaseAngle(creaseAngle);
    }

    public EnumSet<TdsImportOption> getOptions() {
        // An empty option set is returned as null, so callers must check for null; a non-empty set
        // is cloned, so changing the result leaves the impl's options unchanged.
        return importerImpl.getOptions().isEmpty() ? null : importerImpl.getOptions().clone();            
    }
    
    /** Varargs version.
     * @param options See {@link TdsImportOption}
     */
    public void setOptions(TdsImportOption... options) {
        importerImpl.setOptions(options);
    } 
    
    public void setOptions(EnumSet<TdsImportOption> options) {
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
    public void read(URL fileUrl) {
        importerImpl.read(fileUrl);
    }
    
    @Override
    public void onFileImported() {
        // Nothing to do here
    }

    @Override
    public Node[] getImport() {
        return importerImpl.getImport();
    }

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

    public static final String RELEASE = "0.7";
    
    @Override
    public void clear() {
        importerImpl.clear();
    }

    @Override
    public void close() {
        importerImpl.close();
    }
}
