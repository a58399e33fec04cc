/*
 * Binds this environment to a remote training service using a secret the user types into a dialog.
 * On new data it fills three step instruction texts. The copy button has the front-end custom
 * control copy the license product number, and the control answers with a "showSuccessText" custom
 * event that shows a success notice. Confirm posts the secret to the env-bind endpoint; on success
 * it stores the encrypted secret and the returned environment id in the training config record,
 * returns "success" to the parent and closes. The code button opens the learning list page URL.
 */
package kd.sys.ricc.formplugin.training;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainConfigUtils;
import kd.sys.ricc.business.training.TrainCourseUtils;
import kd.sys.ricc.business.training.TrainInterfaceUtils;

public class ConsumerSecretConfigPlugin extends AbstractFormPlugin implements TrainCommonMethod {


    /**
     * Id given to the training config record only when none exists yet, so the first bind creates
     * it under a known key and later binds update that same record.
     */
    private static final Long CONFIG_ID = 2149986466523230208L;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click; a button left out here never reaches that
        // switch.
        addClickListeners(new String[]{"btn_confirm", "btn_copy", "btn_code"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("firststep",
                ResManager.loadKDString("复制当前产品序列号", "ConsumerSecretConfigPlugin_0", "sys-ricc-platform"));
        getModel().setValue("secondstep",
                ResManager.loadKDString("请前往金蝶云社区，通过产品序列号获取密钥。",
                        "ConsumerSecretConfigPlugin_1", "sys-ricc-platform"));
        getModel().setValue("thirdstep",
                ResManager.loadKDString("填写密钥", "ConsumerSecretConfigPlugin_2", "sys-ricc-platform"));
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "btn_confirm":
                this.confirmBind();
                break;
            case "btn_copy":
                this.copyProduct();
                break;
            case "btn_code":
                this.skipCodePage();
                break;
            default:
                break;
        }
    }


    private void confirmBind() {
        String secret = (String) getModel().getValue("secret");
        // An empty secret makes confirm do nothing, with no message shown.
        if (StringUtils.isEmpty(secret)) {
            return;
        }
        Map<String, String> param = new HashMap<>(16);
        param.put("secret", secret);
        JSONObject jsonObject = TrainInterfaceUtils.doPostHttp(param, "/space-checklist/env-bind");
        // 调用失败，返回结果为空
        if (TrainCourseUtils.checkIsInvokeFail(jsonObject)) {
            // The error notice shows the response's message, or an empty text when no response
            // came back at all.
            getView().showErrorNotification(jsonObject == null ? "" : jsonObject.getString("message"));
            return;
        }
        // 调用成功，解析data
        JSONObject dataMap = jsonObject.getJSONObject("data");
        // The environment id is read from the response's data object, next to the top-level
        // message used on failure.
        String envId = dataMap.getString("envId");

        // 调用成功，保存密钥，环境id
        DynamicObject trainConfig = TrainConfigUtils.getTrainConfig();
        if (trainConfig == null) {
            trainConfig = BusinessDataServiceHelper.newDynamicObject("ricc_trainconfig");
            trainConfig.set("id", CONFIG_ID);
        }
        // Both values are passed through the encryption helper before being stored, so the plain
        // secret is never written to the record.
        trainConfig.set("secret", TrainConfigUtils.getEncryptString(secret));
        trainConfig.set("environmentid", TrainConfigUtils.getEncryptString(envId));
        SaveServiceHelper.save(new DynamicObject[]{trainConfig});

        // The parent receives "success" before the dialog closes, which lets its close callback
        // tell a finished bind from a cancelled dialog.
        getView().returnDataToParent("success");
        getView().close();
    }


    private void copyProduct() {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productNo = productInfo.get("productNo");
        // The copy happens in the browser through the custom control; the last argument names the
        // custom event the control sends back, which customEvent turns into the success notice.
        this.invokeFrontMethod("customcontrol", "copyText", productNo, "showSuccessText");
    }


    @Override
    public Map<String, Supplier<String>> getExecMap() {
        return new HashMap<>(16);
    }


    private void skipCodePage() {
        getView().openUrl(TrainCourseUtils.skipLearnListPage());
    }


    @Override
    public void customEvent(final CustomEventArgs e) {
        String eventName = e.getEventName();
        // Any other custom event name is ignored.
        if ("showSuccessText".equals(eventName)) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("复制成功。", "ConsumerSecretConfigPlugin_3", "sys-ricc-platform"));
        }
    }


}
