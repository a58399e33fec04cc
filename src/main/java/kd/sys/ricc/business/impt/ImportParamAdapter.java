package kd.sys.ricc.business.impt;

import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 导入界面参数适配
 * Builds the show parameter of the platform's import page for a bill or base data form. The page
 * reads the target form from BillFormId, the app serving the import from ServiceAppId and the name
 * shown in logs from ListName; the Excel options and the item's page enter params are added to it.
 */
public class ImportParamAdapter {

	private static final Log logger = LogFactory.getLog(ImportParamAdapter.class);

	/** 平台引入界面 */
	private static final String IMPORT_FORM_ID = "bos_importentity";

	private ImportParamAdapter() {
	}

	/**
	 * 构建引入界面参数，页面id新生成
	 *
	 * @param formId 单据标识
	 * @param pageType 页面类型（列表、单据或自定义页面）
	 */
	public static FormShowParameter createFormShowParameter4Import(String formId, String pageType) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		String appId = entityType.getAppId();
		String listName = entityType.getDisplayName() == null ? formId : entityType.getDisplayName().getLocaleValue();

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(IMPORT_FORM_ID);
		parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
		parameter.setAppId(appId);
		parameter.setServiceAppId(appId);
		parameter.setCustomParam("BillFormId", formId);
		parameter.setCustomParam("ServiceAppId", appId);
		parameter.setCustomParam("ListName", StringUtils.isEmpty(listName) ? formId : listName);
		if (StringUtils.isNotEmpty(pageType)) {
			parameter.setCustomParam("pageType", pageType);
		}
		return parameter;
	}

	/**
	 * 设置excel导入参数：数据导入类型、关键字段、是否覆盖分录
	 */
	public static void setExcelParams(String formId, FormShowParameter parameter, Map<String, String> excelParams) {
		if (excelParams == null) {
			return;
		}
		for (Map.Entry<String, String> entry : excelParams.entrySet()) {
			if (entry.getValue() != null) {
				parameter.setCustomParam(entry.getKey(), entry.getValue());
			}
		}
		logger.info(String.format("引入参数，表单：%s，参数：%s", formId, excelParams));
	}

	/**
	 * 页面进入参数（JSON）补充到引入界面的自定义参数中
	 */
	public static void specialFormParameters(String pageEnterParam, FormShowParameter parameter) {
		if (StringUtils.isBlank(pageEnterParam)) {
			return;
		}
		try {
			JSONObject params = JSON.parseObject(pageEnterParam);
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				parameter.setCustomParam(entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			logger.error("页面进入参数不是JSON格式，已忽略：" + pageEnterParam, e);
		}
	}
}
