/* Stand-in for the host platform: the type of a data entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    Object createInstance();

    LocaleString getDisplayName();

    String getAlias();

    IDataEntityType getParent();
}
