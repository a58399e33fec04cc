package kd.sys.ricc.formplugin.setting.account;

import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ObjectConverter;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>数据中心选择表单插件基类</p><br>
 * For a record that connects to another environment: when the data center field is filled, the
 * account id field takes its value and, when the name is still empty, the name is taken from the
 * data-center list of the environment at the URL field. Subclasses name the fields.
 */
public abstract class DataCenterFormPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(DataCenterFormPlugin.class);

    /**
     * 数据中心id字段
     */
    public abstract String getAccountIdField();

    /**
     * 数据中心名称字段
     */
    public abstract String getAccountNameField();

    /**
     * 环境地址字段
     */
    public abstract String getEnvUrlField();

    /**
     * 数据中心字段
     */
    public abstract String getDataCenterField();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (!StringUtils.equals(key, getDataCenterField())) {
            return;
        }
        IDataModel model = this.getModel();
        String dataCenter = ObjectConverter.toString(model.getValue(getDataCenterField()));
        if (StringUtils.isBlank(dataCenter)) {
            return;
        }
        if (!StringUtils.equals(dataCenter, ObjectConverter.toString(model.getValue(getAccountIdField())))) {
            model.setValue(getAccountIdField(), dataCenter);
        }
        if (StringUtils.isNotBlank(ObjectConverter.toString(model.getValue(getAccountNameField())))) {
            return;
        }
        String envUrl = ObjectConverter.toString(model.getValue(getEnvUrlField()));
        if (StringUtils.isBlank(envUrl)) {
            return;
        }
        try {
            List<Map<String, String>> dataCenters = ApiUtil.getDestDataCenters(envUrl);
            for (Map<String, String> one : dataCenters) {
                if (StringUtils.equals(dataCenter, one.get("accountId"))) {
                    model.setValue(getAccountNameField(), one.get("accountName"));
                    break;
                }
            }
        } catch (RiccBizException ex) {
            // The name stays for the user to fill when the environment cannot be reached.
            logger.warn("获取目标环境数据中心列表失败：" + CommonUtil.getExceptionDetailInfo(ex));
        }
    }
}
