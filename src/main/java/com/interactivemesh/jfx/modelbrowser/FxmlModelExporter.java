/*
 * Writes one or more JavaFX 3D nodes as an FXML document, in two passes over the same scene graph.
 * The first pass (export, then the findReusedAttributes overloads and searchTypesInTransform)
 * walks every node, sets the type flags held by the base exporter and counts how many times each
 * PhongMaterial, TriangleMesh and Image instance is used. The second pass writes the elements
 * through writeGroup, writeLeaf and the writeX helpers. It uses those counts to emit an object
 * used more than once as a single fx:id definition followed by fx:reference elements. The identity
 * maps and reference counters are shared between the passes, so the scan must finish before any
 * writing starts.
 */
package com.interactivemesh.jfx.modelbrowser;

import com.interactivemesh.jfx.importer.FilePath;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableIntegerArray;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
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
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Shear;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Exports JavaFX Scene Graph to FXML format.
 */
final class FxmlModelExporter extends FxmlExporter {

    // For fx:id and fx:reference
    private final IdentityHashMap<Image, Integer> imNumMap = new IdentityHashMap<Image, Integer>();
    /**
     * Use counts per material instance, keyed by identity so that two equal but distinct materials
     * count separately; a count above 1 makes the writer emit fx:id and fx:reference.
     */
    private final IdentityHashMap<PhongMaterial, Integer> pmNumMap = new IdentityHashMap<PhongMaterial, Integer>();
    /**
     * Use counts per mesh instance, filled like pmNumMap; a mesh shared by several MeshViews is
     * written once and then referenced.
     */
    private final IdentityHashMap<TriangleMesh, Integer> tmNumMap = new IdentityHashMap<TriangleMesh, Integer>();

    /**
     * Filled while writing: maps each shared object to the fx:id already emitted for it, so its
     * first occurrence defines the element and later ones reference it.
     */
    private final IdentityHashMap<Image, String> sharedImMap = new IdentityHashMap<Image, String>();
    private final IdentityHashMap<PhongMaterial, String> sharedPmMap = new IdentityHashMap<PhongMaterial, String>();
    private final IdentityHashMap<TriangleMesh, String> sharedTmMap = new IdentityHashMap<TriangleMesh, String>();
    /**
     * True when any image, material or mesh has a use count above 1; the root element then
     * declares the fx namespace that fx:id and fx:reference need.
     */
    private boolean isReference = false;
    /**
     * Running numbers for generated fx:id names, incremented before use so the first shared image
     * gets ImFxId_1.
     */
    private int imRef = 0;
    private int pmRef = 0;
    private int tmRef = 0;

    // Used to decide Image(url) value when exporting a model
    private Map<Image, FilePath> currImagePathMap = null;

    /**
     * Number of decimal places for mesh points; only a positive value switches
     * writeTriangleMeshArrays to rounded BigDecimal output.
     */
    private int coordScale = -6;
    /**
     * Number of decimal places for texture coordinates; it works like coordScale and applies only
     * when positive.
     */
    private int texScale = -1;
    /**
     * When true, getBigDecimal strips trailing zeros after rounding but keeps at least one digit
     * after the decimal point.
     */
    private boolean isDropZeros = true;

    private static final String SPACE = " ";
    private static final String COMMA = ",";
    private static final String COMMA_SPACE = ", ";

    /**
     * Separator placed between numbers in the mesh arrays.
     */
    private String space = SPACE;


    /**
     * The base exporter receives the output file; all text goes through its fxWriter.
     */
    FxmlModelExporter(File file) throws IOException {
        super(file);
    }

    /**
     * Clears every identity map before the base class closes the writer, so this instance holds no
     * references to scene objects afterwards.
     */
    @Override
    void close() {
        imNumMap.clear();
        pmNumMap.clear();
        tmNumMap.clear();
        sharedImMap.clear();
        sharedPmMap.clear();
        sharedTmMap.clear();

        super.close();
    }

