/*
 * Builds a javafx Sphere from an FXML Sphere element and adds it to a parent Group. Radius and
 * divisions come from attributes or child elements, and all other Shape3D and node settings go
 * through the Shape3DParser methods. Material and transforms children are delegated to other
 * parsers, and when the Sphere end tag arrives the collected transforms are gathered, the sphere
 * is created and control goes back to the parent parser.
 */
package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.ImportException;

import java.util.ArrayList;

import javafx.scene.Group;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Transform;

final class SphereParser  extends Shape3DParser {

  private String divisions = null;
  private String radius = null;
  private Group  parent = null;

  /**
   * Use this Shape3DParser as helper for parsing a Sphere object in a
   * FXML file containing JavaFX objects.
   *
   * @param fxfp   the file parser this element parser belongs to
   */
  SphereParser(FxFileParser fxfp) { super(fxfp); }

  /**
   * The radius defaults to 1.0 and the division count is left to the Sphere constructor when
   * absent; for radius="2.5" divisions="32" the result is new Sphere(2.5, 32).
   */
  Sphere createSphere() {
    double radiusValue = 1.0;
    if ((radius != null) && (radius.length() > 0)) radiusValue = Double.parseDouble(radius);
    Sphere nSphere = null;
    if ((divisions != null) && (divisions.length() >= 1)) {
      int divisionValue = Integer.parseInt(divisions);
      nSphere = new Sphere(radiusValue, divisionValue);
    } else {
      nSphere = new Sphere(radiusValue);
    }
    setShape3DProperties(nSphere);   // finally set all the properties for this object
    // Transforms are appended after the properties are set, keeping the order in which they were
    // read.
    if (!transformList.isEmpty()) nSphere.getTransforms().addAll(transformList);
    return(nSphere);
  }

  /**
   * Resets this reused parser for a new Sphere element and reads its attributes; an empty
   * attribute value aborts the import.
   */
  void setup(AbstractElementParser parentParser, Group parent) {
    this.parentParser = parentParser;
    this.parent = parent;
    divisions = null;
    radius = null;
    setupShape3D();
    int len = fxfp.xR.getAttributeCount();
    for (int i = 0; i < len; i++) {
      String value = fxfp.xR.getAttributeValue(i);
      if ((value == null) || (value.length() <= 0)) {
        throw new ImportException("SphereParser : no value for attribute = " + fxfp.xR.getAttributeName(i));
      }
      String localName = fxfp.xR.getAttributeLocalName(i);
      if (localName.equals("divisions")) {
        divisions = value;
      } else if (localName.equals("radius")) {
        radius = value;
      } else {
        processShape3DAttributes(localName, value, i);
      }
    }
  }

  /*
   * Returns the default id "Sphere" as String.
   */
  String getIdDefault() { return("Sphere"); }

  void close() {
    super.close();
  }

  void startElement(String elementName) {
    if (elementName.equals("material")) {
      setMaterialParser(this,null);
    } else if (elementName.equals("transforms")) {
      // A null target makes the transforms parser keep its transforms, which are fetched when the
      // Sphere ends.
      transformsParser = fxfp.setTransformsParser(this,null);
    } else {
      isCharacter = false;
      isPrimitive = false;
      boolean elementProcessed = processShape3DStartElement(elementName);
      if (!elementProcessed) {
        if (elementName.equals("divisions")) {
          isCharacter = true;
        } else if (elementName.equals("radius")) {
          isCharacter = true;
        } else if (processPrimitiveStartElement(elementName)) {
          isPrimitive = true;
        } else {
          // Any unknown child is skipped completely by the null parser, including its nested
          // content.
          fxfp.setNullParser(this, elementName);
        }
      }
      if (isCharacter) arrPos = 0;  // the current tag holds character data of Sphere
    }
  }

  void endElement(String elementName) {
    if (elementName.equals(primTagName)) {
      ;   // do nothing because a parser was used for processing the primitive
    } else if (isCharacter || isPrimitive) {
      String strg = getCharOrPrimString();
      if (strg != null) {
        // As with the Shape3D settings, a child value is only used when the attribute was absent.
        if (elementName.equals("divisions") && (divisions == null)) {
          divisions = strg;
        } else if (elementName.equals("radius") && (radius == null)) {
          radius = strg;
        } else {
          processShape3DEndElement(elementName, strg);
        }
      }
    } else if (elementName.equals("Sphere")) {
      // Transforms from a transforms child are copied into the node's list before the sphere is
      // built, so createSphere can attach them.
      if (transformsParser != null) {
        ArrayList<Transform> transAr = transformsParser.getTransforms();
        if (!transAr.isEmpty()) {
          transformList.addAll(transAr);
          transformsParser.clearTransforms();
          transformsParser = null;
        }
      }
      // The sphere is only built and added when a parent Group was given to setup; clearing the
      // parent prevents a second add.
      if (parent != null) {
        Sphere sphereNode = createSphere();
        parent.getChildren().add(sphereNode);
        parent = null;
      }
      fxfp.setParser(parentParser);
      parentParser = null;
    }
  }

}
