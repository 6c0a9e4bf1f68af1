package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;

final class AppearanceNode extends AbstractSceneElement
{
  //-------------------------------------------------------------------------------
  // Fields

  MaterialNode materialNode = null;
  ImageTextureNode imgTexNode = null;
  private Material sharedMaterial = null;

  //-------------------------------------------------------------------------------
  // Constructors

  AppearanceNode(ElementBase _base, ElementCache _cache)
  {
    super(_base, _cache);
  }

  //-------------------------------------------------------------------------------
  // Methods

  @Override
  void setDEF(String v)
  {
    if (v != null) {
      def = v;
      cache.putAppearanceNode(def, this);
    }
  }

  @Override
  void initialize()
  {
    if (materialNode != null)
      materialNode.initialize();
    if (imgTexNode != null)
      imgTexNode.initialize();
  }

  @Override
  void clear()
  {
    sharedMaterial = null; // for safe, clear this one
    super.clear(); // clears metadata
  }

  boolean hasImageTexture()
  {
    return imgTexNode != null;
  }

  Material getMaterial()
  {
    // The first call on a USE-marked node builds the material and caches it below. Later calls
    // return that same instance.
    if (sharedMaterial != null && use != null) // retrieve shared material
      return sharedMaterial;

    PhongMaterial newMat = new PhongMaterial();

    if (materialNode != null) {
      newMat.setSpecularColor(materialNode.specularColor);

      // update both diffuse and emissive colors
      Color fusionDE = materialNode.diffuseColor;
      Color emiss = materialNode.emissiveColor;
      // Emissive is folded into diffuse per channel and clamped at 1. For example, diffuse 0.8
      // plus emissive 0.5 gives 1.0, and 0.3 plus 0.2 gives 0.5.
      fusionDE = Color.color(Math.min(1, fusionDE.getRed() + emiss.getRed()), Math.min(1, fusionDE.getGreen() + emiss.getGreen()), Math.min(1, fusionDE.getBlue() + emiss.getBlue()));
      newMat.setDiffuseColor(fusionDE);

      // scale x3d shininess to FX specular power, never below 1
      newMat.setSpecularPower(Math.max(1.0f, materialNode.shininess * 128.0f));

    } else { // NO materialNode !!
      // else set default white diffuse (0.8) material
      newMat.setDiffuseColor(Color.color(0.8, 0.8, 0.8));
    }

    if (imgTexNode != null)
      newMat.setDiffuseMap(imgTexNode.getImage());

    if (use != null) // keep the material for later shared use
      sharedMaterial = newMat;
    // Runs on every build not served from sharedMaterial, whether or not def is null.
    base.putNamedMaterial(def, newMat); // add material (shared or not) to named instances
    return newMat;
  }
}
