package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.image.ImageFactory;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.Normalizer;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

/**
 * Per-import state shared by all elements: import options, crease angle, unique names, named nodes
 * and materials, image paths, cameras, lights and viewpoints. clear() resets it for the next
 * import.
 */
final class ElementBase {

	final CUtils cUtils = new CUtils();
	final Normalizer normalizer = new Normalizer();
	final MeshSmoother smoother = new MeshSmoother();
	final ImageFactory imgFactory = new ImageFactory();
	/** Reads the COLLADA files that URLs of the imported file refer to. */
	final CImporterImpl importer;

	boolean isGenerateNormals = false;
	boolean isReverse = false;
	boolean isReverseTransparency = false;
	boolean isWritableImage = false;
	boolean isIgnoreCameras = false;
	boolean isIgnoreLights = false;
	/** In radians. */
	double creaseAngle = Math.toRadians(45.0);

	private final HashMap<String, Node> namedNodes = new HashMap<>();
	private final HashMap<String, PhongMaterial> namedMaterials = new HashMap<>();
	private final IdentityHashMap<Image, FilePath> imagePaths = new IdentityHashMap<>();
	private final ArrayList<Node> camLightList = new ArrayList<>();
	private final ArrayList<Viewpoint> viewpointList = new ArrayList<>();

	/** One suffix counter for all names, as in "a", "a_1", "b", "b_2". */
	private long nameExt = 1;
	private final HashSet<String> uniqueNames = new HashSet<>(100);

	ElementBase(final CImporterImpl importer) {
		this.importer = importer;
	}

	/** Returns null for a null or empty name, else the name or the name with the first free suffix. */
	String createUniqueName(final String name) {
		if (name == null || name.length() < 1) {
			return null;
		}
		String uniqueName = name;
		while (uniqueNames.contains(uniqueName)) {
			uniqueName = name + "_" + nameExt++;
		}
		uniqueNames.add(uniqueName);
		return uniqueName;
	}

	/** Gives the node a unique id made of name, or of defaultName if name is null or empty. */
	void nameNode(final Node node, final String name, final String defaultName) {
		String id = createUniqueName(name);
		if (id == null) {
			id = createUniqueName(defaultName);
		}
		node.setId(id);
		putNamedNode(node);
	}

	void putNamedNode(final Node node) {
		namedNodes.put(node.getId(), node);
	}

	Map<String, Node> getNamedNodes() {
		return namedNodes.isEmpty() ? null : new HashMap<>(namedNodes);
	}

	void putNamedMaterial(final String name, final PhongMaterial material) {
		namedMaterials.put(name, material);
	}

	Map<String, PhongMaterial> getNamedMaterials() {
		return namedMaterials.isEmpty() ? null : new HashMap<>(namedMaterials);
	}

	void putImagePath(final Image image, final FilePath fpath) {
		imagePaths.put(image, fpath);
	}

	IdentityHashMap<Image, FilePath> getImagePaths() {
		return imagePaths.isEmpty() ? null : new IdentityHashMap<>(imagePaths);
	}

	/** Cameras and lights share one list, in the order they were added. */
	void addCamLight(final Node node) {
		camLightList.add(node);
	}

	ArrayList<Node> camLights() {
		return camLightList;
	}

	Node[] getCamLights() {
		return camLightList.isEmpty() ? null : camLightList.toArray(new Node[0]);
	}

	void addViewpoint(final Viewpoint vp) {
		viewpointList.add(vp);
	}

	Viewpoint[] getViewpoints() {
		return viewpointList.isEmpty() ? null : viewpointList.toArray(new Viewpoint[0]);
	}

	/** Results and names of the last import are dropped; the options are set anew by each import. */
	void clear() {
		namedNodes.clear();
		namedMaterials.clear();
		imagePaths.clear();
		camLightList.clear();
		viewpointList.clear();
		uniqueNames.clear();
		nameExt = 1;
		imgFactory.clear();
	}

	void close() {
		clear();
		imgFactory.close();
	}
}
