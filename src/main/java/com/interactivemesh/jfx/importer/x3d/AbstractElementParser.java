/*
 * Base for the parsers that receive start and end element events by name. Each keeps the
 * XFileParser that owns the reader and switches the active parser, and subclasses test element
 * names against the METADATA prefix.
 */
package com.interactivemesh.jfx.importer.x3d;

abstract class AbstractElementParser
{
  //-------------------------------------------------------------------------------
  // Fields

  static final String METADATA = "Metadata";

  final XFileParser xfp;

  //-------------------------------------------------------------------------------
  // Constructors

  AbstractElementParser(XFileParser _xfp)
  {
    xfp = _xfp;
  }

  //-------------------------------------------------------------------------------
  // Methods

  abstract void close();

  abstract void startElement(String elementName);

  abstract void endElement(String elementName);
}
