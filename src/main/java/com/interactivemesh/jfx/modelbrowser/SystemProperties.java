/*
 * Builds a multi-section text report of operating system, user, Java and JavaFX properties, the
 * JavaFX writable pixel format and the installed Image I/O readers. getPropValue turns each
 * property into text, with "n.a." for unset values and "Exception = ..." for failures, and
 * getSystemProp wraps it as a "name = value" line. Path-like properties are split on
 * path.separator and listed one entry per line. Reader details are gathered by searchReaderClasses
 * into readerClasses, keyed by class name, so a reader found under many format names is reported
 * once.
 */
package com.interactivemesh.jfx.modelbrowser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

/**
 * Gets system properties.
 * 
 */
final class SystemProperties
{
  /**
   * Never cleared, so a second getSystemProps call on the same instance keeps readers found
   * earlier and only adds new ones.
   */
  private HashMap <String, ImageIOReader> readerClasses = new HashMap <> ();
  
  // additional format names to search image readers for
  private final String[] IOFormatNames = new String[]
  {
    "tga",  // alias
    "targa",
    "raw",
    "tif",  // alias
    
    "jpeg",
    "JFIF", // jpg alias
    "WBMP",
    "jpeg-ls",
    "jpeg-lossless",
    "PNM", 
    "JPG", // alias
    "wbmp",
    "PNG",
    "JPEG", // alias
    "jpeg 2000",
    "tiff",
    "BMP",
    "JPEG2000", // jpeg 2000 alias
    "RAW", // alias
    "JPEG-LOSSLESS", // jpeg lossless alias
    "jpeg2000", // alias
    "GIF",
    "TIF", // alias
    "TIFF", // alias
    "bmp", // alias
    "jpg", // alias
    "pnm",
    "png",
    "jfif",
    "gif",
    
    "JPEG-LS", // jpeg ls alias
    "JPEG 2000" // jpeg 2000 alias     
  };
      
