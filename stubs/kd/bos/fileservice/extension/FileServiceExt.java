/* Stand-in for the host platform: file-service extension turning a download URL into the stored path. */
package kd.bos.fileservice.extension;

import host.web.FileStore;

public class FileServiceExt {

    /** The stored path behind an attachment URL (a path is returned normalised). */
    public String getRealPath(String url) {
        return url == null ? null : FileStore.pathOf(url);
    }
}
