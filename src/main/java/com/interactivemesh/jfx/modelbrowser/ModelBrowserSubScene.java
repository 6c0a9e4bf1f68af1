/*
 * Shows imported JavaFX 3D nodes in a SubScene and lets the mouse orbit, pan and zoom a
 * perspective camera around a movable center of rotation. The camera and a headlight sit in one
 * viewing group whose four transforms (center, rotation, reverse center, translation) all describe
 * the view, so every navigation, viewpoint and picking method works by rewriting those shared
 * transforms and then calling setClipping. importNodes is the entry point for new content: it
 * installs the double-click picking handler, counts the nodes, measures the model bounds and
 * derives the scales, axes and front view from them. A small axes canvas is layered over the
 * SubScene and is kept in step with the rotation.
 */
package com.interactivemesh.jfx.modelbrowser;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.ObservableFaceArray;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

//----------------------------------------------------------------------------
// ModelBrowserSubScene
//----------------------------------------------------------------------------
final class ModelBrowserSubScene {
    
    // field of view in degrees
    private static final double FOV = 44;
    
    /**
     * Largest ratio of far to near clip that setClipping allows; the near plane is raised to at
     * least farClip / 3000.
     */
    private static final double MAX_CLIP_RATIO = 3000;
    
    /**
     * Base drag factors; importNodes multiplies TRANS and ZOOM by the scene diameter so panning
     * and zooming feel the same for tiny and huge models.
     */
    private static final double ROT   = 0.1;         // rotation in degrees per dragged pixel
    private static final double TRANS = 0.001;       // translation per dragged pixel, scaled by scene diameter
    private static final double ZOOM  = 0.00125;     // zoom per dragged pixel, scaled by scene diameter

    /**
     * Working scales read by the drag and scroll handlers; rotScale stays at ROT, the other two
     * are rescaled on each import.
     */
    private double rotScale   = ROT;
    private double transScale = TRANS;
    private double zoomScale  = ZOOM;
    
    /**
     * Replaced by setSceneAntialiasing, so handlers and layout must always go through this field
     * rather than keep their own reference.
     */
    private SubScene subScene = null;
    /**
     * Created lazily by getSubScenePane; setBackground and setSceneAntialiasing use it without a
     * null check, so that method must run first.
     */
    private Pane layeredPane  = null;
    
    /**
     * The double-click picker computes a bounds center for PICKEAD_SHAPE_CENTER, a nearest mesh
     * vertex for PICKEAD_SHAPE_VERTEX, and the intersected point for every other value.
     */
    enum RotCenter {ORIGIN, PICKEAD_SHAPE_CENTER, PICKEAD_SHAPE_POINT, PICKEAD_SHAPE_VERTEX, SCENE_CENTER};

    /**
     * Parent of the current import root; making it mouse-transparent is how setPicking switches
     * all picking off at once.
     */
    private final Group sceneTopGroup = new Group();
    private final ModelBrowserFrame browserFrame;
    /**
     * Local bounds of the import root, measured while the selected nodes passed to importNodes are
     * detached.
     */
    private BoundingBox scene3DBinL = null;
    /**
     * Diagonal of a cube whose edge is the model's largest extent; it drives the pan and zoom
     * scales, the default camera distance and the clip planes.
     */
    private double sceneDiameter = 0;
    private Point3D sceneCenter = null;
    /**
     * One handler instance shared by every Shape3D of the current import; it is rebuilt on each
     * import.
     */
    private EventHandler<MouseEvent> rotPicker = null;
    
    private ImporterType   currImpType = null;
    private URL            currLoadedPath = null;
    private String         currLoadedFileName = null;
    private Map<Image,FilePath> currImagePathMap = null;
    /**
     * Holds the camera and headlight, so both follow every change made to the four transforms
     * below.
     */
    private final Group viewingGroup    = new Group();
    /**
     * Orientation of the view about the center of rotation; mouse drags append to it and
     * viewpoints overwrite it.
     */
    private final Affine viewingRotate  = new Affine();
    /**
     * Center and reverse center translations always hold a point c and its negative, so the
     * rotation turns the camera about c rather than about the origin.
     */
    private final Translate viewingCenterTranslate      = new Translate();
    private final Translate viewingCenterRevTranslate   = new Translate();
    /**
     * Camera offset applied before the rotation; its X and Y pan, its Z zooms, and it moves along
     * the camera's current axes.
     */
    private final Translate viewingTranslate            = new Translate();
    
    /**
     * Last mouse position in scene coordinates; the drag handler updates it on every event, so
     * each step uses only the movement since the previous event.
     */
    private double startX = 0;
    private double startY = 0;
    private MouseButton currDraggingButton;

    /**
     * Axis radius and camera distance recorded after an import; later clipping updates scale the
     * radius by the ratio of camera distances so the axes keep a similar on-screen thickness.
     */
    private double axisRadiusInit = 0;
    private double camDistInit = 0;
    /**
     * While true, the next setClipping records camDistInit instead of rescaling the axes.
     */
    private boolean isFirstClip = true;
    private PerspectiveCamera perspectiveCamera = null;
    /**
     * Cached product of the four viewing transforms, rebuilt by updateConcatViewTransform before
     * each read.
     */
    private Transform concatViewTransform = null;
    private AmbientLight ambSceneLight = null;
    private PointLight headLight       = null;

    private final Group axesGroup = new Group();
    private final Cylinder xAxis  = new Cylinder(0.5, 1, 36);
    private final Cylinder yAxis  = new Cylinder(0.5, 1, 36);
    private final Cylinder zAxis  = new Cylinder(0.5, 1, 36);
    
    /**
     * Stay null until initScene runs; the press handler sets whichever one is current as the
     * cursor.
     */
    private Cursor rotCursor   = null;
    private Cursor transCursor = null;
    private Cursor zoomCursor  = null;
    
    private final ViewingAxes viewAxesController;
    /**
     * Overlay that the size listener anchors to the bottom-left corner; it is mouse-transparent so
     * clicks reach the SubScene beneath it.
     */
    private final Canvas viewAxesCanvas;
    
