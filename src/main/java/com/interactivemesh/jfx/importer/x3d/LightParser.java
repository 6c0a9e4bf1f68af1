/*
 * Parses a light element into a LightNode and hands control back to the parent parser at the
 * element's end tag. setup must run first: it reads the color, on and, for point and spot lights,
 * location attributes. Its nested element handlers only pass metadata children to a metadata
 * parser and skip all other children.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

import javafx.scene.paint.Color;
import javafx.scene.transform.Translate;

final class LightParser extends AbstractElementParser {

    //--INSTANCE--------------------------------------------------------------

    private AbstractElementParser parentParser = null;
    private LightNode currLightNode = null;
    private String tagName = null;

    LightParser(XFileParser xfp) {
        super(xfp);
    }

    /**
     * tagName decides the light kind by prefix and is also the end tag that returns control to the
     * parent parser.
     */
    void setup(final LightNode lightNode, final AbstractElementParser parentParser, final String tagName) {
        currLightNode = lightNode;
        this.parentParser = parentParser;
        this.tagName = tagName;

        String attr = xfp.xR.getAttributeValue(null, "color");
        if (attr != null) {
            // Color must have exactly three components, e.g. "1 0.5 0"; any other count aborts the
            // import.
            if (xfp.base.xUtils.splitFloats(attr) == 3) {
                float[] values = xfp.base.xUtils.getFloatValues();
                currLightNode.color = Color.color(values[0], values[1], values[2]);
            } else {
                throw new ImportException("LightParser color : length != 3. Is >" + attr + "<");
            }
        }

        attr = xfp.xR.getAttributeValue(null, "on");
        if (attr != null) {
            // Boolean.parseBoolean yields false for anything but "true", ignoring case.
            currLightNode.on = Boolean.parseBoolean(attr);
        }

        if (tagName.startsWith("Directional")) {
            currLightNode.isDirectional = true;

        } else if (tagName.startsWith("Point")) {
            currLightNode.isPoint = true;
            attr = xfp.xR.getAttributeValue(null, "location");
            if (attr != null) {
                setLocation(attr);
            }

        } else if (tagName.startsWith("Spot")) {
            currLightNode.isSpot = true;
            attr = xfp.xR.getAttributeValue(null, "location");
            if (attr != null) {
                setLocation(attr);
            }
        }
    }

    /**
     * Negates Y and Z as the coordinates do, so the light stays in the same flipped space as the
     * geometry.
     */
    private void setLocation(String attr) {
        int len = xfp.base.xUtils.splitFloats(attr);
        if (len == 3) {
            float[] values = xfp.base.xUtils.getFloatValues();
            // Zero is skipped so the value stays +0 and does not become -0.
            if (values[1] != 0) {
                values[1] = -values[1];
            }
            if (values[2] != 0) {
                values[2] = -values[2];
            }
            currLightNode.location = new Translate(values[0], values[1], values[2]);
        } else {
            throw new ImportException("ViewpointParser location : length != 3. Is >" + attr + "<");
        }
    }

    @Override
    void close() {
    }

    @Override
    void startElement(String name) {
        final String def = xfp.xR.getAttributeValue(null, "DEF");
        final String use = xfp.xR.getAttributeValue(null, "USE");
        if (name.startsWith(METADATA)) {
            currLightNode.setMetaData(xfp.setMetaParser(this, name, def, use, currLightNode.cache));
        } else {
            xfp.setNullParser(this, name);
        }
    }

    @Override
    void endElement(String name) {
        if (name.equals(tagName)) {
            // Returns to the parent parser and drops the references, so this parser can be set up
            // again for the next light.
            xfp.setParser(parentParser);
            this.parentParser = null;
            currLightNode = null;
        }
    }
}
