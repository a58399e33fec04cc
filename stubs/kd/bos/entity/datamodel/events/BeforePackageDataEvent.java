/* Stand-in for the host platform: a list page's rows are about to be shown. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData == null ? new DynamicObjectCollection() : pageData;
    }

    /** The live rows of the page. */
    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