    private int bgVerticalPos = 30;
    /**
     * Percentage of the way toward white that setBackground lightens the middle gradient stop.
     */
    private int bgColorScale  = 50;
    
    /**
     * US locale with exactly seven fraction digits and no grouping, so 1.5 prints as 1.5000000 in
     * the bounds info.
     */
    private NumberFormat numFormat = null;
    private boolean isPickingOn = true;
    /**
     * Only changed while picking is on; it is applied to each Shape3D of an import and by
     * setPickingState.
     */
    private boolean isPickingBounds = false;
    /**
     * Shared integer formatter with grouping for the node and face counts, so with a US default
     * locale 12345 prints as 12,345.
     */
    private static final NumberFormat numFormatFaces = NumberFormat.getIntegerInstance();
    static {
        numFormatFaces.setGroupingUsed(true);
    }
    private RotCenter pickedShapeRotCenter = RotCenter.PICKEAD_SHAPE_CENTER;
    /**
     * Chooses how setRotationCenter treats the camera: keep its distance and face the new center,
     * or keep the view unchanged.
     */
    private boolean isLookAtCenter = true;

    /**
     * Group created around the imported top nodes and placed under sceneTopGroup; it is removed
     * again on the next import.
     */
    private Group currImportRoot = null;
    private Node[] currImports  = null;
    
    private ModelBrowserVP[] currViewpoints = null;
    
    /**
     * Statistics filled by setRotPicker and printed by printBoundInLocal.
     */
    private int  currNumNodes= 0;
    private int  currNumGroups= 0;
    private int  currNumShape3Ds = 0;
    private int  currNumTriangles = 0;

//----------------------------------------------------------------------------
// Constructor
//----------------------------------------------------------------------------
    ModelBrowserSubScene(ModelBrowserFrame browserFrame, SceneAntialiasing antialiasing) {
        // Axes, then the camera, lights and viewing group, must exist before createSubScene, which
        // adds them to the new root and installs the camera.
        this.browserFrame = browserFrame;
        createAxes();
        createViewingGroupAndLights();
        createSubScene(800.0, 600.0, antialiasing);
        viewAxesController = new ViewingAxes(300);
        viewAxesCanvas = viewAxesController.getCanvas();
        viewAxesCanvas.setMouseTransparent(true);
        numFormat = NumberFormat.getInstance(Locale.US);
        numFormat.setMaximumFractionDigits(7);
        numFormat.setMinimumFractionDigits(7);
        numFormat.setGroupingUsed(false);
    }
    
//----------------------------------------------------------------------------
    Pane getSubScenePane() {
        if (layeredPane == null) {
            layeredPane = new Pane();
            layeredPane.getChildren().addAll(subScene, viewAxesCanvas);
            layeredPane.setMinSize(0d, 0d);
            // The raw ChangeListener type lets one instance be registered on both the width and
            // height properties; each change resizes the SubScene to the whole pane.
            ChangeListener sizeListener = new  ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    setSize(layeredPane.getWidth(), layeredPane.getHeight());
                }
            };
            layeredPane.widthProperty()
                       .addListener(sizeListener);
            layeredPane.heightProperty()
                       .addListener(sizeListener);

            // set gradient background
            Stop[] stops = new Stop[] {
                    new Stop(0, Color.rgb(0, 73, 255)), 
                    new Stop(0.7, Color.rgb(127, 164, 255)), 
                    new Stop(1, Color.rgb(0, 73, 255))};
            // Proportional vertical gradient from top to bottom: blue at both ends and lighter at
            // 70% of the height. It shows through because the SubScene fill is transparent.
            LinearGradient gradient = new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops);
            Background background = new Background(new BackgroundFill(gradient, null, null));
            layeredPane.setBackground(background);
        }
        return layeredPane;
    }
    
//----------------------------------------------------------------------------
    private void setSize(double width, double height) {
        subScene.setWidth(width);
        subScene.setHeight(height);
        // The axes overlay is a square of one seventh and a half of the height in the bottom-left
        // corner; a height of 600 gives an 80-pixel square placed at y = 520.
        viewAxesController.setSize(height / 7.5);
        viewAxesCanvas.relocate(0, height - height / 7.5);
    }
    
//----------------------------------------------------------------------------
    void requestFocus() {
        if (layeredPane != null) {
            // Lays the pane out first so its current size is applied before it asks for focus.
            layeredPane.layout();
            layeredPane.requestFocus();
        }
    }
    
//----------------------------------------------------------------------------
    void setBackground(Color baseColor) {
        // Each channel of the second color moves this fraction of its distance to 1; with scale
        // 0.5 a base of (0, 0.29, 1) becomes (0.5, 0.645, 1). Math.min keeps each channel within
        // 1.
        float scale = bgColorScale / 100f;

        Color secondColor = new Color(
                (float) Math.min(baseColor.getRed()   + (1 - baseColor.getRed  ()) * scale, 1),
                (float) Math.min(baseColor.getGreen() + (1 - baseColor.getGreen()) * scale, 1),
                (float) Math.min(baseColor.getBlue()  + (1 - baseColor.getBlue ()) * scale, 1),
                1);

        Stop[] stops = new Stop[] {
                new Stop(0, baseColor), 
                new Stop(0.7, secondColor), 
                new Stop(1, baseColor)};
        LinearGradient gradient = new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops);
        Background background = new Background(new BackgroundFill(gradient, null, null));
        layeredPane.setBackground(background);
    }
    
//----------------------------------------------------------------------------
    void setNavAxesVisible(boolean isVisible) {
        viewAxesCanvas.setVisible(isVisible);
    }

//----------------------------------------------------------------------------
    void setSceneAxesVisible(boolean isVisible) {
        xAxis.setVisible(isVisible);
        yAxis.setVisible(isVisible);
        zAxis.setVisible(isVisible);
    }

//----------------------------------------------------------------------------
    void enableHeadLight(boolean isOn) {
        headLight.setLightOn(isOn);
    }

