/*
 * Builds and drives a JavaFX 3D model browser window: a split pane with file browser and scene
 * graph tabs on the left, a tool bar above a 3D sub scene on the right, and a transparent glass
 * pane stacked over both. Loading runs on a background Loader thread that picks a model importer
 * by file extension, turns its results into nodes, image maps and viewpoints, and hands them to
 * the FX application thread with Platform.runLater. While a load or fxml export runs, the glass
 * pane swallows all input; during a load a timer also shows the running read time, and both are
 * undone when the result or the exception report reaches the FX thread. Every drop-down follows
 * one pattern: a prompt item stays selected, and picking another item runs its handle method and
 * snaps the value back to the prompt. initScene must run after the scene is shown, because it
 * sizes the tool controls from the rendered reload button.
 */
package com.interactivemesh.jfx.modelbrowser;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.Viewpoint;
import com.interactivemesh.jfx.importer.col.ColModelImporter;
import com.interactivemesh.jfx.importer.fxml.FxmlModelImporter;
import com.interactivemesh.jfx.importer.obj.ObjModelImporter;
import com.interactivemesh.jfx.importer.stl.StlMeshImporter;
import com.interactivemesh.jfx.importer.tds.TdsModelImporter;
import com.interactivemesh.jfx.importer.x3d.X3dModelImporter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.geometry.Pos;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Transform;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

/*
 * Builds the model browser frame: a split pane with the browser tabs on the left
 * and the 3D sub scene with its tool bar on the right.
 */

final class ModelBrowserFrame {

	/**
	 * Measures frame rate over windows of frames rather than per frame: once more than
	 * elapsedFrames pulses are counted, the average nanoseconds per frame over that window give
	 * the rate, and the next window is sized to about a third of a second of frames, clamped to
	 * 1..100. The first window after each start is measured but not printed; later rates go to
	 * standard output.
	 */
	private final static class FPSTimer extends AnimationTimer {

		private long lastTime = 0;
		private int frameCounter = 0;
		private int elapsedFrames = 30;
		private boolean isFirstCall = true;
		private final Label fpsLabel;

		private FPSTimer(Label fpsLabel) {
			super();
			this.fpsLabel = fpsLabel;
		}

		/**
		 * Starting resets the clock and counters, so a restarted timer never averages across the
		 * time it was stopped; stopping leaves the counters untouched because the next start
		 * resets them anyway.
		 */
		private void startStop(boolean isStart) {
			if (isStart) {
				lastTime = System.nanoTime();
				frameCounter = 0;
				elapsedFrames = 30;
				isFirstCall = true;
				super.start();
			} else {
				super.stop();
			}
		}

		@Override
		public void handle(long now) {
			frameCounter++;
			// The block runs once frameCounter exceeds elapsedFrames, so a window covers
			// elapsedFrames + 1 pulses; time is taken from System.nanoTime, not from the pulse's
			// now argument.
			if (frameCounter > elapsedFrames) {
				long newTime = System.nanoTime();
				double averageTime = (double) (newTime - lastTime)/frameCounter;
				lastTime = newTime;
				// Example: 31 frames in 516.7 ms give averageTime of about 16,667,000 ns, so rate
				// = 1e9 / 16,667,000 + 0.5 → 60, millis → 17, and the next window is 60 / 3 = 20
				// frames; at 400 fps the window would be 133 and is capped to 100.
				int rate =  (int) (1_000_000_000/averageTime + 0.5);
				int millis =  (int) (averageTime/1_000_000 + 0.5);
				frameCounter = 0;
				elapsedFrames = (int) Math.max(1.0f, rate/3.0f);
				elapsedFrames = Math.min(100, elapsedFrames);
				if (isFirstCall) {
					isFirstCall = false; // first measurement is skipped
				} else {
					System.out.println("F P S =" + Integer.toString(rate));

				}
			}
		}
	}

	private FPSTimer fpsTimer = null;

	/**
	 * Shows the elapsed read time while a Loader runs; its start and stop are overridden in
	 * createFrame to add and remove the spinner together with the timer.
	 */
	private AnimationTimer readDurUpdateTimer = null;
	private long readStartTime = 0;
	private Label readLabel = null;
	private Label durLabel = null;
	private NumberFormat secFormat = null;
	/**
	 * Checked before every start and stop of readDurUpdateTimer, in loadFile, in the Loader's
	 * result runnable and in showException, so starts and stops stay paired.
	 */
	private boolean isReadDurUpdateTimer = true;
	/**
	 * Moment the last read finished, set when readDurUpdateTimer stops.
	 */
	private long liveStartTime = 0;

	/** Default file system is usually Windows or Unix */
	FileSystem defaultFileSystem = null;

	/**
	 * One chooser is shared by the Load menu item and the Load button, so both remember the same
	 * directory and filter.
	 */
	private final FileChooser fileChooser; // File chooser for the 3D model importers
	/**
	 * Updated from the parent of each chosen file, so the next dialog opens where the last model
	 * came from.
	 */
	private String initChooserDir = null; // First null, later the dir of the fileChooser

	/** File chooser for the fxml export */
	private FileChooser fileSaverFXML = null;

	/** ImporterTypes and their importers */
	private ColModelImporter colImporter = null;
	private FxmlModelImporter fxmlImporter = null;
	private ObjModelImporter objImporter = null;
	private StlMeshImporter stlImporter = null;
	private TdsModelImporter tdsImporter = null;
	private X3dModelImporter x3dImporter = null;

	/**
	 * Set once an importer has read anything, even on a failed read, because the Loader sets them
	 * in a finally block; clearImporter only clears importers whose flag is set, then resets it.
	 */
	private boolean isColImporterUsed = false;
	private boolean isFxmlImporterUsed = false;
	private boolean isObjImporterUsed = false;
	private boolean isStlImporterUsed = false;
	private boolean isTdsImporterUsed = false;
	private boolean isX3dImporterUsed = false;

	/**
	 * Shared by every MeshView the Loader builds from an STL mesh; the STL branch supplies no
	 * image map or other material of its own.
	 */
	private final PhongMaterial stlMaterial;

	/** Control for the tool button width setting */
	private final ArrayList<Control> toolButtons = new ArrayList<Control>();

	/** Reference button for the tool button sizes */
	private Button reloadButton = null;

	/** Max button width */
	private double maxWidth = 0;

	/** Button dimensions */
	static double buttonHeight = 0, cellHeight = 0;

	/**
	 * The menu combo moves between these two grids as the split divider moves; see the divider
	 * listener at the end of createFrame.
	 */
	private GridPane menuGridLeft = null;
	private GridPane menuGridRight = null;

	@SuppressWarnings("rawtypes")
	private ComboBox<ComboItem> menuCombo = null;
	/**
	 * True while menuCombo sits in menuGridLeft; it keeps the divider listener from re-adding the
	 * combo on every position change and only lets it move when the side actually changes.
	 */
	private boolean isMenuButtonBrowser = true;

	/**
	 * Empty except during a read, when readDurUpdateTimer.start adds a spinner stacked with
	 * readLabel and stop clears it again.
	 */
	private HBox readBox = null;

	private GridPane viewpointPane = null; // holds the viewpoint image buttons

	@SuppressWarnings("rawtypes")
	private ComboBox<ComboItem> vpCombo = null;

	/**
	 * Kept as fields because setViewpointMenuButton rebuilds the viewpoint list after each load
	 * and re-adds these same prompt and common items.
	 */
	private PromptItem vpPromptItem = null;
	private VPItem vpRotCenterItem = null;
	private VPItem vpIsoItem = null;

	/**
	 * Its disabled flag is switched after each successful load, depending on whether the
	 * FXMLLoader produced the model.
	 */
	private ComboItem saveItemFXML = null;

	/**
	 * Handed to subScene3D.importNodes on every import; the Import tab shows it.
	 */
	private Text importText = null;

	private ModelBrowserFileChooser fileBrowser = null;
	private ModelBrowserSceneTree sceneTree = null; // Scene graph tree, extra TabPane tab

	private ModelBrowserSubScene subScene3D = null;

	// Functioning as transparent glass pane ;
	// ensures that no implicit or explicit event consuming is necessary
	private Region glassPane = null;

	// initial stage
	private final Stage stage;

	/**
	 * May be null; then neither the left root pane nor the tool bar pane gets a style sheet or the
	 * subroot style class.
	 */
	private final String cssUrlString;

	// Attention: Timeline objects should be kept as instance/permanent var
	// otherwise they're immediately obsolete due to their scope ...
	private Timeline initAnim = null;

	// the splitpane
	private SplitPane frameSplitPane = null;

	/**
	 * Sets up the frame inside the given stack pane and loads the initial fxml model
	 *
	 * @param parent the stage
	 * @param parentStackPane parent pane of the frame
	 * @param cssUrlString style sheet url or null
	 */
	ModelBrowserFrame(Stage parent, StackPane parentStackPane, String cssUrlString) {
		super();
		stage = parent;
		this.cssUrlString = cssUrlString;
		defaultFileSystem = FileSystems.getDefault();

		// The first filter combines all extensions and is listed first; the Loader later picks the
		// importer from the file extension, not from the filter the user selected.
		fileChooser = new FileChooser();
		fileChooser.setTitle("Load 3D file");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("All 3D model importers",  "*.3ds", "*.dae", "*.zae", "*.fxml", "*.obj", "*.stl", "*.x3d", "*.x3dz"),
				new FileChooser.ExtensionFilter("3dsModelImporterJFX", "*.3ds"),
				new FileChooser.ExtensionFilter("ColModelImporterJFX", "*.dae", "*.zae"),
				new FileChooser.ExtensionFilter("FxmlModelImporterJFX", "*.fxml"),
				new FileChooser.ExtensionFilter("ObjModelImporterJFX ", "*.obj"),
				new FileChooser.ExtensionFilter("StlMeshImporterJFX", "*.stl"),
				new FileChooser.ExtensionFilter("X3dModelImporterJFX", "*.x3d", "*.x3dz"));

		stlMaterial = new PhongMaterial();
		stlMaterial.setDiffuseColor(Color.YELLOWGREEN);
		stlMaterial.setSpecularColor(Color.YELLOW);
		stlMaterial.setSpecularPower(32);

		// GUI aufbauen
		createFrame(parentStackPane);

