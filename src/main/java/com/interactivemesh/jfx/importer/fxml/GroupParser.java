/*
 * Walks the group tree of one FXML file, keeping a stack of open groups whose top receives each
 * new node. A Group element pushes a new group after its attributes are applied. MeshView, Sphere,
 * light and camera elements hand control to their own parsers, which add the node to the current
 * group and then return control. fx:include parses another file into the current group, and any
 * other element is skipped.
 */
package com.interactivemesh.jfx.importer.fxml;

import java.util.ArrayList;

import javafx.scene.Group;

/**
 * Parses the document level and the nested Group elements, with their transforms and children
 * (with or without the children element), and hands each other node element to its parser.
 */
final class GroupParser  extends NodeParser {

  /**
   * The open groups; the first is the holder of the file's root node.
   */
  private final ArrayList<Group>  groups = new ArrayList<>();
  private final MeshViewParser    meshViewParser;
  private final SphereParser      sphereParser;
  private final CamLightParser    camLightParser;

  GroupParser(FxFileParser fxfp) {
    super(fxfp);
    meshViewParser = new MeshViewParser(fxfp);
    sphereParser = new SphereParser(fxfp);
    camLightParser = new CamLightParser(fxfp);
  }

  void setup(Group holder) {
    groups.clear();
    groups.add(holder);
  }

  void close() {
    groups.clear();
    meshViewParser.close();
    sphereParser.close();
    camLightParser.close();
    super.close();
  }

  void startElement(String elementName) {
    // The holder stays at the bottom of the stack, so the stack is not empty while parsing, and
    // the file's root element becomes the holder's child.
    Group parent = groups.get(groups.size() - 1);
    if (elementName.equals("Group")) {
      Group group = new Group();
      setupNode();
      int len = fxfp.xR.getAttributeCount();
      for (int i = 0; i < len; i++) {
        processNodeAttributes(fxfp.xR.getAttributeLocalName(i), fxfp.xR.getAttributeValue(i), i);
      }
      // Unlike the other node parsers, this applies the properties at the start tag, so a Group's
      // id and visible count only as attributes; child elements of those names fall to the null
      // parser.
      setNodeProperties(group);
      parent.getChildren().add(group);
      groups.add(group);
    } else if (elementName.equals("children")) {
      ;   // the child nodes follow
    } else if (elementName.equals("transforms")) {
      // The transforms go onto the group on top of the stack, the one whose transforms element
      // this is.
      fxfp.setTransformsParser(this, parent);
    } else if (elementName.equals("MeshView")) {
      meshViewParser.setup(this, parent);
      fxfp.setParser(meshViewParser);
    } else if (elementName.equals("Sphere")) {
      sphereParser.setup(this, parent);
      fxfp.setParser(sphereParser);
    } else if ((!fxfp.base.isIgnoreLights && (elementName.equals("AmbientLight") || elementName.equals("PointLight")))
            || (!fxfp.base.isIgnoreCameras && (elementName.equals("PerspectiveCamera") || elementName.equals("ParallelCamera")))) {
      // Lights or cameras excluded by the ignore options fall through to the null parser.
      camLightParser.setup(this, parent, elementName);
      fxfp.setParser(camLightParser);
    } else if (elementName.equals("include") && "fx".equals(fxfp.xR.getPrefix())) {
      String source = fxfp.xR.getAttributeValue(null, "source");
      fxfp.importerImpl.parseIncludedFxmlFile(fxfp.getUrl(source), source, parent);
    } else {
      fxfp.setNullParser(this, elementName);
    }
  }

  void endElement(String elementName) {
    if (elementName.equals("Group")) {
      groups.remove(groups.size() - 1);
    }
  }
}