  /** Get system properties as strings. */
  StringBuilder getSystemProps ()
  {
    // Read once and used as the split pattern for all three path properties; ":" and ";" have no
    // special meaning in a regular expression.
    String ps = getPropValue ("path.separator");
    
    StringBuilder sb = new StringBuilder ();
    sb.append ("\n--- Operating System ------------------------------\n\n");
    sb.append (getSystemProp ("os.name"));
    sb.append (getSystemProp ("os.arch"));
    sb.append (getSystemProp ("os.version"));

    sb.append ("\n--- User ------------------------------------------\n\n");
    sb.append (getSystemProp ("user.name"));
    sb.append (getSystemProp ("user.language"));
    sb.append (getSystemProp ("user.timezone"));
    sb.append (getSystemProp ("user.home"));
    sb.append (getSystemProp ("user.dir"));

    sb.append ("\n--- Java System -----------------------------------\n\n");
    sb.append (getSystemProp ("java.version"));
    sb.append (getSystemProp ("java.runtime.version"));
    sb.append (getSystemProp ("java.home"));
    String extDirs = getPropValue ("java.ext.dirs");
    // If the separator or the value is a placeholder text, the raw line is printed; otherwise,
    // with ps ":" and "/a:/b", the output is "java.ext.dirs =" followed by "  - /a" and "  - /b".
    if (ps.startsWith ("n.a.") || ps.startsWith ("Exception") ||
        extDirs.startsWith ("n.a.") || extDirs.startsWith ("Exception"))
    {
      sb.append (getSystemProp ("java.ext.dirs"));
    }
    else
    {
      String [] pathElements = extDirs.split (ps);
      if (pathElements != null)
      {
        sb.append ("java.ext.dirs =\n");
        for (String element : pathElements)
        {
          sb.append ("  - " + element + "\n");
        }
      }
    }
    sb.append (getSystemProp ("java.io.tmpdir"));
    sb.append (getSystemProp ("java.class.version"));
    String classPath = getPropValue ("java.class.path");
    if (ps.startsWith ("n.a.") || ps.startsWith ("Exception") ||
        classPath.startsWith ("n.a.") || classPath.startsWith ("Exception"))
    {
      sb.append (getSystemProp ("java.class.path"));
    }
    else
    {
      String [] pathElements = classPath.split (ps);
      if (pathElements != null)
      {
        sb.append ("java.class.path =\n");
        for (String element : pathElements)
        {
          sb.append ("  - " + element + "\n");
        }
      }
    }
    sb.append (getSystemProp ("java.awt.graphicsenv"));
    sb.append (getSystemProp ("java.vendor"));
    sb.append (getSystemProp ("java.specification.version"));
    sb.append (getSystemProp ("java.specification.vendor"));
    sb.append (getSystemProp ("java.specification.name"));
    sb.append (getSystemProp ("java.vm.version"));
    sb.append (getSystemProp ("java.vm.vendor"));
    sb.append (getSystemProp ("java.vm.name"));
    sb.append (getSystemProp ("java.vm.info"));
    sb.append (getSystemProp ("java.vm.specification.version"));
    sb.append (getSystemProp ("java.vm.specification.vendor"));
    sb.append (getSystemProp ("java.vm.specification.name"));
    String libPath = getPropValue ("java.library.path");
    if (ps.startsWith ("n.a.") || ps.startsWith ("Exception") ||
        libPath.startsWith ("n.a.") || libPath.startsWith ("Exception"))
    {
      sb.append (getSystemProp ("java.library.path"));
    }
    else
    {
      String [] pathElements = libPath.split (ps);
      if (pathElements != null)
      {
        sb.append ("java.library.path =\n");
        for (String element : pathElements)
        {
          sb.append ("  - " + element + "\n");
        }
      }
    }

    sb.append ("\n--- JavaFX ----------------------------------------\n\n");
    sb.append (getSystemProp ("javafx.version"));
    sb.append (getSystemProp ("javafx.runtime.version"));
    sb.append (getSystemProp ("javafx.animation.fullspeed"));
    sb.append (getSystemProp ("prism.dirtyopts"));
    sb.append (getSystemProp ("prism.verbose"));
    sb.append (getSystemProp ("quantum.multithreaded"));
    
    // writable image to determine platform's pixel format
    WritableImage wi = new WritableImage (10, 10);
    sb.append ("\n");
    // Reports only the type of the pixel format, for example whether it is byte or int based.
    sb.append ("PixelWriter's PixelFormat = " + wi.getPixelWriter ().getPixelFormat ().getType ());
    sb.append ("\n");
    
    // --- get image reader details -----------------------------------------
    
    sb.append ("\n--- Java Image I/O Readers ------------------------\n\n");
    // Refreshes the Image I/O registry so readers in jars on the class path are included before
    // the lookups below.
    ImageIO.scanForPlugins ();
    String[] readerFormats = ImageIO.getReaderFormatNames ();    
    if (readerFormats != null && readerFormats.length > 0)
    {
      // Both passes feed the same map, and the key check in searchReaderClasses skips readers
      // already found.
      searchReaderClasses (readerFormats);
    }
    // second try with given format names
    if (IOFormatNames != null && IOFormatNames.length > 0)
    {
      searchReaderClasses (IOFormatNames);
    }
    // - output
    if (!readerClasses.isEmpty ())
    {
      // HashMap iteration order is not defined, so readers may be listed in a different order from
      // run to run.
      Iterator <String> classesIt = readerClasses.keySet ().iterator ();
      while (classesIt.hasNext ())
      {
        ImageIOReader item = readerClasses.get (classesIt.next ());
        sb.append ("class = " + item.pluginClassName + "\n");
        sb.append ("  suffixes = " + item.fileSuffixes + " /  format names = " + item.formatNames + "\n");
        sb.append ("  vendor = " + item.vendorName + " / version = " + item.version + "\n");
      }
    }
    sb.append ("\n---------------------------------------------------\n");
    return sb;
  }
  
