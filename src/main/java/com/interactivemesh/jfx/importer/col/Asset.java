package com.interactivemesh.jfx.importer.col;

/** The asset element of a file or an element; AssetParser fills its ColAsset. */
final class Asset extends AbstractIdElement {

	final ColAsset colAsset = new ColAsset();
}
