/*
 * Builds a javafx Point3D from an FXML Point3D element. Coordinates may come from x, y and z
 * attributes or from child elements holding text or a primitive, and the child values overwrite
 * the attributes. Other children are handed to a null parser and skipped. The end tag returns
 * control to the parent parser, but the point itself is only created when getPoint3D is called.
 */
package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.ImportException;

import javafx.geometry.Point3D;

final class Point3DParser  extends AbstractElementParserChar {

  private AbstractElementParser  parentParser = null;
  private String   fxIdStrg = null;

  private String   ptX = null;
  private String   ptY = null;
  private String   ptZ = null;

  /**
   * Missing coordinates default to 0, so an element with only x="3" yields (3, 0, 0); a value that
   * is not a number makes parseDouble throw.
   */
  Point3D getPoint3D() {
    if (ptX == null) {
      ptX = "0";
    }
    if (ptY == null) {
      ptY = "0";
    }
    if (ptZ == null) {
      ptZ = "0";
    }
    Point3D nPoint = new Point3D(Double.parseDouble(ptX), Double.parseDouble(ptY), Double.parseDouble(ptZ));
    // A non-empty fx:id registers the point in the cache so later elements can refer to it.
    if ((fxIdStrg != null) && (fxIdStrg.length() > 0)) fxfp.currCache.putPoint3D(fxIdStrg, nPoint);
    return(nPoint);
  }

  Point3DParser(FxFileParser fxfp) {
    super(fxfp);
    charArray = new char[200];
  }

  void setup(AbstractElementParser parentParser) {
    this.parentParser = parentParser;
    setupChar();
    ptX = null;
    ptY = null;
    ptZ = null;
    fxIdStrg = null;
    // All state was reset above so that this instance can be reused for each Point3D element; an
    // empty attribute value aborts the import.
    int len = fxfp.xR.getAttributeCount();
    for (int i = 0; i < len; i++) {
      String value = fxfp.xR.getAttributeValue(i);
      if ((value == null) || (value.length() <= 0)) {
        throw new ImportException("Point3DParser : no value for attribute = " + fxfp.xR.getAttributeName(i));
      }
      String localName = fxfp.xR.getAttributeLocalName(i);
      if (localName.equals("x")) {
        ptX = value;
      } else if (localName.equals("y")) {
        ptY = value;
      } else if (localName.equals("z")) {
        ptZ = value;
      } else if (localName.equals("id")) {
        String prefix = fxfp.xR.getAttributePrefix(i);
        // Only an id with the fx prefix counts as a cache key; other ids are ignored.
        if (prefix.equals("fx")) fxIdStrg = value;
      }
    }
  }

  void close() {
    charArray =null;
  }

  void startElement(String elementName) {
    isCharacter = false;
    isPrimitive = false;
    if (elementName.equals("x")) {
      isCharacter = true;
    } else if (elementName.equals("y")) {
      isCharacter = true;
    } else if (elementName.equals("z")) {
      isCharacter = true;
    } else if (processPrimitiveStartElement(elementName)) {
      isPrimitive = true;
    } else {
      fxfp.setNullParser(this, elementName);
    }
    // Resetting the buffer position makes the coming character data start a fresh value.
    if (isCharacter) arrPos = 0;  // the current tag holds character data of Point3D
  }

  void endElement(String elementName) {
    // A primitive child was already consumed by its own parser, so its closing tag needs no work
    // here.
    if (elementName.equals(primTagName)) {
      ;   // do nothing because a parser was used for processing the primitive
    } else if (isCharacter || isPrimitive) {
      String strg = getCharOrPrimString();
      if (strg != null) {
        if (elementName.equals("x")) {
          ptX = strg;
        } else if (elementName.equals("y")) {
          ptY = strg;
        } else if (elementName.equals("z")) {
          ptZ = strg;
        }
      }
    } else if (elementName.equals("Point3D")) {
      fxfp.setParser(parentParser);
      parentParser = null;
    }
  }

}
