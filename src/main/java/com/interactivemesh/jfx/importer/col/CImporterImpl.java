package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

/**
 * Reads COLLADA files (.dae, and .zae archives) and keeps the imported nodes, asset, named nodes
 * and materials, image paths, cameras, lights, viewpoints and the paths of the COLLADA files the
 * imported file refers to.
 */
final class CImporterImpl {

	/** User defined resource base, set as URL or as path. */
	private URL baseUrl = null;
	private String basePath = null;
	private BaseURL userBaseUrl = null;

	private double creaseAngle = Math.toRadians(45.0);

	private final EnumSet<ColImportOption> colOpts = EnumSet.noneOf(ColImportOption.class);

	private boolean isClosed = false;
	private final ColModelImporter importer;
	private final ElementBase base;
	private final ColladaFileParser fileParser;

	private ColAsset asset = null;
	private Node[] importedNodes = null;
	/** The caches of the read files by URL, the imported file's included. */
	private final HashMap<String, ElementCache> fileCaches = new HashMap<>();
	private final ArrayList<FilePath> colladaPaths = new ArrayList<>();

	CImporterImpl(final ColModelImporter importer, final Scope scope, final CVersion version) {
		this.importer = importer;
		this.base = new ElementBase(this);
		this.fileParser = new ColladaFileParser(base, scope, version);
	}

	double getCreaseAngle() {
		return Math.toDegrees(creaseAngle);
	}

	/** Clamped to 0..180 degrees. */
	void setCreaseAngle(final double crease) {
		creaseAngle = Math.min(Math.PI, Math.max(0.0, Math.toRadians(crease)));
	}

	String getResourcePath() {
		return basePath;
	}

	/** Setting a path clears the URL and vice versa; an empty path or null means no user base. */
	void setResourcePath(final String path) {
		baseUrl = null;
		basePath = path;
		userBaseUrl = null;
		if (path != null && path.length() > 0) {
			String path_ = path.trim().replace('\\', '/');
			if (!path_.endsWith("/")) {
				path_ += '/';
			}
			final URL url = base.cUtils.getUrlForAbsolutPath(path_);
			if (url == null) {
				throw new ImportException("ColModelImporter setResourcePath : Can't create absolute URL from = " + path_);
			}
			userBaseUrl = new BaseURL(url);
		}
	}

	URL getResourceUrl() {
		return baseUrl;
	}

	void setResourceUrl(final URL url) {
		basePath = null;
		baseUrl = url;
		userBaseUrl = null;
		if (url != null) {
			userBaseUrl = new BaseURL(url);
			if (!url.getPath().endsWith("/")) {
				userBaseUrl.path = url.getPath() + '/';
			}
		}
	}

	EnumSet<ColImportOption> getOptions() {
		return colOpts;
	}

	/** NONE alone is accepted, NONE together with other options is rejected. */
	void setOptions(final ColImportOption... options) {
		if (options == null || options.length < 1) {
			throw new IllegalArgumentException("options is null || options' length < 1");
		}
		final EnumSet<ColImportOption> set = EnumSet.noneOf(ColImportOption.class);
		for (ColImportOption option : options) {
			set.add(option);
		}
		setOptions(set);
	}

	void setOptions(final EnumSet<ColImportOption> options) {
		if (options == null || options.isEmpty()) {
			throw new IllegalArgumentException("options is null || options is empty");
		} else if (options.size() > 1 && options.contains(ColImportOption.NONE)) {
			throw new IllegalArgumentException("options include ColImportOption.NONE");
		}
		colOpts.clear();
		colOpts.addAll(options);
	}

	void read(final File file) {
		checkIsClosed();
		if (file == null) {
			throw new ImportException("ColModelImporter read(File file) : file is null !");
		} else if (!file.exists()) {
			throw new ImportException("ColModelImporter read(File file) : file doesn't exist !");
		} else if (file.isDirectory()) {
			throw new ImportException("ColModelImporter read(File file) : file is directory !");
		} else if (!file.canRead()) {
			throw new ImportException("ColModelImporter read(File file) : file can't be read !");
		}
		try {
			importFile(file.toURI().toURL());
		} catch (MalformedURLException e) {
			throw new ImportException("ColModelImporter read(File file) : \n" + e.getMessage(), e);
		}
	}

	/** An absolute path or URL, or a path relative to user.dir. */
	void read(String fileName) {
		checkIsClosed();
		if (fileName == null || fileName.length() < 1) {
			throw new ImportException("ColModelImporter read(String fileName) : fileName is null !");
		}
		fileName = fileName.replace('\\', '/');
		URL url = base.cUtils.getUrlForAbsolutPath(fileName);
		if (url == null) {
			String userDir = System.getProperty("user.dir").replace('\\', '/');
			if (!userDir.startsWith("/")) {
				userDir = '/' + userDir;
			}
			if (!userDir.endsWith("/")) {
				userDir += '/';
			}
			try {
				url = new URL("file", null, base.cUtils.normalizePath(userDir, fileName));
			} catch (MalformedURLException e) {
				throw new ImportException("ColModelImporter read(String fileName) : \n" + e.getMessage(), e);
			}
		}
		importFile(url);
	}

