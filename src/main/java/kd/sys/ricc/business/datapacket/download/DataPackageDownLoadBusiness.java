/*
 * Persists the outcome of a packet download. afterDownload raises the download counter of the
 * given packets, locks those in status C and saves them in one save operation. recordLog writes
 * one ricc_log entry for a single download attempt, with its timing, outcome and message. Both
 * methods are static and share no state; the downloader calls recordLog for every attempt and
 * afterDownload afterwards.
 */
package kd.sys.ricc.business.datapacket.download;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

public class DataPackageDownLoadBusiness {
    /**
     * 下载成功更新字段
     *
     * @param packetPks 需要增加下载次数的传输包
     */
    public static void afterDownload(List<Object> packetPks) {
    	DynamicObjectType datapacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        // Packets are loaded by primary key with the full ricc_datapacket entity type, so
        // dltrcount, status and lockedstatus can be read and written.
        DynamicObject[] needAddCountDataPackets = BusinessDataServiceHelper.load(packetPks.toArray(), datapacketType);
        for (DynamicObject needAddCountDataPacket : needAddCountDataPackets) {
            // 下载次数+1
            needAddCountDataPacket.set("dltrcount", needAddCountDataPacket.getInt("dltrcount") + 1);

            // 只有状态为C的才设置为锁定状态
            String status = needAddCountDataPacket.getString("status");
            // Packets in other statuses only get the counter raised; their lock state is left as
            // loaded.
            if (StringUtils.equals(status, "C")) {
                needAddCountDataPacket.set("lockedstatus", PacketLockEnum.IS_LOCKED.getVal());
            }
        }
        OperateOption option = OperateOption.create();
        // The option carries the variable downloadAndTransfer, set to the text "true", into the
        // save operation.
        option.setVariableValue("downloadAndTransfer", Boolean.TRUE.toString());
        OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", needAddCountDataPackets, option);
        // A failed save aborts with all error information joined into the exception text, so a
        // failed count update is reported rather than ignored.
        if (!operationResult.isSuccess()) {
            String msgTpl = ResManager.loadKDString("下载次数增加失败。%s",
                    "CommonUtil_31", "sys-ricc-common", new Object[0]);
            throw new RiccBizException(kd.sys.ricc.common.util.StringUtils.addPeriodIfMissing(
                    String.format(msgTpl, operationResult.getAllErrorInfo().toString())));
        }

    }

    /**
     * 记录日志
     * @param packetId 传输包id
     * @param msg 日志信息
     * @param opTime 操作开始时间
     * @param isSuccess 是否成功
     */
    public static void recordLog(long packetId, String msg, long opTime, boolean isSuccess) {
        // 新增下载日志
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        // The id comes from DB.genLongId before numbering, so the entity already has its key when
        // the code rule and the save run.
        log.set("id", DB.genLongId("ricc_log"));
        String logNumber = CodeRuleServiceHelper.getNumber("ricc_log", log, null);
        log.set("billno", logNumber);
        log.set("packet", packetId);
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("optime", opTime);
        long opEndTime = System.currentTimeMillis();
        log.set("opendtime", opEndTime);
        String timeCost = TimeCostUtil.getUsedTime(opTime, opEndTime);
        log.set("usetime", timeCost);
        log.set("optype", "7");
        // On success the caller's msg is replaced by the fixed success text. On failure it is
        // kept, so msg must be non-null in that case because its length is read below.
        if (isSuccess) {
            msg = ResManager.loadKDString("下载成功。", "DataPacketDownLoader_6", "sys-ricc-platform", new Object[0]);
            log.set("state", "1");
            log.set("successcount", 1);
            log.set("failedcount", 0);
        } else {
            log.set("state", "2");
            log.set("successcount", 0);
            log.set("failedcount", 1);
        }
        // Text over 255 characters is cut to its first 200 plus "...": a 300-character message is
        // stored as 203 characters, while message_tag keeps the full text.
        log.set("message", msg.length() > 255 ? msg.substring(0, 200) + "..." : msg);
        log.set("message_tag", msg);
        // The trace id of the current request links this log entry to the request that made the
        // download.
        log.set("traceid", RequestContext.get().getTraceId());
        OperateOption option = OperateOption.create();
        SaveServiceHelper.saveOperate("ricc_log", new DynamicObject[]{log}, option);
    }
}