    // Export multiple Node
    void export(Node[] nodes, Map<Image, FilePath> currImagePathMap) throws IOException {
        // Kept in a field so that writeMap can look up the source path of each Image while
        // writing.
        this.currImagePathMap = currImagePathMap;

        // More than one top-level node needs a single synthetic Group as the document root,
        // because an FXML file has exactly one root element.
        final boolean addRootGroup = nodes.length > 1 ? true : false;

        // Retrieving types of JavaFX objects,
        // Finding <material> need to be converted to fx:reference element
        for (Node node : nodes) {
            // First pass: transforms are checked on every top-level node, whether or not it is a
            // Group, so each transform type it uses gets flagged.
            searchTypesInTransform(node);

            if (node instanceof Group ) {
                findReusedAttributes((Group) node);
            } else if (node instanceof MeshView) {
                findReusedAttributes((MeshView) node);
            } else if (node instanceof LightBase) {
                // Lights and cameras take no part in reuse counting; they only set the type flags
                // for the classes they need.
                if (((LightBase) node).getColor() != null) {
                    isColor = true;
                }
                if (node instanceof AmbientLight) {
                    isAmbLight = true;
                } else if (node instanceof PointLight) {
                    isPointLight = true;
                 }
            } else if (node instanceof Camera) {
                if (node instanceof ParallelCamera) {
                    isParCam = true;
                }
                if (node instanceof PerspectiveCamera) {
                    isPerCam = true;
                }
            }
        }  // for

        // If a number of a PhongMaterial(PM) is larger than 1 within Meshes,
        // the PM will be converted to 'fx:reference'.
        if (pmNumMap.size() > 0 ) {
            // Any material used by two or more MeshViews is enough to turn on reference output;
            // the loop stops at the first such count.
            Collection<Integer> intCol = pmNumMap.values();
            for (Integer ii : intCol) {
                if ( ii.intValue() > 1 ) {
                    isReference = true;
                    break;
                }
            }
        }

        // Images and meshes are checked only while no reference has been found yet, because one
        // hit is enough.
        if (!isReference && imNumMap.size() > 0) {
            Collection<Integer> intCol = imNumMap.values();
            for (Integer ii : intCol) {
                if (ii.intValue() > 1) {
                    isReference = true;
                    break;
                }
            }
        }

        if (!isReference && tmNumMap.size() > 0) {
            Collection<Integer> intCol = tmNumMap.values();
            for (Integer ii : intCol) {
                if (ii.intValue() > 1) {
                    isReference = true;
                    break;
                }
            }
        }

        // Internally adds new Group to the number of objects is two or larger.
        this.isGroup = this.isGroup || addRootGroup;

        // Writing main part of FXML file
        writeXML();

        // Writing comments
        writeComments();

        // Writing imports
        writeModelImports();

        // Writing objects
        //
        int level = 0;
        // Second pass: with several nodes, the synthetic root Group takes the namespace
        // declaration and the nodes are indented two levels below it.
        if (addRootGroup) {
            // A timestamp suffix gives each export's added root its own id.
            String id = "AddedRootGroup_" + System.currentTimeMillis();

            // The fx namespace is declared only when references will be written; plain output
            // stays free of it.
            if (isReference) {
                fxWriter.write("<Group id=\"" + id + "\" xmlns:fx=\"http://javafx.com/fxml\">\n");
            } else {
                fxWriter.write("<Group id=\"" + id + "\">\n");
            }
            fxWriter.write(getTabs(1) + "<children>\n");
            level = 2;
        }

        // Tabs are computed once for the top-level elements; nested groups compute their own from
        // the level they are given.
        String baseTab = getTabs(level);
        String childTab = getTabs(level + 1);
        // Writes each top-level node; a top-level Group is written inline rather than through
        // writeGroup so that it can carry the namespace declaration when it is the document root.
        for (Node node : nodes) {
            if (node instanceof Group) {
                Group grObj = (Group) node;
                String id = grObj.getId();
                ObservableList<Node> children = grObj.getChildren();

                StringBuilder sbGroup = new StringBuilder("<Group");
                if (id != null && id.length() > 0) {
                    sbGroup.append(" id=\"" + id + "\"");
                }
                if (!grObj.isVisible()) {
                    sbGroup.append(" visible=\"false\"");
                }
                // The namespace goes on this Group only when it is the document root, that is when
                // no synthetic root was added.
                if (isReference && !addRootGroup) {
                    sbGroup.append(" xmlns:fx=\"http://javafx.com/fxml\"");
                }
                sbGroup.append(">\n");
                fxWriter.write(baseTab + sbGroup.toString());

                // transforms
                writeTransforms(level + 1, grObj);

                // An empty Group gets no children element at all.
                if (children.size() > 0 ) {
                    fxWriter.write(childTab + "<children>\n");
                    for (Iterator<Node> ci = children.iterator(); ci.hasNext();) {
                        Node nd = ci.next();
                        if ( nd instanceof Group) {
                            Group gp = (Group) nd;
                            writeGroup(level + 2, gp);
                        } else {
                            writeLeaf(level + 2, nd);
                        }
                    }
                    fxWriter.write(childTab + "</children>\n");
                }

                fxWriter.write(baseTab + "</Group>\n");
            } else {
                // Non-Group top-level nodes go straight to writeLeaf at the current level; without
                // a root Group no namespace is declared for them.
                writeLeaf(level, node);
            }
        }

        // Closes the synthetic root opened above, matching its fixed indentation of one and zero
        // tabs.
        if (addRootGroup) {
            fxWriter.write(getTabs(1) + "</children>\n");
            fxWriter.write("</Group>\n");
        }

        // The export ends by closing, so one call writes the whole file.
        close();
    }  // export()


    //---- Private ----//

