/* Stand-in for the host platform: reads designer metadata by id (see host.misc.HostMeta). */
package kd.bos.metadata.dao;

import host.misc.HostMeta;
import kd.bos.metadata.AbstractMetadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return HostMeta.idByNumber(number);
    }

    public static String getNumberById(String id) {
        return HostMeta.numberById(id);
    }

    /** The metadata as designed, or null when there is no such metadata. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return HostMeta.read(id, category);
    }

    /** The metadata as it runs (with what it inherits), or null when there is no such metadata. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return HostMeta.read(id, category);
    }
}
