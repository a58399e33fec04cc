/*
 * Receives a web API call that carries a hex-encoded zip data packet, a packet number and a method
 * name, then uploads the packet, synchronizes it, or does both. checkParam validates the three
 * parameters and, on any failure, cancels the call with a failed ApiResult. doService picks the
 * path from methodName: upload through uploadPacket, then sync through doSync, which re-uploads
 * the packet if it cannot be found by number. One LogRecorder gathers messages across these steps
 * and becomes the result message. The result data is a TransferStatusEnum value.
 */
package kd.sys.ricc.api.service;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.zip.io.inputstream.ZipInputStream;
import kd.sys.ricc.api.ApiArgs;
import kd.sys.ricc.api.RiccWebApiService;
import kd.sys.ricc.business.datapacket.upload.DataPackageUploader;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.sync.SyncDataPacketTask;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

public class DataPkgTransferAndSynService extends RiccWebApiService {
	private static final Log logger = LogFactory.getLog(DataPkgTransferAndSynService.class);

	@Override
	protected void checkParam(ApiArgs apiArgs) {
		// All three checks run without short-circuiting, so the message collects every error, one
		// per line. For example, an empty methodName and empty data give two lines and one failed
		// result.
		StringBuilder message = new StringBuilder();
		boolean isRightMethodName = isRightMethodName(apiArgs, message);
		boolean isRightPacketNumber = isRightPacketNumber(apiArgs, message);
		boolean isRightData = isRightData(apiArgs, message);
		if (!isRightMethodName || !isRightPacketNumber || !isRightData) {
			buildParamCheckError(apiArgs, message.toString());
		}
	}

	private boolean isRightMethodName(ApiArgs apiArgs, StringBuilder message) {
		Map<String, Object> params = apiArgs.getParam();
		// 是否传了传输方式
		String methodName = (String) params.get("methodName");
		// A null or empty methodName is reported as missing. Any other value must exactly match
		// one of the three case-sensitive names below.
		if (StringUtils.isEmpty(methodName)) {

			String error = ResManager.loadKDString("参数错误，从参数中无法获取传输方式，请确认。",
					"DataPkgTransferAndSynService_6", "sys-ricc-platform", new Object[0]);
			message.append(error);
			message.append('\n');
			return false;
		}

		// 是否传了支持的传输方式
		if (!methodName.equals("transfer") && !methodName.equals("transferandsyn") && !methodName.equals("onlysyn")) {
			String error = String.format(
					ResManager.loadKDString("不支持的传输方式“%1$s”，请确认。", "DataPkgTransferAndSynService_7",
							"sys-ricc-platform", new Object[0]),
					methodName);
			message.append(error);
			message.append('\n');
			return false;
		}
		return true;
	}

	private boolean isRightPacketNumber(ApiArgs apiArgs, StringBuilder message) {
		Map<String, Object> params = apiArgs.getParam();
		// 是否传了传输包编码
		String packetNumber = (String) params.get("packetNumber");
		// Length is only tested once the number is non-empty; 80 characters is accepted and 81 is
		// rejected.
		if (StringUtils.isEmpty(packetNumber) || packetNumber.length() > 80) {
			String error = ResManager.loadKDString("传输包编码参数为空，或者超过长度限制，请确认。",
					"DataPkgTransferAndSynService_8", "sys-ricc-platform", new Object[0]);
			message.append(error);
			message.append('\n');
			return false;
		}
		return true;
	}

