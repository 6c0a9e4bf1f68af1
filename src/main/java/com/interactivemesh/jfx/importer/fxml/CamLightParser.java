/*
 * Builds one light or camera node from its element. Attributes set the light-on flag, the clip
 * planes and the field of view, and the remaining attributes go to the node handling. The id and
 * visible child elements also go to the node handling, a Color element sets the light colour, and
 * transforms go to the transforms parser. At the end tag named like the opening element, the node
 * gets its properties and is added to the parent group and to the shared camera and light list.
 * Control then returns to the parent parser.
 */
package com.interactivemesh.jfx.importer.fxml;

import javafx.scene.AmbientLight;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;

/**
 * Parses an AmbientLight, PointLight, PerspectiveCamera or ParallelCamera element. The node is
 * added to the parent group and to the cameras and lights at its end tag.
 */
final class CamLightParser  extends NodeParser {

  private Node   camLight = null;
  private Group  parent = null;
  private String tagName = null;

  CamLightParser(FxFileParser fxfp) { super(fxfp); }

  void setup(AbstractElementParser parentParser, Group parent, String tagName) {
    this.parentParser = parentParser;
    this.parent = parent;
    this.tagName = tagName;
    setupNode();
    if (tagName.equals("AmbientLight")) {
      camLight = new AmbientLight();
    } else if (tagName.equals("PointLight")) {
      camLight = new PointLight();
    } else if (tagName.equals("ParallelCamera")) {
      camLight = new ParallelCamera();
    } else {
      // Any tag other than the three above becomes a PerspectiveCamera. fixedEyeAtCameraZero is
      // read here because it is a constructor argument, and a missing attribute parses as false.
      camLight = new PerspectiveCamera(Boolean.parseBoolean(fxfp.xR.getAttributeValue(null, "fixedEyeAtCameraZero")));
    }
    int len = fxfp.xR.getAttributeCount();
    for (int i = 0; i < len; i++) {
      String value = fxfp.xR.getAttributeValue(i);
      String localName = fxfp.xR.getAttributeLocalName(i);
      if (localName.equals("lightOn")) {
        ((LightBase) camLight).setLightOn(Boolean.parseBoolean(value));
      } else if (localName.equals("nearClip")) {
        ((Camera) camLight).setNearClip(Double.parseDouble(value));
      } else if (localName.equals("farClip")) {
        ((Camera) camLight).setFarClip(Double.parseDouble(value));
      } else if (localName.equals("fieldOfView")) {
        ((PerspectiveCamera) camLight).setFieldOfView(Double.parseDouble(value));
      } else if (localName.equals("verticalFieldOfView")) {
        ((PerspectiveCamera) camLight).setVerticalFieldOfView(Boolean.parseBoolean(value));
      } else {
        processNodeAttributes(localName, value, i);
      }
    }
  }

  void startElement(String elementName) {
    if (elementName.equals("transforms")) {
      fxfp.setTransformsParser(this, camLight);
    } else if (elementName.equals("color")) {
      ;   // holds the light's Color
    } else if (elementName.equals("Color")) {
      ((LightBase) camLight).setColor(fxfp.getColor());
    } else {
      // Both flags are cleared for each new property element; processNodeStartElement sets
      // isCharacter for id and visible.
      isCharacter = false;
      isPrimitive = false;
      if (!processNodeStartElement(elementName)) {
        if (processPrimitiveStartElement(elementName)) {
          isPrimitive = true;
        } else {
          fxfp.setNullParser(this, elementName);
        }
      }
      // The text buffer restarts only for elements that hold text.
      if (isCharacter) arrPos = 0;
    }
  }

  void endElement(String elementName) {
    // For <id><String fx:value="cam1"/></id>, the String end tag arrives first and is passed over;
    // the id end tag then takes "cam1".
    if (elementName.equals(primTagName)) {
      ;   // the primitive's value is taken at the property's end tag
    } else if (isCharacter || isPrimitive) {
      String strg = getCharOrPrimString();
      if (strg != null) processNodeEndElement(elementName, strg);
    } else if (elementName.equals(tagName)) {
      // Properties are applied only now because id and visible may arrive as child elements after
      // the start tag.
      setNodeProperties(camLight);
      parent.getChildren().add(camLight);
      fxfp.base.addCamLight(camLight);
      camLight = null;
      parent = null;
      fxfp.setParser(parentParser);
      parentParser = null;
    }
  }
}
