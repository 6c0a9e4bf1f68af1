/*
 * Collects the transforms of an FXML transforms element as JavaFX Transform objects in document
 * order. Affine, Translate and Scale are built from their attributes with identity defaults. A
 * Rotate is remembered, so that the Point3D under its axis element, read by a delegated
 * Point3DParser, becomes its axis once axis closes. At the end of transforms the list goes to the
 * node, if one was set up, and control returns to the parent parser.
 */
package com.interactivemesh.jfx.importer.fxml;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Parses the transforms element of a node: Affine, Rotate with its axis Point3D, Translate and
 * Scale, in document order.
 */
final class TransformsParser  extends AbstractElementParser {

  private AbstractElementParser     parentParser = null;
  private Node                      node = null;
  /**
   * Returned by getTransforms as this same list, so a caller without a node must read it before
   * the next setup clears it.
   */
  private final ArrayList<Transform> transforms = new ArrayList<>();
  private final Point3DParser       point3DParser;
  /**
   * The Rotate most recently read; an axis element is expected after it and takes its axis from
   * the Point3D parsed inside.
   */
  private Rotate                    rotate = null;

  TransformsParser(FxFileParser fxfp) {
    super(fxfp);
    point3DParser = new Point3DParser(fxfp);
  }

  void setup(AbstractElementParser parentParser, Node node) {
    this.parentParser = parentParser;
    this.node = node;
    transforms.clear();
  }

  ArrayList<Transform> getTransforms() {
    return transforms;
  }

  void clearTransforms() {
    transforms.clear();
  }

  void close() {
    point3DParser.close();
  }

  void startElement(String elementName) {
    if (elementName.equals("Affine")) {
      // Missing attributes default to the identity matrix, so an empty Affine changes nothing.
      transforms.add(new Affine(d("mxx", 1), d("mxy", 0), d("mxz", 0), d("tx", 0),
                                d("myx", 0), d("myy", 1), d("myz", 0), d("ty", 0),
                                d("mzx", 0), d("mzy", 0), d("mzz", 1), d("tz", 0)));
    } else if (elementName.equals("Rotate")) {
      rotate = new Rotate(d("angle", 0), d("pivotX", 0), d("pivotY", 0), d("pivotZ", 0));
      transforms.add(rotate);
    } else if (elementName.equals("axis")) {
      // The element carries no data itself; its Point3D child is read on the next start event.
      ;   // holds the Point3D of the Rotate
    } else if (elementName.equals("Point3D")) {
      point3DParser.setup(this);
      // The Point3D parser takes over the events until it hands control back to this parser.
      fxfp.setParser(point3DParser);
    } else if (elementName.equals("Translate")) {
      transforms.add(new Translate(d("x", 0), d("y", 0), d("z", 0)));
    } else if (elementName.equals("Scale")) {
      // Scale factors default to 1, not 0, so a missing axis is left unscaled.
      transforms.add(new Scale(d("x", 1), d("y", 1), d("z", 1), d("pivotX", 0), d("pivotY", 0), d("pivotZ", 0)));
    } else {
      fxfp.setNullParser(this, elementName);
    }
  }

  void endElement(String elementName) {
    if (elementName.equals("axis")) {
      rotate.setAxis(point3DParser.getPoint3D());
    } else if (elementName.equals("transforms")) {
      // Without a node the caller collects the transforms.
      if (node != null) {
        node.getTransforms().addAll(transforms);
        // Cleared after the copy so that the next setup or a caller sees no stale transforms.
        transforms.clear();
        node = null;
      }
      rotate = null;
      fxfp.setParser(parentParser);
      parentParser = null;
    }
  }

  private double d(String name, double defaultValue) {
    return fxfp.getDouble(name, defaultValue);
  }
}
