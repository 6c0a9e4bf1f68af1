package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.ImportException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape3D;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Drives a StAX pull parse of one FXML file, passing its events to whichever element parser is
 * current; the element parsers switch the current one through the set methods below.
 */
final class FxFileParser {

  /**
   * Reader of the current parse; clear sets it back to null.
   */
  XMLStreamReader xR = null;
  final ElementBase base;
  /**
   * fx:ids and base URL of the file being parsed.
   */
  ElementCache currCache = null;
  final FxImporterImpl importerImpl;

  private AbstractElementParser currElementParser = null;
  private final GroupParser groupParser;
  private final PhongMaterialParser phongMaterialParser;
  private final TransformsParser transformsParser;
  private final NullParser nullParser;

  private final XMLInputFactory xmlif;

  FxFileParser(FxImporterImpl importerImpl, XMLInputFactory xmlif, ElementBase base) {
    this.importerImpl = importerImpl;
    this.xmlif = xmlif;
    this.base = base;

    groupParser = new GroupParser(this);
    phongMaterialParser = new PhongMaterialParser(this);
    transformsParser = new TransformsParser(this);
    nullParser = new NullParser(this);
  }

  void clear() {
    xR = null;
    currCache = null;
  }

  void close() {
    clear();
    groupParser.close();
    phongMaterialParser.close();
    transformsParser.close();
    nullParser.close();
  }

  /**
   * Parses one FXML file. Its root node is returned and, for an included file, added to the
   * parent group. At the end of the main file (parent null) the viewpoints are made.
   */
  Object parse(InputStream is, ElementCache cache, Group parent) {
    clear();
    currCache = cache;
    boolean allOK = false;
    InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);

    try {
      xR = xmlif.createXMLStreamReader(reader);

      // The root element is parsed as the child of a holder group.
      Group holder = new Group();
      groupParser.setup(holder);
      currElementParser = groupParser;

      int eventType = -1;
      while (xR.hasNext()) {
        eventType = xR.next();
        if (eventType == XMLStreamConstants.START_ELEMENT) {
          currElementParser.startElement(xR.getLocalName());
        } else if (eventType == XMLStreamConstants.CHARACTERS) {
          currElementParser.characters();
        } else if (eventType == XMLStreamConstants.END_ELEMENT) {
          currElementParser.endElement(xR.getLocalName());
        }
      }
      xR.close();
      reader.close();
      allOK = true;

      Node root = holder.getChildren().isEmpty() ? null : holder.getChildren().get(0);
      holder.getChildren().clear();
      if (parent == null) {
        base.createViewpoints();
      } else if (root != null) {
        parent.getChildren().add(root);
      }
      return root;

    } catch (XMLStreamException xse) {
      throw new ImportException("Reading FXML file failed : \n" + xse.getMessage(), xse);
    } catch (ImportException ie) {
      throw ie;
    } catch (Exception e) {
      throw new ImportException("Reading FXML file failed : \n" + e.getMessage(), e);
    } finally {
      if (!allOK) {
        try {
          if (xR != null) xR.close();
          reader.close();
        } catch (Exception e2) {
          throw new ImportException("Can't close FXML reader : \n" + e2.getMessage(), e2);
        }
      }
    }
  }

  void setParser(AbstractElementParser p) {
    currElementParser = p;
  }

  void setNullParser(AbstractElementParser p, String tagName) {
    nullParser.setup(p, tagName);
    currElementParser = nullParser;
  }

  /**
   * With a shape the material is set on it at the PhongMaterial end tag; otherwise the caller
   * collects it from the returned parser.
   */
  PhongMaterialParser setPhongMaterialParser(AbstractElementParser p, Shape3D shape) {
    phongMaterialParser.setup(p, shape);
    currElementParser = phongMaterialParser;
    return phongMaterialParser;
  }

  /**
   * With a node the transforms are added to it at the transforms end tag; otherwise the caller
   * collects them from the returned parser.
   */
  TransformsParser setTransformsParser(AbstractElementParser p, Node node) {
    transformsParser.setup(p, node);
    currElementParser = transformsParser;
    return transformsParser;
  }

  /**
   * Value of the current element's attribute with the fx prefix, or null.
   */
  String getFxValue(String localName) {
    for (int i = 0; i < xR.getAttributeCount(); i++) {
      if (localName.equals(xR.getAttributeLocalName(i)) && "fx".equals(xR.getAttributePrefix(i))) {
        return xR.getAttributeValue(i);
      }
    }
    return null;
  }

  double getDouble(String localName, double defaultValue) {
    String value = xR.getAttributeValue(null, localName);
    return ((value == null) || (value.length() < 1)) ? defaultValue : Double.parseDouble(value);
  }

  /**
   * The current Color element; opacity defaults to 1.
   */
  Color getColor() {
    return new Color(getDouble("red", 0), getDouble("green", 0), getDouble("blue", 0), getDouble("opacity", 1));
  }

  /**
   * URL of an absolute path, or of a path relative to the current file.
   */
  URL getUrl(String path) {
    if ((path == null) || (path.length() < 1)) {
      throw new ImportException("FxFileParser : no path in element " + xR.getLocalName());
    }
    URL url = base.fxUtils.getUrlForAbsolutPath(path.replace('\\', '/'));
    return (url != null) ? url : base.fxUtils.getUrlForRelativePath(currCache.baseUrl, path);
  }
}
