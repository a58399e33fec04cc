package kd.sys.ricc.business.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * <p>调度任务工具类</p><br>
 * Builds job infos for the scheduler and reads task custom data. The progress helpers accept a
 * null progress object, because sub-exports run inline (not as a scheduled task) pass none.
 */
public class ScheduleUtil {

    private static final Log logger = LogFactory.getLog(ScheduleUtil.class);

    /**
     * 本应用的应用编码
     */
    private static final String APP_ID = "ricc";

    /**
     * Each poll waits half as long again as the previous one.
     */
    private static final int SLEEP_GROWTH_DIVISOR = 2;

    private ScheduleUtil() {
    }

    /**
     * 构建带界面信息的调度作业
     *
     * @param jobName        作业名称
     * @param taskClassName  任务类
     * @param clickClassName 进度界面处理类，可为空
     * @param view           发起任务的界面，可为空
     * @param params         任务参数
     * @return JobFormInfo
     */
    public static JobFormInfo buildJobFormInfo(String jobName, String taskClassName, String clickClassName,
                                               IFormView view, Map<String, Object> params) {
        String appId = null;
        if (view != null) {
            appId = view.getFormShowParameter().getServiceAppId();
        }
        JobInfo jobInfo = getJobInfo(jobName, taskClassName, StringUtils.isBlank(appId) ? APP_ID : appId, params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        if (StringUtils.isNotBlank(clickClassName)) {
            jobFormInfo.setClickClassName(clickClassName);
        }
        if (view != null) {
            // The click handler shows its progress form and messages on this page.
            jobFormInfo.setParentPageId(view.getPageId());
            jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        }
        return jobFormInfo;
    }

    /**
     * 构建实时执行的调度作业，以当前用户、当前语言执行
     *
     * @param name          作业名称
     * @param taskClassName 任务类
     * @param appId         应用编码
     * @param params        任务参数
     * @return JobInfo
     */
    public static JobInfo getJobInfo(String name, String taskClassName, String appId, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(name);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(appId);
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params == null ? new HashMap<>(0) : params);
        return jobInfo;
    }

    /**
     * 获取任务附加信息（ProgressBack.custData保存的内容），不会返回null
     *
     * @param taskInfo 任务信息
     * @return 附加信息
     */
    public static Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        if (taskInfo == null || StringUtils.isBlank(taskInfo.getData())) {
            return new HashMap<>(0);
        }
        Map<String, Object> data = null;
        try {
            data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        } catch (Exception e) {
            logger.error("解析任务附加信息失败：" + taskInfo.getData(), e);
        }
        return data == null ? new HashMap<>(0) : data;
    }

    /**
     * 按任务id获取任务附加信息，任务不存在时返回空Map
     *
     * @param taskId 任务id
     * @return 附加信息
     */
    public static Map<String, Object> getTaskCustData(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return new HashMap<>(0);
        }
        return getTaskCustData(ScheduleServiceHelper.queryTask(taskId));
    }

    /**
     * 轮询等待时间逐次加长，最大不超过max
     *
     * @param current 本次等待时间(ms)
     * @param max     最大等待时间(ms)
     * @return 下次等待时间(ms)
     */
    public static int getDynamicSleepSecond(int current, int max) {
        int next = current <= 0 ? 1 : current + current / SLEEP_GROWTH_DIVISOR;
        return Math.min(next, max);
    }

    /**
     * 按数量反馈添加传输包进度
     *
     * @param addPacketProgress 进度，可为空
     * @param total             总数
     * @param complete          完成数
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int total, int complete) {
        if (addPacketProgress != null) {
            addPacketProgress.feedbackProgress(total, complete);
        }
    }

    /**
     * 反馈添加传输包进度、描述，合并附加信息
     *
     * @param addPacketProgress 进度，可为空
     * @param progress          进度
     * @param desc              描述
     * @param custData          附加信息
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int progress, String desc,
                                                 Map<String, Object> custData) {
        if (addPacketProgress == null) {
            return;
        }
        if (custData != null) {
            // The packet task's own keys (total, complete, fail...) keep their values; the inner
            // task's other data is added.
            for (Map.Entry<String, Object> entry : custData.entrySet()) {
                addPacketProgress.custData.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        addPacketProgress.feedbackProgress(progress, desc);
    }

    /**
     * 添加传输包进度完成
     *
     * @param addPacketProgress 进度，可为空
     */
    public static void addPacketProgressComplete(AddPacketProgress addPacketProgress) {
        if (addPacketProgress != null) {
            addPacketProgress.complete();
        }
    }

    /**
     * 记录日志并更新添加传输包的进度描述
     *
     * @param addPacketProgress 进度，可为空
     * @param log               日志
     * @param desc              描述
     */
    public static void buildAddPacketProgressDesc(AddPacketProgress addPacketProgress, Log log, String desc) {
        if (log != null) {
            log.info(desc);
        }
        if (addPacketProgress != null) {
            addPacketProgress.desc = desc;
            addPacketProgress.push();
        }
    }
}
