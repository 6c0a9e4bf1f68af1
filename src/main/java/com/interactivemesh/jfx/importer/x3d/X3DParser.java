/*
 * Handles the elements that lie outside the scene. It fills the head of the current X3D from the
 * component, meta and unit elements inside head, and takes the version and profile from the X3D
 * element. When a Scene element starts, it builds the scene's top grouping node and makes the
 * grouping node parser current, so the following elements go there. setup must give it an X3D
 * before any element arrives, because every branch writes into x3d.
 */
package com.interactivemesh.jfx.importer.x3d;

import java.util.ArrayList;
import java.util.EnumMap;

import javafx.util.Pair;

final class X3DParser extends AbstractElementParser
{
    private final GroupingNodeParser grpNodeParser;
    X3D x3d = null;
    /**
     * True between the start and end of head; while it is set only component, meta and unit
     * elements are recorded, and every other element is ignored.
     */
    private boolean isHead = false;

    X3DParser(final XFileParser xfp)
    {
        super(xfp);
        grpNodeParser = new GroupingNodeParser(this);
    }

    void setup(final X3D x) { x3d = x; }

    @Override void close()
    {
        grpNodeParser.close();
        x3d = null;
    }

    @Override void startElement(final String tName)
    {
        if (isHead) {
            if (tName.equals("component")) {
                String s = xfp.xR.getAttributeValue(null, "name");
                final String slevel = xfp.xR.getAttributeValue(null, "level");
                // -1 stands for a missing level attribute; a level that is not an integer throws
                // NumberFormatException.
                int level = -1;
                if (slevel != null) {
                    level = Integer.parseInt(slevel);
                }
                if (x3d.head.components == null) { x3d.head.components = new ArrayList<>(4); }
                x3d.head.components.add(new Pair<String, Integer>(s, level));
            }
            else if (tName.equals("meta")) {
                String s = xfp.xR.getAttributeValue(null, "name");
                final String content = xfp.xR.getAttributeValue(null, "content");
                if (x3d.head.metas == null) { x3d.head.metas = new ArrayList<>(4); }
                x3d.head.metas.add(new Pair<String, String>(s, content));
            }
            else if (tName.equals("unit")) {
                final String category = xfp.xR.getAttributeValue(null, "category");
                final String name = xfp.xR.getAttributeValue(null, "name");
                final String factor = xfp.xR.getAttributeValue(null, "conversionFactor");
                // A missing category, one of three characters or fewer, or an unknown one gives
                // null; such a unit is only printed, never stored.
                final X3dHead.UnitCat cat = X3dHead.UnitCat.get(category);
                if (cat != null) {
                    if (x3d.head.units == null) {
                        x3d.head.units = new EnumMap<>(X3dHead.UnitCat.class);
                    }
                    // -1 marks a missing conversionFactor. A second unit of the same category
                    // replaces the first one in the map.
                    double d = -1;
                    if (factor != null) { d = Double.parseDouble(factor); }
                    x3d.head.units.put(cat, new Pair<String, Double>(name, d));
                }
                else {
                    System.out.println("X3DParser unknown unit category >" + category + "<");
                }
            }
        }
        else if (tName.equals("head")) { isHead = true; }
        else if (tName.equals("Scene")) {
            // The scene's root is a new grouping node, and from here on the grouping node parser
            // receives the start and end elements.
            final GroupingNode grpNode = new GroupingNode(x3d.base, x3d.cache);
            x3d.scene = new SceneX(x3d.base, x3d.cache, grpNode);
            grpNodeParser.setupForTopNode(grpNode, x3d.scene);
            xfp.setParser(grpNodeParser);
        }
        else if (tName.equals("X3D")) {
            x3d.head.version = xfp.xR.getAttributeValue(null, "version");
            x3d.head.profile = xfp.xR.getAttributeValue(null, "profile");
        }
    }

    @Override void endElement(final String tName)
    {
        // Ending head stops the recording of component, meta and unit elements.
        if (tName.equals("head")) { isHead = false; }
    }
}
