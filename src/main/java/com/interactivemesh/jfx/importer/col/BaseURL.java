package com.interactivemesh.jfx.importer.col;

/**
 * URL parts of a base location; the path ends with '/', as CUtils.normalizePath expects.
 */
final class BaseURL {

	String protocol = null;
	String host = null;
	/** -1 means no explicit port, as returned by URL.getPort. */
	int port = -1;
	String path = null;

	/** The directory of url: its path up to and including the last '/'. */
	BaseURL(final java.net.URL url) {
		protocol = url.getProtocol();
		host = url.getHost();
		port = url.getPort();
		path = url.getPath();
		path = path.substring(0, path.lastIndexOf('/') + 1);
		if (path.length() < 1) {
			path = "/";
		}
	}
}
