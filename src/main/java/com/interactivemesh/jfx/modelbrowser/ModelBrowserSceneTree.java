/*
 * Mirrors a JavaFX 3D scene graph rooted at a Group in a TreeTableView, with one row per node. The
 * columns show an id with a state icon, the transform kinds, the triangle face count and the Phong
 * texture maps. NodeTreeItem wraps each node, builds its child items lazily on the first
 * getChildren call and caches the column strings. A context menu is rebuilt each time it shows,
 * with actions chosen by whether the selected item is a group, a Shape3D or a light. Those actions
 * change visibility, draw mode or light state, recursing through subtrees where needed, and then
 * force the cells to redraw. setup(Group) must run before the expand, select or menu actions, and
 * setup(ModelBrowserSubScene) must run before any Look at action.
 */
package com.interactivemesh.jfx.modelbrowser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

final class ModelBrowserSceneTree {  // package access
    
    /**
     * Shared formatter for face counts; grouping is switched on in the static block, so 12345
     * faces show with the locale's grouping separator, e.g. "12,345".
     */
    private final static NumberFormat numFormatFaces = NumberFormat.getIntegerInstance();

    static {
        numFormatFaces.setGroupingUsed(true);
    }

    /**
     * The one table this class owns; its root item is hidden, so the top-level rows are the
     * children of the current root Group.
     */
    private final TreeTableView<Node>  treeTableView;

    /**
     * Set together with currRoot by setup(Group) and null until then, so expandRoots,
     * expandSelectedGroup and selectNode need setup to have run first.
     */
    private NodeTreeItem currRootItem = null;
    private Group        currRoot     = null;
    
    /**
     * Initial preferred column widths in pixels, applied once when the columns are built.
     */
    private double  colIdWidth = 250;
    private double  colTrfWidth = 78;
    private double  colFaceWidth = 79;
    private double  colMapWidth = 81;

    private final SceneTreeContextMenu  stContextMenu;
    /**
     * Grey background for MenuSeparator labels, so each label's text covers the separator line
     * drawn beneath it.
     */
    private final Background            bg = new Background(new BackgroundFill(Color.web("0xc9c9c9"),null,null));
    
    /**
     * Sub-scene that receives Look at requests; null until setup(ModelBrowserSubScene) is called.
     */
    private ModelBrowserSubScene  currSubScene = null;
    
    /**
     * Optional stylesheet added to the context menu's scene each time the menu shows; null means
     * none is added.
     */
    private final String  cssUrlString;
    
    

    /**
     * Columns are built before the context menu is attached; the menu's handlers only read
     * cssUrlString when the menu shows, so assigning it last is enough.
     */
    ModelBrowserSceneTree(String cssUrlString) {  // package access
        this.treeTableView = new TreeTableView<>();
        this.treeTableView.setShowRoot(false);
        this.createSceneTreeTable();

        stContextMenu = new SceneTreeContextMenu();
        treeTableView.setContextMenu(stContextMenu);
        
        this.cssUrlString = cssUrlString;
    }
    
    
    TreeTableView<Node> getTreePane() {  // package access
        return treeTableView;
    }
    
    /**
     * Stores the sub-scene to which both Look at actions pass the selected node.
     */
    void setup(ModelBrowserSubScene  currSubScene) {
        this.currSubScene = currSubScene;
    }

    // package access
    void setup(Group  currRoot) {
        // Replaces the displayed graph: a fresh NodeTreeItem wraps the new root, and items from
        // any previous root are no longer reachable from the table.
        this.currRoot = currRoot;
        currRootItem = new NodeTreeItem(currRoot);
        currRootItem.setExpanded(true);
        treeTableView.setRoot(currRootItem);
        // Reading the children triggers the lazy build of the first level; a root with exactly one
        // child, such as a single loaded model group, also gets that child expanded so its
        // contents appear at once.
        ObservableList<TreeItem<Node>> rootChildren =  currRootItem.getChildren();
        if (rootChildren.size() == 1) {
            rootChildren.get(0).setExpanded(true);
        }
        // Any previous selection referred to items of the old tree, so it is cleared.
        treeTableView.getSelectionModel().clearSelection();
    }
    
