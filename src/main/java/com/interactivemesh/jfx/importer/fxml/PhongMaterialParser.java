/*
 * Builds a JavaFX PhongMaterial from an FXML PhongMaterial element while FxFileParser feeds it
 * start and end element events. setup creates the material, reads specularPower and registers the
 * material under its fx:id. A property element such as diffuseColor or bumpMap is remembered in
 * propertyTag, and the Color, Image or fx:reference child that follows is routed by setProperty to
 * the matching setter. On the closing PhongMaterial tag the material is put on the shape, if one
 * was given, and parsing returns to the parent parser.
 */
package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Shape3D;

/**
 * Parses a PhongMaterial element: specularPower, the diffuse and specular Color and the four
 * maps, each an &lt;Image url="@path"/&gt; or an fx:reference to one.
 */
final class PhongMaterialParser  extends AbstractElementParser {

  private AbstractElementParser  parentParser = null;
  /**
   * May be null; the material is then only reachable through getPhongMaterial or the caches it was
   * registered in.
   */
  private Shape3D                shape = null;
  private PhongMaterial          material = null;
  /**
   * The open property element: diffuseColor, specularColor or one of the maps.
   */
  private String                 propertyTag = null;

  PhongMaterialParser(FxFileParser fxfp) { super(fxfp); }

  PhongMaterial getPhongMaterial() {
    return material;
  }

  void setup(AbstractElementParser parentParser, Shape3D shape) {
    this.parentParser = parentParser;
    this.shape = shape;
    propertyTag = null;
    material = new PhongMaterial();
    // The exporter leaves out JavaFX's default specular power of 32.
    material.setSpecularPower(fxfp.getDouble("specularPower", 32.0));
    String fxId = fxfp.getFxValue("id");
    if (fxId != null) fxfp.currCache.putPhongMaterial(fxId, material);
    fxfp.base.putNamedMaterial(fxId, material);
  }

  void close() { material = null; }

  void startElement(String elementName) {
    if (elementName.equals("Color")) {
      // The exact name "Color" is checked before the endsWith test below, so it is read as a value
      // and never becomes a property tag.
      setProperty(fxfp.getColor());
    } else if (elementName.equals("Image")) {
      setProperty(loadImage());
    } else if (elementName.equals("reference") && "fx".equals(fxfp.xR.getPrefix())) {
      String reference = fxfp.xR.getAttributeValue(null, "source");
      // Only images cached under an fx:id by loadImage, earlier in the same file, can be found; a
      // reference to anything else throws below.
      Image refImage = fxfp.currCache.getImage(reference);
      if (refImage == null) {
        throw new ImportException("PhongMaterialParser : no image reference found for source = >" + reference + "< !");
      }
      setProperty(refImage);
    } else if (elementName.endsWith("Color") || elementName.endsWith("Map")) {
      propertyTag = elementName;
    } else {
      // Any other element, with everything nested in it, goes to the null parser together with
      // this parser.
      fxfp.setNullParser(this, elementName);
    }
  }

  void endElement(String elementName) {
    if (elementName.equals("PhongMaterial")) {
      // Only the material's own end tag finishes it; end tags of property and value elements are
      // ignored.
      if (shape != null) shape.setMaterial(material);
      shape = null;
      fxfp.setParser(parentParser);
      parentParser = null;
    }
  }

  /**
   * A tag matching none of the six properties drops the value; a Color under a map tag, or an
   * Image under a colour tag, fails with a ClassCastException.
   */
  private void setProperty(Object value) {
    if ("diffuseColor".equals(propertyTag)) {
      material.setDiffuseColor((Color) value);
    } else if ("specularColor".equals(propertyTag)) {
      material.setSpecularColor((Color) value);
    } else if ("bumpMap".equals(propertyTag)) {
      material.setBumpMap((Image) value);
    } else if ("diffuseMap".equals(propertyTag)) {
      material.setDiffuseMap((Image) value);
    } else if ("selfIlluminationMap".equals(propertyTag)) {
      material.setSelfIlluminationMap((Image) value);
    } else if ("specularMap".equals(propertyTag)) {
      material.setSpecularMap((Image) value);
    }
  }

  /**
   * A url starting with '@' is relative to the FXML file; the path without '@' is the image's
   * imported path.
   */
  private Image loadImage() {
    String path = fxfp.xR.getAttributeValue(null, "url");
    // "@tex/wood.png" becomes "tex/wood.png"; a url without '@' is used unchanged.
    if ((path != null) && path.startsWith("@")) path = path.substring(1);
    URL url = fxfp.getUrl(path);
    Image image = fxfp.base.imgFactory.getImage(url, fxfp.base.isWritableImage);
    // Records the path as written, so the imported images can be mapped back to their files.
    fxfp.base.putImagePath(image, new FilePath(path, url));
    String fxId = fxfp.getFxValue("id");
    if (fxId != null) fxfp.currCache.putImage(fxId, image);
    return image;
  }
}
