/*
 * Keeps local training data in step with a remote checklist service and with user and role
 * assignments: course lists, their courses, one assignment row per list, and per-user
 * learning-detail, quiz-detail and paper-detail rows. syncCourseList runs four steps in a fixed
 * order inside one new transaction: lists first, then assignments built from those lists, then
 * courses, then pruning and reconciling of learning and quiz rows. The assignment editors find
 * users who are newly reached, message them and submit join tasks through batchDealAssign, save
 * the assignment, and then call updateCourseQuizDetail so the learning and quiz rows match the
 * assigned users. A lazily loaded role-to-users map is shared by every caller in the process and
 * is written back through TrainRoleUserUtils whenever a role's enabled users differ from it.
 * Per-user fetches of learning and quiz records store an invoke time per list, so that later
 * fetches ask only for records from the earliest stored time.
 */
package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.sys.ricc.business.training.task.JoinToCourseListTask;
import kd.sys.ricc.common.entity.Course;
import kd.sys.ricc.common.entity.CourseList;
import kd.sys.ricc.common.entity.LearningRecord;
import kd.sys.ricc.common.entity.MyCourse;
import kd.sys.ricc.common.entity.QuizRecord;
import kd.sys.ricc.common.entity.ViewCourse;
import kd.sys.ricc.common.entity.ViewQuiz;

import org.apache.commons.collections.CollectionUtils;

/**
 * 培训课程工具类
 */
public class TrainCourseUtils {

    private static final Log log = LogFactory.getLog(TrainCourseUtils.class);

    /**
     * Application key passed to every ResManager.loadKDString call, so each localized text is
     * looked up under the same resource project.
     */
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    /**
     * 角色对应用户的数据
     */
    private static volatile Map<String, Set<Long>> roleUserMap = null;

    /**
     * The result starts out as success and is turned into a failure only if a step throws. The
     * step order matters: assignments are built from the lists saved just before them, courses are
     * grouped by those lists, and the final pruning reads the courses and lists as they stand
     * after the earlier deletes.
     */
    public static CustomApiResult<String> syncCourseList() {
        CustomApiResult<String> result = CustomApiResult.success(ResManager.loadKDString("同步成功。", "TrainCourseUtils_0", SYS_RICC_PLATFORM, new Object[0]));
        // A new transaction rather than the caller's, so one rollback undoes the writes of all
        // four steps together.
        try (TXHandle tx = TX.requiresNew("syncCourseList")) {
            try {
                syncCloudCourseList(result);
                syncAssignRecord();
                syncCloudCourse(result);
                syncLearnQuizRecord();
            } catch (Exception ex) {
                // Any step's exception discards every write made so far and turns the result into
                // a failure, so a sync that breaks part way leaves no half-updated tables behind.
                tx.markRollback();
                log.error("TrainCourseUtils_syncCourseList", ex);
                result.setStatus(false);
                result.setMessage(ResManager.loadKDString("同步失败。", "TrainCourseUtils_1", SYS_RICC_PLATFORM));
                // A step that failed on a remote call has already copied the remote errorCode into
                // the result; "1001" is used only when no step set a code.
                if (StringUtils.isEmpty(result.getErrorCode())) {
                    result.setErrorCode("1001");
                }
            }
        }
        return result;
    }

    /**
     * 同步课程包列表
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static void syncCloudCourseList(CustomApiResult<String> result) {
        // 调用云端接口，获取到课程包列表
        Map<String, String> param = new HashMap<>(16);
        TrainInterfaceUtils.addEnvParam(param, true, true);
        JSONObject jsonObject = TrainInterfaceUtils.doGetHttp(param, "/space-checklist");
        // On a failed call a null response throws a fixed message, while a non-null response first
        // copies its errorCode into the result, so syncCourseList reports the remote code instead
        // of its default.
        if (checkIsInvokeFail(jsonObject)) {
            if (jsonObject == null) {
                throw new KDBizException("/space-checklist result is null");
            }
            Object errorCode = jsonObject.get("errorCode");
            result.setStatus(false);
            result.setErrorCode(String.valueOf(errorCode));
            throw new KDBizException(jsonObject.getString("message"));
        }
        // Remote lists are keyed by their "id"; if two items share an id, the later one wins.
        JSONArray data = jsonObject.getJSONArray("data");
        Map<String, JSONObject> dataMap = new HashMap<>(16);
        for (int i = 0; i < data.size(); i++) {
            JSONObject dataObject = data.getJSONObject(i);
            dataMap.put(dataObject.getString("id"), dataObject);
        }
        // 检查当前数据库中的课程包列表，同步课程包的信息
        String fields = "courselistid, name, desc, existquiz, quizid, quizqualification";
        DynamicObject[] courseLists = BusinessDataServiceHelper.load("ricc_courselist", fields, null);
        // Local lists are keyed by their remote id; a duplicate remote id keeps only the last row
        // loaded in the map.
        Map<String, DynamicObject> courseListMap = Arrays.stream(courseLists)
                .collect(Collectors.toMap(e -> e.getString("courselistid"), e -> e, (n1, n2) -> n2));
        // Update pass: only local lists that still exist remotely take the remote title as name,
        // recommendation as desc, and the quiz fields.
        List<DynamicObject> toSaveList = courseListMap.entrySet().stream().filter(e -> dataMap.containsKey(e.getKey()))
                .map(e -> {
                    JSONObject dataObject = dataMap.get(e.getKey());
                    DynamicObject courseList = e.getValue();
                    courseList.set("name", dataObject.getString("title"));
                    courseList.set("desc", dataObject.getString("recommendation"));
                    setQuizInfo(courseList, dataObject);
                    return courseList;
                }).collect(Collectors.toList());
        if (toSaveList.size() != 0) {
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
        }
        // 新增云端新出现的课程包（总数不超过1000），删除云端已不存在的课程包
        int count = 1000 - toSaveList.size();
        List<String> dataListIds = new ArrayList<>(dataMap.keySet());
        List<String> courseListIds = new ArrayList<>(courseListMap.keySet());
        // Remote ids minus local ids leaves the lists that appeared remotely since the last sync.
        dataListIds.removeAll(courseListIds);
        toSaveList = dataListIds.stream().map(e -> {
            JSONObject dataObject = dataMap.get(e);
            DynamicObject courseList = BusinessDataServiceHelper.newDynamicObject("ricc_courselist");
            courseList.set("courselistid", e);
            courseList.set("name", dataObject.getString("title"));
            // The number is drawn from the coding rule after courselistid and name are set,
            // because the rule receives the object itself.
            courseList.set("number", CodeRuleServiceHelper.getNumber("ricc_courselist", courseList, null));
            courseList.set("desc", dataObject.getString("recommendation"));
            setQuizInfo(courseList, dataObject);
            return courseList;
        }).collect(Collectors.toList());
        if (count < 0) {
            toSaveList.clear();
        } else if (toSaveList.size() > count) {
            toSaveList = new ArrayList<>(toSaveList.subList(0, count));
        }
        if (toSaveList.size() != 0) {
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
        }
        // Both id lists are rebuilt because the removeAll above changed dataListIds; local ids
        // minus remote ids are the lists that have gone remotely and are deleted.
        dataListIds = new ArrayList<>(dataMap.keySet());
        courseListIds = new ArrayList<>(courseListMap.keySet());
        courseListIds.removeAll(dataListIds);
        QFilter qFilter = new QFilter("courselistid", "in", courseListIds);
        delete("ricc_courselist", qFilter.toArray());
    }

    /**
     * A quizId that is empty or "0" means the list has no quiz: existquiz "0", an empty quizid and
     * a qualification of 0.0. Otherwise existquiz "1", the remote quizId, and the "requirement"
     * value as the pass mark.
     */
    private static void setQuizInfo(DynamicObject courseList, JSONObject dataObject) {
        String quizId = dataObject.getString("quizId");
        if (StringUtils.isNotEmpty(quizId) && !"0".equals(quizId)) {
            courseList.set("existquiz", "1");
            courseList.set("quizid", quizId);
            courseList.set("quizqualification", dataObject.getDouble("requirement"));
        } else {
            courseList.set("existquiz", "0");
            courseList.set("quizid", "");
            courseList.set("quizqualification", 0.0);
        }
    }

