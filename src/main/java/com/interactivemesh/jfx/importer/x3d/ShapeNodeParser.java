/*
 * Handles the children of one Shape element during a streaming parse. startElement picks a branch
 * by tag name: Appearance, metadata, geometry (IndexedFaceSet, indexed or plain triangle and quad
 * sets) or primitives (Box, Cone, Cylinder, Sphere). It stores the resulting node on the current
 * ShapeNode and passes that child's content to a sub-parser through xfp, giving itself as the
 * parent to return to. A USE attribute resolves to a cached node instead of creating one. Line
 * geometry and unknown tags are skipped by the null parser. setup must run first, and the Shape
 * end tag hands control back to the parent parser.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

final class ShapeNodeParser extends AbstractElementParser {
    /**
     * One instance is reused for every primitive child. Its setup re-points it at each new node,
     * so it never holds more than one primitive at a time.
     */
    private final PrimitiveNodeParser primParser;
    private AbstractElementParser parentParser = null;
    /**
     * Every branch of startElement reads this. It is null before setup and after the Shape end
     * tag, so elements dispatched then would fail with a NullPointerException.
     */
    private ShapeNode currShape = null;


    ShapeNodeParser(XFileParser xfp) {
        super(xfp);
        primParser = new PrimitiveNodeParser(xfp);
    }

    void setup(ShapeNode currentShape, AbstractElementParser parent) {
        currShape = currentShape;
        parentParser = parent;
    }

    @Override
    void close() {
        primParser.close();
    }

    /**
     * Only the attributes that are present override the node's defaults. Boolean.parseBoolean
     * yields true only for "true" in any case, so a value such as "1" sets the flag to false.
     */
    private void setBoolAttr(GeometryNode node) {
        String ccw = xfp.xR.getAttributeValue(null, "ccw");
        String colorPerVertex = xfp.xR.getAttributeValue(null, "colorPerVertex");
        String normalPerVertex = xfp.xR.getAttributeValue(null, "normalPerVertex");
        String solid = xfp.xR.getAttributeValue(null, "solid");

        if (ccw != null) {
            node.ccw = Boolean.parseBoolean(ccw);
        }

        if (colorPerVertex != null) {
            node.colorPerVertex = Boolean.parseBoolean(colorPerVertex);
        }

        if (normalPerVertex != null) {
            node.normalPerVertex = Boolean.parseBoolean(normalPerVertex);
        }

        if (solid != null) {
            node.solid = Boolean.parseBoolean(solid);
        }
    }

    /**
     * Returns true when a USE name was resolved, so the caller returns without creating a node or
     * switching parser. It returns false when there is no USE. An unknown USE name throws
     * ImportException instead of leaving the geometry unset.
     */
    private boolean setUsedGeometry(String nodeUSE, String tagName) {
        if (nodeUSE != null) {
            GeometryNode node = currShape.cache.getGeometryNode(nodeUSE);
            if (node != null) {
                node.setUSE(nodeUSE);
                currShape.geomNode = node;
                return true;
            }
            else {
                throw new ImportException("GroupNodeParser : shared " + tagName + " node not found for USE = " + nodeUSE);
            }
        }
        return false;
    }

    /**
     * Same contract as setUsedGeometry, but it looks up the primitive cache and fills primNode.
     */
    private boolean setUsedPrimitive(String nodeUSE, String tagName) {
        if (nodeUSE != null) {
            PrimitiveNode node = currShape.cache.getPrimitiveNode(nodeUSE);
            if (node != null) {
                node.setUSE(nodeUSE);
                currShape.primNode = node;
                return true;
            }
            else {
                throw new ImportException("GroupNodeParser : shared " + tagName + " node not found for USE = " + nodeUSE);
            }
        }

        return false;
    }

    @Override
    void startElement(String tagName) {
        // Both attributes are read up front because almost every branch needs them to choose
        // between reusing a cached node and registering a new one.
        String nodeDEF = xfp.xR.getAttributeValue(null, "DEF");
        String nodeUSE = xfp.xR.getAttributeValue(null, "USE");

        if (tagName.equals("Appearance")) {
            AppearanceNode appNode = null;
            // A USE'd appearance gets no sub-parser, so its end tag arrives here and is ignored by
            // endElement.
            if (nodeUSE != null) {
                appNode = currShape.cache.getAppearanceNode(nodeUSE);
                if (appNode != null) {
                    appNode.setUSE(nodeUSE);
                }
                else {
                    throw new ImportException("GroupNodeParser : shared " + tagName + " node not found for USE = " + nodeUSE);
                }
            }
            else {
                appNode = new AppearanceNode(currShape.base, currShape.cache);
                appNode.setDEF(nodeDEF);
                // The appearance parser takes over until the Appearance end tag and fills the node
                // stored on the next line.
                xfp.setAppearParser(appNode, this);
            }
            currShape.appearNode = appNode;
        }
        else if (tagName.startsWith(METADATA)) {
            // The metadata parser returns its top node right away. The node is attached now, and
            // its contents are filled in as the parse continues.
            currShape.setMetaData(xfp.setMetaParser(this, tagName, nodeDEF, nodeUSE, currShape.cache));
        }
        else {
            String flagValue = null;

            // This must be tested before the general "Indexed" branch, since "IndexedFaceSet" also
            // starts with "Indexed" and would otherwise become a TriaQuadSetNode.
            if (tagName.equals("IndexedFaceSet")) {
                if (setUsedGeometry(nodeUSE, tagName)) {
                    // already setup
                    return;
                }

                IndFaceSetNode geomNode = new IndFaceSetNode(currShape.base, currShape.cache);
                geomNode.setDEF(nodeDEF);
                setBoolAttr(geomNode);

                flagValue = xfp.xR.getAttributeValue(null, "convex");
                if (flagValue != null) {
                    geomNode.convex = Boolean.parseBoolean(flagValue);
                }

                flagValue = xfp.xR.getAttributeValue(null, "creaseAngle");
                if (flagValue != null) {
                    // Float.parseFloat throws NumberFormatException on a malformed creaseAngle.
                    // Nothing here catches it.
                    geomNode.creaseAngle = Float.parseFloat(flagValue);
                }

                // The index attributes are kept as raw strings and may be null. No parsing happens
                // here.
                geomNode.coordIndex = xfp.xR.getAttributeValue(null, "coordIndex");
                geomNode.normalIndex = xfp.xR.getAttributeValue(null, "normalIndex");
                geomNode.texCoordIndex = xfp.xR.getAttributeValue(null, "texCoordIndex");

                currShape.geomNode = geomNode;
                xfp.setGeomParser(geomNode, this, tagName);
            }
            // This section needs to be above the "Indexed" or "Triangle" sections
            else if (tagName.indexOf("Line", 6) > 0) {
                xfp.setNullParser(this, tagName);
            }
            else if (tagName.startsWith("Indexed")) {
                if (setUsedGeometry(nodeUSE, tagName)) {
                    // already setup
                    return;
                }

                TriaQuadSetNode geomNode = new TriaQuadSetNode(currShape.base, currShape.cache);
                geomNode.setDEF(nodeDEF);
                geomNode.isIndexed = true;

                // For example, "IndexedQuadSet" has "Quad" at 7. "IndexedTriangleStripSet" and
                // "IndexedTriangleFanSet" have "Strip" or "Fan" at 15, past offset 14.
                // "IndexedTriangleSet" matches none of these and falls to isTria.
                if (tagName.indexOf("Quad", 6) > 0) {
                    geomNode.isQuad = true;
                }
                else if (tagName.indexOf("Strip", 14) > 0) {
                    geomNode.isStrip = true;
                }
                else if (tagName.indexOf("Fan", 14) > 0) {
                    geomNode.isFan = true;
                }
                else {
                    geomNode.isTria = true;
                }

                setBoolAttr(geomNode);
                geomNode.index = xfp.xR.getAttributeValue(null, "index");

                // Without an index the node is dropped. The shape's geometry stays unchanged and
                // no geometry parser is set, so this parser keeps receiving the element's children
                // and routes them through the branches above.
                if (geomNode.index == null || geomNode.index.length() <= 0){
                    // this is an error, tell the user what attribute is missing
                    System.out.println("ShapeNodeParser no index-attribute; ignored = " + tagName);
                }
                else {
                    currShape.geomNode = geomNode;
                    xfp.setGeomParser(geomNode, this, tagName);
                }
            }
            else if (tagName.startsWith("Triangle")) {
                if (setUsedGeometry(nodeUSE, tagName)) {
                    // already setup
                    return;
                }

                TriaQuadSetNode geomNode = new TriaQuadSetNode(currShape.base, currShape.cache);
                geomNode.setDEF(nodeDEF);

                // "TriangleStripSet" and "TriangleFanSet" have "Strip" or "Fan" at 8. The count is
                // kept as a raw string, and it is null when the attribute is absent.
                if (tagName.indexOf("Strip", 6) > 0) {
                    geomNode.isStrip = true;
                    geomNode.fanStripCount = xfp.xR.getAttributeValue(null, "stripCount");
                }
                else if (tagName.indexOf("Fan", 6) > 0) {
                    geomNode.isFan = true;
                    geomNode.fanStripCount = xfp.xR.getAttributeValue(null, "fanCount");
                }
                else {
                    geomNode.isTria = true;
                }

                setBoolAttr(geomNode);
                currShape.geomNode = geomNode;
                xfp.setGeomParser(geomNode, this, tagName);
            }
            else if (tagName.equals("QuadSet")) {
                if (setUsedGeometry(nodeUSE, tagName)) {
                    // already setup
                    return;
                }

                TriaQuadSetNode geomNode = new TriaQuadSetNode(currShape.base, currShape.cache);
                geomNode.setDEF(nodeDEF);
                geomNode.isQuad = true;

                setBoolAttr(geomNode);
                currShape.geomNode = geomNode;
                xfp.setGeomParser(geomNode, this, tagName);
            }
            else if (tagName.equals("Box")) {
                // A resolved USE has already stored the cached primitive on the shape, so no new
                // node or sub-parser is needed.
                if (setUsedPrimitive(nodeUSE, tagName)) {
                    return;
                }

                PrimitiveNode node = new PrimitiveNode(PrimitiveNode.Primitive.BOX, currShape.base, currShape.cache);
                node.setDEF(nodeDEF);
                flagValue = xfp.xR.getAttributeValue(null, "solid");
                if (flagValue != null) {
                    node.solid = Boolean.parseBoolean(flagValue);
                }

                // size must parse to exactly three floats, otherwise ImportException is thrown.
                // For example, "2 1 3" gives width 2, height 1 and depth 3. Without size, the node
                // keeps its defaults.
                flagValue = xfp.xR.getAttributeValue(null, "size");
                if (flagValue != null) {
                    float[] fArray = currShape.base.xUtils.getFloatArray(flagValue);
                    if (fArray != null && fArray.length == 3) {
                        node.width = fArray[0];
                        node.height = fArray[1];
                        node.depth = fArray[2];
                    }
                    else {
                        throw new ImportException("GroupNodeParser : " + tagName + " has strange 'size' = " + flagValue);
                    }
                }

                currShape.primNode = node;
                // The primitive parser must be set up before it becomes current. Its end tag check
                // uses tagName, here "Box", to return to this parser.
                primParser.setup(node, this, tagName);
                xfp.setParser(primParser);
            }
            else if (tagName.equals("Cone")) {
                if (setUsedPrimitive(nodeUSE, tagName)) {
                    return;
                }

                PrimitiveNode node = new PrimitiveNode(PrimitiveNode.Primitive.CONE, currShape.base, currShape.cache);
                node.setDEF(nodeDEF);

                if ((flagValue = xfp.xR.getAttributeValue(null, "solid")) != null) {
                    node.solid = Boolean.parseBoolean(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "height")) != null) {
                    node.height = Float.parseFloat(flagValue);
                }

                // A Cone's radius comes from bottomRadius, but it is stored in the same radius
                // field that Cylinder and Sphere use.
                if ((flagValue = xfp.xR.getAttributeValue(null, "bottomRadius")) != null) {
                    node.radius = Float.parseFloat(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "bottom")) != null) {
                    node.bottom = Boolean.parseBoolean(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "side")) != null) {
                    node.side = Boolean.parseBoolean(flagValue);
                }

                currShape.primNode = node;
                primParser.setup(node, this, tagName);
                xfp.setParser(primParser);
            }
            else if (tagName.equals("Cylinder")) {
                if (setUsedPrimitive(nodeUSE, tagName)) {
                    return;
                }

                PrimitiveNode node = new PrimitiveNode(PrimitiveNode.Primitive.CYLINDER, currShape.base, currShape.cache);
                node.setDEF(nodeDEF);

                if ((flagValue = xfp.xR.getAttributeValue(null, "solid")) != null) {
                    node.solid = Boolean.parseBoolean(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "height")) != null) {
                    node.height = Float.parseFloat(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "radius")) != null) {
                    node.radius = Float.parseFloat(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "bottom")) != null) {
                    node.bottom = Boolean.parseBoolean(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "side")) != null) {
                    node.side = Boolean.parseBoolean(flagValue);
                }

                if ((flagValue = xfp.xR.getAttributeValue(null, "top")) != null) {
                    node.top = Boolean.parseBoolean(flagValue);
                }

                currShape.primNode = node;
                primParser.setup(node, this, tagName);
                xfp.setParser(primParser);
            }
            else if (tagName.equals("Sphere")) {
                if (setUsedPrimitive(nodeUSE, tagName)) {
                    return;
                }

                PrimitiveNode node = new PrimitiveNode(PrimitiveNode.Primitive.SPHERE, currShape.base, currShape.cache);
                node.setDEF(nodeDEF);

                flagValue = xfp.xR.getAttributeValue(null, "solid");
                if (flagValue != null) {
                    node.solid = Boolean.parseBoolean(flagValue);
                }

                flagValue = xfp.xR.getAttributeValue(null, "radius");
                if (flagValue != null) {
                    node.radius = Float.parseFloat(flagValue);
                }

                currShape.primNode = node;
                primParser.setup(node, this, tagName);
                xfp.setParser(primParser);
            }
            else {
                // Any other tag, with its whole subtree, is skipped. The null parser returns to
                // this parser at its end tag.
                xfp.setNullParser( this, tagName);
            }
        }
    }

    @Override
    void endElement(String tagName) {
        // Only the Shape end tag matters here. End tags of children handled without a sub-parser,
        // such as USE'd nodes, pass through unchanged. The fields are cleared so the instance can
        // be set up for the next Shape.
        if (tagName.equals("Shape")) {
            xfp.setParser(parentParser);
            parentParser = null;
            currShape = null;
        }

    }

    /**
     * Handles the content of a Box, Cone, Cylinder or Sphere element. Metadata children are
     * attached to the primitive, and every other child is skipped. The primitive's own end tag
     * restores the parent parser.
     */
    private static final class PrimitiveNodeParser extends AbstractElementParser {
        private AbstractElementParser parentParser = null;
        private PrimitiveNode currPrimNode = null;
        private String returnTag = null;


        private PrimitiveNodeParser(XFileParser xfp) {
            super(xfp);
        }

        private void setup(PrimitiveNode node, AbstractElementParser parent, String tagName) {
            currPrimNode = node;
            parentParser = parent;
            returnTag = tagName;
        }

        @Override
        void close() {
        }

        @Override
        void startElement(String tagName) {
            if (tagName.startsWith(METADATA)) {
                String nodeDEF = xfp.xR.getAttributeValue(null, "DEF");
                String nodeUSE = xfp.xR.getAttributeValue(null, "USE");
                currPrimNode.setMetaData(xfp.setMetaParser(this, tagName, nodeDEF, nodeUSE, currPrimNode.cache));
            }
            else {
                xfp.setNullParser(this, tagName);
            }
        }

        @Override
        void endElement(String tagName) {
            // returnTag is the name of the primitive, so only its own end tag returns control. End
            // tags of metadata or skipped children are consumed by their own parsers first.
            if (tagName.equals(returnTag)) {
                xfp.setParser(parentParser);
                parentParser = null;
                currPrimNode = null;
                returnTag = null;
            }
        }
    }
}
