/*
 * Builds a JavaFX file browser pane that lists directories and 3D model files and passes a picked
 * file to ModelBrowserFrame.loadFile. A directory tree on the left and a sortable table on the
 * right share one lazily loaded model of PathItem nodes. Each node lists its directory at depth
 * one through Files.walkFileTree on first request and caches the result until resetFirstTime drops
 * it. Picking a directory in the tree, clicking or pressing Enter on a table row, the Root and Up
 * buttons and the path combo box all update the table content, the path combo box, isRootDirs and
 * currBrowserTableParent together. A filter combo box sets selFileType and selImporterType, and
 * changing it drops the cached listings so the current table is re-listed with the new file type.
 */
package com.interactivemesh.jfx.modelbrowser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.FileStore;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;

public class ModelBrowserFileChooser {

    /**
     * selFileType decides which files PathItem.getChildren lists; selImporterType only decides
     * whether a table pick goes to loadFile as FXML_LOADER or FXML_IMPORTER. Both start values
     * match entry 2 of the filter combo box, which is selected before its listener is attached.
     */
    private FileType selFileType = FileType.ALL3D;
    private ImporterType selImporterType = ImporterType.ALL3D;

    private BorderPane fileSystemPane = null;
    private SplitPane fileSystemSplitPane = null;

    private BorderPane tableViewPane = null;
    private BorderPane treeViewPane = null;

    private TreeView< PathItem > treeView = null;
    private TableView< PathItem > tableView = null;
    private TableColumn< PathItem, PathItem > fileSizeCol = null;

    /**
     * One shared instance sorts the root items and every loaded listing: directories before files,
     * each group by case-insensitive name.
     */
    private final PathItemNameComparator pathItemNameComparator = new PathItemNameComparator();

    /**
     * The top-level items, shown in the table while isRootDirs is true; refreshTreeAndTable starts
     * its recursive reset from them.
     */
    private final ObservableList< PathItem > rootPathItems;
    /**
     * Children of the hidden tree root, filled once in the constructor; the hidden root never
     * reloads, so this list is only changed here.
     */
    private final ObservableList< TreeItem< PathItem > > treeRootChildren;

    private Button splitButton = null;

    private Button topDirButton = null;
    private Button upDirButton = null;

    private ComboBox< PathItem > pathComboBox = null;
    /**
     * True while the table shows rootPathItems. In that state currBrowserTableParent is not read
     * by refreshTreeAndTable.
     */
    private boolean isRootDirs = false;
    /**
     * The directory whose listing the table shows when isRootDirs is false; set by
     * pathItemSelected, the Up button and the path combo listener.
     */
    private PathItem currBrowserTableParent = null;

    private ComboBox< TableTreeFilter > filterComboBox = null;

    /**
     * Read by the PathItem constructor to name root items, so it must be set before any root
     * PathItem is built.
     */
    private boolean isSingleRootDropped = false;

    // PrefWidth of table columns
    private double colNameWidth = 200.0;
    private double colSizeWidth = 65.0;
    private double colDateWidth = 79.0;

    /**
     * Formats the rounded kilobyte counts with the default locale's grouping; in an English locale
     * 12345 shows as "12,345".
     */
    private static final NumberFormat numFormatSizeKB;
    static {
        numFormatSizeKB = NumberFormat.getIntegerInstance();
        numFormatSizeKB.setGroupingUsed(true);
    }

    private final ModelBrowserFrame browserFrame;

    ModelBrowserFileChooser( ModelBrowserFrame browserFrame ) {
        this.browserFrame = browserFrame;

        // Count the visible root directories, stop after the second one.
        //
        Iterable< Path > rootDirs = browserFrame.defaultFileSystem.getRootDirectories();

        // dirCount counts visible root directories and the loop stops once it passes 1, so only
        // the cases zero, one or more than one matter; rootAsDir keeps the first one found.
        int dirCount = 0;
        Path rootAsDir = null;
        for ( Path dirPath : rootDirs ) {
            try {
                // A root that is null, hidden or whose hidden check throws IOException is skipped
                // and not counted.
                if ( dirPath == null )
                    continue;

                if ( Files.isHidden( dirPath ) )
                    continue;

                // NOFOLLOW_LINKS keeps a root that is a symbolic link from counting as a
                // directory.
                if ( Files.isDirectory( dirPath, LinkOption.NOFOLLOW_LINKS ) ) {
                    switch ( ++dirCount ) {
                    case 1:
                        // If there exists just one root directory, it is dropped and its subdirectories become the roots.
                        // If there exist more root directories, each root gets a PathItem.
                        //
                        rootAsDir = dirPath;
                        break;
                    default:
                        break; // More than one root directory, stop here.
                    }
                }
            } catch ( IOException e ) {
            }

            // Checked after each entry so the scan of roots stops as soon as a second directory is
            // seen.
            if ( dirCount > 1 )
                break;
        } // End For

        // Decide about roots content: a single root directory or several root directories.
        rootPathItems = FXCollections.observableArrayList();

        ChildrenVisitor fileVisitor;
        ArrayList< Path > children;
        // With exactly one root, such as "/", its visible subdirectories become the roots. With
        // zero or several, the else branch adds every visible root without a directory check.
        if ( dirCount == 1 ) {
            // Set before the PathItems below are built, so their names come from the file name and
            // not from the file store.
            isSingleRootDropped = true;
            // With a maximum depth of 1, Files.walkFileTree reports every entry of the root
            // through visitFile, directories included, which is what ChildrenVisitor collects.
            fileVisitor = new ChildrenVisitor();
            try {
                // Get the content of the only root directory, as folders
                //
                Files.walkFileTree( rootAsDir, EnumSet.noneOf( FileVisitOption.class ), 1, fileVisitor );
            } catch ( IOException e ) {}

            children = fileVisitor.getChildren();

            if ( children != null && children.size() > 0 ) {
                boolean isDirectory;
                for ( Path p : children ) {
                    try {
                        if ( p == null )
                            continue;

                        if ( Files.isHidden( p ) )
                            continue;

                        // Files and symbolic links are dropped here; only real directories become
                        // roots.
                        isDirectory = Files.isDirectory( p, LinkOption.NOFOLLOW_LINKS );
                        // A null parent makes each item a root PathItem: isLeaf is false and no
                        // directory check is made on it.
                        if ( isDirectory )
                            rootPathItems.add( new PathItem( p, null ) );
                    } catch ( IOException e ) {}
                }
            }
        } else {
            // Several root directories, each visible one becomes a root.
            for ( Path p : rootDirs ) {
                try {
                    if ( p == null )
                        continue;

                    if ( Files.isHidden( p ) )
                        continue;

                    // Each visible root gets its own item, named in the PathItem constructor by
                    // its file store string when one is available.
                    rootPathItems.add( new PathItem( p, null ) );
                } catch ( IOException e ) {}
            }
        }

        // Sorted once here; the root list is never re-read, even on refresh.
        FXCollections.sort( rootPathItems, pathItemNameComparator );

        // A null value makes this the tree's hidden root: isRoot is true, so its getChildren never
        // replaces the children added below, and setShowRoot(false) hides it.
        PathTreeItem pathTreeItem = new PathTreeItem( null );
        pathTreeItem.setExpanded( true );
        treeRootChildren = pathTreeItem.getChildren();
        for ( PathItem p : rootPathItems ) {
            PathTreeItem item = new PathTreeItem( p );
            // hasDirChildren walks each root once now, so the tree shows an expand arrow only for
            // roots with visible subdirectories.
            item.hasDirChildren = p.hasDirChildren();
            treeRootChildren.add( item );
        }

        // The table pane calls setBrowserTable(rootPathItems), so it needs the filled root list;
        // the split pane then needs both panes built.
        createTableViewPane();
        createTreeViewPane( pathTreeItem );

        fileSystemSplitPane = new SplitPane();
        fileSystemSplitPane.getItems().addAll( treeViewPane, tableViewPane );
        // The tree starts at 30 percent of the split width.
        fileSystemSplitPane.setDividerPosition( 0, 0.3 );
        // With the tree pane not resizing with its parent, width gained or lost on resize goes to
        // the table pane.
        SplitPane.setResizableWithParent( treeViewPane, false );

        fileSystemPane = new BorderPane();
        fileSystemPane.setPrefSize( 300, 800 );
        fileSystemPane.setMinSize( 0, 0 );
        fileSystemPane.setCenter( fileSystemSplitPane );

        // Must run after fileSystemPane exists, because it places the filter panel at that pane's
        // bottom.
        createFilterSelectionPane();

    }  // Constructor