    /**
     * 同步课程包分配的记录
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static void syncAssignRecord() {
        // 根据课程包，创建课程包关联的记录，如果课程包发生变化，同时更新
        Map<Object, DynamicObject> courseList = BusinessDataServiceHelper.loadFromCache("ricc_courselist", null);
        // Course-list primary key to list name; the assignment rows below are matched on this key,
        // not on the remote id.
        Map<Long, String> courseListMap = courseList.values().stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name"), (n1, n2) -> n2));
        DynamicObject[] courseAssigns = BusinessDataServiceHelper.load("ricc_courseassign", "name, courselist", null);
        // Expects one assignment per course list; if there are duplicates, only the last one
        // loaded is updated here.
        Map<Long, DynamicObject> assignMap = Arrays.stream(courseAssigns)
                .collect(Collectors.toMap(e -> e.getLong("courselist_id"), e -> e, (n1, n2) -> n2));
        // Assignments whose list still exists take the list's current name, so a rename on the
        // remote side reaches the assignment rows too.
        List<DynamicObject> toSaves = assignMap.entrySet().stream().filter(e -> courseListMap.containsKey(e.getKey()))
                .map(e -> {
                    DynamicObject assign = e.getValue();
                    assign.set("name", courseListMap.get(e.getKey()));
                    return assign;
                }).collect(Collectors.toList());
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
        List<Long> courseListIds = new ArrayList<>(courseListMap.keySet());
        List<Long> assignCourseListIds = new ArrayList<>(assignMap.keySet());
        courseListIds.removeAll(assignCourseListIds);
        // Every list without an assignment gets a new one with a coding-rule number, the list
        // name, a reference to the list and a trainee count of 0.
        toSaves = courseListIds.stream().map(e -> {
            DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("ricc_courseassign");
            assign.set("number", CodeRuleServiceHelper.getNumber("ricc_courseassign", assign, null));
            assign.set("name", courseListMap.get(e));
            assign.set("courselist", e);
            assign.set("traineecount", 0);
            return assign;
        }).collect(Collectors.toList());
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
        // Assignments whose course list no longer exists are deleted.
        courseListIds = new ArrayList<>(courseListMap.keySet());
        assignCourseListIds = new ArrayList<>(assignMap.keySet());
        assignCourseListIds.removeAll(courseListIds);
        QFilter qFilter = new QFilter("courselist", "in", assignCourseListIds);
        delete("ricc_courseassign", qFilter.toArray());
    }

    /**
     * 同步课程包下的课程记录
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static void syncCloudCourse(CustomApiResult<String> result) {
        // 从云端检查课程包的内容，判断是否需要新建，更新或删除课程记录
        Map<Object, DynamicObject> courseList = BusinessDataServiceHelper.loadFromCache("ricc_courselist", null);
        // Local lists keyed by remote id, used both to choose which lists to ask for and to find a
        // list's primary key when a course is created.
        Map<String, DynamicObject> courseListMap = courseList.values().stream()
                .collect(Collectors.toMap(e -> e.getString("courselistid"), e -> e, (n1, n2) -> n2));
        // 从云端获取到最新的检查表课程记录
        Map<String, JSONObject> cloudCourseMap = courseListMap.keySet().stream().map(e -> {
            Map<String, String> param = new HashMap<>(16);
            param.put("id", e);
            TrainInterfaceUtils.addEnvParam(param, true, true);
            JSONObject jsonObject = TrainInterfaceUtils.doGetHttp(param, "/space-checklist/items");
            if (checkIsInvokeFail(jsonObject)) {
                if (jsonObject == null) {
                    throw new KDBizException("/space-checklist/items result is null");
                }
                Object errorCode = jsonObject.get("errorCode");
                result.setStatus(false);
                result.setErrorCode(String.valueOf(errorCode));
                throw new KDBizException(jsonObject.getString("message"));
            }
            return jsonObject.getJSONObject("data");
        }).collect(Collectors.toMap(e -> e.getString("id"), e -> e, (n1, n2) -> n2));
        String fields = "courseid, number, name, type, time, url, courselist, videoid, sourcetype";
        // Every local course is loaded, so courses of lists that are no longer known can also be
        // found and deleted.
        DynamicObject[] courses = BusinessDataServiceHelper.load("ricc_course", fields, null);
        Map<String, Map<String, DynamicObject>> courseMap = new HashMap<>(16);
        // 按课程包分组本地课程记录，所属课程包已不存在的课程记录待删除
        List<Long> hasDeleteList = new ArrayList<>(16);
        // Groups courses by their list's remote id. A course whose list reference no longer loads
        // is collected for deletion by that dangling reference and grouped under "0", which
        // matches no remote list.
        Arrays.stream(courses).forEach(e -> {
            DynamicObject list = e.getDynamicObject("courselist");
            String courseListId;
            if (list == null) {
                hasDeleteList.add(e.getLong("courselist_id"));
                courseListId = "0";
            } else {
                courseListId = list.getString("courselistid");
            }
            Map<String, DynamicObject> map = courseMap.computeIfAbsent(courseListId, k -> new HashMap<>(16));
            map.put(e.getString("courseid"), e);
        });
        // 从云端获取到的课程记录，判断是否需要新建，更新或删除
        List<DynamicObject> toUpdates = new ArrayList<>(16);
        List<DynamicObject> toAdds = new ArrayList<>(16);
        List<Long> toDeletes = new ArrayList<>(16);
        // For each remote list, the items of all its categories are flattened and matched by item
        // id against the local courses of that list.
        cloudCourseMap.forEach((key, value) -> {
            Map<String, DynamicObject> map = courseMap.getOrDefault(key, new HashMap<>(16));
            DynamicObject courseListInfo = courseListMap.get(key);
            // 云端获取到的课程id列表，用于最后删除本地已经不存在了的课程
            List<String> cloudCourseList = new ArrayList<>(16);
            JSONArray categories = value.getJSONArray("category");
            for (int i = 0; i < categories.size(); i++) {
                JSONObject category = categories.getJSONObject(i);
                JSONArray items = category.getJSONArray("items");
                for (int j = 0; j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    String itemId = item.getString("id");
                    DynamicObject course = map.get(itemId);
                    // An unknown item becomes a new course bound to the list's primary key; a
                    // known one is queued for update. Both then take title, sourceType, num,
                    // resourceType, url and resourceId from the item.
                    if (course == null) {
                        course = BusinessDataServiceHelper.newDynamicObject("ricc_course");
                        course.set("courseid", itemId);
                        course.set("number", CodeRuleServiceHelper.getNumber("ricc_course", course, null));
                        course.set("courselist", courseListInfo.getLong("id"));
                        toAdds.add(course);
                    } else {
                        toUpdates.add(course);
                    }
                    course.set("name", item.getString("title"));
                    course.set("type", item.getString("sourceType"));
                    course.set("time", item.getString("num"));
                    course.set("sourcetype", item.getString("resourceType"));
                    course.set("url", item.getString("url"));
                    course.set("videoid", item.getString("resourceId"));
                    cloudCourseList.add(itemId);
                }
            }
            // Local course ids of this list that the remote no longer returns are deleted by
            // primary key.
            List<String> courseListIds = new ArrayList<>(map.keySet());
            courseListIds.removeAll(cloudCourseList);
            courseListIds.forEach(e -> {
                DynamicObject course = map.get(e);
                toDeletes.add(course.getLong("id"));
            });
        });
        // Updates and additions are saved before the deletes; neither set overlaps the deleted
        // rows.
        if (toUpdates.size() != 0) {
            SaveServiceHelper.save(toUpdates.toArray(new DynamicObject[0]));
        }
        if (toAdds.size() != 0) {
            SaveServiceHelper.save(toAdds.toArray(new DynamicObject[0]));
        }
        QFilter qFilter = new QFilter("id", "in", toDeletes);
        delete("ricc_course", qFilter.toArray());
        // Removes the courses whose list reference no longer loads, collected while grouping.
        qFilter = new QFilter("courselist", "in", hasDeleteList);
        delete("ricc_course", qFilter.toArray());
    }

    /**
     * 删除不存在课程的学成录表
     * 删除不存在检查表的测验详情表
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void syncLearnQuizRecord() {
        // 课程有变化，学成录表和测验详情表如果存在同步的数据，也同时删除
        Map<Object, DynamicObject> courses = BusinessDataServiceHelper.loadFromCache("ricc_course", null);
        // Learning-detail rows that point to a course no longer present are deleted.
        QFilter qFilter = new QFilter("course", "not in", courses.keySet());
        delete("ricc_learningdetail", qFilter.toArray());
        Map<Object, DynamicObject> courseLists = BusinessDataServiceHelper.loadFromCache("ricc_courselist", null);
        // Quiz-detail rows of lists no longer present are found first, so their ids can delete
        // both the quiz details and the paper details that refer to them through quizid.
        qFilter = new QFilter("courselist", "not in", courseLists.keySet());
        DynamicObjectCollection quizDetails = QueryServiceHelper.query("ricc_quizdetail", "id", qFilter.toArray());
        List<Long> quizIds = quizDetails.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", quizIds);
        delete("ricc_quizdetail", qf.toArray());
        qf = new QFilter("quizid", "in", quizIds);
        delete("ricc_paperdetail", qf.toArray());

        // 如果课程包更新时，取消了测验，也应该同时删除数据
        Map<Object, DynamicObject> courseAssignMap = BusinessDataServiceHelper.loadFromCache("ricc_courseassign", null);
        // Reconciles every assignment again: rows are added for courses that appeared in this
        // sync, and quiz rows are removed for lists that no longer have a quiz. Role users without
        // any learning row on a list are messaged, because the public overload notifies them.
        updateCourseQuizDetail(courseAssignMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 检查接口是否调用失败
     *
     * @param jsonObject 调用接口返回的数据
     * @return 是否调用失败
     */
    public static boolean checkIsInvokeFail(JSONObject jsonObject) {
        // A response counts as failed if it is null, if it has a code that is not "200", or if it
        // has an errorCode that is not "0". A response with neither field counts as success.
        // Example: code "200" with errorCode "5" is a failure.
        if (jsonObject == null) {
            return true;
        }
        String code = jsonObject.getString("code");
        if (StringUtils.isNotEmpty(code) && !"200".equals(code)) {
            return true;
        }
        String errorCode = jsonObject.getString("errorCode");
        return StringUtils.isNotEmpty(errorCode) && !"0".equals(errorCode);
    }

    /**
     * Failures are returned as a failed CustomApiResult and never thrown: a null response gives
     * code "1001", any other failure gives the remote errorCode after logging the remote message.
     */
    public static CustomApiResult<String> transferPerm(String kdCloudUId) {
        Map<String, String> param = new HashMap<>(16);
        param.put("uid", kdCloudUId);
        TrainInterfaceUtils.addEnvParam(param, true, true);
        JSONObject jsonObject = TrainInterfaceUtils.doPostHttp(param, "/space-checklist/transfer");
        if (checkIsInvokeFail(jsonObject)) {
            if (jsonObject == null) {
                return CustomApiResult.fail("1001", ResManager.loadKDString("移交失败。", "TrainCourseUtils_2", SYS_RICC_PLATFORM, new Object[0]));
            }
            log.error("TrainCourseUtils_transferPerm: {}", jsonObject.getString("message"));
            Object errorCode = jsonObject.get("errorCode");
            return CustomApiResult.fail(String.valueOf(errorCode), ResManager.loadKDString("移交失败。", "TrainCourseUtils_2", SYS_RICC_PLATFORM, new Object[0]));
        }
        return CustomApiResult.success(ResManager.loadKDString("移交成功。", "TrainCourseUtils_3", SYS_RICC_PLATFORM, new Object[0]));
    }

    /**
     * 获取社区版的学成录
     */
    public static List<LearningRecord> getCloudLearnRecords(DynamicObject courseList, String uid) {
        // The time is taken before the fetch and stored only afterwards, so the next "from" cannot
        // skip records that changed while this fetch was running.
        List<Long> successCourseList = new ArrayList<>(16);
        Date date = new Date();
        List<LearningRecord> cloudLearnRecords = getCloudLearnRecords(courseList, uid,
                getInvokeTime(Collections.singletonList(courseList.getLong("id")), uid, "learn"), successCourseList);
        // successCourseList is filled only when every page was read, so a partly failed fetch
        // leaves the stored time as it was and the next call asks again from the old time.
        updateInvokeTimes(successCourseList, uid, date, "learn");
        return cloudLearnRecords;
    }

    /**
     * 获取社区版的学成录
     */
    public static List<LearningRecord> getCloudLearnRecords(DynamicObject courseList, String uid, String invokeTime, List<Long> successCourseList) {
        // Pages are read in sizes of 100; "from" is sent only when an earlier invoke time exists,
        // otherwise the whole history is requested.
        List<LearningRecord> learningRecords = new ArrayList<>(16);
        Map<String, String> param = new HashMap<>(16);
        param.put("id", courseList.getString("courselistid"));
        param.put("uid", uid);
        param.put("pageSize", "100");
        if (StringUtils.isNotEmpty(invokeTime)) {
            param.put("from", invokeTime);
        }
        TrainInterfaceUtils.addEnvParam(param, true, true);
        // 从第一页开始调用接口，获取到最后一页，设置状态
        int i = 1;
        CustomApiResult<Boolean> result;
        // Reads page 1, 2, 3 and so on until a page fails or reports that it is the last. Records
        // from pages read before a failure are still returned. Example: pages 1 and 2 succeed and
        // page 3 fails, so 200 records are returned but the list is not marked as successful.
        while (true) {
            result = getSinglePageCloudLearnRecords(param, learningRecords, i);
            if (!result.isStatus() || result.getData()) {
                break;
            } else {
                i++;
            }
        }
        if (result.isStatus()) {
            successCourseList.add(courseList.getLong("id"));
        }
        return learningRecords;
    }

