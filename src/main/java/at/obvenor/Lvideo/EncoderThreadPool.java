package at.obvenor.Lvideo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for the capture screen's background requests (PhotoSaver's snapshot post).
 */
public class EncoderThreadPool {
    public static ExecutorService threadPool = Executors.newFixedThreadPool(3);
}