    /**
     * Expands or collapses every non-leaf top-level item and, through expandGroup, every group
     * beneath it; leaves such as shapes and empty groups are skipped.
     */
    private void expandRoots(boolean  expand) {
        for (TreeItem<Node> item : currRootItem.getChildren()) {
            if (! item.isLeaf()) {
                // Recursing into a group calls getChildren on it, so a full expand also builds the
                // NodeTreeItems of the whole subtree.
                expandGroup(item, expand);
                item.setExpanded(expand);
            }
        }
    }

    /**
     * Acts only on a selected group item; no selection, a leaf or the hidden root item are
     * ignored.
     */
    private void expandSelectedGroup(boolean  expand) {
        TreeItem<Node> item = treeTableView.getSelectionModel().getSelectedItem();
        if ( (item != null) && (! item.isLeaf()) && (item != currRootItem) ) {
            expandGroup(item, expand);
            item.setExpanded(expand);
        }
    }
    
    /**
     * Depth-first walk in which each non-leaf child's subtree is processed before that child's own
     * expanded flag is set; empty groups count as leaves and are skipped.
     */
    private void expandGroup(TreeItem<Node> item, boolean  expand) {
        for (TreeItem<Node>  subItem : item.getChildren()) {
            if (! subItem.isLeaf()) {
                expandGroup(subItem, expand);
                subItem.setExpanded(expand);
            }
        }
    }
    
    /**
     * Sets visibility only on Shape3D leaves of the subtree; the visible flags of groups, lights,
     * cameras and the starting item's own node are left unchanged.
     */
    private void showHideSubGraph(TreeItem<Node> item, boolean  show) {
        for (TreeItem<Node>  subItem : item.getChildren()) {
            if (subItem.isLeaf()) {
                Node node = subItem.getValue();
                if (node instanceof Shape3D) {
                    node.setVisible(show);
                }
            }
            else {
                showHideSubGraph(subItem, show);
            }
        }
    }
    
    /**
     * Same traversal as showHideSubGraph, but sets each Shape3D leaf to FILL or LINE draw mode.
     */
    private void fillLineSubGraph(TreeItem<Node> item, DrawMode  drawMode) {
        for (TreeItem<Node>  subItem : item.getChildren()) {
            if (subItem.isLeaf()) {
                Node node = subItem.getValue();
                if (node instanceof Shape3D) {
                    ((Shape3D)node).setDrawMode(drawMode);
                }
            }
            else {
                fillLineSubGraph(subItem, drawMode);
            }
        }
    }
    
