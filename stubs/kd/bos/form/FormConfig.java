/* Stand-in for the host platform: a form's configuration: its entity and list forms. */
package kd.bos.form;

public class FormConfig {

    private String formId;
    private String entityTypeId;
    private String listFormId;
    private String f7ListFormId;
    private String appId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
