package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.image.ImageFactory;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.scene.Camera;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.transform.Affine;

/**
 * Per-import state shared by the parsers of the main and the included files: import options,
 * named nodes and materials, image paths, cameras and lights, viewpoints.
 */
final class ElementBase {

  final FxUtils       fxUtils;
  final ImageFactory  imgFactory = new ImageFactory();

  FxImporterImpl.BaseURL baseUrlMain = null;
  boolean isGenerateNormals = false;
  boolean isReverse = false;
  boolean isWritableImage = false;
  boolean isIgnoreCameras = false;
  boolean isIgnoreLights = false;
  /**
   * In radians.
   */
  double  creaseAngle = Math.toRadians(45.0);

  private final HashMap<String, Node> namedNodes = new HashMap<>();
  private final HashMap<String, PhongMaterial> namedMaterials = new HashMap<>();
  private final IdentityHashMap<Image, FilePath> imagePaths = new IdentityHashMap<>();
  private final ArrayList<Viewpoint> viewpointList = new ArrayList<>();
  private final ArrayList<Node> camLightList = new ArrayList<>();
  /**
   * Materials without fx:id are named "PhongMaterial_1", "PhongMaterial_2", ...
   */
  private int matExt = 1;

  ElementBase(FxUtils fxUtils) {
    this.fxUtils = fxUtils;
  }

  void putNamedNode(String name, Node node) {
    namedNodes.put(name, node);
  }

  /**
   * Null when empty, otherwise a copy. The same applies to the other getters.
   */
  Map<String, Node> getNamedNodes() {
    return namedNodes.isEmpty() ? null : new HashMap<>(namedNodes);
  }

  void putNamedMaterial(String name, PhongMaterial material) {
    if (name == null) name = "PhongMaterial_" + matExt++;
    namedMaterials.put(name, material);
  }

  Map<String, PhongMaterial> getNamedMaterials() {
    return namedMaterials.isEmpty() ? null : new HashMap<>(namedMaterials);
  }

  void putImagePath(Image image, FilePath fpath) {
    imagePaths.put(image, fpath);
  }

  IdentityHashMap<Image, FilePath> getImagePaths() {
    return imagePaths.isEmpty() ? null : new IdentityHashMap<>(imagePaths);
  }

  /**
   * Cameras and lights share one list, in document order.
   */
  void addCamLight(Node camLight) {
    camLightList.add(camLight);
  }

  Node[] getCamLights() {
    return camLightList.isEmpty() ? null : camLightList.toArray(new Node[camLightList.size()]);
  }

  /**
   * Runs once the whole scene is built: each camera gives a viewpoint with its id and its
   * transform to the root node.
   */
  void createViewpoints() {
    for (Node node : camLightList) {
      if (node instanceof Camera) {
        Camera cam = (Camera) node;
        Viewpoint vp = new Viewpoint();
        vp.setName(cam.getId());
        vp.setNearClip(cam.getNearClip());
        vp.setFarClip(cam.getFarClip());
        vp.setPerspectiveProjection(cam instanceof PerspectiveCamera);
        if (cam instanceof PerspectiveCamera) {
          vp.setFieldOfView(((PerspectiveCamera) cam).getFieldOfView());
          vp.setVerticalFieldOfView(((PerspectiveCamera) cam).isVerticalFieldOfView());
        }
        vp.setTransform(new Affine(cam.getLocalToSceneTransform()));
        viewpointList.add(vp);
      }
    }
  }

  Viewpoint[] getViewpoints() {
    return viewpointList.isEmpty() ? null : viewpointList.toArray(new Viewpoint[viewpointList.size()]);
  }

  void clear() {
    namedNodes.clear();
    namedMaterials.clear();
    imagePaths.clear();
    viewpointList.clear();
    camLightList.clear();
    matExt = 1;
    imgFactory.clear();
  }

  void close() {
    imgFactory.close();
    fxUtils.close();
  }
}