    // Counting reused PhongMaterial, TriangleMesh and Image objects in a Group
    private void findReusedAttributes(Group grObj) {
        // Seeing any Group, at any depth, marks the Group type as used.
        this.isGroup = true;
        ObservableList<Node> children = grObj.getChildren();
        if (children.size() > 0) {
            for (Iterator<Node> ci = children.iterator(); ci.hasNext();) {
                Node nd = ci.next();
                // Recurses depth-first through the children, applying to each node the same type
                // checks that export applies to the top-level nodes.
                searchTypesInTransform(nd);

                if (nd instanceof Group) {
                    Group childGr = (Group) nd;
                    findReusedAttributes(childGr);
                } else if (nd instanceof MeshView) {
                    findReusedAttributes((MeshView) nd);
                } else if (nd instanceof LightBase) {
                    if (((LightBase) nd).getColor() != null) {
                        isColor = true;
                    }
                    if (nd instanceof AmbientLight) {
                        isAmbLight = true;
                    } else if (nd instanceof PointLight) {
                        isPointLight = true;
                    }
                } else if (nd instanceof Camera) {
                    if (nd instanceof ParallelCamera) {
                        isParCam = true;
                    }
                    if (nd instanceof PerspectiveCamera) {
                        isPerCam = true;
                    }
                }

            }  // for
        }
    }  // findReusedAttributes(Group grObj)


    /**
     * Counts the material and mesh of one MeshView; both are cast, so only PhongMaterial and
     * TriangleMesh are handled.
     */
    private void findReusedAttributes(MeshView mv) {
        this.isMeshView = true;
        Integer nn;
        if (mv.getMaterial() != null) {
            this.isPhongMat = true;
            PhongMaterial pmObj = (PhongMaterial) mv.getMaterial();
            nn = pmNumMap.get(pmObj);
            // On first sight of a material its colors and texture maps are inspected; later uses
            // of the same material only raise its count.
            if (nn == null) {
                pmNumMap.put(pmObj, 1);

                // Colors and maps are inspected only once per material
                if (pmObj.getDiffuseColor() != null) {
                    this.isColor = true;
                }
                if (pmObj.getSpecularColor() != null) {
                    this.isColor = true;
                }

                // Images are counted only within a material seen for the first time, so an image
                // counts once for each distinct material that uses it; the same image used as two
                // maps of one material counts twice.
                findReusedAttributes(pmObj.getBumpMap());
                findReusedAttributes(pmObj.getDiffuseMap());
                findReusedAttributes(pmObj.getSelfIlluminationMap());
                findReusedAttributes(pmObj.getSpecularMap());
            } else {
                // Example: a material on three MeshViews ends with a count of 3, so it is defined
                // once with fx:id and referenced twice.
                pmNumMap.put(pmObj, nn + 1);
            }
        }

        if (mv.getMesh() != null) {
            this.isTriaMesh = true;
            // Meshes are counted by identity in the same way, so several MeshViews can share one
            // TriangleMesh element in the output.
            TriangleMesh tmObj = (TriangleMesh) mv.getMesh();
            nn = tmNumMap.get(tmObj);
            if (nn == null) {
                tmNumMap.put(tmObj, 1);
            } else {
                tmNumMap.put(tmObj, nn + 1);
            }
        }
    }  // findReusedAttributes(MeshView mv)


    // Finding a duplicated Image object
    private void findReusedAttributes(Image imageObj) {
        // Absent maps are skipped, and only a present one sets the image flag.
        if (imageObj == null) {
            return;
        } else {
            this.isImage = true;
        }

        Integer nn = imNumMap.get(imageObj);
        if (nn == null) {
            imNumMap.put(imageObj, 1);
        } else {
            imNumMap.put(imageObj, nn + 1);
        }
    }  // findReusedAttributes(Image imageObj)


    /**
     * Only sets the type flags for the transform classes found on the node; nothing is counted
     * here, and the children of a Group are handled by its caller.
     */
    private void searchTypesInTransform(Node node) {
        ObservableList<Transform> transforms = node.getTransforms();
        for (Iterator<Transform> ti = transforms.iterator(); ti.hasNext();) {
            Transform transObj = ti.next();

            // The instanceof chain picks the first matching class, so each transform sets at most
            // one flag.
            if (transObj instanceof Affine) {
                isAffine = true;
            } else if (transObj instanceof Rotate) {
                isRotate = true;
            } else if (transObj instanceof Translate) {
                isTranslate = true;
            } else if (transObj instanceof Scale) {
                isScale = true;
            } else if (transObj instanceof Shear) {
            }

        }  // for
    }  // searchTypesInTransform(Node node)


