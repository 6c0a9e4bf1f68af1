/*
 * Holds the settings of one camera viewpoint: name, projection mode, near and far clip, field of
 * view with its axis, an Affine transform and a center of rotation. A viewpoint is made with
 * defaults and a name, copied field by field from an importer Viewpoint, or read from a live
 * Camera plus a separate Affine. Plain getters and setters expose the fields, except that
 * getTransform hands out a new Affine each time. CompVP sorts viewpoints by name, ignoring case.
 */
package com.interactivemesh.jfx.modelbrowser;

import com.interactivemesh.jfx.importer.Viewpoint;

import java.util.Comparator;

import javafx.geometry.Point3D;
import javafx.scene.Camera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Affine;

/**
 * A viewpoint (VP) of the browser.
 * 
 */
final class ModelBrowserVP 
{
  /**
   * These initial values are what the name-only constructor keeps.
   */
  private String  name     = "No name";
  private boolean isPerspective   = true;  
  private double  farClip  = 100.0;
  private double  nearClip = 0.1;
  private double  fov      = 30.0;
  private boolean isVertical = true;
  
  private Affine  transform        = null;
  private Point3D centerOfRotation = null;
  
  /**
   * Reachable only through this() from the name constructor.
   */
  private ModelBrowserVP ()
  {
    // default values
  }
  
  ModelBrowserVP (String name)
  {
    this ();
    setName (name);
  }
  
  /**
   * Keeps the default name when vp has none; every other value is taken as vp returns it.
   */
  ModelBrowserVP (Viewpoint vp)
  {
    if (vp.getName () != null)
    {
      name = vp.getName ();
    }
    isPerspective = vp.isPerspective ();
    
    farClip  = vp.getFarClip ();
    nearClip = vp.getNearClip ();
    
    fov      = vp.getFieldOfView ();
    isVertical  = vp.isVerticalFieldOfView ();
    
    transform         = vp.getTransform ();
    centerOfRotation  = vp.getCenterOfRotation ();
  }
  
  ModelBrowserVP (Camera cam, Affine trans)
  {
    // The camera's id becomes the name, so cameras without an id all show as "No name".
    if (cam.getId () != null)
    {
      name = cam.getId ();
    }
    else
    {
      name = "No name";
    }
    farClip  = cam.getFarClip ();
    nearClip = cam.getNearClip ();
    
    // PerspectiveCamera or ParallelCamera
    if (cam instanceof PerspectiveCamera)
    {
      fov  = ((PerspectiveCamera)cam).getFieldOfView ();
      isVertical  = ((PerspectiveCamera)cam).isVerticalFieldOfView ();
    }
    else
    {
      // A ParallelCamera has no field of view, so fov and isVertical keep their defaults of 30.0
      // and true.
      isPerspective = false; // parallel
    }
    transform = trans;
  }
  
  // - projection mode -----------------------------------------------------
  
  boolean isPerspective () 
  { 
    return isPerspective; 
  }
  
  void setProjectionMode (boolean perspective) 
  {
    isPerspective = perspective; 
  }
  
  // - name ----------------------------------------------------------------
  
  String getName () 
  { 
    return name; 
  }
  
  void setName (String name) 
  {
    this.name = name; 
  }
   
  // - camera ----------------------------------------------------------------
  
  double getFarClip () 
  { 
    return farClip; 
  }
  
  void setFarClip (double far) 
  {
    farClip = far; 
  }
  
  double getNearClip () 
  {
    return nearClip; 
  }
  
  void setNearClip (double near) 
  {
    nearClip = near; 
  }
  
  double getFieldOfView () 
  { 
    return fov; 
  }
  
  void setFieldOfView (double fieldOfView) 
  {
    fov = fieldOfView; 
  }
  
  boolean isVerticalFieldOfView () 
  {
    return isVertical; 
  }
  
  void setIsVertical (boolean value) 
  {
    isVertical = value; 
  }
  
  // - transform ---------------------------------------------------------
  
  Affine getTransform () 
  { 
    // copy
    return new Affine (transform); 
  }
  
  /**
   * Stores the reference given, whereas getTransform returns a new Affine built from it.
   */
  void setTransform (Affine trans) 
  {
    transform = trans; 
  }
  
  Point3D getCenterOfRotation ()
  {
    return centerOfRotation;
  }
  
  void setCenterOfRotation (Point3D point)
  {
    centerOfRotation = point;
  }
  
  // - comparator -----------------------------------------------
  
  final static class CompVP implements Comparator<ModelBrowserVP>
  {
    /**
     * Orders viewpoints by name; "front" and "Front" compare as equal.
     */
    @Override
    public int compare (ModelBrowserVP vp0, ModelBrowserVP vp1)
    {
      return vp0.getName ().compareToIgnoreCase (vp1.getName ());
    }    
  }
}
