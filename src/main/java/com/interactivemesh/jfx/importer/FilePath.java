package com.interactivemesh.jfx.importer;

import java.net.URL;

/**
 * A file referenced by an imported model: the path as written in the model file and its
 * resolved URL.
 */
public final class FilePath {

    private final String importedPath;
    private final URL url;

    public FilePath(String importedPath, URL url) {
        this.importedPath = importedPath;
        this.url = url;
    }

    /**
     * @return the path as written in the model file
     */
    public String getImportedPath() {
        return importedPath;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return importedPath + " -> " + url;
    }
}
