/*
 * Offers two service calls for transfer packages: uploading packages from a list of addresses, and
 * starting a background sync of existing packages. Both answer with a fastjson object from
 * buildResult that holds success, msg and data. Uploads run one after another in the calling
 * thread. Syncing only dispatches a scheduled SyncDataPacketTask job and returns its task id.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.upload.DataPackageUploader;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.sync.SyncDataPacketTask;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;

public class PackageServiceImpl {
    private static final Log logger = LogFactory.getLog(PackageServiceImpl.class);

    private static final String SUCCESS = "success";

    /**
     * 按地址上传传输包
     * @param urls 传输包地址集合
     * @return 上传成功与失败的传输包信息
     */
    public Map<String, Object> upload(List<String> urls) {
        // A null or empty list fails at once with no data.
        if (CollectionUtils.isEmpty(urls)) {
            return buildResult(null, "urls is empty", Boolean.FALSE);
        }
        Map<String,String> failMap = new HashMap<>();
        Map<String,Long> successMap = new HashMap<>();
        // Each address gets its own uploader marked as a datasource upload. Results are keyed by
        // package name, so if two addresses give the same name, only the later entry is kept.
        for (String url : urls) {
            DataPackageUploader uploader = new DataPackageUploader(url);
            // 数据源上传
            uploader.setDatasourceType(PacketDataSourceTypeEnum.DATASOURCE_UPLOAD);
            uploader.doUpload();
            if (!uploader.isSuccess()) {
                failMap.put(uploader.getPackageName(), uploader.getMsg());
                continue;
            }
            successMap.put(uploader.getPackageName(), uploader.getPacketId());
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("failData",failMap);
        dataMap.put("successData",successMap);
        // success is true only when no package failed. Both maps are returned either way, so
        // partial results stay visible.
        if(failMap.isEmpty()){
            return buildResult(dataMap, null, Boolean.TRUE);
        }
        return buildResult(dataMap, null, Boolean.FALSE);
    }

    /**
     * 通过传输包列表数据执行同步传输包任务
     * @param packageIds 传输包标识集合
     * @return 页面提示消息
     */
    public Map<String, Object> syncPackage(List<Object> packageIds) {
        if (CollectionUtils.isNotEmpty(packageIds)) {
            try {
                ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
                // The ids are wrapped as selected list rows and serialised into the job's
                // selectRows parameter.
                packageIds.forEach(o1 -> listSelectedRows.add(new ListSelectedRow(o1)));
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("selectRows", listSelectedRows.serialize());
                JobInfo jobInfo = ScheduleUtil.getJobInfo(ResManager.loadKDString("同步传输包", "PackageServiceImpl_0", "sys-ricc-platform"),
                        SyncDataPacketTask.class.getName(),
                        "ricc",
                        customParam);
                // dispatch only schedules the job, and the task id is returned as data; the sync
                // itself runs afterwards.
                String taskId = ScheduleServiceHelper.dispatch(jobInfo);
                return buildResult(taskId, ResManager.loadKDString("传输包同步任务正在执行，请稍后在传输包列表查看同步结果。", "PackageServiceImpl_1", "sys-ricc-platform"), Boolean.TRUE);
            } catch (Exception e) {
                logger.error("执行同步发生异常 ", e);
                return buildResult(null, ResManager.loadKDString("执行同步发生异常，异常原因：%s。", "PackageServiceImpl_2", "sys-ricc-platform", e.getMessage()), Boolean.FALSE);
            }
        }
        return buildResult(null, "packageIds is empty", Boolean.FALSE);
    }

    /**
     * All three keys are always written, so data or msg is stored as null when not given.
     */
    private static JSONObject buildResult(Object data, String msg, boolean isSuccess) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", isSuccess);
        jsonObject.put("msg", msg);
        jsonObject.put("data", data);
        return jsonObject;
    }
}
