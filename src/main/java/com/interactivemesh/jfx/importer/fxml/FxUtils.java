package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.ImportException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * Utility methods for FXML import.<br>
 *
 * Number parsing into shared buffers and URL/path handling.<br>
 * The values in the shared buffers are valid until the next split call only.<br>
 */
final class FxUtils {

  /**
   * Preallocated per instance: 200,000 floats is about 0.8 MB and 1,200,000 ints about 4.8 MB.
   */
  private static final int INITIAL_FLOAT_CAPACITY = 200_000;
  private static final int INITIAL_INT_CAPACITY = 1_200_000;

  private float[] floatValues = new float[INITIAL_FLOAT_CAPACITY];
  private int[] intValues = new int[INITIAL_INT_CAPACITY];

  /**
   * INTERNAL!<br>
   * Releases the internal buffers.<br>
   */
  void close() {
    floatValues = null;
    intValues = null;
  }

  private void adjustFloatValues( int copy_size, int min_size ) {
    if ( min_size > floatValues.length ) {
      // increase size 50%
      int new_size = Math.max( min_size, (int) ( floatValues.length * 1.5f ) );
      // With copy_size 0 the old contents are dropped, which is fine at the start of a split since
      // filling restarts at index 0.
      if ( copy_size > 0 ) {
        float[] tmp = floatValues;
        floatValues = new float[ new_size ];
        System.arraycopy( tmp, 0, floatValues, 0, copy_size );
      }
      else {
        floatValues = new float[ new_size ];
      }
    }
  }

  private void adjustIntValues( int copy_size, int min_size ) {
    if ( min_size > intValues.length ) {
      // increase size 50%
      int new_size = Math.max( min_size, (int) ( intValues.length * 1.5f ) );
      if ( copy_size > 0 ) {
        int[] tmp = intValues;
        intValues = new int[ new_size ];
        System.arraycopy( tmp, 0, intValues, 0, copy_size );
      }
      else {
        intValues = new int[ new_size ];
      }
    }
  }

  /**
   * INTERNAL!<br>
   * For tmp parsing values only!
   *
   * @return float[]
   */
  float[] getFloatValues() {
    return floatValues;
  }

  /**
   * INTERNAL!<br>
   * For tmp parsing values only!
   *
   * @return int[]
   */
  int[] getIntValues() {
    return intValues;
  }

  /**
   * INTERNAL!<br>
   * Split space/comma separated floating point numbers into the float buffer.<br>
   * Result should be copied from the float buffer before next call.
   *
   * @param chars a 'char[] buffer' of values
   * @param length number of valid 'char' elements in 'char[] buffer'
   *
   * @return number of present 'float' elements
   */
  int splitFloatsC( char[] chars, int length ) {
    int float_num;
    int char_pos = 0;
    int fl_char_pos = 0;
    float_num = 0;

    // Pre-sizes assuming about 8 chars per value. For example, 2,400,000 chars need 300,000
    // floats. Shorter input never shrinks the buffer.
    adjustFloatValues( 0, (int) ( length / 8f ) );

    try {
      do {
        // chars[0] is read before length is checked, so callers pass length ≥ 1.
        char buff_char = chars[ char_pos ];

        // Any char at or below ' ' (whitespace and control chars) or a comma separates values.
        // Runs of separators yield no empty values.
        if ( buff_char <= ' ' || buff_char == ',' ) {
          continue;
        }

        // Here we can expect that the char is a number digit ( 0..9) or
        // a minus ( -2 )('-' == 45) or a dot ( 222.222 )('.' == 46)
        // or a plus ( 222.e+22 )('+' == 43) or ( 111.333e-22 )('-' == 45)
        //
        fl_char_pos = char_pos;
        ++char_pos;

        // find end of next float value
        for ( ; char_pos < length; char_pos++ ) {
          if ( ( buff_char = chars[ char_pos ] ) <= ' ' || buff_char == ',' ) {
            break;
          }
        }

        // grow buffer if needed
        if ( float_num >= floatValues.length ) {
          // Grows when full, estimating the remaining values at 7 chars each plus the one being
          // stored.
          final int min_count = float_num + 1 + (int) ( ( length - char_pos ) / 7f );
          adjustFloatValues( float_num, min_count );
        }

        // The token is parsed by Float.parseFloat. A token it rejects ends the whole split with an
        // ImportException.
        floatValues[ float_num++ ] = Float.parseFloat( new String( chars, fl_char_pos, ( char_pos - fl_char_pos ) ) );
      } while ( ++char_pos < length );
    } catch ( NumberFormatException nfEx ) {
      throw new ImportException( "split float : " + nfEx.getMessage(), nfEx );
    }

    return float_num;
  }

