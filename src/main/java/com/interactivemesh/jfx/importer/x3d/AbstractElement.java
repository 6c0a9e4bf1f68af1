/*
 * Base for imported scene elements. It holds the ElementBase and ElementCache that every subclass
 * passes in, and each subclass defines initialize to prepare its state and clear to release it.
 */
package com.interactivemesh.jfx.importer.x3d;

abstract class AbstractElement
{
  //-------------------------------------------------------------------------------
  // Fields

  final ElementBase base;
  final ElementCache cache;

  //-------------------------------------------------------------------------------
  // Constructors

  AbstractElement(ElementBase _base, ElementCache _cache)
  {
    base = _base;
    cache = _cache;
  }

  //-------------------------------------------------------------------------------
  // Methods

  abstract void initialize();

  abstract void clear();
}