//----------------------------------------------------------------------------
    void enableAmbientLight(boolean isOn) {
        ambSceneLight.setLightOn(isOn);
    }

//----------------------------------------------------------------------------
    void setPicking(boolean isPickingOn, boolean isPickingBounds) {
        this.isPickingOn = isPickingOn;
        // With picking off the whole model ignores the mouse, so the double-click handlers on its
        // shapes never fire and the bounds flag is left as it was.
        sceneTopGroup.setMouseTransparent(!isPickingOn);
        if (isPickingOn) {
            this.isPickingBounds = isPickingBounds;
            setPickingState(sceneTopGroup);
        }
    }
    
//----------------------------------------------------------------------------
    ImporterType getImporterType() {
        return currImpType;
    }
    
//----------------------------------------------------------------------------
    void setImporterType(ImporterType impType) {
        currImpType = impType;
    }
    
//----------------------------------------------------------------------------
    Path getCurrDirPath() {
        Path dirPath = null;
        try {
            // Parses the loaded URL as a URI; a syntax error is printed and the method returns
            // null.
            Path filePath = Paths.get(currLoadedPath.toURI());
            dirPath = filePath.getParent();
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
        return dirPath;
    }
    
//----------------------------------------------------------------------------
    URL getCurrFile() {
        return currLoadedPath;
    }
    
//----------------------------------------------------------------------------
    String getCurrFileName() {
        return currLoadedFileName;
    }
    
//----------------------------------------------------------------------------
    Group getSceneTreeRoot() {
        return currImportRoot;
    }
    
//----------------------------------------------------------------------------
    Node[] getRootForFxmlExport() {
        return currImports;
    }
    
//----------------------------------------------------------------------------
    Map<Image, FilePath> getImagePathMap() {
        return currImagePathMap;
    }
    
//----------------------------------------------------------------------------
    void setImagePathMap(Map<Image, FilePath> imagePathMap) {
        currImagePathMap = imagePathMap;
    }
    
//----------------------------------------------------------------------------
    ModelBrowserVP[] getViewpoints() {
        return currViewpoints;
    }
    
//----------------------------------------------------------------------------
    void setViewpoints(ModelBrowserVP[] viewpoints) {
        currViewpoints = viewpoints;
    }

//----------------------------------------------------------------------------
    void setSceneAntialiasing(SceneAntialiasing antialiasing) {
        ((Group)subScene.getRoot()).getChildren().clear();
        // Releases the camera from the old SubScene so createSubScene can install it on the new
        // one, whose antialiasing is fixed at construction.
        subScene.setCamera(null);
        createSubScene(subScene.getWidth(), subScene.getHeight(), antialiasing);
        // The SubScene is child 0 of the layered pane, beneath the axes canvas, so replacing that
        // slot keeps the overlay on top.
        layeredPane.getChildren().set(0, subScene);
    }

//----------------------------------------------------------------------------
    void initScene() {
        Image img = new Image(this.getClass().getResource(
                "resources/rotCursor.png").toExternalForm());
        // Each cursor's hotspot is the center of its image.
        rotCursor = new ImageCursor(img, img.getWidth() / 2, img.getHeight() / 2);
        img = new Image(this.getClass().getResource(
                "resources/translCursor.png").toExternalForm());
        transCursor = new ImageCursor(img, img.getWidth() / 2, img.getHeight() / 2);
        img = new Image(this.getClass().getResource(
                "resources/zoomCursor.png").toExternalForm());
        zoomCursor = new ImageCursor(img, img.getWidth() / 2, img.getHeight() / 2);
    }

//----------------------------------------------------------------------------
    private void createAxes() {
        // Cylinders lie along Y by default; X is turned 90 degrees about Z and Z 90 degrees about
        // X, while Y needs no turn. Height and radius are set on each import.
        xAxis.setRotationAxis(Rotate.Z_AXIS);
        xAxis.setRotate(90.0);
        PhongMaterial xPhongMaterial = new PhongMaterial(Color.RED);
        xPhongMaterial.setSpecularColor(Color.RED);
        xPhongMaterial.setSpecularPower(4.0);
        xAxis.setMaterial(xPhongMaterial);

        PhongMaterial yPhongMaterial = new PhongMaterial(Color.LIMEGREEN);
        yPhongMaterial.setSpecularColor(Color.LIMEGREEN);
        yPhongMaterial.setSpecularPower(100.0);
        yAxis.setMaterial(yPhongMaterial);

        zAxis.setRotationAxis(Rotate.X_AXIS);
        zAxis.setRotate(90.0);
        PhongMaterial zPhongMaterial = new PhongMaterial(Color.STEELBLUE);
        zPhongMaterial.setSpecularColor(Color.BLUE);
        zPhongMaterial.setSpecularPower(4.0);
        zAxis.setMaterial(zPhongMaterial);

        axesGroup.getChildren().addAll(xAxis, yAxis, zAxis);
    }

//----------------------------------------------------------------------------
    private void createViewingGroupAndLights() {
        // The camera has its eye fixed at its own origin and looks along +Z, so placing the
        // viewing group at a point also places the eye there.
        perspectiveCamera = new PerspectiveCamera(true);
        // The 44-degree field of view is horizontal, which distToSceneCenter relies on when it
        // fits the scene into the width.
        perspectiveCamera.setVerticalFieldOfView(false);
        perspectiveCamera.setFieldOfView(FOV);

        headLight = new PointLight(Color.WHITE);
        // The headlight is a child of the viewing group, so it moves and turns with the camera and
        // stays behind it along -Z.
        headLight.setTranslateZ(-20000);
        ambSceneLight = new AmbientLight(Color.color(0.2, 0.2, 0.2));
        ambSceneLight.setLightOn(false);

        viewingGroup.getChildren().setAll(perspectiveCamera, headLight);
        // For the camera at local origin the world position becomes c + R(-c + t), where c is the
        // center, R the rotation and t the translation; all navigation code depends on this order.
        viewingGroup.getTransforms().setAll(viewingCenterTranslate, viewingRotate,
                viewingCenterRevTranslate, viewingTranslate);
    }

//----------------------------------------------------------------------------
    private void createSubScene(double width, double height, SceneAntialiasing antialiasing) {
        Group sceneRoot = new Group();
        sceneRoot.getStylesheets().clear();
        // Depth buffer enabled so 3D shapes hide one another correctly.
        subScene = new SubScene(sceneRoot, width, height, true, 
                antialiasing);
        subScene.setFill(Color.TRANSPARENT);
        subScene.setCamera(perspectiveCamera);
        // The same viewing group, lights, axes and model group are reused, so rebuilding the
        // SubScene keeps the current view and model.
        sceneRoot.getChildren().addAll(viewingGroup, ambSceneLight, axesGroup, sceneTopGroup);
        // Reused for every drag step; only their angles change before they are combined.
        final Rotate viewingRotX = new Rotate(0, 0, 0, 0, Rotate.X_AXIS);
        final Rotate viewingRotY = new Rotate(0, 0, 0, 0, Rotate.Y_AXIS);
        subScene.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (currDraggingButton == MouseButton.PRIMARY) {
                    // Vertical drag turns about X and horizontal drag about Y at 0.1 degree per
                    // pixel; dragging 50 pixels up adds 5 degrees about X.
                    viewingRotX.setAngle((startY - event.getSceneY()) * rotScale);
                    viewingRotY.setAngle((event.getSceneX() - startX) * rotScale);
                    // Appending applies each step about the camera's current axes rather than the
                    // world axes, then the overlay axes are rotated to match.
                    viewingRotate.append(viewingRotX.createConcatenation(viewingRotY));
                    viewAxesController.updateAxes(viewingRotate);
                } else if (currDraggingButton == MouseButton.SECONDARY) {
                    // Pans along the camera's own X and Y; with a scene diameter of 17.32 the
                    // scale is 0.01732, so a 100-pixel drag moves the camera about 1.73 units.
                    viewingTranslate.setX(viewingTranslate.getX() + 
                            (startX - event.getSceneX()) * transScale);
                    viewingTranslate.setY(viewingTranslate.getY() + 
                            (startY - event.getSceneY()) * transScale);
                } else if (currDraggingButton == MouseButton.MIDDLE) {
                    // Dragging down raises Z, which moves the camera forward along its view axis;
                    // the clip planes are then recomputed for the new depth.
                    viewingTranslate.setZ(viewingTranslate.getZ() + 
                            (event.getSceneY() - startY) * zoomScale);
                    setClipping();
                }
                startX = event.getSceneX();
                startY = event.getSceneY();
            }
        });

        subScene.setOnScroll(new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                // Scrolling moves the camera along its view axis at half the per-pixel zoom scale,
                // in the opposite sense to positive deltaY, and clipping is recomputed.
                viewingTranslate.setZ(viewingTranslate.getZ() - 
                            (event.getDeltaY() * zoomScale) * 0.5);
                setClipping();
            }
        });
        subScene.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Storing the press position makes the first drag event measure from here instead
                // of from an older drag.
                startX = event.getSceneX();
                startY = event.getSceneY();

                if (event.getButton() == MouseButton.PRIMARY) {
                    currDraggingButton = MouseButton.PRIMARY;
                    subScene.setCursor(rotCursor);
                } else if (event.getButton() == MouseButton.SECONDARY) {
                    currDraggingButton = MouseButton.SECONDARY;
                    subScene.setCursor(transCursor);
                } else if (event.getButton() == MouseButton.MIDDLE) {
                    currDraggingButton = MouseButton.MIDDLE;
                    subScene.setCursor(zoomCursor);
                } else {
                    // Other buttons clear the drag mode, so dragging with them does nothing.
                    currDraggingButton = null;
                }

                viewAxesController.redrawAxes();
            }
        });
        subScene.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                currDraggingButton = null;
                subScene.setCursor(null);
                viewAxesController.redrawAxes();
            }
        });
    }

