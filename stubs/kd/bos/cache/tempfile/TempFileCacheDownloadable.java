/* Stand-in for the host platform: reading a temp file by its configKey and id. */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public interface TempFileCacheDownloadable {

    /** The stored file, or null when it is gone. */
    Content get(String configKey, String id);

    class Content {

        private final String filename;
        private final byte[] data;

        public Content(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        public String getFilename() {
            return filename;
        }

        public int getLength() {
            return data.length;
        }
    }
}
