package com.interactivemesh.jfx.importer.col;

import java.util.HashMap;

/**
 * The elements of one COLLADA file by id, and the file's base URL. A URL "#id" names an element of
 * this file, "other.dae#id" one of the file other.dae, read through the importer.
 */
final class ElementCache {

	final BaseURL baseUrl;
	private final ElementBase base;
	private final HashMap<String, AbstractIdElement> idMap = new HashMap<>();
	private final HashMap<String, Controller> controllerMap = new HashMap<>();

	ElementCache(final BaseURL baseUrl, final ElementBase base) {
		this.baseUrl = baseUrl;
		this.base = base;
	}

	void put(final String id, final AbstractIdElement element) {
		if (id != null) {
			idMap.put(id, element);
		}
	}

	void putController(final String id, final Controller controller) {
		controllerMap.put(id, controller);
	}

	/** The cache of the file part of url; this one for a URL starting with '#' or without '#'. */
	private ElementCache cacheOf(final String url) {
		final int index = url.indexOf('#');
		return index > 0 ? base.importer.getReferencedCache(url.substring(0, index), baseUrl) : this;
	}

	Controller getController(final String url) {
		return url == null ? null : cacheOf(url).controllerMap.get(url.substring(url.indexOf('#') + 1));
	}

	/** The element of the given type that url names, or null. */
	<T extends AbstractIdElement> T get(final String url, final Class<T> type) {
		if (url == null) {
			return null;
		}
		final AbstractIdElement element = cacheOf(url).idMap.get(url.substring(url.indexOf('#') + 1));
		return type.isInstance(element) ? type.cast(element) : null;
	}
}
