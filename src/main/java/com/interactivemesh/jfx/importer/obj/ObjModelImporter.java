package com.interactivemesh.jfx.importer.obj;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ModelImporter;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;

/**
 * The ObjModelImporter imports a 3D model stored in the <a href="http://en.wikipedia.org/wiki/Wavefront_.obj_file">Wavefront obj file format</a> to the JavaFX 3D scene.
 * <pre>
 * Create scene:
 * Group root = new Group();
 * Scene scene = new Scene(root);
 *
 * Create importer, import model file and add it to the scene:
 * ObjModelImporter objImporter = new ObjModelImporter();
 * objImporter.read(path);
 * MeshView[] meshViews = objImporter.getImport();
 *
 * root.getChildren().addAll(Arrays.asList(meshViews));
 *
 * Call when file import has finished:
 * objImporter.close();
 * </pre>
 */
public class ObjModelImporter implements ModelImporter {

    /**
     * All public methods delegate to this implementation, which receives this importer as its
     * owner.
     */
    private final ObjModelImporterImpl importerImpl = new ObjModelImporterImpl(this);
    public static final String RELEASE = "0.8";


    @Override
    public String getResourceBasePath() {
        return importerImpl.getResourcePath();
    }

    @Override
    public URL getResourceBaseUrl() {
        return importerImpl.getResourceUrl();
    }

    /**
     * Sets the base path of the resources (e.g. material and image files)
     * belonging to the imported model.
     *
     * @param path base path of the resources
     */
    @Override
    public void setResourceBasePath(String path) {
        importerImpl.setResourcePath(path);
    }

    /**
     * Sets the base url of the resources (e.g. material and image files)
     * belonging to the imported model.
     *
     * @param url location of the resources directory
     */
    @Override
    public void setResourceBaseUrl(URL url) {
        importerImpl.setResourceUrl(url);
    }

    /**
     * The value applies to meshes read after it is set.
     */
    @Override
    public double getCreaseAngle() {
        return importerImpl.getCreaseAngle();
    }

    /**
     * Sets the crease angle, the maximum edge angle for smooth shading.
     * @param angle crease angle
     */
    @Override
    public void setCreaseAngle(double angle) {
        importerImpl.setCreaseAngle(angle);
    }

    public EnumSet<ObjImportOption> getOptions() {
        // This returns null instead of an empty set when no option is set. Otherwise it returns a
        // clone, so changing the result does not change the importer's options.
        return importerImpl.getOptions().isEmpty() ? null : importerImpl.getOptions().clone();
    }

    /**
     * With obj import options you can manage how the model import is done.
     *
     * @param options import options
     */
    public void setOptions(ObjImportOption... options) {
        importerImpl.setOptions(options);
    }

    /**
     * With obj import options you can manage how the model import is done.
     *
     * @param options import options
     */
    public void setOptions(EnumSet<ObjImportOption> options) {
        importerImpl.setOptions(options);
    }

    /**
     * Reads a model file in obj file format via an url.
     *
     * @param  url     URL represents a .obj file
     */
    @Override
    public void read(URL url) {
        importerImpl.read(url);
    }

    /**
     * Reads a model file in obj file format via a file.
     *
     * @param  fileObj     File pointing to an .obj file
     */
    @Override
    public void read(File fileObj) {
        importerImpl.read(fileObj);
    }

    /**
     * Reads a model file in obj file format via a path string.
     *
     * @param  objPath     String path pointing to an .obj file
     */
    @Override
    public void read(String objPath) {
        importerImpl.read(objPath);
    }

    /**
     * The obj importer needs no post-import step, so this callback is empty.
     */
    @Override
    public void onFileImported() {
        // nothing to do
    }

    /**
     * Gets an array containing all imported <code>MeshView</code> objects.
     *
     * @see javafx.scene.shape.MeshView  MeshView
     *
     * @return     array containing all imported <code>MeshView</code> objects
     */
    @Override
    public MeshView[] getImport() {
        // This must be called after read(); the views are added to a scene by the caller.
        return importerImpl.getImport();
    }

    /**
     * Gets all mesh views from this importer mapped to their names.
     *
     * @return  mapping of names to mesh views
     */
    public Map<String, MeshView> getNamedMeshViews() {
        return importerImpl.getNamedMeshViews();
    }

    /**
     * Gets all materials of this importer, mapped to their material names.
     *
     * @see javafx.scene.paint.PhongMaterial  PhongMaterial
     *
     * @return     String mapping to PhongMaterial resource objects
     */
    @Override
    public Map<String, PhongMaterial> getNamedMaterials() {
        return importerImpl.getNamedMaterials();
    }

    /**
     * Gets all images from this importer mapped to their file paths.
     *
     * @return  mapping between images and their paths
     */
    @Override
    public Map<Image, FilePath> getImageFilePaths() {
        return importerImpl.getImagePaths();
    }

    /**
     * Clears all data from this model importer.
     */
    @Override
    public void clear() {
        // clear() drops imported data only; close() is the call that frees the importer's
        // resources once importing is finished.
        importerImpl.clear();
    }

    /**
     * Close the importer and free resources.
     */
    @Override
    public void close() {
        // Call this when importing has finished; the importer is not meant to be used afterwards.
        importerImpl.close();
    }
}
