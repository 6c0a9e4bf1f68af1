package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Parser instance of this class can be used for any combination and depth
 * of grouping nodes within an X3D file.
 * The purpose of this class is to build a scene graph tree made of
 * GroupingNode instances, although some leaf nodes are also added
 * for convenience.
 * The tree is used to create the Scene Group after the X3D file has been
 * completely parsed.
 */
final class GroupingNodeParser extends AbstractElementParser {

    private final X3DParser parentParser; // for resetting; set at instantiation
    private SceneX sceneX = null; // for setting layerOrder
    /**
     * Each open grouping node is mapped to its enclosing node, and the top node is mapped to null.
     * The map is keyed by identity, so a node reached again through USE is the same key, and its
     * parent entry is replaced.
     */
    private final IdentityHashMap<GroupingNode, GroupingNode> nodeParentMap = new IdentityHashMap<>();
    private GroupingNode currGrpNode = null;

    GroupingNodeParser(X3DParser pp) {
        super(pp.xfp);
        parentParser = pp;
    }

    /**
     * Called to set up this parser for a different topNode.
     * nodeParentMap is cleared, currGrpNode is set to top, then top is added
     * (paired with null parent).
     * @param topNode The topNode in the scene's tree
     * @param sx The SceneX instance for the scene
     */
    void setupForTopNode(GroupingNode topNode, SceneX sx) {
        currGrpNode = topNode;
        sceneX = sx;
        nodeParentMap.clear();
        // The null parent marks the top. endElement uses it to hand control back to parentParser.
        nodeParentMap.put(currGrpNode, null);
    }

    /**
     * This push makes the child the current node, so nested elements are added to it. The matching
     * end tag pops back to the recorded parent.
     */
    void setupForChildNode(GroupingNode child) {
        nodeParentMap.put(child, currGrpNode);
        currGrpNode = child;
    }

    @Override
    void close() {
        sceneX = null;
    } // don't need to clear nodeParentMap