//----------------------------------------------------------------------------
    private void setRotPicker(Node[] topNodes) {
        // The handler reacts only to double clicks: a primary double click moves the center of
        // rotation to the picked shape, a secondary one selects that node in the frame's scene
        // tree.
        rotPicker = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    PickResult pick = event.getPickResult();
                    if (pick == null) {
                        System.out.println("ModelBrowserSubScene : PickResult is null !!");
                        return;
                    }
                    Node pickedNode = pick.getIntersectedNode();
                    if (pickedNode == null) {
                        System.out.println("ModelBrowserSubScene : IntersectedNode is null !!");
                        return;
                    }

                    if (event.getButton() == MouseButton.PRIMARY) {
                        Point3D rotCenter = null;
                        if (pickedShapeRotCenter == RotCenter.PICKEAD_SHAPE_CENTER) {
                            // Center of the shape's local bounds, still in the shape's own
                            // coordinates until transformed below.
                            BoundingBox shapeBoundsInLocal = (BoundingBox) pickedNode.getBoundsInLocal();
                            rotCenter = new Point3D(
                                    (shapeBoundsInLocal.getMaxX() + shapeBoundsInLocal.getMinX()) / 2.0,
                                    (shapeBoundsInLocal.getMaxY() + shapeBoundsInLocal.getMinY()) / 2.0,
                                    (shapeBoundsInLocal.getMaxZ() + shapeBoundsInLocal.getMinZ()) / 2.0);
                        } else {
                            rotCenter = pick.getIntersectedPoint();
                            if (rotCenter == null) {
                                System.out.println("ModelBrowserSubScene : IntersectedPoint is null !!");
                                return;
                            }
                            // Snapping to a vertex needs a MeshView and real triangle picking;
                            // with bounds picking, or for other shapes, the intersected point
                            // itself is used.
                            if (pickedShapeRotCenter == RotCenter.PICKEAD_SHAPE_VERTEX 
                                    && pickedNode instanceof MeshView && !isPickingBounds) {
                                MeshView pickedNodeView = (MeshView) pickedNode;
                                int pickedFaceIdx = pick.getIntersectedFace();
                                if (pickedFaceIdx == PickResult.FACE_UNDEFINED) {
                                    System.out.println("ModelBrowserSubScene : IntersectedFace is FACE_UNDEFINED !!");
                                    return;
                                }
                                TriangleMesh pickedMesh = (TriangleMesh) pickedNodeView.getMesh();
                                ObservableFaceArray faces = pickedMesh.getFaces();
                                ObservableFloatArray points = pickedMesh.getPoints();
                                // The code treats each face as six ints and reads point indices at
                                // offsets 0, 2 and 4; for face 2 it reads faces 12, 14 and 16, and
                                // point index 5 maps to coordinates 15, 16 and 17.
                                int face =  pickedFaceIdx * 6;
                                int ptIdx0 = faces.get(face + 0) * 3;
                                int ptIdx1 = faces.get(face + 2) * 3;
                                int ptIdx2 = faces.get(face + 4) * 3;
                                Point3D p0 = new Point3D(
                                        points.get(ptIdx0), 
                                        points.get(ptIdx0 + 1), 
                                        points.get(ptIdx0 + 2));
                                Point3D p1 = new Point3D(
                                        points.get(ptIdx1), 
                                        points.get(ptIdx1 + 1), 
                                        points.get(ptIdx1 + 2));
                                Point3D p2 = new Point3D(
                                        points.get(ptIdx2), 
                                        points.get(ptIdx2 + 1), 
                                        points.get(ptIdx2 + 2));
                                // Picks the vertex closest to the hit point; on ties the earlier
                                // of p0, p1, p2 wins.
                                double d0 = rotCenter.distance(p0);
                                double d1 = rotCenter.distance(p1);
                                double d2 = rotCenter.distance(p2);
                                Point3D vertexPt = p0;
                                if (d1 < d0) {
                                    if (d2 < d1) {
                                        vertexPt = p2;
                                    } else {
                                        vertexPt = p1;
                                    }
                                } else {
                                    if (d2 < d0) {
                                        vertexPt = p2;
                                    }
                                }
                                rotCenter = vertexPt;
                            }
                        }
                        // The picked point is in the shape's local space, so it goes to scene
                        // space before it becomes the center of rotation.
                        rotCenter = pickedNode.getLocalToSceneTransform().transform(rotCenter);
                        setRotationCenter(rotCenter);
                    } else if (event.getButton() == MouseButton.SECONDARY) {
                        browserFrame.selectNodeInSceneTree(pickedNode);
                    }
                }
            }
        };

        // Top nodes count as nodes here and each Group adds its own children in the recursive
        // overload; with one Group of two MeshViews plus one MeshView the totals are 5 nodes, 1
        // group, 3 shapes.
        currNumNodes = topNodes.length;
        currNumGroups = 0;
        currNumShape3Ds  = 0;
        currNumTriangles = 0;
        for (Node node : topNodes) {
            if (node instanceof Group) {
                currNumGroups++;
                setRotPicker((Group) node);
            } else if (node instanceof Shape3D) {
                currNumShape3Ds++;
                Shape3D shape3D = (Shape3D) node;
                shape3D.setOnMouseClicked(rotPicker);
                shape3D.setPickOnBounds(this.isPickingBounds);
                if (shape3D instanceof MeshView) {
                    Mesh mesh = ((MeshView) node).getMesh();
                    if (mesh != null && mesh instanceof TriangleMesh) {
                        // Face count is the face array length divided by the ints per face, so 600
                        // entries at 6 per face give 100 faces.
                        currNumTriangles += ((TriangleMesh) mesh).getFaces().size()
                                / ((TriangleMesh) mesh).getFaceElementSize();
                    }
                }
            }
        }
    }
    
