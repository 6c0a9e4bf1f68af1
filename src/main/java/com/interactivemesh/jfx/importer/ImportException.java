package com.interactivemesh.jfx.importer;

/**
 * Unchecked exception thrown by all importers when a model file can't be read.
 */
public class ImportException extends RuntimeException {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
