/*
 * Holds the state shared by one import run. This includes option flags, registries of named nodes
 * and materials, image and inline source paths, viewpoints, and the cameras and lights found, plus
 * the helper objects used for indexing, normals, smoothing and images. Parsers fill it through the
 * put and add methods, and the importer reads it back through getters that return a fresh copy, or
 * null when nothing was collected. createUniqueName keeps ids distinct across the whole run, and
 * the clone methods use it to give every copied node its own id and registry entry. clear resets
 * everything for the next import, while close releases the indexer and image factory.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.Normalizer;
import com.interactivemesh.jfx.image.ImageFactory;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.AmbientLight;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Transform;

final class ElementBase {
    final XUtils xUtils;
    final XIndexer indexer;
    final Normalizer normalizer;
    final MeshSmoother smoother;
    final ImageFactory imgFactory;

    /**
     * Base URL of the main file; clear does not reset it.
     */
    XImporterImpl.BaseURL baseUrlMain;
    boolean isGenerateNormals = false;
    boolean isReverse = false;
    boolean isWritableImage = false;
    boolean isIgnoreCameras = false;
    boolean isIgnoreLights = false;
    /**
     * 45 degrees in radians, passed through a float cast, so the stored double has only float
     * precision (about 0.7853982); clear restores this same value.
     */
    double creaseAngle = (float)Math.toRadians(45.0);

    /**
     * Keyed by node id; putting a name a second time replaces the earlier node.
     */
    private final HashMap<String, Node> namedNodes = new HashMap<>();
    private final HashMap<String, PhongMaterial> namedMaterials = new HashMap<>();
    /**
     * Identity maps: two Image or Group objects that compare equal still get separate entries,
     * keyed by the object itself.
     */
    private final IdentityHashMap<Image, FilePath> imagePaths = new IdentityHashMap<>();
    private final IdentityHashMap<Group, FilePath> inlinePaths = new IdentityHashMap<>();

    private final ArrayList<Viewpoint> viewpointList = new ArrayList<>();
    /**
     * Cameras and lights share one list, kept in the order they were added.
     */
    private final ArrayList<Node> camLightList = new ArrayList<>();

	/**
	 * One suffix counter for all names, not one per base name; it only rises until clear resets it
	 * to 1.
	 */
	private long nameExt = 1;
    private final HashSet<String> uniqueNames = new HashSet<>(100);

    /**
     * Counter for generated material names, used only when a material arrives without a usable
     * name.
     */
    private long matExt = 1;
    private final String matNamePrefix = "PhongMaterial_";


    /**
     * The helper objects are created once per instance; clear keeps them and only close releases
     * the indexer and image factory.
     */
    ElementBase(XUtils xUtils) {
        this.xUtils = xUtils;
        this.imgFactory = new ImageFactory();
        this.indexer = new XIndexer();
        this.normalizer = new Normalizer();
        this.smoother = new MeshSmoother();
    }


    /**
     * Returns null for null or empty input, so callers can fall back to a default base name. A
     * name not yet seen is returned unchanged and recorded. On a clash, the shared counter is
     * appended until an unused name is found. Example: with "Box" taken and nameExt at 1, "Box"
     * yields "Box_1" and nameExt becomes 2; a later clash on an already taken "Cone" then yields
     * "Cone_2".
     */
    String createUniqueName(String name) {
        if (name == null || name.length() < 1) return null;

        String uniqueName = name;
        boolean isContain = uniqueNames.contains(uniqueName);
        if ( (isContain) ) {
            // The counter advances after every try, including the successful one, so a suffix
            // number is never tried twice within a run.
            while (isContain) {
                uniqueName = name + "_" + nameExt;
                isContain = uniqueNames.contains(uniqueName);
                nameExt++;
            }
            uniqueNames.add(uniqueName);
            return uniqueName;
        }

        uniqueNames.add(uniqueName);
        return uniqueName;
    }


    /**
     * A null name or node is only reported on standard output and not stored.
     */
    void putNamedNode(String name, Node node) {
        if (name == null || node == null) {
            System.out.println("ElementBase putNamedNode name / node = " + name + " / " + node);
        } else {
            namedNodes.put(name, node);
        }
    }

    /**
     * Returns a separate map sized so it needn't grow, so later changes to either map don't affect
     * the other; returns null, not an empty map, when nothing was registered.
     */
    Map<String, Node> getNamedNodes() {
        Map<String, Node> workMap = null;
        int mapSize = 0;
        if ( (mapSize = namedNodes.size()) > 0) {
            workMap = new HashMap<>(mapSize, 1f);
            workMap.putAll(namedNodes);
        }
        return workMap;
    }

    /**
     * Named materials are stored under their own name, replacing any earlier entry with that name.
     * Unnamed ones get a generated key from the prefix and counter: the first becomes
     * "PhongMaterial_1", the next "PhongMaterial_2". A null material is reported on standard
     * output and dropped without advancing the counter.
     */
    void putNamedMaterial(String name, PhongMaterial material) {

        if (material == null) {
            System.out.println("ElementCache putNamedMaterial name / material = " + name + " / " + material);
        } else {
            if (name == null || name.length() < 1) {
                name = matNamePrefix + matExt;
                matExt++;
            }
            namedMaterials.put(name, material);
        }
    }

    /**
     * Same copy-or-null contract as getNamedNodes.
     */
    Map<String, PhongMaterial> getNamedMaterials() {
        Map<String, PhongMaterial> workMap = null;
        int mapSize = 0;

        if ( (mapSize = namedMaterials.size()) > 0) {
            workMap = new HashMap<>(mapSize, 1f);
            workMap.putAll(namedMaterials);
        }
        return workMap;
    }


    void putImagePath(Image image, FilePath fpath) {
        imagePaths.put(image, fpath);
    }

    /**
     * Returns an identity-keyed copy, or null when no image path was recorded.
     */
    IdentityHashMap<Image, FilePath> getImagePaths() {
        IdentityHashMap<Image, FilePath> workMap = null;

        if (imagePaths.size() > 0) {
            workMap = new IdentityHashMap<>();
            workMap.putAll(imagePaths);
        }
        return workMap;
    }


    void putInlinePath(Group group, FilePath fpath) {
        inlinePaths.put(group, fpath);
    }

    /**
     * Identity-keyed copy, or null when no inline path was recorded.
     */
    IdentityHashMap<Group, FilePath> getInlinePaths() {
        IdentityHashMap<Group, FilePath> workMap = null;

        if (inlinePaths.size() > 0) {
            workMap = new IdentityHashMap<>();
            workMap.putAll(inlinePaths);
        }
        return workMap;
    }


    void addViewpoint(Viewpoint vp) {
        viewpointList.add(vp);
    }

    /**
     * Viewpoints in the order added, or null when there are none.
     */
    Viewpoint[] getViewpoints() {
        Viewpoint[] viewpoints = null;
        if (!viewpointList.isEmpty()) {
            viewpoints = new Viewpoint[viewpointList.size()];
            int i = 0;
            for (Viewpoint vp : viewpointList) {
                viewpoints[i++] = vp;
            }
        }
        return viewpoints;
    }


    void addCamera(Camera cam) {
        camLightList.add(cam);
    }

    void addLight(LightBase lt) {
        camLightList.add(lt);
    }

    /**
     * Cameras and lights in insertion order, or null when the list is empty; the clone methods add
     * their copies here too.
     */
    Node[] getCamLights() {
        Node[] nodes = null;

        if (!camLightList.isEmpty()) {
            nodes = new Node[camLightList.size()];
            camLightList.toArray(nodes);
        }
        return nodes;
    }


    /**
     * Resets flags, crease angle and both counters to the values of a new instance and empties
     * every registry, so the next import produces the same generated names as a fresh one.
     * baseUrlMain and the helper objects are kept.
     */
    void clear() {
        isGenerateNormals = false;
        isReverse = false;
        isWritableImage = false;
        isIgnoreCameras = false;
        isIgnoreLights = false;
        creaseAngle = (float)Math.toRadians(45.0);

        namedNodes.clear();
        namedMaterials.clear();
        imagePaths.clear();
        inlinePaths.clear();
        viewpointList.clear();
        camLightList.clear();
        nameExt = 1;
        uniqueNames.clear();

        matExt = 1;
    }


    /**
     * Releases the indexer and image factory; clear does not recreate them, so this belongs after
     * the last import.
     */
    void close() {
        if (indexer != null) indexer.close();
        if (imgFactory != null) imgFactory.close();
    }


    // ----------------
    Group cloneGroup(Group group) {
        // Supports Group, Shape3D, LightBase, Camera nodes only
        ObservableList<Node> originalList = group.getChildren();
        // Builds a new Group mirroring the given one, cloning each child by its type and recursing
        // into child groups, so the result is a separate node tree. Meshes, materials and
        // transforms are shared by reference, not copied.
        Group groupClone = new Group();

        // Clone Transforms
        ObservableList<Transform> originalTr = group.getTransforms();
        int trforms = originalTr.size();
        // setAll puts the same Transform objects on the clone, so changing one of them affects
        // both the original and the copy.
        if (trforms > 0) groupClone.getTransforms().setAll(originalTr);

        // Handle Nodes
        int size = 0;
        if ( (size = originalList.size()) > 0) {
            Node origChild = null, copyChild = null;
            boolean isAllVisible = true;
            ObservableList<Node> list = groupClone.getChildren();
            // One entry is added per child, in order, so index i in the clone list matches index i
            // in the original; the visibility loop below relies on this.
            for (int i = 0; i < size; i++) {
                origChild = originalList.get(i);
                copyChild = null;

                if (origChild instanceof Group) {
                    copyChild = cloneGroup( (Group)origChild );
                } else if (origChild instanceof Shape3D) {
                    copyChild = cloneShape3D( (Shape3D)origChild );
                } else if (origChild instanceof LightBase) {
                    // cloneLight and cloneCamera also append their copy to the camera and light
                    // list.
                    copyChild = cloneLight( (LightBase)origChild );
                } else if (origChild instanceof Camera) {
                    copyChild = cloneCamera( (Camera)origChild );
                } else {
                    System.out.println("ElementBase cloneGroup : not supported node : " + origChild.toString());
                }

                list.add(copyChild);
                // Tracks whether every child is visible, so the copy loop below runs only when at
                // least one child is hidden.
                isAllVisible = isAllVisible && origChild.isVisible();
            }

            // JavaFX default visible = true
            if (!isAllVisible) {
                // New nodes start visible, so flags are copied only when some child is hidden.
                for (int i = 0; i < size; i++) {
                    list.get(i).setVisible(originalList.get(i).isVisible());
                }
            }
        }

        // The clone gets a new unique id derived from the original's; for example, "Table" becomes
        // "Table_1" if "Table" is taken and the counter is at 1. Without an original id, the
        // default base is used. The clone is registered under that id.
        String id = createUniqueName(group.getId());
        if (id == null) id = createUniqueName("TODO_sharedGrooup");
        groupClone.setId(id);

        putNamedNode(id, groupClone);
        return groupClone;
    }


    /**
     * Creates a new shape of the same kind. A MeshView shares the original Mesh instance, while
     * Box, Cylinder and Sphere are rebuilt from their dimensions and divisions; any other Shape3D
     * type throws ImportException.
     */
    Shape3D cloneShape3D(Shape3D shape) {
        // Supports MeshView, Box, Cylinder, Sphere only
        Shape3D shapeClone = null;

        if (shape instanceof MeshView) {
            shapeClone = new MeshView();
            ( (MeshView)shapeClone ).setMesh(((MeshView) shape).getMesh());
        } else if (shape instanceof Box) {
            shapeClone = new Box(((Box)shape).getWidth(), ((Box)shape).getHeight(), ((Box)shape).getDepth());
        } else if (shape instanceof Cylinder) {
            shapeClone = new Cylinder(((Cylinder)shape).getRadius(), ((Cylinder)shape).getHeight(), ((Cylinder)shape).getDivisions());
        } else if (shape instanceof Sphere) {
            shapeClone = new Sphere(((Sphere)shape).getRadius(), ((Sphere)shape).getDivisions());
        } else {
            throw new ImportException("ElementBase cloneShape3D not supported type = " + shape);
        }

        // Material and other
        shapeClone.setMaterial(shape.getMaterial());
        // Cull face and draw mode are copied along with the shared material; the shape's own
        // transforms are not copied, and visibility is set by cloneGroup.
        shapeClone.setCullFace(shape.getCullFace());
        shapeClone.setDrawMode(shape.getDrawMode());

        // The id is made unique as for groups, and the clone is registered under it.
        String id = createUniqueName(shape.getId());
        if (id == null) id = createUniqueName("TODO_sharedShape3D");
        shapeClone.setId(id);

        putNamedNode(id, shapeClone);
        return shapeClone;
    }


    /**
     * Copies an AmbientLight or PointLight with its color, on state and transforms; other light
     * types throw ImportException. The copy is registered under a unique id, falling back to its
     * type name, and added to the camera and light list.
     */
    LightBase cloneLight(LightBase light) {
        // Supports AmbientLight, PointLight
        LightBase lightClone = null;
        Color color = light.getColor();
        String defaultName = "PointLight";

        if (light instanceof AmbientLight) {
            lightClone = new AmbientLight(color);
            defaultName = "AmbientLight";
        } else if (light instanceof PointLight) {
            lightClone = new PointLight(color);
        } else {
            throw new ImportException("ElementBase cloneLight not supported type = " + light);
        }

        lightClone.setLightOn(light.isLightOn());

        // Transforms
        ObservableList<Transform> originalTr = light.getTransforms();
        int trforms = originalTr.size();
        if (trforms > 0) lightClone.getTransforms().setAll(originalTr);

		String id = createUniqueName(light.getId());
		if (id == null) id = createUniqueName(defaultName);
        lightClone.setId(id);

        putNamedNode(id, lightClone);
        addLight(lightClone);
        return lightClone;
    }


    /**
     * Copies a ParallelCamera or PerspectiveCamera with its clip planes and transforms; other
     * camera types throw ImportException. Without an id, the copy's name falls back to its type
     * name.
     */
    Camera cloneCamera(Camera camera) {
        // Supports PerspectiveCamera, ParallelCamera
        Camera cameraClone = null;
        String defaultName = "PerspectiveCamera";

        if (camera instanceof ParallelCamera) {
            cameraClone = new ParallelCamera();
            defaultName = "ParallelCamera";
        } else if (camera instanceof PerspectiveCamera) {
            // The fixed-eye setting is read-only on PerspectiveCamera and can only be given to its
            // constructor; field of view and its vertical flag are set afterwards.
            cameraClone = new PerspectiveCamera(((PerspectiveCamera)camera).isFixedEyeAtCameraZero());
            ( (PerspectiveCamera)cameraClone ).setFieldOfView(((PerspectiveCamera)camera).getFieldOfView());
            ( (PerspectiveCamera)cameraClone ).setVerticalFieldOfView(((PerspectiveCamera)camera).isVerticalFieldOfView());
        } else {
            throw new ImportException("ElementBase cloneCamera not supported type = " + camera);
        }

        cameraClone.setNearClip(camera.getNearClip());
        cameraClone.setFarClip(camera.getFarClip());

        // Transforms
        ObservableList<Transform> originalTr = camera.getTransforms();
        int trforms = originalTr.size();
        if (trforms > 0) cameraClone.getTransforms().setAll(originalTr);

		String id = createUniqueName(camera.getId());
		if (id == null) id = createUniqueName(defaultName);
        cameraClone.setId(id);

        putNamedNode(id, cameraClone);
        // Added to the camera and light list, just like the lights.
        addCamera(cameraClone);
        return cameraClone;
    }

}