//----------------------------------------------------------------------------
    private void setRotPicker(Group parent) {
        // Recurses only through Groups; other children are counted as nodes but get no handler and
        // are not descended into.
        ObservableList<Node> childList = parent.getChildren();
        currNumNodes += childList.size();
        for (Node node : childList) {
            if (node instanceof Group) {
                currNumGroups++;
                Group group = (Group) node;
                setRotPicker(group);
            } else if (node instanceof Shape3D) {
                currNumShape3Ds++;
                Shape3D shape3D = (Shape3D) node;
                shape3D.setOnMouseClicked(rotPicker);
                shape3D.setPickOnBounds(this.isPickingBounds);
                if (shape3D instanceof MeshView) {
                    Mesh mesh = ((MeshView) node).getMesh();
                    if (mesh != null && mesh instanceof TriangleMesh) {
                        currNumTriangles += ((TriangleMesh) mesh).getFaces().size()
                                / ((TriangleMesh) mesh).getFaceElementSize();
                    }
                }
            }
        }
    }
    
//----------------------------------------------------------------------------
    private void setPickingState(Group parent) {
        // Walks the same Group tree as setRotPicker and only refreshes each Shape3D's
        // bounds-picking flag.
        ObservableList<Node> childList = parent.getChildren();
        for (Node child : childList) {
            if (child instanceof Shape3D) {
                Shape3D shape3D = (Shape3D) child;
                shape3D.setPickOnBounds(this.isPickingBounds);
            } else if (child instanceof Group) {
                setPickingState((Group) child);
            }
        }
    }