  /**
   * INTERNAL!<br>
   * Split space/comma separated floating point numbers into the float buffer.<br>
   * Result should be copied from the float buffer before next call.<br>
   *
   * @param chars a 'char[] buffer' of values
   * @param length number of valid 'char' elements in 'char[] buffer'
   *
   * @return number of present 'float' elements
   *
   */
  int splitFloatsD( char[] chars, int length ) {
    // Same algorithm as splitFloatsC.
    int float_num;
    int char_pos = 0;
    int fl_char_pos = 0;
    float_num = 0;

    adjustFloatValues( 0, (int) ( length / 8f ) );

    try {
      do {
        char buff_char = chars[ char_pos ];

        if ( buff_char <= ' ' || buff_char == ',' ) {
          continue;
        }

        // Here we can expect that the char is a number digit ( 0..9) or
        // a minus ( -2 )('-' == 45) or a dot ( 222.222 )('.' == 46)
        // or a plus ( 222.e+22 )('+' == 43) or ( 111.333e-22 )('-' == 45)
        //
        fl_char_pos = char_pos;
        ++char_pos;

        // find end of next float value
        for ( ; char_pos < length; char_pos++ ) {
          if ( ( buff_char = chars[ char_pos ] ) <= ' ' || buff_char == ',' ) {
            break;
          }
        }

        // grow buffer if needed
        if ( float_num >= floatValues.length ) {
          final int min_count = float_num + 1 + (int) ( ( length - char_pos ) / 7f );
          adjustFloatValues( float_num, min_count );
        }

        floatValues[ float_num++ ] = Float.parseFloat( new String( chars, fl_char_pos, ( char_pos - fl_char_pos ) ) );
      } while ( ++char_pos < length );
    } catch ( NumberFormatException nfEx ) {
      throw new ImportException( "split float : " + nfEx.getMessage(), nfEx );
    }

    return float_num;
  }

  /**
   * INTERNAL!<br>
   * Split space/comma separated integer numbers into the int buffer.<br>
   * Result should be copied from the int buffer before next call.
   *
   * @param chars a 'char[] buffer' of values
   * @param length number of valid 'char' elements in 'char[] buffer'
   *
   * @return number of present 'int' elements
   */
  int splitIntegers( char[] chars, int length ) {
    int int_num;

    int char_pos = 0;
    int_num = 0;
    int int_val = 0;

    // Pre-sizes assuming about 5 chars per int.
    adjustIntValues( 0, (int) ( length / 5f ) );

    // because '0' in dezimal = 48, we can ..
    // .. substract the intValues of Chars from intValues of '0' to get the .. 
    // .. number as intValue .. 

    do {
      char buff_char = chars[ char_pos ];

      if ( buff_char <= ' ' || buff_char == ',' ) {
        continue;
      }

      //  Here we can expect that the char is a number digit ( 0..9) or a leading minus, as the
      //  exporter writes smoothing group bit 31 ( -2147483648 )
      int_val = 0;
      int sign = 1;
      if ( buff_char == '-' && char_pos + 1 < length ) {
        sign = -1;
        buff_char = chars[ ++char_pos ];
      }

      do {
        // Digits accumulate in decimal. For example, "123" goes 1, 12, 123, and
        // "-123" goes -1, -12, -123.
        int_val *= 10;
        int_val += sign * ( buff_char - '0' );
      } while ( ++char_pos < length && ( ( buff_char = chars[ char_pos ] ) > ' ' && buff_char != ',' ) );

      // grow buffer if needed
      if ( int_num >= intValues.length ) {
        final int min_count = int_num + 1 + (int) ( ( length - char_pos ) / 5f );
        adjustIntValues( int_num, min_count );
      }

      intValues[ int_num++ ] = int_val;
    } while ( ++char_pos < length );

    return int_num;
  }

  /**
   * INTERNAL!<br>
   * For inline values only !
   *
   * @param chars char[]
   * @param length int
   *
   * @return String
   */
  String trimString( char[] chars, int length ) {
    // Returns null for length < 1. An all-blank range yields an empty string.
    if ( length < 1 ) {
      return null;
    }

    int start = 0;
    int count = 0;

    for ( int char_pos = 0; char_pos < chars.length; char_pos++ ) {
      if ( chars[ char_pos ] > ' ' ) {
        start = char_pos;
        break;
      }
    }
    for ( int char_pos = length - 1; char_pos >= 0; char_pos-- ) {
      if ( chars[ char_pos ] > ' ' ) {
        count = char_pos + 1 - start;
        break;
      }
    }

    return new String( chars, start, count );
  }

