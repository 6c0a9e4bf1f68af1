/*
 * Builds a MeshView from its element. Attributes and text or primitive child elements set the
 * shape properties, a material element goes to the material parser, and transforms go to the
 * transforms parser. The mesh comes either from a nested TriangleMesh, parsed by its own parser,
 * or from an fx:reference looked up among the fx:ids of the current file. At the MeshView end tag
 * the properties are applied, the view is added to the parent group and control returns to the
 * parent parser.
 */
package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.ImportException;

import javafx.scene.Group;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * Parses a MeshView element: its transforms, material and mesh, a TriangleMesh or an fx:reference
 * to one, are set on the mesh view, which is added to the parent group at its end tag.
 */
final class MeshViewParser  extends Shape3DParser {

  private final TriangleMeshParser triangleMeshParser;
  private MeshView meshView = null;
  private Group    parent = null;

  MeshViewParser(FxFileParser fxfp) {
    super(fxfp);
    triangleMeshParser = new TriangleMeshParser(fxfp);
  }

  void setup(AbstractElementParser parentParser, Group parent) {
    this.parentParser = parentParser;
    this.parent = parent;
    meshView = new MeshView();
    setupShape3D();
    int len = fxfp.xR.getAttributeCount();
    for (int i = 0; i < len; i++) {
      processShape3DAttributes(fxfp.xR.getAttributeLocalName(i), fxfp.xR.getAttributeValue(i), i);
    }
  }

  void close() {
    triangleMeshParser.close();
    super.close();
  }

  void startElement(String elementName) {
    if (elementName.equals("material")) {
      setMaterialParser(this, meshView);
    } else if (elementName.equals("transforms")) {
      fxfp.setTransformsParser(this, meshView);
    } else if (elementName.equals("mesh")) {
      ;   // holds a TriangleMesh or a reference to one
    } else if (elementName.equals("TriangleMesh")) {
      TriangleMesh mesh = new TriangleMesh();
      // The empty mesh is set on the view first, and the triangle mesh parser fills that same
      // instance.
      meshView.setMesh(mesh);
      triangleMeshParser.setup(this, mesh);
      fxfp.setParser(triangleMeshParser);
    } else if (elementName.equals("reference") && "fx".equals(fxfp.xR.getPrefix())) {
      String reference = fxfp.xR.getAttributeValue(null, "source");
      // Only the current file's cache is searched; an unknown id and an object that is not a
      // TriangleMesh both give null and stop the import with an ImportException.
      TriangleMesh refMesh = fxfp.currCache.getTriangleMesh(reference);
      if (refMesh == null) {
        throw new ImportException("MeshViewParser : no mesh reference found for source = >" + reference + "< !");
      }
      meshView.setMesh(refMesh);
    } else {
      isCharacter = false;
      isPrimitive = false;
      if (!processShape3DStartElement(elementName)) {
        if (processPrimitiveStartElement(elementName)) {
          isPrimitive = true;
        } else {
          fxfp.setNullParser(this, elementName);
        }
      }
      if (isCharacter) arrPos = 0;
    }
  }

  void endElement(String elementName) {
    if (elementName.equals(primTagName)) {
      ;   // the primitive's value is taken at the property's end tag
    } else if (isCharacter || isPrimitive) {
      String strg = getCharOrPrimString();
      if (strg != null) processShape3DEndElement(elementName, strg);
    } else if (elementName.equals("MeshView")) {
      // Shape properties are applied only here, once all attribute and child-element values are
      // in.
      setShape3DProperties(meshView);
      parent.getChildren().add(meshView);
      meshView = null;
      parent = null;
      fxfp.setParser(parentParser);
      parentParser = null;
    }
  }
}
