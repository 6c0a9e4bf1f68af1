/*
 * Fixed set of viewpoint choices, each pairing a short list label with a tooltip text.
 */
package com.interactivemesh.jfx.modelbrowser;

/**
 * Viewpoints for the 3D scene.
 * 
 */
enum VP
{
  BOTTOM ("+Y", "Bottom view"),
  BACK   ("+Z", "Back view"),
  FRONT  ("-Z", "Front view"),
  LEFT   ("-X", "Left view"),
  RIGHT  ("+X", "Right view"),
  TOP    ("-Y", "Top view"),
  
  CENTER ("Center", "From center"),
  ISO    ("ISO", "Isometric view");
  
  /**
   * Both are set once in the constructor and only read afterwards.
   */
  private String listName, tooltip;
  
  private VP (String name, String tip)
  {
    listName = name;
    tooltip  = tip;
  }
  
  String getListName ()
  {
    return listName;
  }
  
  String getTooltip ()
  {
    return tooltip;
  }
}