		// Auto load jimModelImporter.fxml
		try {
			// The start model is loaded synchronously on the calling thread with the plain
			// FXMLLoader, bypassing the Loader thread, the glass pane and the read timer.
			final URL url = getClass().getResource("resources/jimModelImporter.fxml");
			final FXMLLoader loader = new FXMLLoader(url);
			final Object jim = loader.load();
			if (jim != null) {
				// The type is set before the nodes are handed over; reload later asks the sub
				// scene for this type, so reloading the start model uses the FXMLLoader again.
				subScene3D.setImporterType(ImporterType.FXML_LOADER);
				subScene3D.importNodes(new Node[]{(Group) jim}, url, "jimModelImporter.fxml", null, importText, true);

				// Two fixed viewpoints for the start model; each Affine holds a 3 x 4 row-major
				// matrix whose last column is the translation, so the second one only moves the
				// camera to (94.78, 6.684, -176.8) without rotating it.
				final ModelBrowserVP[] vps = new ModelBrowserVP[2];
				vps[0] = new ModelBrowserVP("jim");
				vps[0].setFieldOfView(44);
				vps[0].setIsVertical(false);
				vps[0].setTransform(new Affine(	0.91, 0, -0.416, 193.5,
															0, 0.992, 0, -20.9,
															0.416, 0, 0.91, -250.5));

				vps[1] = new ModelBrowserVP("ModelImporter");
				vps[1].setFieldOfView(44);
				vps[1].setIsVertical(false);
				vps[1].setTransform(new Affine(	1, 0, 0, 94.78,
															0, 1, 0, 6.684,
															0, 0, 1, -176.8));
				subScene3D.setViewpoints(vps);

				// Scenegraph tree anzeigen
				sceneTree.setup(subScene3D.getSceneTreeRoot());
				// The viewpoint combo is rebuilt here as well; otherwise it would list only the
				// prompt and the two common viewpoints.
				setViewpointMenuButton(vps);
			} else {
				// No model, use Cylinder instead
				final Cylinder c = new Cylinder();
				c.setMaterial(new PhongMaterial(Color.MISTYROSE));
				subScene3D.importNodes(new Node[]{c}, null, null, null, null, false);
			}
		} catch (IOException e) {
			// A failed start load is only printed to standard error; the constructor still
			// completes with the frame built.
			e.printStackTrace();
		}
	}

	/**
	 * Must run after the scene is shown and laid out, because it reads rendered bounds of
	 * reloadButton; until then buttonHeight and cellHeight are 0 and every ComboItem reports a
	 * preferred height of 0.
	 */
	void initScene() {

		viewpointPane.requestLayout();

		// Buttongrösse
		buttonHeight = reloadButton.getBoundsInLocal().getHeight();
		// Example: a reload button 25 px high gives cellHeight = (int) 22.5 = 22 for the rows of
		// every combo list.
		cellHeight = (int) (buttonHeight*0.9);

		fileBrowser.initScene();

		subScene3D.initScene();
		// Every tool control gets 1.6 times the reload button width, truncated; a 70 px wide
		// reload button gives 112 px. The reload label is padded with spaces, so it is the size
		// reference.
		maxWidth = (int) (reloadButton.getBoundsInLocal().getWidth()*1.6);

		// All tool buttons get the same width
		for (Control c : toolButtons) {
			c.setMinWidth(maxWidth);
			c.setPrefWidth(maxWidth);
		}

		// Layout is forced first so the divider position and split pane width read below are
		// current.
		frameSplitPane.requestLayout();
		frameSplitPane.layout();

		// Nudge the divider by one pixel to force a new layout
		initAnim = new Timeline();
		initAnim.setAutoReverse(false);
		initAnim.setCycleCount(1);
		initAnim.setDelay(Duration.millis(40));
		final SplitPane.Divider d = frameSplitPane.getDividers().get(0);
		final double[] pld = frameSplitPane.getDividerPositions();
		final double varWidth = 1./frameSplitPane.getWidth();

		final KeyValue kv1 = new KeyValue(d.positionProperty(),pld[0], Interpolator.DISCRETE);
		final KeyValue kv2 = new KeyValue(d.positionProperty(), pld[0]+varWidth, Interpolator.DISCRETE);
		final KeyFrame kf1 = new KeyFrame(Duration.millis(0), kv1);
		final KeyFrame kf2 = new KeyFrame(Duration.millis(50), kv2);
		initAnim.getKeyFrames().setAll(kf1, kf2);

		// Doit
		initAnim.play();
	}

	void startStopFPS(boolean isStart) {
		// FPS measurement is not in use
	}

	/**
	 * Selects the given node in the sceneTree
	 *
	 * @param node the node to select
	 */
	void selectNodeInSceneTree(Node node) {
		sceneTree.selectNode(node);
	}

	/**
	 * Builds the whole frame in one pass: glass pane and read timer, the left BorderPane with menu
	 * bar and two tab panes, the right tool bar with its combo menus, then the sub scene and the
	 * split pane. importText, readLabel and durLabel are all created here, before the
	 * constructor's first import uses them; subScene3D is created after the handlers that
	 * reference it, which only run on later user action.
	 */
	@SuppressWarnings("rawtypes")
	private void createFrame(StackPane pane) {

		// A transparent glass pane, which is enabled during an import
		// to avoid input events during the import
		// ensures that no implicit or explicit event consuming is necessary
		glassPane = new Region();
		// Consumes every input event that reaches the glass pane; the filter only takes effect
		// while the pane is enabled, since disabled JavaFX nodes receive no input events.
		glassPane.addEventFilter(InputEvent.ANY, new EventHandler<InputEvent>() {
			@Override
			public void handle(InputEvent event) {
				event.consume();
			}
		});
		glassPane.setDisable(true); // initially

		// Shows the running read duration
		readDurUpdateTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				// runs in the FX Application Thread
				final double dur = (double) (System.nanoTime() - readStartTime)/ 1_000_000_000;
				readLabel.setText(secFormat.format(dur));

			}

			@Override
			public void start() {
				readStartTime = System.nanoTime();
				// The spinner is twice the button height square, which is 0 if initScene has not
				// run yet.
				final double spinWidth = 2*buttonHeight;
				final ProgressIndicator pi = new ProgressIndicator();
				pi.setPrefSize(spinWidth, spinWidth);
				readBox.getChildren().add(new StackPane(pi, readLabel));
				super.start();
			}

			@Override
			public void stop() {
				// The duration is taken when stop() is called on the FX thread, after the Loader
				// posted its result or failure, so it includes the wait in the FX event queue.
				liveStartTime = System.nanoTime();
				final double durSec = (double) (liveStartTime - readStartTime)/ 1_000_000_000;
				readBox.getChildren().clear();
				readLabel.setText("0.000");
				durLabel.setText(secFormat.format(durSec));
				super.stop();
			}
		}; // end AnimTimer

		// Locale number format with exactly three decimals and no grouping separators, so 1234.5
		// shows as 1234.500; the decimal mark follows the default locale.
		secFormat = NumberFormat.getInstance();
		// default is RoundingMode.HALF_EVEN
		secFormat.setMaximumFractionDigits(3);
		secFormat.setMinimumFractionDigits(3);
		secFormat.setGroupingUsed(false);

		/////////////////////////////////////////////////////////////////////////////////////
		//
		// This whole root pane
		//
		/////////////////////////////////////////////////////////////////////////////////////

		BorderPane rootPane = new BorderPane();
		rootPane.setPadding(new Insets(10, 10, 10, 10));
		rootPane.setMinSize(0, 0);

		if (cssUrlString != null) {
			rootPane.getStylesheets().add(cssUrlString);
			rootPane.getStyleClass().add("subroot");
		}

		// File system tree and table
		fileBrowser = new ModelBrowserFileChooser(this);

		// Scene tree
		sceneTree = new ModelBrowserSceneTree(cssUrlString);

		/////////////////////////////////////////////////////////////////////////////////////
		//
		// The application menu items
		//
		/////////////////////////////////////////////////////////////////////////////////////

		final ComboItem loadItem = new ComboItem("Load...", null) {
			@Override
			void  handle() {
				// Restores the last chosen directory; before the first choice the chooser's own
				// default applies.
				if (initChooserDir != null)
					fileChooser.setInitialDirectory(new File(initChooserDir));
				final File file = fileChooser.showOpenDialog(stage);
				if (file != null) {
					initChooserDir = file.getParent();
					try {
						loadFile(file.toURI().toURL(), ImporterType.FXML_IMPORTER);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// Exports the current scene as fxml: it proposes the imported file name with an .fxml
		// extension in that file's directory, forces the extension on the chosen name, then writes
		// directly or through a temporary file when the target already exists.
		saveItemFXML = new ComboItem("Export as fxml...", null) {
			@Override
			void handle() {

				// Make FXML file chooser on demand
				if (fileSaverFXML == null) {
					fileSaverFXML = new FileChooser();
					fileSaverFXML.setTitle("Save 3D file");
					fileSaverFXML.getExtensionFilters().addAll(
							new FileChooser.ExtensionFilter("FXML", "*.fxml"),
							new FileChooser.ExtensionFilter("All files", "*.*"));
				}

				// Use name of imported file, replace extension and set that for file save dialog
				final String initName = subScene3D.getCurrFileName();
				// Example: a loaded car.obj gives car.fxml as the proposed name; without a current
				// file name the export does nothing.
				if (initName == null) return;
				final int dotidx = initName.lastIndexOf('.');
				final String fxmlName = initName.substring(0, dotidx) + ".fxml";
				fileSaverFXML.setInitialFileName(fxmlName);
				fileSaverFXML.setInitialDirectory(subScene3D.getCurrDirPath().toFile());
				File userFile = fileSaverFXML.showSaveDialog(stage);
				if (userFile != null) {
					final Node[] root = subScene3D.getRootForFxmlExport();
					// Nothing is exported when the sub scene supplies no root nodes.
					if (root == null || root.length < 1) return;

					// Ensure the *.fxml extension
					String filePath = userFile.getAbsolutePath();
					// Examples of the extension check: car.FXML is kept, car becomes car.fxml, and
					// car.obj becomes car.obj.fxml.
					String extension = filePath.substring(filePath.lastIndexOf('.') + 1);
					boolean noExtent = true;
					if (extension != null && extension.length() >= 1) {
						if (extension.equalsIgnoreCase("fxml")) noExtent = false;
					}
					if (noExtent) {
						filePath += ".fxml";
					}

					// Scan parent dir content for the file name
					final Path saverFilePath = Paths.get(filePath);
					final Path parentPath = Paths.get(userFile.getParent());
					try {
						final ChildrenVisitor cv = new ChildrenVisitor();
						// Lists the direct entries of the target directory once (depth 1); the
						// existence checks below use this snapshot instead of asking the file
						// system again.
						Files.walkFileTree(parentPath, EnumSet.noneOf(FileVisitOption.class), 1, cv);

						// Lock inputs during export
						consumeInputEvents(true);

						// Bildnamensliste übernehmen
						final Map<Image, FilePath> iMap = subScene3D.getImagePathMap();

						// For an existing target the export goes to a temporary file first, and
						// the old file is deleted only after the export returned; an export that
						// throws therefore leaves the old file in place.
						if (cv.contains(saverFilePath)) {
							// File exists: export to a tmp file first

							String tmpFile = filePath + ".tmp";
							// Example: if model.fxml.tmp is already in the listing,
							// model.fxml.tmp.tmp is tried next, and so on until a name is free in
							// the snapshot.
							while (cv.contains(Paths.get(tmpFile))) {
								// File exists, add another tmp to its name
								tmpFile += ".tmp";
							}
							final Path p = Paths.get(tmpFile);

							// Then replace the existing file by the tmp file
							final Path target = Paths.get(filePath);
							try {
								new FxmlModelExporter(p.toFile()).export(root, iMap);
								Files.delete(saverFilePath);
								// resolveSibling with the absolute saverFilePath returns
								// saverFilePath itself, so the temporary file is moved onto the
								// original name.
								Files.move(p, target.resolveSibling(saverFilePath), StandardCopyOption.REPLACE_EXISTING);
							} catch (IOException e) {
								showExceptionDialog(e, filePath);
							}
						} else {
							// New file, export directly
							try {
								new FxmlModelExporter(saverFilePath.toFile()).export(root, iMap);

							} catch (IOException e) {
								showExceptionDialog(e, filePath);
							}
						}
						// Input Ereignisse wieder zulassen
						consumeInputEvents(false);

						// Show the new file
						fileBrowser.refreshTreeAndTable(false);

					} catch (IOException e2) {
						showExceptionDialog(e2, filePath);
					}

				}
			}
		};
		// Stays disabled until a Loader result enables it; the start model comes from the
		// FXMLLoader, which is not exportable.
		saveItemFXML.setDisable(true); // initially

		// Clear importer
		final ComboItem clearItem = new ComboItem("Clear importers & run GC", null) {
			@Override
			void handle() {
				clearImporter();
			}

		};

		// Close importer
		final ComboItem closeItem = new ComboItem("Close importers & run GC", null) {
			@Override
			void handle() {
				closeImporter();
			}

		};

		// About
		final ComboItem aboutItem = new ComboItem("About...", null) {
			@Override
			void handle() {
				showAboutDialog();
			}
		};

		// Help
		final ComboItem helpItem = new ComboItem("Help...", null) {
			@Override
			void handle() {
				showHelpDialog();
			}
		};

		// System information
		final ComboItem syItem = new ComboItem("System...", null) {
			@Override
			void handle() {
				showSystemInfoDialog();
			}
		};

		// Exit
		final ComboItem exitItem = new ComboItem("Exit", null) {
			@Override
			void handle() {
				exit();
			}
		};

		// The prompt stays selected, so the closed combo shows its text; its list row has a
		// preferred height of 0 and so is collapsed in the drop-down.
		final PromptItem menuPromptItem = new PromptItem("Menu");
		// The standard combo menu button
		menuCombo = new ComboBox<ComboItem>();
		menuCombo.getStyleClass().add("combo-box-mb");
		menuCombo.setTooltip(new Tooltip("Application menu"));
		// Thirteen rows hold all twelve entries, separators included, without a scroll bar.
		menuCombo.setVisibleRowCount(13);
		menuCombo.getItems().setAll(
				menuPromptItem,
				loadItem,
				saveItemFXML,
				new SeparatorItem(),
				clearItem,
				closeItem,
				new SeparatorItem(),
				aboutItem,
				helpItem,
				syItem,
				new SeparatorItem(),
				exitItem);
		menuCombo.setValue(menuPromptItem); // initial promt
		// Runs the picked item's action and then selects the prompt again, so the same item can be
		// picked twice in a row; the reset fires this listener once more with the prompt, which
		// the identity check ignores.
		menuCombo.valueProperty().addListener(new ChangeListener<ComboItem>() {
			@Override
			public void changed(ObservableValue<? extends ComboItem> ov,
						ComboItem oldItem, ComboItem newItem) {
				if (newItem != null) {
					if (newItem != menuPromptItem) {
						newItem.handle();
						menuCombo.setValue(menuPromptItem);
					}
				}
			}
		});
		// Cells copy text, graphic, disabled flag, opacity and height from the ComboItem, because
		// the items are plain objects rather than nodes. Only this menu applies the opacity, so
		// disabled entries here show at 0.4; empty cells clear text and graphic but keep their
		// last disabled state and height.
		menuCombo.setCellFactory(new Callback<ListView<ComboItem>, ListCell<ComboItem>>() {
			@Override
			public ListCell<ComboItem> call(ListView<ComboItem> param) {
				return new ListCell<ComboItem>() {
					@Override
					protected void updateItem(ComboItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && ! empty) {
							setText(item.getText());
							setGraphic(item.getGraphic());
							setDisable(item.isDisable());
							setOpacity(item.getOpacity());
							setPrefHeight(item.getPrefHeight());
						} else {
							setText(null);
							setGraphic(null);
						}
					}
				};
			}
		});
		toolButtons.add(menuCombo); // size controlled together with other tool buttons

		/////////////////////////////////////////////////////////////////////////////////////
		//
		// The visible toolbar items in the top left
		//
		/////////////////////////////////////////////////////////////////////////////////////

		// Refresh button: refreshes the file system tree and the table
		Button refreshButton = new Button("Refresh");
		refreshButton.getStyleClass().add("button-mb");
		refreshButton.setTooltip(new Tooltip("Refresh file system tree and table"));
		refreshButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				fileBrowser.refreshTreeAndTable(false);
			}
		});
		toolButtons.add(refreshButton); // size controlled together with other tool buttons

		// Hidden 2 x 2 grid for menu button align
		final Button dummy1 = new Button("ddd");
		dummy1.getStyleClass().add("button-mb");
		dummy1.setVisible(false);
		final Button dummy2 = new Button("ddd");
		dummy2.getStyleClass().add("button-mb");
		dummy2.setVisible(false);
		menuGridLeft = new GridPane();
		menuGridLeft.setHgap(10);
		menuGridLeft.setVgap(5);
		menuGridLeft.setGridLinesVisible(false);
		menuGridLeft.add(menuCombo, 0, 0);

		menuGridLeft.add(refreshButton, 0, 1);
		menuGridLeft.add(dummy1, 1, 0);
		menuGridLeft.add(dummy2, 1, 1);
		ColumnConstraints dummy2Col = new ColumnConstraints();
		dummy2Col.setHalignment(HPos.CENTER);
		// The one constraint applies to column 0 only, centring the menu combo and refresh button;
		// column 1 keeps the defaults.
		menuGridLeft.getColumnConstraints().add(dummy2Col);

		final HBox leftBox = new HBox();
		leftBox.setAlignment(Pos.CENTER_LEFT);
		leftBox.setSpacing(10);
		leftBox.getChildren().add(menuGridLeft);

		// Force the divider to far left to hide the file browser pane
		Button hideButton = new Button("<");
		hideButton.getStyleClass().add("button-mb");
		hideButton.setTooltip(new Tooltip("Hide browser pane"));
		hideButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				SplitPane.Divider d = frameSplitPane.getDividers().get(0);
				// Position 0.0 pushes the divider fully left; the divider listener then moves the
				// menu combo over to the tool bar side.
				d.setPosition(0.0);
			}
		});

		// Hidden 2 x 1 grid for button align
		final Button dummy5 = new Button("ddd");
		dummy5.getStyleClass().add("button-mb");
		dummy5.setVisible(false);
		final GridPane rightStackedButtonGrid = new GridPane();
		rightStackedButtonGrid.setHgap(10);
		rightStackedButtonGrid.setVgap(5);
		rightStackedButtonGrid.setGridLinesVisible(false);
		rightStackedButtonGrid.add(hideButton, 0, 0);
		rightStackedButtonGrid.add(dummy5, 0, 1);
		ColumnConstraints dummy5Col = new ColumnConstraints();
		dummy5Col.setHalignment(HPos.RIGHT);
		rightStackedButtonGrid.getColumnConstraints().add(dummy5Col);

		final HBox rightBox = new HBox();
		rightBox.setAlignment(Pos.CENTER_RIGHT);
		rightBox.setSpacing(10);
		rightBox.getChildren().addAll(rightStackedButtonGrid);

		final BorderPane menuBar = new BorderPane();
		menuBar.setPadding(new Insets(0, 0, 10, 0));
		menuBar.setMinSize(0, 0);
		menuBar.setLeft(leftBox);
		menuBar.setRight(rightBox);

		rootPane.setTop(menuBar);

		/////////////////////////////////////////////////////////////////////////////////////
		//
		// Tabs
		//
		/////////////////////////////////////////////////////////////////////////////////////

		final Pane browserPane = fileBrowser.getFileSystemPane();
		browserPane.setPadding(new Insets(5, 0, 0, 0));

		final BorderPane sceneTreePane = new BorderPane();
		sceneTreePane.setPadding(new Insets(5, 0, 0, 0));
		sceneTreePane.setMinSize(0, 0);
		sceneTreePane.setCenter(sceneTree.getTreePane());

		// File browser base pane
		final Tab initTab = new Tab("File Browser");
		initTab.setTooltip(new Tooltip("File system tree and table"));
		initTab.setContent(browserPane);

		// Scene tree
		final Tab treeTab = new Tab("Scene Graph");
		treeTab.setTooltip(new Tooltip("Scene graph of loaded 3D file"));
		treeTab.setContent(sceneTreePane);

		// Image/Texture pane
		final Tab imageTab = new Tab("Map Images");
		imageTab.setTooltip(new Tooltip("Texture images of loaded 3D file"));
		final HBox imageBox = new HBox(new Label("Under development !"));
		imageBox.setAlignment(Pos.CENTER);
		imageTab.setContent(imageBox);

		final TabPane browserTabPane = new TabPane();
		browserTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		browserTabPane.setPadding(new Insets(0, 0, 0, 0));
		browserTabPane.getTabs().addAll(initTab, treeTab, imageTab);
		browserTabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
				int idx = newValue.intValue();
				refreshButton.setDisable(idx != 0); // disable refresh for all tabs beyond the file browser
			}
		});
		// Browser tabpane anheften
		rootPane.setCenter(browserTabPane);

		// Import info, extra tab
		final Label importLabel = new Label("Under development !");
		importLabel.setPadding(new Insets(0, 0, 5, 0));
		final HBox importHeadBox = new HBox(importLabel);
		importHeadBox.setAlignment(Pos.CENTER);
		importText = new Text();
		// Placeholder summary with zero values, shown until an import works on importText.
		final String headText = "Loaded file : -\n" + "   MinX 0  MinY 0  MinZ 0\n" + "   MaxX 0  MaxY 0  MaxZ 0\n"
				+  "   Nodes = 0, therefrom Groups = 0, Shape3Ds = 0\n"
				+  "   Faces = 0";

		importText.setText(headText);
		final HBox importCenterBox = new HBox(importText);
		importCenterBox.setAlignment(Pos.CENTER_LEFT);

		// Shows the duration of the last finished read, written by readDurUpdateTimer.stop.
		durLabel = new Label("0.000");
		durLabel.setPadding(new Insets(5, 0, 0, 0));
		final HBox importFootBox = new HBox();
		importFootBox.setAlignment(Pos.CENTER_LEFT);
		importFootBox.setSpacing(5);
		importFootBox.getChildren().addAll(new Label("Read duration (sec) = "), durLabel);

		final BorderPane importRoot = new BorderPane();
		importRoot.setPadding(new Insets(5, 10, 5, 10));
		importRoot.setTop(importHeadBox);
		importRoot.setCenter(importCenterBox);
		importRoot.setBottom(importFootBox);

		// Importinfo anhängen
		final Tab importTab = new Tab("Import");
		importTab.setTooltip(new Tooltip("Imported data"));
		importTab.setContent(importRoot);

		// Extra tab for importer options
		final Tab optionTab = new Tab("Options");
		optionTab.setTooltip(new Tooltip("Options of the 3D model importers"));
		final HBox optionBox = new HBox(new Label("Under development !"));
		optionBox.setAlignment(Pos.CENTER);
		optionTab.setContent(optionBox);

		// Extra tab for scene information
		final Tab sceneTab = new Tab("Scene");
		sceneTab.setTooltip(new Tooltip("Scene information"));
		final HBox sceneBox = new HBox(new Label("Under development !"));
		sceneBox.setAlignment(Pos.CENTER);
		sceneTab.setContent(sceneBox);

		final TabPane bottomTabPane = new TabPane();
		bottomTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		bottomTabPane.setPadding(new Insets(10, 0, 0, 0));
		bottomTabPane.getTabs().addAll(importTab, optionTab, sceneTab);

		// Tabpane für die bottom tab anheften
		rootPane.setBottom(bottomTabPane);

		/////////////////////////////////////////////////////////////////////////////////////
		//
		// SubScene pane tool bar
		//
		/////////////////////////////////////////////////////////////////////////////////////

		// Load button, uses the FXMLLoader for fxml files
		final Button loadButton = new Button("Load...");
		loadButton.getStyleClass().add("button-mb");
		loadButton.setTooltip(new Tooltip("File chooser for loading a 3D model file"));
		loadButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (initChooserDir != null)
					fileChooser.setInitialDirectory(new File(initChooserDir));
				final File file = fileChooser.showOpenDialog(stage);
				if (file != null) {
					initChooserDir = file.getParent();
					try {
						// FXML_LOADER here means an .fxml file picked with this button is read by
						// the plain FXMLLoader, which leaves the fxml export item disabled
						// afterwards.
						loadFile(file.toURI().toURL(), ImporterType.FXML_LOADER);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}
		});
		toolButtons.add(loadButton); // size controlled together with other tool buttons

		// The spaced label makes this button the size reference for all tool controls in
		// initScene.
		reloadButton = new Button("  Reload  ");
		reloadButton.getStyleClass().add("button-mb");
		reloadButton.setTooltip(new Tooltip("Reloads the current 3D model file"));
		reloadButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Reloads with the type used for the current file, so a model opened with the
				// FXMLLoader is reloaded the same way; nothing happens while the sub scene has no
				// current URL.
				final URL url = subScene3D.getCurrFile();
				ImporterType type = subScene3D.getImporterType();
				if (url != null) {
					loadFile(url, type);
				}
			}
		});
		toolButtons.add(reloadButton); // size controlled together with other tool buttons

		// 2 x 1 grid for load and reload button
		final GridPane loadReloadButtonGrid = new GridPane();
		loadReloadButtonGrid.setHgap(0);
		loadReloadButtonGrid.setVgap(5);
		loadReloadButtonGrid.setGridLinesVisible(false);

		loadReloadButtonGrid.add(loadButton, 0, 0);
		loadReloadButtonGrid.add(reloadButton, 0, 1);
		ColumnConstraints loadCol = new ColumnConstraints();
		loadCol.setHalignment(HPos.CENTER);
		loadReloadButtonGrid.getColumnConstraints().add(loadCol);

		// Button for a common viewpoint
		@SuppressWarnings("serial")
		class VpButton extends Button {
			private final VP vp;

			private VpButton(VP vp, EventHandler<ActionEvent> eh, VpButton vpb) {
				super(vp.getListName());
				this.vp = vp;
				getStyleClass().add("button-vp");
				setOnAction(eh);
				setTooltip(new Tooltip(vp.getTooltip()));
				setMaxWidth(Double.MAX_VALUE);
				if (vpb != null)
					prefWidthProperty().bind(vpb.widthProperty()); // size controlled by the given reference button
			}
		}

		// The two common viewpoint items are reused across every rebuild of the viewpoint combo;
		// their ModelBrowserVP only provides the list text.
		vpIsoItem = new VPItem(new ModelBrowserVP("Isometric view")) {
			@Override
			void handle() {
				subScene3D.setViewpoint(VP.ISO);
			}
		};

		// Viewpoint at the rotation center
		vpRotCenterItem = new VPItem(new ModelBrowserVP("From rotation center to +Z")) {
			@Override
			void handle() {
				subScene3D.setViewpoint(VP.CENTER);
			}
		};

		// Combo vp button
		vpPromptItem = new PromptItem("Viewpoints");
		vpCombo = new ComboBox<ComboItem>();
		vpCombo.getStyleClass().add("combo-box-mb");
		vpCombo.setTooltip(new Tooltip("Viewpoints from the 3D file and common viewpoints"));
		vpCombo.setMaxWidth(Double.MAX_VALUE);
		vpCombo.getItems().addAll(vpPromptItem, vpIsoItem, vpRotCenterItem);
		vpCombo.setValue(vpPromptItem); // initial promt
		// Same run-then-reset pattern as the application menu.
		vpCombo.valueProperty().addListener(new ChangeListener<ComboItem>() {
			@Override
			public void changed(ObservableValue<? extends ComboItem> ov,
						ComboItem oldItem, ComboItem newItem) {
				if (newItem != null) {
					if (newItem != vpPromptItem) {
						newItem.handle();
						vpCombo.setValue(vpPromptItem);
					}
				}
			}
		});
		// Unlike the application menu, this cell factory applies no opacity to disabled items.
		vpCombo.setCellFactory(new Callback<ListView<ComboItem>, ListCell<ComboItem>>() {
			@Override
			public ListCell<ComboItem> call(ListView<ComboItem> param) {
				return new ListCell<ComboItem>() {
					@Override
					protected void updateItem(ComboItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && ! empty) {
							setText(item.getText());
							setGraphic(item.getGraphic());
							setDisable(item.isDisable());
							setPrefHeight(item.getPrefHeight());
						} else {
							setText("");
							setGraphic(null);
						}
					}
				};
			}
		});
		toolButtons.add(vpCombo); // size controlled together with other tool buttons

		// Shared by all six viewpoint buttons; the cast holds because this handler is installed
		// only on VpButton instances.
		EventHandler<ActionEvent> evHandVP = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				final VpButton pressed = (VpButton) event.getSource();
				subScene3D.setViewpoint(pressed.vp);
			}
		};

		// Viewpoint buttons
		viewpointPane = new GridPane(); // holds the image buttons only
		viewpointPane.setHgap(5);
		viewpointPane.setVgap(0);
		viewpointPane.setGridLinesVisible(false);
		// RIGHT is built first without a reference, so the other five can bind their preferred
		// width to its width and all six end up equally wide.
		final VpButton rightButton = new VpButton(VP.RIGHT, evHandVP, null); // the size reference
		viewpointPane.add(new VpButton(VP.FRONT, evHandVP, rightButton), 0, 0);  // equally size with rightButton
		viewpointPane.add(new VpButton(VP.BACK, evHandVP, rightButton), 1, 0);  // equally size with rightButton
		viewpointPane.add(rightButton, 2, 0);
		viewpointPane.add(new VpButton(VP.LEFT, evHandVP, rightButton), 3, 0);  // equally size with rightButton
		viewpointPane.add(new VpButton(VP.TOP, evHandVP, rightButton), 4, 0);    // equally size with rightButton
		viewpointPane.add(new VpButton(VP.BOTTOM, evHandVP, rightButton), 5, 0);    // equally size with rightButton

		ColumnConstraints vpbCol = new ColumnConstraints();
		vpbCol.setHalignment(HPos.CENTER);
		viewpointPane.getColumnConstraints().add(vpbCol);

		// 2 x 1 grid for viewpoint buttons & combo menu button
		final GridPane vpButtonGrid = new GridPane();
		vpButtonGrid.setHgap(0);
		vpButtonGrid.setVgap(5);
		vpButtonGrid.setGridLinesVisible(false);

		vpButtonGrid.add(vpCombo, 0, 0);
		vpButtonGrid.add(viewpointPane, 0, 1);
		ColumnConstraints vpAllCol = new ColumnConstraints();
		vpAllCol.setHalignment(HPos.CENTER);
		vpButtonGrid.getColumnConstraints().add(vpAllCol);

		// Picking buttons
		final ToggleGroup pickingGroup = new ToggleGroup();
		// The radio buttons are only indicators inside the list cells; mouse transparency keeps
		// clicks from toggling them directly, so their selection changes only through the item
		// handlers that also update the sub scene.
		final RadioButton offRadio = new RadioButton("");
		offRadio.setToggleGroup(pickingGroup);
		offRadio.getStyleClass().add("check-box-mb");
		offRadio.setMouseTransparent(true);
		final RadioButton boundsRadio = new RadioButton("");
		boundsRadio.setToggleGroup(pickingGroup);
		boundsRadio.getStyleClass().add("check-box-mb");
		boundsRadio.setMouseTransparent(true);
		final RadioButton geomRadio = new RadioButton("");
		geomRadio.setToggleGroup(pickingGroup);
		geomRadio.getStyleClass().add("check-box-mb");
		geomRadio.setMouseTransparent(true);
		geomRadio.setSelected(true);

		final ComboItem offItem = new ComboItem("Off", offRadio) {
			@Override
			void handle() {
				offRadio.setSelected(true);
				// The first flag is false only for Off; the second is true for Bounds and false
				// for Geometry.
				subScene3D.setPicking(false, true);
			}
		};

		final ComboItem boundsItem = new ComboItem("Bounds", boundsRadio) {
			@Override
			void handle() {
				boundsRadio.setSelected(true);
				subScene3D.setPicking(true, true);
			}
		};
		final ComboItem geomItem = new ComboItem("Geometry", geomRadio) {
			@Override
			void handle() {
				geomRadio.setSelected(true);
				subScene3D.setPicking(true, false);
			}
		};

		final PromptItem pickingPromptItem = new PromptItem("Picking");

		// The standard combo menu button
		final ComboBox<ComboItem> pickCombo = new ComboBox<ComboItem>();
		pickCombo.getStyleClass().add("combo-box-mb");
		pickCombo.setTooltip(new Tooltip("Shape3D picking modes"));

		pickCombo.getItems().addAll(
				pickingPromptItem,
				boundsItem,
				geomItem,
				new SeparatorItem(),
				offItem);
		pickCombo.setValue(pickingPromptItem); // initial promt item
		pickCombo.valueProperty().addListener(new ChangeListener<ComboItem>() {
			@Override
			public void changed(ObservableValue<? extends ComboItem> ov,
						ComboItem oldItem, ComboItem newItem) {
				if (newItem != null) {
					if (newItem != pickingPromptItem) {
						newItem.handle();
						pickCombo.setValue(pickingPromptItem); // reset
					}
				}
			}
		});
		pickCombo.setCellFactory(new Callback<ListView<ComboItem>, ListCell<ComboItem>>() {
			@Override
			public ListCell<ComboItem> call(ListView<ComboItem> param) {
				return new ListCell<ComboItem>() {
					@Override
					protected void updateItem(ComboItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && ! empty) {
							setText(item.getText());
							setGraphic(item.getGraphic());
							setDisable(item.isDisable());
							setPrefHeight(item.getPrefHeight());
						} else {
							setText("");
							setGraphic(null);
						}
					}
				};
			}
		});
		toolButtons.add(pickCombo); // size controlled together with other tool buttons

		// Rotation center buttons
		final RadioButton originRadio = new RadioButton("");
		originRadio.setOpacity(0.0); // invisible, only reserves the space of the graphic
		originRadio.getStyleClass().add("check-box-mb");
		originRadio.setMouseTransparent(true);

		final ComboItem originItem = new ComboItem("Origin (0,0,0)", originRadio) {
			@Override
			void handle() {
				// Origin and scene center are one-shot actions, so their indicator radios stay
				// invisible and never selected; they only keep the text aligned with the other
				// entries.
				subScene3D.setRotationCenter(new Point3D(0,0,0));
			}
		};

		final RadioButton sceneCenterRadio = new RadioButton("");
		sceneCenterRadio.setOpacity(0.0); // invisible, only reserves the space of the graphic
		sceneCenterRadio.getStyleClass().add("check-box-mb");
		sceneCenterRadio.setMouseTransparent(true);

		final ComboItem sceneCenterItem = new ComboItem("Scene center", sceneCenterRadio) {
			@Override
			void handle() {
				// Uses the scene center as the sub scene reports it at the moment the item is
				// picked.
				subScene3D.setRotationCenter(subScene3D.getSceneCenter());
			}
		};

		// These three choose how a picked Shape3D sets the rotation center; the toggle group keeps
		// exactly one indicator selected, starting with the shape center.
		final ToggleGroup pRotCenterGroup = new ToggleGroup();
		final RadioButton pShapeCenterRadio = new RadioButton("");
		pShapeCenterRadio.setToggleGroup(pRotCenterGroup);
		pShapeCenterRadio.getStyleClass().add("check-box-mb");
		pShapeCenterRadio.setMouseTransparent(true);
		final RadioButton pPointRadio = new RadioButton("");
		pPointRadio.setToggleGroup(pRotCenterGroup);
		pPointRadio.getStyleClass().add("check-box-mb");
		pPointRadio.setMouseTransparent(true);
		final RadioButton pVertexRadio = new RadioButton("");
		pVertexRadio.setToggleGroup(pRotCenterGroup);
		pVertexRadio.getStyleClass().add("check-box-mb");
		pVertexRadio.setMouseTransparent(true);

		pShapeCenterRadio.setSelected(true);

		final ComboItem pShapeCenterItem = new ComboItem("Picked Shape3D center", pShapeCenterRadio) {
			@Override
			void handle() {
				pShapeCenterRadio.setSelected(true);
				subScene3D.setPickShape3DRotCenter(ModelBrowserSubScene.RotCenter.PICKEAD_SHAPE_CENTER);
			}
		};
		final ComboItem pPointItem = new ComboItem("Picked Shape3D point", pPointRadio) {
			@Override
			void handle() {
				pPointRadio.setSelected(true);
				subScene3D.setPickShape3DRotCenter(ModelBrowserSubScene.RotCenter.PICKEAD_SHAPE_POINT);
			}
		};
		final ComboItem pVertexItem = new ComboItem("Picked Shape3D vertex", pVertexRadio) {
			@Override
			void handle() {
				pVertexRadio.setSelected(true);
				subScene3D.setPickShape3DRotCenter(ModelBrowserSubScene.RotCenter.PICKEAD_SHAPE_VERTEX);
			}
		};

		// Look at center of rotation
		final CheckBox rotCentCheckBox = new CheckBox();
		rotCentCheckBox.setSelected(true);
		rotCentCheckBox.getStyleClass().add("check-box-mb");

		final ComboItem rotCentItem = new ComboItem("Look at center of rotation", rotCentCheckBox) {
			@Override
			void handle() {
				// Flips the indicator first and sends the new state, so the check box mirrors the
				// last value sent to the sub scene; the axes and light items work the same way.
				boolean flag = !rotCentCheckBox.isSelected();
				rotCentCheckBox.setSelected(flag);
				subScene3D.setLookAtCenter(flag);
			}
		};
		rotCentCheckBox.setMouseTransparent(true); // let's just show the state

		final PromptItem rotCentPromptItem = new PromptItem("Rotation");

		// The standard combo menu button
		final ComboBox<ComboItem> rotCentCombo = new ComboBox<ComboItem>();
		rotCentCombo.getStyleClass().add("combo-box-mb");
		rotCentCombo.setTooltip(new Tooltip("Center of rotation selection"));

		rotCentCombo.getItems().addAll(
				rotCentPromptItem,
				originItem,
				sceneCenterItem,
				new SeparatorItem(),
				pShapeCenterItem,
				pPointItem,
				pVertexItem,
				new SeparatorItem(),
				rotCentItem);
		rotCentCombo.setValue(rotCentPromptItem); // initial promt
		rotCentCombo.valueProperty().addListener(new ChangeListener<ComboItem>() {
			@Override
			public void changed(ObservableValue<? extends ComboItem> ov,
						ComboItem oldItem, ComboItem newItem) {
				if (newItem != null) {
					if (newItem != rotCentPromptItem) {

						newItem.handle();
						rotCentCombo.setValue(rotCentPromptItem);
					}
				}
			}
		});
		rotCentCombo.setCellFactory(new Callback<ListView<ComboItem>, ListCell<ComboItem>>() {
			@Override
			public ListCell<ComboItem> call(ListView<ComboItem> param) {
				return new ListCell<ComboItem>() {
					@Override
					protected void updateItem(ComboItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && ! empty) {
							setText(item.getText());
							setGraphic(item.getGraphic());
							setDisable(item.isDisable());
							setPrefHeight(item.getPrefHeight());
						} else {
							setText("");
							setGraphic(null);
						}
					}
				};
			}
		});
		toolButtons.add(rotCentCombo); // size controlled together with other tool buttons

		// Axes menu
		final CheckBox sceneAxisBox = new CheckBox();
		sceneAxisBox.setSelected(true);
		sceneAxisBox.getStyleClass().add("check-box-mb");

		final ComboItem sceneAxisItem = new ComboItem("Scene axes", sceneAxisBox) {
			@Override
			void handle() {
				boolean flag = !sceneAxisBox.isSelected();
				sceneAxisBox.setSelected(flag);
				subScene3D.setSceneAxesVisible(flag);
			}
		};
		final CheckBox viewAxisBox = new CheckBox();
		viewAxisBox.setSelected(true);
		viewAxisBox.getStyleClass().add("check-box-mb");
		final ComboItem viewAxisItem = new ComboItem("Viewing axes", viewAxisBox) {
			@Override
			void handle() {
				boolean flag = !viewAxisBox.isSelected();
				viewAxisBox.setSelected(flag);
				subScene3D.setNavAxesVisible(flag);
			}
		};

		// graphic checkboxes only show the state
		sceneAxisBox.setMouseTransparent(true);
		viewAxisBox.setMouseTransparent(true);

		final PromptItem axesPromptItem = new PromptItem("Axes");

		// The standard combo menu button
		final ComboBox<ComboItem> axesCombo = new ComboBox<ComboItem>();
		axesCombo.getStyleClass().add("combo-box-mb");
		axesCombo.setTooltip(new Tooltip("Visibility of the 3D space axes"));

		axesCombo.getItems().addAll(axesPromptItem, sceneAxisItem, viewAxisItem);
		axesCombo.setValue(axesPromptItem); // initial promt item
		axesCombo.valueProperty().addListener(new ChangeListener<ComboItem>() {
			@Override
			public void changed(ObservableValue<? extends ComboItem> ov,
						ComboItem oldItem, ComboItem newItem) {
				if (newItem != null) {
					if (newItem != axesPromptItem) {

						newItem.handle();
						axesCombo.setValue(axesPromptItem); // reset
					}
				}
			}
		});
		axesCombo.setCellFactory(new Callback<ListView<ComboItem>, ListCell<ComboItem>>() {
			@Override
			public ListCell<ComboItem> call(ListView<ComboItem> param) {
				return new ListCell<ComboItem>() {
					@Override
					protected void updateItem(ComboItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && ! empty) {
							setText(item.getText());
							setGraphic(item.getGraphic());
							setPrefHeight(item.getPrefHeight());
						} else {
							setText("");
							setGraphic(null);
						}
					}
				};
			}
		});
		toolButtons.add(axesCombo); // size controlled together with other tool buttons

		// Light menu
		final CheckBox ambientLightBox = new CheckBox();
		ambientLightBox.getStyleClass().add("check-box-mb");
		final ComboItem ambientItem = new ComboItem("Ambient light", ambientLightBox) {
			@Override
			void handle() {
				boolean flag = !ambientLightBox.isSelected();
				ambientLightBox.setSelected(flag);
				subScene3D.enableAmbientLight(flag);
			}
		};
		final CheckBox headLightBox = new CheckBox();
		headLightBox.getStyleClass().add("check-box-mb");
		headLightBox.setSelected(true);
		final ComboItem headItem = new ComboItem("Headlight", headLightBox) {
			@Override
			void handle() {
				boolean flag = !headLightBox.isSelected();
				headLightBox.setSelected(flag);
				subScene3D.enableHeadLight(flag);
			}
		};

		// graphic checkboxes only show the state
		ambientLightBox.setMouseTransparent(true);
		headLightBox.setMouseTransparent(true);

		final PromptItem lightsPromptItem = new PromptItem("Lights");

		// The standard combo menu button

		final ComboBox<ComboItem> lightsCombo = new ComboBox<ComboItem>();
		lightsCombo.getStyleClass().add("combo-box-mb");
		lightsCombo.setTooltip(new Tooltip("Scene lights selection"));

		lightsCombo.getItems().addAll(lightsPromptItem, ambientItem, headItem);
		lightsCombo.setValue(lightsPromptItem); // initial promt item
		lightsCombo.valueProperty().addListener(new ChangeListener<ComboItem>() {
			@Override
			public void changed(ObservableValue<? extends ComboItem> ov,
						ComboItem oldItem, ComboItem newItem) {
				if (newItem != null) {
					if (newItem != lightsPromptItem) {

						newItem.handle();
						lightsCombo.setValue(lightsPromptItem); // reset
					}
				}
			}
		});
		lightsCombo.setCellFactory(new Callback<ListView<ComboItem>, ListCell<ComboItem>>() {
			@Override
			public ListCell<ComboItem> call(ListView<ComboItem> param) {
				return new ListCell<ComboItem>() {
					@Override
					protected void updateItem(ComboItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && ! empty) {
							setText(item.getText());
							setGraphic(item.getGraphic());
							setPrefHeight(item.getPrefHeight());
						} else {
							setText("");
							setGraphic(null);
						}
					}
				};
			}
		});
		toolButtons.add(lightsCombo); // size controlled together with other tool buttons

		// Scene antialiasing
		final ToggleGroup aaGroup = new ToggleGroup();
		final RadioButton bAARadio = new RadioButton("");
		bAARadio.setToggleGroup(aaGroup);
		bAARadio.getStyleClass().add("check-box-mb");
		bAARadio.setMouseTransparent(true);
		final RadioButton discAARadio = new RadioButton("");
		discAARadio.setToggleGroup(aaGroup);
		discAARadio.getStyleClass().add("check-box-mb");
		discAARadio.setMouseTransparent(true);

		// BALANCED is preselected to match the BALANCED antialiasing the sub scene is created with
		// further down.
		bAARadio.setSelected(true);

		final ComboItem bAAItem = new ComboItem("BALANCED", bAARadio) {
			@Override
			void handle() {
				bAARadio.setSelected(true);
				subScene3D.setSceneAntialiasing(SceneAntialiasing.BALANCED);
			}
		};
		final ComboItem discAAItem = new ComboItem("DISABLED", discAARadio) {
			@Override
			void handle() {
				discAARadio.setSelected(true);
				subScene3D.setSceneAntialiasing(SceneAntialiasing.DISABLED);
			}
		};


		final PromptItem saaPromptItem = new PromptItem("Antialiasing");

		// The standard combo menu button
		final ComboBox<ComboItem> saaCombo = new ComboBox<ComboItem>();
		saaCombo.getStyleClass().add("combo-box-mb");
		saaCombo.setTooltip(new Tooltip("Scene anti-aliasing modes"));

		saaCombo.getItems().addAll(saaPromptItem, bAAItem, discAAItem);
		saaCombo.setValue(saaPromptItem); // initial promt item
		saaCombo.valueProperty().addListener(new ChangeListener<ComboItem>() {
			@Override
			public void changed(ObservableValue<? extends ComboItem> ov,
						ComboItem oldItem, ComboItem newItem) {
				if (newItem != null) {
					if (newItem != saaPromptItem) {

						newItem.handle();
						saaCombo.setValue(saaPromptItem); // reset
					}
				}
			}
		});
		saaCombo.setCellFactory(new Callback<ListView<ComboItem>, ListCell<ComboItem>>() {
			@Override
			public ListCell<ComboItem> call(ListView<ComboItem> param) {
				return new ListCell<ComboItem>() {
					@Override
					protected void updateItem(ComboItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && ! empty) {
							setText(item.getText());
							setGraphic(item.getGraphic());
							setPrefHeight(item.getPrefHeight());
						} else {
							setText("");
							setGraphic(null);
						}
					}
				};
			}
		});
		toolButtons.add(saaCombo); // size controlled together with other tool buttons

		// Grid for the combo menu buttons, 3 columns x 2 rows
		final GridPane comboButtonGrid = new GridPane();
		// Pick and rotation share column 0, axes and antialiasing column 1, and lights sits alone
		// in column 2, row 1, leaving column 2, row 0 empty; the single ColumnConstraints centres
		// column 0 only.
		comboButtonGrid.setHgap(10);
		comboButtonGrid.setVgap(5);
		comboButtonGrid.setGridLinesVisible(false);

		comboButtonGrid.add(pickCombo, 0, 0);
		comboButtonGrid.add(rotCentCombo, 0, 1);
		comboButtonGrid.add(axesCombo, 1, 0);
		comboButtonGrid.add(saaCombo, 1, 1);
		comboButtonGrid.add(lightsCombo, 2, 1);
		ColumnConstraints lastCol = new ColumnConstraints();
		lastCol.setHalignment(HPos.CENTER);
		comboButtonGrid.getColumnConstraints().add(lastCol);

		// Red, bold running read time; readDurUpdateTimer puts it into readBox during a read and
		// resets it to 0.000 afterwards.
		readLabel = new Label(secFormat.format(0.0));
		readLabel.setStyle("-fx-font-weight: bold; ");

		readLabel.setTextFill(Color.RED);
		readLabel.setTextAlignment(TextAlignment.LEFT);

		readBox = new HBox();
		readBox.setSpacing(5);
		readBox.setAlignment(Pos.CENTER_LEFT);
		readBox.setPadding(new Insets(0, 0, 0, 10));
		// filled while a read process runs

		final HBox toolBarBox = new HBox();
		toolBarBox.setAlignment(Pos.CENTER_LEFT);
		toolBarBox.setSpacing(10);
		toolBarBox.getChildren().addAll(loadReloadButtonGrid, vpButtonGrid, comboButtonGrid, readBox);

		// Hidden 1 x 2 grid for menu button align
		final Button dummyL1 = new Button("ddd");
		dummyL1.getStyleClass().add("button-mb");
		dummyL1.setVisible(false);
		menuGridRight = new GridPane();
		menuGridRight.setHgap(0);
		menuGridRight.setVgap(5);
		menuGridRight.setGridLinesVisible(false);
		menuGridRight.add(dummyL1, 0, 1);

		ColumnConstraints menuRightCol = new ColumnConstraints();
		menuRightCol.setHalignment(HPos.CENTER);
		menuGridRight.getColumnConstraints().add(menuRightCol);

		final HBox menuRightBox = new HBox();
		menuRightBox.setAlignment(Pos.CENTER_RIGHT);
		menuRightBox.getChildren().add(menuGridRight);

		final BorderPane buttonPane = new BorderPane();
		buttonPane.setPadding(new Insets(0, 0, 10, 0));
		buttonPane.setLeft(toolBarBox);
		buttonPane.setRight(menuRightBox);


		//////////////////////////////////////////////////////////////////////////////
		//
		// From here the box is completed with a SubScene top child,
		// to be added to the split pane as 2nd item
		//
		//////////////////////////////////////////////////////////////////////////////

		// Apply css style if given
		if (cssUrlString != null) {
			buttonPane.getStylesheets().add(cssUrlString);
			buttonPane.getStyleClass().add("subroot");
		}

		// Created here, after all handlers that reference subScene3D; those handlers only run on
		// user action, when the field is already set.
		subScene3D = new ModelBrowserSubScene(this, SceneAntialiasing.BALANCED);

		// The tree is set up with the sub scene here and again with its scene tree root after
		// every import.
		sceneTree.setup(subScene3D);

		// Scene graph anheften
		BorderPane subPane = new BorderPane();
		subPane.setTop(buttonPane);
		subPane.setCenter(subScene3D.getSubScenePane());
		subPane.setPadding(new Insets(10, 10, 10, 10));
		// With picking on bounds off, clicks on empty areas of this pane are not taken by the pane
		// itself.
		subPane.setPickOnBounds(false);

		/////////////////////////////////////////////////////////////////////////////////////
		//
		// The split frame pane
		//
		/////////////////////////////////////////////////////////////////////////////////////

		frameSplitPane = new SplitPane();
		frameSplitPane.getItems().addAll(rootPane, subPane);
		// The browser side starts at 30 % of the width and keeps its pixel width when the window
		// resizes, because it is not resizable with the parent.
		frameSplitPane.setDividerPosition(0, 0.3);
		SplitPane.setResizableWithParent(rootPane, false);
		frameSplitPane.setPickOnBounds(false);

		// Move the menu button to the right side if the browser pane gets too small
		SplitPane.Divider divider = frameSplitPane.getDividers().get(0);
		divider.positionProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
				// min value depends on menu button width
				final double borderX = 10; // menubutton pane border
				// Example: a 100 px wide menu combo in a 1110 px split pane gives minPos = 110 /
				// 1110 ≈ 0.099; below that the combo moves to the tool bar side, and back again
				// once the divider returns above it.
				double minPos = (menuCombo.getWidth() + borderX)/frameSplitPane.getWidth();
				if (newValue.doubleValue() < minPos) {

					if (isMenuButtonBrowser) {
						isMenuButtonBrowser = false;
						// Add menu button to the right grid
						menuGridRight.add(menuCombo, 0, 0);

					}

				} else {
					if (! isMenuButtonBrowser) {
						isMenuButtonBrowser = true;
						// Add menu button back again
						menuGridLeft.add(menuCombo, 0, 0);

					}
				}

			}
		});

		// The glass pane is added after the split pane, so it lies on top in the stack pane and
		// covers the whole frame while enabled.
		pane.getChildren().addAll(frameSplitPane, glassPane);

	}


	//////////////////////////////////////////////////////////////////////////////
	//
	// Interaction methods
	//
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets this components to input disabled mode or enabled mode
	 *
	 * @param isInputDisabled
	 */
	private void consumeInputEvents(boolean isInputDisabled) {

		// Input events können mit disabled/enabled eines transparenten glass pane
		// gesteuert werden
		glassPane.setDisable(! isInputDisabled);
	}

	/**
	 * Call on the FX thread: it enables the glass pane and starts the read timer, which adds
	 * nodes, before the Loader thread starts. The Loader's result runnable or showException undoes
	 * both; there is no cancel path.
	 */
	void loadFile(URL url, ImporterType type) {

		consumeInputEvents(true);

		if (isReadDurUpdateTimer)
			readDurUpdateTimer.start();
		final Loader loader = new Loader(url, type);
		loader.start();
	}

	/**
	 * Background thread for one import: it builds nodes off the FX thread and posts every change
	 * to the visible UI through Platform.runLater. Each loadFile call creates a new Loader, while
	 * importer instances are shared between them.
	 */
	private final class Loader extends Thread {
		private final URL url;
		private final ImporterType importerType;

		private Loader(URL url, ImporterType importerType) {
			this.url = url;
			this.importerType = importerType;
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {

			// Example: file:/models/Car.X3DZ gives fileName Car.X3DZ and extension X3DZ, which
			// selects the X3D importer since comparisons ignore case; a name without a dot yields
			// the whole name as extension, matches no branch, and the runnable only prints that
			// nothing was imported.
			String filePath = url.toExternalForm();
			String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
			String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
			// The f-suffixed locals gather the results of whichever branch runs; any left null are
			// passed to the sub scene as null.
			ImporterType importerTypef = null;
			Node[] importsf = null;
			Map<Image, FilePath> imageFilePathsf = null;
			ModelBrowserVP[] vpsf = null;
			Node[] camLightsf = null;
			Viewpoint[] vps = null;

		
			// ==================================================
			if (extension.equalsIgnoreCase("3ds")) {

				// Each importer is created on first use and reused for later loads until
				// closeImporter drops it.
				if (tdsImporter == null) tdsImporter = new TdsModelImporter();
				try {
					tdsImporter.read(url);
					importsf = tdsImporter.getImport();
					imageFilePathsf = tdsImporter.getImageFilePaths();
					importerTypef = ImporterType.TDS;
				} catch (ImportException e) {
					// On failure the exception is reported on the FX thread and run ends here; the
					// finally block still marks the importer as used.
					showException(e, url);
					return;
				} finally {
					isTdsImporterUsed = true;
				}
			}
			// ==================================================
			else if (extension.equalsIgnoreCase("dae")
					|| extension.equalsIgnoreCase("zae")) {

				if (colImporter == null) colImporter = new ColModelImporter();
				try {
					colImporter.read(url);
					importsf = colImporter.getImport();
					imageFilePathsf = colImporter.getImageFilePaths();
					importerTypef = ImporterType.COL;
					// Cameras and lights from the file are passed on separately, and each file
					// viewpoint is wrapped one-to-one in a ModelBrowserVP.
					camLightsf = colImporter.getCamLights();
					// Viewpoints may be available in the dae file
					vps = colImporter.getViewpoints();
					if (vps != null) {
						vpsf = new ModelBrowserVP[vps.length];
						int i = 0;
						for (Viewpoint vp : vps) {
							vpsf[i++] = new ModelBrowserVP(vp);
						}
					}
				} catch (ImportException e) {
					showException(e, url);
					return;
				} finally {
					isColImporterUsed = true;
				}
			}
			// ==================================================
			else if (extension.equalsIgnoreCase("obj")) {

				if (objImporter == null) objImporter = new ObjModelImporter();
				try {
					objImporter.read(url);
					importsf = objImporter.getImport();
					imageFilePathsf = objImporter.getImageFilePaths();
					importerTypef = ImporterType.OBJ;
				} catch (ImportException e) {
					showException(e, url);
					return;
				} finally {
					isObjImporterUsed = true;
				}
			}
			// ==================================================
			else if (extension.equalsIgnoreCase("x3d")
					|| extension.equalsIgnoreCase("x3dz")) {

				if (x3dImporter == null) x3dImporter = new X3dModelImporter();
				try {
					x3dImporter.read(url);
					importsf = x3dImporter.getImport();
					imageFilePathsf = x3dImporter.getImageFilePaths();
					importerTypef = ImporterType.X3D;
					camLightsf = x3dImporter.getCamLights();
					// Viewpoints may be available in the x3d file
					vps = x3dImporter.getViewpoints();
					if (vps != null) {
						vpsf = new ModelBrowserVP[vps.length];
						int i = 0;
						for (Viewpoint vp : vps) {
							vpsf[i++] = new ModelBrowserVP(vp);
						}
					}
				} catch (ImportException e) {
					showException(e, url);
					return;
				} finally {
					isX3dImporterUsed = true;
				}
			}
			// ==================================================
			else if (extension.equalsIgnoreCase("stl")) {

				if (stlImporter == null) {
					stlImporter = new StlMeshImporter();
					// The crease angle is set only when an instance is created, so it is set again
					// after closeImporter forces a new instance.
					stlImporter.setCreaseAngle(28);
				}
				try {
					stlImporter.read(url);
					TriangleMesh meshf = stlImporter.getImport();
					// A null mesh leaves importsf null, which the result runnable treats as
					// nothing imported.
					if (meshf != null) {
						MeshView mv = new MeshView(meshf);
						mv.setMaterial(stlMaterial);

						importsf = new Node[] {mv};
						importerTypef = ImporterType.Stl;

					}
				} catch (ImportException e) {
					showException(e, url);
					return;
				} finally {
					isStlImporterUsed = true;
				}
			}
			// ==================================================
			else if (extension.equalsIgnoreCase("fxml")) {

				try {
					Object file = null;

					// The requested type decides how an .fxml file is read: FXML_IMPORTER uses the
					// model importer with image paths, cameras, lights and viewpoints, FXML_LOADER
					// uses the plain FXMLLoader, and any other type is rejected with an
					// ImportException.
					if (importerType == ImporterType.FXML_IMPORTER) {
						// Importer ausführen
						if (fxmlImporter == null) fxmlImporter = new FxmlModelImporter();
						try {
							fxmlImporter.read(url);
							file = fxmlImporter.getImport();
							if (file != null) {
								imageFilePathsf = fxmlImporter.getImageFilePaths();

								camLightsf = fxmlImporter.getCamLights();

								// Viewpoints may be available in the fxml file
								vps = fxmlImporter.getViewpoints();
								if (vps != null) {
									vpsf = new ModelBrowserVP[vps.length];
									int i = 0;
									for (Viewpoint vp : vps) {
										vpsf[i++] = new ModelBrowserVP(vp);
									}
								}

							}

						} catch (ImportException e) {
							showException(e, url);
							return;
						} finally {
							isFxmlImporterUsed = true;
						}

					} else if (importerType == ImporterType.FXML_LOADER) {
						// Lade Objekt mit FX Loader
						try {
							FXMLLoader loader = new FXMLLoader();
							loader.setLocation(url);
							file = loader.load();
						} catch (Exception e) {
							// Loader failures are wrapped in an ImportException with the cause
							// kept, so the outer catch reports them like importer failures.
							throw new ImportException("FXMLLoader : load() failed due to = \n  " + e.getMessage(), e);
						}
					} else {
						throw new ImportException("fxmlType = " + importerType);
					}

					// A null root is an error on both paths, with a message naming the one that
					// produced it.
					if (file == null) {
						if (importerType == ImporterType.FXML_IMPORTER) {
							throw new ImportException("FxmlModelImorterJFX : getImport() returned null !");
						} else {
							throw new ImportException("FXMLLoader : load() returned null !");
						}
					}

					importerTypef = importerType;
					if (file instanceof Group) {
						importsf = new Node[] {(Group)file};
						// Collect cameras and lights of the loaded scene graph
						if (importerType == ImporterType.FXML_LOADER) {
							ArrayList<Node> camLights = new ArrayList<Node>();
							extractCamLights((Group)file, camLights);

							ArrayList<Camera> cams = new ArrayList<Camera>();
							if (! camLights.isEmpty()) {
								camLightsf = new Node[camLights.size()];
								int i = 0;
								for (Node n : camLights) {
									camLightsf[i++] = n;
									// Liste mit vp camera erzeugen
									if (n instanceof Camera) {
										cams.add((Camera)n);
									}
								}
							}
							// vp liste erstellen
							int size = cams.size();
							// Example: a Group holding a PointLight and two cameras yields three
							// camLightsf entries and two viewpoints, each using its camera's
							// accumulated transform.
							if (size > 0) {
								vpsf = new ModelBrowserVP[size];
								// Viewpoint transform from the camera and its parents
								for (int i=0; i<size; i++) {
									Camera c = cams.get(i);

									vpsf[i] = new ModelBrowserVP(c, createVpTransform(c));
								}

							}
						}


					} else if (file instanceof Shape3D) {
						// Shape3D and Mesh roots are accepted too, a Mesh being wrapped in a
						// MeshView without material; neither brings cameras, lights or viewpoints.
						importsf = new Node[] {(Shape3D)file};

					} else if (file instanceof Mesh) {
						MeshView mv = new MeshView((Mesh)file);

						importsf = new Node[] {mv};
					} else {
						throw new ImportException("FXML root node isn't supported by ModelBrowserJFX = " +
									"\n\n" + file);
					}

				} catch (Exception e) {
					showException(e, url);
					return;
				}

			}
			// Sort the viewpoints
			if (vpsf != null && vpsf.length > 0)
				Arrays.sort(vpsf, new ModelBrowserVP.CompVP());

			// Effectively final copies for the runnable; the viewpoints were sorted with
			// ModelBrowserVP.CompVP just above, so the combo lists them in that order.
			final Node[] finalImports = importsf;
			final ImporterType finalImportType = importerTypef;
			final Map<Image, FilePath> finalImagePathMap = imageFilePathsf;
			final ModelBrowserVP[] finalVps = vpsf;
			final Node[] finalCamLights = camLightsf;

			// Task in FX App Thread
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// Runs on the FX thread; the timer is stopped first, so the shown duration
					// excludes building the scene graph.
					if (isReadDurUpdateTimer)
						readDurUpdateTimer.stop();
					if (finalImports != null && finalImports.length > 0) {
						try {

							// Type, image map and viewpoints are handed over before the nodes
							// themselves are imported.
							subScene3D.setImporterType(finalImportType);

							subScene3D.setImagePathMap(finalImagePathMap);

							subScene3D.setViewpoints(finalVps);

							subScene3D.importNodes(finalImports, url, fileName, finalCamLights, importText , true);

							// Scene tree für neue root
							sceneTree.setup(subScene3D.getSceneTreeRoot());

							// fxml export is disabled for files loaded by the FXMLLoader
							if (saveItemFXML.isDisable() != (finalImportType == ImporterType.FXML_LOADER)) {
								saveItemFXML.setDisable(! saveItemFXML.isDisable());
								menuCombo.getItems().set(2, saveItemFXML);
							}

							setViewpointMenuButton(finalVps);
						} catch (Exception e) {
							// A failure while installing the result shows the dialog but still
							// falls through to release input below.
							showExceptionDialog(e, url.toExternalForm());
						}
					} else {
						// Nothing to show: only a console message, and input is released below as
						// on success.
						if (finalImports == null) {
							System.out.println("(importsf == null)");
						} else {
							System.out.println("importsf.length = " + finalImports.length);
						}
					}
					consumeInputEvents(false);

			   } // end runnable class
			}); // end run later call

		}

	} // end nested class



	/**
	 * Creates the viewpoint menu button items
	 *
	 * @param vps
	 */
	@SuppressWarnings("serial")
	private void setViewpointMenuButton(ModelBrowserVP[] vps) {

		// Rebuilds the list as prompt, the given viewpoints in order, a separator only when there
		// was at least one, then the isometric and rotation center items; null or empty input
		// leaves just the prompt and the two common items.
		vpCombo.getItems().clear();
		vpCombo.getItems().add(vpPromptItem);

		if (vps != null) {
			if (vps.length > 0) {
				for (ModelBrowserVP vp : vps) {

					final ModelBrowserVP vpf = vp;
					// Each item captures its own ModelBrowserVP, so picking it sets exactly that
					// viewpoint.
					ComboItem vpItem = new VPItem(vpf) {
						@Override
						void handle() {
							subScene3D.setViewpoint(vpf);
						}
					};
					vpCombo.getItems().add(vpItem);
				}
				vpCombo.getItems().add(new SeparatorItem());
			}
		}
		vpCombo.getItems().addAll(vpIsoItem, vpRotCenterItem);
		vpCombo.setValue(vpPromptItem); // reset
	}

