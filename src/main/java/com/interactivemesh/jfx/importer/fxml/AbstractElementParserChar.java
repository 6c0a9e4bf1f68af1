package com.interactivemesh.jfx.importer.fxml;

import java.util.Arrays;

/**
 * Element parser that buffers the text of property elements, e.g. &lt;radius&gt;2.0&lt;/radius&gt;,
 * or takes the fx:value of a primitive element in them, e.g. &lt;Double fx:value="2.0"/&gt;.
 */
abstract class AbstractElementParserChar extends AbstractElementParser {

  private static final String[] PRIMITIVES = { "Boolean", "Byte", "Double", "Float", "Integer", "Long", "Short", "String" };

  char[]   charArray = null;
  int      arrPos = 0;
  /**
   * The current element holds character data, or a primitive element.
   */
  boolean  isCharacter = false;
  boolean  isPrimitive = false;
  String   primTagName = null;
  private String primValue = null;

  AbstractElementParserChar(FxFileParser fxfp) { super(fxfp); }

  final void setupChar() {
    arrPos = 0;
    isCharacter = false;
    isPrimitive = false;
    primTagName = null;
    primValue = null;
  }

  void characters() {
    if (!isCharacter) return;
    int len = fxfp.xR.getTextLength();
    if (arrPos + len > charArray.length) {
      charArray = Arrays.copyOf(charArray, Math.max(arrPos + len, 2 * charArray.length));
    }
    System.arraycopy(fxfp.xR.getTextCharacters(), fxfp.xR.getTextStart(), charArray, arrPos, len);
    arrPos += len;
  }

  final boolean processPrimitiveStartElement(String elementName) {
    for (String primitive : PRIMITIVES) {
      if (primitive.equals(elementName)) {
        primTagName = elementName;
        primValue = fxfp.getFxValue("value");
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the primitive's value or the trimmed text, and clears the flags, so that the next end
   * tag is the parent's again.
   */
  final String getCharOrPrimString() {
    String strg = isPrimitive ? primValue : fxfp.base.fxUtils.trimString(charArray, arrPos);
    setupChar();
    return strg;
  }
}
