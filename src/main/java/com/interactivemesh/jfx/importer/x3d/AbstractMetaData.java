/*
 * Base for metadata elements that carry an optional name and reference. setDEF is final here, so
 * every metadata subclass registers itself in the cache under its DEF id, while a null id leaves
 * def unset and caches nothing.
 */
package com.interactivemesh.jfx.importer.x3d;

abstract class AbstractMetaData extends AbstractSceneElement
{
  //-------------------------------------------------------------------------------
  // Fields

  String name = null;
  String reference = null;

  //-------------------------------------------------------------------------------
  // Constructors

  AbstractMetaData(ElementBase _base, ElementCache _cache)
  {
    super(_base, _cache);
  }

  //-------------------------------------------------------------------------------
  // Methods

  @Override
  final void setDEF(String v)
  {
    if (v != null) {
      def = v;
      cache.putMetaData(def, this);
    }
  }

  @Override
  void clear()
  {
    super.clear(); // handles metadata null assignment
  }
}
