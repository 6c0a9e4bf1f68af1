/*
 * Skips one element and everything inside it. The owner calls setup with the element's tag, and
 * from then on start and end tags are only counted. When the matching end tag arrives, control
 * goes back to the owning parser.
 */
package com.interactivemesh.jfx.importer.x3d;

final class NullParser extends AbstractElementParser {
    private AbstractElementParser parentParser = null;
    private String returnTag = null;
    private int level = 0;


    NullParser(XFileParser xfp) {
        super(xfp);
    }

    void setup(AbstractElementParser parent, String tagName) {
        parentParser = parent;
        returnTag = tagName;
    }

    @Override
    void close() {
    }

    @Override
    void startElement(String tag) {
        if (tag.equals(returnTag)) {
            ++level;
        }
    }

    @Override
    void endElement(String tag) {
        if (tag.equals(returnTag)) {
            // A level of 0 means this end tag closes the skipped element itself and not a nested
            // element of the same name.
            if (level == 0) {
                xfp.setParser(parentParser);
                parentParser = null;
                returnTag = null;
            }
            else {
                --level;
            }
        }
    }
}