    /**
     * Re-applies the size column width and pins the height of the five header and filter controls
     * to ModelBrowserFrame.buttonHeight.
     */
    void initScene() {
        fileSizeCol.setPrefWidth( colSizeWidth );

        setButtonHeight( pathComboBox );
        setButtonHeight( topDirButton );
        setButtonHeight( upDirButton );
        setButtonHeight( filterComboBox );
        setButtonHeight( splitButton );
    }

    /**
     * Setting min, pref and max to the same value fixes the height; the button cells of both combo
     * boxes call this again on each update of their shown value.
     */
    private void setButtonHeight( Control button ) {
        button.setMinHeight( ModelBrowserFrame.buttonHeight );
        button.setPrefHeight( ModelBrowserFrame.buttonHeight );
        button.setMaxHeight( ModelBrowserFrame.buttonHeight );
    }

    Pane getFileSystemPane() {
        return fileSystemPane;
    }

    // Apply for all roots.
    void expandRoots( boolean expand ) {
        // For tree items isLeaf means no visible subdirectories, so those are skipped. Each visit
        // calls getChildren, which lists a directory on first access, so expanding all roots lists
        // every directory below them; children are set before their parent.
        for ( TreeItem< PathItem > pathItem : treeRootChildren ) {
            if ( !pathItem.isLeaf() ) {
                expandGroup( pathItem, expand );
                pathItem.setExpanded( expand );
            }
        }
    }

    // Apply for selected root. A Root group.
    void expandSelectedGroup( boolean expand ) {
        // Acts only on the selected tree item and does nothing when none is selected or it has no
        // subdirectories.
        TreeItem< PathItem > pathItem = treeView.getSelectionModel().getSelectedItem();

        if ( pathItem != null && !pathItem.isLeaf() ) {
            expandGroup( pathItem, expand );
            pathItem.setExpanded( expand );
        }
    }

    // Apply for a root group.
    private void expandGroup( TreeItem< PathItem > group, boolean expand ) {
        // Iterating group.getChildren() lists each directory not yet loaded, even when expand is
        // false; collapsePathTreeItem is the variant that avoids loading.
        for ( TreeItem< PathItem > pathItem : group.getChildren() ) {
            if ( !pathItem.isLeaf() ) {
                expandGroup( pathItem, expand );
                pathItem.setExpanded( expand );
            }
        }
    }

    /**
     * With onlyTree true, as from the filter listener, only the PathItem caches are dropped and
     * the table is re-listed; with false the tree items are also collapsed and marked for reload.
     */
    void refreshTreeAndTable( boolean onlyTree ) {
        PathTreeItem item;
        if ( !onlyTree ) {
            // Collapse all root groups.
            for ( TreeItem< PathItem > root : treeRootChildren ) {
                // Every tree item is built as a PathTreeItem in this class, so the cast holds.
                item = ( PathTreeItem ) root;
                // Collapsing runs before resetFirstTime because collapsePathTreeItem only descends
                // into items whose flag is still false, that is, whose children are loaded.
                collapsePathTreeItem( item );
            }

            // Reinitialize all root Groups.
            for ( TreeItem< PathItem > root : treeRootChildren ) {
                item = ( PathTreeItem ) root;
                // Only the flag is set; the old tree children stay until the next getChildren
                // replaces them with setAll.
                item.resetFirstTime();
            }
        }

        // Reinitialize roots
        for ( PathItem root : rootPathItems ) {
            // PathItem.resetFirstTime recurses through childDirList, so resetting the roots
            // reaches every directory listed so far, and the next getChildren re-lists it with the
            // current selFileType.
            root.resetFirstTime();
        }

        // Reload the current table content
        if ( !isRootDirs ) {
            // resetFirstTime has cleared the list the table was showing, so the current directory
            // is listed again and set on the table. At the root list the table keeps
            // rootPathItems, which are never reset.
            ObservableList< PathItem > children = currBrowserTableParent.getChildren();
            setBrowserTable( children );
        }
    }

    // Collapse recursively all Items, but dont force to get content
    private void collapsePathTreeItem( PathTreeItem group ) {
        // A false flag means the children are loaded, and getChildren then returns them without
        // listing; items never loaded are collapsed without touching their children.
        if ( !group.isChildrenFirstTime ) {
            for ( TreeItem< PathItem > root : group.getChildren() ) {
                collapsePathTreeItem( ( PathTreeItem ) root );
            }
        }
        // If ChildrenFirstTime is unchanged, dont force to load.
        group.setExpanded( false );
    }

    private void createFilterSelectionPane() {
        // The entries end up as index 0 All, 1 separator, 2 ALL3D, 3 separator, 4 to 9 the six
        // single importers, 10 separator and 11 FXMLLoader.
        ObservableList< TableTreeFilter> items = FXCollections.observableArrayList();

        items.add( new TableTreeFilter( FileType.ALL, "All files", ImporterType.ALL ) );
        items.add( new TableTreeFilterSeparatorItem() );
        items.add( new TableTreeFilter( FileType.ALL3D,
                "All 3D model importers, *.3ds, *.dae, *.zae, *.fxml, *.obj, *.stl, *.x3d, *.x3dz",
                ImporterType.ALL3D ) );
        items.add( new TableTreeFilterSeparatorItem() );
        items.add( new TableTreeFilter( FileType.TDS, "3dsModelImporterJFX, *.3ds",
                ImporterType.TDS ) );
        items.add( new TableTreeFilter( FileType.COL, "ColModelImporterJFX, *.dae, *.zae",
                ImporterType.COL ) );
        items.add( new TableTreeFilter( FileType.FXML, "FxmlModelImporterJFX, *.fxml",
                ImporterType.FXML_IMPORTER ) );
        items.add( new TableTreeFilter( FileType.OBJ, "ObjModelImporterJFX , *.obj",
                ImporterType.OBJ ) );
        items.add( new TableTreeFilter( FileType.STL, "StlMeshImporterJFX, *.stl",
                ImporterType.Stl ) );
        items.add( new TableTreeFilter( FileType.X3D, "X3dModelImporterJFX, *.x3d, *.x3dz",
                ImporterType.X3D ) );

        items.add( new TableTreeFilterSeparatorItem() );

        // Both FXML entries use FileType.FXML and list the same files; they differ only in the
        // importer type that a table pick passes to loadFile.
        items.add( new TableTreeFilter( FileType.FXML, "FXMLLoader, *.fxml", ImporterType.FXML_LOADER ) );

        this.filterComboBox = new ComboBox< TableTreeFilter>();

        this.filterComboBox.setTooltip( new Tooltip( "Selection filter" ) );
        this.filterComboBox.setMaxWidth( Double.MAX_VALUE );
        // Twelve rows match the twelve entries, so the dropdown shows them all without scrolling.
        this.filterComboBox.setVisibleRowCount( 12 );
        this.filterComboBox.setItems( items );
        // Index 2 is the ALL3D entry after "All files" and a separator. It matches the start
        // values of selFileType and selImporterType. Selecting before the listener is added keeps
        // this from triggering a refresh.
        this.filterComboBox.getSelectionModel().select( 2 ); // All3D Filter

        this.filterComboBox.getSelectionModel().selectedItemProperty()
        .addListener( new ChangeListener< TableTreeFilter >() {
            @Override
            public void changed(
                    ObservableValue< ? extends TableTreeFilter > observable,
                    TableTreeFilter oldValue,
                    TableTreeFilter selItem) {

                // A null selection or a repeat of the old value changes nothing and triggers no
                // refresh.
                if ( selItem != null && selItem != oldValue ) {

                    // Table picks read this field; the tree never passes it on since it only holds
                    // directories.
                    selImporterType = selItem.importerType; // Used in Importer - Loader feeding
                    FileType filter = selItem.filter;  // Used in TableTreeView selection

                    // Each case copies the entry's FileType into selFileType, which
                    // PathItem.getChildren reads when it next lists a directory.
                    switch ( filter ) {
                    case ALL:
                        selFileType = FileType.ALL;
                        break;
                    case ALL3D:
                        selFileType = FileType.ALL3D;
                        break;
                    case TDS:
                        selFileType = FileType.TDS;
                        break;
                    case COL:
                        selFileType = FileType.COL;
                        break;
                    case OBJ:
                        selFileType = FileType.OBJ;
                        break;
                    case STL:
                        selFileType = FileType.STL;
                        break;
                    case X3D:
                        selFileType = FileType.X3D;
                        break;
                    case FXML:
                        selFileType = FileType.FXML;
                        break;
                    default:
                        break;
                    }
                    // Passing true drops the cached PathItem listings and re-lists the table with
                    // the new filter; the tree items are left as they are because the tree holds
                    // directories only and the filter only affects files.
                    refreshTreeAndTable( true );
                }
            } // end changed
        } );

        this.filterComboBox.setCellFactory( new Callback< ListView< TableTreeFilter >, ListCell< TableTreeFilter > >() {
            @Override
            public ListCell< TableTreeFilter> call( ListView< TableTreeFilter > arg0) {
                return new ListCell< TableTreeFilter >() {
                    @Override
                    protected void updateItem(TableTreeFilter item, boolean b) {
                        super.updateItem(item, b);
                        // Cells are reused for different entries, so an empty cell must drop the
                        // text and graphic left from an earlier one.
                        if (item == null || b) {
                            setText( "" );
                            setGraphic( null );
                        } else {
                            setText( item.getText() );
                            setGraphic( item.getGraphic() );
                            // Separator entries return true from isDisable and a height of 5, so
                            // they show as thin disabled rows that cannot be picked with the
                            // mouse.
                            setDisable( item.isDisable() );
                            setPrefHeight( item.getPrefHeight() );
                        }
                    }
                };
            }
        } );

        this.filterComboBox.setButtonCell( new ListCell< TableTreeFilter >() {
            @Override
            protected void updateItem(TableTreeFilter item, boolean b) {
                super.updateItem(item, b);
                if (item == null || b) {
                    setText( "" );
                    setGraphic( null );
                } else {
                    setText( item.getText() );
                    // The button cell uses the entry's second graphic node, because a JavaFX node
                    // can have only one parent and the dropdown cell may show the first at the
                    // same time; separators have none.
                    setGraphic( item.getButtonGraphic() );

                    setButtonHeight( filterComboBox );
                }
            }
        } );

        BorderPane filterPanel = new BorderPane();

        filterPanel.setMinSize( 0, 0 );
        filterPanel.setPadding( new Insets( 5.0, 0.0, 0.0, 0.0 ) );
        filterPanel.setCenter( this.filterComboBox );

        fileSystemPane.setBottom( filterPanel );

    } // createFilterSelectionPane

