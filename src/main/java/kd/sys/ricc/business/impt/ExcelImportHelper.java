/*
 * Prepares Excel files for import and runs each one through the platform import service, then
 * collects the outcome. The two parse methods take either a single uploaded file or a zip of
 * files. When any field needs handling, they stream each workbook through an ExcelReader with a
 * BillCoverSheetHandler into a new SXSSF workbook, upload the bytes to the attachment file
 * service, and return file-name/url maps. batchExecuteExcelImport builds one FormShowParameter and
 * passes each map to executeExcelImport. That method creates a bos_importlog record, opens the
 * import form view, starts the import service, polls the log until it is complete, closes the view
 * and reads the per-sheet counts. The log id ties every step of one run together.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.AttachAndPictureTransHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.SelfDependenceEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * excel导入帮助类
 */
public class ExcelImportHelper {

	private static final Log logger = LogFactory.getLog(ExcelImportHelper.class);

	/**
	 * Keys of each file-info map built by the parse methods and read back by
	 * batchExecuteExcelImport.
	 */
	private static final String FILE_NAME = "fileName";
	private static final String URL = "url";

	/**
	 * 1000 * 60 * 5 = 300000 ms, the no-progress limit checked in wait2ImportEnd.
	 */
	private static final long DEFAULT_TIMEOUT_5MIN = 1000 * 60 * 5;

	/**
	 * 用于校验excel中的制单人信息或条件必录字段或特别指定的用户信息字段是否有变化，以方便覆盖
	 * 
	 * @param url 文件url
	 * @param formId 单据标识
	 * @param fileName 文件名
	 * @param conditionMustFields 条件必录字段
	 * @param coverUserFields 特别指定的用户信息字段
	 */
	public static List<Map<String, String>> parseXlsxFile(String url, String formId, String fileName,
			List<String> conditionMustFields, List<String> coverUserFields, List<String> selfDependenceFields) {
		// Holds exactly one entry on return, so a single file yields the same shape as the zip
		// path.
		List<Map<String, String>> fileInfos = new ArrayList<>();
		// 使用附件服务下载文件
		FileService fileService = FileServiceFactory.getAttachmentFileService();

		ArrayList<String> coverProps = getNeedCoverProps(formId);
		// removeAll changes the caller's list in place, so coverUserFields must be non-null and
		// modifiable.
		coverUserFields.removeAll(coverProps);

		// If no field list below is non-empty, the original url is returned and the file is
		// neither downloaded nor uploaded again; selfDependenceFields is not part of this check.
		String path = url;

		if (!coverProps.isEmpty() || !conditionMustFields.isEmpty() || !coverUserFields.isEmpty()) {
			try (InputStream inputStream = fileService.getInputStream(url);
					ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

				// Writes the rebuilt workbook into baos, which is then copied into a new input
				// stream for the upload.
				coverBillCreatorInfo(formId, coverProps, conditionMustFields, coverUserFields, selfDependenceFields,
						inputStream, baos);

				// The form's app id is passed to the upload together with the form id.
				String appId = FormMetadataCache.getFormAppId(formId);
				// 上传到文件中心
				path = FileUtils
						.upload2FileService(fileName, formId, appId, fileService,
								new ByteArrayInputStream(baos.toByteArray()));
			} catch (Exception e) {
				logger.error(e);
				// Any failure, from download through upload, is logged and rethrown with the file
				// name in the message, the exception detail appended, and the cause kept.
				throw new RiccBizException(
						String.format(CommonConstant.getImportFileErrorTip(), fileName)
								+ CommonUtil.getExceptionDetailInfo(e),
						e);
			}
		}

		Map<String, String> fileInfo = new HashMap<>(2);
		fileInfo.put(FILE_NAME, fileName);
		fileInfo.put(URL, path);
		fileInfos.add(fileInfo);

		return fileInfos;
	}