//----------------------------------------------------------------------------
    void importNodes(Node[] topNodes, URL modelFile, String fileName, Node[] selectedNodes, 
            Text info, boolean isInfoOn) {

        // Detaches the previous model; on the first import currImportRoot is still null.
        sceneTopGroup.getChildren().remove(currImportRoot);
        // Runs before the new root Group exists and resets all counters, so the statistics
        // describe only this import.
        setRotPicker(topNodes);
        // The top nodes become children of the new root, which the walk-up loop below uses as its
        // stopping point.
        currImportRoot = new Group(topNodes);
        currImports = topNodes;
        currLoadedPath = modelFile;
        currLoadedFileName = fileName;
        
        // Remove the selected nodes from their parents before the bounds are calculated.
        // Save parents and indices.
        int numSelectedNodes = 0;
        boolean hasSelectedNodes = selectedNodes != null
                && (numSelectedNodes = selectedNodes.length) > 0;
        int[] selectedNodeIndices = null;
        Group[] selectedNodeParents = null;
        Node[] removedNodes = null;
        if (hasSelectedNodes) {
            selectedNodeIndices = new int[numSelectedNodes];
            selectedNodeParents = new Group[numSelectedNodes];
            removedNodes = new Node[numSelectedNodes];
            // A group left empty would still count as a point at its origin, so each node goes
            // out with the groups that hold nothing else. Parent and index are recorded at each
            // removal, so the nodes go back in reverse order. Each parent must be a Group.
            for (int i = 0; i < numSelectedNodes; i++) {
                Node selectedNode = selectedNodes[i];
                // Climbs while the parent holds only this chain; for a node that is the only child
                // of a Group that is itself the only child of its parent, that outer Group is the
                // one removed.
                while (selectedNode.getParent() != currImportRoot
                        && selectedNode.getParent().getChildrenUnmodifiable().size() == 1) {
                    selectedNode = selectedNode.getParent();
                }
                Group parent = (Group) selectedNode.getParent();
                selectedNodeParents[i] = parent;
                selectedNodeIndices[i] = parent.getChildren().indexOf(selectedNode);
                removedNodes[i] = selectedNode;
                parent.getChildren().remove(selectedNode);
            }
        }

        // Calculate boundsInLocal of the imported nodes
        scene3DBinL = (BoundingBox) currImportRoot.getBoundsInLocal();

        // Calculate the scene size
        double widthX  = scene3DBinL.getWidth();
        // With bounds of 10 by 4 by 2 the scene size is 10 and the diameter 17.32.
        double heightY = scene3DBinL.getHeight();
        double depthZ  = scene3DBinL.getDepth();
        double sceneSize = Math.max(widthX, Math.max(heightY, depthZ));
        sceneDiameter = Math.sqrt(3) * sceneSize;
        // Scene center is the center of the scene bounds
        sceneCenter = new Point3D(
            (scene3DBinL.getMaxX() + scene3DBinL.getMinX())/2,
            (scene3DBinL.getMaxY() + scene3DBinL.getMinY())/2,
            (scene3DBinL.getMaxZ() + scene3DBinL.getMinZ())/2);
        // Reinsert selected nodes to parent
        if (hasSelectedNodes) {
            // Reinserting in reverse undoes the removals one by one, so each recorded index is
            // valid again when its node goes back.
            for (int i = numSelectedNodes - 1; i >= 0; i--) {
                selectedNodeParents[i].getChildren().add(selectedNodeIndices[i], removedNodes[i]);
            }
        }

        // Resets the center of rotation, which also runs setClipping and uses up the first-clip
        // flag; that is why the flag is set again before the front view.
        setRotationCenter(sceneCenter);
        transScale = TRANS * sceneDiameter;
        zoomScale  = ZOOM  * sceneDiameter;

        // Distance from the world origin to the far side of the scene; each axis is four times
        // this long and centered on the origin, so it reaches twice that distance each way.
        double centerDist = sceneCenter.magnitude() + sceneSize / 2;
        // Axis thickness scales with the model, one seven-hundredth of its largest extent.
        axisRadiusInit = sceneSize / 700;
        xAxis.setHeight(centerDist * 2 * 2);
        xAxis.setRadius(axisRadiusInit);
        yAxis.setHeight(centerDist * 2 * 2);
        yAxis.setRadius(axisRadiusInit);
        zAxis.setHeight(centerDist * 2 * 2);
        zAxis.setRadius(axisRadiusInit);

        // The front view's setClipping then records camDistInit at the default camera distance,
        // the reference for later axis thickness.
        isFirstClip = true;
        setViewpoint(VP.FRONT);

        // Added only after bounds and view are set up, so the new model appears with its final
        // view.
        sceneTopGroup.getChildren().add(currImportRoot);
        if (isInfoOn) {
            printBoundInLocal(scene3DBinL, modelFile, info);
        }
    }

//----------------------------------------------------------------------------
    void printBoundInLocal(BoundingBox boundInL, URL modelFile, Text infoField) {
        // Returns without touching the text when no file URL is known.
        if (modelFile == null) {
            return;
        }
        infoField.setText(
                "Loaded file : " + modelFile.toExternalForm() + '\n' + 
                "   MinX " + numFormat.format(boundInL.getMinX()) + "  MinY " + numFormat.format(boundInL.getMinY()) + "  MinZ " + numFormat.format(boundInL.getMinZ()) + '\n' +
                "   MaxX " + numFormat.format(boundInL.getMaxX()) + "  MaxY " + numFormat.format(boundInL.getMaxY()) + "  MaxZ " + numFormat.format(boundInL.getMaxZ()) + '\n' +
                "   Nodes = " + numFormatFaces.format(currNumNodes) + ", therefrom Groups = " + numFormatFaces.format(currNumGroups) + ", Shape3Ds = " + numFormatFaces.format(currNumShape3Ds) + '\n' +
                "   Faces = " + numFormatFaces.format(currNumTriangles)
                );
    }

//----------------------------------------------------------------------------
    private Point3D getRotationCenter() {
        // The center of rotation lives only in the center translation, so this reads it back from
        // there.
        return new Point3D(
            viewingCenterTranslate.getX(),
            viewingCenterTranslate.getY(),
            viewingCenterTranslate.getZ());
    }
    
//----------------------------------------------------------------------------
    Point3D getSceneCenter() {
        return sceneCenter;
    }

