/*
 * Keep-or-discard confirm of a one-key batch pack with failed items (form ricc_onekeypackconfirm),
 * opened by BatchPacketTaskClick with failKey, msg, logId and packetNumber. It shows the message and
 * the lines of the pack log's message (one for each failed item). Its buttons return
 * "save@<packetNumber>@<root page id>" or "discard@<packetNumber>@<root page id>", which the click
 * handler's closedCallBack reads to keep or delete the packet.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>一键打包结果确认-动态表单插件</p>
 */
public class OneKeyPackConfirmFormPlugin extends AbstractFormPlugin {

    /** 保留按钮 */
    public static final String BTN_SAVE = "btnsave";

    /** 放弃按钮 */
    public static final String BTN_DISCARD = "btndiscard";

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SAVE, BTN_DISCARD});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        ((Label) this.getControl("labelmsg")).setText((String) showParameter.getCustomParam("msg"));
        DynamicObject log = QueryServiceHelper.queryOne("ricc_log", "message_tag",
                new QFilter("id", "=", showParameter.getCustomParam("logId")).toArray());
        List<String> lines = new ArrayList<>();
        for (String line : log.getString("message_tag").split("\n")) {
            if (StringUtils.isNotBlank(line)) {
                lines.add(line.trim());
            }
        }
        for (int row : this.getModel().batchCreateNewEntryRow(ENTRY, lines.size())) {
            this.getModel().setValue("message", lines.get(row), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_SAVE.equals(key) || BTN_DISCARD.equals(key)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // 回传格式：保存/放弃@传输包编码@根节点页面id
            this.getView().returnDataToParent((BTN_SAVE.equals(key) ? "save" : "discard") + "@"
                    + showParameter.getCustomParam("packetNumber") + "@" + showParameter.getRootPageId());
            this.getView().close();
        }
    }
}