	/**
	 * 解析压缩文件，处理数据包中的excel文件
	 * 
	 * @param in
	 * @param formId
	 * @param conditionMustFields
	 * @param coverUserFields
	 * @return
	 */
	public static List<Map<String, String>> parseXlsxZipFile(InputStream in, final String formId,
			List<String> conditionMustFields, List<String> coverUserFields, SdpOutputParams result) {
		List<Map<String, String>> fileInfos = new ArrayList<>();
		ArrayList<String> coverProps = getNeedCoverProps(formId);
		coverUserFields.removeAll(coverProps);

		// The entity's self-dependence props arrive as one comma-separated string, e.g. "a,b"
		// becomes [a, b]; a blank value leaves the list empty.
		String props = SelfDependenceEnum.getPropsByEntityName(formId);
		List<String> selfPropList = new ArrayList<>(1);
		if (StringUtils.isNotBlank(props)) {
			selfPropList = Arrays.asList(props.split(","));
		}

		// Entry names are decoded with the GBK charset; the outer try closes the zip stream and
		// catches IOException.
		try (ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
			ZipEntry nextEntry;
			// Fetched once per archive and reused for every uploaded entry.
			String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
					new Object[] { formId });
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			// Declared outside the loop so that finally can close the last buffer.
			ByteArrayOutputStream baos = null;
			try {
				// Order per entry: skip _attach.json files and the attach/ directory, upload other
				// attach/ entries, reject anything not ending in .xlsx, then process and upload
				// the workbook.
				while ((nextEntry = zipInputStream.getNextEntry()) != null) {
					String fileName = nextEntry.getName();
					// 自动过滤附件目录及_attach.json文件
					if (fileName.endsWith("_attach.json")
							|| fileName.equals("attach/")) {
						continue;
					}

					// 上传附件到文件服务
					if (fileName.startsWith("attach/")) {
						// The helper reads the current entry from the zip stream and records it in
						// result.
						AttachAndPictureTransHelper.uploadAttachTemp(fileName, zipInputStream, result);
						continue;
					}

					// Any other non-xlsx entry, directories included, stops the whole archive. The
					// catch below rewraps this error under the generic archive message and keeps
					// it as the cause.
					if (!fileName.endsWith(".xlsx")) {
						String msgTpl = ResManager.loadKDString("文件“%s”无法识别为excel文件，请重新打包进行传输同步或联系管理员进行处理。",
								"ExcelImportHelper_14", "sys-ricc-platform", new Object[0]);
						throw new RiccBizException(String.format(msgTpl, fileName));
					}

					baos = new ByteArrayOutputStream();
					// Without any field to handle, the entry bytes are copied unchanged. Unlike
					// parseXlsxFile, self-dependence props alone also send the entry through the
					// rebuild.
					if (coverProps.isEmpty() && conditionMustFields.isEmpty() && coverUserFields.isEmpty()
							&& selfPropList.isEmpty()) {
						// 无需覆盖字段，直接输出
						FileUtils.inputStreamToOutputStream(zipInputStream, baos);
					} else {
						// ZipInputStream reports end of data at the end of the current entry, so
						// only this workbook is read.
						coverBillCreatorInfo(formId, coverProps, conditionMustFields, coverUserFields, selfPropList,
								zipInputStream, baos);
					}
					// 上传到文件中心
					String path = FileUtils
							.upload2FileService(fileName, formId, appId, fileService,
									new ByteArrayInputStream(baos.toByteArray()));

					// One map is added per xlsx entry, in archive order; an archive that holds
					// only attachments returns an empty list.
					Map<String, String> fileInfo = new HashMap<>(2);
					fileInfo.put(FILE_NAME, fileName);
					fileInfo.put(URL, path);
					fileInfos.add(fileInfo);
				}
			} catch (Exception e1) {
				logger.error("parseXlsxZipFile 发生异常", e1);
				throw new RiccBizException(ResManager.loadKDString("压缩文件内容处理出现异常。", "ExcelImportHelper_0",
						"sys-ricc-platform", new Object[0]), e1);
			} finally {
				// Closes the current entry and the last buffer, and also the caller's stream in,
				// which cannot be reused afterwards.
				zipInputStream.closeEntry();
				if (null != baos) {
					baos.close();
				}
				in.close();
			}
		} catch (IOException e) {
			// Catches IOExceptions raised while opening or closing the streams, including those
			// thrown inside the finally block above.
			logger.error("parseXlsxZipFile2 发生异常", e);
			throw new RiccBizException(ResManager.loadKDString("压缩文件处理出现异常。", "ExcelImportHelper_1",
					"sys-ricc-platform", new Object[0]), e);
		}
		return fileInfos;
	}

	/**
	 * Runs one file through the import. showParameter must carry BillFormId, ServiceAppId and
	 * ListName. This method writes Url and logId into that same object, so in a batch each call
	 * replaces the previous file's values. Errors are returned in the result rather than thrown.
	 */
	public static ExcelImportResult executeExcelImport(String fileUrl, String fileName, FormShowParameter showParameter) {

		ExcelImportResult result = new ExcelImportResult(fileName);

		String formId = (String) showParameter.getCustomParam("BillFormId");
		String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
		String entityDisplayName = (String) showParameter.getCustomParam("ListName");

		// The log record comes first, because the opened page, the polling and the result parsing
		// all key on its id.
		Object logId = createImportlog(entityDisplayName);
		showParameter.setCustomParam("Url", CommonUtil.checkUrl(fileUrl));
		showParameter.setCustomParam("logId", logId);

		String pageId = openFormView(formId, showParameter);
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
		// The view is looked up without plugins; a null view ends the run with a message about
		// page permission.
		if (view == null) {
			return result.setError(ResManager.loadKDString("导入失败，可能是用户没有对应页面的权限，请尝试更换登录用户。", "ExcelImportHelper_2",
					"sys-ricc-platform", new Object[0]));
		}
		try {
			// startImport is called with the page id and log id; completion is detected afterwards
			// by polling the log, not by the return of this call.
			DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport",
					new Object[] { pageId, logId.toString() });

		} catch (Exception e) {
			logger.error("调用导入微服务发生异常", e);
			return result
					.setError(ResManager.loadKDString("导入出现未知异常。", "ExcelImportHelper_3",
							"sys-ricc-platform", new Object[0]))
					.append(CommonUtil.getExceptionDetailInfo(e));
		}

		// Sets the result's error on a timeout or repeated interruption; the log data is parsed
		// only when the result is still successful.
		wait2ImportEnd(logId, formId, pageId, result);
		if (!result.isSuccess()) {
			return result;
		}
		parseExcelImportResult(logId, result);
		return result;
	}

	/**
	 * Polls isComplete until the log's importstatus is 1. The finally block closes the form view
	 * whether polling ends normally or with an error. Only RiccBizException is turned into error
	 * text on result; any other exception propagates after the view is closed.
	 */
	private static void wait2ImportEnd(Object logId, String formId, String pageId, ExcelImportResult result) {
		logger.info(logId + " start waiting " + System.currentTimeMillis());
		// Starts at 500 ms; ScheduleUtil then adjusts the sleep after each round, capped at 5000
		// ms.
		int sleepSecond = 500;// 休眠（毫秒）
		long start = System.currentTimeMillis();
		byte interruptedCount = 0;
		int progress = 0;
		try {
			while (!isComplete(logId)) {

				// Falls back to 0 when no value is readable; 0 never exceeds the stored progress,
				// so the timeout keeps running.
				Integer lastProgress = getLatestProgress(pageId);
				// The five-minute timeout restarts only when the reported progress rises. It fires
				// when the reading has not risen for more than 300000 ms.
				if (lastProgress > progress) {
					// 重置超时开始计时时间;
					progress = lastProgress;
					start = System.currentTimeMillis();
				} else if ((System.currentTimeMillis() - start) > DEFAULT_TIMEOUT_5MIN) {
					// 取消查询，抛出异常提示用户进行处理
					throw new RiccBizException("\n" + ResManager.loadKDString(
							"数据导入的进度已经长时间未发生变化，请联系管理员确认导入任务是否已经异常终止，或稍后去单据的列表界面查看导入结果。", "ExcelImportHelper_4",
							"sys-ricc-platform", new Object[0]));
				}
				try {
					Thread.sleep(sleepSecond);
				} catch (InterruptedException e) {
					// Post-increment means interrupts one to four see 0 to 3 and pass. The fifth
					// sees 4 and, since 4 > 3, throws.
					if (interruptedCount++ > 3) {
						logger.info(logId + " InterruptedException ", e);
						throw new RiccBizException(
								"\n" + ResManager.loadKDString("任务执行已被多次中断。", "ExcelImportHelper_5",
										"sys-ricc-platform", new Object[0]),
								e);
					}
				}
				// 动态计算休眠时间,最长休眠5秒
				sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
			}
		} catch (RiccBizException e) {
			// Error text, the exception message, a log-id label and the log id are appended in
			// that order.
			logger.error("等待导入任务结束时发生异常", e);
			result.setError(ResManager.loadKDString("等待导入任务结束时发生异常。", "ExcelImportHelper_6",
					"sys-ricc-platform", new Object[0]))
					.append(e.getMessage())
					.append(ResManager.loadKDString("导入日志id：", "ExcelImportHelper_7", "sys-ricc-platform",
							new Object[0]))
					.append(logId.toString());
		} finally {
			closeFormView(formId, pageId);
		}

		logger.info(logId + " end waiting " + System.currentTimeMillis());
	}

	/**
	 * Reads the JSON that the import page keeps under Cached_Import_Logger. A missing cache, blank
	 * JSON, or an absent, empty or non-numeric progress yields 0; e.g. " 45 " is trimmed and
	 * parsed to 45.
	 */
	private static Integer getLatestProgress(String pageId) {
		Integer lastProgress = 0;
		IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
		if (cache != null) {
			String importLog = cache.get("Cached_Import_Logger");
			if (StringUtils.isNotBlank(importLog)) {
				JSONObject map = JSON.parseObject(importLog);
				Object obj = map.get("progress");
				if (obj != null && !"".equals(obj)) {
					try {
						lastProgress = Integer.parseInt(String.valueOf(obj).trim());
					} catch (NumberFormatException e) {
						logger.info("ExcelImpl.import.getProgress出现转换问题，无法将获取的progress转换成int：" + obj, e);
					}
				}
			}
		}
		return lastProgress;
	}

	/**
	 * The data column holds JSON whose info object maps entries to serialized ImportLogger values.
	 * If the log is missing, or its data is empty, only error text is set.
	 */
	private static void parseExcelImportResult(Object importLogId, ExcelImportResult result) {
		DynamicObject log = QueryServiceHelper.queryOne("bos_importlog",
				"id, importstatus, data, total, failed", new QFilter("id", "=", importLogId).toArray());
		if (log != null) {
			String data = log.getString("data");
			if (!StringUtils.isEmpty(data)) {
				JSONObject info = JSON.parseObject(data).getJSONObject("info");
				boolean success = true;
				// Total and failed add up over the info entries (one per sheet) and each entry's
				// report is appended. Success stays false once any entry has failures or a
				// total of zero or less.
				for (Object value : info.values()) {
					// Worked example: entries (total 10, failed 0) and (total 5, failed 2) give
					// total 15 and failed 2. success becomes false at the second entry and stays
					// false. An empty info object leaves the result's counts and success flag
					// untouched.
					ImportLogger importLogger = (ImportLogger) SerializationUtils.fromJsonString(value.toString(),
							ImportLogger.class);
					if (importLogger.getFailed() > 0) {
						success = false;
					} else if (importLogger.getTotal() <= 0) {
						success = false;
					}
					result.setTotal(result.getTotal() + importLogger.getTotal());
					result.setFailed(result.getFailed() + importLogger.getFailed());
					result.setSuccess(success);
					result.append(importLogger.toString());
				}
			} else {
				result.setError("\n"
						+ ResManager.loadKDString("导入日志中数据为空，无法解析，请到单据列表界面查看导入结果进行确认，导入日志id：", "ExcelImportHelper_8",
								"sys-ricc-platform", new Object[0]))
						.append(importLogId.toString())
						.append("。");
			}
		} else {
			result.setError("\n"
					+ ResManager.loadKDString("导入日志未成功查询到，请到单据列表界面查看导入结果进行确认，导入日志id。", "ExcelImportHelper_9",
							"sys-ricc-platform", new Object[0]))
					.append(importLogId.toString());
		}
	}

	/**
	 * @param fileInfos excel文件：url、文件名
	 * @param formId 单据标识
	 * @param pageEnterParam 页面进入参数
	 * @param pageType 页面类型
	 * @param excelParams 导入参数
	 * @return ExcelImportResult
	 */
	public static ExcelImportResult batchExecuteExcelImport(List<Map<String, String>> fileInfos, String formId,
			String pageEnterParam, String pageType, Map<String, String> excelParams) {

		ExcelImportResult sumResult = new ExcelImportResult(
				ResManager.loadKDString("批量导入结果", "ExcelImportHelper_10", "sys-ricc-platform", new Object[0]));

		// A null or empty list returns at once with an error, and no import parameter is built.
		if (fileInfos == null || fileInfos.isEmpty()) {
			return sumResult.setError(
					ResManager.loadKDString("导入的内容为空", "ExcelImportHelper_11", "sys-ricc-platform", new Object[0]));
		}

		// 构造导入参数
		FormShowParameter showParameter = ImportParamAdapter.createFormShowParameter4Import(formId, pageType);
		ImportParamAdapter.setExcelParams(formId, showParameter, excelParams);
		// The excel params and then the page-entry params are written into the single show
		// parameter that every file in the batch reuses.
		ImportParamAdapter.specialFormParameters(pageEnterParam, showParameter);
		// fileinfos 仅1条，则直接返回执行结果
		if (fileInfos.size() == 1) {
			// A single file returns its own result directly, without the batch title or per-batch
			// timing text.
			return ExcelImportHelper.executeExcelImport(fileInfos.get(0).get(URL), fileInfos.get(0).get(FILE_NAME),
					showParameter);
		}
		// 执行导入逻辑
		for (int i = 1; i <= fileInfos.size(); i++) {
			Map<String, String> fileInfo = fileInfos.get(i - 1);
			long start = System.currentTimeMillis();
			ExcelImportResult subResult = ExcelImportHelper.executeExcelImport(fileInfo.get(URL), fileInfo.get(FILE_NAME),
					showParameter);
			// Each batch adds its number, its elapsed time and its own report to the summary text.
			sumResult.append(
					String.format(
							ResManager.loadKDString("%n第%1$s批，导入耗时%2$s%n%3$s。", "ExcelImportHelper_12",
									"sys-ricc-platform", new Object[0]),
							i, TimeCostUtil.getUsedTime(start, System.currentTimeMillis()), subResult.getReport()));
			// One failed file marks the whole batch as failed, but later files are still imported.
			if (!subResult.isSuccess()) {
				sumResult.setSuccess(false);
			}
			sumResult.setTotal(sumResult.getTotal() + subResult.getTotal());
			sumResult.setFailed(sumResult.getFailed() + subResult.getFailed());
		}

		return sumResult;
	}

	/**
	 * Creates and saves a bos_importlog record with billstatus C and importstatus 0; isComplete
	 * waits for that status to become 1. The bill number comes from the code rule service, and the
	 * saved record's primary key is returned as the log id.
	 */
	public static Object createImportlog(String name) {

		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
		DynamicObject dyn = (DynamicObject) objType.createInstance();
		dyn.set("name", name);
		dyn.set("billstatus", "C");
		dyn.set("importstatus", "0");
		dyn.set("createtime", TimeServiceHelper.now());
		ICodeRuleService coderule = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		String billno = coderule.getNumber("bos_importlog", dyn, null);
		dyn.set("billno", billno);
		// save returns the saved objects, and the first one supplies the primary key returned
		// below.
		dyn = (DynamicObject) SaveServiceHelper.save((IDataEntityType) objType, new Object[] { dyn })[0];
		return dyn.getPkValue();
	}

	/**
	 * True once the record has importstatus 1; a log that never reaches 1 keeps wait2ImportEnd
	 * polling until its timeout.
	 */
	private static boolean isComplete(Object logId) {
		return QueryServiceHelper.exists("bos_importlog",
				new QFilter("id", "=", logId).and("importstatus", "=", "1").toArray());
	}

	/**
	 * Builds the form config for the parameter, then sends a loadData action to its page id; the
	 * same id is returned for the view lookup and for closing.
	 */
	private static String openFormView(String formId, FormShowParameter parameter) {
		FormConfigFactory.createConfig(parameter);
		DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
				new Object[] {
						parameter.getPageId(),
						"[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]" });
		return parameter.getPageId();
	}

	/**
	 * Sends an itemClick on the toolbar's close item to the page, which ends the view opened by
	 * openFormView.
	 */
	private static void closeFormView(String formId, String pageId) {
		DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
				new Object[] {
						pageId,
						"[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]" });
	}

	/**
	 * 处理excel文件的制单人信息或条件必录字段或自依赖字段
	 * 
	 * @param entityNumber 实体编号
	 * @param coverProps 需要处理的实体字段
	 * @param conditionMustFields 条件必录字段
	 * @param coverUserFields 用户信息字段
	 * @param selfPropFields 自依赖字段
	 * @param in 源文件输入流
	 * @param out 处理后的文件输出流
	 */
	private static void coverBillCreatorInfo(String entityNumber, ArrayList<String> coverProps,
			List<String> conditionMustFields, List<String> coverUserFields, List<String> selfPropFields, InputStream in,
			OutputStream out) {

		// SXSSF keeps 3000 rows per sheet in memory and flushes older rows to temporary files,
		// which dispose removes after the write.
		try (SXSSFWorkbook wb = new SXSSFWorkbook(3000)) {
			if (!coverProps.isEmpty() || !conditionMustFields.isEmpty() || !coverUserFields.isEmpty()
					|| !selfPropFields.isEmpty()) {
				// 仅当需要处理指定字段或者有条件必录、特别指定或自依赖字段，才执行以下代码
				ExcelReader excelReader = new ExcelReader();
				// The handler receives wb and the field lists, and wb is written to out once
				// reading ends.
				excelReader.read(in, new BillCoverSheetHandler(wb, coverProps, conditionMustFields, coverUserFields,
						selfPropFields, entityNumber));
			}

			wb.write(out);
			wb.dispose();
		} catch (Exception e) {
			String msg = ResManager.loadKDString("处理excel文件的制单人信息或条件必录字段或自依赖字段时发生异常：", "ExcelImportHelper_13",
					"sys-ricc-platform", new Object[0]);
			// Any read or write failure is rethrown with the cause, and the caller adds its own
			// message.
			throw new RiccBizException(msg, e);
		}
	}

	/**
	 * Combines the system cover config with the entity's properties; the result feeds both parse
	 * methods.
	 */
	private static ArrayList<String> getNeedCoverProps(String entityNumber) {
		ArrayList<String> coverProps = new ArrayList<>();

		String coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
		DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
		loadNeedCoverProps(coverConfig, coverProps, props, false);

		return coverProps;
	}

	/**
	 * 获取需要进行覆盖处理的字段名称
	 * 
	 * @param coverConfig 覆盖导入字段配置
	 * @param coverProps 处理字段集合
	 * @param props 数据模型属性集合
	 * @param isEntryProp
	 */
	private static void loadNeedCoverProps(String coverConfig, ArrayList<String> coverProps,
			DataEntityPropertyCollection props, boolean isEntryProp) {
		// Recurses into entry properties and skips fields that cannot be imported. Modifier and
		// modify-date fields are always added; creator and create-date fields are added only when
		// the config is "all". Names are appended without removing duplicates.
		for (IDataEntityProperty prop : props) {
			if (prop instanceof EntryProp) {
				DataEntityPropertyCollection entryProperties = ((EntryProp) prop).getDynamicCollectionItemPropertyType()
						.getProperties();
				loadNeedCoverProps(coverConfig, coverProps, entryProperties, true);
			} else if (prop instanceof IFieldHandle) {
				boolean isImportable = ((IFieldHandle) prop).isImportable();
				if (!isImportable) {
					continue;
				}

				String propName = prop.getName();
				if (prop instanceof CreaterProp || prop instanceof CreateDateProp) {
					if ("all".equals(coverConfig)) {
						coverProps.add(propName);
					}
				} else if (prop instanceof ModifierProp || prop instanceof ModifyDateProp) {
					coverProps.add(propName);
				}
			}
		}
	}

	/**
	 * Returns the first operation whose type is importdata, or null when there is none.
	 */
	public static Map<String, Object> getImportOpInfo(String entityNumber) {
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);

		Map<String, Object> importOp = null;
		for (Map<String, Object> op : ops) {
			String opType = (String) op.get("type");
			if ("importdata".equals(opType)) {
				importOp = op;
				break;
			}
		}

		return importOp;
	}
}
