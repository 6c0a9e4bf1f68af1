package com.interactivemesh.jfx.importer.fxml;

/**
 * Handles the parse events of one element scope. Each parser hands control on with
 * fxfp.setParser and later takes it back.
 */
abstract class AbstractElementParser {

  final FxFileParser fxfp;

  AbstractElementParser(FxFileParser fxfp) {
    this.fxfp = fxfp;
  }

  abstract void close();

  abstract void startElement(String elementName);

  /**
   * Character data is ignored unless a parser buffers it.
   */
  void characters() { /* does nothing */ }

  abstract void endElement(String elementName);
}
