/*
 * Preview dialog of add-and-transfer (form ricc_dapacket_preview), opened by AddTransferPlugin with
 * previewType curToTar, the target's loginParams (JSON) and the opener's params (guideId,
 * packettype, selectedData ...). The selected records are read from the target data centre through
 * its preview API, with the config item's pack plugin as preViewPlugin, and shown in the grid; a
 * failed call shows the API's message.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.common.util.ApiUtil;

/**
 * <p>传输包数据预览-动态表单插件</p>
 */
public class DataPacketPreviewFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        Map<String, Object> loginParams = JSON.parseObject((String) params.remove("loginParams"));
        Object guideId = params.get("guideId");
        String packetType = (String) params.get("packettype");
        // The target reads the records with the plugin that packs the item here, on the entity the item works on.
        params.put("preViewPlugin", SubDataPacketDispatch.getPluginByImportType(packetType,
                ConfigItemHelper.queryGuideById(guideId, packetType)));
        params.put("entitynumber", ConfigItemHelper.getEntityNumber(guideId));
        CustomApiResult<String> result = JSON.parseObject(ApiUtil.getDestAccountData(params, loginParams, "preview"),
                new TypeReference<CustomApiResult<String>>() {
                });
        if (!result.isStatus()) {
            this.getView().showErrorNotification(result.getMessage());
            return;
        }
        JSONObject data = JSON.parseObject(result.getData());
        if (!data.getBooleanValue("success")) {
            this.getView().showErrorNotification(data.getString("errMessage"));
            return;
        }
        List<JSONObject> rows = data.getJSONArray("data").toJavaList(JSONObject.class);
        for (int row : this.getModel().batchCreateNewEntryRow(ENTRY, rows.size())) {
            this.getModel().setValue("number", rows.get(row).get("number"), row);
            this.getModel().setValue("name", rows.get(row).get("name"), row);
        }
    }
}
