package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;

/**
 * 培训界面公共方法
 * <p>
 * Shared behaviour of the training forms: the check that this environment and the current user
 * are bound to the training cloud before a page job runs, the page-cache round trip, and pushing
 * data to / calling methods on the front custom controls.
 */
public interface TrainCommonMethod {

    /**
     * 云端绑定回调标识前缀
     */
    String CLOUD_BINDING = "CloudBinding";

    /**
     * 环境绑定（密钥配置）界面
     */
    String SECRET_FORM_ID = "ricc_consumersecret";

    /**
     * 界面
     *
     * @return 当前界面
     */
    IFormView getView();

    /**
     * 绑定检查通过后可执行的方法，key - 方法（返回非空字符串时作为错误提示）
     *
     * @return 可执行的方法
     */
    Map<String, Supplier<String>> getExecMap();

    /**
     * 检查云端绑定，通过后执行key对应的方法
     * <p>
     * An unbound environment opens the secret dialog; its "success" return runs the check again
     * (closedCallBack → dealClosedCallBack). A user without a bound cloud account gets an error and
     * the fail path (dealFailClosedBack).
     *
     * @param plugin 接收关闭回调的插件
     * @param key    方法key
     */
    default void invokeCloudCheck(Object plugin, String key) {
        if (!TrainConfigUtils.isEnvBound()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(SECRET_FORM_ID);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, CLOUD_BINDING + "Env_" + key));
            getView().showForm(showParameter);
            return;
        }
        if (StringUtils.isEmpty(KdCloudUtils.getCurKdCloudUId())) {
            getView().showErrorNotification(ResManager.loadKDString("当前用户未绑定云社区账号，请先绑定后再使用。",
                    "TrainCommonMethod_0", "sys-ricc-platform"));
            dealFailClosedBack(CLOUD_BINDING + "User_" + key);
            return;
        }
        Supplier<String> exec = getExecMap().get(key);
        if (exec == null) {
            return;
        }
        String message = exec.get();
        if (StringUtils.isNotEmpty(message)) {
            getView().showErrorNotification(message);
        }
    }

    /**
     * 处理云端绑定界面的关闭回调
     *
     * @param event 关闭回调事件
     */
    default void dealClosedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId == null || !actionId.startsWith(CLOUD_BINDING)) {
            return;
        }
        if ("success".equals(event.getReturnData())) {
            invokeCloudCheck(this, actionId.substring(actionId.indexOf('_') + 1));
        } else {
            dealFailClosedBack(actionId);
        }
    }

    /**
     * 云端绑定失败或取消
     *
     * @param actionId 回调标识
     */
    default void dealFailClosedBack(String actionId) {
    }

    /**
     * 写页面缓存（json）
     */
    default void putCache(String key, Object value) {
        getView().getPageCache().put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }

    /**
     * 读页面缓存（json），没有时取默认值
     */
    default <T> T getCache(String key, Class<T> cls, Supplier<T> defaultValue) {
        String value = getView().getPageCache().get(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue.get();
        }
        return SerializationUtils.fromJsonString(value, cls);
    }

    /**
     * 向前端自定义控件推送数据
     *
     * @param controlKey 控件标识
     * @param data       数据
     */
    default void updateFrontData(String controlKey, Object data) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(controlKey, "setData", new Object[]{JSON.toJSON(data)});
    }

    /**
     * 调用前端自定义控件的方法
     *
     * @param controlKey 控件标识
     * @param method     方法名
     * @param args       参数
     */
    default void invokeFrontMethod(String controlKey, String method, Object... args) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(controlKey, method, args);
    }

    /**
     * 界面的自定义参数
     *
     * @param key 参数名
     * @return 参数值
     */
    default Object getCustomFormParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }
}
