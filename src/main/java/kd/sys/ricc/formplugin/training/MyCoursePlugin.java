/*
 * Backs a "my courses" training page. Creating the form runs the "loadPageData" action through
 * invokeCloudCheck; that action starts a background learning-record update, waits up to five
 * seconds for it, and then pushes course data to the front end. Front-end custom events are
 * dispatched on the first underscore-separated token of their name, to open a course or quiz or to
 * record course or quiz status. Every page refresh builds its payload through getMyCourse. A
 * page-cache flag, set when a CloudBinding child form fails, stops the background refresh that
 * closing the form would otherwise start.
 */
package kd.sys.ricc.formplugin.training;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainCourseUtils;
import kd.sys.ricc.business.training.TrainThreadUtils;
import kd.sys.ricc.business.training.task.LearnQuizRecordUpdateTask;
import kd.sys.ricc.common.entity.MyCourse;
import kd.sys.ricc.common.entity.ViewCourse;
import kd.sys.ricc.common.entity.ViewQuiz;

public class MyCoursePlugin extends AbstractFormPlugin implements TrainCommonMethod {
    private static final Log log = LogFactory.getLog(MyCoursePlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 更新用户角色映射
        TrainCourseUtils.updateRoleUserMap();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The action name passed here must match the key registered in getExecMap; renaming one
        // without the other breaks the lookup.
        invokeCloudCheck(this, "loadPageData");
    }

    @Override
    public Map<String, Supplier<String>> getExecMap() {
        Map<String, Supplier<String>> execMap = new HashMap<>(16);
        execMap.put("loadPageData", this::updateAndLoadPageData);
        return execMap;
    }

