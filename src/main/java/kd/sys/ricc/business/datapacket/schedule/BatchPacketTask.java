/*
 * Runs a one-key batch pack as a scheduled task. It loads the target ricc_datapacket and hands
 * every pack-scheme entry to one BatchPackTaskHandler. That handler runs either inline or on two
 * pool threads that share its queue. Afterwards it records the pack log and returns packet number,
 * total and log id through the progress object, plus the success count and failure text when any
 * item failed, and then marks progress complete.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sys.ricc.business.log.ConfigLog;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 批量添加到传输包任务类 在执行线程中，每个线程执行时，都会自行获取配置项信息
 *
 */
public class BatchPacketTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(BatchPacketTask.class);
    /**
     * Created lazily in getAddPacketProgress from taskId, so every progress call in one run goes
     * to the same instance.
     */
    private AddPacketProgress addPacketProgress;
    // 一键打包日志
    ConfigLog configLog = new ConfigLogImpl();

    @Override
    public void realExecute(RequestContext requestContext,
            Map<String, Object> map) {
        JSONArray packSchemeEntry = (JSONArray) map.get("packschemeentry");
        // Progress starts at 0 of the entry count before any item runs.
        getAddPacketProgress().feedbackProgress(packSchemeEntry.size(), 0);
        // packetId is cast to Long when the log is pre-written, so it must arrive as a Long.
        Object packetId = map.get("packetId");
        DynamicObject batchPacket = BusinessDataServiceHelper.loadSingle(packetId,
                "ricc_datapacket");
        // Compact packet reference handed to every job: pkv holds the id, na the name and nu the
        // number.
        JSONObject packet = new JSONObject();
        packet.put("pkv", batchPacket.get("id"));
        packet.put("na", batchPacket.getString("name"));
        packet.put("nu", batchPacket.getString("number"));
        BatchPackTaskHandler taskHandler = new BatchPackTaskHandler(packSchemeEntry,
                getAddPacketProgress(), packet);

        Map<String, Object> data = new HashMap<>(4);
        Object packSchemeId = map.get("packSchemeId");
        // 预写打包日志，后面保存时再获取logId
        configLog.preWriteBatchPackLog("2", taskId, (Long) packetId, packSchemeId);

        data.put("packetNumber", packet.getString("nu"));
        data.put("total", taskHandler.getTotal());

        // 当配置项数量小于5时，不开子线程
        if (packSchemeEntry.size() < 5) {
            // 直接在当前线程调用call方法
            taskHandler.call();
        } else {
            // A fixed pool of two threads is created for each run and always closed in finally,
            // even when waiting is aborted.
            ThreadPool threadPool = ThreadPools
                    .newFixedThreadPool("OneKeyPackThreadPool", 2);
            try {
                // 向线程池提交两个任务，共享同一个配置项队列
                Future f1 = threadPool.submit(taskHandler);
                Future f2 = threadPool.submit(taskHandler);
                // 主线程只需要等待子任务执行完毕即可
                waitToEnd(f1, f2);
            } catch (RiccBizException e) {
                // If waiting is aborted by repeated interrupts, the reason goes into the shared
                // error log, and the run still goes on to save the log and complete progress.
                taskHandler.getErrMsg().append(e.getMessage(), e);
            } finally {
                threadPool.close();
            }
        }
        taskHandler.getErrMsg().setEndTime(System.currentTimeMillis());
        // 如果成功数小于配置项总数，需要把打包失败信息返回给客户端
        if (taskHandler.getSuccessCount().get() < taskHandler.getTotal()) {
            // With 7 items and 5 successes both keys are written. When every item succeeds neither
            // successCount nor failmsg is written, and the client treats that absence as full
            // success.
            data.put("successCount", taskHandler.getSuccessCount());
            data.put("failmsg", taskHandler.getErrMsg().toString());
        }

        Object logId = savePackingLog(taskHandler);
        data.put("logId", logId);
        getAddPacketProgress().feedbackCustData(data);
        getAddPacketProgress().complete();
    }

    private Object savePackingLog(BatchPackTaskHandler taskHandler) {
        configLog.afterWriteLog(taskHandler.getTotal(), taskHandler.getSuccessCount().get(),
                taskHandler.getErrMsg());
        return configLog.getLogId();
    }

    /**
     * Polls both futures until both are done. The first sleep is 500 ms, and after each pass
     * ScheduleUtil.getDynamicSleepSecond computes the next interval, with 5000 passed as its
     * second argument.
     */
    private void waitToEnd(Future f1, Future f2) {
        int sleepSecond = 500;
        int interruptedCount = 0;
        while (!f1.isDone() || !f2.isDone()) {
            try {
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                // Interrupts are tolerated and counted. The post-increment compares the old count,
                // so counts 0 to 3 pass and the fifth interrupt throws RiccBizException.
                if (interruptedCount++ > 3) {
                    logger.error("BatchPacketTask.waitToEnd error: ", e);
                    throw new RiccBizException(
                            ResManager.loadKDString("批量打包任务等待被多次强制中断，请稍后重试。",
                                    "BatchPacketTask_0", "sys-ricc-platform",
                                    new Object[0]),
                            e);
                }
            }
            sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
        }
    }

    public AddPacketProgress getAddPacketProgress() {
        if (addPacketProgress == null) {
            addPacketProgress = new AddPacketProgress(taskId);
        }
        return addPacketProgress;
    }

}