    @Override
    void startElement(String ln) {
        // DEF and USE are read once for every element kind. Each is null when its attribute is
        // absent.
        final String DEF = xfp.xR.getAttributeValue(null,  "DEF");
        final String USE = xfp.xR.getAttributeValue(null, "USE");
        if (ln.equals("Transform")) {
            TransformNode trnode = null;
            // USE takes precedence: the cached DEF instance is reused and no other attributes are
            // read. An unknown USE name aborts the import with an ImportException.
            if (USE != null) {
                trnode = currGrpNode.cache.getTransformNode(USE);
                if (trnode != null) {
                    trnode.setUSE(USE);
                } else {
                    throw new ImportException("GroupNodeParser : shared Transform node not found for USE = " + USE);
                }
            } else {
                trnode = new TransformNode(currGrpNode.base, currGrpNode.cache);
                trnode.setDEF(DEF);
                trnode.center = xfp.xR.getAttributeValue (null, "center");
                trnode.rotation = xfp.xR.getAttributeValue (null, "rotation");
                trnode.scale = xfp.xR.getAttributeValue (null, "scale");
                trnode.scaleOrientation = xfp.xR.getAttributeValue (null, "scaleOrientation");
                trnode.translation = xfp.xR.getAttributeValue (null, "translation");
            }
            currGrpNode.addChild(trnode);
            setupForChildNode(trnode);
        } else if (ln.equals("Shape")) {
            ShapeNode shnode = null;
            if (USE != null) {
                shnode = currGrpNode.cache.getShapeNode(USE);
                if (shnode != null) {
                    shnode.setUSE(USE);
                } else {
                    throw new ImportException("GroupNodeParser : shared Shape node not found for USE = " + USE);
                }
            } else {
                shnode = new ShapeNode(currGrpNode.base, currGrpNode.cache);
                shnode.setDEF(DEF);
                xfp.setShapeParser(shnode, this);
            }
            // A Shape is a leaf here, so no setupForChildNode(..) for it;
            // its content is handled by the shape parser.
            currGrpNode.addChild(shnode);
        } else if (ln.equals("Inline")) {
            if (USE != null) {
                InlineNode inln = currGrpNode.cache.getInlineNode(USE);
                if (inln != null) {
                    inln.setUSE(USE);
                    currGrpNode.addChild(inln);
                } else {
                    throw new ImportException("GroupNodeParser : shared Inline node not found for USE = " + USE);
                }
            } else {
                String val = xfp.xR.getAttributeValue(null, "load");
                // The comparison ignores case. load="false" or any other non-true text skips the
                // Inline, while a missing load or load="TRUE" loads it.
                if (val != null && !val.equalsIgnoreCase("TRUE")){
                    // A 'load' attribute which is not true is
                    // treated as if the Inline node is not there.
                    xfp.setNullParser(this, ln);
                } else {
                    // load attribute is either not there or is 'true' :
                    val = xfp.xR.getAttributeValue(null, "url");
                    if (val == null || val.length() < 1) {
                        throw new ImportException("GroupingNodeParser Inline : No url attribute or url is empty !");
                    }
                    // The url string(s) from the file (could be more than one) :
                    ArrayList<String> items = currGrpNode.base.xUtils.getMFStrings(val, false);
                    if (items == null || items.isEmpty()) {
                        throw new ImportException("GroupingNodeParser Inline : No readable string for url >" + val + "<");
                    }
                    boolean fail = true;
                    // baseUrl is the baseURL of the cache of the current scene :
                    XImporterImpl.BaseURL baseUrl = currGrpNode.cache.baseUrlX3d;
                    // The urls are tried in order, and the first one that opens and parses becomes
                    // the child. An IOException only logs that url and moves on. If every url
                    // fails, a message is printed, no child is added and no exception is thrown.
                    for (final String s : items) { // do all the urls in items until one succeeds
                        // urlX3D is the actual url for the x3d file being read :
                        URL urlX3D = currGrpNode.base.xUtils.getResourceUrlFor(s, baseUrl, "Inline", DEF);
                        // This baseUrl will be the BaseURL used only by the inline scene :
                        XImporterImpl.BaseURL baUrl = new XImporterImpl.BaseURL();
                        baUrl.protocol = urlX3D.getProtocol();
                        baUrl.host = urlX3D.getHost();
                        baUrl.port = urlX3D.getPort();
                        baUrl.path = urlX3D.getPath();
                        // chop off the filename from the path for the BaseURL path :
                        int k = baUrl.path.lastIndexOf('/');
                        if (k >= 0) {
                            baUrl.path = baUrl.path.substring(0, k + 1);
                        } else {
                            baUrl.path = "/";
                        }
                        try {
                            InputStream is = urlX3D.openConnection().getInputStream();
                            // The inline scene gets its own cache with its own base URL. Its
                            // relative urls then resolve against the inline file's location, and
                            // its DEF names stay apart from the outer scene's.
                            ElementCache cache = new ElementCache(baUrl);
                            XFileParser xFileParser = xfp.importerImpl.getInlineParser();
                            X3D x3d = xFileParser.parse(is, cache);
                            InlineNode inln = new InlineNode(currGrpNode.base, currGrpNode.cache, x3d, s, urlX3D);
                            inln.setDEF(DEF);
                            currGrpNode.addChild(inln);
                            // The inline parser is handed back to the importer only after a
                            // successful parse.
                            xfp.importerImpl.cacheInlineParser(xFileParser);
                            fail = false;
                            break; // break on success
                        } catch (IOException ex) {
                            System.out.println("Inline failed for url = >" + urlX3D.toExternalForm() + "<");
                        }
                    } // end of loop over string item(s)
                    if (fail) {
                        System.out.println("Inline failed for all urls = >" + val + "<");
                    }
                } // end of else for load attribute not false
            } // end of else for USE == null
        } else if (ln.equals("Group") || ln.equals("Switch") ||
                   ln.equals("LOD") || ln.equals("StaticGroup") || ln.equals("Collision") ||
                   ln.equals("Billboard") || ln.equals("PickableGroup")
                   || ln.equals("Layer") || ln.equals("Viewport")) {
            GroupingNode grpNode = null;
            if (USE != null) {
                grpNode = currGrpNode.cache.getGroupingNode(USE);
                if (grpNode != null) {
                    grpNode.setUSE(USE);
                } else {
                    throw new ImportException("GroupNodeParser : shared " + ln + " node not found for USE = " + USE);
                }
            } else {
                grpNode = new GroupingNode(currGrpNode.base, currGrpNode.cache);
                grpNode.setDEF(DEF);
                // for any 'Switch' node, put a whichChoice value in 
                // the GroupingNode instance :
                if (ln.equals("Switch")) {
                    final String sval = xfp.xR.getAttributeValue(null, "whichChoice");
                    if (sval != null) {
                        // Integer.parseInt throws NumberFormatException when the attribute is not
                        // an integer. A missing whichChoice gives -1, which hides every child.
                        grpNode.whichChoice = Integer.parseInt(sval);
                    } else { // set it to -1 (no Group made visible)
                        grpNode.whichChoice = -1;
                    }
                } else if (ln.equals("LOD")) { // initially the first child is visible
                    // An LOD starts with only its first child visible.
                    grpNode.whichChoice = 0;
                }
            } // end of else for (USE == null)
            currGrpNode.addChild(grpNode);
            setupForChildNode(grpNode);
        } else if (ln.endsWith("Light")) {
            // When lights are ignored, the whole light element is skipped, including USE
            // references, and nothing is added to the current node.
            if (xfp.base.isIgnoreLights) {
                xfp.setNullParser(this, ln);
            } else {
                LightNode lightNode = null;
                if (USE != null) {
                    lightNode = currGrpNode.cache.getLightNode(USE);
                    if (lightNode != null) {
                        lightNode.setUSE(USE);
                    } else {
                        throw new ImportException("GroupNodeParser : shared " + ln + " node not found for USE = " + USE);
                    }
                } else {
                    lightNode = new LightNode(currGrpNode.base, currGrpNode.cache);
                    lightNode.setDEF(DEF);
                    xfp.setLightParser(lightNode, this, ln);
                }
                currGrpNode.addChild(lightNode);
            }
        } else if (ln.equals("Viewpoint") || ln.equals("OrthoViewpoint")) {
            ViewpointNode vn = null;
            if (USE != null) {
                vn = currGrpNode.cache.getViewpointNode(USE);
                if (vn != null) {
                    vn.setUSE(USE);
                } else {
                    throw new ImportException("GroupNodeParser : shared Viewpoint node not found for USE = " + USE);
                }
            } else {
                vn = new ViewpointNode(currGrpNode.base, currGrpNode.cache);
                vn.setDEF(DEF);
                xfp.setViewpointParser(vn, this, ln);
            }
            currGrpNode.addChild(vn);
        } else if (ln.equals("ViewpointGroup")) {
            // ViewpointGroup itself is ignored; its children are parsed
            // as if they belonged to the current grouping node.
        } else if (ln.startsWith("CAD")) {
            CadNode cadNode = null;
            if (USE != null) {
                cadNode = (CadNode)currGrpNode.cache.getGroupingNode(USE);
                if (cadNode != null) {
                    cadNode.setUSE(USE);
                } else {
                    throw new ImportException("GroupNodeParser : shared " + ln + " node not found for USE = " + USE);
                }
            } else {
                cadNode = new CadNode(currGrpNode.base, currGrpNode.cache);
                cadNode.setDEF(DEF);
                // The element name, such as CADPart or CADLayer, is kept for use as the default id
                // name.
                cadNode.defaultIdName = ln;
                // name attribute for all CAD nodes :
                cadNode.name = xfp.xR.getAttributeValue(null, "name");
                // Following 5 needed for CADPart :
                if (ln.endsWith("Part")) {
                    cadNode.center = xfp.xR.getAttributeValue(null, "center");
                    cadNode.rotation = xfp.xR.getAttributeValue(null, "rotation");
                    cadNode.scale = xfp.xR.getAttributeValue(null, "scale");
                    cadNode.scaleOrientation = xfp.xR.getAttributeValue(null, "scaleOrientation");
                    cadNode.translation = xfp.xR.getAttributeValue(null, "translation");
                } else if (ln.endsWith("Layer")) {
                    // CADLayer node includes a visible attribute whose value
                    // is either 'true' or 'false' to define the visibility
                    // of the layer when the file is first loaded :
                    String stmp = xfp.xR.getAttributeValue(null, "visible");
                    if (stmp != null) {
                        ArrayList<String> aly = xfp.base.xUtils.splitString(stmp, 4);
                        if (aly != null) {
                            final int sz = aly.size();
                            if (sz > 0) {
                                boolean[] vizbs = new boolean[sz];
                                // Boolean.parseBoolean gives true only for "true" in any case.
                                // Every other item becomes false.
                                for (int i = 0; i < sz; i++) {
                                    vizbs[i] = Boolean.parseBoolean(aly.get(i));
                                }
                                cadNode.visible = vizbs;
                            }
                        }
                    }
                }
            }
            currGrpNode.addChild(cadNode);
            setupForChildNode(cadNode);
        } else if (ln.equals("LayerSet")) {
            final String val = xfp.xR.getAttributeValue(null, "order");
            if (val != null) {
                int[] array = currGrpNode.base.xUtils.getIntArray(val);
                // The 1-based order values become 0-based. For example, "1 3 2" gives {0, 2, 1}.
                // Values below 1 are logged and kept unchanged.
                for (int i = 0; i < array.length; i++) {
                    if (array[i] > 0) {
                        array[i] = array[i] - 1; // values are now 0-based
                    } else {
                        System.out.println("GroupNodeParser LayerSet order includes value less than 1 : order["+i+"] = " + array[i]);
                    }
                }
                sceneX.layerOrder = array;
            }
            // LayerSet itself is no grouping node; its Layers are added to the current grouping
            // node.
        } else if (ln.startsWith(METADATA)) {
            // Metadata is parsed by its own parser, and the result is attached to the current
            // grouping node.
            currGrpNode.setMetaData(xfp.setMetaParser(this, ln, DEF, USE, currGrpNode.cache));
        } else {
            // Nodes not yet implemented are set to a null parser :
            xfp.setNullParser(this, ln);
        }
    }