    /**
     * 更新学习记录,初始化数据.
     *
     * @return String
     */
    private String updateAndLoadPageData() {
        List<Long> courseListIds = TrainCourseUtils.getOwnCourseLists();
        // 更新考试记录数据并加载数据
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The wait below ends early only when this task counts the latch down; the task also gets
        // the course list ids already fetched and 0L.
        LearnQuizRecordUpdateTask learnQuizRecordUpdateTask = new LearnQuizRecordUpdateTask(courseListIds,0L, countDownLatch);
        TrainThreadUtils.submit(learnQuizRecordUpdateTask);
        // CountDownLatch.await returns true when the count reached zero in time and false after
        // the five seconds pass, so this flag holds true when the task finished. It starts as true
        // so a wait that throws is logged as an init error only, not also as a timeout.
        boolean isTimeOut = true;
        try {
            // 最多等待5s更新结果，超时则直接加载界面
            isTimeOut = countDownLatch.await(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            log.error("learnRecordUpdateTask_init_error", ex);
        }
        // 加载前端数据
        loadPageData(() -> courseListIds);
        // By this point the page has been loaded with the ids read before the task, whether or not
        // the update finished; a timeout is only logged.
        if (!isTimeOut) {
            log.error("learnRecordUpdateTask_init_timeOut");
        }
        return null;
    }

    /**
     * 加载课程数据
     */
    private void loadPageData() {
        // Re-reads the user's course list ids on every call, unlike the startup path, which reuses
        // the ids it already holds.
        loadPageData(TrainCourseUtils::getOwnCourseLists);
    }

    /**
     * 前端课程数据
     *
     * @param courseListIds 课程列表ids
     */
    private void loadPageData(Supplier<List<Long>> courseListIds) {
        // 加载前端数据
        updateFrontData("course", getMyCourse(courseListIds));
    }

    /**
     * 自定义回调
     *
     * @param e CustomEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Only the first segment is compared, so "viewCourse_42" and "viewCourse" both open a
        // course. A name without an underscore gives a one-element array, and unmatched names are
        // ignored.
        String[] split = eventName.split("_");
        if ("viewCourse".equals(split[0])) {
            viewCourse(eventArgs);
        } else if ("updateCourseStatus".equals(split[0])) {
            log.info("updateCourseStatus_eventArgs---更新课程状态" + eventArgs);
            updateCourseStatus(eventArgs);
        } else if ("viewQuiz".equals(split[0])) {
            viewQuiz(eventArgs);
        } else if ("updateQuizStatus".equals(split[0])) {
            log.info("updateQuizStatus_eventArgs---更新考试状态" + eventArgs);
            updateQuizStatus(eventArgs);
        }
    }

    /**
     * 查看课程
     *
     * @param eventArgs 课程ID
     */
    private void viewCourse(String eventArgs) {
        JSONObject args = JSONObject.parseObject(eventArgs);
        String classId = args.getString("classId");
        QFilter qFilter = new QFilter("courseid", "=", classId);
        DynamicObject course = BusinessDataServiceHelper.loadSingle("ricc_course", qFilter.toArray());
        // A customization course opens its own URL, records the status for the current user, and
        // reloads the list. Any other course asks for viewer data: on failure the message is shown
        // and nothing reloads; on success the rebuilt list is sent with method "viewParam" and
        // that data attached.
        if (TrainCourseUtils.isCustomizationCourse(course)) {
            //自定义课程
            String url = course.getString("url");
            getView().openUrl(url);
            TrainCourseUtils.updateCustomCourseStatus(course.getLong("id"), UserServiceHelper.getCurrentUserId());
            loadPageData();
        } else {
            // 查看课程
            CustomApiResult<ViewCourse> result = TrainCourseUtils.getViewCourse(course);
            if (!result.isStatus()) {
                getView().showErrorNotification(result.getMessage());
                return;
            }
            // 加载列表数据
            MyCourse myCourse = getMyCourse(TrainCourseUtils::getOwnCourseLists);
            myCourse.setMethod("viewParam");
            myCourse.setSdkArgs(result.getData());
            updateFrontData("course", myCourse);
        }
    }

    /**
     * 更新课程状态
     *
     * @param eventArgs 课程状态参数
     */
    private void updateCourseStatus(String eventArgs) {
        JSONObject args = JSONObject.parseObject(eventArgs);
        Integer statusIndex = args.getInteger("status");
        String courseId = args.getString("courseId");
        // A null or zero status, or an empty course id, is ignored. A status of 1 maps to
        // "complete", and any other value, such as 2 or -1, maps to "learning".
        if (statusIndex == null || statusIndex == 0 || StringUtils.isEmpty(courseId)) {
            return;
        }
        String status = statusIndex == 1 ? "complete" : "learning";
        QFilter qFilter = new QFilter("videoid", "=", courseId);
        String courseListId = args.getString("courseListId");
        QFilter listQFilter = new QFilter("courselistid", "=", courseListId);
        DynamicObject courseList = QueryServiceHelper.queryOne("ricc_courselist", "id", listQFilter.toArray());
        // If the course list id matches a list, only that list's courses with this video id are
        // updated. Otherwise every course with the video id is updated, across all lists.
        if (courseList != null) {
            qFilter.and("courselist", "=", courseList.getLong("id"));
        }
        DynamicObjectCollection courses = QueryServiceHelper.query("ricc_course", "id", qFilter.toArray());
        courses.forEach(k -> TrainCourseUtils.updateCourseStatus(k.getLong("id"), UserServiceHelper.getCurrentUserId(), status));
    }


    /**
     * Opens a quiz the same way as a non-custom course: an empty quizId is ignored, an error
     * result is shown, and on success the course list is resent carrying the quiz view data.
     */
    private void viewQuiz(String eventArgs) {
        JSONObject args = JSONObject.parseObject(eventArgs);
        String quizId = args.getString("quizId");
        if (StringUtils.isEmpty(quizId)) {
            return;
        }
        CustomApiResult<ViewQuiz> result = TrainCourseUtils.getViewQuiz(quizId);
        if (!result.isStatus()) {
            getView().showErrorNotification(result.getMessage());
            return;
        }
        // 加载列表数据
        MyCourse myCourse = getMyCourse(TrainCourseUtils::getOwnCourseLists);
        myCourse.setMethod("viewParam");
        myCourse.setSdkArgs(result.getData());
        updateFrontData("course", myCourse);
    }
    /**
     * 更新考试状态
     *
     * @param eventArgs 考试状态参数
     */
    private void updateQuizStatus(String eventArgs) {
        // The raw event JSON is passed through unparsed.
        TrainCourseUtils.updateQuizStatus(eventArgs);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        dealClosedCallBack(event);
    }

    @Override
    public void dealFailClosedBack(String actionId) {
        // Only action ids starting with "CloudBinding" are handled. The cache flag is set before
        // close() so that beforeClosed, reached by closing, can see it and skip the refresh.
        if (actionId.startsWith("CloudBinding")) {
            putCache("cloudBindingFail", Boolean.TRUE);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The flag defaults to false when it was never cached, which is the normal close path.
        Boolean cloudBindingFail = getCache("cloudBindingFail", Boolean.class, () -> false);
        if (cloudBindingFail) {
            return;
        }
        // 关闭时，异步刷新课程进度
        LearnQuizRecordUpdateTask learnQuizRecordUpdateTask = new LearnQuizRecordUpdateTask();
        TrainThreadUtils.submit(learnQuizRecordUpdateTask);
    }


    private MyCourse getMyCourse(Supplier<List<Long>> supplier) {
        MyCourse myCourse = TrainCourseUtils.getCourseFrontData(supplier.get());
        // Any empty "status" form parameter falls back to "all" before it becomes the rdgroup, so
        // opening the page without the parameter selects "all".
        String status = (String) getCustomFormParam("status");
        if (StringUtils.isEmpty(status)) {
            status = "all";
        }
        myCourse.setRdgroup(status);
        return myCourse;
    }
}
