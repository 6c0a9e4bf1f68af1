package com.interactivemesh.jfx.importer.fxml;

import java.util.HashMap;

import javafx.geometry.Point3D;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.TriangleMesh;

/**
 * The objects with an fx:id of one FXML file, for fx:reference, and the file's base URL, against
 * which its '@' paths and includes resolve.
 */
final class ElementCache {

  final FxImporterImpl.BaseURL baseUrl;

  private final HashMap<String, Object> fxIdMap = new HashMap<>();

  ElementCache(FxImporterImpl.BaseURL baseUrl) {
    this.baseUrl = baseUrl;
  }

  void putPoint3D(String fxId, Point3D point) {
    fxIdMap.put(fxId, point);
  }

  void putTriangleMesh(String fxId, TriangleMesh mesh) {
    fxIdMap.put(fxId, mesh);
  }

  void putPhongMaterial(String fxId, PhongMaterial material) {
    fxIdMap.put(fxId, material);
  }

  void putImage(String fxId, Image image) {
    fxIdMap.put(fxId, image);
  }

  /**
   * Null for an unknown fx:id or an object of another type.
   */
  TriangleMesh getTriangleMesh(String fxId) {
    return get(fxId, TriangleMesh.class);
  }

  PhongMaterial getPhongMaterial(String fxId) {
    return get(fxId, PhongMaterial.class);
  }

  Image getImage(String fxId) {
    return get(fxId, Image.class);
  }

  private <T> T get(String fxId, Class<T> type) {
    Object obj = fxIdMap.get(fxId);
    return type.isInstance(obj) ? type.cast(obj) : null;
  }
}
