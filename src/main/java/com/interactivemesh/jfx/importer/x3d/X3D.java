/*
 * Holds one parsed X3D document: its head data and, once a Scene element has been read, the scene;
 * initialize and clear are passed on to that scene.
 */
package com.interactivemesh.jfx.importer.x3d;

final class X3D extends AbstractElement
{
  X3dHead head = new X3dHead();
  SceneX scene = null;
  
  boolean isLayerSet = false;

  X3D(ElementBase binf, ElementCache cch) { super(binf, cch); }
  
  @Override void initialize() { if (scene != null) scene.initialize(); }

  @Override void clear()
  {
    head = null;
    if (scene !=  null) { scene.clear(); scene = null; }
  }

  X3dHead getHead() { return head; }
  
  SceneX getScene() { return scene; }
}
