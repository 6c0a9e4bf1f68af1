/*
 * Collects a node's id, fx:id and visible from attributes or from text child elements. Subclasses
 * call setupNode for each new node and pass every attribute through processNodeAttributes. They
 * pass every property element through the start and end methods, then call setNodeProperties once
 * all values are in, which sets the id and the visibility.
 */
package com.interactivemesh.jfx.importer.fxml;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.transform.Transform;

/**
 * Base class for node parsers: id, fx:id and visible, as attributes or child elements. A node
 * without id takes its fx:id, as FXMLLoader does; a node with an id is a named node.
 */
abstract class NodeParser  extends AbstractElementParserChar {

  AbstractElementParser        parentParser = null;
  final ArrayList<Transform>   transformList = new ArrayList<>();

  private String  id = null;
  private String  fxId = null;
  private String  visible = null;

  NodeParser(FxFileParser fxfp) {
    super(fxfp);
    // The text buffer starts at 200 chars and grows in characters as needed.
    charArray = new char[200];
  }

  final void setupNode() {
    setupChar();
    transformList.clear();
    id = null;
    fxId = null;
    visible = null;
  }

  void close() {
    charArray = null;
  }

  final void processNodeAttributes(String localName, String value, int index) {
    if (localName.equals("id")) {
      if ("fx".equals(fxfp.xR.getAttributePrefix(index))) {
        fxId = value;
      } else {
        id = value;
      }
    } else if (localName.equals("visible")) {
      visible = value;
    }
  }

  final boolean processNodeStartElement(String elementName) {
    if (elementName.equals("id") || elementName.equals("visible")) {
      isCharacter = true;
      return true;
    }
    return false;
  }

  final boolean processNodeEndElement(String elementName, String strg) {
    // An attribute wins over a child element, since attributes are processed at setup and the
    // element's text is kept only while the value is still null.
    if (elementName.equals("id") && (id == null)) {
      id = strg;
      return true;
    } else if (elementName.equals("visible") && (visible == null)) {
      visible = strg;
      return true;
    }
    return false;
  }

  final void setNodeProperties(Node node) {
    String nodeId = (id != null) ? id : fxId;
    if (nodeId != null) {
      node.setId(nodeId);
      fxfp.base.putNamedNode(nodeId, node);
    }
    if (visible != null) node.setVisible(Boolean.parseBoolean(visible));
  }
}
