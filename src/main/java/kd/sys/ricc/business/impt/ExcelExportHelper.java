package kd.sys.ricc.business.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * excel导出帮助类
 * Parameters of the platform's export task for one entity. The caller adds sort, scope and
 * filter entries before dispatching the task.
 */
public class ExcelExportHelper {

	private ExcelExportHelper() {
	}

	/**
	 * 构建导出任务参数
	 *
	 * @param entityName 实体名称（导出文件名称）
	 * @param entityNumber 实体标识
	 * @param pageId 发起导出的页面id
	 * @param importTemplateId 导入导出模板id，0表示按默认模板导出
	 */
	public static Map<String, Object> prepareExportParams(String entityName, String entityNumber, String pageId,
			long importTemplateId) {
		Map<String, Object> params = new HashMap<>(8);
		params.put("BillFormId", entityNumber);
		params.put("ListName", entityName);
		params.put("ServiceAppId", EntityMetadataCache.getDataEntityType(entityNumber).getAppId());
		params.put("pageId", pageId);
		params.put("templateId", importTemplateId);
		return params;
	}
}
