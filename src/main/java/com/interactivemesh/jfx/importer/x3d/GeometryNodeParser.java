/*
 * Parses the children of one geometry element; setup must supply the geometry node, the parent
 * parser and the closing tag before parsing starts. A vertex data child either stores its raw
 * attribute text on the geometry, registering the geometry under the child's DEF, or resolves a
 * USE against the cache and marks both the referenced and the current node. Metadata children go
 * to the metadata parser, and all other children are skipped through the null parser. When the
 * closing tag arrives, control passes back to the parent parser.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

final class GeometryNodeParser extends AbstractElementParser {
    private AbstractElementParser parentParser = null;
    private GeometryNode currGeomNode = null;

    private String returnTag = null;
    /**
     * True while inside a vertex data element, so nested elements are skipped and its end tag is
     * not checked against the return tag.
     */
    private boolean isVertexData = false;


    GeometryNodeParser(XFileParser xfp) {
        super(xfp);
    }


    void setup(GeometryNode geom, AbstractElementParser parent, String tag) {
        currGeomNode = geom;
        parentParser = parent;
        returnTag = tag;
    }
    
    
    @Override
    void close() {
        // Nothing to do
    }


    @Override
    void startElement(String elementName) {
        // An element nested inside a vertex data element is handed to the null parser.
        if (isVertexData) {
            xfp.setNullParser(this, elementName);
            return;
        }

        String def = xfp.xR.getAttributeValue(null, "DEF");
        String use = xfp.xR.getAttributeValue(null, "USE");
        isVertexData = false;

        // Supported vertex data nodes:
        // Coordinate, Normal, TextureCoordinate, CoordinateDouble
        if (elementName.equals("Coordinate")) {
            // USE must name vertex data defined earlier in the file; otherwise the import fails
            // with ImportException.
            if (use != null) {
                GeometryNode node = currGeomNode.cache.getVertexData(use);
                if (node == null) throw new ImportException("GeometryNodeParser : shared " + elementName + " node not found for USE = " + use);

                // Marks the defining geometry as shared and records the reference on the current
                // geometry.
                node.coordUsed = use;
                currGeomNode.useCoordinate = use;
            } else {
                /*
                 * If there is no USE, this is real vertex data.
                 */
                isVertexData = true;

                // The attribute text is stored unparsed; it is null when the attribute is absent.
                currGeomNode.coordinate = xfp.xR.getAttributeValue(null, "point");

                // The whole geometry node is registered under the child's DEF, so a later USE
                // finds the data through this node's fields.
                if (def != null) currGeomNode.cache.putVertexData(def, currGeomNode);
            }

        } else if (elementName.equals("Normal")) {
            if (use != null) {
                GeometryNode node = currGeomNode.cache.getVertexData(use);
                if (node == null) throw new ImportException("GeometryNodeParser : shared " + elementName + " node not found for USE = " + use);

                node.normalUsed = use;
                currGeomNode.useNormal = use;
            } else {
                isVertexData = true;

                currGeomNode.normal = xfp.xR.getAttributeValue(null, "vector");

                if (def != null) currGeomNode.cache.putVertexData(def, currGeomNode);
            }

        } else if (elementName.equals("TextureCoordinate")) {
            if (use != null) {
                GeometryNode node = currGeomNode.cache.getVertexData(use);
                if (node == null) throw new ImportException("GeometryNodeParser : shared " + elementName + " node not found for USE = " + use);

                node.texCoordUsed = use;
                currGeomNode.useTexCoordinate = use;
            } else {
                isVertexData = true;

                currGeomNode.texCoordinate = xfp.xR.getAttributeValue(null, "point");

                if (def != null) currGeomNode.cache.putVertexData(def, currGeomNode);
            }

        } else if (elementName.equals("CoordinateDouble")) {
            if (use != null) {
                GeometryNode node = currGeomNode.cache.getVertexData(use);
                if (node == null) throw new ImportException("GeometryNodeParser : shared " + elementName + " node not found for USE = " + use);

                // Reusing CoordinateDouble marks coordUsed, as Coordinate does, but records the
                // name in useCoordinateD.
                node.coordUsed = use;
                currGeomNode.useCoordinateD = use;
            } else {
                isVertexData = true;

                currGeomNode.coordinateD = xfp.xR.getAttributeValue(null, "point");

                if (def != null) currGeomNode.cache.putVertexData(def, currGeomNode);
            }

        } else if (elementName.startsWith(METADATA)) {
            // Metadata built by the metadata parser is attached to the geometry node.
            AbstractMetaData meta = xfp.setMetaParser(this, elementName, def, use, currGeomNode.cache);
            currGeomNode.setMetaData(meta);

        } else {
            xfp.setNullParser(this, elementName);
        }
    }


    @Override
    void endElement(String elementName) {

        // While the flag is set, an end tag closes the vertex data element and only clears the
        // flag.
        if (isVertexData) {
            // End of the vertex data element
            isVertexData = false;
            return;

        } else if (elementName.equals(returnTag)) {
            // The parent parser takes over again, and the references are dropped, so setup is
            // needed before this parser is used for another geometry.
            xfp.setParser(parentParser);

            parentParser = null;
            currGeomNode = null;
            returnTag = null;
        }
    }

}
