/*
 * Drives a live ModelBrowser window through its frame's own methods and private fields, reached by
 * reflection. The tests cover loading each format, FXML export, viewpoints, dialogs, the file
 * browser, the scene tree and the view controls. One Stage, frame and sub-scene are built once and
 * shared by every test, so each test leaves behind the model and settings it loaded, and the test
 * ordered first runs before any other load. JavaFX state is reached mostly through onFx, which
 * runs a Callable on the FX thread and waits for its result. Loads go through load and
 * waitForLoad, which poll until the frame's glass pane is disabled again.
 */
package com.interactivemesh.jfx.modelbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.interactivemesh.jfx.FxToolkit;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.fxml.FxmlModelImporter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The browser jobs, on a ModelBrowser on a Stage, driven through the frame's own methods.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModelBrowserTest {

    /**
     * Set once in startBrowser and shared by all tests against the same window.
     */
    static Stage stage;
    /**
     * Read from a field of the stage's close handler, since the browser's constructor hands out no
     * other reference.
     */
    static ModelBrowserFrame frame;
    /**
     * Read from the frame's subScene3D field once the frame is found.
     */
    static ModelBrowserSubScene subScene;

    @TempDir
    Path dir;

    @BeforeAll
    static void startBrowser() throws Exception {
        FxToolkit.start();
        // The Stage and the browser are created on the FX thread, hence the onFx wrapper.
        onFx(() -> {
            stage = new Stage();
            new ModelBrowser(stage);
            // the frame is held by the stage's close handler
            for (Field f : stage.getOnCloseRequest().getClass().getDeclaredFields()) {
                // Any handler field whose type is exactly ModelBrowserFrame is taken. If none
                // matches, frame stays null and every later field(frame, ...) call fails with a
                // NullPointerException.
                if (f.getType() == ModelBrowserFrame.class) {
                    f.setAccessible(true);
                    frame = (ModelBrowserFrame) f.get(stage.getOnCloseRequest());
                }
            }
            return null;
        });
        subScene = field(frame, "subScene3D");
    }

    @Test
    @Order(1)
    void startShowsTheBuiltInModelAndItsViewpoints() throws Exception {
        // Only this test carries @Order, so under OrderAnnotation it runs before all unannotated
        // tests, while the built-in model shown at start is still loaded.
        assertTrue(onFx(() -> stage.getTitle()).endsWith("ModelBrowserJFX 0.4.1"));
        assertTrue(stage.isShowing());
        // Items are compared by their string forms; both names must appear among the start
        // viewpoints.
        List<String> vps = onFx(() -> comboTexts(field(frame, "vpCombo")));
        assertTrue(vps.contains("jim") && vps.contains("ModelImporter"), vps.toString());
    }

    @Test
    void eachFormatLoadsIntoSceneTreeAndImportInfo() throws Exception {
        // Absolute resource paths take models from the importer test packages; "box.3ds", without
        // a leading slash, resolves against this class's package.
        String[] models = {"/com/interactivemesh/jfx/importer/obj/house.obj", "/com/interactivemesh/jfx/importer/stl/cube.stl",
                "box.3ds", "/com/interactivemesh/jfx/importer/col/twoNodes.dae", "/com/interactivemesh/jfx/importer/x3d/scene.x3dz",
                "/com/interactivemesh/jfx/importer/fxml/scene.fxml"};
        for (String model : models) {
            URL url = getClass().getResource(model);
            // The file name is the part of the URL path after the last '/', for example house.obj.
            String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
            // Every model is passed with the same type, FXML_IMPORTER; the checks below depend
            // only on the file name, the shape count and the info text.
            load(url, ImporterType.FXML_IMPORTER);

            assertEquals(name, onFx(() -> subScene.getCurrFileName()));
            // countShapes walks the whole scene-tree root, so a positive count means at least one
            // Shape3D was built.
            assertTrue(onFx(() -> countShapes(subScene.getSceneTreeRoot())) > 0, name);
            String info = onFx(() -> ((Text) field(frame, "importText")).getText());
            // The import info must name the file and report faces.
            assertTrue(info.contains(name) && info.contains("Faces"), info);
        }
        // the tool bar loads fxml through FXMLLoader
        load(getClass().getResource("/com/interactivemesh/jfx/importer/fxml/scene.fxml"), ImporterType.FXML_LOADER);
        assertEquals(ImporterType.FXML_LOADER, onFx(() -> subScene.getImporterType()));
        assertTrue(onFx(() -> countShapes(subScene.getSceneTreeRoot())) > 0);
    }

    @Test
    void camerasAndLampsInNodesStayOutOfTheBounds() throws Exception {
        File dae = dir.resolve("camLamp.dae").toFile();
        // The COLLADA document holds one triangle with corners (-3,-1,-1), (3,1.5,1) and (0,0,0),
        // a camera node translated to (0,1,12) and a light node at (4,6,8).
        java.nio.file.Files.writeString(dae.toPath(), "<COLLADA version='1.4.1'><asset><up_axis>Y_UP</up_axis></asset>"
                + "<library_cameras><camera id='c'><optics><technique_common><perspective><yfov>40</yfov></perspective>"
                + "</technique_common></optics></camera></library_cameras><library_lights><light id='l'><technique_common>"
                + "<point><color>1 1 1</color></point></technique_common></light></library_lights><library_geometries>"
                + "<geometry id='g'><mesh><source id='p'><float_array id='pa' count='9'>-3 -1 -1 3 1.5 1 0 0 0</float_array>"
                + "<technique_common><accessor source='#pa' count='3' stride='3'/></technique_common></source><vertices id='v'>"
                + "<input semantic='POSITION' source='#p'/></vertices><triangles count='1'><input semantic='VERTEX' source='#v'"
                + " offset='0'/><p>0 1 2</p></triangles></mesh></geometry></library_geometries><library_visual_scenes>"
                + "<visual_scene id='s'><node><instance_geometry url='#g'/></node><node><translate>0 1 12</translate>"
                + "<instance_camera url='#c'/></node><node><translate>4 6 8</translate><instance_light url='#l'/></node>"
                + "</visual_scene></library_visual_scenes><scene><instance_visual_scene url='#s'/></scene></COLLADA>");
        load(dae.toURI().toURL(), ImporterType.COL);
        // The expected box is the triangle alone with y negated: x from -3 to 3 (width 6), y from
        // -1.5 to 1 (height 2.5) and z from -1 to 1 (depth 2). The camera at z 12 or the light at
        // (4,6,8) would have stretched it.
        assertEquals(new javafx.geometry.BoundingBox(-3, -1.5, -1, 6, 2.5, 2), field(subScene, "scene3DBinL"));
        // Although they are kept out of the bounds, each camera and light must still be attached
        // to a scene.
        for (Node camLight : ((com.interactivemesh.jfx.importer.col.ColModelImporter) field(frame, "colImporter")).getCamLights()) {
            assertTrue(onFx(() -> camLight.getScene() != null), camLight.toString());
        }
    }

    @Test
    void exportAsFxmlReadsBackToTheSameScene() throws Exception {
        load(getClass().getResource("/com/interactivemesh/jfx/importer/obj/house.obj"), ImporterType.OBJ);
        File file = dir.resolve("house.fxml").toFile();
        // the sibling image the export refers to by its path
        java.nio.file.Files.copy(getClass().getResourceAsStream("/com/interactivemesh/jfx/importer/obj/tex.png"), dir.resolve("tex.png"));
        onFx(() -> {
            // Runs on the FX thread and writes the sub-scene's export root, together with its map
            // from images to file paths, to the file.
            new FxmlModelExporter(file).export(subScene.getRootForFxmlExport(), subScene.getImagePathMap());
            return null;
        });
        // The shapes of the exported root, in scene-graph order, are the reference for both
        // readers.
        List<Shape3D> shapes = onFx(() -> shapes(subScene.getRootForFxmlExport()));

        FxmlModelImporter importer = new FxmlModelImporter();
        importer.read(file);
        // getImport here returns a single Node, so it is wrapped in an array for shapes().
        List<Shape3D> imported = shapes(new Node[] {importer.getImport()});
        Map<Image, FilePath> images = importer.getImageFilePaths();
        // FXMLLoader runs on the FX thread; the cast below assumes the file's root is a Node.
        Object loaded = onFx(() -> new FXMLLoader(file.toURI().toURL()).load());
        List<Shape3D> fxLoaded = shapes(new Node[] {(Node) loaded});

        // Both readers must give the same shape count and, index by index, the same id, face
        // count, diffuse colour and specular power, and agree on whether a diffuse map exists. The
        // cast to MeshView fails if a shape is of any other kind.
        for (List<Shape3D> back : List.of(imported, fxLoaded)) {
            assertEquals(shapes.size(), back.size());
            for (int i = 0; i < shapes.size(); i++) {
                MeshView a = (MeshView) shapes.get(i), b = (MeshView) back.get(i);
                assertEquals(a.getId(), b.getId());
                assertEquals(((javafx.scene.shape.TriangleMesh) a.getMesh()).getFaces().size(), ((javafx.scene.shape.TriangleMesh) b.getMesh()).getFaces().size());
                javafx.scene.paint.PhongMaterial ma = (javafx.scene.paint.PhongMaterial) a.getMaterial(), mb = (javafx.scene.paint.PhongMaterial) b.getMaterial();
                assertEquals(ma.getDiffuseColor(), mb.getDiffuseColor());
                assertEquals(ma.getSpecularPower(), mb.getSpecularPower(), 1e-6);
                assertEquals(ma.getDiffuseMap() == null, mb.getDiffuseMap() == null);
            }
        }
        // The importer records one image, under the name tex.png as the exported file writes it.
        assertEquals(1, images.size());
        assertEquals("tex.png", images.values().iterator().next().getImportedPath());
    }

    @Test
    void exportWhoseOnlyColourIsALightsReadsBack() throws Exception {
        File x3d = dir.resolve("light.x3d").toFile(), file = dir.resolve("light.fxml").toFile();
        // The only colour in this scene is the point light's 1 0.5 0; neither shape has an
        // appearance.
        java.nio.file.Files.writeString(x3d.toPath(), "<X3D><Scene><Shape><Box/></Shape><Shape><Sphere/></Shape>"
                + "<PointLight color='1 0.5 0'/></Scene></X3D>");
        load(x3d.toURI().toURL(), ImporterType.X3D);
        onFx(() -> {
            new FxmlModelExporter(file).export(subScene.getRootForFxmlExport(), subScene.getImagePathMap());
            return null;
        });
        Group loaded = onFx(() -> new FXMLLoader(file.toURI().toURL()).load());
        // Takes the first direct child of the loaded root that is a PointLight, so the light must
        // have been exported as a top child.
        Node light = loaded.getChildren().filtered(n -> n instanceof javafx.scene.PointLight).get(0);
        assertEquals(javafx.scene.paint.Color.color(1, 0.5, 0), ((javafx.scene.PointLight) light).getColor());
    }

    @Test
    void exportIntoAMissingFolderThrowsIOException() throws Exception {
        load(getClass().getResource("/com/interactivemesh/jfx/importer/obj/house.obj"), ImporterType.OBJ);
        File file = dir.resolve("missing/house.fxml").toFile();
        // The exception is caught inside the FX call and returned, because one thrown there would
        // reach the test wrapped in an ExecutionException.
        Throwable thrown = onFx(() -> {
            try {
                new FxmlModelExporter(file).export(subScene.getRootForFxmlExport(), subScene.getImagePathMap());
                return null;
            } catch (Throwable t) {
                return t;
            }
        });
        // instanceof also accepts subclasses of IOException; String.valueOf shows null when
        // nothing was thrown.
        assertTrue(thrown instanceof java.io.IOException, String.valueOf(thrown));
    }

    @Test
    void fileViewpointAndViewButtonMoveTheCamera() throws Exception {
        load(getClass().getResource("/com/interactivemesh/jfx/importer/x3d/scene.x3d"), ImporterType.X3D);
        double z0 = onFx(() -> ((javafx.scene.transform.Translate) field(subScene, "viewingTranslate")).getZ());

        // Setting the combo's value triggers the same handling as a user's choice, so VP1 from the
        // loaded scene.x3d moves the view.
        onFx(() -> select(field(frame, "vpCombo"), "VP1"));
        double z1 = onFx(() -> ((javafx.scene.transform.Translate) field(subScene, "viewingTranslate")).getZ());
        assertNotEquals(z0, z1);

        // Affine has no equals: its matrix, as toString gives it
        String before = onFx(() -> field(subScene, "viewingRotate").toString());
        onFx(() -> {
            // The "+X" button is found by its exact text anywhere under the window's root and
            // fired directly.
            lookupButton(stage.getScene().getRoot(), "+X").fire();
            return null;
        });
        assertNotEquals(before, onFx(() -> field(subScene, "viewingRotate").toString()));
    }

    @Test
    void clearAndCloseImporters() throws Exception {
        load(getClass().getResource("/com/interactivemesh/jfx/importer/obj/house.obj"), ImporterType.OBJ);
        com.interactivemesh.jfx.importer.obj.ObjModelImporter obj = field(frame, "objImporter");
        assertNotNull(obj.getImport());

        // Clear keeps the importer object but empties its results, so getImport returns an empty
        // array, not null.
        onFx(() -> select(field(frame, "menuCombo"), "Clear importers & run GC"));
        assertEquals(0, obj.getImport().length);
        assertTrue(field(frame, "objImporter") == obj);

        // Close drops the importer itself, and the frame's field becomes null.
        onFx(() -> select(field(frame, "menuCombo"), "Close importers & run GC"));
        assertNull(field(frame, "objImporter"));
        // The next OBJ load puts a new importer into that field.
        load(getClass().getResource("/com/interactivemesh/jfx/importer/obj/house.obj"), ImporterType.OBJ);
        assertNotNull(field(frame, "objImporter"));
    }

    @Test
    void brokenFileOpensTheErrorDialogAndFreesInput() throws Exception {
        File broken = dir.resolve("broken.x3d").toFile();
        // The Shape element is never closed, so the XML is malformed and the import fails.
        java.nio.file.Files.writeString(broken.toPath(), "<X3D><Scene><Shape></X3D>");
        load(broken.toURI().toURL(), ImporterType.X3D);

        // window returns null if no showing Stage has the title "Exception".
        Stage dialog = onFx(() -> window("Exception"));
        assertNotNull(dialog);
        // The glass pane is disabled again after the failure, so input is not left blocked.
        assertTrue(onFx(() -> ((Region) field(frame, "glassPane")).isDisable()));
        onFx(() -> {
            // The button text has two spaces on each side, and lookupButton matches it exactly.
            lookupButton(dialog.getScene().getRoot(), "  Close  ").fire();
            return null;
        });
        assertFalse(dialog.isShowing());
    }

    @Test
    void dialogsOpenAndClose() throws Exception {
        // Each pair holds a menu item's text and the title of the dialog it opens.
        for (String[] item : new String[][] {{"About...", "About"}, {"Help...", "Help"}, {"System...", "System"}}) {
            onFx(() -> select(field(frame, "menuCombo"), item[0]));
            Stage dialog = onFx(() -> window(item[1]));
            assertNotNull(dialog, item[1]);
            onFx(() -> {
                lookupButton(dialog.getScene().getRoot(), "  Close  ").fire();
                return null;
            });
            assertFalse(dialog.isShowing());
        }
    }


    @Test
    void reloadReadsTheCurrentFileAgain() throws Exception {
        load(getClass().getResource("/com/interactivemesh/jfx/importer/obj/house.obj"), ImporterType.OBJ);
        // The shapes before the reload are kept to compare object identity afterwards.
        List<Shape3D> before = onFx(() -> shapes(new Node[] {subScene.getSceneTreeRoot()}));
        onFx(() -> {
            lookupButton(stage.getScene().getRoot(), "  Reload  ").fire();
            return null;
        });
        // The button starts a new load, so the test waits for it before reading the tree.
        waitForLoad();
        List<Shape3D> after = onFx(() -> shapes(new Node[] {subScene.getSceneTreeRoot()}));
        assertEquals(before.size(), after.size());
        // List.contains uses Node equality, which is identity, so the old shape's absence shows
        // the reload built new nodes.
        assertFalse(after.contains(before.get(0)));
        assertEquals("house.obj", onFx(() -> subScene.getCurrFileName()));
    }

    @Test
    void fileBrowserWalksToAFileAndLoadsIt() throws Exception {
        // The resource URL becomes a file-system Path, so the table entries can be compared with
        // it.
        Path target = Path.of(getClass().getResource("/com/interactivemesh/jfx/importer/stl/cube.stl").toURI());
        // The file browser's table, combos and PathItem.getPath are reached by reflection, with
        // getPath made accessible.
        Object chooser = field(frame, "fileBrowser");
        javafx.scene.control.TableView<Object> table = field(chooser, "tableView");
        ComboBox<Object> pathCombo = field(chooser, "pathComboBox");
        Method getPath = Class.forName(chooser.getClass().getName() + "$PathItem").getDeclaredMethod("getPath");
        getPath.setAccessible(true);
        // Each walk starts from what the top-directory button shows.
        onFx(() -> {
            ((Button) field(chooser, "topDirButton")).fire();
            return null;
        });
        // click down the directories, one click each, as a user does, then the file
        for (Path step = null; !target.equals(step); ) {
            // The chosen entry is the one whose path is a prefix of the target; if several match,
            // the last in the list wins.
            Object item = null;
            for (Object i : table.getItems()) {
                if (target.startsWith((Path) getPath.invoke(i))) item = i;
            }
            // If no entry is found, the table offers nothing on the way to the target.
            assertNotNull(item, "no entry towards " + target + " after " + step);
            step = (Path) getPath.invoke(item);
            Object clicked = item;
            // The click mimics a user's: the table scrolls to the item and lays out so a cell for
            // it exists, and then that cell receives a single MOUSE_CLICKED.
            onFx(() -> {
                table.scrollTo(clicked);
                table.layout();
                for (Node cell : table.lookupAll(".table-cell")) {
                    if (((javafx.scene.control.TableCell<?, ?>) cell).getItem() == clicked) {
                        javafx.event.Event.fireEvent(cell, mouse(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 1, 1));
                        return null;
                    }
                }
                throw new AssertionError("no cell for " + clicked);
            });
            // The final click is on the file itself, which starts its load, so the directory
            // checks below are skipped.
            if (target.equals(step)) break;
            // After a directory click the table lists that directory's contents, so the first
            // entry's parent is the clicked directory.
            assertEquals(step, ((Path) getPath.invoke(table.getItems().get(0))).getParent());
            // The path combo shows the clicked directory and also holds it as its last entry.
            assertEquals(List.of(clicked, clicked), onFx(() -> List.of(pathCombo.getValue(), pathCombo.getItems().get(pathCombo.getItems().size() - 1))));
        }
        waitForLoad();
        assertEquals("cube.stl", onFx(() -> subScene.getCurrFileName()));
        // a pick in the directory tree opens the directory, throws nothing and is cleared for the next pick
        javafx.scene.control.TreeView<Object> tree = field(chooser, "treeView");
        List<Throwable> thrown = new ArrayList<>();
        // The FX thread's own handler is saved so it can be restored after the pick.
        Thread.UncaughtExceptionHandler fxHandler = onFx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        Object picked = onFx(() -> {
            // Exceptions from the selection handling go to the FX thread's uncaught handler rather
            // than to the test, so this handler collects them.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
            tree.getSelectionModel().clearAndSelect(0);
            return tree.getTreeItem(0).getValue();
        });
        // The browser clears the tree selection after handling a pick.
        assertNull(onFx(() -> tree.getSelectionModel().getSelectedItem()));
        onFx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler(fxHandler);
            return null;
        });
        assertEquals(List.of(), thrown);
        // The picked tree item's value becomes the path combo's value.
        assertEquals(picked, onFx(() -> pathCombo.getValue()));
    }

    @Test
    void directoryPickedAgainInTheTreeIsListedWithTheCurrentFilter() throws Exception {
        // The folder holds one OBJ file and one STL file, so the filter decides which one is
        // listed.
        Path a = java.nio.file.Files.createDirectory(dir.resolve("a"));
        java.nio.file.Files.writeString(a.resolve("x.obj"), "");
        java.nio.file.Files.writeString(a.resolve("y.stl"), "");
        Object chooser = field(frame, "fileBrowser");
        javafx.scene.control.TreeView<Object> tree = field(chooser, "treeView");
        javafx.scene.control.TableView<Object> table = field(chooser, "tableView");
        ComboBox<Object> filter = field(chooser, "filterComboBox");
        Method getPath = Class.forName(chooser.getClass().getName() + "$PathItem").getDeclaredMethod("getPath");
        getPath.setAccessible(true);
        // the tree item of a, with its parents expanded
        javafx.scene.control.TreeItem<Object> item = onFx(() -> {
            javafx.scene.control.TreeItem<Object> next = tree.getRoot();
            // Walks down from the root, expanding each item so its children exist, and moves to a
            // child whose path is a prefix of a. An item with a null value is never compared.
            while (next.getValue() == null || !a.equals(getPath.invoke(next.getValue()))) {
                next.setExpanded(true);
                for (javafx.scene.control.TreeItem<Object> child : next.getChildren()) {
                    if (a.startsWith((Path) getPath.invoke(child.getValue()))) next = child;
                }
            }
            return next;
        });
        // Selecting a's row in the tree opens that directory; the row number is looked up again on
        // each call.
        Callable<Object> pickA = () -> {
            tree.getSelectionModel().clearAndSelect(tree.getRow(item));
            return null;
        };
        // open a in the tree, change the filter, go up, change it again, open a again
        onFx(pickA);
        onFx(() -> select(filter, "ObjModelImporterJFX , *.obj"));
        onFx(() -> {
            ((Button) field(chooser, "upDirButton")).fire();
            return null;
        });
        onFx(() -> select(filter, "StlMeshImporterJFX, *.stl"));
        onFx(pickA);
        // After the second pick, the table honours the filter chosen last, so only y.stl is
        // listed.
        assertEquals("[y.stl]", onFx(() -> table.getItems().toString()));
        // back to the start filter, All 3D
        onFx(() -> {
            // Index 2 restores the start filter, since later tests share this browser.
            filter.getSelectionModel().select(2);
            return null;
        });
    }

    @Test
    void sceneTreeShowsTheSceneAndItsMenuHidesAShape() throws Exception {
        load(getClass().getResource("/com/interactivemesh/jfx/importer/obj/house.obj"), ImporterType.OBJ);
        ModelBrowserSceneTree tree = field(frame, "sceneTree");
        javafx.scene.control.TreeTableView<Node> view = tree.getTreePane();
        MeshView wall = onFx(() -> {
            // Only the root's first child is expanded; the loop then scans the visible rows for
            // the first MeshView and selects it.
            view.getRoot().getChildren().get(0).setExpanded(true);
            for (int row = 0; row < view.getExpandedItemCount(); row++) {
                if (view.getTreeItem(row).getValue() instanceof MeshView) {
                    view.getSelectionModel().select(row);
                    return (MeshView) view.getTreeItem(row).getValue();
                }
            }
            return null;
        });
        assertEquals("wall", wall.getId());
        onFx(() -> {
            javafx.scene.control.ContextMenu menu = view.getContextMenu();
            // The menu is shown on the stage, its Hide item fired for the selected shape, and the
            // menu hidden again.
            menu.show(stage);
            menu.getItems().stream().filter(i -> "Hide".equals(i.getText())).findFirst().get().fire();
            menu.hide();
            return null;
        });
        assertFalse(wall.isVisible());
    }

    @Test
    void mouseDragRotatesAndWheelZooms() throws Exception {
        // The events go straight to the JavaFX SubScene held inside the browser's sub-scene
        // object.
        javafx.scene.SubScene view = field(subScene, "subScene");
        String start = onFx(() -> field(subScene, "viewingRotate").toString());
        double z0 = onFx(() -> ((javafx.scene.transform.Translate) field(subScene, "viewingTranslate")).getZ());
        onFx(() -> {
            // The drag moves the mouse 60 by 30 pixels from (100,100) to (160,130) between press
            // and release.
            javafx.event.Event.fireEvent(view, mouse(javafx.scene.input.MouseEvent.MOUSE_PRESSED, 100, 100));
            javafx.event.Event.fireEvent(view, mouse(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, 160, 130));
            javafx.event.Event.fireEvent(view, mouse(javafx.scene.input.MouseEvent.MOUSE_RELEASED, 160, 130));
            // The scroll has deltaY and totalDeltaY of 40, x deltas of 0, no modifier keys and no
            // pick result.
            javafx.event.Event.fireEvent(view, new javafx.scene.input.ScrollEvent(javafx.scene.input.ScrollEvent.SCROLL,
                    100, 100, 100, 100, false, false, false, false, false, false, 0, 40, 0, 40,
                    javafx.scene.input.ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    javafx.scene.input.ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            return null;
        });
        assertNotEquals(start, onFx(() -> field(subScene, "viewingRotate").toString()));
        assertNotEquals(z0, onFx(() -> ((javafx.scene.transform.Translate) field(subScene, "viewingTranslate")).getZ()));
    }

    @Test
    void robotDragThroughTheScenesPickingTurnsTheView() throws Exception {
        // on the CI display's 1280x1024 screen the window is 896x922, a size where picking once failed
        javafx.scene.SubScene view = field(subScene, "subScene");
        // Affine has no equals: its matrix, as toString gives it
        String start = onFx(() -> field(subScene, "viewingRotate").toString());
        // The robot works in screen coordinates, so the view's centre is converted to screen
        // coordinates first.
        javafx.geometry.Point2D at = onFx(() -> view.localToScreen(view.getWidth() / 2, view.getHeight() / 2));
        // The Robot is created on the FX thread, and its calls below run there too.
        javafx.scene.robot.Robot robot = onFx(javafx.scene.robot.Robot::new);
        for (Runnable step : new Runnable[] {() -> robot.mouseMove(at), () -> robot.mousePress(javafx.scene.input.MouseButton.PRIMARY),
                () -> robot.mouseMove(at.add(20, 10)), () -> robot.mouseMove(at.add(60, 30)),
                () -> robot.mouseRelease(javafx.scene.input.MouseButton.PRIMARY)}) {
            onFx(() -> {
                step.run();
                return null;
            });
            // The pause between steps gives the platform time to deliver each real mouse event
            // before the next one.
            Thread.sleep(200);
        }
        assertNotEquals(start, onFx(() -> field(subScene, "viewingRotate").toString()));
    }

    @Test
    void displayOptionsSwitchAxesAndLights() throws Exception {
        // Combos are found by their tooltip text; picking an item by its text switches the
        // matching display option.
        onFx(() -> select(comboWithTooltip("Visibility of the 3D space axes"), "Scene axes"));
        assertFalse(((Node) field(subScene, "xAxis")).isVisible());
        onFx(() -> select(comboWithTooltip("Scene lights selection"), "Headlight"));
        assertFalse(((javafx.scene.PointLight) field(subScene, "headLight")).isLightOn());
        onFx(() -> select(comboWithTooltip("Scene anti-aliasing modes"), "BALANCED"));
        assertEquals(javafx.scene.SceneAntialiasing.BALANCED, onFx(() -> ((javafx.scene.SubScene) field(subScene, "subScene")).getAntiAliasing()));
    }

    // ---- helpers

    private static void load(URL url, ImporterType type) throws Exception {
        // loadFile runs on the FX thread, and then load waits until the frame signals that the
        // import has ended.
        onFx(() -> {
            frame.loadFile(url, type);
            return null;
        });
        waitForLoad();
    }

    private static void waitForLoad() throws Exception {
        // Polls every 50 ms for up to 20 s; a disabled glass pane counts as the end of a load, and
        // the assert fails the test once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (!onFx(() -> ((Region) field(frame, "glassPane")).isDisable())) {
            assertTrue(System.currentTimeMillis() < end, "load did not end");
            Thread.sleep(50);
        }
    }

    private static Object select(ComboBox<Object> combo, String text) {
        for (Object item : combo.getItems()) {
            // Items are matched by their string form; setting the value triggers the combo's
            // handling as a user's choice would.
            if (text.equals(String.valueOf(item))) {
                combo.setValue(item);
                return item;
            }
        }
        // With no match, the error lists all item texts.
        throw new AssertionError(text + " not in " + comboTexts(combo));
    }

    private static List<String> comboTexts(ComboBox<Object> combo) {
        List<String> texts = new ArrayList<>();
        combo.getItems().forEach(i -> texts.add(String.valueOf(i)));
        return texts;
    }

    private static javafx.scene.input.MouseEvent mouse(javafx.event.EventType<javafx.scene.input.MouseEvent> type, double x, double y) {
        // Scene and screen coordinates are both x,y, clickCount is 1 and only primaryButtonDown is
        // true; all other flags are false and there is no pick result.
        return new javafx.scene.input.MouseEvent(type, x, y, x, y, javafx.scene.input.MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    private static ComboBox<Object> comboWithTooltip(String tooltip) {
        // Breadth-first: the list grows while it is walked, so children are visited after every
        // node found before them.
        ArrayList<Node> nodes = new ArrayList<>(List.of(stage.getScene().getRoot()));
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            // Only a combo whose tooltip text is exactly equal matches.
            if (n instanceof ComboBox && ((ComboBox<?>) n).getTooltip() != null
                    && tooltip.equals(((ComboBox<?>) n).getTooltip().getText())) return (ComboBox<Object>) n;
            if (n instanceof Parent) nodes.addAll(((Parent) n).getChildrenUnmodifiable());
        }
        throw new AssertionError(tooltip);
    }

    private static Stage window(String title) {
        for (Window w : Window.getWindows()) {
            // Only a showing Stage counts, so a closed dialog with the same title is not returned.
            if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()) return (Stage) w;
        }
        return null;
    }

    private static Button lookupButton(Parent parent, String text) {
        // Depth-first: the first button with exactly this text wins, and null comes back when
        // there is none.
        for (Node n : parent.getChildrenUnmodifiable()) {
            if (n instanceof Button && text.equals(((Button) n).getText())) return (Button) n;
            if (n instanceof Parent) {
                Button b = lookupButton((Parent) n, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static int countShapes(Group root) {
        return shapes(new Node[] {root}).size();
    }

    private static List<Shape3D> shapes(Node[] nodes) {
        List<Shape3D> list = new ArrayList<>();
        for (Node n : nodes) {
            // A Shape3D is collected, and every Parent is searched recursively, so the list is in
            // scene-graph order.
            if (n instanceof Shape3D) list.add((Shape3D) n);
            if (n instanceof Parent) list.addAll(shapes(((Parent) n).getChildrenUnmodifiable().toArray(new Node[0])));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the owner's own runtime class, not
        // inherited ones; the unchecked cast fails only where the caller uses the result as
        // another type.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // runLater queues the task, and get waits up to 20 s. A failure of the Callable comes back
        // wrapped in ExecutionException, and an unrun task ends in TimeoutException. Called on the
        // FX thread itself, it would wait for itself until that timeout.
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }
}
