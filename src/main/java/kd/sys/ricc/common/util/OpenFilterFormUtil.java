/*
 * Opens the platform condition editor as a modal form and later writes the condition it returns
 * into the current row of an entry. showConditionForm passes the existing JSON, the entity number
 * and the field tree to the editor and routes its close event to pluginName under actionId. That
 * plugin is expected to call receiveCondition with the returned JSON, which either clears or fills
 * three fields of the row.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 过滤条件编辑界面工具类
 */
public class OpenFilterFormUtil {

    /** 平台的条件编辑表单 */
    private static final String CONDITION_FORM = "bos_conditionedit";

    private OpenFilterFormUtil() {
    }

    /**
     * 打开条件编辑界面，关闭时把条件JSON（CRCondition）返回给指定插件
     *
     * @param view          当前视图
     * @param conditionJson 已有的条件JSON，可为空
     * @param formId        条件所基于的实体
     * @param fieldTreeJson 可选字段树
     * @param pluginName    接收关闭回调的插件
     * @param actionId      关闭回调标识
     */
    public static void showConditionForm(IFormView view, String conditionJson, String formId, String fieldTreeJson,
            String pluginName, String actionId) {
        // Each argument is stored under its key even when null; a null argument is not skipped.
        Map<String, Object> params = new HashMap<>(4);
        params.put("condition", conditionJson);
        params.put("entityNumber", formId);
        params.put("fieldTree", fieldTreeJson);
        // Caption and extra plugin are null, so the editor keeps its own title and gets no added
        // plugin.
        FormShowParameter showParameter = ShowParameterUtil.formShowParameter(CONDITION_FORM, ShowType.Modal, params,
                null, null, new CloseCallBack(pluginName, actionId));
        view.showForm(showParameter);
    }

    /**
     * 接收条件编辑界面返回的条件，写入分录当前行
     *
     * @param model         数据模型
     * @param conditionJson 条件JSON（CRCondition）
     * @param entryKey      分录标识
     * @param storeTagField 保存条件JSON的字段
     * @param textField     显示条件描述的字段
     * @param textLField    条件描述的多语言字段
     */
    public static void receiveCondition(IDataModel model, String conditionJson, String entryKey, String storeTagField,
            String textField, String textLField) {
        // The row is read when the result arrives, so the entry's current row must not move while
        // the editor is open.
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (StringUtils.isBlank(conditionJson)) {
            model.setValue(storeTagField, null, row);
            model.setValue(textField, null, row);
            model.setValue(textLField, null, row);
            return;
        }
        // The raw JSON string is stored as received; only the expression description is taken from
        // the parsed condition, and it fills both the plain and the multilingual text field.
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        String desc = condition.getExprDesc();
        model.setValue(storeTagField, conditionJson, row);
        model.setValue(textField, desc, row);
        model.setValue(textLField, desc, row);
    }
}