    /**
     * Reveals and selects the row for a given scene node, such as one picked in the 3D view. It
     * collects the node's ancestors up to currRoot, walks them from the top down, expanding each
     * matching item, and then searches the last level for the node itself.
     */
    void selectNode(Node node) {
        treeTableView.getSelectionModel().clearSelection();
        ArrayList<Group>  groups = new ArrayList<>();
        Parent p = node.getParent();
        // Every ancestor below currRoot is cast to Group, which matches the tree, where only
        // Groups have child items; a parent of another type would throw ClassCastException.
        while ( (p != null) && (p != currRoot) ) {
            groups.add( (Group)p );
            p = p.getParent();
        }
        TreeItem<Node> item = currRootItem;
        item.setExpanded(true);
        ObservableList<TreeItem<Node>> itemChildren = currRootItem.getChildren();
        int s = groups.size();
        if (s > 0) {
            // Ancestors were collected bottom-up, so iterating from the end goes from just below
            // the root to the direct parent. For a node in C, inside B, inside A, under the root,
            // groups is [C, B, A] and the loop visits A, then B, then C.
            for (int i=(s-1); i >= 0; i--) {  // go down
                Group g = groups.get(i);
                for (TreeItem<Node>  ti : itemChildren) {
                    if (ti.getValue() == g) {
                        item = ti;
                        break;
                    }
                }
                // Expanding each level and then reading its children builds that level's items on
                // demand, so the next lookup has items to search.
                item.setExpanded(true);
                itemChildren = item.getChildren();
            }
        }
        // Items are matched by identity, so the item found wraps exactly this node.
        TreeItem<Node>  selectedItem = null;
        int  index = 0;
        for (TreeItem<Node>  ti : itemChildren) {
            index += 1;
            if (ti.getValue() == node) {
                selectedItem = ti;
                break;
            }
        }
        // The row index is valid only because every ancestor was expanded above; scrolling first
        // brings the row into view before it is selected and the table takes focus.
        int row = treeTableView.getRow(selectedItem);
        treeTableView.scrollTo(row);
        treeTableView.getSelectionModel().select(selectedItem);
        treeTableView.requestFocus();
    }

    
    /**
     * Builds four unsortable columns. Each one takes the row's NodeTreeItem itself as its cell
     * value, and each cell factory picks the one string or graphic that column shows.
     */
    private void createSceneTreeTable() {
        TreeTableColumn<Node, NodeTreeItem>  colId = new TreeTableColumn<>("Id");
        colId.setSortable(false);
        colId.setPrefWidth(colIdWidth);
        EventHandler<MouseEvent>  onMouseClickedNode = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (me.getSource() != null) {
                    Object content = ((TreeTableCell)me.getSource()).getItem();
                    if ((content != null) && (content instanceof NodeTreeItem)) {
                    }
                }
            }
        };
        colId.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<Node, NodeTreeItem>, ObservableValue<NodeTreeItem>>() {
            @Override
            public ObservableValue<NodeTreeItem> call(TreeTableColumn.CellDataFeatures<Node, NodeTreeItem> treeCDF) {
                // The value of CellDataFeatures is the row's TreeItem, and every item in this tree
                // is created as a NodeTreeItem, so the cast holds and cells can reach the item's
                // cached strings and icon.
                return new ReadOnlyObjectWrapper<>((NodeTreeItem)treeCDF.getValue());
            }
        });
        colId.setCellFactory(new Callback<TreeTableColumn<Node, NodeTreeItem>, TreeTableCell<Node, NodeTreeItem>>() {
            @Override
            public TreeTableCell<Node, NodeTreeItem> call(TreeTableColumn<Node, NodeTreeItem> nodeNodeTreeItemTreeTableColumn) {
                return new TreeTableCell<Node, NodeTreeItem>() {
                    @Override
                    protected void updateItem(NodeTreeItem item, boolean  empty) {
                        super.updateItem(item, empty);
                        // A filled cell shows the id and a new icon built from the node's current
                        // state; empty cells reset text and graphic, because cells are reused for
                        // other rows as the table scrolls.
                        if ((item != null) && (! empty)) {
                            setText(item.getId());
                            setGraphic(item.getGraphicNode());
                            setOnMouseClicked(onMouseClickedNode);
                        }
                        else {
                            setText("   ");
                            setGraphic(null);
                        }
                    }
                };
            }
        });

        TreeTableColumn<Node, NodeTreeItem>  colTrf = new TreeTableColumn<>("Transforms");
        colTrf.setSortable(false);
        colTrf.setPrefWidth(colTrfWidth);
        colTrf.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<Node, NodeTreeItem>, ObservableValue<NodeTreeItem>>() {
            @Override
            public ObservableValue<NodeTreeItem> call(TreeTableColumn.CellDataFeatures<Node, NodeTreeItem> treeCDF) {
                return new ReadOnlyObjectWrapper<>((NodeTreeItem)treeCDF.getValue());
            }
        });
        colTrf.setCellFactory(new Callback<TreeTableColumn<Node, NodeTreeItem>, TreeTableCell<Node, NodeTreeItem>>() {
            @Override
            public TreeTableCell<Node, NodeTreeItem> call(TreeTableColumn<Node, NodeTreeItem> nodeNodeTreeItemTreeTableColumn) {
                return new TreeTableCell<Node, NodeTreeItem>() {
                    {
                        // Instance initializer: transform codes are centered in their column.
                        setAlignment(Pos.CENTER);
                    }
                    @Override
                    protected void updateItem(NodeTreeItem item, boolean  empty) {
                        super.updateItem(item, empty);
                        if ((item != null) && (! empty)) {
                            // Cached string such as "T R S"; see getTransforms.
                            setText(item.getTransforms());
                        }
                        else setText("     ");
                    }
                };
            }
        });

        TreeTableColumn<Node, NodeTreeItem>  colFace = new TreeTableColumn<>("Faces");
        colFace.setSortable(false);
        colFace.setPrefWidth(colFaceWidth);
        colFace.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<Node, NodeTreeItem>, ObservableValue<NodeTreeItem>>() {
            @Override
            public ObservableValue<NodeTreeItem> call(TreeTableColumn.CellDataFeatures<Node, NodeTreeItem> treeCDF) {
                return new ReadOnlyObjectWrapper<>((NodeTreeItem)treeCDF.getValue());
            }
        });
        colFace.setCellFactory(new Callback<TreeTableColumn<Node, NodeTreeItem>, TreeTableCell<Node, NodeTreeItem>>() {
            @Override
            public TreeTableCell<Node, NodeTreeItem> call(TreeTableColumn<Node, NodeTreeItem> nodeNodeTreeItemTreeTableColumn) {
                return new TreeTableCell<Node, NodeTreeItem>() {
                    {
                        // Right-aligned so that grouped face counts line up by digit.
                        setAlignment(Pos.CENTER_RIGHT);
                    }
                    @Override
                    protected void updateItem(NodeTreeItem item, boolean  empty) {
                        super.updateItem(item, empty);
                        if ((item != null) && (! empty)) {
                            // Cached count, or blank padding for nodes that are not triangle
                            // meshes; see getFaces.
                            setText(item.getFaces());
                        }
                        else setText("     ");
                    }
                };
            }
        });

        TreeTableColumn<Node, NodeTreeItem>  colMap = new TreeTableColumn<>("Maps");
        colMap.setSortable(false);
        colMap.setPrefWidth(colMapWidth);
        colMap.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<Node, NodeTreeItem>, ObservableValue<NodeTreeItem>>() {
            @Override
            public ObservableValue<NodeTreeItem> call(TreeTableColumn.CellDataFeatures<Node, NodeTreeItem> treeCDF) {
                return new ReadOnlyObjectWrapper<>((NodeTreeItem)treeCDF.getValue());
            }
        });
        colMap.setCellFactory(new Callback<TreeTableColumn<Node, NodeTreeItem>, TreeTableCell<Node, NodeTreeItem>>() {
            @Override
            public TreeTableCell<Node, NodeTreeItem> call(TreeTableColumn<Node, NodeTreeItem> nodeNodeTreeItemTreeTableColumn) {
                return new TreeTableCell<Node, NodeTreeItem>() {
                    {
                        setAlignment(Pos.CENTER);
                    }
                    @Override
                    protected void updateItem(NodeTreeItem item, boolean  empty) {
                        super.updateItem(item, empty);
                        if ((item != null) && (! empty)) {
                            // Cached map codes such as "D Sp"; see getMaps.
                            setText(item.getMaps());
                        }
                        else setText("     ");
                    }
                };
            }
        });

        // setAll replaces any existing columns; the display order is Id, Transforms, Faces, Maps.
        treeTableView.getColumns().setAll(colId, colTrf, colFace, colMap);
    }

    
    
    /**
     * Tree item for one scene node. Its type flags are fixed when it is built, and its id, face,
     * map and transform strings are computed on first request and then reused, so later changes to
     * those are not shown. The icon from getGraphicNode is rebuilt at each cell update, so it
     * follows visibility, draw mode and light state.
     */
    public final class NodeTreeItem extends TreeItem<Node> {

        private String   id         = null;
        private String   faces      = null;
        private String   maps       = null;
        private String   transforms = null;

        /**
         * The constructor's else-if chain sets at most one of these four; a node of any other type
         * keeps all four false and is shown as a leaf with a transparent icon.
         */
        private boolean  isCamera  = false;
        private boolean  isLight   = false;
        private boolean  isShape3D = false;
        private boolean  isGroup   = false;

        /**
         * Set by the parent item's getChildren for an empty Group, so the Group is shown as a leaf
         * without an expand arrow.
         */
        private boolean  hasNoChildren = false;

        /**
         * Guards the one-time lazy build in getChildren.
         */
        private boolean  isChildrenFirstTime = true;


        
        public NodeTreeItem(Node node) {
            super(node);

            if (node instanceof Shape3D) {
                this.isShape3D = true;
            }
            else if (node instanceof LightBase) {
                this.isLight = true;
            }
            else if (node instanceof Camera) {
                this.isCamera = true;
            }
            else if (node instanceof Group) {
                this.isGroup = true;
            }
        }


        @Override
        public String toString() {
            return this.getValue().toString();
        }

        @Override
        public boolean isLeaf() {
            // Every non-Group is a leaf, and a Group is a leaf only when its parent flagged it as
            // empty; the root item is never flagged, so it is never a leaf.
            return (! this.isGroup) || (this.hasNoChildren);
        }

        
        private boolean isNodeVisible() {
            return this.getValue().isVisible();
        }

        /**
         * Id read once and cached; a null or empty node id is shown as "na".
         */
        private String getId() {
            if (this.id == null) {
                this.id = this.getValue().getId();
                if ((this.id == null) || (this.id.length() < 1)) {
                    this.id = "na";
                }
            }
            return this.id;
        }

        /**
         * Builds a new icon on each call. Groups get a yellow 12 by 9 rectangle, filled if visible
         * and outlined if hidden. Shapes, lights and cameras get a circle in blue, orange or
         * green, filled when visible and only outlined when hidden or, for lights, switched off. A
         * visible wireframe shape gets three outlined arcs instead, and any other node a
         * transparent rectangle.
         */
        private Node getGraphicNode() {
            Node  node = this.getValue();
            Node  shape = null;
            if (this.isGroup) {
                shape = new Rectangle(0d, 0d, 12, 9);
                if (node.isVisible()) {
                    ((Rectangle)shape).setFill(Color.rgb(255,226,0));
                }
                else {
                    ((Rectangle)shape).setFill(null);
                    ((Rectangle)shape).setStroke(Color.rgb(255,226,0));
                    ((Rectangle)shape).setStrokeWidth(1d);
                }
            }
            else {
                Color  nodeColor = null;
                if (this.isShape3D) {
                    nodeColor = Color.DODGERBLUE;
                }
                else if (this.isLight) {
                    nodeColor = Color.ORANGE;
                }
                else if (this.isCamera) {
                    nodeColor = Color.GREEN;
                }
                if (nodeColor != null) {
                    // Circle centred at (5, 6) with radius 5, so it spans 0 to 10 horizontally,
                    // close to the 12 by 9 group rectangle.
                    shape = new Circle(5, 6, 5);
                    if (node.isVisible()) {
                        if (this.isShape3D) {
                            if (((Shape3D)this.getValue()).getDrawMode() == DrawMode.LINE) {
                                // Three ROUND arcs starting at 0, 120 and 240 degrees, each 120
                                // degrees wide, together outline the circle split into three pie
                                // slices, drawn only as strokes to mark the wireframe mode.
                                Arc  arc1 = new Arc(5, 6, 5, 5, 0, 120);
                                arc1.setType(ArcType.ROUND);
                                arc1.setFill(null);
                                arc1.setStroke(nodeColor);
                                arc1.setStrokeWidth(0.8);
                                Arc  arc2 = new Arc(5, 6, 5, 5, 120, 120);
                                arc2.setType(ArcType.ROUND);
                                arc2.setFill(null);
                                arc2.setStroke(nodeColor);
                                arc2.setStrokeWidth(0.8);
                                Arc  arc3 = new Arc(5, 6, 5, 5, 240, 120);
                                arc3.setType(ArcType.ROUND);
                                arc3.setFill(null);
                                arc3.setStroke(nodeColor);
                                arc3.setStrokeWidth(0.8);

                                // The three arcs have to be returned as one graphic, so they are
                                // wrapped in a Pane, which replaces the circle.
                                shape = new Pane();
                                ((Pane)shape).getChildren().addAll(arc1,arc2,arc3);
                            }
                            else {
                                ((Circle)shape).setFill(nodeColor);
                                ((Circle)shape).setStroke(nodeColor);
                                ((Circle)shape).setStrokeWidth(0.8);
                            }
                        }
                        else if (this.isLight) {
                            if (((LightBase)this.getValue()).isLightOn()) {
                                ((Circle)shape).setFill(nodeColor);
                                ((Circle)shape).setStroke(nodeColor);
                                ((Circle)shape).setStrokeWidth(0.8);
                            }
                            else {
                                ((Circle)shape).setFill(null);
                                ((Circle)shape).setStroke(nodeColor);
                                ((Circle)shape).setStrokeWidth(0.8);
                            }
                        }
                        else {
                            ((Circle)shape).setFill(nodeColor);
                            ((Circle)shape).setStroke(nodeColor);
                            ((Circle)shape).setStrokeWidth(0.8);
                        }
                    }
                    else {
                        ((Circle)shape).setFill(null);
                        ((Circle)shape).setStroke(nodeColor);
                        ((Circle)shape).setStrokeWidth(0.8);
                    }
                }
                else {  // show transparent shape
                    // A transparent rectangle the size of the group icon keeps the text of these
                    // rows indented like the others.
                    shape = new Rectangle(0d, 0d, 12, 9);
                    ((Rectangle)shape).setFill(Color.TRANSPARENT);
                }
            }
            return shape;
        }


        /**
         * The TriangleMesh faces array holds getFaceElementSize ints per face, so dividing its
         * size by that gives the triangle count; with the default layout of a point and a texcoord
         * index per vertex (6 ints per face), 3600 ints give 600 faces. Any other node or mesh
         * shows blank padding, and the result is cached.
         */
        private String getFaces() {
            if (this.faces == null) {
                Node node = this.getValue();
                if (node instanceof MeshView) {
                    Mesh mesh = ((MeshView)node).getMesh();
                    if ( (mesh != null) && (mesh instanceof TriangleMesh) ) {
                        TriangleMesh tm = (TriangleMesh)mesh;
                        int faces = tm.getFaces().size() / tm.getFaceElementSize();
                        this.faces = numFormatFaces.format(faces);
                    }
                }
                if (this.faces == null) {
                    this.faces = "     ";
                }
            }
            return this.faces;
        }

        /**
         * Lists which PhongMaterial maps are set, as space-separated codes in the fixed order B,
         * D, Se, Sp; a material with diffuse and specular maps gives "D Sp". A non-Phong material,
         * or one with no maps, shows padding, and the result is cached.
         */
        private String getMaps() {
            if (this.maps == null) {
                Node node = this.getValue();
                if (node instanceof Shape3D) {
                    Material  material = ((Shape3D)node).getMaterial();
                    if (material instanceof PhongMaterial) {
                        PhongMaterial  phong = (PhongMaterial)material;
                        StringBuilder  sb = new StringBuilder();
                        if (phong.getBumpMap() != null) {
                            sb.append("B ");    // bump
                        }
                        if (phong.getDiffuseMap() != null) {
                            sb.append("D ");    // diffuse
                        }
                        if (phong.getSelfIlluminationMap() != null) {
                            sb.append("Se ");   // self-illumination
                        }
                        if (phong.getSpecularMap() != null) {
                            sb.append("Sp ");   // specular
                        }
                        if (sb.length() > 0) {
                            // Drops the trailing space appended after the last code.
                            this.maps = sb.substring(0, (sb.length() - 1));
                        }
                    }
                }
                if (this.maps == null) {
                    this.maps = "     ";
                }
            }
            return this.maps;
        }
        
        /**
         * Adds one letter per transform in list order: T for Translate, R for Rotate, S for Scale,
         * A for Affine; any other Transform type adds nothing. [Translate, Rotate, Translate]
         * gives "T R T", and an empty list or one with only other types shows padding. The result
         * is cached.
         */
        private String getTransforms() {
            if (this.transforms == null) {
                ObservableList<Transform>  trfs = this.getValue().getTransforms();
                if (! trfs.isEmpty()) {
                    StringBuilder  sb = new StringBuilder();
                    for (Transform trf : trfs) {
                        if (trf instanceof Translate) {
                            sb.append("T ");
                        }
                        else if (trf instanceof Rotate) {
                            sb.append("R ");
                        }
                        else if (trf instanceof Scale) {
                            sb.append("S ");
                        }
                        else if (trf instanceof Affine) {
                            sb.append("A ");
                        }
                    }
                    if (sb.length() > 0) {
                        this.transforms = sb.substring(0, (sb.length()-1));
                    }
                }
                if (this.transforms == null) {
                    this.transforms = "     ";
                }
            }
            return this.transforms;
        }
        

        /**
         * Builds the child items once, on first access by the table or by this class; later calls
         * return the same list, so nodes later added to or removed from the Group are not
         * mirrored.
         */
        @Override
        public ObservableList<TreeItem<Node>> getChildren() {
            if (this.isChildrenFirstTime) {
                // The flag is cleared before building, so the super.getChildren calls below and
                // any re-entrant call skip this block.
                this.isChildrenFirstTime = false;
                ObservableList<TreeItem<Node>>  childrenNTIs = null;
                if (this.isGroup) {
                    childrenNTIs = FXCollections.observableArrayList();
                    final ObservableList<Node>  childrenNodes = ((Group) this.getValue()).getChildren();
                    for (Node node : childrenNodes) {
                        NodeTreeItem  nti = new NodeTreeItem(node);
                        childrenNTIs.add(nti);
                        if (node instanceof Group) {
                            // Each child Group is checked for emptiness here, so its isLeaf answer
                            // is correct before its own children have been built.
                            nti.hasNoChildren = ((Group)node).getChildren().size() < 1;
                        }
                    }
                }
                else {
                    // Non-group items, including the hidden root if it were not a Group, get no
                    // children.
                    childrenNTIs = FXCollections.emptyObservableList();
                }
                // The new items are written into TreeItem's own backing list, which is what the
                // table observes.
                super.getChildren().setAll(childrenNTIs);
            }
            return super.getChildren();
        }
    }
    
    
    /**
     * The first three items (the Scene graph label, Expand and Collapse for the whole tree) stay
     * permanently. Each showing appends the items for the selected node's type, and hiding removes
     * everything after them. Most item actions act on selectedItem as captured at showing time.
     */
    private final class SceneTreeContextMenu extends ContextMenu {

        /**
         * Captured when the menu shows, so the actions below act on the item that was selected
         * when the menu opened.
         */
        NodeTreeItem  selectedItem = null;
        
        final MenuItem  itemExpandGroup   = new MenuItem("Expand");
        final MenuItem  itemCollapseGroup = new MenuItem("Collapse");
        final MenuItem  itemShowGroup     = new MenuItem("Show");
        final MenuItem  itemHideGroup     = new MenuItem("Hide");
        final MenuItem  itemFillGroup     = new MenuItem("Shaded surface");
        final MenuItem  itemLineGroup     = new MenuItem("Wireframe");
        final MenuItem  itemLookAtGroup   = new MenuItem("Look at");
        final MenuItem  itemLookAtShape   = new MenuItem("Look at");
        final MenuItem  itemShowShape     = new MenuItem("Show");
        final MenuItem  itemHideShape     = new MenuItem("Hide");
        final MenuItem  itemFillShape     = new MenuItem("Shaded surface");
        final MenuItem  itemLineShape     = new MenuItem("Wireframe");
        /**
         * The text is set to "On" or "Off" at each showing, from the light's current state.
         */
        final MenuItem  itemOnOffLight    = new MenuItem("TODO");  // text
        final MenuItem  itemClear         = new MenuItem("Clear selection");


        SceneTreeContextMenu() {
            super();
            
            // enable additional style sheet and add the items for the selected node
            this.setOnShowing(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent t) {
                    // The stylesheet is added to the popup's scene at every showing.
                    if (cssUrlString != null) {
                        getScene().getStylesheets().add(cssUrlString);
                    }
                    // An index of 0 or more means a row is selected; with no selection only the
                    // three permanent items appear.
                    if (treeTableView.getSelectionModel().getSelectedIndex() >= 0) {
                        // The cast holds because every item in the tree is a NodeTreeItem.
                        selectedItem = (NodeTreeItem)treeTableView.getSelectionModel().getSelectedItem();
                        if (selectedItem.isGroup) {
                            getItems().add(new MenuSeparator("Sub-graph"));
                            getItems().addAll(itemExpandGroup, itemCollapseGroup, new SeparatorMenuItem(),
                                              itemLookAtGroup, new SeparatorMenuItem(),
                                              itemHideGroup, itemShowGroup, new SeparatorMenuItem(),
                                              itemFillGroup, itemLineGroup);
                        }
                        else if (selectedItem.isShape3D) {
                            getItems().add(new MenuSeparator("Shape3D"));
                            // A hidden shape offers only Show; a visible one offers Look at, Hide
                            // and whichever draw mode it is not currently in.
                            if (selectedItem.isNodeVisible()) {
                                getItems().add(itemLookAtShape);
                                getItems().add(itemHideShape);
                                if (((Shape3D)selectedItem.getValue()).getDrawMode() == DrawMode.FILL) {
                                    getItems().add(itemLineShape);
                                }
                                else {
                                     getItems().add(itemFillShape);
                                }
                            }
                            else {
                                getItems().add(itemShowShape);
                            }
                        }
                        else if (selectedItem.isLight) {
                            getItems().add(new MenuSeparator("Light"));
                            if (((LightBase)selectedItem.getValue()).isLightOn()) {
                                itemOnOffLight.setText("Off");
                            }
                            else {
                                itemOnOffLight.setText("On");
                            }
                            getItems().add(itemOnOffLight);
                        }
                        // Every selection, including cameras and other nodes with no type-specific
                        // items, ends with Clear selection.
                        getItems().addAll(new SeparatorMenuItem(), itemClear);
                    }
                }
            });

            // reset menu for further use
            this.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                    // Removes index 3 through the end, leaving exactly the three items the
                    // constructor added first; this depends on those being added before anything
                    // else.
                    getItems().remove(3, getItems().size());
                }
            });

            MenuItem  mi1 = new MenuItem("Expand");
            mi1.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // Expands all top-level groups and their whole subtrees, then drops the
                    // selection.
                    expandRoots(true);
                    clearSelection();
                }
            });
            MenuItem  mi2 = new MenuItem("Collapse");
            mi2.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    expandRoots(false);
                    clearSelection();
                }
            });
            itemExpandGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // These two act on the table's current selection through expandSelectedGroup,
                    // not on the captured selectedItem.
                    expandSelectedGroup(true);
                }
            });
            itemCollapseGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    expandSelectedGroup(false);
                }
            });
            getItems().addAll(new MenuSeparator("Scene graph"), mi1, mi2);

            itemLookAtGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // Passes the selected group's node to the sub-scene;
                    // setup(ModelBrowserSubScene) must have been called first.
                    currSubScene.setViewpoint(selectedItem.getValue());
                }
            });
            itemLookAtShape.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    currSubScene.setViewpoint(selectedItem.getValue());
                }
            });

            itemFillGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // Works on tree items, not scene nodes; any level of the subtree not yet built
                    // is built by getChildren during the walk.
                    fillLineSubGraph(selectedItem, DrawMode.FILL);
                    // The icon depends on draw mode, but cells only rebuild their graphic in
                    // updateItem, so the table is forced to redraw.
                    repaintTable();
                }
            });
            itemLineGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    fillLineSubGraph(selectedItem, DrawMode.LINE);
                    repaintTable();
                }
            });
            itemFillShape.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // The cast holds because the fill and wireframe shape items are only added
                    // when a Shape3D is selected.
                    Shape3D  shape3D = (Shape3D)selectedItem.getValue();
                    shape3D.setDrawMode(DrawMode.FILL);
                    repaintTable();
                }
            });
            itemLineShape.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    Shape3D  shape3D = (Shape3D)selectedItem.getValue();
                    shape3D.setDrawMode(DrawMode.LINE);
                    repaintTable();
                }
            });



            

            itemShowGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    showHideSubGraph(selectedItem, true);
                    repaintTable();
                }
            });
            itemHideGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    showHideSubGraph(selectedItem, false);
                    repaintTable();
                }
            });
            itemShowShape.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    Node node = selectedItem.getValue();
                    // Only this node's flag changes; the icon reflects it after the repaint.
                    node.setVisible(true);
                    repaintTable();
                }
            });
            itemHideShape.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    Node node = selectedItem.getValue();
                    node.setVisible(false);
                    repaintTable();
                }
            });
            
            itemOnOffLight.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    LightBase  light = (LightBase)selectedItem.getValue();
                    // Toggles the light; the icon changes after the repaint, and the next showing
                    // labels the item from the new state.
                    light.setLightOn(! light.isLightOn());
                    repaintTable();
                }
            });
            
            itemClear.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    clearSelection();
                }
            });
            
        }  // end constructor
        
        
        /**
         * With the selection cleared, the next showing of the menu has only the permanent items.
         */
        private void clearSelection() {
            treeTableView.getSelectionModel().clearSelection();
        }

        // hide and show the first column to force the cells to be redrawn
        private void repaintTable() {
            // Only column 0 is toggled, because it holds the only cells whose content is rebuilt
            // from live state; the other columns show cached strings.
            treeTableView.getColumns().get(0).setVisible(false);
            treeTableView.getColumns().get(0).setVisible(true);
        }

    }
    
    
    /**
     * Separator item that shows a centered text label over the standard separator line, with
     * padding labels on both sides.
     */
    private final class MenuSeparator extends SeparatorMenuItem {
        
        private MenuSeparator(String sepLabel) {
            super();
            // The default separator content is kept as the bottom layer of the StackPane, so its
            // line still shows on either side of the grey label.
            Node originalContent = this.getContent();
            BorderPane  border = new BorderPane();
            Label  label = new Label("  " + sepLabel + "  ");
            label.setBackground(bg);
            border.setCenter(label);
            border.setLeft(new Label("    "));
            border.setRight(new Label("    "));
            StackPane  stack = new StackPane();
            stack.getChildren().addAll(originalContent, border);
            this.setContent(stack);
        }
    }


}
