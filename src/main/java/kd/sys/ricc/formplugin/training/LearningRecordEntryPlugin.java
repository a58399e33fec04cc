/*
 * Rebuilds today's per-user training statistics and shows them in an entry grid.
 * refreshRecordData, run on new data and on the "refreshdata" operation, deletes today's stored
 * learning records in batches, recounts them from all learning and quiz details grouped by user,
 * saves them, then reloads them through filters the parent view cached under "EntryQFilter" to
 * fill the grid. Hyperlinks on the count columns open list tabs of learning or quiz details for
 * that row's user, narrowed by a type parameter. A package-data listener removes the link from
 * quiz cells showing "/", and the "notify" operation hands the selected rows to a notification
 * helper.
 */
package kd.sys.ricc.formplugin.training;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainCourseUtils;

public class LearningRecordEntryPlugin extends AbstractFormPlugin implements TrainCommonMethod, HyperLinkClickListener {


	private static final Log log = LogFactory.getLog(LearningRecordEntryPlugin.class);


	/**
	 * 学习-字段名
	 */
	private static final List<String> LEARNING_FIELDS = Arrays.asList("total", "complete", "learning", "unstart");


	/**
	 * 测验-字段名
	 */
	private static final List<String> QUIZ_FIELDS = Arrays.asList("totalquiz", "completequiz");