	void read(final URL url) {
		checkIsClosed();
		if (url == null) {
			throw new ImportException("ColModelImporter read(URL url) : url is null !");
		}
		importFile(url);
	}

	ColAsset getAsset() {
		return asset;
	}

	Node[] getImportedNodes() {
		return importedNodes;
	}

	Map<String, Node> getNamedNodes() {
		return base.getNamedNodes();
	}

	Map<String, PhongMaterial> getNamedMaterials() {
		return base.getNamedMaterials();
	}

	IdentityHashMap<Image, FilePath> getImagePaths() {
		return base.getImagePaths();
	}

	/** The COLLADA files the imported file refers to; null if none. */
	FilePath[] getIncludedColladaPaths() {
		return colladaPaths.isEmpty() ? null : colladaPaths.toArray(new FilePath[0]);
	}

	Viewpoint[] getViewpoints() {
		return base.getViewpoints();
	}

	Node[] getCamLights() {
		return base.getCamLights();
	}

	void clear() {
		base.clear();
		fileParser.clear();
		fileCaches.clear();
		colladaPaths.clear();
		asset = null;
		importedNodes = null;
	}

	/** Clears all data; the instance can't be used anymore afterwards. */
	void close() {
		isClosed = true;
		clear();
		base.close();
		fileParser.close();
	}

	private void checkIsClosed() {
		if (isClosed) {
			throw new ImportException("ColModelImporter is closed! Can't be used anymore!");
		}
	}

	/**
	 * Reads the file at url, of a .zae archive the .dae its manifest names. Every failure reaches
	 * the caller as ImportException.
	 */
	private void importFile(final URL url) {
		clear();

		base.isGenerateNormals = colOpts.contains(ColImportOption.GENERATE_NORMALS);
		base.isReverse = colOpts.contains(ColImportOption.REVERSE_GEOMETRY);
		base.isReverseTransparency = colOpts.contains(ColImportOption.REVERSE_TRANSPARENCY);
		base.isWritableImage = colOpts.contains(ColImportOption.MAP_WRITABLEIMAGE);
		base.isIgnoreCameras = colOpts.contains(ColImportOption.IGNORE_CAMERAS);
		base.isIgnoreLights = colOpts.contains(ColImportOption.IGNORE_LIGHTS);
		base.creaseAngle = creaseAngle;

		try {
			URL daeUrl = url;
			if (url.getPath().toLowerCase(Locale.ENGLISH).endsWith(".zae")) {
				daeUrl = getZaeRoot(url);
			}
			final COLLADA collada = parse(daeUrl, userBaseUrl != null ? userBaseUrl : new BaseURL(daeUrl));
			asset = collada.asset.colAsset;
			importedNodes = collada.createScene();
		} catch (ImportException e) {
			throw e;
		} catch (IOException | RuntimeException e) {
			throw new ImportException("ColModelImporter read : " + url + "\n" + e, e);
		}

		importer.onFileImported();
	}

	/** The URL inside the archive of the .dae that manifest.xml names as dae_root. */
	private URL getZaeRoot(final URL zaeUrl) throws IOException {
		final String archive = "jar:" + zaeUrl.toExternalForm() + "!/";
		final String manifest;
		try (InputStream is = open(new URL(archive + "manifest.xml"))) {
			manifest = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		final String root = manifest.substring(manifest.indexOf("<dae_root>") + 10, manifest.indexOf("</dae_root>")).trim();
		return new URL(archive + base.cUtils.normalizePath("", root));
	}

	private static InputStream open(final URL url) throws IOException {
		final URLConnection conn = url.openConnection();
		conn.setUseCaches(false);
		return conn.getInputStream();
	}

	/** Parses the file at url; its elements resolve their URLs against baseURL. */
	private COLLADA parse(final URL url, final BaseURL baseURL) throws IOException {
		final COLLADA collada = fileParser.parse(open(url));
		final ElementCache ec = new ElementCache(baseURL, base);
		fileCaches.put(url.toExternalForm(), ec);
		collada.initialize(base, ec);
		return collada;
	}

	/**
	 * The cache of the COLLADA file at path, relative to baseURL; the file is read on first use and
	 * its path entered in the included COLLADA paths.
	 */
	ElementCache getReferencedCache(final String path, final BaseURL baseURL) {
		URL url = base.cUtils.getUrlForAbsolutPath(path);
		if (url == null) {
			url = base.cUtils.getUrlForRelativePath(baseURL, path);
		}
		ElementCache ec = fileCaches.get(url.toExternalForm());
		if (ec == null) {
			try {
				ec = parse(url, new BaseURL(url)).cache;
			} catch (IOException e) {
				throw new ImportException("ColModelImporter can't read referenced file : " + url + "\n" + e.getMessage(), e);
			}
			colladaPaths.add(new FilePath(path, url));
		}
		return ec;
	}
}