	private boolean isRightData(ApiArgs apiArgs, StringBuilder message) {
		Map<String, Object> params = apiArgs.getParam();
		// 传输包数据文件规则
		String data = (String) params.get("data");
		if (StringUtils.isEmpty(data)) {
			String error = ResManager.loadKDString("传输包数据文件为空，请确认。", "DataPkgTransferAndSynService_9",
					"sys-ricc-platform", new Object[0]);
			message.append(error);
			message.append('\n');
			return false;
		} else {
			// 初始化附件表单上附件面板的上传大小
			int PacketUploadLimit = 2000;
			// The data is hex text with two characters per byte, so dividing by 2097152 (2 ×
			// 1048576) gives the decoded size in MB. For example, 4194304 characters is 2.0 MB.
			int dataLen = data.length();
			logger.info("传输data数据字符长度：" + dataLen);
			double dataLenMb = dataLen / 2097152D;
			logger.info("传输data数据字符长度MB" + dataLenMb);

			// 获取传输包表单上的附件面板上传大小
			FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(
					MetadataDao.getIdByNumber("ricc_packageupload", MetaCategory.Form), MetaCategory.Form);
			List<ControlAp<?>> items = form.getItems();
			for (ControlAp<?> item : items) {
				if ("attachmentpanelap".equals(item.getKey())) {
					AttachmentPanelAp ap = (AttachmentPanelAp) item;
					PacketUploadLimit = ap.getMaxAtmSize();
					break;
				}
			}
			logger.info("传输包上传附件面板限制的上传大小：" + PacketUploadLimit);

			// 获取公共参数中的上传文件大小配置
			Integer maxuploadsize = (Integer) SystemParamServiceHelper.getPublicParameter("maxuploadsize");
			logger.info("公共参数限制的文件上传大小：" + maxuploadsize);
			int limit = (int) Math.min(PacketUploadLimit, maxuploadsize);
			// A non-positive public parameter means only the panel limit applies. For example,
			// panel 2000 and public 50 give 50, while public 0 gives 2000.
			if (maxuploadsize <= 0) {
				limit = PacketUploadLimit;
			}
			// The comparison is strict, so data exactly at the limit is accepted.
			if (dataLenMb > limit) {
				String error = String.format(ResManager.loadKDString(
						"上传传输包数据超过最大限制%1$dMB，请确认”系统服务云>配置工具>参数配置>系统参数配置”的“附件上传大小限制（MB）”限制及传输包上传（ricc_packageupload）表单附件面板附件上传大小限制是否合理。",
						"DataPkgTransferAndSynService_10", "sys-ricc-platform", new Object[0]), limit);
				message.append(error);
				message.append('\n');
				return false;
			}

			return true;
		}
	}

	private void buildParamCheckError(ApiArgs apiArgs, String message) {
		// The data is SYN_FAILED for every validation failure, including calls for the
		// transfer-only method.
		ApiResult apiResult = new ApiResult();
		apiResult.setMessage(message);
		apiResult.setSuccess(false);
		apiArgs.setCancel(true);
		apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
		apiArgs.setResult(apiResult);
	}

	@Override
	protected void doService(ApiArgs apiArgs) {
		// The same msg recorder is passed into doSync, so messages appended here and there end up
		// in one result text.
		super.doService(apiArgs);
		LogRecorder msg = new LogRecorder();
		logger.info("目标数据中心接口调用成功，数据处理中...");
		ApiResult apiResult = new ApiResult();
		Map<String, Object> params = apiArgs.getParam();
		String methodName = (String) params.get("methodName");

		logger.info("开始执行同步，同步类型参数：" + methodName);

		// 传输+同步模式下，传输包已经存在且为审核状态的，不再重复传输，直接进行同步
		String packetNumber = (String) params.get("packetNumber");
		// The packet must match both the requested number and status C.
		QFilter[] qfilters = new QFilter[] { new QFilter("number", "=", packetNumber),
				new QFilter("status", "=", "C") };
		boolean isExistAuditPacket = QueryServiceHelper.exists("ricc_datapacket", qfilters);
		// The shortcut only applies to transferandsyn. Transfer mode uploads again even if the
		// audited packet exists, and onlysyn goes to doSync anyway.
		if (isExistAuditPacket && methodName.equals("transferandsyn")) {
			logger.info("目标环境已经存在编码为" + packetNumber + "的审核状态的传输包，直接执行同步");
			doSync(apiArgs, msg, apiResult, params);
			return;
		}

		// 传输，先执行传输
		if (methodName.equals("transfer") || methodName.equals("transferandsyn")) {
			String data = (String) params.get("data");
			DataPackageUploader uploader = uploadPacket(data);
			// A failed upload ends the call with FAILED data, so sync is never attempted.
			if (!uploader.isSuccess()) {
				apiResult = ApiResult.fail(msg.append(StringUtils.addPeriodIfMissing(String.format(
						ResManager.loadKDString("传输失败，原因：%s", "DataPkgTransferAndSynService_0", "sys-ricc-platform",
								new Object[0]),
						uploader.getMsg()))).toString());
				apiResult.setData(TransferStatusEnum.FAILED.getVal());
				apiArgs.setResult(apiResult);
				return;
			}

			// Transfer-only calls end here with SUCCESS. Only transferandsyn continues past this
			// block.
			if (methodName.equals("transfer")) {
				logger.info("传输成功！");
				apiResult.setMessage(msg.append(
						ResManager.loadKDString("传输成功。", "DataPkgTransferAndSynService_1", "sys-ricc-platform"))
						.toString());
				apiResult.setSuccess(true);
				apiResult.setData(TransferStatusEnum.SUCCESS.getVal());
				apiArgs.setResult(apiResult);
				return;
			}
		}

		// 同步，执行同步
		if (methodName.equals("transferandsyn") || methodName.equals("onlysyn")) {
			doSync(apiArgs, msg, apiResult, params);
			return;
		}

		// 其他
		else {
			// This branch is taken for method names other than the three known ones. No data value
			// is set, so getData in the log shows whatever ApiResult holds by default.
			apiResult.setMessage(msg.toString());
			apiResult.setSuccess(true);
			apiArgs.setResult(apiResult);
			logger.info(String.format("执行完成，执行结果：%1$s，结果信息：%2$s", apiResult.getData(), apiResult.getMessage()));
		}
	}

