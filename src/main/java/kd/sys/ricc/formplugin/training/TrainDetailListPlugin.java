package kd.sys.ricc.formplugin.training;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 学习明细、测验明细列表
 * <p>
 * The detail lists opened from the learning statistics (LearningRecordEntryPlugin): custom params
 * "user" (user id) and "type" ("all", or a learning status complete/learning/unstart for
 * ricc_learningdetail, or a best-paper result "1" for ricc_quizdetail) narrow the rows.
 */
public class TrainDetailListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object user = getView().getFormShowParameter().getCustomParam("user");
        if (user != null && StringUtils.isNotEmpty(String.valueOf(user))) {
            e.addCustomQFilter(new QFilter("user", "=", Long.parseLong(String.valueOf(user))));
        }
        Object type = getView().getFormShowParameter().getCustomParam("type");
        if (type == null || StringUtils.isEmpty(String.valueOf(type)) || "all".equals(String.valueOf(type))) {
            return;
        }
        String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        String field = "ricc_quizdetail".equals(billFormId) ? "bestpaper.result" : "status";
        e.addCustomQFilter(new QFilter(field, "=", String.valueOf(type)));
    }
}