///////////////////////////////////////////////////////////
///
/// importers
///
///////////////////////////////////////////////////////////

	private void clearImporter() {
		// Clears only importers flagged as used and resets their flags, keeping the instances for
		// reuse; System.gc only asks the JVM to collect.
		if (isColImporterUsed && colImporter != null) {
			colImporter.clear();
			isColImporterUsed = false;
		}
		if (isFxmlImporterUsed && fxmlImporter != null) {
			fxmlImporter.clear();
			isFxmlImporterUsed = false;
		}
		if (isObjImporterUsed && objImporter != null) {
			objImporter.clear();
			isObjImporterUsed = false;
		}
		if (isStlImporterUsed && stlImporter != null) {
			stlImporter.clear();
			isStlImporterUsed = false;
		}
		if (isTdsImporterUsed && tdsImporter != null) {
			tdsImporter.clear();
			isTdsImporterUsed = false;
		}
		if (isX3dImporterUsed && x3dImporter != null) {
			x3dImporter.clear();
			isX3dImporterUsed = false;
		}
		System.gc(); // force a gc run
	}


	private void closeImporter() {
		// Unlike clearImporter, every existing instance is closed whether used or not, and the
		// field is nulled so the Loader creates a fresh one on the next read.
		if (colImporter != null) {
			colImporter.close();
			colImporter = null; // new instnace will be created
			isColImporterUsed = false;
		}
		if (fxmlImporter != null) {
			fxmlImporter.close();
			fxmlImporter = null; // new instnace will be created
			isFxmlImporterUsed = false;
		}
		if (objImporter != null) {
			objImporter.close();
			objImporter = null; // new instnace will be created
			isObjImporterUsed = false;
		}
		if (stlImporter != null) {
			stlImporter.close();
			stlImporter = null; // new instnace will be created
			isStlImporterUsed = false;
		}
		if (tdsImporter != null) {
			tdsImporter.close();
			tdsImporter = null; // new instnace will be created
			isTdsImporterUsed = false;
		}
		if (x3dImporter != null) {
			x3dImporter.close();
			x3dImporter = null; // new instnace will be created
			isX3dImporterUsed = false;
		}
		System.gc(); // force a gc run
	}



