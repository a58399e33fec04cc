/* Stand-in for the host platform: short-lived files handed out by URL. */
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

public interface TempFileCache {

    /** Stores the bytes; returns "tempfile/download.do?configKey=K&id=I" (relative to the domain context URL). */
    String saveAsUrl(String name, byte[] data, int timeoutSeconds);

    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    /** Stores the bytes; returns {configKey, id}. */
    Map<String, String> save(String name, byte[] data, int timeoutSeconds);

    /** The file's bytes by its URL (relative or absolute), or null when gone. */
    InputStream getInputStream(String url);

    void remove(String url);
}