    private void createTableViewPane() {

        // The Root button shows the root list and disables itself, Up and the path combo box,
        // since no directory is current there.
        topDirButton = new Button( "Root" );
        topDirButton.getStyleClass().add( "button-mb" );
        topDirButton.setTooltip( new Tooltip( "Root directories" ) );
        topDirButton.setMinSize( 0, 0 );
        topDirButton.setOnAction( new EventHandler< ActionEvent >() {
            @Override
            public void handle(ActionEvent event) { // Click Root button action
                upDirButton.setDisable( true );
                topDirButton.setDisable( true );
                setBrowserTable( rootPathItems ); // New browser table root
                isRootDirs = true;
                // Setting the items to null also makes the path combo listener return at its first
                // check.
                pathComboBox.setItems( null ); // Clear the combo box
                pathComboBox.setDisable( true );
            }
        } );
        upDirButton = new Button( "Up" );
        upDirButton.getStyleClass().add( "button-mb" );
        upDirButton.setTooltip( new Tooltip( "Parent directory" ) );
        upDirButton.setMinSize( 0, 0 );
        upDirButton.setOnAction( new EventHandler< ActionEvent >() { // go to parent.
            @Override
            public void handle(ActionEvent event) {

                // A null parent means the current directory is a root item, so the else branch
                // goes to the root list. Example: with the path [a, b, c] showing c, Up shows the
                // listing of b and drops c, leaving [a, b].
                if ( currBrowserTableParent != null && currBrowserTableParent.getParent() != null ) { // Go to parent
                    final PathItem parent = currBrowserTableParent.getParent();
                    ObservableList< PathItem > children = parent.getChildren();
                    setBrowserTable( children );
                    final int lastIndex = pathComboBox.getItems().size() - 1; // Remove last one in pathCombo.
                    // The last path entry is always the current directory, so removing it leaves
                    // the parent as the last entry.
                    pathComboBox.getItems().remove( lastIndex );
                    currBrowserTableParent = parent;
                } else {
                    // Already at the root list, Up does nothing.
                    if ( !isRootDirs ) { // Go to root
                        isRootDirs = true;
                        setBrowserTable( rootPathItems );
                        upDirButton.setDisable( true );
                        topDirButton.setDisable( true );
                        pathComboBox.setItems( null ); // Clear the combo box
                        pathComboBox.setDisable( true );
                    }
                }
            }
        } );

        // Bind widths of two buttons
        upDirButton.prefWidthProperty().bind( topDirButton.widthProperty() );
        // Both buttons start disabled because the table starts on the root list.
        topDirButton.setDisable( true );
        upDirButton.setDisable( true );

        pathComboBox = new ComboBox< PathItem >();
        pathComboBox.setTooltip( new Tooltip( "Path" ) );
        pathComboBox.setMinSize( 0, 0 );
        pathComboBox.setMaxWidth( Double.MAX_VALUE );
        // Null items are the initial state that the selection listener below checks first.
        pathComboBox.setItems( null );
        pathComboBox.setDisable( true );
        pathComboBox.getSelectionModel().selectedItemProperty()
        .addListener( new ChangeListener< PathItem >() {
            @Override
            public void changed(
                    ObservableValue< ? extends PathItem > observable,
                    PathItem oldItem,
                    PathItem selNode) {

                // Picking an earlier path entry goes back to that directory. Example: with items
                // [a, b, c], picking b at index 1 shows b's listing, cuts the items to [a, b],
                // selects b again and makes b current.
                ObservableList< PathItem > oldItems = pathComboBox.getItems();

                if ( oldItems == null || oldItems.size() <= 0 )
                    return; // Initial state

                final int lastIndex = oldItems.size() - 1;
                final int selIndex = pathComboBox.getSelectionModel().getSelectedIndex();

                if ( selIndex < 0 ) {
                    return; // Cell is not selected yet.
                }

                // The last entry is the directory already shown; the re-selection at the end of
                // this listener also lands here, which stops the listener from running a second
                // pass.
                if ( selIndex == lastIndex ) {
                    return; // Selection of last.
                }

                final PathItem parentItem = oldItems.get( selIndex );
                ObservableList< PathItem > children = parentItem.getChildren();
                setBrowserTable( children );

                ObservableList< PathItem > items = FXCollections.observableArrayList();
                PathItem pi;
                for ( int i = 0; i <= selIndex; i++ ) {
                    pi = oldItems.get( i );
                    // comboIndex is rewritten to the entry's position in the shortened path.
                    pi.comboIndex = i;
                    items.add( pi );
                }
                pathComboBox.setItems( items );
                pathComboBox.getSelectionModel().select( selIndex );

                currBrowserTableParent = parentItem; // a New one
            } // changed
        } );

        pathComboBox.setCellFactory( new Callback< ListView< PathItem >, ListCell< PathItem > >() {
            public ListCell< PathItem > call( ListView< PathItem > param ) {
                return new ListCell< PathItem >() {
                    protected void updateItem( PathItem item, boolean b ) {
                        super.updateItem( item, b );
                        if ( item == null || b ) {
                            setText( "" );
                            setGraphic( null );
                        } else {
                            setText( item.getFileName() );
                            setGraphicTextGap( 0.0 );
                            // The indent grows by 7 pixels per position, so the entry at index 3
                            // gets a 21 pixel wide transparent rectangle in front of its name.
                            if ( getIndex() > 0 ) {
                                Rectangle indent = new Rectangle( 0.0, 0.0, 7 * getIndex(), 9 ); // indent
                                indent.setFill( Color.TRANSPARENT );
                                setGraphic( indent );
                            } else {
                                setGraphic( null );
                            }
                            setPrefHeight( ModelBrowserFrame.cellHeight ); // Here we set it for dropdown list.
                        }
                    }
                };
            }
        } );
        pathComboBox.setButtonCell( new ListCell< PathItem >() {
            protected void updateItem( PathItem item, boolean b ) {
                super.updateItem( item, b );
                if ( item == null || b ) {
                    setText( "" );
                    setGraphic( null );
                } else {
                    setText( item.getFileName() );

                    // A new folder node is made for each update, since one node cannot sit in two
                    // cells.
                    setGraphic( createDirectoryGraphic() );

                    setButtonHeight( pathComboBox );
                }
            }
        });

        HBox dirButtons = new HBox();
        dirButtons.setAlignment( Pos.CENTER_LEFT );
        dirButtons.setSpacing( 5.0 );
        dirButtons.setPadding( new Insets( 0.0, 5.0, 0.0, 0.0 ) );
        dirButtons.getChildren().addAll( topDirButton, upDirButton );

        BorderPane pane = new BorderPane();
        pane.setLeft( dirButtons );
        pane.setCenter( pathComboBox );
        pane.setPadding( new Insets( 0.0, 0.0, 5.0, 0.0 ) );

        tableView = new TableView< PathItem >();

        // The handler is attached to each cell of all three columns, so a single click on any cell
        // of a row picks its PathItem. The event source is that TableCell, and its item is the
        // whole row PathItem because each value factory wraps the row itself.
        final EventHandler< MouseEvent > onMouseClickedHandler = new EventHandler< MouseEvent >() {
            public void handle( MouseEvent event ) {
                if ( event.getSource() != null  ) {
                    Object sourceObject = ( ( TableCell< ?, ? > )event.getSource() ).getItem();
                    if ( sourceObject != null && sourceObject instanceof PathItem ) {
                        // Only FXML_LOADER is passed through as chosen; every other filter
                        // selection reaches loadFile as FXML_IMPORTER.
                        ImporterType importerType = ImporterType.FXML_IMPORTER;
                        if ( selImporterType == ImporterType.FXML_LOADER ) {
                            importerType = ImporterType.FXML_LOADER;
                        }
                        pathItemSelected( ( PathItem )sourceObject, importerType );
                    }
                }
            }
        };

        final EventHandler< KeyEvent > keyHandler = new EventHandler< KeyEvent >() {
            public void handle( KeyEvent event ) {
                // Runs on key release of Enter and picks the row that holds focus rather than the
                // selected row.
                if ( event.getSource() != null && event.getCode() == KeyCode.ENTER ) {
                    // Get PathItem, then fire pathItemSelected
                    final int selIndex = tableView.getFocusModel().getFocusedCell().getRow();
                    // The focused row is -1 when nothing has focus, and the bounds check also
                    // covers a list swapped since focus was set.
                    if ( selIndex < 0 || selIndex >= tableView.getItems().size() ) {
                        return; // No focused row
                    }
                    PathItem item = tableView.getItems().get( selIndex );
                    if ( item != null ) {
                        ImporterType importerType = ImporterType.FXML_IMPORTER;
                        if ( selImporterType == ImporterType.FXML_LOADER ) {
                            importerType = ImporterType.FXML_LOADER;
                        }
                        pathItemSelected( item, importerType  );
                    }
                }
            }
        };

        TableColumn< PathItem, PathItem > colDirFileName =
                new TableColumn< PathItem, PathItem >( "Directory / File" );
        colDirFileName.setSortable( true );
        // Sorting by this column uses the same directories-first order by case-insensitive name as
        // the listings.
        colDirFileName.setComparator( new PathItemNameComparator() );
        colDirFileName.setPrefWidth( colNameWidth );

        // Name column
        colDirFileName.setCellValueFactory(
                new Callback< TableColumn.CellDataFeatures< PathItem, PathItem >,
                ObservableValue< PathItem > > () {
                    @Override
                    public ObservableValue< PathItem > call(
                            TableColumn.CellDataFeatures<
                            PathItem,
                            PathItem > p) {
                        // Every column's value is the row's PathItem itself, so each cell renders
                        // from the whole item and each column comparator sorts PathItems.
                        return new ReadOnlyObjectWrapper< PathItem >( p.getValue() );
                    }
                } );

        colDirFileName.setCellFactory( new Callback<
                TableColumn< PathItem,  PathItem>,
                TableCell<  PathItem,  PathItem> >() {
            @Override
            public  TableCell<  PathItem,  PathItem > call(
                    TableColumn<  PathItem,  PathItem > param) {
                return new TableCell<  PathItem,  PathItem >() {
                    protected void updateItem( PathItem item, boolean b ) {
                        super.updateItem(item, b );
                        if (item == null || b ) {
                            setText( "" );
                            setGraphic( null );
                        } else {
                            setText( item.getFileName() );
                            setOnMouseClicked( onMouseClickedHandler );
                            // A file gets the icon of its type. Files of no supported type, listed
                            // only under the All filter, have leafFileType ALL, get null from
                            // createGraphicFor and are given a transparent 12 by 9 box, the folder
                            // icon's size, so names stay aligned.
                            if ( item.isLeaf ) {
                                FileType fileType = item.getLeafFileType();
                                Node graphic = createGraphicFor( fileType );
                                if ( graphic == null ) {
                                    graphic = new Rectangle( 0.0, 0.0, 12, 9 );
                                    ((Rectangle) graphic).setFill( Color.TRANSPARENT );
                                }
                                setGraphic( graphic );
                            } else {
                                setGraphic( createDirectoryGraphic() );
                            }
                        }
                    }
                };
            }
        } ); // cFactory

        fileSizeCol = new TableColumn< PathItem,  PathItem>( "KB" );
        fileSizeCol.setSortable( true );
        // Sorting by size puts directories first, ordered by name, then files by their rounded
        // kilobyte size.
        fileSizeCol.setComparator( new PathItemSizeComparator() );
        fileSizeCol.setPrefWidth( colSizeWidth ); // Updated again in initScene.

        // Size Column
        fileSizeCol.setCellValueFactory(
                new Callback<
                TableColumn.CellDataFeatures<
                PathItem,PathItem>,
                ObservableValue<PathItem>>() {
                    @Override
                    public ObservableValue<  PathItem > call(
                            TableColumn.CellDataFeatures<
                            PathItem,PathItem> p) {
                        return new ReadOnlyObjectWrapper< PathItem >( p.getValue() );
                    }
                }
                ); // end ofCellValue Factoy

        fileSizeCol.setCellFactory( new Callback<
                TableColumn< PathItem,  PathItem>,
                TableCell<  PathItem,  PathItem> >() {
            @Override
            public  TableCell<  PathItem,  PathItem > call(
                    TableColumn<  PathItem,  PathItem > param) {
                return new TableCell<  PathItem,  PathItem >() {
                    {
                        setAlignment( Pos.CENTER_RIGHT );
                        setPadding( new Insets( 0.0, 0.0, 0.0, 0.0 ) );
                    }

                    protected void updateItem( PathItem item, boolean b ) {
                        super.updateItem(item, b );
                        if (item == null || b ) {
                            setText( "" );
                        } else {
                            // Directories and roots carry an empty size string, so their cell is
                            // blank.
                            setText( item.getFileSize() );
                            setOnMouseClicked( onMouseClickedHandler );
                        }
                    }
                };
            }
        } ); // cFactory

        TableColumn< PathItem, PathItem > fileDateCol =
                new TableColumn< PathItem, PathItem >( "Date" );
        fileDateCol.setSortable( true );
        // Sorting by date puts directories first, then files, each by last modified time.
        fileDateCol.setComparator( new PathItemTimeComparator() );
        fileDateCol.setPrefWidth( colDateWidth );

        // Date Column
        fileDateCol.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<
                PathItem,  PathItem>,
                ObservableValue< PathItem > >() {
                    @Override
                    public ObservableValue<  PathItem > call(
                            TableColumn.CellDataFeatures< PathItem,  PathItem> p) {
                        return new ReadOnlyObjectWrapper< PathItem >( p.getValue() );
                    }
                }
                ); // end ofCellValue Factoy