    @Override
    void endElement(String ln) {
        if (isGrouping(ln)) {
            // This pop removes the closed node's entry and makes its recorded parent current
            // again.
            GroupingNode gn = nodeParentMap.remove(currGrpNode);
            if (gn != null) {
                currGrpNode = gn;
            } else { // null parent was retrieved, so we're going back to parentParser :
                // A null parent means the top node has closed. Parsing returns to the parser that
                // set this one up.
                xfp.setParser(parentParser);
                currGrpNode = null; // no parent
            }
        } else if (ln.equals("ViewpointGroup")) {
            // nothing to reset for ViewpointGroup
        }
    }

    /**
     * Only the names accepted here pop the node stack in endElement. Each grouping element that
     * calls setupForChildNode must be listed, or the current node stays on the closed element.
     */
    private boolean isGrouping(String ln) {
        // Check whether given element (such as the localName) is grouping.
        boolean status = false; // assume not grouping
        if (ln.equals("Transform")) {
            status = true;
        } else if (ln.equals("Group")) {
            status = true;
        } else if (ln.startsWith("CAD")) { // includes all CAD nodes
            status = true;
        } else if (ln.equals("StaticGroup")) {
            status = true;
        } else if (ln.equals("Switch")) {
            status = true;
        } else if (ln.equals("Billboard")) {
            status = true;
        } else if (ln.equals("Collision")) {
            status = true;
        } else if (ln.equals("LOD")) {
            status = true;
        } else if (ln.equals("PickableGroup")) {
            status = true;
        } else if (ln.equals("Layer")) {
            status = true;
        } else if (ln.equals("Viewport")) {
            status = true;
        }
        return status;
    }
}
