/*
 * Packages the metadata of the selected development apps into configuration sub data packets. The
 * selected apps are grouped by business cloud, and each group is exported into a temporary
 * directory tree: the cloud, app and page metadata, the XML descriptors and a filelist.txt. Each
 * app is zipped into its own dm package, and all of them are zipped into one outer package that is
 * uploaded and turned into a sub data packet row. Rows for all clouds are saved together only
 * after every cloud succeeds. State is shared through the view's page cache (zip root, current app
 * path, error text, app order), the selectedMetaInfo summary builder and the complete/total
 * progress counters.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

public class MetaDataExportHelper {

    private static final Log logger = LogFactory.getLog(MetaDataExportHelper.class);

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String BIZCLOUD = "bizcloud";

    /**
     * Joins a cloud id and cloud number into one grouping key in appListGroupByCloud;
     * exportMetadata splits the key back at the same separator.
     */
    private static final String KEY_SPLIT = "'-'";

    private static final String DETAILERRORINFO = "detailerrorinfo";

    private static final String DATAMODEL = "datamodel";
    
    /**
     * Page cache key for the per-export root directory. exportMetadata writes it, and zipDmFile
     * reads it, so zipDmFile depends on that earlier put.
     */
    private static final String ZIP_PATH = "zippath";
    /**
     * 安装包临时路径
     */
    private static final String SELECT_APP_PATH = "selectapppath";

    private static final String PREINSDATA = "preinsdata";

    // 选择的元数据信息
    private final StringBuilder selectedMetaInfo = new StringBuilder();

    private IFormView view;

    private AddPacketProgress addPacketProgress;


    /**
     * Counts apps exported so far across all clouds of one request. It is reset before the cloud
     * loop and sent with total as progress feedback.
     */
    private int complete = 0;

    /**
     * Set to the number of requested app ids, including ids the query did not find, so progress
     * may not reach total.
     */
    private int total = 0;

    private List<String> crIdList = new ArrayList<>();

    public MetaDataExportHelper(IFormView view, AddPacketProgress addPacketProgress) {
        this.view = view;
        this.addPacketProgress = addPacketProgress;
    }

    /**
     * Runs one exportMetadata per cloud group. For example, apps A and B in cloud X plus app C in
     * cloud Y give two groups, two calls and two sub packets saved in one batch. An empty query
     * result or any null from exportMetadata raises RiccBizException. Only RiccBizException is
     * caught here, and it is rethrown with its message appended to a localized prefix.
     */
    public String exportMetadataByCloud(ListSelectedRow selectedPacket, List<String> selectAppList, Map<String, List<String>> bizIdToIdMap){
        QFilter idFilter = new QFilter("id", "in", selectAppList);
        DynamicObjectCollection appInfos = QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP,
                "id,number,isv,name,version,bizcloud.id,bizcloud.number",
                new QFilter[]{idFilter});
        if (appInfos.size() <= 0) {
            throw new RiccBizException(ResManager.loadKDString("选择的应用信息异常，可能已被删除。", "MetaDataExportHelper_0", "sys-ricc-platform", new Object[]{}));
        }
        total = selectAppList.size();
        // Reports progress 0 of total before any export work starts.
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, 0);
        // 默认取第一个业务云信息置于安装包最外层，其内每个业务云组成一个安装包，彼此独立。
        String defaultCloudNum = appInfos.get(0).getString("bizcloud.number");
        // The first queried app's number, together with the first cloud number, names the outer
        // package for every cloud group in this request.
        String defaultAppNum = appInfos.get(0).getString("number");
        // 默认所有业务云内的安装包的版本均为1.5。
        String defaultAppVersion = "1.5";
        List<String> appNums = new ArrayList<>(16);
        Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos, appNums);
        // The guide's number prefixes the uploaded file name, and its id is stored on each sub
        // packet row.
        DynamicObject guide = ConfigItemHelper.queryGuideByNumber("ricc_metadata_export", "id,name,number");
        Set<Map.Entry<String, List<String>>> entrySet = cloudAppListMap.entrySet();
        List<DynamicObject> subdataPackets = new ArrayList<>(entrySet.size());
        try {
            complete = 0;
            for (Map.Entry<String, List<String>> entry : entrySet) {
                DynamicObject subdataPacket = exportMetadata(selectedPacket, entry.getKey(), defaultCloudNum, defaultAppNum, defaultAppVersion, guide, entry.getValue(), bizIdToIdMap);
                if (subdataPacket == null) {
                    throw new RiccBizException(ResManager.loadKDString("导出元数据异常，请重试。", "MetaDataExportHelper_1", "sys-ricc-platform", new Object[]{}));
                } else {
                    subdataPackets.add(subdataPacket);
                }
            }
            // Saving happens only after the loop, so a failure in any cloud leaves no sub packets
            // saved for this packet.
            SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), subdataPackets);
            return "success";
        } catch (RiccBizException e) {
            logger.error("导出元数据发生异常", e);
            throw new RiccBizException(StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("导出元数据异常，请重试。%s", "MetaDataExportHelper_2", "sys-ricc-platform",
                    new Object[]{}), e.getMessage())), e);
        }
    }

    /**
     * Groups app ids by their cloud key. For example, two apps in cloud id 1001 with number fi
     * both land under "1001'-'fi" in query order. The map is a HashMap, so the order in which
     * clouds are exported is not fixed. As a side effect, each app number is appended to appNums.
     */
    private Map<String, List<String>> appListGroupByCloud(DynamicObjectCollection appInfos, List<String> appNums) {
        Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfos.size());
        for (DynamicObject oneApp : appInfos) {
            String cloudId = oneApp.getString(BIZCLOUD + ".id");
            String cloudNumber = oneApp.getString(BIZCLOUD + ".number");
            String key = cloudId + KEY_SPLIT + cloudNumber;
            String appId = oneApp.getString("id");
            appNums.add(oneApp.getString("number"));
            List<String> appIdList = new ArrayList<>();
            List<String> keyVal = cloudAppListMap.get(key);
            if (keyVal != null) {
                appIdList = keyVal;
            }
            appIdList.add(appId);
            cloudAppListMap.put(key, appIdList);
        }
        return cloudAppListMap;
    }

    /**
     * Returns the sub packet row for one cloud group, or null on an empty list or any failure. The
     * caller turns null into an exception. The layout is
     * localPath/<defaultCloud>-<defaultApp>-dm/<traceId>/datamodel/1.5/main/<app>. That path
     * depends only on the defaults and the trace id, so successive calls in one request reuse the
     * same root, which the final block deletes.
     */
    public DynamicObject exportMetadata(ListSelectedRow selectedPacket, String cloudInfo, String defaultCloudNum, String defaultAppNum, String defaultAppVersion, DynamicObject guide,
                             List<String> selectAppList, Map<String, List<String>> bizIdToIdMap){
        if (selectAppList == null || selectAppList.isEmpty()) {
            return null;
        }
        String localPath = FileUtils.generateLocalPath();
        String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
        String defaultDmPath = localPath + File.separator + defaultAppPackageName;
        String traceIdHash = RequestContext.get().getTraceId();
        String defaultZipPath = defaultDmPath + File.separator + traceIdHash;
        // Publishes the zip root so that zipDmFile can find the directory to compress.
        view.getPageCache().put(ZIP_PATH, defaultZipPath);
        String defaultAppPath = defaultZipPath + File.separator + DATAMODEL + File.separator + defaultAppVersion + File.separator + "main";
        try {
            File defaultAppFile = FileUtils.createFile(defaultAppPath).getCanonicalFile();
            defaultAppFile.mkdirs();
        } catch (Exception e) {
            logger.error("安装包创建失败", e);
            return null;
        }
        List<String> appZipNames = new ArrayList<>();
        // Error text already in the page cache starts this cloud's error log. New errors are only
        // added to the local builder and are not written back to the cache.
        String detailErrorInfoStr = view.getPageCache().get(DETAILERRORINFO);
        StringBuilder detailErrorInfo = new StringBuilder();
        detailErrorInfo.append(detailErrorInfoStr == null ? "" : detailErrorInfoStr);
        List<String> appNumberList = new ArrayList<>(selectAppList.size());
        // Cleared per call so that each sub packet's summary describes only its own cloud's apps.
        selectedMetaInfo.delete(0, selectedMetaInfo.length());
        // Accumulates the file count recorded on the sub packet: the listing size for each app
        // plus one for appInfo.xml.
        AtomicInteger count = new AtomicInteger();
        for (String selectAppId : selectAppList) {
            // An app whose metadata cannot be loaded is skipped with no error text and no progress
            // increment.
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            if (selectAppMeta == null) {
                continue;
            }
            JSONArray dbschemaMsg = new JSONArray();
            JSONArray preinsdataMsg = new JSONArray();
            String appName = selectAppMeta.getName().getLocaleValue();
            String appNum = selectAppMeta.getNumber();
            selectedMetaInfo.append("\n------");
            selectedMetaInfo.append(getfirstNodeText(appName, appNum, ""));
            selectedMetaInfo.append("------");
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            appNumberList.add(selectAppNum);
            String selectCloudId = selectAppMeta.getBizCloudID();
            DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, BOS_DEVPORTAL_BIZCLOUD, "number");
            // The lowercased cloud number names the per-app dm package. It is an empty string when
            // the cloud cannot be loaded.
            String selectCloudNum = selectCloudObject == null ? "" : selectCloudObject.getString("number").toLowerCase();
            String selectAppPath = defaultAppPath + File.separator + selectAppNum;
            view.getPageCache().put(SELECT_APP_PATH, selectAppPath);
            // 每个元数据单独生成安装包，安装包命名为 业务云编号-应用编号-dm。
            String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
            InputStream appMd5Input = null;
            try {
                File selectAppFile = FileUtils.createFile(selectAppPath).getCanonicalFile();
                if (!selectAppFile.exists()) {
                    selectAppFile.mkdirs();
                }

                DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
                // A missing cloud is written to the error log and the app is skipped. The continue
                // still runs the finally block, but progress is not incremented.
                if (Objects.isNull(cloudObject)) {
                    detailErrorInfo.append(String.format(ResManager.loadKDString("%1$s所在的业务云%2$s不存在。", "MetaDataExportHelper_3", "sys-ricc-platform", new Object[]{}), appName, selectCloudId));
                    continue;
                }
                // 导出选择的应用对应业务云的元数据。
                DevportalUtil.expCloudMetadata(selectCloudId,selectAppPath,"EXPORT_CLOUD");
                selectedMetaInfo.append('\n').append(ResManager.loadKDString("业务云：", "MetaDataExportHelper_4", "sys-ricc-platform", new Object[]{})).append('\n');
                selectedMetaInfo.append(cloudObject.getString("name"));
                selectedMetaInfo.append('-');
                selectedMetaInfo.append(selectCloudId);
                // 需要导出应用本身的信息(包括菜单，功能分组)。
                DevportalUtil.expAppMetadata(selectAppId, selectAppPath,"EXPORT_APP");
                selectedMetaInfo.append("\n\n").append(ResManager.loadKDString("应用信息(包括菜单、功能分组)如下。", "MetaDataExportHelper_5", "sys-ricc-platform", new Object[]{})).append('\n');
                selectedMetaInfo.append(appName);
                selectedMetaInfo.append('\n');
                selectedMetaInfo.append('\n').append(ResManager.loadKDString("页面：", "MetaDataExportHelper_6", "sys-ricc-platform", new Object[]{}))
                        .append('\n');
                // Every selected app id needs an entry in bizIdToIdMap. Without one this call
                // throws, and the catch below makes the whole cloud return null.
                if (!bizIdToIdMap.get(selectAppId).isEmpty()) {
                    for (String pageId : bizIdToIdMap.get(selectAppId)) {
                        // Page ids that no longer exist in bos_formmeta are skipped rather than
                        // exported.
                        if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pageId, "bos_formmeta");
                            DevportalUtil.expFormMetadata(pageId, selectAppPath,"EXPORT_PAGE");
                            selectedMetaInfo.append(obj.getLocaleString("name").getLocaleValue());
                            selectedMetaInfo.append('-');
                            selectedMetaInfo.append(obj.getString("number"));
                            selectedMetaInfo.append('\n');
                        }
                    }
                }
                List<String> sqlNameList = new ArrayList<>();
                boolean hasXmlFlag = false;
                // 生成xml文件
                AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);
                view.getPageCache().remove(SELECT_APP_PATH);
                // 获取目录下所有相对子路径，写入filelist.txt
                List<String> fileList = new ArrayList<>();
                String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                // Lists every file currently under datamodel. The paths are then cut to
                // datamodel-relative form, such as .../datamodel/1.5/main/fi/x.xml becoming
                // /1.5/main/fi/x.xml.
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                count.getAndAdd(appSourceList.size());
                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    // 去除filelist.txt这个文件
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                // 重新写filelist.txt文件
                String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                // Zips the whole zip root into dm/<cloud>-<app>-dm.zip and records the name for
                // the outer zip.
                zipDmFile(appPackageName);
                appZipNames.add(appPackageName);
                String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
                appMd5Input = Files.newInputStream(zipPath);
                // Removes this app's exported directory so that the next app's listing and zip do
                // not carry its files.
                if (selectAppFile.exists()) {
                    AppUtils.deleteKd(selectAppFile);
                }
            } catch (Exception e) {
                logger.error(e);
                return null;
            }finally {
                if (appMd5Input != null) {
                    try {
                        appMd5Input.close();
                    } catch (Exception exception) {
                        logger.error(exception);
                        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
                    }
                }
            }
            // Progress advances only for apps that reached the end of the try block.
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, ++complete);
        }
        DynamicObject subDataPacket;
        try {
            // An app order stored in the page cache as a JSON list replaces the order collected in
            // the loop when writing appInfo.xml.
            String appSequenceInfo = view.getPageCache().get("appsequenceinfo");
            if (StringUtils.isNotBlank(appSequenceInfo)) {
                appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
            }
            // appInfo.xml is written at the zip root beside the dm folder and adds one to the file
            // count.
            if (appNumberList != null && !appNumberList.isEmpty()) {
                String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                // appInfo.xml放到zip包外层
                AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                count.getAndIncrement();
            }
            // 增加错误信息文件
            if (detailErrorInfo.length() > 0) {
                String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                // 放到zip包外层
                createLogInfo(detailErrorInfo.toString(), packagePath);
            }
            // Combines the per-app zips named in appZipNames into <defaultAppPackageName>.zip
            // inside the zip root. That file is the one uploaded.
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            // The name has the form <guide number>_<current millis>.zip.
            String fileName = guide.getString("number") + "_" + System.currentTimeMillis() + ".zip";
            String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
            // 上传
            List<DynamicObject> list = CommonUtil.uploadDataPacket(selectedPacket.getPrimaryKeyValue(), localPath, downloadPath, uploadPath, fileName);
            // An empty upload result counts as failure, and the caller then raises an exception.
            if (list.isEmpty()) {
                logger.error("上传文件失败，请重试！");
                return null;
            }
            // 生成自构建参数
            Map<String, Object> custParam = new HashMap<>();
            // Recovers the cloud id and number from the grouping key, so "1001'-'fi" splits into
            // 1001 and fi.
            String[] cloudInfoArr = cloudInfo.split(KEY_SPLIT);
            custParam.put("cloudId", cloudInfoArr[0]);
            custParam.put("cloudNumber", cloudInfoArr[1]);
            // 构建子数据包
            subDataPacket = SubDataPacketDispatch.createEntryRow(DataPacketTypeEnum.CONFIG.getVal(),
                    guide.getLong("id"), -1, list.get(0).getLong("id"), fileName, custParam, selectedMetaInfo.toString(), count.get());
        } catch (Exception e) {
            logger.error("导出元数据异常。", e);
            return null;
        } finally {
            // Always deletes the zip root. The parent <cloud>-<app>-dm directory is removed only
            // when nothing else remains in it, such as exports from other requests.
            try {
                File zipFile = FileUtils.createFile(defaultZipPath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    // 删除无用目录
                    String appNumberStr = localPath + File.separator + defaultAppPackageName;
                    File appNumberPath = FileUtils.createFile(appNumberStr);
                    if (appNumberPath.listFiles().length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        if(!deleteFlag){
                            logger.warn("delete file"+appNumberPath.getAbsolutePath()+"fail.");
                        }
                    }
                }
            } catch (Exception ioExp) {
                logger.error(ioExp);
                AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", ioExp.getMessage());
            }
        }
        return subDataPacket;
    }

    /**
     * Replaces any existing file at packagePath with the given text as UTF-8. It is used for both
     * filelist.txt and errorInfo.txt. I/O errors are logged and not rethrown, and if createNewFile
     * returns false nothing is written.
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        File packageFile = FileUtils.createFile(packagePath);
        OutputStream fos = null;
        try {
            if (packageFile.exists()) {
                boolean delete = packageFile.delete();
                if(!delete){
                    logger.warn("delete file"+packageFile.getAbsolutePath()+"fail.");
                }
            }
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error(e);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", e.getMessage());
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    logger.error(exception);
                    AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
                }
            }
        }
    }


    /**
     * Needs ZIP_PATH in the page cache, which exportMetadata puts there first. The zip root, when
     * it exists, is compressed into dm/<appPackageName>.zip under that same root. An IOException
     * is rethrown as RiccBizException, which exportMetadata's catch turns into a null result.
     */
    public void zipDmFile(String appPackageName) {
        String zipPath = view.getPageCache().get(ZIP_PATH);
        JSONArray files = new JSONArray();
        File file = FileUtils.createFile(zipPath);
        if (file.exists()) {
            files.add(zipPath);
        }
        File dmFile = FileUtils.createFile(zipPath + File.separator + "dm");
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }
        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            logger.error(e);
            throw new RiccBizException(e);
        }
    }

    /**
     * Builds a summary heading such as 【Finance-fi】 followed by the localized metadata label. The
     * industry is added in parentheses, as in 【Finance-fi(Retail)】, only when it is not blank.
     */
    public static String getfirstNodeText(String appName, String appNumber, String industryName) {
        StringBuilder firNodeText = new StringBuilder("【");
        firNodeText.append(appName);
        firNodeText.append('-');
        firNodeText.append(appNumber);
        if (StringUtils.isNotBlank(industryName)) {
            firNodeText.append('(');
            firNodeText.append(industryName);
            firNodeText.append(')');
        }
        firNodeText.append('】');
        firNodeText.append(ResManager.loadKDString("元数据", "MetaDataExportHelper_7", "sys-ricc-platform", new Object[]{}));
        return firNodeText.toString();
    }
}
