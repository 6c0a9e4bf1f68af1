package com.interactivemesh.jfx.modelbrowser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.LogManager;

import javafx.application.Application;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * A JavaFX 3D model viewer.
 * 
 * Optional argument: aquafx=true (applies AquaFx styling on Mac).
 */
public final class ModelBrowserJFX extends Application
{
  /**
   * Launches the application.
   */
  public static void main (String[] args)
  {
    launch (args);
  }  
  
  @Override
  public void start (Stage stage)
  { 
    // ---------- 3D + OS check
    boolean isMac       = false;    
    boolean isLookAndFeel = false;
    
    // - OS check
    try
    {
      String os = System.getProperty ("os.name");
      // "Mac" or "mac" anywhere in os.name counts. Any exception here leaves isMac false.
      if (os.indexOf ("Mac") > -1 || os.indexOf ("mac") > -1)
      {
        isMac = true;
      }
    }
    catch (Exception ee)
    {
      ee.printStackTrace ();
    }      
    
    // - raw application arguments
    Application.Parameters parameters = getParameters ();
    if (parameters != null)
    {
      // separator in line = arguments with '='
      List <String> rawArgs = parameters.getRaw ();
      if (rawArgs != null)
      {
        if (rawArgs.size () > 0)
        {
          for (String item : rawArgs)
          {
            // Only arguments with '=' after at least one character are looked at; others are
            // ignored.
            int separator = item.indexOf ('=');
            if (separator > 0)
            {
              // aquafx=true
              if (item.indexOf ("aquafx") >= 0)
              {
                // "true" must directly follow the '=': aquafx=true sets the flag, aquafx=yes does
                // not.
                if (item.indexOf ("true") == separator + 1)
                {
                  isLookAndFeel = true;
                  if (isMac)
                  {
                    System.out.println ("\nModelBrowserJFX : AquaFx flag is set to 'true' !\n");
                  }
                }
              }
            }
          }
        }
      }
    }
    
    // - 3D support check
    if (Platform.isSupported (ConditionalFeature.SCENE3D)) 
    {
      // switch off all logging
      LogManager.getLogManager ().reset ();
      
      // ---------- JavaFX setting ----------
          
      // -- AquaFX (Mac only) ?
      if (isMac && isLookAndFeel)
      {
        // AquaFx is found by reflection, so there is no compile-time dependency on it. If the
        // class or method is missing, only a stack trace is printed and startup goes on.
        try
        {
          Class <?> aquaClass = this.getClass ().getClassLoader ().
                                loadClass ("com.aquafx_project.AquaFx");
          Method aquaMethod = aquaClass.getMethod ("style", new Class<?> [0]);
          aquaMethod.invoke (null, new Object[0]);
        }
        catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ce)
        {
          ce.printStackTrace ();
        }
      }         
      // The browser is built only when SCENE3D is supported; otherwise the stage is never shown
      // and the application ends.
      new ModelBrowser (stage);
    }
    else
    {
      System.out.println ("Sorry, platform doesn't support SCENE3D !");
      Platform.exit ();
    }
  }
}