        fileDateCol.setCellFactory( new Callback<
                TableColumn< PathItem,  PathItem>,
                TableCell<  PathItem,  PathItem> >() {
            @Override
            public  TableCell< PathItem, PathItem > call(
                    TableColumn< PathItem, PathItem> param) {
                return new TableCell< PathItem, PathItem >() {
                    {
                        setAlignment( Pos.CENTER_RIGHT );
                        setPadding( new Insets( 0.0, 0.0, 0.0, 0.0 ) );
                    } // Constructor initializer

                    protected void updateItem( PathItem item, boolean b ) {
                        super.updateItem( item, b );
                        if ( item == null || b ) {
                            setText( "" );
                        } else {
                            setText( item.getFileDate() );
                            setOnMouseClicked( onMouseClickedHandler );
                        }
                    }
                };
            }
        } ); // cFactory

        tableView.getColumns().setAll( colDirFileName, fileSizeCol, fileDateCol );
        // Enter handling sits on the whole table, while clicks are handled per cell.
        tableView.setOnKeyReleased( keyHandler );

        // The table starts on the root list; isRootDirs must match what the table shows.
        setBrowserTable( rootPathItems );
        isRootDirs = true;

        tableViewPane = new BorderPane();
        tableViewPane.setTop( pane );
        tableViewPane.setCenter( tableView );
        tableViewPane.setPadding( new Insets( 0.0, 0.0, 0.0, 0.0 ) );
    } // createTableviewPane

    /**
     * The table is given the PathItem's cached list itself, so when resetFirstTime later clears
     * that list the table empties too until a new list is set; the selection is cleared and the
     * view scrolled to the first row on each swap.
     */
    private void setBrowserTable( ObservableList< PathItem > children ) {
        tableView.getSelectionModel().clearSelection();
        tableView.setItems( children );
        tableView.scrollTo( 0 ); // The top row
    }

    private void pathItemSelected( PathItem selNode, ImporterType importerType ) {
        // A file is loaded only when the filter is not All, so the All files view lists files
        // without opening them.
        if ( selNode.isLeaf ) {
            if (selFileType != FileType.ALL ) {
                // Feed the 3D Model
                try {
                    // The file path is turned into a URL through its URI; a MalformedURLException
                    // is only printed and nothing is loaded.
                    browserFrame.loadFile( selNode.getPath().toUri().toURL(), importerType );
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            final ObservableList< PathItem > children = selNode.getChildren();
            if ( children != null ) {
                // Picking a directory makes it current, shows its listing, leaves the root list
                // and enables Root and Up.
                currBrowserTableParent = selNode;

                setBrowserTable( children );

                isRootDirs = false;
                upDirButton.setDisable( false );
                topDirButton.setDisable( false );

                // The path is collected from the picked directory up to its root and then
                // reversed. Example: c with parent b and root a gives the stack [c, b, a] and the
                // items [a, b, c] with comboIndex 0, 1 and 2.
                ArrayList< PathItem > pathStack = new ArrayList< PathItem >();
                PathItem startOfStack = selNode;
                while ( startOfStack != null ) {
                    pathStack.add( startOfStack );
                    startOfStack = startOfStack.getParent();
                }
                ObservableList< PathItem > items = FXCollections.observableArrayList();
                PathItem pi;
                final int lastIndex = pathStack.size() - 1;
                for ( int i = lastIndex; i >= 0; i-- ) {
                    pi = pathStack.get( i );
                    pi.comboIndex = ( lastIndex - i );
                    items.add( pi );
                }
                pathComboBox.setDisable( false );
                // Cleared first, or setItems re-selects the directory shown before, now not the
                // last entry, and the combo listener goes back to it.
                pathComboBox.getSelectionModel().clearSelection();
                pathComboBox.setItems( items );
                // The picked directory is the last entry, so the combo listener returns without
                // changing anything.
                pathComboBox.getSelectionModel().select( selNode );
            }
        }
    }

    private void createTreeViewPane( PathTreeItem pathItemRoot ) {

        treeView = new TreeView< PathItem >( pathItemRoot );
        treeView.setShowRoot( false );
        treeView.getSelectionModel().getSelectedItems().addListener( new ListChangeListener< TreeItem< PathItem >>() {
            @Override
            public void onChanged( Change<? extends TreeItem< PathItem > > c) {
                TreeItem< PathItem > item = treeView.getSelectionModel().getSelectedItem();
                if ( item != null ) {
                    PathItem selNode = item.getValue();
                    if ( selNode != null ) {
                        // The importer type is null here, which loadFile never receives: root
                        // items are never leaves and PathTreeItem only adds directories, so tree
                        // picks always take the directory branch.
                        pathItemSelected( selNode, null );
                        // Clearing lets the same directory be picked again. It runs later, once the
                        // tree's own listeners have this change; the change it fires has no
                        // selected item and is ignored by the null check above.
                        Platform.runLater( new Runnable() {
                            public void run() {
                                treeView.getSelectionModel().clearSelection();
                            }
                        } );
                    }
                }
            }
        });

        treeView.setCellFactory( new Callback<TreeView< PathItem>, TreeCell< PathItem> >() {
            public TreeCell< PathItem > call( TreeView< PathItem > param ) {
                return new TreeCell< PathItem >() {
                    protected void updateItem( PathItem item, boolean b ) {
                        super.updateItem( item, b );

                        if ( b || item == null ) {
                            setText( "     " );
                            setGraphic( null );
                        } else {
                            setText( item.toString() );
                            // The tree holds only directories, so every filled cell gets a folder
                            // icon.
                            setGraphic( createDirectoryGraphic() );
                        }
                    }
                };
            }
        } );

        splitButton = new Button( "<" );
        splitButton.getStyleClass().add( "button-mb" );
        splitButton.setTooltip( new Tooltip( "Hide directories tree" ) );
        splitButton.setMinSize( 0, 0 );
        splitButton.setOnAction( new EventHandler< ActionEvent>() { // Click hide button action
            @Override
            public void handle(ActionEvent event) {
                // A divider at 0.0 gives the whole width to the table; the tree comes back when
                // the divider is dragged.
                fileSystemSplitPane.getDividers().get( 0 ).setPosition( 0.0 ); // Hide the directories tree
            }
        } );

        Label titleLabel = new Label( "Directories" );
        titleLabel.setMaxWidth( Double.MAX_VALUE );
        titleLabel.setMaxHeight( Double.MAX_VALUE );

        HBox centerBox = new HBox();
        centerBox.setAlignment( Pos.CENTER );
        centerBox.getChildren().add( titleLabel );

        HBox bottomBox = new HBox();
        bottomBox.setAlignment( Pos.CENTER_RIGHT );
        bottomBox.getChildren().addAll( splitButton );

        BorderPane pane = new BorderPane();
        pane.setCenter( centerBox );
        pane.setRight( bottomBox );
        pane.setPadding( new Insets( 0.0, 0.0, 0.0, 0.0 ) );

        treeViewPane = new BorderPane();
        treeViewPane.setTop( pane );
        treeViewPane.setCenter( treeView );
        treeViewPane.setMinSize( 0, 0 );

    } // createTreeviewPane

    /**
     * Each single file type gets a 5 pixel circle in its own color, ALL3D gets the six-color disc,
     * and ALL returns null. The separator filters pass their own graphic, so this switch is never
     * given their null filter, which would throw a NullPointerException.
     */
    private Node createGraphicFor( FileType fileType ) {

        switch ( fileType ) {
        case ALL3D:
            return createAll3DGraphic();
        case TDS:
            return new Circle( 7.0, 8.0, 5.0, Color.ORCHID );
        case COL:
            return new Circle( 7.0, 8.0, 5.0, Color.DODGERBLUE );
        case OBJ:
            return new Circle( 7.0, 8.0, 5.0, Color.ORANGERED );
        case STL:
            return new Circle( 7.0, 8.0, 5.0, Color.PERU );
        case X3D:
            return new Circle( 7.0, 8.0, 5.0, Color.DARKRED );
        case FXML:
            return new Circle( 7.0, 8.0, 5.0, Color.GREEN );
        default:
            return null;
        }
    }

    private Node createAll3DGraphic() {
        // Six 60 degree wedges starting at 0, 60, 120, 180, 240 and 300 degrees fill a full circle
        // of radius 7 centered at (7, 8), each in the color of one single-type circle.
        Arc arc1 = new Arc( 7.0, 8.0, 7.0, 7.0, 0.0, 60.0 );
        arc1.setType( ArcType.ROUND );
        arc1.setFill( Color.ORCHID );
        arc1.setStroke( Color.ORCHID );

        Arc arc2 = new Arc( 7.0, 8.0, 7.0, 7.0, 60.0, 60.0 );
        arc2.setType( ArcType.ROUND );
        arc2.setFill( Color.DODGERBLUE );
        arc2.setStroke( Color.DODGERBLUE );

        Arc arc3 = new Arc( 7.0, 8.0, 7.0, 7.0, 120.0, 60.0 );
        arc3.setType( ArcType.ROUND );
        arc3.setFill( Color.GREEN );
        arc3.setStroke( Color.GREEN );

        Arc arc4 = new Arc( 7.0, 8.0, 7.0, 7.0, 180.0, 60.0 );
        arc4.setType( ArcType.ROUND );
        arc4.setFill( Color.ORANGERED );
        arc4.setStroke( Color.ORANGERED );

        Arc arc5 = new Arc( 7.0, 8.0, 7.0, 7.0, 240.0, 60.0 );
        arc5.setType( ArcType.ROUND );
        arc5.setFill( Color.PERU );
        arc5.setStroke( Color.PERU );

        Arc arc6 = new Arc( 7.0, 8.0, 7.0, 7.0, 300, 60.0 );
        arc6.setType( ArcType.ROUND );
        arc6.setFill( Color.DARKRED );
        arc6.setStroke( Color.DARKRED );

        // Group & Fill pane, there are no layout managers
        Pane g = new Pane();
        g.getChildren().addAll( arc1, arc2, arc3, arc4, arc5, arc6 );

        return g;
    }

    //  Folder icon graphic
    private Node createDirectoryGraphic() {
        // A new rectangle is made per call because a node can appear in only one place in the
        // scene graph; it is 12 by 9 pixels in a yellow fill.
        Rectangle rectangle = new Rectangle( 0.0, 0.0, 12, 9 );
        rectangle.setFill( Color.rgb( 255, 226, 0 ) );
        return rectangle;
    }

    /**
     * Adapts a PathItem to the tree, holding directories only and listing its subdirectories on
     * first getChildren call.
     */
    private static final class PathTreeItem extends TreeItem< PathItem > {
        private final boolean isLeaf;
        private final boolean isRoot;
        private boolean isChildrenFirstTime = true;
        /**
         * Set by whoever creates the item, the file chooser constructor for roots and getChildren
         * for subitems; isLeaf reads it so the tree can draw the expand arrow without listing the
         * directory.
         */
        private boolean hasDirChildren = false;

        @Override
        public String toString() {
            return this.getValue().toString();
        }

        /**
         * A null value marks the hidden tree root, which is never a leaf and never loads children
         * itself.
         */
        private PathTreeItem( PathItem value ) {
            super( value );
            if ( value != null ) {
                this.isLeaf = value.isLeaf;
                this.isRoot = false;
            } else {
                this.isLeaf = false;
                this.isRoot = true;
            }
        }

        /**
         * The tree asks isLeaf to decide on the expand arrow: files are leaves, the hidden root
         * never is, and a directory is a leaf only when it has no visible subdirectories.
         */
        @Override
        public boolean isLeaf() {
           if ( this.isLeaf ) {
               return true; // Leaf: It is a file
           } else {
               if ( this.isRoot ) {
                   return false; // Expandable
               } else {
                   return !this.hasDirChildren;
               }
           }
        }

        /**
         * super.getChildren() is used so that walking down to reset flags never triggers the lazy
         * listing in the override below.
         */
        private void resetFirstTime() {
            // Recursive
            this.isChildrenFirstTime = true;
            final ObservableList< TreeItem< PathItem > > theChildren= super.getChildren();
            if ( theChildren != null ) {
                PathTreeItem child;
                for ( TreeItem< PathItem > item : theChildren ) {
                    child = ( PathTreeItem ) item;
                    child.resetFirstTime();
                }
            }
        }

        @Override
        public ObservableList< TreeItem< PathItem > > getChildren() {
            // The isRoot guard keeps the hidden root's children, added in the file chooser
            // constructor, from being replaced.
            if ( isChildrenFirstTime && !isRoot ) {
                isChildrenFirstTime = false;
                ObservableList< TreeItem< PathItem > > treeChildren = null;
                if ( isLeaf ) {
                    treeChildren = FXCollections.emptyObservableList();
                } else {
                    if ( !isRoot ) {
                        treeChildren = FXCollections.observableArrayList();

                        // PathItem.getChildren returns its cached listing if loaded; files in it
                        // are skipped so the tree shows directories only.
                        final ObservableList< PathItem > pathItems = this.getValue().getChildren();
                        if ( pathItems != null && pathItems.size() > 0 ) {
                            for ( PathItem c : pathItems ) {
                                if ( !c.isLeaf ) {
                                    treeChildren.add( new PathTreeItem( c ) );
                                }
                            }
                        }
                        // Determine for each child directory whether it has subdirectories
                        for ( TreeItem< PathItem > item : treeChildren ) {
                            ( ( PathTreeItem ) item ).hasDirChildren = item.getValue().hasDirChildren();
                        }
                    }
                }
                // setAll replaces any children from before a reset with new PathTreeItem objects,
                // so subitems come back collapsed.
                super.getChildren().setAll( treeChildren );
            }

            return super.getChildren();
        }
    } // PathTreeItem

    /**
     * Directories sort before files; within each group items are ordered by last modified
     * milliseconds, and an item whose date could not be read keeps 0 and sorts first.
     */
    private static final class PathItemTimeComparator implements Comparator< PathItem > { // Sort Time

        @Override
        public int compare( PathItem o1, PathItem o2 ) {

            int compare = 0;

            if ( o1.isLeaf ) {
                if ( o2.isLeaf ) {
                    // both groups are leafs
                    if ( o1.getTime() < o2.getTime() ) {
                        compare = -1;
                    } else {
                        if ( o1.getTime() > o2.getTime() ) {
                            compare = 1;
                        } else {
                            compare = 0;
                        }
                    }
                } else {
                    compare = 1; // to the second group
                }
            } else {
                if ( o2.isLeaf ) {
                    compare = -1;
                } else {
                    // compare lastModified
                    if ( o1.getTime() < o2.getTime() ) {
                        compare = -1;
                    } else {
                        if ( o1.getTime() > o2.getTime() ) {
                            compare = 1;
                        } else {
                            compare = 0;
                        }
                    }
                }
            }

            return compare;
        }

        @Override
        public boolean equals( Object obj ) {
           return super.equals( obj );
        }
    } // PathItemTimeComparator

    /**
     * Directories sort before files and among themselves by case-insensitive name; files sort by
     * rounded kilobytes, so sizes of 1100 and 1400 bytes both give 1 and tie.
     */
    private static final class PathItemSizeComparator implements Comparator< PathItem > { // Sort SIze
        @Override
        public int compare( PathItem o1, PathItem o2 ) {

            int compare = 0;

            if ( o1.isLeaf ) {
                if ( o2.isLeaf ) {
                    // both groups are leafs. compare sizes
                    if ( o1.getSize() < o2.getSize() ) {
                        compare = -1;
                    } else {
                        if ( o1.getSize() > o2.getSize()  ) {
                            compare = 1;
                        } else {
                            compare = 0;
                        }
                    }
                } else {
                    compare = 1; // to the second group
                }
            } else {
                if ( o2.isLeaf ) {
                    compare = -1;
                } else {
                    // compare alphabetical
                    compare = o1.getFileName().compareToIgnoreCase( o2.getFileName() );
                }
            }

            return compare;
        }

        @Override
        public boolean equals( Object obj ) {
           return super.equals( obj );
        }
    } // PathItemSizeComparator

    /**
     * Directories sort before files and each group by case-insensitive name. Example: a directory
     * "b" against a file "a" gives -1, so the directory comes first.
     */
    private static final class PathItemNameComparator implements Comparator< PathItem> { // Sort Name
        @Override
        public int compare( PathItem o1, PathItem o2 ) {

            int compare = 0;

            if ( o1.isLeaf ) {
                if ( o2.isLeaf ) {
                    // both groups are leafs. compare alphabetical
                    compare = o1.getFileName().compareToIgnoreCase( o2.getFileName() );
                } else {
                    compare = 1; // to the second group
                }
            } else {
                if (o2.isLeaf) {
                    compare = -1;
                } else {
                    // compare alphabetical
                    compare = o1.getFileName().compareToIgnoreCase( o2.getFileName() );
                }
            }
            return compare;
        }

        @Override
        public boolean equals(Object obj) {
           return super.equals( obj );
        }
    } // PathItemNameComperator

    /**
     * A disabled 5 pixel row in the filter dropdown; its null filter, text and importer type are
     * never read because it cannot be picked with the mouse and supplies its own graphic.
     */
    final class TableTreeFilterSeparatorItem extends TableTreeFilter {

        TableTreeFilterSeparatorItem() {
                super( null, null, null, new Separator() );
        }

        @Override
        boolean isDisable() {
            return true;
        }

        @Override
        double getPrefHeight() {
            return 5.0;
        }
    } // TableTreeFilterSeparatorItem

    /**
     * An inner class because its constructor calls the outer createGraphicFor; filter sets
     * selFileType, importerType sets selImporterType.
     */
    private class TableTreeFilter {
       private final Node graphic;
       private final Node buttonGraphic;
       private final String text;
       private final FileType filter;
       private final ImporterType importerType;

       private TableTreeFilter( FileType filter, String text, ImporterType importerType ) {
           this( filter, text, importerType, null );
        }

       private TableTreeFilter( FileType filter, String text, ImporterType importerType, Node graphic ) {
           this.filter = filter;
           this.text = text;
           this.importerType = importerType;
           // Without a supplied graphic, two separate icon nodes are made, one for the dropdown
           // cell and one for the button cell; a supplied graphic is used in the dropdown only.
           if ( graphic == null ) {
                 this.graphic = createGraphicFor( filter );
                 this.buttonGraphic = createGraphicFor( filter );
           } else {
                 this.graphic = graphic;
                 this.buttonGraphic = null;
           }
       }

        Node getGraphic() {
            return graphic;
        }

        Node getButtonGraphic() {
            return this.buttonGraphic;
        }

        String getText() {
            return text;
        }

        boolean isDisable() {
            return false;
        }

        double getPrefHeight() {
            return ModelBrowserFrame.cellHeight;
        }

        @Override
        public String toString() {
            return text;
        }
    } // TableTreeFilter

    /**
     * Collects the entries of one directory: with a maximum depth of 1, each entry, directories
     * included, arrives through visitFile, while the start directory only passes through
     * preVisitDirectory and postVisitDirectory.
     */
    private static final class ChildrenVisitor extends SimpleFileVisitor< Path > {

        private final ArrayList< Path > fileList = new ArrayList< Path >();

        /**
         * Holds paths that could not be read; PathItem.getChildren checks whether a directory
         * itself landed here to drop directories that cannot be opened.
         */
        private final ArrayList< Path > failedList = new ArrayList< Path >( 2 );

        private ArrayList< Path > getChildren() {
            return fileList;
        }

        @Override
        public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) {
            fileList.add( file );
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed( Path file, IOException exc ) {
            failedList.add( file );
            // TERMINATE ends the walk at the first failure, so entries reported after a failing
            // one are not collected.
            return FileVisitResult.TERMINATE;
        }
    } // ChildrenVisitor


    /**
     * An inner class because it reads the outer isSingleRootDropped, selFileType and
     * pathItemNameComparator. Each directory item caches its filtered listing in children and
     * keeps its subdirectory items in childDirList.
     */
    private final class PathItem  {

        private final Path path;
        private final boolean isLeaf;
        private final boolean isRoot;
        /**
         * Set only for files whose suffix maps to one of the six supported types; the ALL3D filter
         * lists a file only when it is true.
         */
        private boolean isSupported3Dtype = false;
        private FileType leafFileType = FileType.ALL;
        private final PathItem parent;
        /**
         * Unlike children, this list survives resetFirstTime, so a reset still recurses through
         * directories listed before and a reload can reuse their items.
         */
        private ArrayList< PathItem > childDirList = null;

        private final StringProperty fileNameProp;
        private final StringProperty fileSizeProp;
        private final StringProperty fileDateProp;

        /**
         * size holds the file size in rounded kilobytes, and millis the last modified time read
         * without following links.
         */
        private int size = 0;
        private long millis = 0;

        private ObservableList< PathItem > children = null;
        /**
         * While true, getChildren lists the directory on its next call; resetFirstTime sets it
         * back to true.
         */
        private boolean isChildrenFirstTime = true;

        /**
         * The empty option set means walkFileTree does not follow symbolic links.
         */
        private final Set< FileVisitOption > options = EnumSet.noneOf( FileVisitOption.class ); // No links

        /**
         * The item's position in the path combo box, rewritten each time the path is rebuilt or
         * shortened.
         */
        private int comboIndex = -1; // Position in the path combo box

        private PathItem( Path path, PathItem parent ) {
            this.path = path;
            this.parent = parent;
            // A null parent makes the item a root, taken as a directory without checking the file
            // system.
            this.isRoot = ( parent == null ) ? true : false;
            if ( this.isRoot ) {
                this.isLeaf = false;
            } else {
                // NOFOLLOW_LINKS makes a symbolic link to a directory count as a leaf.
                this.isLeaf = !Files.isDirectory( path, LinkOption.NOFOLLOW_LINKS );
            }

            fileNameProp = new SimpleStringProperty( this, "fileName" );
            fileSizeProp = new SimpleStringProperty( this, "fileSize" );
            fileDateProp = new SimpleStringProperty( this, "fileDate" );
            try {
                // file name
                Path fileName;
                if ( path == null ) {
                    fileNameProp.set( "NA" );
                } else if ( this.isRoot ) {
                    if ( isSingleRootDropped ) {
                        fileNameProp.set( path.getFileName().toString() );
                    } else {
                        FileStore fileStore;
                        if ( ( fileStore = Files.getFileStore( path ) ) != null && fileStore.toString() != null ) {
                            fileNameProp.set( fileStore.toString() ); // On Windows, drive names
                        } else {
                            fileNameProp.set( path.getFileName().toString() );
                        }
                    }
                } else if ( ( fileName = path.getFileName()) != null ) {
                    String nameStr = fileName.toString();
                    fileNameProp.set( nameStr );
                    // The suffix is the text after the last dot, compared case-insensitively, so
                    // "model.OBJ" gives OBJ; a name without a dot is compared whole, since
                    // lastIndexOf returns -1 and the substring starts at 0.
                    String suffix = nameStr.substring( nameStr.lastIndexOf( '.' ) + 1);
                    if ( suffix.equalsIgnoreCase( "3ds" ) ) {
                        this.leafFileType = FileType.TDS;
                        this.isSupported3Dtype = true;
                    } else if ( suffix.equalsIgnoreCase( "dae" ) || suffix.equalsIgnoreCase( "zae" ) ) {
                        this.leafFileType = FileType.COL;
                        this.isSupported3Dtype = true;
                    } else if ( suffix.equalsIgnoreCase( "obj" ) ) {
                        this.leafFileType = FileType.OBJ;
                        this.isSupported3Dtype = true;
                    } else if ( suffix.equalsIgnoreCase( "stl" ) ) {
                        this.leafFileType = FileType.STL;
                        this.isSupported3Dtype = true;
                    } else if ( suffix.equalsIgnoreCase( "x3d" ) || suffix.equalsIgnoreCase( "x3dz" ) ) {
                        this.leafFileType = FileType.X3D;
                        this.isSupported3Dtype = true;
                    } else if ( suffix.equalsIgnoreCase( "fxml" ) ) {
                        this.leafFileType = FileType.FXML;
                        this.isSupported3Dtype = true;
                    }
                } else {
                    fileNameProp.set( path.toString() );
                }

                // size
                if ( path == null || this.isRoot || ! this.isLeaf ) {
                    fileSizeProp.set( "" );
                } else {
                    // Bytes are divided by 1024 and rounded to the nearest integer: 1536 bytes
                    // give 1.5 plus 0.5, so 2 KB.
                    this.size = (int) ( (double )Files.size( path ) / 1024 + 0.5 );
                    // Any file under 512 bytes, including an empty one, rounds to 0 and is shown
                    // as 1 KB.
                    this.size = Math.max( 1, this.size );
                    fileSizeProp.set( numFormatSizeKB.format( this.size ) );
                }

                // date
                if ( path == null ) {
                    fileDateProp.set( "" );
                } else {
                    this.millis = Files.getLastModifiedTime( path, LinkOption.NOFOLLOW_LINKS ).to( TimeUnit.MILLISECONDS );
                    // The date is read in UTC and cut to the part before 'T' with dashes turned
                    // into dots, so "yyyy-MM-dd" becomes "yyyy.MM.dd"; near midnight this can
                    // differ from the local date.
                    LocalDateTime time = LocalDateTime.ofEpochSecond( (long) ( this.millis / 1000. ), 0, ZoneOffset.UTC );
                    String timeStr = time.toString();
                    int index = timeStr.indexOf( 'T' );
                    timeStr = timeStr.substring( 0, index );
                    timeStr = timeStr.replace( '-', '.' );
                    fileDateProp.set( timeStr );
                }
            } catch ( IOException e) {
                // Properties not yet set when the error occurs stay null. For example, a failing
                // size read leaves the date null and millis at 0.
                e.printStackTrace();
            }
        } // Constructor

        // For Name column
        private StringProperty fileNameProperty() {
            return fileNameProp;
        }
        private void setFileName( String value ) {
            fileNameProperty().set(value);
        }
        private String getFileName() {
            return fileNameProperty().get();
         }
        // For Size column
        private StringProperty fileSizeProperty() {
            return fileSizeProp;
        }
        private void setFileSize( String value ) {
            fileSizeProperty().set( value );
        }
        private String getFileSize() {
            return fileSizeProperty().get();
        }
        private int getSize() {
            return this.size;
        }
        // For Date column
        private StringProperty fileDateProperty() {
            return fileDateProp;
        }
        private void setFileDate( String value ) {
            fileDateProperty().set( value );
        }
        private String getFileDate() {
            return fileDateProperty().get();
        }
        private long getTime() {
            return this.millis;
        }

        private Path getPath() {
            return this.path;
        }

        private PathItem getParent() {
            return this.parent;
        }

        private FileType getLeafFileType() {
            return this.leafFileType;
        }

        /**
         * The children list is cleared in place, and the table may be showing that same list, so
         * refreshTreeAndTable sets a freshly loaded list afterwards. childDirList is kept so the
         * reset reaches every directory listed before.
         */
        private void resetFirstTime() {
            this.isChildrenFirstTime = true;
            if ( this.children != null ) {
                this.children.clear();
                this.children = null;
            }
            if ( this.childDirList != null && this.childDirList.size() > 0 ) {
                for ( PathItem child : this.childDirList ) {
                    child.resetFirstTime();
                }
            }
        }

        // has Dir subchildren? A group is empty or not!!!
        private boolean hasDirChildren() {
            if ( this.isLeaf ) {
                return false;
            } else {
                int count = 0;
                // Before the first listing the directory is walked and its visible subdirectories
                // counted; after it, childDirList is used, which also leaves out directories that
                // could not be opened.
                if ( isChildrenFirstTime ) {
                    try {
                        ChildrenVisitor fileVisitor = new ChildrenVisitor();
                        Files.walkFileTree( this.path, this.options, 1, fileVisitor );
                        ArrayList< Path > children = fileVisitor.getChildren();
                        for ( Path p : children ) {
                            if ( p == null )
                                continue;
                            if ( Files.isHidden( p ) )
                                continue;
                            if ( Files.isDirectory( p, LinkOption.NOFOLLOW_LINKS ) ) {
                                count += 1;
                            }
                        }
                    } catch ( IOException e ) {}
                } else {
                    if ( this.childDirList != null ) {
                        count = this.childDirList.size();
                    }
                }
                return count > 0 ? true : false;
            }
        }

        // Loads the visible children once: directories and the files matching the selected filter.
        private ObservableList< PathItem > getChildren() {
            // Files and reset items are never listed here; for a file the method returns null
            // because children is never assigned.
            if ( isChildrenFirstTime && !isLeaf ) {
                isChildrenFirstTime = false;
                try {
                    // The field is assigned before the walk, so an empty directory or an
                    // IOException still returns a list.
                    children = FXCollections.observableArrayList();

                    ChildrenVisitor fileVisitor = new ChildrenVisitor();
                    Files.walkFileTree( this.path, this.options, 1, fileVisitor );
                    // This local list of paths shadows the children field; this.children is the
                    // list that gets filled and returned.
                    ArrayList< Path > children = fileVisitor.getChildren();

                    if ( children == null || children.size() <= 0 ) {
                        return this.children;
                    }

                    ArrayList< Path > dirs = new ArrayList< Path >();
                    ArrayList< Path > files = new ArrayList< Path >();

                    boolean isDirectory;
                    boolean isFile;
                    for ( Path p : children ) {
                        if ( p == null )
                            continue;
                        if ( Files.isHidden( p ) )
                            continue;

                        // Hidden entries are skipped above, and directories are sorted apart from
                        // files before either gets a PathItem.
                        isDirectory = Files.isDirectory( p, LinkOption.NOFOLLOW_LINKS );
                        if ( isDirectory ) {
                            dirs.add( p );
                            continue;
                        }

                        // Only regular files are listed, so symbolic links and special files
                        // appear in neither group.
                        isFile = Files.isRegularFile( p, LinkOption.NOFOLLOW_LINKS );
                        if ( isFile ) {
                            files.add( p );
                        }
                    }
                    ChildrenVisitor visitor = null;
                    Path p = null;
                    // A directory listed before keeps its item, which the tree or the table may
                    // still hold, so the next reset still reaches that item's cached listing.
                    ArrayList< PathItem > oldDirList = new ArrayList< PathItem >();
                    if ( this.childDirList == null ) {
                        this.childDirList = new ArrayList< PathItem >();
                    } else {
                        oldDirList.addAll( this.childDirList );
                        this.childDirList.clear();
                    }

                    int dirCount = dirs.size();
                    if (dirCount>0) {
                        visitor = null;
                        p = null;
                        // Drop directories that cannot be visited.
                        //
                        for ( int n = dirCount - 1; n >= 0; n-- ) {
                            p = dirs.get( n );
                            visitor = new ChildrenVisitor();
                            Files.walkFileTree( p, this.options, 1, visitor );
                            if ( visitor.failedList.contains( p ) ) {
                                dirs.remove( n );
                            }
                        }
                    }

                    PathItem child;
                    for ( Path dir : dirs ) {
                        child = null;
                        // A directory listed before gets its old item back, matched by path.
                        for ( PathItem oldDir : oldDirList ) {
                            if ( oldDir.path.equals( dir ) ) {
                                child = oldDir;
                            }
                        }
                        if ( child == null ) {
                            child = new PathItem( dir, this );
                        }
                        this.children.add( child );
                        this.childDirList.add( child );
                    }

                    for ( Path file : files ) {
                        // Files get new items on every listing. A file is kept if the filter is
                        // ALL, if it is ALL3D and the file's type is supported, or if the filter
                        // equals its type; under OBJ, "a.obj" is listed and "b.stl" is not.
                        child = new PathItem( file, this );
                        // Filter out non relevant 3D files
                        if ( ( selFileType == FileType.ALL3D && child.isSupported3Dtype ) ||
                                ( selFileType == child.leafFileType ) ||
                                ( selFileType == FileType.ALL ) ) {
                            this.children.add( child );
                        }
                    }
                    // Sorting with the shared name comparator puts directories first, then files,
                    // each by case-insensitive name.
                    FXCollections.sort( this.children, pathItemNameComparator );
                } catch ( IOException e) {
                    // On an IOException the message is printed and the list holds only the entries
                    // added before the failure.
                    System.out.println( "PathItem getChildren = " + e.getMessage() );
                }
            }
            return this.children;
        }

        @Override
        public String toString() {
            return fileNameProp.get();
        }
    } // PathItem

} // class ModelBrowserFileChooser
