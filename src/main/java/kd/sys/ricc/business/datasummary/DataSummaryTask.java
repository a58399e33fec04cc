/*
 * Rebuilds the ricc_datasummary records, which hold a data count for each enabled configuration
 * item. realExecute lets only one pass run at a time through a task key kept by TaskSerailHelper.
 * It deletes ricc_datasummary data with no filter, then calculateAndSaveConfigCount builds and
 * saves the new records. Each enabled item in ricc_configitems that has a right-page entity number
 * gets that entity's count through ORM. Items with no entity number, or whose count throws, get no
 * record.
 */
package kd.sys.ricc.business.datasummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description: 配置数据统计
 */
public class DataSummaryTask extends AbstractSerailTask  {

	private static final Log logger = LogFactory.getLog(DataSummaryTask.class);

	private static final String SELECT_CONFIG_ITEM_FIELDS = "id,number,name,rightpage,rightpage.number,configtype";

	private ORM orm = ORM.create();

	@Override
	public void realExecute(RequestContext requestContext, Map<String, Object> map) {
		// While the task key is set, a second trigger returns without doing any work, and without
		// reaching the finally below that would delete the running task's key.
		if(TaskSerailHelper.taskExist("ricc_data_summary_task")){
			logger.info("后台更新配置数据统计任务已经在执行了，暂不执行。");
			return ;
		}
		try {
			// The key is put only after the existence check, and the finally below removes it
			// whether counting succeeds or throws.
			TaskSerailHelper.putTaskKey("ricc_data_summary_task");
			// Deletion runs before counting, so the records saved next all come from this run.
			DeleteServiceHelper.delete("ricc_datasummary", null);
			calculateAndSaveConfigCount();
		} catch (Exception e) {
			// Any failure, including one from the save, is rethrown as RiccBizException, and the
			// finally still releases the key.
			throw new RiccBizException("ricc_data_summary calculate error。",e);
		} finally {
			TaskSerailHelper.taskKeyDelete("ricc_data_summary_task");
		}
	}

	private void calculateAndSaveConfigCount() {

		DynamicObject[] dataSummary = buildOneDataSummary();

		SaveServiceHelper.save(dataSummary);
	}

	/**
	 * 构建配置项统计记录
	 */
	private DynamicObject[] buildOneDataSummary() {
		DynamicObjectCollection needCountItems = getConfigCollection();
		List<DynamicObject> dataSummaryList = new ArrayList<>(needCountItems.size());
		for (DynamicObject oneCountItem : needCountItems) {
			String name = oneCountItem.getString("name");
			String number = oneCountItem.getString("number");
			String entityId = oneCountItem.getString("rightpage.number");
			// Items without a right-page entity number have nothing to count and are skipped.
			if(StringUtils.isBlank(entityId)){
				continue;
			}
			int count = getConfigCount(number,entityId);
			// -1 only marks a failed count from getConfigCount; a real count of 0 still becomes a
			// record.
			if(count==-1){
				continue;
			}
			String dataType = oneCountItem.getString("configtype");
			DynamicObject dataSummary = buildOneDataSummary(dataType, number, name, count);
			dataSummaryList.add(dataSummary);
		}
		return dataSummaryList.toArray(new DynamicObject[dataSummaryList.size()]);
	}

	/**
	 * Counts entityId with a null filter, tagged "ricc_count_" plus the item number; if the call
	 * throws, the error is logged with both the number and the entity, and -1 is returned.
	 */
	private int getConfigCount(String number,String entityId){
		int count = -1;
		try {
			count = orm.count("ricc_count_"+number, entityId, null);
		} catch (Exception e) {
			logger.error(String.format("查询编码[%s]，实体[%s]配置数据总数失败。",number,entityId),e);
		}
		return count;
	}

	/**
	 * 获取配置项
	 */
	private DynamicObjectCollection getConfigCollection() {
		QFilter qFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection needCountItems = QueryServiceHelper.query("ricc_configitems",SELECT_CONFIG_ITEM_FIELDS , qFilter.toArray());
		return needCountItems;
	}

	private DynamicObject buildOneDataSummary(String dataType, String number, String name, int count) {
		DynamicObject dataSummary =  BusinessDataServiceHelper.newDynamicObject("ricc_datasummary");
		dataSummary.set("datatype", dataType);
		dataSummary.set("number",number);
		dataSummary.set("name",name);
		dataSummary.set("count",count);
		// updatetime is the current epoch milliseconds when each record is built, so records from
		// one run can carry slightly different times.
		dataSummary.set("updatetime",System.currentTimeMillis());
		return dataSummary;
	}

}
