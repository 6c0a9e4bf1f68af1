package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

import javafx.geometry.Point3D;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Parses the attributes of a viewpoint element into a ViewpointNode and stays the current parser
 * until that element's end tag.
 */
final class ViewpointParser extends AbstractElementParser
{
    private AbstractElementParser parentParser = null;
    private ViewpointNode currVpNode = null;
    private String tagName = null;

    ViewpointParser(final XFileParser xfp) { super(xfp); }

    void setup(final ViewpointNode vp, final AbstractElementParser p, final String tName)
    {
        currVpNode = vp;
        parentParser = p;
        tagName = tName;
        // Only the tag name "Viewpoint" is perspective; any other tag passed here yields a
        // non-perspective node.
        currVpNode.isPerspective = tName.equals("Viewpoint");

        String s = null;
        int vI = -1;

        s = xfp.xR.getAttributeValue(null, "centerOfRotation");
        if (s != null) {
            vI = xfp.base.xUtils.splitFloats(s);
            if (vI != 3) throw new ImportException(
                    "ViewpointParser centerOfRotation : length != 3. Is >" + s + "<");
            final float[] fA = xfp.base.xUtils.getFloatValues();
            // Only non-zero values are negated, which keeps -0.0f out of the coordinates; e.g. "1
            // 2 0" becomes (1, -2, 0).
            if (fA[1] != 0) fA[1] = -fA[1]; // flip y and z axis for JavaFX
            if (fA[2] != 0) fA[2] = -fA[2]; // flip y and z axis for JavaFX
            currVpNode.centerOfRotation = new Point3D(fA[0], fA[1], fA[2]);
        }
        s = xfp.xR.getAttributeValue(null, "description");
        if (s != null) currVpNode.description = s;
        s = xfp.xR.getAttributeValue(null, "fieldOfView");
        // X3D gives the angle in radians and JavaFX expects degrees, so 0.7854 becomes about 45.
        // An OrthoViewpoint's fieldOfView is four extent values, which a ParallelCamera can't use.
        if (s != null && currVpNode.isPerspective) currVpNode.fieldOfView = (float) Math.toDegrees(Float.parseFloat(s));

        s = xfp.xR.getAttributeValue(null, "orientation");
        if (s != null) {
            vI = xfp.base.xUtils.splitFloats(s);
            if (vI != 4) throw new ImportException(
                    "ViewpointParser orientation : length != 4. Is >" + s + "<");
            final float[] fA = xfp.base.xUtils.getFloatValues();
            if (fA[1] != 0) fA[1] = -fA[1]; // flip y and z axis for JavaFX
            if (fA[2] != 0) fA[2] = -fA[2]; // flip y and z axis for JavaFX
            // Axis-angle with the angle last; "0 1 0 1.5708" becomes a 90 degree Rotate about (0,
            // -1, 0).
            currVpNode.orientation = new Rotate(Math.toDegrees(fA[3]),
                    new Point3D(fA[0], fA[1], fA[2]));
        }
        s = xfp.xR.getAttributeValue(null, "position");
        if (s != null) {
            vI = xfp.base.xUtils.splitFloats(s);
            if (vI != 3) throw new ImportException(
                    "ViewpointParser position : length != 3. Is >" + s + "<");
            final float[] fA = xfp.base.xUtils.getFloatValues();
            if (fA[1] != 0) fA[1] = -fA[1]; // flip y and z axis for JavaFX
            if (fA[2] != 0) fA[2] = -fA[2]; // flip y and z axis for JavaFX
            // Example: "0 0 10" becomes Translate(0, 0, -10).
            currVpNode.position = new Translate(fA[0], fA[1], fA[2]);
        }
    }

    @Override void close() { }

    @Override void startElement(final String tName)
    {
        final String defName = xfp.xR.getAttributeValue(null, "DEF");
        final String useName = xfp.xR.getAttributeValue(null, "USE");
        // Metadata children go to the metadata parser; every other child element goes to the null
        // parser.
        if (tName.startsWith(METADATA)) {
            currVpNode.setMetaData(xfp.setMetaParser(this, tName, defName, useName, currVpNode.cache));
        }
        else { xfp.setNullParser(this, tName); }
    }

    @Override void endElement(final String tName)
    {
        // Hands control back to the parent parser and drops both references, so the next setup
        // starts fresh.
        if (tName.equals(tagName)) {
            xfp.setParser(parentParser);
            parentParser = null;
            currVpNode = null;
        }
    }
}
