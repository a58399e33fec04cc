/* Stand-in for the host platform: an app's design by id (see host.misc.HostMeta). */
package kd.bos.servicehelper.devportal;

import host.misc.HostMeta;
import kd.bos.metadata.devportal.AppMetadata;

public final class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    /** The app's design, or null when there is no such app. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
        return HostMeta.app(appId);
    }
}
