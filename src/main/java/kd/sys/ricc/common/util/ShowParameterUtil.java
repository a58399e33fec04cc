/*
 * Builds show parameters for forms, lists and the log bill and opens them from a view.
 * formShowParameter and listShowParameter apply only the options actually given and leave the
 * platform defaults for null or empty arguments. The overloads, simpleFormShowParameter and the
 * two log helpers all build through these, and showLogs also attaches a parent page when the list
 * opens in a main new tab page.
 */
package kd.sys.ricc.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 表单打开参数工具类
 */
public class ShowParameterUtil {

    /** 日志单据 */
    private static final String RICC_LOG = "ricc_log";

    private static final String BOS_LIST = "bos_list";

    private ShowParameterUtil() {
    }

    /**
     * 构建动态表单打开参数
     *
     * @param formId       表单标识
     * @param showType     打开方式
     * @param customParams 自定义参数，可为空
     * @param caption      标题，为空时使用表单标题
     * @param pluginName   额外挂载的表单插件类名，可为空
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams,
            String caption, String pluginName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        // A null map leaves the parameter's own custom params untouched; a given map is passed as
        // a whole rather than merged key by key.
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        // An empty caption keeps the form's own title.
        if (StringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        if (StringUtils.isNotEmpty(pluginName)) {
            showParameter.addCustPlugin(pluginName);
        }
        return showParameter;
    }

    /**
     * 构建动态表单打开参数，并设置关闭回调
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams,
            String caption, String pluginName, CloseCallBack closeCallBack) {
        // Builds through the five-argument overload, then sets the callback as given, null
        // included.
        FormShowParameter showParameter = formShowParameter(formId, showType, customParams, caption, pluginName);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * 构建模态打开的动态表单参数
     */
    public static FormShowParameter simpleFormShowParameter(String formId, Map<String, Object> customParams) {
        // No caption and no extra plugin, so the form opens modally with its own title.
        return formShowParameter(formId, ShowType.Modal, customParams, null, null);
    }

    /**
     * 构建列表打开参数
     *
     * @param billFormId   单据（实体）标识
     * @param listFormId   列表表单标识，为空时使用标准列表
     * @param showType     打开方式
     * @param customParams 自定义参数，可为空
     * @param filters      列表过滤条件，可为空
     * @param caption      标题，可为空
     * @param pluginName   额外挂载的列表插件类名，可为空
     */
    public static ListShowParameter listShowParameter(String billFormId, String listFormId, ShowType showType,
            Map<String, Object> customParams, List<QFilter> filters, String caption, String pluginName) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        // An empty list form id falls back to the standard bos_list.
        showParameter.setFormId(StringUtils.isEmpty(listFormId) ? BOS_LIST : listFormId);
        showParameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        // A filter parameter is created only for a non-empty list; null entries are skipped, so a
        // list of only nulls still attaches a filter parameter, with no filters in it.
        if (filters != null && !filters.isEmpty()) {
            ListFilterParameter filterParameter = new ListFilterParameter();
            for (QFilter filter : filters) {
                if (filter != null) {
                    filterParameter.getQFilters().add(filter);
                }
            }
            showParameter.setListFilterParameter(filterParameter);
        }
        if (StringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        if (StringUtils.isNotEmpty(pluginName)) {
            showParameter.addCustPlugin(pluginName);
        }
        return showParameter;
    }

    /**
     * 新标签页打开时挂靠的父页面：当前页面的父页面，没有时为根页面
     */
    public static String getParentPageId(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        String parentPageId = showParameter.getParentPageId();
        // The root page is used only when the parent page id is null or empty.
        return StringUtils.isEmpty(parentPageId) ? showParameter.getRootPageId() : parentPageId;
    }

    /**
     * 将配置项的页面进入参数（JSON对象）设置为列表的自定义参数
     */
    public static void setPageEnterParam(ListShowParameter showParameter, String pageEnterParam) {
        // Blank text or a parse result of null leaves the parameter untouched; malformed JSON
        // throws from the parser.
        if (StringUtils.isBlank(pageEnterParam)) {
            return;
        }
        JSONObject params = JSON.parseObject(pageEnterParam);
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Each top-level key becomes one custom param holding its parsed value, so nested
            // objects arrive as parsed JSON objects, not text.
            showParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 查看一条日志
     *
     * @param logId    日志主键
     * @param view     当前视图
     * @param showType 打开方式
     * @param logType  日志类型
     */
    public static void showLog(Long logId, IFormView view, ShowType showType, String logType) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(RICC_LOG);
        // The log opens in view status on the given primary key, and the log type travels as
        // custom param "optype".
        showParameter.setPkId(logId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("optype", logType);
        view.showForm(showParameter);
    }

    /**
     * 查看符合条件的日志列表
     */
    public static void showLogs(IFormView view, QFilter filter, ShowType showType) {
        // BOS_LIST is passed explicitly, matching the builder's default; a null filter becomes a
        // null list, so no filter parameter is attached.
        ListShowParameter showParameter = listShowParameter(RICC_LOG, BOS_LIST, showType, null,
                filter == null ? null : Collections.singletonList(filter), null, null);
        // Only a main new tab page gets a parent page id here.
        if (ShowType.MainNewTabPage == showType) {
            showParameter.setParentPageId(getParentPageId(view));
        }
        view.showForm(showParameter);
    }
}