    // Write <Group> element
    private void writeGroup(int baseLevel, Group grObj) throws IOException {
        // Children are written two levels deeper than the Group tag, one level below the children
        // element.
        String baseTab = getTabs(baseLevel);
        String tab2 = getTabs(baseLevel + 1);

        // Attributes
        String id = grObj.getId();
        boolean isVisible = grObj.isVisible();

        ObservableList<Node> children = grObj.getChildren();

        // Group
        StringBuilder sbGroup = new StringBuilder(baseTab + "<Group");
        // An empty or null id is left out rather than written as an empty attribute.
        if (id != null && id.length() > 0) {
            sbGroup.append(" id=\"" + id + "\"");
        }
        if (!isVisible) {
            sbGroup.append(" visible=\"false\"");
        }
        sbGroup.append(">\n");
        fxWriter.write(sbGroup.toString());

        // transforms
        writeTransforms(baseLevel + 1, grObj);

        // children
        if (children.size() > 0) {
            fxWriter.write(tab2 + "<children>\n");
            for (Iterator<Node> ci = children.iterator(); ci.hasNext();) {
                Node nd = ci.next();
                if ( nd instanceof Group) {
                    Group gp = (Group) nd;
                    // Recursion mirrors the scene graph, so nesting depth in the output follows
                    // the depth of the tree.
                    writeGroup(baseLevel + 2, gp);
                } else {
                    writeLeaf(baseLevel + 2, nd);
                }
            }

            fxWriter.write(tab2 + "</children>\n");
        }

        fxWriter.write(baseTab + "</Group>\n");
    }  // writeGroup(int baseLevel, Group grObj)


    /**
     * Write element of Node that is not a "Group":
     * MeshView, light or camera.
     */
    private void writeLeaf(int baseLevel, Node node) throws IOException {
        // Node kinds other than MeshView, light or camera are skipped without any output.
        if (node instanceof MeshView) {
            writeMeshView(baseLevel, (MeshView) node);
        } else if (node instanceof LightBase) {
            writeLight(baseLevel, (LightBase) node);
        } else if (node instanceof Camera) {
            writeCamera(baseLevel, (Camera) node);
        }
    }


    // Write <<Type>Light>, assumption: LightBase is a super class of AmbientLight and PointLight
    private void writeLight(int baseLevel, LightBase lightObj) throws IOException {
        // Three indentation levels: the light element, the color property element and the Color
        // object inside it.
        String baseTab = getTabs(baseLevel);
        String tab2 = getTabs(baseLevel + 1);
        String tab3 = getTabs(baseLevel + 2);

        // Attributes
        StringBuilder sbLight = new StringBuilder(200);

        // The element name is taken from the concrete light class and reused for the closing tag.
        String tag = null;
        if (lightObj instanceof AmbientLight) {
            tag = "AmbientLight";
        } else if (lightObj instanceof PointLight) {
            tag = "PointLight";
        }
        sbLight.append("<" + tag + "");

        String id = lightObj.getId();
        if (id != null && id.length() > 0) {
            sbLight.append(" id=\"" + id + "\"");
        }
        if (!lightObj.isVisible()) {
            sbLight.append(" visible=\"false\"");
        }
        // lightOn is always written, in both states.
        if (lightObj.isLightOn()) {
            sbLight.append(" lightOn=\"true\"");
        } else {
            sbLight.append(" lightOn=\"false\"");
        }
        sbLight.append(">\n");
        fxWriter.write(baseTab + sbLight.toString());

        // transforms
        writeTransforms(baseLevel + 1, lightObj);

        // color
        Color color = lightObj.getColor();
        // The light color is written as red, green and blue components narrowed to float, without
        // opacity.
        if (color != null) {
            fxWriter.write(tab2 + "<color>\n");
            fxWriter.write(tab3 + "<Color red=\"" + (float) color.getRed()
                    + "\" green=\"" + (float) color.getGreen()
                    + "\" blue=\"" + (float) color.getBlue() + "\"/>\n");
            fxWriter.write(tab2 + "</color>\n");
        }

        fxWriter.write(baseTab + "</" + tag + ">\n");

    }


    // Write <<Type>Camera>, assumption: Camera is a super class of ParallelCamera and PerspectiveCamera
    private void writeCamera(int baseLevel, Camera camObj) throws IOException {
        // Camera elements are written on one line of attributes plus optional transforms; they
        // have no nested property elements.
        String baseTab = getTabs(baseLevel);

        // Attributes
        StringBuilder sbCam = new StringBuilder(200);

        String tag = null;
        if (camObj instanceof ParallelCamera) {
            tag = "ParallelCamera";
        } else if (camObj instanceof PerspectiveCamera) {
            tag = "PerspectiveCamera";
        }
        sbCam.append("<" + tag + "");

        String id = camObj.getId();
        if (id != null && id.length() > 0) {
            sbCam.append(" id=\"" + id + "\"");
        }
        if (!camObj.isVisible()) {
            sbCam.append(" visible=\"false\"");
        }

        // Clip distances are always written, narrowed to float to keep the text short.
        sbCam.append(" farClip=\"" + (float) camObj.getFarClip()
                + "\" nearClip=\"" + (float) camObj.getNearClip() + "\"");

        // Field-of-view attributes exist only on PerspectiveCamera, so they are added only for
        // that class.
        if (camObj instanceof PerspectiveCamera) {
            String isVFOV = "true";
            if (!((PerspectiveCamera) camObj).isVerticalFieldOfView()) {
                isVFOV = "false";
            }
            sbCam.append(" fieldOfView=\"" + (float) ((PerspectiveCamera) camObj).getFieldOfView()
                    + "\" verticalFieldOfView=\"" + isVFOV + "\"");
        }

        sbCam.append(">\n");
        fxWriter.write(baseTab + sbCam.toString());

        // transforms
        writeTransforms(baseLevel + 1, camObj);

        fxWriter.write(baseTab + "</" + tag + ">\n");
    }  // writeCamera(int baseLevel, Camera camObj)