  /**
   * INTERNAL !<br>
   * Makes absolute URL or return null.<br>
   *
   * @param path absolute path string to create URL from
   *
   * @return URL or null
   */
  URL getUrlForAbsolutPath( String path ) {

    URL url = null;

    // Only a colon after the first char counts as a protocol or drive separator.
    int index_prot = path.indexOf( ":" );

    try {
      if ( index_prot > 0 ) {
        final String prot = path.substring( 0, index_prot ).toLowerCase( Locale.ENGLISH );

        // Matched by prefix, so "https" passes as "http" and "jar:file" as "jar".
        if ( prot.startsWith( "jar" ) || prot.startsWith( "http" ) || prot.startsWith( "file" ) || prot.startsWith( "ftp" ) ) {
          url = new URI( path ).toURL();

          return url;
        }
        // no leading separator, e.g. Windows = C:/...
        else if ( path.charAt( 0 ) != '/' ) {
          // A drive path such as "C:/x" becomes file URL path "/C:/x".
          url = new URL( "file", null, '/' + path );

          return url;
        }
        // Windows = /C:/...
        url = new URL( "file", null, path );

        return url;
      }
      else {
        // Without a colon, only a path starting with '/' is absolute. Anything else returns null
        // for the caller to handle.
        if ( path.charAt( 0 ) == '/' ) {
          url = new URL( "file", null, path );
        }
        // else : can't solve - return null
        return url;
      }
    } catch ( URISyntaxException usExc ) {
      throw new ImportException( "Can't create URI !\n" + "Path = " + path + "<!" );
    } catch ( MalformedURLException malExc ) {
      throw new ImportException( "Can't create URL !\n" + "Path = " + path + "<!" );
    }
  }

  URL getUrlForRelativePath( FxImporterImpl.BaseURL baseUrl, String relativePath ) {

    relativePath = relativePath.replace( '\\', '/' );
    URL url = null;

    try {
      url = new URL( baseUrl.protocol,
              baseUrl.host,
              baseUrl.port,
              normalizePath( baseUrl.path, relativePath ) );
    } catch ( MalformedURLException malExc ) {
      throw new ImportException( "\nCan't build URL for resource relative to file.\n"
              + "protocol = " + baseUrl.protocol + ", "
              + "host = " + baseUrl.host + ", port = " + baseUrl.port + "\n"
              + "path = " + baseUrl.path + "\n"
              + "relativeP path = " + relativePath );
    }

    return url;
  }

  /**
   * Can be used for relative URLs
   *
   * @param base base path ending with '/'
   * @param child path relative to base
   *
   * @return path_name String
   */
  String normalizePath( String base, String child ) {

    // Only a leading "./" is stripped. Inner "./" segments are kept as they stand.
    if ( child.indexOf( "./" ) == 0 ) {
      return new String( base + child.substring( 2 ) );
    }

    int lastBaseIndex = -1;
    int index_prev_dir = child.lastIndexOf( "../" );
    int dirCount = 0;

    if ( index_prev_dir >= 0 ) {
      // Assumes all "../" segments are leading and consecutive. For example, "../../tex/a.png" has
      // its last "../" at 3, giving 2 levels. With base "/a/b/c/" that yields "/a/tex/a.png".
      dirCount = 1 + index_prev_dir / 3;
    }
    if ( dirCount > 0 ) {
      // Starts before the base's trailing '/', so the first step removes the last directory.
      lastBaseIndex = base.lastIndexOf( '/', base.length() - 2 );
      if ( lastBaseIndex < 0 ) {
        throw new ImportException( "normalizePath : lastBaseIndex < 0 ! \n"
                + "base = " + base + " child = " + child );
      }
      --dirCount;
      while ( dirCount > 0 ) {
        lastBaseIndex = base.lastIndexOf( '/', lastBaseIndex - 1 );
        // Climbing above the base's root throws.
        if ( lastBaseIndex < 0 ) {
          throw new ImportException( "normalizePath : lastBaseIndex < 0 ! \n"
                  + "base = " + base + " child = " + child );
        }
        --dirCount;
      }
      return new String( base.substring( 0, lastBaseIndex + 1 ) + child.substring( index_prev_dir + 3 ) );
    }
    return new String( base + child );
  }
}
