package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.net.URL;

import javafx.scene.image.Image;

/**
 * An X3D ImageTexture: the image of the first of its urls that loads.
 */
final class ImageTextureNode extends AbstractSceneElement {

    String urlsString = null;
    private Image image = null;

    ImageTextureNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void setDEF(String def) {
        if (def != null) {
            this.def = def;
            cache.putImageTexNode(def, this);
        }
    }

    /**
     * Loads the image once, also when the node is USE'd. The urls resolve against the base of the
     * file holding the node; an url that can't be loaded is passed over.
     */
    @Override
    void initialize() {
        if (image != null) {
            return;
        }
        ImportException failure = null;
        for (String path : base.xUtils.getMFStrings(urlsString, false)) {
            URL url = base.xUtils.getResourceUrlFor(path, cache.baseUrlX3d, "ImageTexture", def);
            try {
                image = base.imgFactory.getImage(url, base.isWritableImage);
                base.putImagePath(image, new FilePath(path, url));
                return;
            } catch (ImportException e) {
                failure = e;
            }
        }
        throw new ImportException("ImageTexture : no image can be loaded from url = " + urlsString, failure);
    }

    @Override
    void clear() {
        image = null;
        super.clear();
    }

    Image getImage() {
        return image;
    }
}