    // Write <MeshView> element
    private void writeMeshView(int baseLevel, MeshView mvObj) throws IOException {
        // The material and mesh elements nest two and three levels below the MeshView tag.
        String baseTab = getTabs(baseLevel);
        String tab2 = getTabs(baseLevel + 1);
        String tab3 = getTabs(baseLevel + 2);

        // Attributes
        String id = mvObj.getId();
        boolean isVisible = mvObj.isVisible();

        CullFace cullFace = mvObj.getCullFace();
        DrawMode drawMode = mvObj.getDrawMode();

        // MeshView
        StringBuilder sbMV = new StringBuilder("<MeshView");
        if (id != null && id.length() > 0) {
            sbMV.append(" id=\"" + id + "\"");
        }

        if (!isVisible) {
            sbMV.append(" visible=\"false\"");
        }

        // cullFace and drawMode are always written by enum constant name, e.g. BACK and FILL.
        sbMV.append(" cullFace=\"" + cullFace.name() + "\""
                + " drawMode=\"" + drawMode.name() + "\">\n");
        fxWriter.write(baseTab + sbMV.toString());

        // transforms
        writeTransforms(baseLevel + 1, mvObj);

        // material
        if (mvObj.getMaterial() != null) {
            fxWriter.write(tab2 + "<material>\n");

            // The count gathered in the first pass decides between a plain element and a shared
            // definition or reference.
            PhongMaterial pmObj = (PhongMaterial) mvObj.getMaterial();
            Integer useCount = pmNumMap.get(pmObj);

            // Narrowed to float so the comparison with 32.0f and the written text use the same
            // value.
            float pw = (float) pmObj.getSpecularPower();

            // Example: with a count of 2, the first MeshView writes PhongMaterial fx:id PmFxId_n
            // with its contents and the second writes an fx:reference to it, so the document order
            // must match the scan order.
            if (useCount != null && useCount.intValue() > 1) {
                String refName = sharedPmMap.get(pmObj);
                if (refName == null) {  // not yet defined
                    pmRef++;
                    String pmKey = "PmFxId_" + pmRef;
                    sharedPmMap.put(pmObj, pmKey);

                    // specularPower is written unless it is JavaFX's default 32.0f after narrowing.
                    if (pw != 32.0f) {
                        fxWriter.write(tab3 + "<PhongMaterial fx:id=\"" + pmKey
                                + "\" specularPower=\"" + pw + "\">\n");
                    } else {
                        fxWriter.write(tab3 + "<PhongMaterial fx:id=\"" + pmKey + "\">\n");
                    }
                    writePmColorsAndMaps(baseLevel + 3, pmObj);
                    fxWriter.write(tab3 + "</PhongMaterial>\n");
                } else {        // Already defined, adding reference
                    fxWriter.write(tab3 + "<fx:reference source=\"" + refName + "\"/>\n");
                }
            } else {            // Just normal <PhongMaterial>
                // An unshared material is written in full at each use, without an fx:id.
                if (pw != 32.0f) {
                    fxWriter.write(tab3 + "<PhongMaterial specularPower=\"" + pw + "\">\n");
                } else {
                    fxWriter.write(tab3 + "<PhongMaterial>\n");
                }
                writePmColorsAndMaps(baseLevel + 3, pmObj);
                fxWriter.write(tab3 + "</PhongMaterial>\n");
            }

            fxWriter.write(tab2 + "</material>\n");
        }

        // mesh
        if (mvObj.getMesh() != null) {
            fxWriter.write(tab2 + "<mesh>\n");

            // Meshes follow the same define-once-then-reference scheme as materials, with TmFxId_n
            // names.
            TriangleMesh tmObj = (TriangleMesh) mvObj.getMesh();
            Integer useCount = tmNumMap.get(tmObj);
            // A mesh missing from the map, or seen only once, is written in full.
            if (useCount != null && useCount.intValue() > 1) {
                String refName = sharedTmMap.get(tmObj);
                if (refName == null) {  // not yet defined
                    tmRef++;
                    String tmKey = "TmFxId_" + tmRef;
                    sharedTmMap.put(tmObj, tmKey);
                    fxWriter.write(tab3 + "<TriangleMesh fx:id=\"" + tmKey + "\">\n");
                    writeTriangleMeshArrays(baseLevel + 3, tmObj);
                    fxWriter.write(tab3 + "</TriangleMesh>\n");
                } else {        // Already defined, adding reference
                    fxWriter.write(tab3 + "<fx:reference source=\"" + refName + "\"/>\n");
                }
            } else {            // Just normal <TriangleMesh>
                fxWriter.write(tab3 + "<TriangleMesh>\n");
                writeTriangleMeshArrays(baseLevel + 3, tmObj);
                fxWriter.write(tab3 + "</TriangleMesh>\n");
            }

            fxWriter.write(tab2 + "</mesh>\n");
        }

        fxWriter.write(baseTab + "</MeshView>\n");

    }  // writeMeshView(int baseLevel, MeshView mvObj)


