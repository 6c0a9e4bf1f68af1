/*
 * Shared base for parsers of Shape3D elements that handles the cullFace, drawMode and material
 * settings and passes every other node attribute or child to NodeParser. Subclasses call
 * setupShape3D, then feed attributes and child elements through the process methods, and finally
 * apply everything with setShape3DProperties. A material child is read by the inner
 * MaterialParser, which either sets the material on a given shape directly or stores it in this
 * parser until the shape is built.
 */
package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.ImportException;

import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.Shape3D;

abstract class Shape3DParser  extends NodeParser {

  private static final String CULLFACE = "cullFace";
  private static final String DRAWMODE = "drawMode";

  TransformsParser       transformsParser = null;
  private final MaterialParser  materialParser;

  private String              cullFace = null;
  private String              drawMode = null;
  private PhongMaterial       phongMaterial = null;
  boolean                     isMaterial = false;

  Shape3DParser(FxFileParser fxfp) {
    super(fxfp);
    materialParser = new MaterialParser(fxfp);
  }

  /**
   * Must run before any attributes are processed, because it clears the values left over from the
   * previous shape element handled by this reused parser.
   */
  final void setupShape3D() {
    isMaterial = false;
    cullFace = null;
    drawMode = null;
    phongMaterial = null;
    super.setupNode();
  }

  void close() {
    materialParser.close();
    super.close();
  }

  final void processShape3DAttributes(String localName, String value, int index) {
    if (localName.equals(CULLFACE)) {
      cullFace = value;
    } else if (localName.equals(DRAWMODE)) {
      drawMode = value;
    } else {
      super.processNodeAttributes(localName, value, index);
    }
  }

  /**
   * cullFace and drawMode children only mark their text for capture; their value is taken when the
   * element ends.
   */
  final boolean processShape3DStartElement(String elementName) {
    boolean elementProcessed = false;
    if (elementName.equals(CULLFACE)) {
      isCharacter = true;
      elementProcessed = true;
    } else if (elementName.equals(DRAWMODE)) {
      isCharacter = true;
      elementProcessed = true;
    } else {
      elementProcessed = super.processNodeStartElement(elementName);
    }
    return elementProcessed;
  }

  final boolean processShape3DEndElement(String elementName, String strg) {
    boolean elementProcessed = false;
    // A child element is only used when no attribute supplied the value, so an attribute wins over
    // a child element.
    if (elementName.equals(CULLFACE) && (cullFace == null)) {
      cullFace = strg;
      elementProcessed = true;
    } else if (elementName.equals(DRAWMODE) && (drawMode == null)) {
      drawMode = strg;
      elementProcessed = true;
    } else {
      elementProcessed = super.processNodeEndElement(elementName, strg);
    }
    return elementProcessed;
  }

  /**
   * Enum names are matched in upper case, so "back" becomes CullFace.BACK and "line" becomes
   * DrawMode.LINE; an unknown name makes valueOf throw IllegalArgumentException.
   */
  final void setShape3DProperties(Shape3D shape) {
    super.setNodeProperties(shape);
    if (cullFace != null) {
      shape.setCullFace(CullFace.valueOf(cullFace.toUpperCase()));
    }
    if (drawMode != null) {
      shape.setDrawMode(DrawMode.valueOf(drawMode.toUpperCase()));
    }
    if (phongMaterial != null) {
      shape.setMaterial(phongMaterial);
      // Cleared so that a material is not carried over to the next shape.
      phongMaterial = null;
    }
  }

  /**
   * With a null shape the material is kept in phongMaterial and applied later by
   * setShape3DProperties.
   */
  final void setMaterialParser(AbstractElementParser parser, Shape3D shape) {
    materialParser.setup(parser, shape);
    fxfp.setParser(materialParser);
  }

  // inner class for parsing the material element of a Shape3D
  private final class MaterialParser  extends  AbstractElementParser {

    private PhongMaterialParser phongMaterialParser = null;
    private AbstractElementParser  parentParser = null;
    private Shape3D                currShape3D = null;

    private MaterialParser(FxFileParser fxfp) { super(fxfp); }

    private void setup(AbstractElementParser parentParser, Shape3D shape) {
      this.parentParser = parentParser;
      currShape3D = shape;
    }

    void close() { /* does nothing */ }

    /**
     * A PhongMaterial child is parsed by its own parser; without a target shape that parser is
     * kept so its result can be collected when the material element ends.
     */
    void startElement(String elementName) {
      if (elementName.equals("PhongMaterial")) {
        if (currShape3D != null) {
          fxfp.setPhongMaterialParser(this, currShape3D);
        } else {
          phongMaterialParser = fxfp.setPhongMaterialParser(this, null);
        }
      } else if (elementName.equals("reference")) {
        // An fx:reference child reuses a material already cached under the name given in its
        // source attribute; an empty source or an unknown name aborts the import.
        String prefix = fxfp.xR.getPrefix();
        if (prefix.equals("fx")) {
          String reference = fxfp.xR.getAttributeValue(null, "source");
          if ((reference == null) || (reference.length() <= 0)) {
            throw new ImportException("Shape3DParser : source attribute in material referernce element is null !");
          } else {
            PhongMaterial refMaterial = fxfp.currCache.getPhongMaterial(reference);
            if (refMaterial == null) {
              throw new ImportException("Shape3DParser : no material referernce found for source = >" + reference + "< !");
            } else {
              if (currShape3D != null) {
                currShape3D.setMaterial(refMaterial);
              } else {
                phongMaterial = refMaterial;
              }
            }
          }
        } else {
          throw new ImportException("Shape3DParser : material reference element doesn't have prefix 'fx:' !");
        }
      } else {
        fxfp.setNullParser(this, elementName);
      }
    }

    /**
     * Only the closing material tag ends this parser; it collects a pending PhongMaterial result
     * and then returns control to the shape parser.
     */
    void endElement(String elementName) {
      if (elementName.equals("material")) {
        if ((currShape3D == null) && (phongMaterialParser != null)) {
          phongMaterial = phongMaterialParser.getPhongMaterial();
          phongMaterialParser = null;
        }
        fxfp.setParser(parentParser);
        parentParser = null;
        currShape3D  = null;
      }
    }

  }

}
