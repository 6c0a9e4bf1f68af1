/*
 * Streams an X3D XML document, plain or gzip-compressed, through a StAX reader and returns the X3D
 * element built from it. One set of element parsers is created once and reused; at any moment one
 * of them is held as the current parser and receives each start and end element. Each set...Parser
 * method gives its parser a node to fill and the parser that called it, then makes it current, so
 * control moves down into nested elements. The stream reader xR is shared with all parsers, which
 * read the attributes of the element just reached from it.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class XFileParser
{
    /**
     * Replaced on each parse and set to null by clear; parsers read attributes from it only while
     * their element is current.
     */
    XMLStreamReader xR = null;

    final ElementBase base;
    /**
     * Receives the next start or end element; setParser and the set...Parser methods change it.
     */
    private AbstractElementParser currElementParser = null;
    private final X3DParser x3dParser;
    private final AppearanceParser appearParser;
    private final GeometryNodeParser geomParser;
    private final LightParser lightParser;
    private final MetadataParser metaParser;
    private final NullParser nullParser;
    private final ShapeNodeParser shapeParser;
    final private ViewpointParser vpParser;
    
    private final XMLInputFactory xmlif;
    final XImporterImpl importerImpl;

    XFileParser(final XImporterImpl impl, final XMLInputFactory factory, final ElementBase binf)
    {
        importerImpl = impl;
        xmlif = factory;

        base = binf;
        
        x3dParser = new X3DParser(this);
        appearParser = new AppearanceParser(this);
        geomParser = new GeometryNodeParser(this);
        lightParser = new LightParser(this);
        metaParser = new MetadataParser(this);
        nullParser = new NullParser(this);
        shapeParser = new ShapeNodeParser(this);
        vpParser = new ViewpointParser(this);
    }
    
    /**
     * Only drops the reference to the stream reader; it does not close it.
     */
    void clear()
    {
        xR = null;
    }

    void close()
    {
      clear();
      
      x3dParser.close();
      appearParser.close();
      geomParser.close();
      lightParser.close();
      metaParser.close();
      nullParser.close();
      shapeParser.close();
      vpParser.close();
    }
    
    //--------------------------------------------- main parser
    X3D parse(final InputStream is, final ElementCache cch)
    {
        // Stays false unless the whole document was read, so the finally block closes the readers
        // only after a failure; on success they were already closed in the try block.
        boolean allOK = false;
        clear();
        
        InputStream aIs = is;
        // mark and reset below need a stream that supports marking, so any other stream is wrapped
        // in a BufferedInputStream.
        if (!aIs.markSupported()) { aIs = new BufferedInputStream(is); }

        boolean isGzip = false;
        try {
            // read the first 10 bytes into a buffer
            byte[] gzipHeader = new byte[10];
            aIs.mark(gzipHeader.length);
            // The header is only peeked at: reset rewinds to the mark so the XML or gzip reader
            // sees the stream from its first byte. Gzip is recognised by the two magic bytes
            // followed by the deflate method byte.
            aIs.read(gzipHeader, 0, gzipHeader.length);
            // reset the stream to the beginning
            aIs.reset();
            // check if the first three bytes are what we expect in a gzipped stream
            if (gzipHeader[0] == (byte)(GZIPInputStream.GZIP_MAGIC      & 0xFF) &&
                gzipHeader[1] == (byte)((GZIPInputStream.GZIP_MAGIC>>8) & 0xFF) &&
                gzipHeader[2] == Deflater.DEFLATED)
            {
                isGzip = true;
            }
        } catch (IOException e) {
            throw new ImportException("XFileParser : check for GZip failed. " + e.getMessage(), e);
        }

        if (isGzip) {
            try {
                // 4096 is the size of the gzip reader's input buffer.
                aIs = new GZIPInputStream(aIs, 4096);
            } catch (ZipException ze) {
                try {
                    // If the gzip header can't be read, aIs is still the marked stream, so it is
                    // rewound and parsed as plain XML; a failed reset is ignored.
                    aIs.reset();
                    // header looked like gzip but isn't; read the stream unzipped
                    System.out.println("XFileParser parse : no gzip, stream reseted.");
                } catch (IOException ioe) { }
            } catch (IOException e) {
                throw new ImportException(
                        "XFileParser GZIPInputStream failed. " + e.getMessage(), e);
            }
        }
        
        // The bytes are always decoded as UTF-8.
        final InputStreamReader inStreamReader = new InputStreamReader(
          aIs, Charset.forName("UTF-8"));

        try {
            xR = xmlif.createXMLStreamReader(inStreamReader);
            
            // The X3D that the element parsers fill; it is returned once the whole document has
            // been read.
            final X3D x3d = new X3D(base, cch); // the return value

            // Parsing starts with the X3D parser, which handles the head and the elements around
            // the scene.
            x3dParser.setup(x3d);
            currElementParser = x3dParser;

            int eT = -1;
            // Each event goes to whichever parser is current at that moment, so a parser made
            // current during startElement already receives the next event.
            while (xR.hasNext()) {
                eT = xR.next();
                if (eT == XMLStreamConstants.START_ELEMENT) {
                    currElementParser.startElement(xR.getLocalName());
                }
                else if (eT == XMLStreamConstants.END_ELEMENT) {
                    currElementParser.endElement(xR.getLocalName());
                }
                else if (eT == XMLStreamConstants.END_DOCUMENT) {
                    // At the end of the document the stream reader is closed here; the
                    // InputStreamReader below is closed separately.
                    xR.close(); 
                }
            } // while
            inStreamReader.close();
            allOK = true;
            return x3d;
          
        } catch (XMLStreamException xse) {
            throw new ImportException("Reading X3D file failed.", xse);
        } catch (final ImportException ie) {
            // ImportExceptions thrown by the element parsers pass through unchanged instead of
            // being wrapped by the general catch below.
            throw ie;
        }catch (Exception e) {
            throw new ImportException("Reading X3D file failed : \n" + e.getMessage(), e);
        } finally {
            // After a failure both readers are closed; an error while closing throws a new
            // ImportException, which replaces the exception that is already in flight.
            if (!allOK) {
                try {
                    if (xR != null) xR.close(); // doesn't close the InputStream
                    inStreamReader.close();
                } catch (Exception e2) {
                    throw new ImportException(
                            "Can't close X3D reader : \n" + e2.getMessage(), e2);
                }
            }
        }
    }
    
    //--------------------------------------------- set different parser
    void setParser(final AbstractElementParser p)
    {
        // Lets a parser hand control to another one, for example back to its parent parser when
        // its own element ends.
        currElementParser = p;
    }
    
    /**
     * Sets up the appearance parser with the node to fill and the calling parser before making it
     * current, so it receives the next element.
     */
    void setAppearParser(final AppearanceNode app, final AbstractElementParser p)
    {
        appearParser.setup(app, p);
        currElementParser = appearParser;
    }

    void setGeomParser(final GeometryNode geom, final AbstractElementParser p, final String tName)
    {
        geomParser.setup(geom, p, tName);
        currElementParser = geomParser;
    }

    void setLightParser(final LightNode lght, final AbstractElementParser p, final String tName)
    {
        lightParser.setup(lght, p, tName);
        currElementParser = lightParser;
    }
    
    /**
     * Unlike the other set...Parser methods, this one also returns the metadata object that the
     * metadata parser sets up, so the caller can attach it to its own node.
     */
    AbstractMetaData setMetaParser(final AbstractElementParser p, final String tName,
            final String defStr, final String useStr, final ElementCache cch)
    {
        final AbstractMetaData meta = metaParser.setupForTopMetadata(
                p, tName, defStr, useStr, base, cch);
        currElementParser = metaParser;
        return meta;
    }

    /**
     * Makes the null parser current for an element the caller does not handle, passing it the
     * caller and the element's tag name.
     */
    void setNullParser(final AbstractElementParser p, final String tName)
    {
      nullParser.setup(p, tName);
      currElementParser = nullParser;
    }
  
    void setShapeParser(final ShapeNode shape, final AbstractElementParser p)
    {
      shapeParser.setup(shape, p);
      currElementParser = shapeParser;
    }
  
    void setViewpointParser(final ViewpointNode vp, final AbstractElementParser p, final String tName)
    {
      vpParser.setup(vp, p, tName);
      currElementParser = vpParser;
    }
}
