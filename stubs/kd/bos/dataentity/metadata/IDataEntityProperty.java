/* Stand-in for the host platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    String getAlias();

    IDataEntityType getParent();
}