//----------------------------------------------------------------------------
    void setRotationCenter(Point3D centerWrlPos) {
        if (isLookAtCenter) {
            // Keep the camera distance and look at the new center
            double camDist = centerWrlPos.distance(getCamPos());
            setCenterTranslations(centerWrlPos);
            viewingTranslate.setX(centerWrlPos.getX());
            viewingTranslate.setY(centerWrlPos.getY());
            // With the rotation kept, the camera ends at c + R(0, 0, -d): d in front of the new
            // center on its current view axis, so the orientation stays and the view centers on
            // it.
            viewingTranslate.setZ(centerWrlPos.getZ() - camDist);
        } else {
            // Keep the current view, only move the center of rotation
            updateConcatViewTransform();
            // Snapshot of the full view before the center moves; the new translation is solved
            // from it.
            Transform oldConcatViewTransform = concatViewTransform;
            
            setCenterTranslations(centerWrlPos);
            Transform concatTransform = viewingCenterTranslate.createConcatenation(viewingRotate);
            concatTransform = concatTransform.createConcatenation(viewingCenterRevTranslate);

            try {
                Transform concatViewTransformInv = concatTransform.createInverse();
                // The new translation t' must satisfy T(c')·R·T(-c')·T(t') = old view, so T(t') is
                // the inverse of the first three times the old view; the rotations cancel and its
                // translation part is t'.
                concatViewTransformInv = concatViewTransformInv.createConcatenation(oldConcatViewTransform);
                viewingTranslate.setX(concatViewTransformInv.getTx());
                viewingTranslate.setY(concatViewTransformInv.getTy());
                viewingTranslate.setZ(concatViewTransformInv.getTz());
            } catch (NonInvertibleTransformException ex) {
                ex.printStackTrace();
            }
        }
        setClipping();
    }
    
//----------------------------------------------------------------------------
    RotCenter getPickShape3DRotCenter() {
        return pickedShapeRotCenter;
    }
    
//----------------------------------------------------------------------------
    void setPickShape3DRotCenter(RotCenter pickedShapeRotCenter) {
        this.pickedShapeRotCenter = pickedShapeRotCenter;
    }
    
//----------------------------------------------------------------------------
    boolean isLookAtCenter() {
        return isLookAtCenter;
    }
    
//----------------------------------------------------------------------------
    void setLookAtCenter(boolean isLookAtCenter) {
        this.isLookAtCenter = isLookAtCenter;
    }
    
//----------------------------------------------------------------------------
    private void setCenterTranslations(Point3D point) {
        viewingCenterTranslate.setX(point.getX());
        viewingCenterTranslate.setY(point.getY());
        viewingCenterTranslate.setZ(point.getZ());
        viewingCenterRevTranslate.setX(- point.getX());
        viewingCenterRevTranslate.setY(- point.getY());
        viewingCenterRevTranslate.setZ(- point.getZ());
    }

//----------------------------------------------------------------------------
    void setViewpoint(VP vp) {
        Transform centerViewTrafo = null;

        perspectiveCamera.setVerticalFieldOfView(false);
        perspectiveCamera.setFieldOfView(FOV);

        // Distance that fits a sphere of half the scene diameter into the horizontal field of
        // view.
        double camToCenterDist = distToSceneCenter(sceneDiameter / 2);

            switch (vp) {
                case FRONT:
                    centerViewTrafo = new Rotate();
                    break;
                case BACK:
                    centerViewTrafo = new Rotate(180, Rotate.Y_AXIS);
                    break;
                case RIGHT:
                    centerViewTrafo = new Rotate(-90, Rotate.Y_AXIS);
                    break;
                case LEFT:
                    centerViewTrafo = new Rotate(90, Rotate.Y_AXIS);
                    break;
                case TOP:
                    centerViewTrafo = new Rotate(-90, Rotate.X_AXIS);
                    break;
                case BOTTOM:
                    centerViewTrafo = new Rotate(90, Rotate.X_AXIS);
                    break;
                // Zero rotation and a translation equal to the center of rotation put the camera
                // at c + (−c + c) = c, inside the model at the current center.
                case CENTER: {
                        Point3D rotCenterPos = getRotationCenter();
                        Affine trafo = new Affine();
                        Rotate centRot = new Rotate(0, Rotate.Y_AXIS);
                        trafo.setToTransform(centRot);
                        centerViewTrafo = trafo;
                        viewingTranslate.setX(rotCenterPos.getX());
                        viewingTranslate.setY(rotCenterPos.getY());
                        viewingTranslate.setZ(rotCenterPos.getZ());
                    }
                    break;
                case ISO: {
                        // Appending Y then X turns 45 degrees about Y and then 35 degrees about
                        // the already turned X axis.
                        Rotate trafoX = new Rotate(-35.0, Rotate.X_AXIS);
                        Rotate trafoY = new Rotate(-45.0, Rotate.Y_AXIS);
                        Affine trafo = new Affine();
                        trafo.append(trafoY);
                        trafo.append(trafoX);
                        centerViewTrafo = trafo;
                    }
                    break;
                default:
                    break;
            }
        viewingRotate.setToTransform(centerViewTrafo);
        // Every view except CENTER moves the center back to the scene center and places the camera
        // the fitting distance in front of it, looking along +Z after the rotation.
        if (vp != VP.CENTER) {  // CENTER keeps the current center of rotation
            setCenterTranslations(sceneCenter);
            viewingTranslate.setX(sceneCenter.getX());
            viewingTranslate.setY(sceneCenter.getY());
            viewingTranslate.setZ(sceneCenter.getZ() - camToCenterDist);
        }
        viewAxesController.updateAxes(viewingRotate);
        setClipping();
    }

