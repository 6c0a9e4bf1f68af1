package com.interactivemesh.jfx.modelbrowser;

import java.net.URL;

import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Sets up the browser stage and its scene.
 * 
 */
final class ModelBrowser
{
  static final String VERSION = "0.4.1";
  static final String JDKBUILD = "b128";
  
  ModelBrowser (final Stage stage)
  {
    // ---------- determine monitor resolution
    Rectangle2D pBounds = Screen.getPrimary ().getBounds ();
    // The scene takes 70% of the width and 90% of the height of the primary screen. A 1920 x 1080
    // screen gives 1344 x 972.
    double mWidth  = pBounds.getWidth ();
    double mHeight = pBounds.getHeight ();
   
    String cssFile = "resources/modelbrowserjfx.css";
 
    if (mHeight <= 900.0)
    {
      cssFile = "resources/modelbrowserjfx.css";
    }
    if (mHeight <= 1080.0)
    {
      cssFile = "resources/modelbrowserjfx.css";
    }
    else if (mHeight <=1200.0)
    {
      cssFile = "resources/modelbrowserjfx.css";
    }
    // If the stylesheet resource is not found, cssPath stays null and ModelBrowserFrame receives
    // null.
    URL cssURL = getClass ().getResource (cssFile);
    String cssPath = null;
    if (cssURL != null)
    {
      // is file or jar path
      cssPath = cssURL.toExternalForm ();
    }
    
    StackPane rootNode = new StackPane ();    
    final ModelBrowserFrame mbFrame = new ModelBrowserFrame (stage, rootNode, cssPath);
    
    // - browser scene without depth buffer (the 3D view's SubScene has its own), without anti-aliasing
    Scene scene3D = new Scene (rootNode, mWidth * 0.7, mHeight * 0.9, 
                               false, SceneAntialiasing.DISABLED);    
    // frame quit
    stage.setOnCloseRequest (
    new EventHandler<WindowEvent> ()
    {
      @Override
      public void handle (WindowEvent we)
      {
        // Every window close request goes through mbFrame.exit().
        mbFrame.exit ();
      }
    });    

    // - browser stage = frame
    stage.setScene (scene3D);
    stage.setTitle ("Polyvista : ModelBrowserJFX " + VERSION);
    // The stage must be showing before mbFrame.initScene() is called below.
    stage.show ();
    // - after stage.show()
    mbFrame.initScene ();
  }
}