	@Override
	public void initialize() {
		EntryGrid entryGrid = this.getControl("entryentity");
		// Registered in initialize so every packaging of grid cells, including the first render,
		// passes through packageData.
		entryGrid.addPackageDataListener(this::packageData);
	}


	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		this.refreshRecordData();
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			case "refreshdata":
				this.refreshRecordData();
				break;
			case "notify":
				this.notifyTrainee();
				break;
			default:
				break;
		}
	}


	/**
	 * 刷新明细数据
	 */
	private void refreshRecordData() {
		// A date with no time part, so the delete filter, the saved records and the reload filter
		// all compare against the same day value.
		Date date = Date.valueOf(LocalDate.now());
		QFilter qFilter = new QFilter("date", "=", date);
		// 清除当天的统计数据
		delete("ricc_learningrecord", qFilter.toArray());

		// The filter is always true, so details of all users are counted, not only the users the
		// grid will later show.
		QFilter filter = new QFilter("1", "=", 1);
		DynamicObjectCollection learningDetails = QueryServiceHelper.query("ricc_learningdetail",
				"user, user.name, course, status", filter.toArray(), "user.name");
		// 按用户分组
		Map<Long, List<DynamicObject>> learningMap =
				learningDetails.stream().collect(Collectors.groupingBy(e -> e.getLong("user")));

		// 查询测验明细
		DynamicObjectCollection quizDetails = QueryServiceHelper.query("ricc_quizdetail",
				"user, bestpaper.result as result", filter.toArray());
		// 按用户分组
		Map<Long, List<DynamicObject>> quizMap =
				quizDetails.stream().collect(Collectors.groupingBy(e -> e.getLong("user")));

		// 清空分录数据
		this.getModel().deleteEntryData("entryentity");

		// 没有学习明细
		if (learningMap.size() == 0) {
			return;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		List<DynamicObject> toSaveLearnRecords = new ArrayList<>(16);
		// One record per user that has learning details; a user with quiz details but no learning
		// details gets no record.
		for (Map.Entry<Long, List<DynamicObject>> entry : learningMap.entrySet()) {
			Long userId = entry.getKey();
			List<DynamicObject> records = entry.getValue();
			DynamicObject learnRecord = BusinessDataServiceHelper.newDynamicObject("ricc_learningrecord");
			learnRecord.set("date", date);
			learnRecord.set("user", userId);
			// Total counts every detail of the user, whatever its status, so for five details with
			// two complete, one learning, one unstart and one other status the record holds 5, 2,
			// 1 and 1.
			learnRecord.set("total", records.size());
			Map<String, List<DynamicObject>> recordStatusMap =
					records.stream().collect(Collectors.groupingBy(e -> e.getString("status")));
			// 完成
			learnRecord.set("complete", recordStatusMap.getOrDefault("complete", new ArrayList<>()).size());
			// 学习中
			learnRecord.set("learning", recordStatusMap.getOrDefault("learning", new ArrayList<>()).size());
			// 未开始
			learnRecord.set("unstart", recordStatusMap.getOrDefault("unstart", new ArrayList<>()).size());

			List<DynamicObject> quizRecords = quizMap.getOrDefault(userId, new ArrayList<>());
			if (quizRecords.size() == 0) {
				learnRecord.set("totalquiz", 0);
				learnRecord.set("completequiz", 0);
				learnRecord.set("quizpassrate", BigDecimal.ZERO);
			} else {
				learnRecord.set("totalquiz", quizRecords.size());
				// 完成测验
				long count = quizRecords.stream().filter(e -> "1".equals(e.getString("result"))).count();
				learnRecord.set("completequiz", count);
				// The pass rate is a fraction, not a percentage: 3 passed of 4 quizzes gives 0.75.
				learnRecord.set("quizpassrate", new BigDecimal(count * 1.0 / quizRecords.size()));
			}
			toSaveLearnRecords.add(learnRecord);
		}
		// Records are saved first because the grid is filled from the stored records read back
		// below, not from these in-memory objects.
		SaveServiceHelper.save(toSaveLearnRecords.toArray(new DynamicObject[0]));

		IPageCache pageCache = this.getView().getParentView().getPageCache();
		String entryQFilterJson = pageCache.get("EntryQFilter");
		// The parent keeps its filters as a JSON list of serialized QFilter strings; adding
		// today's date keeps only the records just rebuilt.
		List<String> qFilterJsonList = (List<String>) SerializationUtils.fromJsonString(entryQFilterJson, ArrayList.class);
		List<QFilter> qFilters = qFilterJsonList.stream().map(QFilter::fromSerializedString).collect(Collectors.toList());
		qFilters.add(new QFilter("date", "=", date));
		Map<Object, DynamicObject> learnRecords = BusinessDataServiceHelper.loadFromCache("ricc_learningrecord", qFilters.toArray(new QFilter[0]));
		// Rows follow the order of the map returned by loadFromCache, not the user-name order of
		// the detail query.
		for (DynamicObject learnRecord : learnRecords.values()) {
			DynamicObject newRecord = entryEntity.addNew();
			newRecord.set("name", learnRecord.getDynamicObject("user"));
			newRecord.set("total", learnRecord.getInt("total"));
			newRecord.set("complete", learnRecord.getInt("complete"));
			newRecord.set("learning", learnRecord.getInt("learning"));
			newRecord.set("unstart", learnRecord.getInt("unstart"));
			// 测验总数
			int totalQuiz = learnRecord.getInt("totalquiz");
			// A user with no quizzes shows "/" in both quiz counts and an empty rate; packageData
			// then removes the link from those "/" cells.
			if (totalQuiz == 0) {
				newRecord.set("totalquiz", "/");
				newRecord.set("completequiz", "/");
				newRecord.set("quizpassrate", null);
			} else {
				newRecord.set("totalquiz", totalQuiz);
				newRecord.set("completequiz", learnRecord.getInt("completequiz"));
				newRecord.set("quizpassrate", learnRecord.getBigDecimal("quizpassrate"));
			}
		}
		// Without refreshing the entry cache and the view, the rows added above would not appear
		// in the grid.
		this.getModel().updateEntryCache(entryEntity);
		this.getView().updateView("entryentity");
	}


	/**
	 * 通知学员
	 */
	private void notifyTrainee() {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] rows = entryGrid.getSelectRows();
		if (rows == null || rows.length == 0) {
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				parentView.showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "LearningRecordEntryPlugin_0", "sys-ricc-platform"));
				// The tip is raised on the parent view, and sendFormAction delivers the parent's
				// pending actions with this view's response so the notice is shown.
				this.getView().sendFormAction(parentView);
			}
			return;
		}

		// Selected row indices are turned into the entry row objects that the notification helper
		// receives.
		List<DynamicObject> selectRows = Arrays.stream(rows).mapToObj(e -> this.getModel().getEntryRowEntity("entryentity", e))
				.collect(Collectors.toList());
		TrainCourseUtils.notifyTrainees(this.getView(), selectRows);
	}


	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		int rowIndex = event.getRowIndex();

		// Learning columns are checked first; a field in neither list is ignored.
		if (LEARNING_FIELDS.contains(fieldName)) {
			this.clickToViewLearningDetails(fieldName, rowIndex);
			return;
		}
		if (QUIZ_FIELDS.contains(fieldName)) {
			this.clickToViewQuizDetails(fieldName, rowIndex);
		}
	}


	/**
	 * 点击学习统计字段，查看学习明细
	 *
	 * @param fieldKey 字段key
	 * @param row      点中行
	 */
	private void clickToViewLearningDetails(String fieldKey, int row) {
		DynamicObject user = (DynamicObject) this.getModel().getValue("name", row);
		// An empty name cell yields user id 0, which is still passed on to the detail list.
		long userId = (user == null ? 0 : user.getLong("id"));

		String type = "";
		// "total" becomes "all"; the three status columns pass their own key, the same status
		// values counted during refresh.
		switch (fieldKey) {
			// 课程总数
			case "total":
				type = "all";
				break;
			case "complete":
			case "learning":
			case "unstart":
				type = fieldKey;
				break;
			default:
				break;
		}
		if (StringUtils.isEmpty(type)) {
			return;
		}
		this.viewLearningDetails(userId, type);
	}


	/**
	 * 点击测验统计字段，查看测验明细
	 *
	 * @param fieldName 字段key
	 * @param rowIndex  行索引
	 */
	private void clickToViewQuizDetails(String fieldName, int rowIndex) {
		DynamicObject user = (DynamicObject) this.getModel().getValue("name", rowIndex);
		long userId = (user == null ? 0 : user.getLong("id"));

		String type = "";
		switch (fieldName) {
			case "totalquiz":
				type = "all";
				break;
			case "completequiz":
				// "1" is the same best-paper result value that counts as a completed quiz during
				// refresh.
				type = "1";
				break;
			default:
				break;
		}
		if (StringUtils.isEmpty(type)) {
			return;
		}

		this.viewQuizDetails(userId, type);
	}


	/**
	 * 打开学习明细界面
	 *
	 * @param userId 用户id
	 * @param type   类型：all,complete,learning,unstart
	 */
	private void viewLearningDetails(long userId, String type) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("ricc_learningdetail");
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setHasRight(true);
		// The opened list receives the user id and type as custom parameters.
		showParameter.setCustomParam("user", userId);
		showParameter.setCustomParam("type", type);
		this.getView().showForm(showParameter);
	}


	/**
	 * 打开测验明细界面
	 *
	 * @param userId 用户id
	 * @param type   类型：all,1,
	 */
	private void viewQuizDetails(long userId, String type) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("ricc_quizdetail");
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setHasRight(true);
		showParameter.setCustomParam("user", userId);
		showParameter.setCustomParam("type", type);
		this.getView().showForm(showParameter);
	}


	/**
	 * 分录包数据时，设置不带下划线样式
	 *
	 * @param event 事件
	 */
	private void packageData(PackageDataEvent event) {
		Object source = event.getSource();
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String fieldKey = textEdit.getFieldKey();
			if (!"totalquiz".equals(fieldKey) && !"completequiz".equals(fieldKey)) {
				return;
			}
			// Only "/" cells in the two quiz columns lose the link; numeric quiz cells stay
			// clickable.
			if ("/".equals(event.getFormatValue())) {
				event.getNoLinkKey().add(fieldKey);
			}
		}
	}


	@Override
	public Map<String, Supplier<String>> getExecMap() {
		return new HashMap<>(16);
	}


	/**
	 * Delete large amounts of data in batches
	 *
	 * @param entityName dataEntity
	 * @param qFilters   qFilters
	 */
	private static void delete(String entityName, QFilter[] qFilters) {
		// Each call deletes at most this many rows.
		int batchSize = 5000;
		int deletedCount;
		do {
			// The loop repeats while a full batch was removed: 12000 rows are deleted as 5000,
			// 5000 and 2000, and exactly 10000 rows need a third call that returns 0 before it
			// stops.
			deletedCount = DeleteServiceHelper.delete(entityName, qFilters, batchSize);
		} while (deletedCount == batchSize);
	}


}