//----------------------------------------------------------------------------
    void setViewpoint(ModelBrowserVP vp) {
        try {
            Affine viewTrafo = vp.getTransform();
            Point3D rotCenter = vp.getCenterOfRotation();
            
            if (rotCenter != null) {
                setCenterTranslations(rotCenter);
            } else {
                setCenterTranslations(sceneCenter);
            }
            
            // Wrapping the stored transform between the reverse and forward center translations
            // turns it into the rotation and offset that this class's transform chain expects.
            viewTrafo.prepend(viewingCenterRevTranslate);
            viewTrafo.append(viewingCenterTranslate);

            // Its translation part becomes camera position only after the rotation is undone, so
            // the translation is cleared and the point mapped back through the inverse rotation.
            Point3D camPos  = new Point3D(viewTrafo.getTx(), viewTrafo.getTy(), viewTrafo.getTz());
            viewTrafo.setTx(0.0);
            viewTrafo.setTy(0.0);
            viewTrafo.setTz(0.0);
            Point3D viewPos  = viewTrafo.inverseTransform(camPos);

            // Camera world position then works out to exactly the viewpoint's own translation,
            // with its rotation as the view orientation.
            viewingRotate.setToTransform(viewTrafo);
            viewingTranslate.setX(viewPos.getX());
            viewingTranslate.setY(viewPos.getY());
            viewingTranslate.setZ(viewPos.getZ());

        } catch (NonInvertibleTransformException ex) {
            // A non-invertible viewpoint transform is reported as an ImportException with the
            // viewpoint's name.
            throw new ImportException("Viewpoint setting failed ! Name = " + vp.getName(), ex);
        }
        // Unlike the built-in views, a stored viewpoint brings its own field of view and its
        // orientation.
        perspectiveCamera.setVerticalFieldOfView(vp.isVerticalFieldOfView());
        perspectiveCamera.setFieldOfView(vp.getFieldOfView());
        viewAxesController.updateAxes(viewingRotate);
        setClipping();
    }
    
//----------------------------------------------------------------------------
    void setViewpoint(Node node) {

        // Centers and sizes from the node's local bounds, later moved to scene space with its
        // local-to-scene transform.
        Bounds boundsInLocal = node.getBoundsInLocal();
        Point3D rotCenter = new Point3D(
                (boundsInLocal.getMaxX() + boundsInLocal.getMinX()) / 2,
                (boundsInLocal.getMaxY() + boundsInLocal.getMinY()) / 2,
                (boundsInLocal.getMaxZ() + boundsInLocal.getMinZ()) / 2);

        // Calculate the node size
        double widthX  = boundsInLocal.getWidth();
        double heightY = boundsInLocal.getHeight();
        double depthZ  = boundsInLocal.getDepth();
        double nodeSize = Math.max(widthX, Math.max(heightY, depthZ));
        // A node 2 units on its largest side gives a diameter of 3.46 and a camera distance of
        // about 4.29 with the 44-degree field.
        double nodeDia = Math.sqrt(3) * nodeSize;

        perspectiveCamera.setVerticalFieldOfView(false);
        perspectiveCamera.setFieldOfView(FOV);
        double camToNodeDist = distToSceneCenter(nodeDia / 2);
        Point3D rotCenterWrl = node.getLocalToSceneTransform().transform(rotCenter);

        // Resets to the front orientation and frames the node's center at the fitting distance.
        viewingRotate.setToTransform(new Rotate());
        setCenterTranslations(rotCenterWrl);
        viewingTranslate.setX(rotCenterWrl.getX());
        viewingTranslate.setY(rotCenterWrl.getY());
        viewingTranslate.setZ(rotCenterWrl.getZ() - camToNodeDist);
        viewAxesController.updateAxes(viewingRotate);
        setClipping();
    }

//----------------------------------------------------------------------------
    private void updateConcatViewTransform() {
        // Builds the full chain in the same order as the viewing group's transform list, so it
        // maps camera-local points to world space.
        concatViewTransform = viewingCenterTranslate.createConcatenation(viewingRotate);
        concatViewTransform = concatViewTransform.createConcatenation(viewingCenterRevTranslate);
        concatViewTransform = concatViewTransform.createConcatenation(viewingTranslate);
    }

//----------------------------------------------------------------------------
    private Point3D getCamPos() {
        updateConcatViewTransform();
        // Camera eye sits at its own origin, so the origin's image is its world position.
        Point3D camPos = concatViewTransform.transform(0, 0, 0);
        return camPos;
    }

//----------------------------------------------------------------------------
    private Point3D getInvPoint(Point3D point) {
        Point3D pointInv = null;
        try {
            updateConcatViewTransform();
            // Maps a world point into camera space; a failed inverse is printed and null is
            // returned.
            pointInv = concatViewTransform.inverseTransform(point);
        } catch (NonInvertibleTransformException ex) {
            ex.printStackTrace();
        }
        return pointInv;
    }

//----------------------------------------------------------------------------
    private void setClipping() {
        // Depth of the center of rotation in camera space decides both planes: the model is kept
        // within 1.1 scene diameters before and behind it.
        Point3D rotCenterViewPos = getInvPoint(getRotationCenter());
        double farClip  = rotCenterViewPos.getZ() + sceneDiameter * 1.1;
        double nearClip = rotCenterViewPos.getZ() - sceneDiameter * 1.1;
        // With a depth of 21.4 and diameter 17.32 the planes are 2.35 and 40.45; at depth 5 the
        // near plane would be -14.05, so it is raised to 24.05 / 3000, about 0.008.
        nearClip = Math.max(nearClip, farClip / MAX_CLIP_RATIO);

        // Measured from the world origin, not from the center of rotation.
        double camDist = getCamPos().magnitude();
        if (isFirstClip) {
            isFirstClip = false;
            camDistInit = camDist;
        } else {
            // Axes thicken as the camera moves away and thin as it comes closer, relative to the
            // distance recorded after import.
            double scale = (camDist / camDistInit);
            double radius = axisRadiusInit * scale;
            xAxis.setRadius(radius);
            yAxis.setRadius(radius);
            zAxis.setRadius(radius);
        }

        perspectiveCamera.setFarClip(farClip);
        perspectiveCamera.setNearClip(nearClip);
    }

//----------------------------------------------------------------------------
    private double distToSceneCenter(double sceneRadius) {
        double fov = perspectiveCamera.getFieldOfView();
        // Half the field of view subtends the radius, so distance = radius / tan(fov / 2); for a
        // radius of 8.66 at 44 degrees that is about 21.4.
        double camToCenterDist = sceneRadius 
                / Math.tan(Math.toRadians(fov/2));
        return camToCenterDist;
    }

//----------------------------------------------------------------------------
}
