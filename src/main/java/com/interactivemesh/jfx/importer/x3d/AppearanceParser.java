/*
 * Parses the children of an Appearance element into the AppearanceNode given to setup, acting as
 * one state of a chain in which XFileParser holds the active parser. For a Material or
 * ImageTexture child it either reuses the node cached under the USE id or creates and registers a
 * new one. For a new node it reads the attributes while the reader is on the start tag and hands
 * control to a nested parser, which hands it back on its own end tag. Metadata children go to the
 * metadata parser and all other children to a null parser.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

import javafx.scene.paint.Color;

final class AppearanceParser extends AbstractElementParser
{
  //-------------------------------------------------------------------------------
  // Fields

  private final MaterialParser materialParser;
  private final ImageTextureParser imgTexParser;
  /**
   * The parser to restore when the Appearance end tag arrives; it is null between uses.
   */
  private AbstractElementParser parentParser = null;
  private AppearanceNode currAppear = null;

  //-------------------------------------------------------------------------------
  // Constructors

  AppearanceParser(XFileParser _xfp)
  {
    super(_xfp);

    // The nested parsers are created once and reused for every Appearance, with setup rebinding
    // them to the next node, so only one Material or ImageTexture is in progress at a time.
    materialParser = new MaterialParser(this);
    imgTexParser = new ImageTextureParser(this);
  }

  //-------------------------------------------------------------------------------
  // Methods

  void setup(AppearanceNode appNode, AbstractElementParser prevParser)
  {
    // setup must run before this parser becomes active, because startElement dereferences
    // currAppear.
    currAppear = appNode;
    parentParser = prevParser;
  }

  @Override
  void close()
  {
    // nothing to do here
  }

  @Override
  void startElement(String elName)
  {
    // Appearance element can refer to USE or DEF attributes; check and get the values
    final String defAttVal = xfp.xR.getAttributeValue(null, "DEF");
    final String useAttVal = xfp.xR.getAttributeValue(null, "USE");

    if (elName.equals("Material")) {
      // A USE child starts no nested parser, so its Material end tag reaches this parser's
      // endElement, which ignores it. An id missing from the cache aborts the import with
      // ImportException.
      if (useAttVal != null) {
        // check if a corresponding Material exists with the given USE attribute
        MaterialNode sMatNode = currAppear.cache.getMaterialNode(useAttVal);
        if (sMatNode != null) {
          sMatNode.setUSE(useAttVal);
          currAppear.materialNode = sMatNode;

        } else
          throw new ImportException("AppearanceParser : shared " + elName + " node not found for USE = " + useAttVal);

      } else { // not an USE attribute, perform default processing
        // The new node shares the appearance's base and cache, and setDEF with a null DEF caches
        // nothing, so an unnamed material cannot be referenced by USE later.
        final MaterialNode newMatNode = new MaterialNode(currAppear.base, currAppear.cache);
        newMatNode.setDEF(defAttVal); // caching processed inside setDEF
        currAppear.materialNode = newMatNode;

        // switch to the material parser to continue processing
        materialParser.setup(newMatNode);
        // materialParser.setup has already read the attributes while the reader was on the
        // Material start tag. From here on, the children and the Material end tag go to
        // materialParser.
        xfp.setParser(materialParser);
      }

    } else if (elName.equals("ImageTexture")) {
      // Same USE-or-create handling as Material, using the image texture cache and the nested
      // texture parser.
      if (useAttVal != null) {
        // check if a corresponding IST exists with the given USE attribute
        ImageTextureNode sITNode = currAppear.cache.getImageTexNode(useAttVal);
        if (sITNode != null) {
          sITNode.setUSE(useAttVal);
          currAppear.imgTexNode = sITNode;

        } else
          throw new ImportException("AppearanceParser : shared " + elName + " node not found for USE = " + useAttVal);

      } else { // not an USE attribute, perform default processing
        final ImageTextureNode newITNode = new ImageTextureNode(currAppear.base, currAppear.cache);
        newITNode.setDEF(defAttVal); // caching processed inside setDEF
        currAppear.imgTexNode = newITNode;

        // set image texture parser
        imgTexParser.setup(newITNode);
        xfp.setParser(imgTexParser);
      }

    } else if (elName.startsWith(METADATA))
      currAppear.setMetaData(xfp.setMetaParser(this, elName, defAttVal, useAttVal, currAppear.cache));
    else
      xfp.setNullParser(this, elName);
  }

  @Override
  void endElement(String elName)
  {
    // Only the Appearance end tag leaves this state, and the end tags of USE children fall through
    // here unused.
    if (elName.equals("Appearance")) {
      xfp.setParser(parentParser);
      // Dropping both references lets the next setup start clean and keeps the finished node from
      // being held by the parser.
      parentParser = null;
      currAppear = null;
    }
  }

  //-------------------------------------------------------------------------------
  // Nested classes

  private final static class MaterialParser extends AbstractElementParser
  {
    //-------------------------------------------------------------------------------
    // Fields

    private final AbstractElementParser parentParser;
    private MaterialNode currMatNode = null;

    //-------------------------------------------------------------------------------
    // Constructors

    private MaterialParser(AppearanceParser _parent)
    {
      super(_parent.xfp);

      parentParser = _parent;
    }

    //-------------------------------------------------------------------------------
    // Methods

    private void setup(MaterialNode matNode)
    {
      // Each attribute that is present overrides the node's value, and an absent one leaves the
      // node's initial value in place.
      currMatNode = matNode;

      // set some default color values and contributions
      final String aIntensityAttVal = xfp.xR.getAttributeValue(null, "ambientIntensity");
      if (aIntensityAttVal != null)
        currMatNode.ambientIntensity = Float.parseFloat(aIntensityAttVal);

      final String shininessAttVal = xfp.xR.getAttributeValue(null, "shininess");
      if (shininessAttVal != null)
        currMatNode.shininess = Float.parseFloat(shininessAttVal);

      final String transparentAttVal = xfp.xR.getAttributeValue(null, "transparency");
      if (transparentAttVal != null)
        currMatNode.transparency = Float.parseFloat(transparentAttVal);

      // set some default color values and contributions
      final String diffuseCAttVal = xfp.xR.getAttributeValue(null, "diffuseColor");
      if (diffuseCAttVal != null) {
        // A color needs exactly three floats: if getFloatArray yields {0.8, 0.2, 0.1}, the color
        // is Color.color(0.8, 0.2, 0.1). A null array or any other count aborts with
        // ImportException, and Color.color throws IllegalArgumentException for a component outside
        // 0 to 1.
        final float[] fArr = currMatNode.base.xUtils.getFloatArray(diffuseCAttVal);
        if (fArr != null && fArr.length == 3)
          currMatNode.diffuseColor = Color.color(fArr[0], fArr[1], fArr[2]);
        else
          throw new ImportException("MaterialNodeParser : material has strange 'diffuseColor' = " + diffuseCAttVal);
      }

      final String emissiveCAttVal = xfp.xR.getAttributeValue(null, "emissiveColor");
      if (emissiveCAttVal != null) {
        final float[] fArr = currMatNode.base.xUtils.getFloatArray(emissiveCAttVal);
        if (fArr != null && fArr.length == 3)
          currMatNode.emissiveColor = Color.color(fArr[0], fArr[1], fArr[2]);
        else
          throw new ImportException("MaterialNodeParser : material has strange 'emissiveColor' = " + emissiveCAttVal);
      }

      final String specularCAttVal = xfp.xR.getAttributeValue(null, "specularColor");
      if (specularCAttVal != null) {
        final float[] fArr = currMatNode.base.xUtils.getFloatArray(specularCAttVal);
        if (fArr != null && fArr.length == 3)
          currMatNode.specularColor = Color.color(fArr[0], fArr[1], fArr[2]);
        else
          throw new ImportException("MaterialNodeParser : material has strange 'specularColor' = " + specularCAttVal);
      }
    }

    @Override
    void close()
    {
      // nothing to do here
    }

    @Override
    void startElement(String elName)
    {
      if (elName.startsWith(METADATA)) {
        // metadata element can refer to USE or DEF attributes; check and get the values
        final String defAttVal = xfp.xR.getAttributeValue(null, "DEF");
        final String useAttVal = xfp.xR.getAttributeValue(null, "USE");

        // This parser is passed as the one to return to once the metadata element ends.
        final AbstractMetaData metaData = xfp.setMetaParser(this, elName, defAttVal, useAttVal, currMatNode.cache);
        currMatNode.setMetaData(metaData);
      } else
        // no need to process other maybe not relevant nodes here
        xfp.setNullParser(this, elName);
    }

    @Override
    void endElement(String elName)
    {
      // Only the Material end tag returns control to AppearanceParser. currMatNode is cleared so
      // that no node is held between materials.
      if (elName.equals("Material")) {
        xfp.setParser(parentParser);
        currMatNode = null;
      }
    }
  }

  private final static class ImageTextureParser extends AbstractElementParser
  {
    //-------------------------------------------------------------------------------
    // Fields

    private final AbstractElementParser parentParser;
    private ImageTextureNode currImgTexNode = null;

    //-------------------------------------------------------------------------------
    // Constructors

    private ImageTextureParser(AppearanceParser _parent)
    {
      super(_parent.xfp);

      parentParser = _parent;
    }

    //-------------------------------------------------------------------------------
    // Methods

    private void setup(ImageTextureNode imgTexNode)
    {
      // The url text is stored as given in urlsString. A missing or empty value aborts the import,
      // because the texture then has no image source.
      currImgTexNode = imgTexNode;

      // set the url value
      currImgTexNode.urlsString = xfp.xR.getAttributeValue(null, "url");
      if (currImgTexNode.urlsString == null || currImgTexNode.urlsString.length() < 1)
        throw new ImportException("ImageTextureParser url attribute is empty !!");
    }

    @Override
    void close()
    {
      // nothing to do here
    }

    @Override
    void startElement(String elName)
    {
      // metadata element can refer to USE or DEF attributes; check and get the values
      final String defAttVal = xfp.xR.getAttributeValue(null, "DEF");
      final String useAttVal = xfp.xR.getAttributeValue(null, "USE");

      // TextureProperties goes to the same null parser as any other unknown child, so its content
      // is skipped.
      if (elName.equals("TextureProperties"))
        xfp.setNullParser(this, elName);
      else if (elName.startsWith(METADATA)) {
        final AbstractMetaData metaData = xfp.setMetaParser(this, elName, defAttVal, useAttVal, currImgTexNode.cache);
        currImgTexNode.setMetaData(metaData);
      } else
        xfp.setNullParser(this, elName);
    }

    @Override
    void endElement(String elName)
    {
      // Only the ImageTexture end tag hands control back to AppearanceParser, and the node
      // reference is dropped.
      if (elName.equals("ImageTexture")) {
        xfp.setParser(parentParser);
        currImgTexNode = null;
      }
    }
  }
}
