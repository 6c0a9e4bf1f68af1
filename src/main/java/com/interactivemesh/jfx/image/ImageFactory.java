package com.interactivemesh.jfx.image;

import com.interactivemesh.jfx.importer.ImportException;

import java.net.URL;
import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Loads the texture images of all importers. Each URL is loaded once per import, so materials
 * sharing a texture share the Image; clear() starts the next import.
 */
public final class ImageFactory {

    private final HashMap<String, Image> images = new HashMap<>();

    public ImageFactory() {
    }

    /**
     * Loads the image completely before it returns.
     *
     * @param url location of the image
     * @param isWritableImage true returns a WritableImage copy
     * @return the image
     * @throws ImportException if the image can't be loaded
     */
    public Image getImage(URL url, boolean isWritableImage) {
        String key = url.toExternalForm() + (isWritableImage ? "#writable" : "");
        Image image = images.get(key);
        if (image != null) return image;

        image = new Image(url.toExternalForm(), false);
        if (image.isError() || image.getWidth() < 1 || image.getHeight() < 1) {
            Exception ex = image.getException();
            throw new ImportException("ImageFactory : image can't be loaded : " + url
                    + (ex != null ? "\n" + ex.getMessage() : ""), ex);
        }
        if (isWritableImage) {
            image = new WritableImage(image.getPixelReader(), (int)image.getWidth(), (int)image.getHeight());
        }
        images.put(key, image);
        return image;
    }

    public void clear() {
        images.clear();
    }

    public void close() {
        images.clear();
    }
}
