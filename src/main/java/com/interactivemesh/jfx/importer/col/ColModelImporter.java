package com.interactivemesh.jfx.importer.col;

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
 * Each call is passed on to one CImporterImpl, built with Scope.MODEL and CVersion.ALL, which
 * lives as long as this object.
 */
public class ColModelImporter implements ModelImporter {

	public static final String RELEASE = "0.6";

	/** The importer instance */
	private final CImporterImpl importerImpl = new CImporterImpl(this, Scope.MODEL, CVersion.ALL);

	/**
	 * Creates an array of Node containing all DirectionalLights and all Cameras in unspecified order.
	 * 
	 * @return array of Node containing all DirectionalLights and all Cameras defined in XML file
	 */
	public Node[] getCamLights() {
		return importerImpl.getCamLights();
	}

	/**
	 * Gets the base path for importing external resources. The base path is needed by this importer to evaluate relative resource paths defined in the XML.
	 * 
	 * @return base (used) for loading resource
	 */
	@Override
	public String getResourceBasePath() {
		return importerImpl.getResourcePath();
	}

	/**
	 * Gets the base URL for importing external resources. The base URL is needed by this importer to evaluate relative resource URLs defined in the XML.
	 * 
	 * @return base URL for loading resource
	 */
	@Override
	public URL getResourceBaseUrl() {
		return importerImpl.getResourceUrl();
	}

	/**
	 * Sets the base path for importing external resources. The base path is needed by this importer to evaluate relative resource paths defined in the XML.
	 * 
	 * @param basePath
	 *            the base path to load resources
	 */
	@Override
	public void setResourceBasePath(final String basePath) {
		importerImpl.setResourcePath(basePath);
	}

	/**
	 * Sets the base URL for importing external resources. The base URL is needed by this importer to evaluate relative resource URLs defined in the XML.
	 * 
	 * @param baseUrl
	 *            the base URL to load resources
	 */
	@Override
	public void setResourceBaseUrl(final URL baseUrl) {
		importerImpl.setResourceUrl(baseUrl);
	}

	/**
	 * Gets the crease angle between faces in degrees. The threshold for the crease angle is used for grouping face normals in different smoothing groups.
	 * 
	 * @return crease angle in degree
	 */
	@Override
	public double getCreaseAngle() {
		return importerImpl.getCreaseAngle();
	}

	/**
	 * Sets the crease angle between faces in degrees. The threshold for the crease angle is used for grouping face normals in different smoothing groups.
	 * 
	 * @param creaseAngle
	 *            in degrees
	 */
	@Override
	public void setCreaseAngle(double creaseAngle) {
		importerImpl.setCreaseAngle(creaseAngle);
	}

	/**
	 * @return a copy of the import options set by the user, or null if none are set
	 */
	public EnumSet<ColImportOption> getOptions() {
		// Returns a clone, so callers cannot change the importer's options through it. An empty
		// set is reported as null, never as an empty set.
		return importerImpl.getOptions().isEmpty() ? null : importerImpl.getOptions().clone();
	}

	/**
	 * Sets import options. {@linkplain ColImportOption}
	 * 
	 * @param options
	 *            Array containing enums
	 */
	public void setOptions(ColImportOption... options) {
		this.importerImpl.setOptions(options);
	}

	/**
	 * @param options
	 *            EnumSet containing enums
	 */
	public void setOptions(final EnumSet<ColImportOption> options) {
		this.importerImpl.setOptions(options);
	}

	@Override
	public void read(final File file) {
		// After a read, results come from getImport, getNamedNodes, getAsset and the other
		// getters.
		importerImpl.read(file);
	}

	@Override
	public void read(final String path) {
		importerImpl.read(path);
	}

	@Override
	public void read(final URL url) {
		importerImpl.read(url);
	}
	
	@Override
	public void onFileImported(){}

	public ColAsset getAsset() {
		return importerImpl.getAsset();
	}

	/**
	 * Returns the nodes imported from the COLLADA file.
	 * 
	 * @return all nodes
	 */
	@Override
	public Node[] getImport() {
		return importerImpl.getImportedNodes();
	}

	/**
	 * Returns all nodes of the scene graph with a name as a map from name to node.
	 * 
	 * @return named nodes
	 */
	public Map<String, Node> getNamedNodes() {
		return importerImpl.getNamedNodes();
	}

	/**
	 * @return the materials imported defined in the XML.
	 */
	@Override
	public Map<String, PhongMaterial> getNamedMaterials() {
		return importerImpl.getNamedMaterials();
	}

	/**
	 * @return the image names with relative path defined in the XML.
	 */
	@Override
	public Map<Image, FilePath> getImageFilePaths() {
		return importerImpl.getImagePaths();
	}

	/**
	 * @return the paths of the included COLLADA files.
	 */
	public FilePath[] getColladaFilePaths() {
		return importerImpl.getIncludedColladaPaths();
	}

	/**
	 * @return the viewpoints defined in the XML.
	 */
	public Viewpoint[] getViewpoints() {
		return importerImpl.getViewpoints();
	}

	/**
	 * Clears all data read from a file.
	 */
	@Override
	public void clear() {
		importerImpl.clear();
	}

	/**
	 * Clears all data read from any file and releases all resources this importer needs.
	 */
	@Override
	public void close() {
		importerImpl.close();
	}

}
