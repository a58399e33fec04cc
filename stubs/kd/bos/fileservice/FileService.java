/* Stand-in for the host platform: the file service, storing files in a local folder (host.web.FileStore). */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

import host.web.FileStore;

public class FileService {

    /** Stores the item at its path (or its name when it has no path); returns the file's URL (its path). */
    public String upload(FileItem item) {
        String path = item.getPath() == null || item.getPath().trim().isEmpty() ? item.getFileName() : item.getPath();
        return FileStore.save(path, item.getInputStream());
    }

    /** The file's content; throws when there is no such file. */
    public InputStream getInputStream(String url) {
        InputStream in = FileStore.open(url);
        if (in == null) {
            throw new IllegalStateException("file not found: " + url);
        }
        return in;
    }

    public void download(String url, OutputStream out, String userAgent) {
        try (InputStream in = getInputStream(url)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return FileStore.exists(url);
    }

    public void delete(String url) {
        FileStore.delete(url);
    }
}