	private DataPackageUploader uploadPacket(String data) {
		// 接收并导入zip包到传输包中
		byte[] dataPacket = Hex.decode(data);
		String packetSecret = SysParaUtil.getPacketSecret();
		ZipInputStream zipInputStream = null;
		if (StringUtils.isNotBlank(packetSecret)) {
			// 使用GBK解码方式读取zip包
			zipInputStream = new ZipInputStream(new ByteArrayInputStream(dataPacket), packetSecret.toCharArray(),
					Charset.forName("GBK"));
		} else {
			zipInputStream = new ZipInputStream(new ByteArrayInputStream(dataPacket), Charset.forName("GBK"));
		}
		// Construction already reads the stream, so success is checked both before and after
		// doUpload. The uploader is returned on every path so callers can read isSuccess and
		// getMsg.
		DataPackageUploader uploader = new DataPackageUploader(zipInputStream);
		if (!uploader.isSuccess()) {
			logger.info("数据接收失败：" + uploader.getMsg());
			return uploader;
		}
		// 标记包来源类型为：传输
		uploader.setDatasourceType(PacketDataSourceTypeEnum.DATASOURCE_TRANSFER);
		// 执行上传
		uploader.doUpload();
		if (!uploader.isSuccess()) {
			logger.info("上传失败：" + uploader.getMsg());
			return uploader;
		}
		return uploader;
	}

