/*
 * Imports a metadata packet into the current environment by handing the uploaded file to a
 * scheduled import job and turning the job's result into messages on the output. importPacket
 * stops early with a message in a production environment, when a fixed permission on the
 * bos_devportal_bizapplist page is missing, or when the target business cloud cannot be resolved
 * from "custparam". Otherwise it dispatches a realtime job, blocks until the job ends while
 * forwarding its progress, then reads the final task. The task's data is parsed by one of two
 * parsers, chosen by the system property dev.appinstall.mode.
 */
package kd.sys.ricc.business.datapacket.core.impl.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

public class MetaDataDeployImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(MetaDataDeployImpl.class);
    /**
     * Entity queried by "number" to turn the cloud code from the packet into the target cloud's
     * id.
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        // Export is not implemented here, so callers get null instead of an output object.
        return null;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // Collects messages for every exit path; the early returns below append text but never
        // call setSuccess.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        //生产环境不允许导入元数据
        if(EnvTypeHelper.isProductEnv()){
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "MetaDataDeployImpl_0", "sys-ricc-platform");
            sdpOutputParams.append(errorMsg);
            return sdpOutputParams;
        }
        boolean isHasPermisson = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000003ae");
        if (!isHasPermisson) {
            sdpOutputParams.append(ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。", "MetaDataDeployImpl_1", "sys-ricc-platform"));
            return sdpOutputParams;
        }
        // Storage URL of the uploaded packet; it is turned into a temporary URL before being
        // passed to the job.
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        //获得元数据部署任务部署的业务云，若没有该云，则直接失败
        Map<String, Object> custParam = (Map<String, Object>) sdpInputParams.getParam().get("custparam");
        //编码
        String cloudNumber = (String) custParam.get("cloudNumber");
        // Without a cloud code the job cannot be told where to deploy, so the import stops before
        // anything is dispatched.
        if (StringUtils.isEmpty(cloudNumber)) {
            //元数据传输包异常，无法获取元数据包需要部署到的业务云
            sdpOutputParams.append(ResManager.loadKDString("元数据传输包异常，无法获取元数据包需要部署到的业务云。",
                    "MetaDataDeployImpl_2", "sys-ricc-platform"));
            return sdpOutputParams;
        }
        QFilter qFilter = new QFilter("number", "=", cloudNumber);
        // Looks up the target cloud through the cache; null means no cloud with this code exists
        // in this environment.
        DynamicObject selectCloudObject =  BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_BIZCLOUD, qFilter.toArray());
        if (selectCloudObject == null) {
            //元数据传输包异常，通过云编码“%1$s”无法获取目标系统业务云信息，请确认是否存在该编码的业务云，如不存在请先在目标环境创建编码为“%2$s”的业务云，然后再次执行同步。
            sdpOutputParams.append(String.format(ResManager.loadKDString(
                    "元数据传输包异常，通过云编码“%1$s”无法获取目标系统业务云信息，请确认是否存在该编码的业务云，"
                            + "如不存在请先在目标环境创建编码为“%2$s”的业务云，然后再次执行同步。", "MetaDataDeployImpl_3", "sys-ricc-platform")
                    , cloudNumber,cloudNumber));
            return sdpOutputParams;
        }
        // 业务云ID
        String selectCloudId = selectCloudObject.getString("id");
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // The job downloads the file through a temporary URL built from the stored one, with 18000
        // passed as the second argument.
        String tempFileUrl = FileUtils.getTempUrlFormFileUrl(fileUrl, 18000);
        String urlName = (String) sdpInputParams.getParam().get("fileName");
        // Builds the "urlarr" value as a JSON array holding one object keyed by file name, e.g.
        // fileName "pkg.zip" gives [{"pkg.zip":"<temp url>"}].
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(urlName,tempFileUrl);
        jsonArr.add(jsonObj);
        String urlArr = jsonArr.toJSONString();
        //urlarr:[{"name":url路径}] bizcloudid:业务云id
        Map<String, Object> params = new HashMap<>(8);
        params.put("urlarr",urlArr);
        params.put("bizcloudid",selectCloudId);
        JobFormInfo jobFormInfo = buildJobFormInfo(params);
        // dispatch returns the task id that is used both to follow the task and to query it once
        // it ends.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // wait2End blocks until the task finishes; each update is forwarded with 10 taken off once
        // progress reaches 10, so 45 is reported as 35 and 7 stays 7.
        new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,
                        taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 10 : taskInfo.getProgress(),
                        taskInfo.getDesc(), ScheduleUtil.getTaskCustData(taskInfo));
            }
        }).wait2End();
        // Queried again after waiting so that status, failure reason and data are the final
        // values.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 任务异常
        if ("FAILED".equalsIgnoreCase(taskInfo.getStatus())) {
            sdpOutputParams.append(taskInfo.getFailureReason());
            return sdpOutputParams;
        }
        // 返回参数解析
        String taskData = taskInfo.getData();
        // Blank task data skips parsing, so the output is returned with no message and without a
        // success flag being set.
        if(!StringUtils.isBlank(taskData)) {
            logger.info("元数据导入返回数据：{}", taskData);
            // The property defaults to "old", so the old parser runs when it is unset; any other
            // value selects the new parser.
            if (StringUtils.equals("old",System.getProperty("dev.appinstall.mode", "old"))) {
                logger.info("元数据导入返回参数解析走6.0以前的逻辑处理");
                oldImportReturnDataParse(taskData, sdpOutputParams);
            } else {
                logger.info("元数据导入返回参数解析走6.0新版逻辑处理");
                newImportReturnDataParse(taskData, sdpOutputParams);
            }
        }

        return sdpOutputParams;
    }


    /**
     * The "success" value must be a String, since it is cast before Boolean.parseBoolean, which is
     * true only for "true" in any case. On success, "detail" is re-parsed from its JSON text into
     * a list of result nodes, and a single failed node anywhere in the tree turns the overall
     * result back to false.
     */
    private void newImportReturnDataParse(String taskData, SdpOutputParams sdpOutputParams) {
        Map<String, Object> data = SerializationUtils.fromJsonString(taskData, Map.class);
        boolean isSuccess = Boolean.parseBoolean((String)data.get("success"));
        if (isSuccess) {
            sdpOutputParams.setSuccess(true);
            List<Map<String, Object>> deployResultList = SerializationUtils.fromJsonString(data.get("detail").toString(), List.class);
            DeployResult deployResult = new DeployResult();
            parseDeployResult(deployResultList, deployResult);
            if (deployResult.error > 0) {
                sdpOutputParams.setSuccess(false);
                // For example, 5 nodes with 2 errors gives 3 successes in the message.
                int successCount = deployResult.total - deployResult.error;
                //总共%1$s个文件，成功%2$s个，失败%3$s个，详细失败日志：%4$s
                String msgTpl = ResManager.loadKDString("总共%1$s个文件，成功%2$s个，失败%3$s个，详细失败日志：%4$s", "MetaDataDeployImpl_4", "sys-ricc-platform");
                String errorMsg = String.format(msgTpl, deployResult.total, successCount, deployResult.error, deployResult.msg.toString());
                // Appends a period only when the formatted text does not already end with one.
                sdpOutputParams.append(StringUtils.addPeriodIfMissing(errorMsg));

            } else {
                //成功%d个文件
                String msgTpl = ResManager.loadKDString("成功%d个文件", "MetaDataDeployImpl_5", "sys-ricc-platform");
                // Here total counts every node, including nested sub-results, not just top-level
                // files.
                String errorMsg = String.format(msgTpl, deployResult.total);
                sdpOutputParams.append(errorMsg);
            }

        } else {
            // Appends the raw "error" value, whatever its type, and marks the import as failed.
            sdpOutputParams.append(data.get("error"));
            sdpOutputParams.setSuccess(false);
        }

    }

    /**
     * Expects "installmsg" to map "errorlist", "successlist" and "repeatsqllist" to lists of maps.
     * When there are no errors, success stays true and nothing is appended; text is produced only
     * when at least one error entry exists.
     */
    private void oldImportReturnDataParse(String taskData, SdpOutputParams sdpOutputParams) {
        Map<String, Object> data = SerializationUtils.fromJsonString(taskData, Map.class);
        if (Boolean.parseBoolean((String)data.get("success"))) {
            sdpOutputParams.setSuccess(true);
            Map<String, List<Map<String,String>>> installMsg = (Map<String, List<Map<String,String>>>)data.get("installmsg");

            StringBuilder stringBuilder = new StringBuilder();
            List<Map<String, String>> errorList = installMsg.get("errorlist");
            List<Map<String, String>> successList = installMsg.get("successlist");
            List<Map<String, String>> repeatSqlList = installMsg.get("repeatsqllist");

            // The order of these calls fixes the text order: each call appends its own list's
            // entries, so error lines come first, then success lines, then repeat lines, and the
            // summary follows.
            int error = getSize(errorList, stringBuilder);
            int success = getSize(successList, stringBuilder);
            int repeatSql = getSize(repeatSqlList, stringBuilder);
            if (error > 0) {
                stringBuilder.append(String
                        .format(ResManager.loadKDString("失败：%1$s个文件。%2$s", "MetaDataDeployImpl_6", "sys-ricc-platform")
                                , error, System.lineSeparator()));
                // When there are repeats, the template reports them too, e.g. success 3 and
                // repeatSql 2 gives the success count, a line break, the repeat count of 2, then
                // another line break.
                if(repeatSql>0) {
                    //成功：%1$s个文件;%2$s重复执行：%3$s个文件。%4$s
                    stringBuilder.append(String.format(ResManager.loadKDString(
                            "成功：%1$s个文件;%2$s重复执行：%3$s个文件。%4$s", "MetaDataDeployImpl_10", "sys-ricc-platform")
                            , success,System.lineSeparator(),repeatSql, System.lineSeparator()));

                }else{
                    //成功：%1$s个文件。%2$s
                    stringBuilder.append(String.format(ResManager.loadKDString(
                            "成功：%1$s个文件。%2$s", "MetaDataDeployImpl_11", "sys-ricc-platform")
                            , success,System.lineSeparator()));
                    logger.info("元数据导出日志：{}", stringBuilder.toString());
                }
                // Any error entry overrides the success flag set earlier, even when other files
                // succeeded.
                sdpOutputParams.setSuccess(false);
                sdpOutputParams.append(stringBuilder.toString());
            }


        } else {
            sdpOutputParams.append(data.get("error").toString());
            sdpOutputParams.setSuccess(false);
        }
    }

    /**
     * A null list counts 0 and adds no text. Empty maps are removed before counting, so they are
     * neither counted nor logged.
     */
    private int getSize(List<Map<String, String>> list,StringBuilder stringBuilder) {
        int size = 0;
        if (list != null) {
            list = list.stream().filter(f -> !f.isEmpty()).collect(Collectors.toList());
            size = list.size();
            buildLogs(list, stringBuilder);
        }
        return size;
    }


    /**
     * Writes each entry as key->value followed by '\n', e.g. {"a.dym":"ok"} becomes "a.dym->ok\n".
     * Null maps are skipped.
     */
    private void buildLogs(List<Map<String, String>> list,StringBuilder stringBuilder) {
        Map<String, String> tempMap = null;
        for (int i = 0; i < list.size(); i++) {
            tempMap = list.get(i);
            if (tempMap != null) {
                Set<Map.Entry<String, String>> entrySet = tempMap.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("->");
                    stringBuilder.append(entry.getValue());
                    stringBuilder.append('\n');
                }
            }
        }
    }

    /**
     * Walks the result tree depth first, using the same accumulator throughout, and counts every
     * node once in total. "error" and "fail" add to the error count and append errorMsgList in its
     * list form, e.g. "[m1, m2]". "warn" appends warnMsgList without counting an error. Each node
     * must carry a non-null subDeployResultInfoList, and nodes with a matching status need their
     * message list present.
     */
    public void parseDeployResult(List<Map<String, Object>> resultInfos, DeployResult deployResult) {
        for (Map<String, Object> resultInfo : resultInfos) {
            deployResult.total++;
            String status = (String)resultInfo.get("result");
            if ("error".equals(status) || "fail".equals(status)) {
                deployResult.error++;
                List<String> errorMsgs = (List)resultInfo.get("errorMsgList");
                if (!errorMsgs.isEmpty()) {
                    deployResult.msg.append(errorMsgs);
                }
            } else if ("warn".equals(status)) {
                List<String> warnMsgs = (List)resultInfo.get("warnMsgList");
                if (!warnMsgs.isEmpty()) {
                    deployResult.msg.append(warnMsgs);
                }
            }

            List<Map<String, Object>> subDeployResultInfos = (List)resultInfo.get("subDeployResultInfoList");
            if (!subDeployResultInfos.isEmpty()) {
                this.parseDeployResult(subDeployResultInfos, deployResult);
            }
        }

    }
    /**
     * Describes a realtime job that runs as the current user in the current language under app
     * "ricc" and executes the AppImportTask class with "urlarr" and "bizcloudid". The page ids are
     * left empty, and the timeout is set to 1800.
     */
    private JobFormInfo buildJobFormInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("实施配置中心导入元数据。", "MetaDataDeployImpl_8",
                "sys-ricc-platform"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("ricc");
        jobInfo.setTaskClassname("kd.bos.devportal.app.plugin.AppImportTask");
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId("");
        jobFormInfo.setRootPageId("");
        jobFormInfo.setTimeout(1800);
        return jobFormInfo;
    }

    /**
     * Mutable accumulator filled by parseDeployResult: total and error count nodes, and msg
     * concatenates the message lists. Its private constructor makes sure msg starts non-null.
     */
    static class DeployResult {
        int total;
        int error;
        StringBuilder msg;

        private DeployResult() {
            this.msg = new StringBuilder();
        }
    }

}