///////////////////////////////////////////////////////////
///
/// exit
///
///////////////////////////////////////////////////////////

	void exit() {
		// Closes every importer that was created, used or not, then ends the JVM with status 0
		// without going through Platform.exit.
		if (colImporter != null) {
			colImporter.close();
		}
		if (fxmlImporter != null) {
			fxmlImporter.close();
		}
		if (objImporter != null) {
			objImporter.close();
		}
		if (stlImporter != null) {
			stlImporter.close();
		}
		if (tdsImporter != null) {
			tdsImporter.close();
		}
		if (x3dImporter != null) {
			x3dImporter.close();
		}
		System.exit(0);
	}

	///////////////////////////////////////////////////////////
	///
	/// show exception
	///
	///////////////////////////////////////////////////////////

			private void showException(final Exception e, final URL url) {
				// UI calls in the FX application thread
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Callable from the Loader thread: the body runs later on the FX thread
						// and ends a failed load the way the result runnable ends a good one,
						// stopping the timer and releasing input right after the dialog opens.
						if (isReadDurUpdateTimer)
							readDurUpdateTimer.stop();
						showExceptionDialog(e, url.toExternalForm());
						consumeInputEvents(false);
					}
				});
			}



	///////////////////////////////////////////////////////////
	///
	/// Nicht von außen genutzte Methoden
	///
	///////////////////////////////////////////////////////////

		private void extractCamLights(Group group, ArrayList<Node> camLights) {
			// Depth-first over Group children only: lights and cameras are added in child order,
			// nested Groups are searched recursively, and any other node, including a non-Group
			// parent and whatever it contains, is skipped.
			for (Node child : group.getChildren()) {
				if (child instanceof Group) {
					extractCamLights((Group)child, camLights);
				} else if (child instanceof LightBase) {
					camLights.add(child);
				} else if (child instanceof Camera) {
					camLights.add(child);
				}
			}
		}

		/**
		 * Opens a dialog showing the exception of a failed import
		 *
		 * @param e the exception
		 * @param filePath the file which failed to import
		 */
		private void showExceptionDialog(Exception e, String filePath) {

			// Modal utility window listing the file, the message and the stack trace, with buttons
			// to copy that same text to the clipboard or to close.
			final Stage dialogWindow = new Stage(StageStyle.UTILITY);
			dialogWindow.initModality(Modality.APPLICATION_MODAL);
			dialogWindow.setTitle("Exception");

			final StringBuilder sb = new StringBuilder();
			sb.append("Import failed for file :\n");
			sb.append("          \n");
			sb.append(filePath + '\n');
			sb.append("          \n");
			sb.append(e.getMessage() + '\n');
			sb.append("          \n");

			int count = 6;
			int maxLen = 0;

			// Each stack frame goes on its own line; maxLen tracks the longest frame text.
			final StackTraceElement[] ste = e.getStackTrace();
			if (ste != null) {
				@SuppressWarnings("unused")
				int len = 0;
				String s = null;
				for (StackTraceElement ste0 : ste) {
					s = ste0.toString();
					len = s.length();
					if (len > maxLen)
						maxLen = len;
					count++;
					sb.append(s + '\n');
				}
			}
			final String text = new String(sb);

			final Text textPane = new Text();
			textPane.setText(text);

			final Button copyButton = new Button("  Copy  ");
			copyButton.setTooltip(new Tooltip("Copy exception to system clipboard"));
			copyButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Clipboard cp = Clipboard.getSystemClipboard();
					ClipboardContent cc = new ClipboardContent();
					cc.putString(text);
					cp.setContent(cc);
				}
			});

			final Button closeButton = new Button("  Close  ");
			closeButton.setTooltip(new Tooltip("Close this dialog"));
			closeButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					dialogWindow.close();
				}
			});

			final HBox buttonPane = new HBox();
			buttonPane.setSpacing(20);
			buttonPane.setAlignment(Pos.CENTER);
			buttonPane.setPadding(new Insets(10, 0, 0, 0));
			buttonPane.getChildren().addAll(copyButton, closeButton);

			final BorderPane closePane = new BorderPane();
			closePane.setPadding(new Insets(0, 0, 10, 0));
			final ScrollPane scrollPane = new ScrollPane(textPane);
			scrollPane.setPadding(new Insets(10, 10, 0, 10));
			closePane.setCenter(scrollPane);
			closePane.setBottom(buttonPane);

			// Text größe nutzen für width
			Bounds textBounds = textPane.getBoundsInLocal();

			// The Text is measured before it is in a scene, so its size comes from its own font
			// and content; the pane is 60 px wider and 80 px taller, so a 500 x 300 text gives a
			// 560 x 380 preferred size.
			closePane.setPrefSize(textBounds.getWidth() + 60, textBounds.getHeight() + 80);

			dialogWindow.setScene(new Scene(closePane));
			dialogWindow.sizeToScene();
			dialogWindow.show();
		}

		/**
		 * Same layout as the exception dialog, filled with the string form of
		 * SystemProperties.getSystemProps(); width is the text width plus 120 and height is fixed
		 * at 800 px.
		 */
		private void showSystemInfoDialog() {

			final Stage dialogWindow = new Stage(StageStyle.UTILITY);
			dialogWindow.initModality(Modality.APPLICATION_MODAL);
			dialogWindow.setTitle("System");

			final String text = new SystemProperties().getSystemProps().toString();

			final Text textPane = new Text();
			textPane.setText(text);

			final Button copyButton = new Button("  Copy  ");
			copyButton.setTooltip(new Tooltip("Copy information to system clipboard"));
			copyButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Clipboard cp = Clipboard.getSystemClipboard();
					ClipboardContent cc = new ClipboardContent();
					cc.putString(text);
					cp.setContent(cc);
				}
			});

			final Button closeButton = new Button("  Close  ");
			closeButton.setTooltip(new Tooltip("Close this dialog"));
			closeButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					dialogWindow.close();
				}
			});

			final HBox buttonPane = new HBox();
			buttonPane.setSpacing(20);
			buttonPane.setAlignment(Pos.CENTER);
			buttonPane.setPadding(new Insets(10, 0, 0, 0));
			buttonPane.getChildren().addAll(copyButton, closeButton);

			final BorderPane closePane = new BorderPane();
			closePane.setPadding(new Insets(0, 0, 10, 0));
			final ScrollPane scrollPane = new ScrollPane(textPane);
			scrollPane.setPadding(new Insets(10, 10, 0, 10));
			closePane.setCenter(scrollPane);
			closePane.setBottom(buttonPane);

			// Text größe nutzen für width
			double width0 = textPane.getBoundsInLocal().getWidth();

			closePane.setPrefSize(width0 + 120, 800);

			dialogWindow.setScene(new Scene(closePane));
			dialogWindow.sizeToScene();
			dialogWindow.show();
		}

		///////////////////////////////////////////////////////////
		///
		/// show help
		///
		///////////////////////////////////////////////////////////

			private void showHelpDialog() {

				// Loads the bundled help page into a WebView shown in a non-modal, resizable 900 x
				// 800 window, so the browser stays usable while help is open.
				final WebView helpView = new WebView();
				helpView.getEngine().load(getClass().getResource("resources/modelBrowserHelp.html").toExternalForm());

				final Stage dialogWindow = new Stage(StageStyle.UTILITY);
				dialogWindow.initModality(Modality.NONE);
				dialogWindow.setResizable(true);
				dialogWindow.setTitle("Help");

				final Button closeButton = new Button("  Close  ");
				closeButton.setTooltip(new Tooltip("Close this dialog"));
				closeButton.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						dialogWindow.close();
					}
				});

				final HBox buttonPane = new HBox();
				buttonPane.setSpacing(0);
				buttonPane.setAlignment(Pos.CENTER);
				buttonPane.setPadding(new Insets(10, 0, 0, 0));
				buttonPane.getChildren().add(closeButton);

				final BorderPane closePane = new BorderPane();
				closePane.setPadding(new Insets(15, 10, 10, 10));
				closePane.setCenter(helpView);
				closePane.setBottom(buttonPane);

				closePane.setPrefSize(900, 800);

				dialogWindow.setScene(new Scene(closePane));
				dialogWindow.sizeToScene();
				dialogWindow.show();

				// Focus is requested after show, so the keyboard operates the Close button first.
				closeButton.requestFocus();
			}

		///////////////////////////////////////////////////////////
		///
		/// show about
		///
		///////////////////////////////////////////////////////////

			private void showAboutDialog() {

				// Modal window with a header text above a scrollable license text; its preferred
				// size is the header width plus 120 and twice the header height.
				final Stage dialogWindow = new Stage(StageStyle.UTILITY);
				dialogWindow.initModality(Modality.APPLICATION_MODAL);
				dialogWindow.setResizable(true);
				dialogWindow.setTitle("About");

				final StringBuilder sb = new StringBuilder();
				sb.append("ModelBrowserJFX 0.4.1\n\n");
				sb.append("3dsModelImporterJFX 0.7\n");
				sb.append("ColModelImporterJFX 0.6\n");
				sb.append("FxmlModelImporterJFX 0.5\n");
				sb.append("ObjModelImporterJFX 0.8\n");
				sb.append("StlMeshImporterJFX 0.7\n");
				sb.append("X3dModelImporterJFX 0.4\n\n");
				sb.append("Copyright (c) 2013-2014 Jane Doe, Sample Vendor. All rights reserved.\n\n"
						+ "Sample Vendor\nJane Doe \nSample Street 1 \n00000 Sampletown \n"
						+ "Sample Country / Sample Region\nRegister court Sampletown HRA 00000\n\n"
						+ "www.vendor.example - www.vendor-info.example\n\n");
				sb.append("License Agreement\n");
				String text = new String(sb);

				final Text aboutText = new Text();
				aboutText.setFill(Color.DARKCYAN);
				aboutText.setFontSmoothingType(FontSmoothingType.LCD);
				aboutText.setText(text);

				// The builder is reused for the license text after the header string has been
				// taken from it.
				sb.setLength(0);
				sb.append("By installing, copying, or otherwise using the Program, you agree to be bound by\n");
				sb.append("the terms of this Agreement. If you do not agree to the terms of this Agreement,\n");
				sb.append("do not install or use the Program.\n\n");
				sb.append("The copyright holder grants to you a non-exclusive, perpetual, irrevocable, and\n");
				sb.append("worldwide right to use the Program. It is provided to you free of charge for\n");
				sb.append("academic, commercial, and personal use.\n\n");
				sb.append("You may not remove any copyright, license, or other proprietary notice from the\n");
				sb.append("Program.\n\n");
				sb.append("No parts of the Program may be reproduced in part or in whole. You may not\n");
				sb.append("reverse engineer, decompile, or disassemble the Program or prepare derivative\n");
				sb.append("works of it.\n\n");
				sb.append("THIS PROGRAM IS PROVIDED \"AS IS\", WITHOUT WARRANTIES OR CONDITIONS OF\n");
				sb.append("ANY KIND, EIHTER EXPRESS OR IMPLIED, INCLUDING, WITHOUT LIMITATION, ANY\n");
				sb.append("WARRANTIES OR CONDITIONS OF TITLE, NON-INFRINGEMENT, MERCHANTABILITY,\n");
				sb.append("OR FITNESS FOR A PARTICULAR PURPOSE. YOU ARE SOLELY RESPONSIBLE FOR\n");
				sb.append("DETERMINING THE APPROPRIATENESS OF USING THE PROGRAM AND ASSUME ANY\n");
				sb.append("RISKS ASSOCIATED WITH YOUR EXERCISE OF PERMISSIONS UNDER THIS LICENSE.\n\n");
				sb.append("IN NO EVENT AND UNDER NO LEGAL THEORY, WHETHER IN TORT, CONTRACT, OR\n");
				sb.append("OTHERWISE, UNLESS REQUIRED BY APPLICABLE LAW OR AGREED TO IN WRITING,\n");
				sb.append("SHALL THE COPYRIGHT HOLDER BE LIABLE TO YOU FOR DAMAGES, INCLUDING ANY\n");
				sb.append("DIRECT, INDIRECT, SPECIAL, INCIDENTAL, OR CONSEQUENTIAL DAMAGES OF ANY\n");
				sb.append("CHARACTER ARISING AS A RESULT OF THIS LICENSE OR OUT THE USE OR INABILITY\n");
				sb.append("TO USE THE PROGRAM, EVEN IF THE COPYRIGHT HOLDER HAS BEEN ADVISED OF\n");
				sb.append("THE POSSIBILITY OF SUCH DAMAGES.");
				text = new String(sb);

				final Text licenseText = new Text();
				licenseText.setFontSmoothingType(FontSmoothingType.LCD);
				licenseText.setText(text);

				final Button closeButton = new Button("  Close  ");
				closeButton.setTooltip(new Tooltip("Close this dialog"));
				closeButton.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						dialogWindow.close();
					}
				});

				final HBox buttonPane = new HBox();
				buttonPane.setSpacing(0);
				buttonPane.setAlignment(Pos.CENTER);
				buttonPane.setPadding(new Insets(10, 0, 0, 0));
				buttonPane.getChildren().add(closeButton);

				final BorderPane closePane = new BorderPane();
				closePane.setPadding(new Insets(15, 10, 10, 10));

				final ScrollPane scrollPane = new ScrollPane(licenseText);
				scrollPane.setPadding(new Insets(10, 10, 10, 10));

				closePane.setTop(aboutText);
				closePane.setCenter(scrollPane);
				closePane.setBottom(buttonPane);

				// Text größe nutzen für width
				Bounds textBounds = aboutText.getBoundsInLocal();
				closePane.setPrefSize(textBounds.getWidth() + 120, textBounds.getHeight() * 2);

				dialogWindow.setScene(new Scene(closePane));
				dialogWindow.sizeToScene();

				dialogWindow.show();

				closeButton.requestFocus();
			}


		/**
		 * Builds a camera's transform from its ancestor chain: ancestors are collected bottom-up,
		 * their transforms appended top-down, and the camera's own transforms last. Example: a
		 * parent Group translated by (0, 0, -100) and a camera rotated 30 degrees about Y give
		 * translate · rotate, the rotated camera placed at z = -100.
		 */
		private Affine createVpTransform(Camera cam) {
			Affine tx = new Affine();
			// Each ancestor is cast to Group, so the walk expects a chain of Groups ending at the
			// node whose parent is null.
			Group gp = (Group)cam.getParent();  // parents up to the top level group
			if (gp != null) {
				// top down list erzeugen
				ArrayList<Group> parents = new ArrayList<Group>();
				while (gp != null) {
					parents.add(gp);
					gp = (Group)gp.getParent();
				}
				int size = parents.size();
				// Iterating from the end starts at the outermost Group, matching the order in
				// which JavaFX applies parent transforms before child ones.
				for (int j=size-1; j>=0; j--) {
					Group g = parents.get(j);
					ObservableList<Transform> ts = g.getTransforms();
					if (ts != null && ts.size() > 0) {
						for (Transform t : ts) {
							tx.append(t);
						}
					}
				}
			}
			ObservableList<Transform> ts = cam.getTransforms();
			if (ts != null && ts.size() > 0) {
				for (Transform t : ts) {
					tx.append(t);
				}
			}
			return tx;
		}