  /** Get system property as string. */
  private String getSystemProp (String propertyName)
  {
    StringBuilder sb = new StringBuilder ();
    sb.append (propertyName);
    sb.append (" = ");
    sb.append (getPropValue (propertyName));
    sb.append ("\n");
    return sb.toString ();
  }
  
  /** Get specific system property as string. */
  private String getPropValue (String propertyName)
  {
    // Every failure becomes readable text, so a single property never aborts the report;
    // System.getProperty throws NullPointerException for a null name and IllegalArgumentException
    // for an empty one.
    String value;
    try
    {
      value = System.getProperty (propertyName);
    }
    catch (SecurityException se)
    {
      value = "Exception = " + se.getMessage ();
    }
    catch (NullPointerException ne)
    {
      value = "Exception = " + ne.getMessage ();
    }
    catch (IllegalArgumentException ie)
    {
      value = "Exception = " + ie.getMessage ();
    }
    catch (Exception ee)
    {
      value = "Exception = " + ee.getMessage ();
    }
    // Null means the property is not set.
    if (value == null)
    {
      value = "n.a.";
    }
    return value;    
  }    
  
  /** Get reader class info's from java.util.Iterator of ImageReader's provider. */
  private void searchReaderClasses (String[] formatNames)
  {
    ImageReader reader = null;
    ImageReaderSpi pSpi;
    int length = formatNames.length;
    // Each format name is looked up separately, so one reader class is typically met several
    // times.
    for (int i = 0; i < length; i++)
    {
      String item = formatNames[i];
      for (Iterator <ImageReader> rit = ImageIO.getImageReadersByFormatName (item); rit.hasNext (); )
      {
        reader = rit.next ();
        pSpi = reader.getOriginatingProvider (); // javax.imageio.spi.ImageReaderSpi
        if (pSpi != null)
        {
          String pluginClassName = pSpi.getPluginClassName ();
          // The first sighting of a class fills its entry, and later ones are ignored.
          if (!readerClasses.containsKey (pluginClassName))
          {
            ImageIOReader info = new ImageIOReader ();
            info.pluginClassName = pluginClassName;
            info.vendorName = pSpi.getVendorName ();
            info.version = pSpi.getVersion ();

            // image files suffixes
            String[] names = pSpi.getFileSuffixes ();
            if (names != null && names.length > 0)
            {
              // Replaces the "NA" default only when the provider lists suffixes; each is followed
              // by a space, so {"jpg", "jpeg"} gives "jpg jpeg ".
              info.fileSuffixes = "";
              for (String name : names)
              {
                info.fileSuffixes += name + " ";
              }
            }
            
            // image files formats
            names = pSpi.getFormatNames ();
            if (names != null && names.length > 0)
            {
              info.formatNames = "";
              for (String name : names)
              {
                info.formatNames += name + " ";
              }
            }   
            readerClasses.put (pluginClassName, info);
          }
        }
        // reader without originating provider
        else
        {
          // Without a provider, the reader's runtime class name is the key, and only its format
          // name is recorded.
          String readerClassName = reader.getClass ().getName ();
          if (!readerClasses.containsKey (readerClassName))
          {
            ImageIOReader info = new ImageIOReader ();
            info.pluginClassName = readerClassName;
            try 
            {
              // If this throws, formatNames keeps "NA" and the entry is still stored.
              info.formatNames = reader. getFormatName ();
            }
            catch (IOException ie)
            {
            }
            readerClasses.put (readerClassName, info);
          }
        }
      }
    }
  }
  
  /** Saves image reader spi details. */
  private final static class ImageIOReader
  {
    /**
     * Always set before an entry is put into the map; the "NA" defaults below remain wherever no
     * value is found.
     */
    String pluginClassName = null;
    String vendorName  = "NA";
    String version     = "NA";
    String fileSuffixes = "NA";
    String formatNames = "NA";
  }  
}