	/**
	 * 执行同步
	 *
	 */
	private void doSync(ApiArgs apiArgs, LogRecorder msg, ApiResult apiResult, Map<String, Object> params) {
		// doSync is reached from both the audited-packet shortcut and the normal sync path. Every
		// branch stores its result in apiArgs before returning.
		logger.info("开始执行传输包同步...");

		// 判断目标环境是否允许远程同步，不允许则直接返回异常信息
		boolean canRemoteSync = SysParaUtil.canRemoteSync();
		// A refusal here reports SYN_FAILED even on the shortcut path, where no transfer happened
		// in this call.
		if (!canRemoteSync) {
			logger.info("当前环境不支持远程同步");
			apiResult.setMessage(msg.append(ResManager.loadKDString(
					"传输包已传输成功，但数据同步失败。目标环境类型非“SIT环境”，为保障目标环境数据安全，不允许被远程同步，请在目标环境“传输包管理”菜单中进行同步操作。详细环境控制可在“参数设置”进行查看。",
					"DataPkgTransferAndSynService_2", "sys-ricc-platform")).toString());
			apiResult.setSuccess(false);
			apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
			apiArgs.setResult(apiResult);
			return;
		}

		// 获取要同步的传输包
		String packetNumber = (String) params.get("packetNumber");
		ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
		// At most one primary key is fetched, matched by number alone and regardless of status.
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket",
				new QFilter("number", "=", packetNumber).toArray(), null, 1);
		// When the packet is missing, it is re-uploaded from the same request data and then looked
		// up again.
		if (pks.isEmpty()) {
			logger.info("目标环境找不到需要同步的包。");

			// 尝试重新传输
			String data = (String) params.get("data");
			DataPackageUploader uploader = uploadPacket(data);
			if (!uploader.isSuccess()) {
				apiResult = ApiResult.fail(msg.append(StringUtils.addPeriodIfMissing(String.format(
						ResManager.loadKDString("目标环境传输包丢失，重新传输包上传失败：%s。", "DataPkgTransferAndSynService_3",
								"sys-ricc-platform", new Object[0]),
						uploader.getMsg()))).toString());
				apiResult.setData(TransferStatusEnum.FAILED.getVal());
				apiArgs.setResult(apiResult);
				return;
			}

			// 重新查询需要同步的传输包
			pks = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket",
					new QFilter("number", "=", packetNumber).toArray(), null, 1);
		}
		pks.forEach(pk -> listSelectedRows.add(new ListSelectedRow(pk)));

		// 执行同步
		Map<String, Object> methodParam = new HashMap<>(3);
		methodParam.put("selectRows", listSelectedRows.serialize());
		try {
			SyncDataPacketTask syncDataPacketTask = new SyncDataPacketTask();
			syncDataPacketTask.execute(RequestContext.get(), methodParam);
		} catch (Exception e) {
			logger.error("执行同步发生异常 ", e);
			apiResult = ApiResult
					.fail(msg.append(ResManager.loadKDString("同步时发生异常：", "DataPkgTransferAndSynService_4",
							"sys-ricc-platform", new Object[0]), e).toString());
			apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
			apiArgs.setResult(apiResult);
			return;
		}
		apiResult.setSuccess(true);
		DynamicObject pkg;
		// The packet is reloaded after the task so that its syncstate decides the outcome.
		pkg = BusinessDataServiceHelper.loadSingle(pks.get(0), "ricc_datapacket", "syncstate");

		String synStatus = pkg.getString("syncstate");
		QFilter[] qFilters = new QFilter[] { new QFilter("taskid", "=", methodParam.get("taskId")),
				new QFilter("packet", "=", pks.get(0)) };
		// The log row is matched by the task id and the packet's primary key.
		DynamicObject logs = BusinessDataServiceHelper.loadSingle("ricc_log",
				"id,billno,name,message,message_tag,devmessage,devmessage_tag,synlogentry.seq,synlogentry.synlog_tag,synlogentry.entrysynstatus,synlogentry.entrysuccesscount,synlogentry.entryfailedcount",
				qFilters);

		DynamicObjectCollection entryLogs = logs.getDynamicObjectCollection("synlogentry");
		// Entry rows are serialized with their own type into the recorder so they travel with the
		// result.
		if (!Objects.isNull(entryLogs) && !entryLogs.isEmpty()) {
			String entryLogsStr = DynamicObjectSerializeUtil.serialize(entryLogs.toArray(),
					entryLogs.getDynamicObjectType());
			msg.setEntryLogs(entryLogsStr);
		}

		// Only a syncstate of 1 counts as success. Any other value reports failure with the log's
		// message_tag text as the reason.
		if (StringUtils.equals(synStatus, "1")) {
			apiResult.setData(TransferStatusEnum.SYN_SUCCESS.getVal());
			msg.append(TransferStatusEnum.SYN_SUCCESS.getName());
		} else {
			apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
			msg.append(TransferStatusEnum.SYN_FAILED.getName());
			msg.append(String.format(ResManager.loadKDString("原因如下：%s",
					"DataPkgTransferAndSynService_5", "sys-ricc-platform", new Object[0]), logs.get("message_tag")),
					logs.getString("devmessage_tag"));

		}
		apiResult.setMessage(msg.toString());

		apiArgs.setResult(apiResult);
		logger.info(String.format("执行同步完成，执行结果：%1$s，结果信息：%2$s", apiResult.getData(), apiResult.getMessage()));
	}
}
