/* Stand-in for the host platform: the local folder behind the file service and the temp-file cache. */
package host.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/**
 * Files live under one folder: system property host.files.dir, else java.io.tmpdir/ricc-host-files.
 * Attachment files keep the path they were uploaded with under files/; their URL is that path
 * ("/a/b/c.zip"), and WebServer also serves them at {context}/attachment/download.do?path=P.
 * Temp files live under tempfile/ with a name and an expiry, at
 * {context}/tempfile/download.do?configKey=K&id=I.
 */
public final class FileStore {

    public static final String TEMP_CONFIG_KEY = "host-tempfile";

    private static final TempFiles TEMP = new TempFiles();

    private FileStore() {
    }

    public static File root() {
        String dir = System.getProperty("host.files.dir");
        File root = dir == null || dir.trim().isEmpty() ? new File(System.getProperty("java.io.tmpdir"), "ricc-host-files")
                : new File(dir.trim());
        root.mkdirs();
        return root;
    }

    public static TempFiles tempFiles() {
        return TEMP;
    }

    // ---------------------------------------------------------------- attachment files

    /** The stored path an attachment URL (path, or a download URL with path=) names. */
    public static String pathOf(String url) {
        if (url == null) {
            return null;
        }
        String path = url.trim();
        int q = path.indexOf("path=");
        if (q >= 0 && (path.startsWith("http") || path.contains("download.do"))) {
            path = path.substring(q + 5);
            int amp = path.indexOf('&');
            if (amp >= 0) {
                path = path.substring(0, amp);
            }
            path = decode(path);
        }
        path = path.replace('\\', '/');
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        for (String seg : path.split("/")) {
            if ("..".equals(seg)) {
                throw new IllegalArgumentException("bad file path: " + url);
            }
        }
        return path;
    }

    private static File fileOf(String url) {
        return new File(new File(root(), "files"), pathOf(url).substring(1));
    }

    /** Stores the stream at the path; returns the file's URL (its normalised path). */
    public static String save(String path, InputStream in) {
        String p = pathOf(path);
        File f = fileOf(p);
        f.getParentFile().mkdirs();
        try {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot store " + p, e);
        }
        return p;
    }

    public static boolean exists(String url) {
        return url != null && fileOf(url).isFile();
    }

    /** The file's bytes, or null when there is no such file. */
    public static InputStream open(String url) {
        File f = url == null ? null : fileOf(url);
        if (f == null || !f.isFile()) {
            return null;
        }
        try {
            return Files.newInputStream(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void delete(String url) {
        if (url != null) {
            File f = fileOf(url);
            if (f.isFile() && !f.delete()) {
                f.deleteOnExit();
            }
        }
    }

    /** The full download URL of an attachment path, under the domain context URL. */

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query parameters of a URL (or of a bare "a=b&c=d" string). */
    public static Map<String, String> query(String url) {
        Map<String, String> params = new HashMap<>();
        if (url == null) {
            return params;
        }
        int q = url.indexOf('?');
        String query = q >= 0 ? url.substring(q + 1) : url;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- temp files

    /** The temp-file cache: files with a name and an expiry, found by configKey and id. */
    public static final class TempFiles implements TempFileCache, TempFileCacheDownloadable {

        private final Map<String, String> names = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        private TempFiles() {
        }

        private File fileOf(String id) {
            File dir = new File(root(), "tempfile");
            dir.mkdirs();
            return new File(dir, id);
        }

        @Override
        public Map<String, String> save(String name, byte[] data, int timeoutSeconds) {
            String id = UUID.randomUUID().toString().replace("-", "");
            try {
                Files.write(fileOf(id).toPath(), data == null ? new byte[0] : data);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot store temp file " + name, e);
            }
            names.put(id, name == null ? id : name);
            expiries.put(id, System.currentTimeMillis() + Math.max(1, timeoutSeconds) * 1000L);
            Map<String, String> info = new HashMap<>(2);
            info.put("configKey", TEMP_CONFIG_KEY);
            info.put("id", id);
            return info;
        }

        @Override
        public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
            Map<String, String> info = save(name, data, timeoutSeconds);
            return "tempfile/download.do?configKey=" + info.get("configKey") + "&id=" + info.get("id");
        }

        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            try {
                return saveAsUrl(name, IOUtils.toByteArray(in), timeoutSeconds);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Content get(String configKey, String id) {
            if (id == null || !names.containsKey(id)) {
                return null;
            }
            if (expiries.getOrDefault(id, 0L) < System.currentTimeMillis()) {
                removeId(id);
                return null;
            }
            try {
                return new Content(names.get(id), Files.readAllBytes(fileOf(id).toPath()));
            } catch (IOException e) {
                return null;
            }
        }

        /** The content a temp-file URL (relative or absolute) names, or null. */
        public Content getByUrl(String url) {
            Map<String, String> q = query(url);
            return get(q.get("configKey"), q.get("id"));
        }

        @Override
        public InputStream getInputStream(String url) {
            Content c = getByUrl(url);
            return c == null ? null : c.getInputStream();
        }

        @Override
        public void remove(String url) {
            String id = query(url).get("id");
            if (id != null) {
                removeId(id);
            }
        }

        private void removeId(String id) {
            names.remove(id);
            expiries.remove(id);
            File f = fileOf(id);
            if (f.isFile() && !f.delete()) {
                f.deleteOnExit();
            }
        }
    }
}