    /**
     * Writes the material's property elements in a fixed order: bump map, diffuse color, diffuse
     * map, self-illumination map, specular color, specular map; only non-null properties are
     * written.
     */
    private void writePmColorsAndMaps(int baseLevel, PhongMaterial pmObj) throws IOException {
        String baseTab = getTabs(baseLevel);
        String tab2 = getTabs(baseLevel + 1);
        String tab3 = getTabs(baseLevel + 2);

        // Each texture map goes through writeMap, which decides between an Image definition and a
        // reference.
        Image imageObj = pmObj.getBumpMap();
        if (imageObj != null) {
            writeMap(baseLevel, "bumpMap", imageObj);
        }

        // Material colors include opacity, unlike the light color.
        Color color1 = pmObj.getDiffuseColor();
        if (color1 != null) {
            fxWriter.write(baseTab + "<diffuseColor>\n");
            fxWriter.write(tab2 + "<Color red=\"" + (float) color1.getRed()
                    + "\" green=\"" + (float) color1.getGreen()
                    + "\" blue=\"" + (float) color1.getBlue()
                    + "\" opacity=\"" + (float) color1.getOpacity() + "\"/>\n");
            fxWriter.write(baseTab + "</diffuseColor>\n");
        }

        imageObj = pmObj.getDiffuseMap();
        if (imageObj != null) {
            writeMap(baseLevel, "diffuseMap", imageObj);
        }

        imageObj = pmObj.getSelfIlluminationMap();
        if (imageObj != null) {
            writeMap(baseLevel, "selfIlluminationMap", imageObj);
        }

        Color color2 = pmObj.getSpecularColor();
        if (color2 != null) {
            fxWriter.write(baseTab + "<specularColor>\n");
            fxWriter.write(tab2 + "<Color red=\"" + (float) color2.getRed()
                    + "\" green=\"" + (float) color2.getGreen()
                    + "\" blue=\"" + (float) color2.getBlue()
                    + "\" opacity=\"" + (float) color2.getOpacity() + "\"/>\n");
            fxWriter.write(baseTab + "</specularColor>\n");
        }

        imageObj = pmObj.getSpecularMap();
        if (imageObj != null) {
            writeMap(baseLevel, "specularMap", imageObj);
        }

    }  // writePmColorsAndMaps(int baseLevel, PhongMaterial pmObj)


    // Used for writing bumpMap, diffuseMap, selfIlluminationMap and specularMap.
    private void writeMap(int baseLevel, String tag, Image imageObj) throws IOException {
        // The property element wraps either an Image element or an fx:reference to an Image
        // defined earlier.
        String baseTab = getTabs(baseLevel);
        String tab2 = getTabs(baseLevel + 1);

        fxWriter.write(baseTab + "<" + tag + ">\n");
        // The count comes from the first pass; an image shared across materials is defined once
        // under ImFxId_n.
        Integer useCount = imNumMap.get(imageObj);
        if (useCount != null && useCount.intValue() > 1) {
            String refName = sharedImMap.get(imageObj);
            // The first time a shared image is written it is defined and its name stored, so every
            // later occurrence becomes a reference.
            if (refName == null) {  // not yet defined
                imRef++;
                String imKey = "ImFxId_" + imRef;
                sharedImMap.put(imageObj, imKey);

                // The url is written as an FXML location relative to the document (the @ prefix),
                // taken from the imported path recorded for this image.
                if (currImagePathMap != null) {
                    FilePath fp = currImagePathMap.get(imageObj);
                    fxWriter.write(tab2 + "<Image fx:id=\"" + imKey
                            + "\" url=\"@" + fp.getImportedPath() + "\"/>\n");
                } else {
                    String val = "TODO";
                    fxWriter.write(tab2 + "<Image fx:id=\"" + imKey
                            + "\" url=\"@" + val + "\"/>\n");
                }
            } else {        // Already defined, adding reference
                fxWriter.write(tab2 + "<fx:reference source=\"" + refName + "\"/>\n");
            }
        } else {            // Just normal Image
            // An unshared image is written inline with its url and no fx:id.
            if (currImagePathMap != null) {
                FilePath fp = currImagePathMap.get(imageObj);
                fxWriter.write(tab2 + "<Image url=\"@" + fp.getImportedPath() + "\"/>\n");
            } else {
                String val = "TODO";
                fxWriter.write(tab2 + "<Image url=\"@" + val + "\"/>\n");
            }
        }
        fxWriter.write(baseTab + "</" + tag + ">\n");
    }  // writeMap(int baseLevel, String tag, Image imageObj)


