package com.interactivemesh.jfx.importer.x3d;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;

/**
 * Implementation for X3D grouping nodes : Group, Transform and others.
 * Used in a scene graph tree.
 */
class GroupingNode extends AbstractNodeElement {

    private final ArrayList<AbstractNodeElement> nodeChildElements = new ArrayList<>(10); // AbstractNodeElements for grouping nodes and leaf nodes
    /**
     * Integer.MIN_VALUE means this node is neither a Switch nor an LOD. Any other value makes
     * getNode hide every child and then show only the child at this index. With -1, or an index
     * past the last child, all children stay hidden.
     */
    int whichChoice = Integer.MIN_VALUE; // used for LOD and Switch
    // The Group created as the image of this node if it is shared 
    // via USE and used more than once anywhere in the scene tree.
    // This is kept and used to cheaply clone the group in subsequent instances.
    Group sharedGroup = null;

    GroupingNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void setDEF(String def) {
        if (def != null) {
            this.def = def;
            // Registering under the DEF name lets a later USE of that name find this same
            // instance. A null def is ignored and leaves the current def unchanged.
            cache.putGroupingNode(def, this); // add this to the cache because it is DEF
        }
    }

    /**
     * Initializes all child elements of this node, and through them
     * the whole subtree.
     */
    @Override
    void initialize() {
        if (!nodeChildElements.isEmpty()) {
            for (AbstractNodeElement e : nodeChildElements) {
                e.initialize();
            }
        }
    }

    /**
     * If clear() is called on an AbstractNodeElement which is also a
     * GroupingNode, it will clear all the children as well.
     */
    @Override
    void clear() {
        if (!nodeChildElements.isEmpty()) {
            for (AbstractNodeElement e : nodeChildElements) {
                e.clear();
            }
        }
        // Dropping the shared Group makes the next getNode build a fresh Group instead of cloning
        // one that belongs to a cleared scene.
        sharedGroup = null;
        super.clear();
    }

    /**
     * Adds a child element to this grouping node.
     * @param e the child element
     */
    void addChild(AbstractNodeElement e) {
        nodeChildElements.add(e);
    }

    /**
     * Creates the Nodes of all child elements without a parent Group.
     * Each child is tested to see that it is not null, and to
     * make a count of non-null ones.  If the count of non-null children
     * is not the same as the length of the array, then it creates a
     * shorter array which contains only actual live children of the Group.
     * Otherwise it returns the orginal array.
     * 
     * @return The array of child Nodes.
     */
    Node[] getChildNodes() {
        final int arraySize = nodeChildElements.size();
        Node[] array = new Node[arraySize];
        int count = 0;
        for (int i = 0, size = arraySize; i < size; i++) {
            Node node = nodeChildElements.get(i).getNode(null); // no parent Group to add this Node to upward here
            if (node != null) {
                array[i] = node;
                count++;
            }
        }
        // Children whose getNode returns null are dropped, and the rest keep their order. For
        // example, 5 children with 2 nulls give a new array of 3. When there are no nulls, the
        // first array is returned as it is.
        if (count != arraySize) {
            int index = 0;
            Node[] array2 = new Node[count];
            for (int i = 0, size = arraySize; i < size; i++) {
                if (array[i] != null) {
                    array2[index++] = array[i];
                }
            }
            return array2;
        } else {
            return array;
        }
    }

    /**
     * Can be called to create a Group which will be used as the image
     * for this GroupingNode based on the details of this GroupingNode.
     * This is needed because of the inheritance tree.
     * This creates a Group, but does not yet add any children to it.
     * 
     * @return The Group instance based on this GroupingNode.
     */
    final Group createGroupInstance() {
        Group grp = new Group();
        if (this.use != null) {
            sharedGroup = grp; // keep for later re-use.
        }
        // The id is made unique from the DEF name. When no name comes from def, it falls back to
        // one based on "Group". The id is also recorded as a named node.
        String id = base.createUniqueName(def);
        if (id == null) {
            id = base.createUniqueName("Group");
        }
        grp.setId(id);
        base.putNamedNode(id, grp);
        return grp;
    }

    /**
     * For use within getNode(..) methods of this and subclasses.
     * Can be used to add children to newly-created instances of a given
     * subclass of this Object, or it can be used to add children to
     * already-cloned images of an earlier-cloned subclass instance.
     * This is needed because of the inheritance tree.
     * 
     * @param grp The Group to add the child Nodes to.
     */
    final void addChildNodes(Group grp) {
        ObservableList<Node> list = grp.getChildren();
        for (int i = 0, sz = nodeChildElements.size(); i < sz; i++) {
            Node node = nodeChildElements.get(i).getNode(grp);
            // A child group has already attached itself to grp.
            if (node != null && node.getParent() != grp) {
                list.add(node);
            }
        }
    }

    @Override
    Node getNode(Group parentGroup) {
        final Group grp;
        // sharedGroup is only set by createGroupInstance while use is non-null. So the first call
        // for a USE'd node builds the Group, and later calls clone it. The clone path skips
        // addChildNodes and the whichChoice handling, so it depends on the clone carrying over the
        // children and their visibility.
        if (sharedGroup != null && this.use != null) {
            grp = base.cloneGroup(sharedGroup);
        } else {
            grp = createGroupInstance();
            // Attached before its children are built, so that a Viewpoint among them finds all
            // the transforms above it.
            if (parentGroup != null) parentGroup.getChildren().add(grp);
            addChildNodes(grp);

            if (whichChoice != Integer.MIN_VALUE) {
                ObservableList<Node> chlist = grp.getChildren();
                // start by making all the children invisible
                for (final Node n : chlist) {
                    n.setVisible(false);
                }
                // then make one child visible to implement initial 'whichChoice'
                if (whichChoice >= 0 && whichChoice < chlist.size()) {
                    chlist.get(whichChoice).setVisible(true);
                }
            }
        }
        return grp;
    }
}
