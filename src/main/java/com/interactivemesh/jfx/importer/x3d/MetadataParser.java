package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Parses one metadata element and, for Set types, its nested children. Nested Sets are tracked in
 * setParentMap so that each Set's end tag returns to its enclosing Set rather than to
 * parentParser.
 */
final class MetadataParser extends AbstractElementParser {
    private AbstractElementParser parentParser = null;
    /**
     * Keyed by identity, so two distinct sets with equal contents stay separate entries. The
     * outermost set maps to null, which marks where parsing hands back to parentParser.
     */
    private final IdentityHashMap<MetaDataSet, MetaDataSet> setParentMap 
            = new IdentityHashMap<>();
    private String returnTag = null;
    private boolean isSet = false;
    private AbstractMetaData currMetaData = null;


    MetadataParser(XFileParser xfParser) {
        super(xfParser);
    }

    /**
     * Called from other Parsers to setup for the topmost requested metadata element.
     *
     * @return the top metadata node
     */
    AbstractMetaData setupForTopMetadata(AbstractElementParser parentParser, String returnTag,
                                         String nodeDEF, String nodeUSE,
                                         ElementBase base, ElementCache cache) {
        this.parentParser = parentParser;
        this.returnTag = returnTag;

        // check for a top level reference
        if (nodeUSE != null) {
            // A USE'd node is not descended into, so its end tag hands back to parentParser.
            isSet = false;
            currMetaData = cache.getMetaData(nodeUSE);
            if (currMetaData != null) {
                currMetaData.setUSE(nodeUSE);
            }
            else {
                throw new ImportException("MetadataParser : shared "+ returnTag +" not found for USE = "+ nodeUSE);
            }
        }
        else {
            // Only tags ending in "Set" collect children; every other metadata tag becomes a
            // single value node.
            isSet = returnTag.endsWith("Set");
            if (isSet) {
                currMetaData = new MetaDataSet(base, cache);
                // The map is reused across top-level requests, so entries from an earlier set are
                // dropped first.
                setParentMap.clear();
                setParentMap.put((MetaDataSet) currMetaData, null);
            }
            else {
                currMetaData = createValue(returnTag, base, cache);
            }

            currMetaData.setDEF(nodeDEF);
            // Attributes are read from the reader's current element, so this must run while the
            // reader is on the start tag.
            currMetaData.name = xfp.xR.getAttributeValue(null, "name");
            currMetaData.reference = xfp.xR.getAttributeValue(null, "reference");
        }
        return currMetaData;
    }

    /**
     * The parent is recorded before the current set changes, because endElement needs it to pop
     * back.
     */
    private void setupForChildMetadataSet(MetaDataSet metaSet) {
        setParentMap.put(metaSet, (MetaDataSet) this.currMetaData);
        this.currMetaData = metaSet;
    }

    @Override
    void close() {
    }

    /**
     * Builds a value node from the "value" attribute, chosen by the tag's suffix. mfValues stays
     * null when the attribute is missing, parsing yields null or the suffix is not recognised, but
     * a node is still returned.
     */
    private MetaDataValue createValue(String nameElement, ElementBase base, ElementCache cache) {
        String attrValue = xfp.xR.getAttributeValue(null, "value");

        Object mfValues = null;
        if (attrValue == null) {
            // no values
        }
        else if (nameElement.endsWith("Boolean")) {
            ArrayList<String> aList = xfp.base.xUtils.splitString(attrValue, attrValue.length()/5);
            if (aList != null) {
                boolean[] boolArray = new boolean[aList.size()];
                int ii = 0;
                for (String str : aList) {
                    // Any token other than "TRUE" (in any case) becomes false; for example, "true
                    // 1 FALSE" gives {true, false, false}.
                    if (str.equalsIgnoreCase("TRUE")) boolArray[ii++] = true;
                    else boolArray[ii++] = false;
                }
                mfValues = boolArray;
            }
        }
        else if (nameElement.endsWith("Double")) {
            double[] dubArray = xfp.base.xUtils.getDoubleArray(attrValue);
            if (dubArray != null) {
                mfValues = dubArray;
            }
        }
        else if (nameElement.endsWith("Float")) {
            float[] fltArray = xfp.base.xUtils.getFloatArray(attrValue);
            if (fltArray != null) {
                mfValues = fltArray;
            }
        }
        else if (nameElement.endsWith("Integer")) {
            int[] intArray = xfp.base.xUtils.getIntArray(attrValue);
            if (intArray != null) {
                mfValues = intArray;
            }
        }
        else if (nameElement.endsWith("String")) {
            ArrayList<String> aList = xfp.base.xUtils.getMFStrings(attrValue, true);
            if (aList != null) {
                String[] array = new String[aList.size()];
                aList.toArray(array);
                mfValues = array;
            }
        }
        else {
            System.out.println("XFileParser.metadataStartElement not valid nameElement = " + nameElement);
        }

        return new MetaDataValue(base, cache, mfValues);
    }


    @Override
    void startElement(String tagName) {
        String nodeDEF = xfp.xR.getAttributeValue(null, "DEF");
        String nodeUSE = xfp.xR.getAttributeValue(null, "USE");

        // be sure top-level children are in 'value' container - not anywhere else - ie metadata
        String container = xfp.xR.getAttributeValue(null, "containerField");
        // Only children with containerField="value" are added to the current set. Children without
        // it, including children with no containerField at all, are skipped with their whole
        // subtree.
        if ("value".equals(container)) {
            boolean passSetParent = false;
            AbstractMetaData metaData = null;

            if (nodeUSE != null) {
                metaData = currMetaData.cache.getMetaData(nodeUSE);
                if (metaData != null) {
                    metaData.setUSE(nodeUSE);
                    passSetParent = metaData instanceof MetaDataSet;
                } else {
                    throw new ImportException("MetadataParser : shared " + tagName + " not found for USE = " + nodeUSE);
                }
            } else {
                if (tagName.endsWith("Set")) {
                    metaData = new MetaDataSet(currMetaData.base, currMetaData.cache);
                    passSetParent = true;
                } else {
                    metaData = createValue(tagName, currMetaData.base, currMetaData.cache);
                }

                metaData.setDEF(nodeDEF);
                metaData.name = xfp.xR.getAttributeValue(null, "name");
                metaData.reference = xfp.xR.getAttributeValue(null, "reference");
            }

            // add to the current set
            ((MetaDataSet) currMetaData).add(metaData);

            // A set, new or USE'd, becomes current, so that its end tag pops back to this set.
            if (passSetParent) {
                setupForChildMetadataSet((MetaDataSet) metaData);
            }
        }
        else {
            xfp.setNullParser(this, tagName);
        }
    }

    @Override
    void endElement(String tagName) {
        // An end tag matches only when it equals returnTag. Value children end under other names
        // and are ignored here.
        if (tagName.equals(returnTag)) {
            // do not setParser to parent if this is a child Set
            if (isSet) {
                // pop back up to the parent set
                MetaDataSet parent = setParentMap.get(currMetaData);

                // A null parent means this is the outermost set (or isSet is false), so control
                // returns to parentParser below.
                if (parent != null) {
                    currMetaData = parent;
                    return;
                }
            }

            // The fields are reset so this instance can serve the next top-level metadata request.
            xfp.setParser(parentParser);
            currMetaData = null;
            parentParser = null;
            returnTag = null;
        }
    }
}