///////////////////////////////////////////////////////////////////////////
///
/// other usage
///
///////////////////////////////////////////////////////////////////////////

	// Collects the files of a directory
	private static final class ChildrenVisitor extends SimpleFileVisitor<Path> {
		/**
		 * With maxDepth 1, Files.walkFileTree passes every direct entry of the start directory,
		 * subdirectories included, to visitFile, so this list holds each direct child path once.
		 */
		private final ArrayList<Path> fileList = new ArrayList<Path>();

		private ArrayList<Path> getChildren() {
			return fileList;
		}

		/**
		 * Compares with Path.equals, which matches paths as built, not the files they name on
		 * disk.
		 */
		private boolean contains(Path path) {
			return fileList.contains(path);
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
			FileVisitResult result = null;
			try {
				result = super.preVisitDirectory(dir, attrs);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Each override wraps the SimpleFileVisitor default; visitFile also records the path after
		 * the default returned.
		 */
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
			FileVisitResult result = null;
			try {
				result = super.visitFile(file, attrs);
				fileList.add(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
			FileVisitResult result = null;
			try {
				result = super.postVisitDirectory(dir, exc);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) {
			// The superclass rethrows the failure; here it is printed instead of propagating out
			// of the walk.
			FileVisitResult result = null;
			try {
				result = super.visitFileFailed(file, exc);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Combo item bound to a ModelBrowserVP; the list text is the viewpoint's name, and each
	 * subclass decides in handle which viewpoint to set.
	 */
	private abstract class VPItem extends ComboItem {
		private final ModelBrowserVP vp;

		private VPItem(ModelBrowserVP vp) {
			super(vp.getName(), null);
			this.vp = vp;
		}

		ModelBrowserVP getVP() {
			return vp;
		}
	}

	/**
	 * Disabled 7 px row with a Separator as graphic and no text; getOpacity is overridden to 1.0
	 * so the line stays fully visible although the item is disabled.
	 */
	final class SeparatorItem extends ComboItem {
		private SeparatorItem() {
			super(null, new Separator());
			isDisabled = true;
		}

		@Override
		void handle() {
			// do nothing
		}

		@Override
		double getPrefHeight() {
			return 7.0;
		}

		@Override
		double getOpacity() {
			return 1.0;
		}
	}

	/**
	 * A preferred height of 0 collapses its row in the drop-down, while toString still supplies
	 * the text shown on the closed combo.
	 */
	final class PromptItem extends ComboItem {
		private PromptItem(String text) {
			super(text, null);
		}

		@Override
		void handle() {
			// do nothing
		}

		@Override
		double getPrefHeight() {
			return 0.0;
		}
	}


	/**
	 * Plain data behind every combo entry: text, optional graphic and a disabled flag read by the
	 * cell factories, plus the action run when the entry is picked. It is not observable, so a
	 * changed flag only shows once its cell is updated.
	 */
	@SuppressWarnings({ "rawtypes" })
	private abstract class ComboItem {

		private final String text;
		private final Node graphic;

		// Package-visible so SeparatorItem can disable itself directly in its constructor.
		boolean isDisabled = false;

		ComboItem(String text, Node graphic) {
			this.text = text;
			this.graphic = graphic;
		}

		abstract void handle();

		private Node getGraphic() {
			return graphic;
		}

		private String getText() {
			return text;
		}

		// Defaults to the cellHeight computed in initScene, which is 0 until then.
		double getPrefHeight() {
			// preferred cell height
			return cellHeight;
		}

		private void setDisable(boolean isDisabled) {
			this.isDisabled = isDisabled;
		}

		private boolean isDisable() {
			return isDisabled;
		}

		// Disabled items draw at 40 % opacity where a cell factory applies it, which only the
		// application menu does.
		double getOpacity() {
			if (isDisabled) {
				return 0.4;
			} else {
				return 1.0;
			}
		}

		// The closed ComboBox shows this text for the selected value, which is how the prompt text
		// appears on it.
		@Override
		public String toString() {
			return text;
		}
	}

}
