package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.importer.FilePath;

import java.net.URL;

import javafx.scene.image.Image;

/** An image element; its file is loaded on first use and entered in the image paths. */
final class ImageC extends AbstractIdElement {

	/** The path as written: init_from (1.4.1) or init_from/ref (1.5). */
	String path = null;
	private Image image = null;

	Image getImage() {
		if (image == null && path != null) {
			URL url = base.cUtils.getUrlForAbsolutPath(path);
			if (url == null) {
				url = base.cUtils.getUrlForRelativePath(cache.baseUrl, path);
			}
			image = base.imgFactory.getImage(url, base.isWritableImage);
			base.putImagePath(image, new FilePath(path, url));
		}
		return image;
	}
}