    /*
     * Write points, u-v coordinates, faces and face smoothing groups.
     */
    private void writeTriangleMeshArrays(int baseLevel, TriangleMesh tmObj) throws IOException {
        // The four arrays are written on one line each, all at the same indentation.
        String baseTab = getTabs(baseLevel);

        StringBuilder sbPoints;
        ObservableFloatArray points = tmObj.getPoints();
        // Points are stored as x, y, z triples, so the count is the array size divided by three.
        int pointCnt = points.size() / 3;
        int j = 0;

        // The initial capacity assumes about nine characters per value; it only sizes the buffer.
        sbPoints = new StringBuilder(pointCnt * 3 * 9);
        sbPoints.append("<points>");
        // A positive scale rounds each coordinate through getBigDecimal; otherwise Float.toString
        // writes the shortest text that reads back as the same float.
        if (coordScale > 0) {
            sbPoints.append(getBigDecimal(points.get(0), coordScale))
                    .append(space).append(getBigDecimal(points.get(1), coordScale))
                    .append(space).append(getBigDecimal(points.get(2), coordScale));

            j = 3;
            for (int i = 1; i < pointCnt; i++) {
                sbPoints.append(space).append(getBigDecimal(points.get(j++), coordScale))
                        .append(space).append(getBigDecimal(points.get(j++), coordScale))
                        .append(space).append(getBigDecimal(points.get(j++), coordScale));
            }
        } else {
            // The first triple is written without a leading separator and the loop prefixes each
            // later value, so there is a single space between values and none at either end.
            sbPoints.append(Float.toString(points.get(0)))
                    .append(space).append(Float.toString(points.get(1)))
                    .append(space).append(Float.toString(points.get(2)));

            j = 3;
            for (int i = 1; i < pointCnt; i++) {
                sbPoints.append(space).append(Float.toString(points.get(j++)))
                        .append(space).append(Float.toString(points.get(j++)))
                        .append(space).append(Float.toString(points.get(j++)));
            }
        }

        sbPoints.append("</points>\n");
        fxWriter.write(baseTab + sbPoints.toString());

        //--------
        StringBuilder sbTexCoords;
        ObservableFloatArray texCoords = tmObj.getTexCoords();
        // Texture coordinates are u, v pairs, so the count is the size divided by two.
        int tCnt = texCoords.size() / 2;

        // The index starts at 2 because the first pair is written before the loop.
        j = 2;
        sbTexCoords = new StringBuilder(tCnt * 2 * 9);
        sbTexCoords.append("<texCoords>");
        // With a positive texScale, e.g. 3, the value 0.5f is rounded to 0.500 and then written as
        // 0.5 when zeros are dropped.
        if (texScale > 0) {
            sbTexCoords.append(getBigDecimal(texCoords.get(0), texScale))
                    .append(space).append(getBigDecimal(texCoords.get(1), texScale));
            for (int i = 1; i < tCnt; i++) {
                sbTexCoords.append(space).append(getBigDecimal(texCoords.get(j++), texScale))
                        .append(space).append(getBigDecimal(texCoords.get(j++), texScale));
            }
        } else {
            sbTexCoords.append(Float.toString(texCoords.get(0)))
                    .append(space).append(Float.toString(texCoords.get(1)));

            for (int i = 1; i < tCnt; i++) {
                sbTexCoords.append(space).append(Float.toString(texCoords.get(j++)))
                        .append(space).append(Float.toString(texCoords.get(j++)));
            }
        }

        sbTexCoords.append("</texCoords>\n");
        fxWriter.write(baseTab + sbTexCoords.toString());

        //--------
        StringBuilder sbFaces;
        ObservableIntegerArray faces = tmObj.getFaces();
        // Faces are written as a flat list of integers in the mesh's own order, point and texture
        // indices interleaved, with no regrouping.
        int fCnt = faces.size();

        // About six characters are assumed per integer when sizing the buffer.
        sbFaces = new StringBuilder(fCnt * 6);
        sbFaces.append("<faces>").append(Integer.toString(faces.get(0)));
        for (int i = 1; i < fCnt; i++) {
            sbFaces.append(space + Integer.toString(faces.get(i)));
        }

        sbFaces.append("</faces>\n");
        fxWriter.write(baseTab + sbFaces.toString());

        //--------
        StringBuilder sbSG;
        ObservableIntegerArray faceSGs = tmObj.getFaceSmoothingGroups();

        // When there are no smoothing groups the element is left out.
        fCnt = faceSGs.size();
        // Smoothing groups are optional and may be empty
        if (fCnt > 0) {
            sbSG = new StringBuilder(fCnt * 6);
            sbSG.append("<faceSmoothingGroups>").append(Integer.toString(faceSGs.get(0)));
            for (int i = 1; i < fCnt; i++) {
                sbSG.append(space + Integer.toString(faceSGs.get(i)));
            }

            sbSG.append("</faceSmoothingGroups>\n");
            fxWriter.write(baseTab + sbSG.toString());
        }

    }  // writeTriangleMeshArrays(int baseLevel, TriangleMesh tmObj)