    private static CustomApiResult<Boolean> getSinglePageCloudLearnRecords(Map<String, String> param, List<LearningRecord> learningRecords, int pageIndex) {
        // Works on a copy, so the page index never lands in the map shared by every page call.
        Map<String, String> tmp = new HashMap<>(param);
        tmp.put("pageIndex", String.valueOf(pageIndex));
        JSONObject jsonObject = TrainInterfaceUtils.doGetHttp(tmp, "/space-checklist/learn-records");
        if (checkIsInvokeFail(jsonObject)) {
            log.error("TrainCourseUtils_getCloudLearnRecords" + (jsonObject == null ? "" : jsonObject.getString("message")));
            return CustomApiResult.fail("1001", "getRecordError");
        }
        Boolean last = jsonObject.getBoolean("last");
        JSONArray dataList = jsonObject.getJSONArray("data");
        // A page with no data array is a normal end only if it is the last page; otherwise the
        // fetch stops with failure "1002".
        if (dataList == null) {
            if (last) {
                return CustomApiResult.success(true);
            }
            return CustomApiResult.fail("1002", "getRecordDataError");
        }
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject dataObject = dataList.getJSONObject(i);
            LearningRecord learningRecord = new LearningRecord();
            learningRecord.setItemId(dataObject.getString("itemId"));
            learningRecord.setUid(dataObject.getString("uid"));
            // status, finishedAt and lastVisitAt are copied only when present, so a missing field
            // is left unset on the record.
            Object status = dataObject.get("status");
            if (status != null) {
                learningRecord.setStatus(dataObject.getInteger("status"));
            }
            Object finishedAt = dataObject.get("finishedAt");
            if (finishedAt != null) {
                learningRecord.setFinishedAt(dataObject.getLong("finishedAt"));
            }
            Object lastVisitAt = dataObject.get("lastVisitAt");
            if (lastVisitAt != null) {
                learningRecord.setLastVisitAt(dataObject.getLong("lastVisitAt"));
            }
            learningRecords.add(learningRecord);
        }
        // The data flag tells the caller's loop whether to stop (true on the last page).
        return CustomApiResult.success(last);
    }

    /**
     * 获取最早的请求时间
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static String getInvokeTime(List<Long> courseListIds, String uid, String type) {
        // Reads the stored invoke times of these lists for this uid; a row with an empty type
        // counts as a "learn" row.
        QFilter qFilter = new QFilter("courselist", "in", courseListIds);
        qFilter.and("uid", "=", uid);
        DynamicObjectCollection learnRecordTimes = QueryServiceHelper.query("ricc_learnrecordtime", "courselist, invoketime, type", qFilter.toArray());
        if (learnRecordTimes.isEmpty()) {
            return "";
        }
        List<DynamicObject> typeTimes = learnRecordTimes.stream().peek(e -> {
            if (StringUtils.isEmpty(e.getString("type"))) {
                e.set("type", "learn");
            }
        }).filter(e -> type.equals(e.getString("type"))).collect(Collectors.toList());
        // A list with no stored time has never been fetched, so everything is read ("").
        if (typeTimes.stream().map(e -> e.getLong("courselist")).distinct().count() < new HashSet<>(courseListIds).size()) {
            return "";
        }
        // The earliest time over all lists is used, so one shared "from" covers every list.
        // Example: stored times of 1000 and 2000 ms give "1000", sent as epoch milliseconds.
        Optional<Long> optional = typeTimes.stream().map(e -> e.getDate("invoketime").getTime()).min(Long::compare);
        if (optional.isPresent()) {
            return String.valueOf(optional.get());
        }
        return "";
    }

    /**
     * 更新调用时间
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static void updateInvokeTimes(List<Long> courseListIds, String uid, Date date, String type) {
        // Upserts one time row per list, uid and type: missing rows are created and saved, and
        // existing rows get the new time through update.
        QFilter qFilter = new QFilter("courselist", "in", courseListIds);
        qFilter.and("uid", "=", uid);
        qFilter.and("type", "=", type);
        DynamicObject[] learnRecordTimes = BusinessDataServiceHelper.load("ricc_learnrecordtime", "courselist, uid, invoketime, type", qFilter.toArray());
        Map<Long, DynamicObject> recordTimeMap = Arrays.stream(learnRecordTimes).collect(Collectors.toMap(e -> e.getLong("courselist.id"), e -> e, (n1, n2) -> n2));
        List<DynamicObject> toNewRecords = new ArrayList<>(16);
        List<DynamicObject> toSaveRecords = new ArrayList<>(16);
        courseListIds.forEach(e -> {
            DynamicObject recordTime = recordTimeMap.get(e);
            if (recordTime == null) {
                recordTime = BusinessDataServiceHelper.newDynamicObject("ricc_learnrecordtime");
                recordTime.set("courselist", e);
                recordTime.set("uid", uid);
                recordTime.set("type", type);
                toNewRecords.add(recordTime);
            } else {
                toSaveRecords.add(recordTime);
            }
            recordTime.set("invoketime", date);
        });
        if (toNewRecords.size() != 0) {
            SaveServiceHelper.save(toNewRecords.toArray(new DynamicObject[0]));
        }
        if (toSaveRecords.size() != 0) {
            SaveServiceHelper.update(toSaveRecords.toArray(new DynamicObject[0]));
        }
    }

    // region 人员和角色分配处理

    /**
     * 课程管理列表增加分配人员
     * @param retData 返回数据
     * @param selectedRows 选择课程表id
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void addTrainees(Object retData, ListSelectedRowCollection selectedRows) {
        // retData is the selection returned by the user picker; null leaves the assignments
        // unchanged.
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        // Picked users keyed by primary key, which is both the set to add and the source of the
        // base-data objects stored on new trainee rows.
        DynamicObject[] assignUsers = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("bos_user"));
        Map<Object, DynamicObject> userMap = Arrays.stream(assignUsers)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        DynamicObject[] selectAssigns = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("ricc_courseassign"));
        // Runs in a new transaction; an exception rolls it back and is only logged, not rethrown.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Runs before the trainees are added, so getSendUsers still sees the old trainee
                // list and messages and joins only users who are not yet assigned directly or
                // through a role.
                batchDealAssign(TrainCourseUtils::getSendUsers, new ArrayList<>(userMap.keySet()), selectAssigns);
                for (DynamicObject selectAssign : selectAssigns) {
                    // Adds only picked users who are not trainees already, then stores the full
                    // trainee count.
                    Set<Object> assignPkIds = new HashSet<>(userMap.keySet());
                    DynamicObjectCollection trainees = selectAssign.getDynamicObjectCollection("trainee");
                    List<Object> pkValues = (List) trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
                    pkValues.forEach(assignPkIds::remove);
                    assignPkIds.forEach(e -> {
                        DynamicObject tmp = trainees.addNew();
                        tmp.set("fbasedataid_id", e);
                        tmp.set("fbasedataid", userMap.get(e));
                    });
                    selectAssign.set("traineecount", trainees.size());
                }
                SaveServiceHelper.save(selectAssigns);
                // Builds learning and quiz rows for the new trainees and drops rows of users no
                // longer assigned.
                updateCourseQuizDetail(selectAssigns);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_addTrainees", ex);
            }
        }
    }

    /**
     * 处理成员表单返回的数据
     *
     * @param retData 返回数据
     * @param rowPkId 单行记录主键
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void updateTrainees(Object retData, Object rowPkId) {
        // Replaces the trainee list of one assignment with the picker's selection, unlike
        // addTrainees, which only adds.
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        DynamicObject assign = BusinessDataServiceHelper.loadSingle(rowPkId, "ricc_courseassign");
        DynamicObject[] assignUsers = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("bos_user"));
        Map<Object, DynamicObject> userMap = Arrays.stream(assignUsers)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Object> assignUserIds = new ArrayList<>(userMap.keySet());
                batchDealAssign(TrainCourseUtils::getSendUsers, assignUserIds, assign);
                // The count is the number of selected rows, set before the collection is rebuilt
                // from those same rows.
                assign.set("traineecount", rows.size());
                DynamicObjectCollection trainees = assign.getDynamicObjectCollection("trainee");
                // Old trainees minus the new selection are the users being removed from this
                // assignment.
                List<Object> users = trainees.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
                users.removeAll(assignUserIds);
                // 删除这些用户在课程包下的学习时间
                QFilter qFilter = new QFilter("courselist", "=", assign.getLong("courselist_id"));
                // Removing the stored invoke times of the removed users for this list means that,
                // if they are assigned again, their next fetch asks for the full history.
                qFilter.and("uid", "in", KdCloudUtils.getBindingCloudUserUIds(users));
                delete("ricc_learnrecordtime", qFilter.toArray());
                // The trainee collection is cleared and rebuilt in selection order, so removed
                // users disappear and selected users are all present.
                trainees.clear();
                rows.forEach(e -> {
                    DynamicObject tmp = trainees.addNew();
                    tmp.set("fbasedataid_id", e.getPrimaryKeyValue());
                    tmp.set("fbasedataid", userMap.get(e.getPrimaryKeyValue()));
                });
                SaveServiceHelper.save(new DynamicObject[]{assign});
                updateCourseQuizDetail(assign);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_updateTrainees", ex);
                // Unlike addTrainees, a failure here is also reported to the caller as a business
                // exception after the rollback.
                throw new KDBizException(ResManager.loadKDString("分配学员异常，请联系管理员。", "TrainCourseUtils_4", SYS_RICC_PLATFORM));
            }
        }
    }

    /**
     * 课程管理列表增加角色
     * @param retData 返回数据
     * @param selectedRows 选择课程表id
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void addRoles(Object retData, ListSelectedRowCollection selectedRows) {
        // Same flow as addTrainees, but for roles: getRoleUsers works out which users the new
        // roles bring, and the collection and count updated are role and rolecount.
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        DynamicObject[] assignRoles = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("perm_role"));
        Map<Object, DynamicObject> roleMap = Arrays.stream(assignRoles)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        DynamicObject[] selectAssigns = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("ricc_courseassign"));
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Must run before the roles are added to the assignment, since getRoleUsers tells
                // new roles apart from existing ones by reading the assignment's current roles.
                batchDealAssign(TrainCourseUtils::getRoleUsers, new ArrayList<>(roleMap.keySet()), selectAssigns);
                for (DynamicObject selectAssign : selectAssigns) {
                    Set<Object> assignPkIds = new HashSet<>(roleMap.keySet());
                    DynamicObjectCollection roles = selectAssign.getDynamicObjectCollection("role");
                    List<Object> pkValues = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
                    pkValues.forEach(assignPkIds::remove);
                    assignPkIds.forEach(e -> {
                        DynamicObject tmp = roles.addNew();
                        tmp.set("fbasedataid_id", e);
                        tmp.set("fbasedataid", roleMap.get(e));
                    });
                    selectAssign.set("rolecount", roles.size());
                }
                SaveServiceHelper.save(selectAssigns);
                // false because batchDealAssign has already messaged the users brought in by the
                // roles.
                updateCourseQuizDetail(false, selectAssigns);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_addRoles", ex);
            }
        }
    }

    /**
     * 处理角色表单返回的数据
     *
     * @param retData 返回数据
     * @param rowPkId 单行记录主键
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void updateRoles(Object retData, Object rowPkId) {
        // Replaces the role list of one assignment with the selection, following the same steps as
        // updateTrainees.
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        DynamicObject assign = BusinessDataServiceHelper.loadSingle(rowPkId, "ricc_courseassign");
        DynamicObject[] assignRoles = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("perm_role"));
        Map<Object, DynamicObject> roleMap = Arrays.stream(assignRoles)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Object> assignRoleIds = new ArrayList<>(roleMap.keySet());
                batchDealAssign(TrainCourseUtils::getRoleUsers, assignRoleIds, assign);
                assign.set("rolecount", rows.size());
                DynamicObjectCollection roles = assign.getDynamicObjectCollection("role");
                List<Object> roleIds = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
                // Old roles minus the selection are the roles being removed.
                roleIds.removeAll(assignRoleIds);
                // 删除这些用户在课程包下的学习时间
                QFilter qFilter = new QFilter("courselist", "=", assign.getLong("courselist_id"));
                // The users of the removed roles are looked up, which also refreshes and saves
                // their entries in the role cache, and their stored invoke times for this list are
                // deleted.
                qFilter.and("uid", "in", KdCloudUtils.getBindingCloudUserUIds(getRoleUsers(roleIds, String::valueOf)));
                delete("ricc_learnrecordtime", qFilter.toArray());
                roles.clear();
                rows.forEach(e -> {
                    DynamicObject tmp = roles.addNew();
                    tmp.set("fbasedataid_id", e.getPrimaryKeyValue());
                    tmp.set("fbasedataid", roleMap.get(e.getPrimaryKeyValue()));
                });
                SaveServiceHelper.save(new DynamicObject[]{assign});
                updateCourseQuizDetail(false, assign);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_updateRoles", ex);
                // A failure is rethrown as a business exception after the rollback, the same as in
                // updateTrainees.
                throw new KDBizException(ResManager.loadKDString("分配学员异常，请联系管理员。", "TrainCourseUtils_4", SYS_RICC_PLATFORM));
            }
        }
    }

    // endregion

    /**
     * 更新课程和测验记录
     *
     * @param courseAssigns 课程和测验数据
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void updateCourseQuizDetail(DynamicObject... courseAssigns) {
        // Public entry point that always notifies role users who have no learning row on the list
        // yet.
        updateCourseQuizDetail(true, courseAssigns);
    }

    /**
     * 更新课程和测验记录
     *
     * @param notifyRoleUsers 是否通知新加入课程包的角色用户
     * @param courseAssigns 课程和测验数据
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static void updateCourseQuizDetail(boolean notifyRoleUsers, DynamicObject... courseAssigns) {
        // 存储各个课程包下的用户
        List<MessageInfo> messageInfoList = new ArrayList<>(16);
        // For each assignment the users are the direct trainees plus the role users who are not
        // direct trainees, without duplicates. A "new course" message is queued for the role-only
        // users who have no learning row on the list yet (a user who joined an assigned role); the
        // role paths pass false, as batchDealAssign has already told their new users. Two
        // assignments on the same course list collapse into the later one.
        Map<Long, List<Long>> courseAssignMap = Arrays.stream(courseAssigns)
                .collect(Collectors.toMap(e -> e.getLong("courselist_id"), e -> {
                    DynamicObjectCollection trainees = e.getDynamicObjectCollection("trainee");
                    List<Long> userIds = trainees.stream().map(k -> k.getLong("fbasedataid_id")).collect(Collectors.toList());
                    DynamicObjectCollection roles = e.getDynamicObjectCollection("role");
                    // Looking up role users also refreshes and persists the role cache for every
                    // role that has changed.
                    List<Long> roleUserIds = getRoleUsers(roles, k -> k.getString("fbasedataid_id"));
                    roleUserIds.removeAll(userIds);
                    userIds.addAll(roleUserIds);
                    // Any learning row on a course of this list marks a user as already known.
                    // Example: trainees [1, 2], role users [2, 3, 4] and an existing row for 4
                    // give users [1, 2, 3, 4] and a message to [3].
                    QFilter known = new QFilter("course.courselist", "=", e.getLong("courselist_id"));
                    roleUserIds.removeAll(QueryServiceHelper.query("ricc_learningdetail", "user", known.toArray())
                            .stream().map(k -> k.getLong("user")).collect(Collectors.toList()));
                    if (notifyRoleUsers && !roleUserIds.isEmpty()) {
                        messageInfoList.add(createAssignMessageInfo(e, roleUserIds));
                    }
                    // distinct removes repeats that a trainee collection can hold.
                    return userIds.stream().distinct().collect(Collectors.toList());
                }, (oldValue, newValue) -> newValue));
        // Learning rows are reconciled first, and that step also sends the queued messages after
        // saving; quiz rows follow.
        updateCourseDetails(courseAssignMap, messageInfoList);
        updateQuizDetails(courseAssignMap);
    }

    /**
     * 更新学成录表，并发送消息
     *
     * @param messageInfoList 待发送的消息内容
     * @param courseAssignMap 课程包关联的用户
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static void updateCourseDetails(Map<Long, List<Long>> courseAssignMap, List<MessageInfo> messageInfoList) {
        // 依照各个课程包有可能有变化，删除和添加相应的数据
        QFilter qFilter = new QFilter("courselist", "in", courseAssignMap.keySet());
        // Courses of the affected lists, grouped by list, so each list's assigned users are
        // checked against every course in it.
        DynamicObjectCollection courses = QueryServiceHelper.query("ricc_course", "id, courselist", qFilter.toArray());
        Map<Long, List<Long>> courseMap = courses.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(course -> course.getLong("courselist"),
                        Collectors.mapping(course -> course.getLong("id"), Collectors.toList())));
        List<Long> courseIds = new ArrayList<>(16);
        courseMap.values().forEach(courseIds::addAll);
        qFilter = new QFilter("course", "in", courseIds);
        // Existing learning rows of those courses, grouped by course.
        DynamicObjectCollection learningRecords = QueryServiceHelper.query("ricc_learningdetail", "id, user, course", qFilter.toArray());
        Map<Long, List<DynamicObject>> learningRecordMap = learningRecords.stream().collect(Collectors.groupingBy(e -> e.getLong("course")));
        Set<String> addRecords = new HashSet<>(16);
        List<DynamicObject> toSaves = new ArrayList<>(16);
        List<Long> toDeletes = new ArrayList<>(16);
        // 以课程包为key，检查学成录表是否要新增或删除
        courseAssignMap.forEach((key, value) -> {
            List<Long> listCourseIds = courseMap.getOrDefault(key, new ArrayList<>(16));
            listCourseIds.forEach(e -> {
                List<DynamicObject> records = learningRecordMap.getOrDefault(e, new ArrayList<>(16));
                List<Long> tmp = new ArrayList<>(value);
                Map<Long, DynamicObject> recordMap = records.stream()
                        .collect(Collectors.toMap(k -> k.getLong("user"), k -> k, (n1, n2) -> n2));
                Set<Long> trainees = new HashSet<>(recordMap.keySet());
                tmp.removeAll(trainees);
                tmp.forEach(k -> {
                    // The key "user#course", for example "7#42", makes sure only one new row is
                    // created per user and course in a single call.
                    if (addRecords.add(k + "#" + e)) {
                        DynamicObject learningRecord = BusinessDataServiceHelper.newDynamicObject("ricc_learningdetail");
                        learningRecord.set("user", k);
                        learningRecord.set("course", e);
                        learningRecord.set("status", "unstart");
                        toSaves.add(learningRecord);
                    }
                });
                // The set is reused: users with rows minus the assigned users leaves the users
                // whose rows are stale.
                tmp = new ArrayList<>(value);
                tmp.forEach(trainees::remove);
                toDeletes.addAll(trainees.stream().map(k -> {
                    DynamicObject record = recordMap.get(k);
                    if (record != null) {
                        return record.getLong("id");
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toList()));
            });
        });
        // New rows are saved, stale rows deleted, and only then are messages sent, so a message is
        // sent only after the rows it refers to have been saved.
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
        if (toDeletes.size() != 0) {
            qFilter = new QFilter("id", "in", toDeletes);
            delete("ricc_learningdetail", qFilter.toArray());
        }
        if (messageInfoList.size() != 0) {
            IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
            Map<String, Object> result = service.batchSendMessages(messageInfoList);
            log.info("TrainCourseUtils_sendMessage: " + SerializationUtils.toJsonString(result));
        }
    }

    /**
     * 更新测验表
     *
     * @param courseAssignMap 课程包和用户的关联数据
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static void updateQuizDetails(Map<Long, List<Long>> courseAssignMap) {
        // Quiz rows of the affected lists, with their list's id and quiz flag.
        QFilter qFilter = new QFilter("courselist", "in", courseAssignMap.keySet());
        DynamicObjectCollection quizRecords = QueryServiceHelper.query("ricc_quizdetail", "id, user, courselist.id as courselistid, courselist.existquiz as existquiz", qFilter.toArray());
        QFilter qf = new QFilter("id", "in", courseAssignMap.keySet());
        // Quiz flag per list; a list missing from the result is treated as having no quiz, so all
        // its quiz rows are deleted.
        DynamicObjectCollection courseLists = QueryServiceHelper.query("ricc_courselist", "id, existquiz", qf.toArray());
        Map<Long, Boolean> courseExistQuizMap = courseLists.stream().collect(Collectors.toMap(courseList -> courseList.getLong("id"), courseList -> courseList.getBoolean("existquiz"), (oldOne, newOne) -> newOne));
        Map<Long, List<DynamicObject>> quizMap = quizRecords.stream().collect(Collectors.groupingBy(e -> e.getLong("courselistid")));
        List<Long> toDeleteQuizIds = new ArrayList<>(16);
        List<DynamicObject> toSaves = new ArrayList<>(16);
        // 以课程包为key，检查测验表记录是否需要添加和删除
        courseAssignMap.forEach((key, value) -> {
            List<DynamicObject> quizDetails = quizMap.getOrDefault(key, new ArrayList<>(16));
            Map<Long, Long> userQuizMap = quizDetails.stream()
                    .collect(Collectors.toMap(e -> e.getLong("user"), e -> e.getLong("id"), (n1, n2) -> n2));
            Boolean existQuiz = courseExistQuizMap.getOrDefault(key, false);
            // With a quiz: assigned users without a row get one, and rows of users who are no
            // longer assigned are deleted. Without a quiz: every quiz row of the list is deleted.
            if (existQuiz) {
                Set<Long> tmp = new HashSet<>(value);
                tmp.removeAll(userQuizMap.keySet());
                tmp.forEach(k -> {
                    DynamicObject quizDetail = BusinessDataServiceHelper.newDynamicObject("ricc_quizdetail");
                    quizDetail.set("user", k);
                    quizDetail.set("courselist", key);
                    toSaves.add(quizDetail);
                });
                tmp = new HashSet<>(userQuizMap.keySet());
                value.forEach(tmp::remove);
                toDeleteQuizIds.addAll(tmp.stream().map(e -> userQuizMap.getOrDefault(e, 0L)).collect(Collectors.toList()));
            } else {
                toDeleteQuizIds.addAll(userQuizMap.values());
            }
        });
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
        // The paper details that hang off deleted quiz rows through quizid are deleted with them.
        if (toDeleteQuizIds.size() != 0) {
            qFilter = new QFilter("id", "in", toDeleteQuizIds);
            delete("ricc_quizdetail", qFilter.toArray());

            qFilter = new QFilter("quizid", "in", toDeleteQuizIds);
            delete("ricc_paperdetail", qFilter.toArray());
        }
    }

    /**
     * 批量处理分配数据
     * @param sendUsersFun 获取待发送的用户数据
     * @param infoList 用户id或角色id数据
     * @param courseAssigns 课程包数据
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void batchDealAssign(BiFunction<DynamicObject, List<Object>, List<Long>> sendUsersFun, List<Object> infoList, DynamicObject... courseAssigns) {
        // 记录待发送的消息和加入课程包的数据
        List<MessageInfo> messageInfoList = new ArrayList<>(16);
        // For each assignment the given function returns the users newly reached; each non-empty
        // set gets a message and a JoinToCourseListTask submitted through TrainThreadUtils.
        for (DynamicObject courseAssign : courseAssigns) {
            List<Long> addUserIds = sendUsersFun.apply(courseAssign, infoList);
            if (addUserIds.size() != 0) {
                MessageInfo messageInfo = createAssignMessageInfo(courseAssign, addUserIds);
                messageInfoList.add(messageInfo);
                JoinToCourseListTask joinTask = new JoinToCourseListTask(courseAssign, addUserIds);
                TrainThreadUtils.submit(joinTask);
            }
        }
        // All messages are sent in one batch call after the loop, and the service's result is
        // logged.
        if (messageInfoList.size() != 0) {
            IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
            Map<String, Object> result = service.batchSendMessages(messageInfoList);
            log.info("TrainCourseUtils_sendMessage: " + SerializationUtils.toJsonString(result));
        }
    }

    /**
     * 加入课程包
     *
     * @param courseAssign 课程包分配记录
     * @param userIds      加入的用户id
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void joinToCourseList(DynamicObject courseAssign, List<Long> userIds) {
        // Returns quietly when the assignment has no list, the list has no remote id, or none of
        // the users has a cloud uid.
        DynamicObject courseList = courseAssign.getDynamicObject("courselist");
        if (courseList == null) {
            return;
        }
        String courseListId = courseList.getString("courselistid");
        if (StringUtils.isEmpty(courseListId)) {
            return;
        }
        Map<String, String> params = new HashMap<>(16);
        params.put("id", courseListId);
        TrainInterfaceUtils.addEnvParam(params, true, true);
        // A map of Object values, because "uid" is sent as a list rather than a single string.
        Map<String, Object> param = new HashMap<>(params);
        List<String> uIdList = KdCloudUtils.getBindingCloudUserUIds(userIds);
        if (uIdList.size() == 0) {
            return;
        }
        param.put("uid", uIdList);
        JSONObject result = TrainInterfaceUtils.doCommonPostHttp(param, "/space-checklist/join");
        if (result == null) {
            log.error("TrainCourseUtils_joinToCourseList_uid_fail: result is null");
            return;
        }
        // A failed join is only logged; the caller receives no error.
        if (checkIsInvokeFail(result)) {
            log.error("TrainCourseUtils_joinToCourseList_uid_fail: " + result.toJSONString());
        }
    }

    /**
     * 新增成员时，创建发送消息信息
     * @param courseAssign 新增的数据
     * @return 消息内容
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static MessageInfo createAssignMessageInfo(DynamicObject courseAssign, List<Long> userIds) {
        // Message telling users that a new course is available, with the assignment name filled
        // into the content and a link to the my-course form at the current domain.
        ILocaleString title = new LocaleString();
        ILocaleString message = new LocaleString();
        ILocaleString tag = new LocaleString();
        MessageInfo messageInfo = new MessageInfo();
        tag.setLocaleValue(ResManager.loadKDString("实施培训", "TrainCourseUtils_5", SYS_RICC_PLATFORM));
        messageInfo.setMessageTag(tag);
        title.setLocaleValue(ResManager.loadKDString("课程学习", "TrainCourseUtils_6", SYS_RICC_PLATFORM));
        messageInfo.setMessageTitle(title);
        message.setLocaleValue(ResManager.loadKDString("您有一门新的学习课程《%1$s》", "TrainCourseUtils_18", SYS_RICC_PLATFORM, courseAssign.getString("name")));
        messageInfo.setMessageContent(message);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderName(ResManager.loadKDString("系统发送", "TrainCourseUtils_8", SYS_RICC_PLATFORM));
        messageInfo.setSendTime(new Date());
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        messageInfo.setSource("ricc_courseassign");
        messageInfo.setNestAppid("ricc");
        String currentUrl = UrlService.getDomainContextUrl();
        messageInfo.setContentUrl(currentUrl + "/?formId=ricc_mycourse");
        return messageInfo;
    }

    /**
     * 提醒成员时，创建发送消息信息
     *
     * @param userId 被提醒的用户id
     * @return 消息内容
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static MessageInfo createNotifyMessageInfo(Long userId) {
        // Reminder message for one user, with the same tag, sender and link as the assignment
        // message.
        ILocaleString title = new LocaleString();
        ILocaleString message = new LocaleString();
        ILocaleString tag = new LocaleString();
        MessageInfo messageInfo = new MessageInfo();
        tag.setLocaleValue(ResManager.loadKDString("实施培训", "TrainCourseUtils_5", SYS_RICC_PLATFORM));
        messageInfo.setMessageTag(tag);
        title.setLocaleValue(ResManager.loadKDString("课程学习提醒", "TrainCourseUtils_9", SYS_RICC_PLATFORM));
        messageInfo.setMessageTitle(title);
        message.setLocaleValue(ResManager.loadKDString("您有课程未完成学习，请尽快完成。", "TrainCourseUtils_19", SYS_RICC_PLATFORM));
        messageInfo.setMessageContent(message);
        messageInfo.setUserIds(Collections.singletonList(userId));
        messageInfo.setSenderName(ResManager.loadKDString("系统发送", "TrainCourseUtils_8", SYS_RICC_PLATFORM));
        messageInfo.setSendTime(new Date());
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        messageInfo.setSource("ricc_learningrecord");
        messageInfo.setNestAppid("ricc");
        String currentUrl = UrlService.getDomainContextUrl();
        messageInfo.setContentUrl(currentUrl + "/?formId=ricc_mycourse");
        return messageInfo;
    }

    /**
     * 范围内添加的用户id，剔除角色用户id，剔除已加入课程包的用户
     * @param courseAssign 课程包关联记录
     * @param users 添加的用户id
     * @return 需要发送的人员id
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static List<Long> getSendUsers(DynamicObject courseAssign, List<Object> users) {
        // 过滤存在人员分配和角色分配中的用户id
        List<Long> userIds = new ArrayList<>(16);
        // Converts each picked id to Long, logging and skipping ids that cannot be converted, then
        // drops users who are already trainees or members of the assignment's roles. Example:
        // users [1, 2, 3], trainee 1 and role user 3 give [2].
        if (users == null || users.size() == 0) {
            return userIds;
        }
        // 处理人员分配信息
        DynamicObjectCollection trainees = courseAssign.getDynamicObjectCollection("trainee");
        List<Long> traineeIds = trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        for (Object user : users) {
            try {
                Long userId = (Long) ObjectConverter.convert(user, Long.class, true);
                if (userId != null) {
                    userIds.add(userId);
                }
            } catch (Exception ex) {
                log.error("TrainCourseUtils_getSendUsers", ex);
            }
        }
        userIds.removeAll(traineeIds);
        // 处理角色信息
        DynamicObjectCollection roles = courseAssign.getDynamicObjectCollection("role");
        List<Object> roleIds = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
        // Looking up role users also refreshes and persists the role cache.
        List<Long> roleUsers = getRoleUsers(roleIds, String::valueOf);
        userIds.removeAll(roleUsers);
        return userIds;
    }

    /**
     * 获取角色关联的用户id
     *
     * @param courseAssign 课程包关联数据
     * @param roleList 待分配的角色列表
     * @return 待分配的用户
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    private static List<Long> getRoleUsers(DynamicObject courseAssign, List<Object> roleList) {
        // Roles being added for the first time bring all their enabled users.
        List<Object> tmp = new ArrayList<>(roleList);
        DynamicObjectCollection roles = courseAssign.getDynamicObjectCollection("role");
        List<Object> roleIds = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
        tmp.removeAll(roleIds);
        List<Long> roleUsers = getRoleUsers(tmp, String::valueOf);
        // Leaves only the roles that the assignment already has and that were selected again.
        roleIds.retainAll(roleList);
        // 为了得到新增的人员，得优先获取上一次更新的角色与人员对应关系
        List<Long> enableUsers = getEnableUsers();
        List<String> toSaveRoles = new ArrayList<>(16);
        roleUsers.addAll(roleIds.stream().map(e -> {
            String roleId = String.valueOf(e);
            List<Long> userList = getPermUserByRoleId(roleId, enableUsers);
            Set<Long> userSet = new HashSet<>(userList);
            // For a role that was already there, only users missing from the cached mapping count
            // as new; the cache is overwritten only after this comparison. Example: cached {4, 5}
            // and current [4, 5, 6] add 6 and store {4, 5, 6}.
            Set<Long> befUserIds = getRoleUserMap().getOrDefault(roleId, new HashSet<>(16));
            if (!CollectionUtils.isEqualCollection(userSet, befUserIds)) {
                toSaveRoles.add(roleId);
                getRoleUserMap().put(roleId, userSet);
            }
            userList.removeAll(befUserIds);
            return userList;
        }).flatMap(Collection::stream).collect(Collectors.toList()));

        if (toSaveRoles.size() != 0) {
            TrainRoleUserUtils.saveRoleUserMap(toSaveRoles, getRoleUserMap());
        }
        DynamicObjectCollection trainees = courseAssign.getDynamicObjectCollection("trainee");
        List<Long> traineeIds = trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Existing trainees are dropped, so the result is exactly the users to message and join.
        roleUsers.removeAll(traineeIds);
        return roleUsers;
    }

    /**
     * 获取角色关联的有效用户
     * @param roleListIds 角色id
     * @param func 转换角色id的方法
     * @return 人员列表
     */
    public static <T> List<Long> getRoleUsers(Collection<T> roleListIds, Function<T, String> func) {
        // Also writes back every role whose cached user set changed during the lookup.
        List<String> toSaveRoles = new ArrayList<>(16);
        List<Long> roleUsers = getRoleUsers(roleListIds, func, toSaveRoles);
        if (toSaveRoles.size() != 0) {
            TrainRoleUserUtils.saveRoleUserMap(toSaveRoles, getRoleUserMap());
        }
        return roleUsers;
    }

    /**
     * 获取角色对应的人员列表
     * @param roleListIds 角色id
     * @param func 转换方法
     * @param toSaveRoles 待保存的角色
     * @return 人员列表
     */
    public static <T> List<Long> getRoleUsers(Collection<T> roleListIds, Function<T, String> func, List<String> toSaveRoles) {
        // The enabled-user list is loaded once per call and used to filter every role's users. A
        // role whose set differs from the cache is overwritten in the cache and reported through
        // toSaveRoles. The result is distinct across roles.
        List<Long> enableUsers = getEnableUsers();
        return roleListIds.stream().map(e -> {
            String roleId = func.apply(e);
            List<Long> userList = getPermUserByRoleId(roleId, enableUsers);
            Set<Long> userSet = new HashSet<>(userList);
            Set<Long> befUserIds = getRoleUserMap().getOrDefault(roleId, new HashSet<>(16));
            if (!CollectionUtils.isEqualCollection(userSet, befUserIds)) {
                toSaveRoles.add(roleId);
                getRoleUserMap().put(roleId, userSet);
            }
            return userList;
        }).flatMap(Collection::stream).distinct().collect(Collectors.toList());
    }

    // region 字符串处理

    /**
     * 获取uuid的值
     *
     * @return uuid
     */
    public static String getSimpleUuidIdString() {
        // A random UUID without hyphens, 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 获取带时间前缀的uuid的值
     *
     * @return uuid
     */
    public static String getUuidIdWithDataString() {
        // A year-to-millisecond timestamp prefix, then "_" and the 32-character uuid, so the
        // values sort by creation time.
        return DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").format(LocalDateTime.now())
                + "_" + getSimpleUuidIdString();
    }

    // endregion

    /**
     * 向操作结果添加错误信息
     *
     * @param operationResult 操作结果
     * @param dataEntity 出错的数据
     * @param content 错误内容
     * @param opName 操作名称
     * @param isSingle 是否只有单条数据
     */
    public static void addErrorInfo(OperationResult operationResult, ExtendedDataEntity dataEntity, String content, String opName, boolean isSingle) {
        if (dataEntity == null) {
            return;
        }
        // With several rows the bill number is put in front, so the user can tell which row each
        // error belongs to.
        if (!isSingle) {
            content = dataEntity.getBillNo() + "： " + content;
        }
        ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getDataEntity().getLong("id"),
                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001", opName, content, ErrorLevel.Error);
        info.setEntityKey("ricc_learningrecord");
        info.setSubRowIndex(0);
        operationResult.addErrorInfo(info);
    }

    public static JSONObject toJSONObject(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /**
     * 获取跳转到云端学习列表页面的单点登录地址
     *
     * @return 跳转地址
     */
    public static String skipLearnListPage() {
        // Builds an SSO login URL that redirects to the remote learn-list page; the redirect is
        // URL-encoded as UTF-8 so it can travel as a single query value.
        CloudTrainConfig cloudConfig = TrainConfigUtils.getCloudConfig();
        String skipCodeUrl = String.format("%s/people/center?tab=learnList&isCustomer=true", cloudConfig.getServiceHttp());
        CustomApiResult<String> cloudAuthCodeNew = CloudAccountUtils.getCloudAuthCodeNew(null);
        // Without an auth code no login URL can be built, so the code's message is thrown as a
        // business exception.
        if (!cloudAuthCodeNew.isStatus()) {
            throw new KDBizException(cloudAuthCodeNew.getMessage());
        }
        try {
            return String.format("%s/sso/login?auth_code=%s&redirect_url=%s", cloudConfig.getCloudHttp(),
                    cloudAuthCodeNew.getData(), URLEncoder.encode(skipCodeUrl, "UTF-8"));
        } catch (Exception ex) {
            log.error("TrainCourseUtils", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取课程时长的展示文本，文档类课程展示页数，视频类课程展示时长
     *
     * @param type 课程类型
     * @param time 时长（秒）或页数
     * @return 展示文本
     */
    public static String getCourseTime(String type, String time) {
        // An empty time counts as 0. Document and courseware types show pages, customization shows
        // nothing, and any other type is taken as seconds rounded up to whole minutes. Example:
        // 3661 s gives 61 + 1 = 62 minutes, shown as 1 hour 2 minutes; 59 s gives 1 minute.
        if (StringUtils.isEmpty(time)) {
            time = "0";
        }
        if (!"document".equals(type) && !"courseware".equals(type)) {
            if ("customization".equals(type)) {
                return "";
            }
            long second = Long.parseLong(time);
            // 不足一分钟的按一分钟计算
            long minutes = second / 60L + (second % 60L == 0L ? 0 : 1);
            long hours = minutes / 60L;
            if (hours == 0L) {
                return ResManager.loadKDString("%1$s分钟", "TrainCourseUtils_12", SYS_RICC_PLATFORM, minutes);
            }
            minutes %= 60L;
            return ResManager.loadKDString("%1$s小时%2$s分钟", "TrainCourseUtils_20", SYS_RICC_PLATFORM, hours, minutes);
        }
        return ResManager.loadKDString("%1$s页", "TrainCourseUtils_11", SYS_RICC_PLATFORM, time);
    }

    /**
     * 是否为自定义课程（没有视频id）
     */
    public static boolean isCustomizationCourse(DynamicObject course) {
        // A null course is not a custom one; otherwise an empty videoid marks it as custom.
        if (course == null) {
            return false;
        }
        String videoId = course.getString("videoid");
        return StringUtils.isEmpty(videoId);
    }

    public static void updateCustomCourseStatus(Long courseId, Long userId) {
        updateCourseStatus(courseId, userId, "complete");
    }

    /**
     * 更新用户的课程学习状态
     *
     * @param courseId 课程id
     * @param userId 用户id
     * @param status 学习状态
     */
    public static void updateCourseStatus(Long courseId, Long userId, String status) {
        // Changes only an existing learning row for this user and course. lastlearntime is always
        // set to now, while completetime is set only the first time the status becomes "complete"
        // and is never cleared.
        QFilter qFilter = new QFilter("course", "=", courseId);
        qFilter.and("user", "=", userId);
        DynamicObject courseRecord = BusinessDataServiceHelper.loadSingle("ricc_learningdetail", qFilter.toArray());
        if (courseRecord == null) {
            return;
        }
        courseRecord.set("status", status);
        Date now = TimeServiceHelper.now();
        courseRecord.set("lastlearntime", now);
        Date completeTime = courseRecord.getDate("completetime");
        if (completeTime == null && "complete".equals(status)) {
            courseRecord.set("completetime", now);
        }
        SaveServiceHelper.save(new DynamicObject[]{courseRecord});
    }

    /**
     * 获取当前用户被分配的课程包id（直接分配或通过角色分配）
     *
     * @return 课程包id
     */
    public static List<Long> getOwnCourseLists() {
        // A user's list counts if the user is a trainee of the assignment or holds one of its
        // roles; role ids are compared as strings.
        long userId = UserServiceHelper.getCurrentUserId();
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        Map<Object, DynamicObject> assigns = BusinessDataServiceHelper.loadFromCache("ricc_courseassign", "courselist, trainee, role", null);
        return assigns.values().stream().filter(e -> {
            DynamicObjectCollection trainees = e.getDynamicObjectCollection("trainee");
            // Compares a primitive long with the trainee's id, so the comparison is by value.
            if (trainees.stream().anyMatch(k -> k.getLong("fbasedataid_id") == userId)) {
                return true;
            }
            DynamicObjectCollection roles = e.getDynamicObjectCollection("role");
            return roles.stream().anyMatch(k -> roleIds.contains(k.getString("fbasedataid_id")));
        }).map(e -> {
            DynamicObject courseList = e.getDynamicObject("courselist");
            return courseList.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * 获取社区版的学习记录，更新当前用户的学成录
     *
     * @param courseListIds 课程包id
     */
    public static void updateCommunityLearnRecords(List<Long> courseListIds) {
        // One "from" time, the earliest stored for these lists, is used for every list; each
        // list's records are fetched and merged by item id, with the later one kept.
        String curKdCloudUId = KdCloudUtils.getCurKdCloudUId();
        QFilter qFilter = new QFilter("id", "in", courseListIds);
        DynamicObjectCollection courseLists = QueryServiceHelper.query("ricc_courselist", "id, courselistid", qFilter.toArray());
        List<Long> successCourseList = new ArrayList<>(16);
        Date date = TimeServiceHelper.now();
        String invokeTime = getInvokeTime(courseListIds, curKdCloudUId, "learn");
        Map<String, LearningRecord> learningRecordMap = courseLists.stream()
                .map(e -> getCloudLearnRecords(e, curKdCloudUId, invokeTime, successCourseList))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(LearningRecord::getItemId, e -> e, (oldValue, newValue) -> newValue));
        // Invoke times move forward only for lists that were fully fetched.
        updateInvokeTimes(successCourseList, curKdCloudUId, date, "learn");
        long userId = UserServiceHelper.getCurrentUserId();
        qFilter = new QFilter("user", "=", userId);
        qFilter.and("course.courseid", "in", learningRecordMap.keySet());
        DynamicObject[] learningDetails = BusinessDataServiceHelper.load("ricc_learningdetail",
                "user, course, status, completetime, lastlearntime", qFilter.toArray());
        if (learningDetails != null && learningDetails.length != 0) {
            List<DynamicObject> toSaves = Arrays.stream(learningDetails).peek(e -> {
                DynamicObject course = e.getDynamicObject("course");
                LearningRecord learningRecord = learningRecordMap.get(course.getString("courseid"));
                // Remote status 1 means complete and anything else means learning; a 0 timestamp
                // clears the matching date.
                e.set("status", learningRecord.getStatus() == 1 ? "complete" : "learning");
                e.set("completetime", learningRecord.getFinishedAt() == 0L ? null : new Date(learningRecord.getFinishedAt()));
                e.set("lastlearntime", learningRecord.getLastVisitAt() == 0L ? null : new Date(learningRecord.getLastVisitAt()));
            }).collect(Collectors.toList());
            if (toSaves.size() != 0) {
                SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 获取前端展示的课程数据
     *
     * @param courseListIds 课程包id
     * @return 我的课程数据
     */
    public static MyCourse getCourseFrontData(List<Long> courseListIds) {
        MyCourse myCourse = new MyCourse();
        myCourse.setViewEvent("viewCourse");
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qf = new QFilter("courselist", "in", courseListIds);
        qf.and("user", "=", userId);
        // Best paper result per list for the current user, or "-1" when the list has no best paper
        // yet.
        Map<Object, DynamicObject> quizDetailMap = BusinessDataServiceHelper.loadFromCache("ricc_quizdetail", "courselist, bestpaper.result", qf.toArray());
        // 课程包对应的最优测验结果，没有测验记录时为-1
        Map<Long, String> quizResultMap = quizDetailMap.values().stream()
                .collect(Collectors.toMap(e -> e.getLong("courselist_id"), e -> {
                    DynamicObject bestPaper = e.getDynamicObject("bestpaper");
                    return bestPaper == null ? "-1" : bestPaper.getString("result");
                }, (n1, n2) -> n2));
        Map<Object, DynamicObject> courseListMap = BusinessDataServiceHelper.loadFromCache(courseListIds.toArray(), "ricc_courselist");
        QFilter qFilter = new QFilter("course.courselist", "in", courseListIds);
        qFilter.and("user", "=", userId);
        DynamicObject[] learningRecordList = BusinessDataServiceHelper.load("ricc_learningdetail", "course, status", qFilter.toArray());
        // 按课程包归组学习记录，组装课程包和课程的展示数据
        myCourse.setCourseList(Arrays.stream(learningRecordList).collect(Collectors.groupingBy(e -> {
            DynamicObject course = e.getDynamicObject("course");
            DynamicObject courseList = course.getDynamicObject("courselist");
            return courseList.getLong("id");
        })).entrySet().stream().map(e -> {
            CourseList courseList = new CourseList();
            // A mutable holder, because the completed count is increased inside the lambda below.
            AtomicReference<Integer> processCurrent = new AtomicReference<>(0);
            List<Course> courses = e.getValue().stream().map(k -> {
                DynamicObject courseInfo = k.getDynamicObject("course");
                DynamicObject list = courseInfo.getDynamicObject("courselist");
                long courseListId = list.getLong("id");
                DynamicObject obj = courseListMap.get(courseListId);
                if (obj != null) {
                    courseList.setClassName(obj.getString("name"));
                }
                Course course = new Course();
                course.setClassId(courseInfo.getString("courseid"));
                course.setCourseId(courseInfo.getString("videoid"));
                String type = courseInfo.getString("type");
                if (isCustomizationCourse(courseInfo)) {
                    type = "customization";
                }
                course.setType(type);
                course.setTime(getCourseTime(type, courseInfo.getString("time")));
                course.setName(courseInfo.getString("name"));
                course.setStatus("complete".equals(k.getString("status")) ? 1 : 0);
                if (1 == course.getStatus()) {
                    processCurrent.set(processCurrent.get() + 1);
                }
                return course;
            }).sorted(Comparator.comparingLong(k -> Long.parseLong(k.getClassId()))).collect(Collectors.toList());
            DynamicObject courseListDyn = courseListMap.get(e.getKey());
            if (courseListDyn != null) {
                courseList.setCourseListId(courseListDyn.getString("courselistid"));
            } else {
                courseList.setCourseListId("0");
            }
            courseList.setClassDetailList(courses);
            courseList.setProcessCurrent(processCurrent.get());
            courseList.setProcessTotal(courses.size());
            // The list counts as studied when every shown course is complete.
            courseList.setStudyOk(processCurrent.get() == courses.size());
            boolean existQuiz = courseListDyn != null && courseListDyn.getBoolean("existquiz");
            courseList.setExistQuiz(existQuiz);
            if (existQuiz) {
                courseList.setQuizId(courseListDyn.getString("quizid"));
                BigDecimal quizQualification = courseListDyn.getBigDecimal("quizqualification");
                // The pass mark is cut to 2 decimals without rounding, so 59.999 is shown as
                // 59.99.
                BigDecimal bigDecimal = quizQualification.setScale(2, RoundingMode.DOWN);
                courseList.setQuizQualification(bigDecimal.doubleValue());
                String result = quizResultMap.getOrDefault(e.getKey(), "-1");
                // The quiz status is the best paper result as a number, or -1 when there is no
                // best paper.
                courseList.setQuizStatus(Integer.parseInt(result));
            }
            return courseList;
        }).collect(Collectors.toList()));
        myCourse.setMethod("refresh");
        return myCourse;
    }

    /**
     * 根据课程，获取调起课程播放的取值
     *
     * @param course 课程
     * @return 调起课程播放的取值
     */
    public static CustomApiResult<ViewCourse> getViewCourse(DynamicObject course) {
        // Builds the player settings for one course: auth code, video id, runtime, list remote id
        // and course id, with mode 1 (getViewQuiz uses mode 2).
        if (course == null) {
            return CustomApiResult.fail("1001", ResManager.loadKDString("课程信息获取失败，请稍后重试。", "TrainCourseUtils_14", SYS_RICC_PLATFORM));
        }
        CustomApiResult<String> result = CloudAccountUtils.getCloudAuthCodeNew();
        if (!result.isStatus()) {
            log.error("TrainCourseUtils_getAuthCode_error: " + SerializationUtils.toJsonString(result));
            return CustomApiResult.fail("1002", ResManager.loadKDString("获取AuthCode失败，请稍后重试。", "TrainCourseUtils_15", SYS_RICC_PLATFORM));
        }
        ViewCourse viewCourse = new ViewCourse();
        viewCourse.setAuthCode(result.getData());
        viewCourse.setCourseId(course.getString("videoid"));
        viewCourse.setShowTitle(true);
        viewCourse.setSource(ResManager.loadKDString("金蝶云星瀚", "TrainCourseUtils_21", SYS_RICC_PLATFORM));
        CloudTrainConfig cloudConfig = TrainConfigUtils.getCloudConfig();
        viewCourse.setRuntime(cloudConfig.getRuntime());
        DynamicObject courseList = course.getDynamicObject("courselist");
        viewCourse.setResourceId(courseList.getString("courselistid"));
        viewCourse.setResourceType("LearningChecklist");
        viewCourse.setClassId(course.getString("courseid"));
        viewCourse.setIsMode(1);
        return CustomApiResult.success(viewCourse);
    }

    /**
     * 刷新角色与人员的对应关系，角色人员有变化时同步更新相关课程包的学成录和测验记录
     */
    public static void updateRoleUserMap() {
        // Indexes the assignments by each role they hold, then compares every role's current
        // enabled users with the cached mapping.
        Map<Object, DynamicObject> assigns = BusinessDataServiceHelper.loadFromCache("ricc_courseassign", null);
        List<DynamicObject> toUpdateAssigns = new ArrayList<>(16);
        List<String> toSaveRoles = new ArrayList<>(16);
        Map<String, List<DynamicObject>> roleAssignMap = new HashMap<>(16);
        assigns.values().forEach(assign -> {
            DynamicObjectCollection roles = assign.getDynamicObjectCollection("role");
            roles.forEach(role -> {
                List<DynamicObject> roleAssigns = roleAssignMap.computeIfAbsent(role.getString("fbasedataid_id"), k -> new ArrayList<>());
                roleAssigns.add(assign);
            });
        });
        List<Long> enableUsers = getEnableUsers();
        roleAssignMap.forEach((roleId, assignList) -> {
            List<Long> userIds = getPermUserByRoleId(roleId, enableUsers);
            Set<Long> userSet = new HashSet<>(userIds);
            Set<Long> beforeUserIds = getRoleUserMap().getOrDefault(roleId, new HashSet<>(16));
            // Only roles whose enabled users changed trigger a refresh of their assignments. An
            // assignment reached through two changed roles is added only once.
            if (!CollectionUtils.isEqualCollection(userSet, beforeUserIds)) {
                toSaveRoles.add(roleId);
                // The check is by identity, so an assignment reached through several changed roles
                // is reconciled only once.
                assignList.stream().filter(a -> toUpdateAssigns.stream().noneMatch(t -> t == a)).forEach(toUpdateAssigns::add);
                getRoleUserMap().put(roleId, userSet);
            }
        });
        if (toSaveRoles.size() != 0) {
            TrainRoleUserUtils.saveRoleUserMap(toSaveRoles, getRoleUserMap());
        }
        if (toUpdateAssigns.size() != 0) {
            // Only assignments whose roles changed are reconciled, with role users messaged.
            updateCourseQuizDetail(toUpdateAssigns.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取角色对应用户的数据，首次使用时加载
     */
    public static Map<String, Set<Long>> getRoleUserMap() {
        // Double-checked locking on a volatile field: the map is loaded once per class, and later
        // updates change it in place through put.
        if (roleUserMap == null) {
            synchronized (TrainCourseUtils.class) {
                if (roleUserMap == null) {
                    roleUserMap = TrainRoleUserUtils.getRoleUserMap();
                }
            }
        }
        return roleUserMap;
    }

    // region 动态表单数据处理

    /**
     * 分批删除数据，每批5000条，直到全部删除
     * @param entityName 实体标识
     * @param qFilters 过滤条件
     */
    public static void delete(String entityName, QFilter[] qFilters) {
        // Deletes in batches of 5000 while a batch removes exactly 5000 rows. Example: 12000 rows
        // take 5000, 5000 and 2000, then stop; exactly 10000 take a third call that deletes 0.
        int each = 5000;
        int sum = each;
        while (sum == each) {
            sum = DeleteServiceHelper.delete(entityName, qFilters, each);
        }
    }

    /**
     * 根据角色工具类获取角色对应人员
     * @param roleId 角色id
     * @param userIds 有效用户id
     * @return 角色对应用户id
     */
    public static List<Long> getPermUserByRoleId(String roleId, List<Long> userIds) {
        // The role's users are trimmed in place to the given enabled users.
        List<Long> userList = PermissionServiceHelper.getUsersByRoleID(roleId);
        // 只保留有效用户
        userList.retainAll(userIds);
        return userList;
    }

    /**
     * 获取有效用户
     * @return 有效用户ID列表
     */
    public static List<Long> getEnableUsers() {
        // Enabled users are those enabled and not forbidden, outside the fixed excluded ids, of
        // user-type category "1", with a non-part-time entry or no department number.
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("isforbidden", "=", "0"));
        qFilters.add(new QFilter("id", "not in", Arrays.asList(1L, 2L, 10L, 3L)));
        qFilters.add(new QFilter("usertypes.fbasedataid.category", "=", "1"));
        qFilters.add(new QFilter("entryentity.ispartjob", "=", "0")
                .or(QFilter.emptyOrNotExists("entryentity.dpt.number")));
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id", qFilters.toArray(new QFilter[0]));
        return users.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    // endregion

    /**
     * 获取社区版的测验记录
     *
     * @param courseListIds 课程包id
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void updateCommunityQuizRecords(List<Long> courseListIds) {
        // Fetches the current user's quiz records, upserts a paper row per paper id, picks the
        // best paper per list, and saves everything before advancing the "quiz" invoke times.
        String uid = KdCloudUtils.getCurKdCloudUId();
        Date date = new Date();
        List<Long> successCourseList = new ArrayList<>(16);
        List<QuizRecord> quizRecords = getQuizRecords(courseListIds, successCourseList, uid);
        // 将测验记录按照课程包归组
        Map<Long, List<QuizRecord>> quizRecordMap = quizRecords.stream().collect(Collectors.groupingBy(QuizRecord::getCourseListId));
        List<DynamicObject> toSaveQuizList = new ArrayList<>(16);
        long curUser = UserServiceHelper.getCurrentUserId();
        // Only lists that returned records are loaded, since successCourseList is filled per
        // returned record.
        QFilter qFilter = new QFilter("courselist", "in", successCourseList);
        qFilter.and("user", "=", curUser);
        // 按课程包和当前用户加载测验记录
        DynamicObject[] quizDetails = BusinessDataServiceHelper.load("ricc_quizdetail", "id, bestpaper, courselist", qFilter.toArray());
        List<Long> quizIds = new ArrayList<>(16);
        Map<Long, Long> courseListQuizIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> quizDetailMap = Arrays.stream(quizDetails).peek(e -> {
            quizIds.add(e.getLong("id"));
            courseListQuizIdMap.put(e.getLong("courselist.id"), e.getLong("id"));
        }).collect(Collectors.toMap(e -> e.getLong("courselist.id"), e -> e, (n1, n2) -> n2));
        qFilter = new QFilter("quizid", "in", quizIds);
        // 将已有的试卷记录，按照测验记录和试卷id归组
        DynamicObject[] paperDetails = BusinessDataServiceHelper.load("ricc_paperdetail",
                "id, paperid, score, result, quiztime, quizid", qFilter.toArray());
        Map<Long, Map<String, DynamicObject>> quizPaperScoreMap = new HashMap<>(16);
        for (DynamicObject paperDetail : paperDetails) {
            Map<String, DynamicObject> paperScoreMap = quizPaperScoreMap.computeIfAbsent(paperDetail.getLong("quizid"), k -> new HashMap<>(16));
            paperScoreMap.put(paperDetail.getString("paperid"), paperDetail);
        }
        // 存储待更新和待插入的测验记录
        List<DynamicObject> toSavePaperList = new ArrayList<>(16);
        List<DynamicObject> toNewPaperList = new ArrayList<>(16);
        for (Map.Entry<Long, List<QuizRecord>> entry : quizRecordMap.entrySet()) {
            Long courseListId = entry.getKey();
            // 如果原始的测验记录不存在，应该新增一条数据
            DynamicObject quizDetail = quizDetailMap.get(courseListId);
            if (quizDetail == null) {
                quizDetail = BusinessDataServiceHelper.newDynamicObject("ricc_quizdetail");
                // The id is generated up front so that new paper rows can refer to this quiz row
                // before it is saved.
                quizDetail.set("id", DBServiceHelper.genGlobalLongId());
                quizDetail.set("user", curUser);
                quizDetail.set("courselist", courseListId);
            }
            // 再判断该测验记录下的是否有该试卷id数据，有的话更新，没有应该插入数据
            Long quizId = courseListQuizIdMap.getOrDefault(courseListId, 0L);
            Map<String, DynamicObject> paperScoreMap = quizPaperScoreMap.getOrDefault(quizId, new HashMap<>(16));
            List<QuizRecord> quizRecordList = entry.getValue();
            if (quizRecordList.size() == 0) {
                quizDetail.set("bestpaper", 0L);
            } else {
                // 循环更新或插入试卷数据和检查表测验记录数据
                DynamicObject finalQuizDetail = quizDetail;
                quizRecordList.forEach(e -> {
                    DynamicObject paperDetail = paperScoreMap.get(e.getPaperId());
                    if (paperDetail == null) {
                        paperDetail = BusinessDataServiceHelper.newDynamicObject("ricc_paperdetail");
                        paperDetail.set("id", DBServiceHelper.genGlobalLongId());
                        paperDetail.set("quizid", finalQuizDetail.getLong("id"));
                        paperDetail.set("paperid", e.getPaperId());
                        // New papers go into the same map as the loaded ones, so the best-paper
                        // choice below compares both.
                        paperScoreMap.put(e.getPaperId(), paperDetail);
                        toNewPaperList.add(paperDetail);
                    } else {
                        toSavePaperList.add(paperDetail);
                    }
                    paperDetail.set("score", e.getScore());
                    paperDetail.set("result", String.valueOf(e.getResult()));
                    paperDetail.set("quiztime", e.getQuizTime());
                });
                // 试卷数据按照是否通过和分数排序，取优选的数据，设置为最优记录
                List<DynamicObject> sortedQuizRecordList = paperScoreMap.values().stream().sorted((o1, o2) -> {
                    if (o1.getString("result").equals(o2.getString("result"))) {
                        if (o1.getInt("score") == o2.getInt("score")) {
                            return o1.getDate("quiztime").compareTo(o2.getDate("quiztime"));
                        }
                        return o1.getInt("score") - o2.getInt("score");
                    }
                    int result1 = Integer.parseInt(o1.getString("result"));
                    int result2 = Integer.parseInt(o2.getString("result"));
                    return result1 - result2;
                }).collect(Collectors.toList());
                quizDetail.set("bestpaper", sortedQuizRecordList.get(sortedQuizRecordList.size() - 1).getLong("id"));
            }
            toSaveQuizList.add(quizDetail);
        }
        // Papers are saved before the quiz rows, whose bestpaper points at them.
        if (toSavePaperList.size() != 0) {
            SaveServiceHelper.save(toSavePaperList.toArray(new DynamicObject[0]));
        }
        if (toNewPaperList.size() != 0) {
            SaveServiceHelper.save(toNewPaperList.toArray(new DynamicObject[0]));
        }
        if (toSaveQuizList.size() != 0) {
            SaveServiceHelper.save(toSaveQuizList.toArray(new DynamicObject[0]));
        }
        if (successCourseList.size() != 0) {
            // 更新调用时间
            updateInvokeTimes(successCourseList, uid, date, "quiz");
        }
    }

    /**
     * 获取调用云端接口的测验记录
     *
     * @param courseListIds 课程包id
     * @param successIds 成功的课程参数id
     * @param uid 用户编码
     * @return 测验记录
     */
    private static List<QuizRecord> getQuizRecords(List<Long> courseListIds, List<Long> successIds, String uid) {
        // One request covers all the lists, sending their remote ids joined by commas and the
        // earliest stored "quiz" time.
        Map<String, String> param = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", courseListIds);
        DynamicObjectCollection courseLists = QueryServiceHelper.query("ricc_courselist", "id, courselistid", qFilter.toArray());
        Map<String, Long> courselistMap = courseLists.stream().collect(Collectors.toMap(e -> e.getString("courselistid"), e -> e.getLong("id"), (n1, n2) -> n2));
        param.put("uid", uid);
        param.put("ids", String.join(",", courselistMap.keySet()));
        String invokeTime = getInvokeTime(courseListIds, uid, "quiz");
        if (StringUtils.isNotEmpty(invokeTime)) {
            param.put("from", invokeTime);
        }
        TrainInterfaceUtils.addEnvParam(param, true, true);
        JSONObject jsonObject = TrainInterfaceUtils.doGetHttp(param, "/space-checklist/quiz-records");
        // A failed call returns no records and marks no list as successful, so no invoke time
        // moves forward.
        if (checkIsInvokeFail(jsonObject)) {
            log.error("TrainCourseUtils_getCloudQuizRecords" + (jsonObject == null ? "" : jsonObject.getString("message")));
            return new ArrayList<>(16);
        }
        log.info("TrainCourseUtils_getCloudQuizRecords" + jsonObject.toJSONString());
        List<QuizRecord> quizRecords = new ArrayList<>(16);
        JSONArray dataList = jsonObject.getJSONArray("data");
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject dataMap = dataList.getJSONObject(i);
            QuizRecord quizRecord = new QuizRecord();
            Long courseListId = courselistMap.get(dataMap.getString("id"));
            if (courseListId != null) {
                // A list is marked successful only when at least one record came back for it.
                if (!successIds.contains(courseListId)) {
                    successIds.add(courseListId);
                }
                quizRecord.setCourseListId(courseListId);
                quizRecord.setPaperId(dataMap.getString("answerId"));
                // A missing score counts as 0 and a missing pass flag as -1, which ranks below
                // both fail (0) and pass (1) when the best paper is chosen.
                quizRecord.setScore(dataMap.getInteger("scores") == null ? 0 : dataMap.getInteger("scores"));
                quizRecord.setResult(dataMap.getInteger("pass") == null ? -1 : dataMap.getInteger("pass"));
                Object quizTime = dataMap.get("createdAt");
                if (quizTime != null) {
                    quizRecord.setQuizTime(new Date(dataMap.getLong("createdAt")));
                }
                quizRecords.add(quizRecord);
            }
        }
        return quizRecords;
    }

    /**
     * 根据测验列表id，获取调起检查项测验的取值
     *
     * @param quizId 测验列表id
     * @return 调起检查项测验的取值
     */
    public static CustomApiResult<ViewQuiz> getViewQuiz(String quizId) {
        // Finds the list that owns this quiz and builds the quiz player settings with mode 2 and
        // the list's remote id.
        QFilter qFilter = new QFilter("quizid", "=", quizId);
        DynamicObject courseList = QueryServiceHelper.queryOne("ricc_courselist", "courselistid", qFilter.toArray());
        if (courseList == null) {
            return CustomApiResult.fail("1001", ResManager.loadKDString("测验信息获取失败，请稍后重试。", "TrainCourseUtils_17", SYS_RICC_PLATFORM));
        }
        CustomApiResult<String> result = CloudAccountUtils.getCloudAuthCodeNew();
        if (!result.isStatus()) {
            log.error("TrainCourseUtils_getAuthCode_error: " + SerializationUtils.toJsonString(result));
            return CustomApiResult.fail("1002", ResManager.loadKDString("获取AuthCode失败，请稍后重试。", "TrainCourseUtils_15", SYS_RICC_PLATFORM));
        }
        ViewQuiz viewQuiz = new ViewQuiz();
        viewQuiz.setAuthCode(result.getData());
        viewQuiz.setShowTitle(true);
        viewQuiz.setSource(ResManager.loadKDString("金蝶云星瀚", "TrainCourseUtils_21", SYS_RICC_PLATFORM));
        CloudTrainConfig cloudConfig = TrainConfigUtils.getCloudConfig();
        viewQuiz.setRuntime(cloudConfig.getRuntime());
        viewQuiz.setQuizId(quizId);
        viewQuiz.setIsMode(2);
        viewQuiz.setResourceId(courseList.getString("courselistid"));
        viewQuiz.setResourceType("LearningChecklist");
        return CustomApiResult.success(viewQuiz);
    }

    /**
     * 更新测验状态
     *
     * @param eventArgs 回调传递的参数
     */
    @SuppressWarnings({"rawtypes", "unchecked", "serial"})
    public static void updateQuizStatus(String eventArgs) {
        // The event carries the quiz id and, when an answer has been stored, its answer id;
        // without a quiz id nothing happens.
        JSONObject args = JSONObject.parseObject(eventArgs);
        String quizId = args.getString("id");
        if (StringUtils.isEmpty(quizId)) {
            return;
        }
        String answerId = args.getString("answerId");
        // 如果没有答案id，延迟3秒后再获取测验记录，然后更新对应课程包的测验记录
        if (StringUtils.isEmpty(answerId)) {
            log.info("MyCoursePlugin_empty_answer");
            QFilter qFilter = new QFilter("quizid", "=", quizId);
            DynamicObject courseList = QueryServiceHelper.queryOne("ricc_courselist", "id", qFilter.toArray());
            if (courseList == null) {
                return;
            }
            TrainThreadUtils.submit(() -> {
                try {
                    Thread.sleep(3000);
                    updateCommunityQuizRecords(Collections.singletonList(courseList.getLong("id")));
                } catch (Exception ex) {
                    log.error("MyCoursePlugin_updateQuiz_error", ex);
                }
            });
        } else {
            // 从云端获取测验记录，更新对应课程包的测验记录
            QFilter qFilter = new QFilter("quizid", "=", quizId);
            DynamicObject courseList = QueryServiceHelper.queryOne("ricc_courselist", "id", qFilter.toArray());
            if (courseList == null) {
                return;
            }
            // The refresh runs right away, but only if the current user already has a quiz row on
            // the list.
            qFilter = new QFilter("courselist", "=", courseList.getLong("id"));
            qFilter.and("user", "=", UserServiceHelper.getCurrentUserId());
            DynamicObject quizDetail = BusinessDataServiceHelper.loadSingle("ricc_quizdetail", qFilter.toArray());
            if (quizDetail == null) {
                return;
            }
            updateCommunityQuizRecords(Collections.singletonList(courseList.getLong("id")));
        }
    }

    /**
     * 发送学习提醒消息
     *
     * @param view 当前界面
     * @param selectRows 选中的数据
     */
    public static void notifyTrainees(IFormView view, List<DynamicObject> selectRows) {
        // Each selected row gets a reminder unless it has no learning or unstarted courses and its
        // quiz pass rate is either missing or exactly 1; compareTo makes 1.00 equal to 1.
        try (TXHandle tx = TX.requiresNew("notifyTrainee")) {
            try {
                OperationResult result = new OperationResult();
                result.setBillCount(selectRows.size());
                List<MessageInfo> messageInfos = new ArrayList<>(16);
                for (int i = 0; i < selectRows.size(); i++) {
                    DynamicObject selectRow = selectRows.get(i);
                    int learning = selectRow.getInt("learning");
                    int unStart = selectRow.getInt("unstart");
                    BigDecimal completeRate = selectRow.getBigDecimal("quizpassrate");
                    ExtendedDataEntity dataEntity = new ExtendedDataEntity(selectRow, i, i);
                    // The member's name is used as the bill number, so error messages point at the
                    // right row.
                    dataEntity.setBillNo(selectRow.getDynamicObject("name").getString("name"));
                    if (learning == 0 && unStart == 0 && (completeRate == null || completeRate.compareTo(BigDecimal.ONE) == 0)) {
                        addErrorInfo(result, dataEntity, ResManager.loadKDString("成员所有课程均为已完成，无需提醒。", "TrainCourseUtils_22", SYS_RICC_PLATFORM),
                                ResManager.loadKDString("学习提醒", "TrainCourseUtils_23", SYS_RICC_PLATFORM), selectRows.size() == 1);
                    } else {
                        messageInfos.add(createNotifyMessageInfo(selectRow.getLong("name_id")));
                        result.getSuccessPkIds().add(selectRow.getLong("name_id"));
                    }
                }
                // All reminders are sent in one batch.
                if (messageInfos.size() != 0) {
                    IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
                    service.batchSendMessages(messageInfos);
                }
                // If every row succeeded a success toast is shown; otherwise the result dialog
                // lists the members who needed no reminder.
                if (result.isSuccess()) {
                    result.setMessage(ResManager.loadKDString("提醒成功。", "TrainCourseUtils_24", SYS_RICC_PLATFORM));
                    view.showSuccessNotification(result.getMessage());
                } else {
                    view.showOperationResult(result);
                }
            } catch (Exception ex) {
                // A failure rolls back, is logged, and is shown to the user as an error
                // notification.
                tx.markRollback();
                log.error("LearningRecordEntryPlugin_notifyTrainee", ex);
                view.showErrorNotification(ex.getMessage());
            }
        }
    }
}
