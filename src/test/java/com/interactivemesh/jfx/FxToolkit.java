package com.interactivemesh.jfx;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for all tests that need it (images, scenes); under Xvfb in CI.
 */
public final class FxToolkit {

    private static boolean isStarted = false;

    public static synchronized void start() {
        if (isStarted) return;
        CountDownLatch latch = new CountDownLatch(1);
        try {
            Platform.startup(latch::countDown);
        } catch (IllegalStateException alreadyRunning) {
            latch.countDown();
        }
        Platform.setImplicitExit(false);
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        isStarted = true;
    }
}