    /**
     * Called only with a positive scale, so the plain string always contains a decimal point for
     * the zero-stripping loop to stop at.
     */
    private String getBigDecimal(float val, int scale) {
        if (isDropZeros) {
            // new BigDecimal(float) holds the exact binary value, e.g. 0.1f is
            // 0.100000001490116..., and rounding to scale 6 with HALF_UP gives 0.100000.
            BigDecimal bigDec = new BigDecimal(val);
            bigDec = bigDec.setScale(scale, RoundingMode.HALF_UP);

            String str = bigDec.toPlainString();
            // The loop scans back from the last character and cuts after the first nonzero digit,
            // but never past the first digit after the point.
            int j = str.indexOf('.');
            // Examples: 1.500 becomes 1.5, and 2.000 reaches the digit right after the point and
            // becomes 2.0, not 2.
            for (int i = str.length() - 1; i > j; i--) {
                if (str.charAt(i) != '0') {
                    str = str.substring(0, i + 1);
                    break;
                } else if (i == j + 1) {
                    str = str.substring(0, i + 1);
                    break;
                }
            }
            return str;
        }

        // Without zero dropping, the rounded value keeps every decimal place, e.g. 1.500 for scale
        // 3.
        BigDecimal bigDec = new BigDecimal(val);
        bigDec = bigDec.setScale(scale, RoundingMode.HALF_UP);
        return bigDec.toString();
    }


    /**
     * Writes a node's transform list in order, because order matters when JavaFX combines the
     * transforms.
     */
    private void writeTransforms(int baseLevel, Node node) throws IOException {
        ObservableList<Transform> transforms = node.getTransforms();
        // Nodes without transforms get no transforms element.
        if (transforms.size() < 1) {
            return;
        }

        String baseTab = getTabs(baseLevel);
        String tab2 = getTabs(baseLevel + 1);
        String tab3 = getTabs(baseLevel + 2);
        String tab4 = getTabs(baseLevel + 3);

        fxWriter.write(baseTab + "<transforms>\n");
        for (Iterator<Transform> ti = transforms.iterator(); ti.hasNext();) {
            Transform transObj = ti.next();

            // An Affine is written as all twelve matrix and translation entries, narrowed to
            // float.
            if (transObj instanceof Affine) {
                Affine affObj = (Affine) transObj;
                fxWriter.write(tab2 + "<Affine mxx=\"" + (float) affObj.getMxx()
                        + "\" mxy=\"" + (float) affObj.getMxy()
                        + "\" mxz=\"" + (float) affObj.getMxz()
                        + "\" tx=\"" + (float) affObj.getTx() + "\" "
                        + "myx=\"" + (float) affObj.getMyx()
                        + "\" myy=\"" + (float) affObj.getMyy()
                        + "\" myz=\"" + (float) affObj.getMyz()
                        + "\" ty=\"" + (float) affObj.getTy() + "\" "
                        + "mzx=\"" + (float) affObj.getMzx()
                        + "\" mzy=\"" + (float) affObj.getMzy()
                        + "\" mzz=\"" + (float) affObj.getMzz()
                        + "\" tz=\"" + (float) affObj.getTz() + "\"/>\n");

            } else if (transObj instanceof Rotate) {
                Rotate rotObj = (Rotate) transObj;
                // The rotation axis is a Point3D object, so it goes into a nested axis property
                // element instead of an attribute.
                Point3D axis = rotObj.getAxis();
                fxWriter.write(tab2 + "<Rotate angle=\"" + (float) rotObj.getAngle()
                        + "\" pivotX=\"" + (float) rotObj.getPivotX()
                        + "\" pivotY=\"" + (float) rotObj.getPivotY()
                        + "\" pivotZ=\"" + (float) rotObj.getPivotZ() + "\">\n");
                fxWriter.write(tab3 + "<axis>\n");
                fxWriter.write(tab4 + "<Point3D x=\"" + (float) axis.getX()
                        + "\" y=\"" + (float) axis.getY()
                        + "\" z=\"" + (float) axis.getZ() + "\"/>\n");
                fxWriter.write(tab3 + "</axis>\n");
                fxWriter.write(tab2 + "</Rotate>\n");
            } else if (transObj instanceof Translate) {
                Translate translObj = (Translate) transObj;
                // Translate writes all three components, including zeros.
                fxWriter.write(tab2 + "<Translate x=\"" + (float) translObj.getX()
                        + "\" y=\"" + (float) translObj.getY()
                        + "\" z=\"" + (float) translObj.getZ() + "\"/>\n");

            } else if (transObj instanceof Scale) {
                Scale scaleObj = (Scale) transObj;
                fxWriter.write(tab2 + "<Scale x=\"" + (float) scaleObj.getX()
                        + "\" y=\"" + (float) scaleObj.getY()
                        + "\" z=\"" + (float) scaleObj.getZ()
                        + "\" pivotX=\"" + (float) scaleObj.getPivotX()
                        + "\" pivotY=\"" + (float) scaleObj.getPivotY()
                        + "\" pivotZ=\"" + (float) scaleObj.getPivotZ() + "\"/>\n");

            } else if (transObj instanceof Shear) {
            }

        }  // for
        fxWriter.write(baseTab + "</transforms>\n");
    }  // writeTransforms(int baseLevel, Node node)

}
