/*
 * Skips an unsupported element and all its content: the owning parser hands over control with the
 * element's tag, nested elements of that same tag are counted, and the owning parser resumes at
 * the matching end tag.
 */
package com.interactivemesh.jfx.importer.fxml;

final class NullParser  extends AbstractElementParser {

  private AbstractElementParser  parentParser = null;
  private String                 returnTag = null;
  private int                    level = 0;

  NullParser(FxFileParser fxfp) { super(fxfp); }

  void setup(AbstractElementParser parentParser, String aReturnTag) {
    this.parentParser = parentParser;
    returnTag = aReturnTag;
  }

  void close() { /* does nothing */ }

  void startElement(String elementName) {
    if (elementName.equals(returnTag)) level++;
  }

  void characters()                     { /* does nothing */ }
  void endElement(String elementName) {
    if (elementName.equals(returnTag)) {
      // Level zero means this end tag closes the skipped element itself rather than a nested one
      // of the same name.
      if (level == 0) {
        fxfp.setParser(parentParser);
        parentParser = null;
        returnTag = null;
      } else {
        level--;
      }
    }
  }

}
