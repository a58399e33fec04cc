/*
 * Exports developer-portal metadata for the selected applications into uploadable zip packages,
 * and can also commit the same files to a git repository. exportMetadataByCloud loads the apps,
 * groups them by business cloud and calls exportMetadata once per group. Each call writes every
 * app's files into a temporary tree, zips each app into a dm package, wraps those into one outer
 * zip, uploads it and builds a sub data packet row. With push enabled, pullGitFile must run first
 * because it fills the git path, credential and record fields. exportMetadata then mirrors the
 * files into the git working copy, and pushGitFile writes kdpkgs.json and commits. The per-app
 * selection fields (page, script, bill type, code rule and workbench ids and the two flags) are
 * refilled by getLoadResourceIdList before that app's export steps read them.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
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

import org.apache.commons.io.FilenameUtils;

/**
 * @description  元数据导出
 *
 */

public class MetaDataExportHandler {
    
    private static final Log logger = LogFactory.getLog(MetaDataExportHandler.class);

    /**
     * Suffixes matched at the end of flattened tree node ids in getLoadResourceIdList; the text
     * before each suffix, after the '#', is the page or script id.
     */
    private static final String PAGE = "_page";
    private static final String SCRIPT = "_script";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BIZCLOUD = "bizcloud";
    /**
     * The separator is the three-character text quote, dash, quote. It builds group keys such as
     * "123'-'fi" and splits them again. String.split reads it as a regex whose quotes match
     * literally, so "123'-'fi" splits into "123" and "fi".
     */
    private static final String KEY_SPLIT = "'-'";
    /**
     * Page-cache key whose text seeds the per-group error log that is written to errorInfo.txt.
     */
    private static final String DETAILERRORINFO = "detailerrorinfo";
    private static final String DATAMODEL = "datamodel";
    /**
     * Page-cache key for the current group's zip root. exportMetadata stores it and zipDmFile
     * reads it back, so zipDmFile only works after exportMetadata has set it.
     */
    private static final String ZIP_PATH = "zippath";
    private static final String SQLENTRYENTITY = "sqlentryentity";
    /**
     * Page-cache key holding the current app's package directory while that app is exported; it is
     * removed once the app's files are written.
     */
    private static final String SELECT_APP_PATH = "selectapppath";
    /**
     * JSON keys read from each entry of the SQL arrays in exportDbData.
     */
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";
    private static final String PREINSDATA = "preinsdata";
    private static final String SELECTAPPIDS = "selectappids";
    private static final String APPIDSVALUE = "appidsvalue";
    private static final String LEFTROOT = "leftroot";

    /**
     * Per handler instance summary text. exportMetadata empties it at
     * the start of each cloud group and passes its content to that group's sub packet.
     */
    private final StringBuilder selectedMetaInfo = new StringBuilder();

    /**
     * Source of the form model (ispush flag, SQL entry rows) and of the page cache used as a side
     * channel for paths, tree selections and error text.
     */
    private IFormView view;

    /**
     * May be null; the fail calls check for null before use.
     */
    private AddPacketProgress addPacketProgress;
    
    /**
     * Apps finished so far across all cloud groups of one run; it is reset in
     * exportMetadataByCloud and incremented after each app in exportMetadata.
     */
    private int complete = 0;

    /**
     * Number of requested app ids, not of loaded rows, used as the progress bar maximum.
     */
    private int total = 0;

    /** 待导出的页面id */
    private List<String> pageIds = new ArrayList<>();

    /** 待导出的脚本id */
    private List<String> scriptIds = new ArrayList<>();

    /**
     * Set per app when the app node itself is selected, or when every resource is taken; causes
     * exportApp to run.
     */
    private boolean appFlag = false;

    /**
     * Set per app when the cloud node is selected, or when the app is its cloud's base app; causes
     * exportBizCloud to run.
     */
    private boolean cloudFlag = false;

    /** 单据类型 */
    private List<String> btIdList = new ArrayList<>();

    /** 编码规则 */
    private List<String> crIdList = new ArrayList<>();

    /** 应用工作台方案id */
    private List<Long> wkBenchList = new ArrayList<>();

    /** 待导出的节点信息 */
    private List<String> treeNodeList = new ArrayList<>();

    /**
     * Git fields stay empty unless pullGitFile found cached credentials. exportMetadata checks
     * gitDataModelPath before it creates any git directory.
     */
    private String gitLocalPath = "";

    private File gitLocalRepo = null;

    private String gitDataModelPath = "";

    private String userName = "";

    private String passgit = "";

    private String gitConfigUrl = "";

    /** git仓库中的元数据记录文件 */
    private String jsonFileName = "kdpkgs.json";

    /**
     * Path of kdpkgs.json inside the git working copy, set by pullGitFile and written by
     * pushGitFile.
     */
    private String metaJsonPath = "";

    private File metaJsonFile = null;

    /**
     * Top-level content of the remote kdpkgs.json without its datamodel list; pushGitFile adds run
     * details and the merged list before writing it back.
     */
    private LinkedHashMap<String, Object> paramMap = new LinkedHashMap<>(16);

    /**
     * Per-item records written under datamodel in kdpkgs.json. It starts with remote records of
     * apps outside this export, and exportApp, exportBizCloud and exportPage append the records
     * made in this run.
     */
    private List<Map<String, Object>> dataModelMaps = new ArrayList<>(16);

    /**
     * Base names of every file under each exported app's git directory, collected for the commit
     * file list and the commit detail text.
     */
    private List<String> appFileNameList = new ArrayList<>(16);

    /**
     * The view must be open, since every step reads its model or page cache; the progress object
     * may be null.
     */
    public MetaDataExportHandler(IFormView view, AddPacketProgress addPacketProgress) {
        this.view = view;
        this.addPacketProgress = addPacketProgress;
    }

    /**
     * 导出元数据
     * @param selectedPacket
     * @param selectAppList
     * @return
     */
    public String exportMetadataByCloud(ListSelectedRow selectedPacket, List<String> selectAppList) {
        // Filters the app table to the selected ids; ids that no longer exist simply return no
        // row.
        QFilter idFilter = new QFilter("id", "in", selectAppList);
        DynamicObject[] appInfos = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, "id,number,isv,name,version," +
                "bizcloud.id as cloudid,bizcloud", new QFilter[]{idFilter});
        // Only an empty result is rejected; a partially missing selection continues with the rows
        // that loaded.
        if (appInfos.length <= 0) {
            throw new RiccBizException(ResManager.loadKDString("勾选的应用信息异常，可能已被删除。",
                    "MetaDataExportHandler_0", "sys-ricc-platform", new Object[0]));
        }
        total = selectAppList.size();
        // 初始化进度条
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, 0);
        // The first loaded app supplies the cloud and app numbers for the outer package name of
        // every group. For example cloud "fi" and app "gl" give "fi-gl-dm".
        String defaultCloudNum = ((DynamicObject) appInfos[0].get(BIZCLOUD)).getString("number");
        String defaultAppNum = appInfos[0].getString("number");
        // The fixed version becomes one level of the package layout, as in
        // datamodel/1.5/main/<app>.
        String defaultAppVersion = "1.5";
        List<String> appNums = new ArrayList<>(16);
        //通过appInfos取得这个cloud'-'cloudNumber 和对应的app
        Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos, appNums);

        // The guide row supplies the id stored on each sub packet and the number that prefixes
        // each uploaded file name.
        DynamicObject guide = ConfigItemHelper.queryGuideByNumber("ricc_metadata_export", "id,name,number");
        Set<Map.Entry<String, List<String>>> entrySet = cloudAppListMap.entrySet();
        List<DynamicObject> subdataPackets = new ArrayList<>(entrySet.size());

        DynamicObject dataEntity = view.getModel().getDataEntity();
        boolean isPush = dataEntity.getBoolean("ispush");
        //推送git，先拉取远端文件，然后会将本地修改提交到远端库
        if (isPush) {
            // The pull has to run before any export because it sets the git paths that
            // exportMetadata checks. Any result without "success" is returned as the message and
            // nothing is exported.
            String pullResult = pullGitFile(appNums);
            if (!pullResult.contains("success")) {
                return pullResult;
            }
        }

        try {
            // Resetting here keeps the progress count from the previous run out of this one.
            complete = 0;
            for (Map.Entry<String, List<String>> entry : entrySet) {
                // A null result means that group failed at some step; it is turned into an
                // exception so that no sub packet of this run is saved.
                DynamicObject subdataPacket = exportMetadata(selectedPacket, entry.getKey(), defaultCloudNum,
                		defaultAppNum, defaultAppVersion, guide, entry.getValue(), isPush);
                if (subdataPacket == null) {
                    throw new RiccBizException(ResManager.loadKDString("导出元数据异常，请重试。",
                            "MetaDataExportHandler_1", "sys-ricc-platform", new Object[0]));
                }
                subdataPackets.add(subdataPacket);
            }
            // All sub packets are saved in one batch only after every group succeeded.
            SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), subdataPackets);
        } catch (RiccBizException e) {
            logger.error("导出元数据发生异常",e);
            throw new RiccBizException(String.format(ResManager.loadKDString("导出元数据异常，请重试。%s。",
                    "MetaDataExportHandler_2", "sys-ricc-platform", new Object[0]), e.getMessage()), e);
        }
        //推送git，导出本地后提交到远程库
        if (isPush && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(passgit)) {
            // The filter picks the data packet row whose commit status pushGitFile updates.
            QFilter filter = new QFilter("id", "=", selectedPacket.getPrimaryKeyValue());
            String pushResult = pushGitFile(filter);
            if (!pushResult.contains("success")) {
                return pushResult;
            }
        }
        return "success";
    }

    /**
     * 从远端拉取git文件
     * @param appNums
     * @return
     */
    public String pullGitFile(List<String> appNums){
        // The page cache holds the encrypted git user name per current user, and this key finds
        // it.
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_"+currUserId;
        String encryptUserName = view.getPageCache().get(key);
        //分布式缓存
        String distributeKey = Instance.getClusterName() +"."+ RequestContext.get().getAccountId()+".git."+encryptUserName;
        //获取分布式缓存
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ricc_git_userInfo", new DistributeCacheHAPolicy());
        // Without a cache entry nothing is set and "success" is returned, so the export runs with
        // the git fields empty and the later push is skipped.
        if (cache.contains(distributeKey)) {
            userName = Encrypters.decode(encryptUserName);
            String encryptPassGit = (String) cache.get(distributeKey,"passgit");
            passgit = Encrypters.decode(encryptPassGit);
            String gitUrl = (String) cache.get(distributeKey,"giturl");
            String gitBranch = (String) cache.get(distributeKey,"gitbranch");
            //当前应用git的本地路径
            gitLocalPath = FileUtils.generateLocalPath();
            gitLocalRepo = FileUtils.createFile(gitLocalPath);
            if (!gitLocalRepo.exists()) {
                gitLocalRepo.mkdirs();
            }
            //当前应用datamodel下存放元数据文件的位置
            gitDataModelPath = gitLocalPath + File.separator + "datamodel";
            File gitDataModelFile = FileUtils.createFile(gitDataModelPath);
            if (!gitDataModelFile.exists()) {
                gitDataModelFile.mkdirs();
            }
            //JSON文件目录
            metaJsonPath = gitLocalPath + File.separator + jsonFileName;
            metaJsonFile = new File(FileUtils.cleanString(metaJsonPath));

            // 本地没有仓库时克隆远程库
            gitConfigUrl = gitLocalPath + File.separator + ".git";
            File gitFile = new File(FileUtils.cleanString(gitConfigUrl));
            FileInputStream inputStream = null;
            if (!gitFile.exists()) {
                try {
                    // The clone runs only when URL, branch, user and password are all non-empty.
                    // Otherwise the code goes straight to reading any kdpkgs.json already present.
                    if (StringUtils.isNotEmpty(gitUrl) && StringUtils.isNotEmpty(gitBranch) && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(passgit)) {
                        String result = GITCodeHostingServiceImpl.cloneRepository(gitUrl, gitLocalPath, gitBranch, null, userName, passgit);
                        // The clone service reports through its text; anything without "success"
                        // marks the progress as failed and is returned to the caller.
                        if (!result.contains("success")) {
                            result = StringUtils.addPeriodIfMissing(ResManager.loadKDString("拉取远程分支到本地仓库失败，请检查北斗系统登录页信息是否正确：%s",
                                    "MetaDataExportHandler_16", "sys-ricc-platform", new Object[]{result}));
                            if (addPacketProgress != null) {
                                addPacketProgress.fail(result);
                            }
                            return result;
                        }
                    }
                    if(metaJsonFile.isFile()){
                        inputStream = new FileInputStream(metaJsonFile);
                        String resStr = FileUtils.inputStreamToString(inputStream);
                        // Replaces paramMap with the parsed remote file, so remote top-level keys
                        // are carried into the next write.
                        paramMap = JSON.parseObject(resStr, LinkedHashMap.class);
                        if(!paramMap.isEmpty() && paramMap.containsKey(DATAMODEL) && paramMap.get(DATAMODEL) != null){
                            List<Map<String, Object>> remoteDataModelMaps = (List) paramMap.get(DATAMODEL);
                            if(!remoteDataModelMaps.isEmpty()){
                                for(Map<String, Object> dataModelMap:remoteDataModelMaps){
                                    String appNumber = (String) dataModelMap.get("appnumber");
                                    // Remote records of apps exported in this run are dropped,
                                    // since this run adds fresh ones. If the remote has records
                                    // for gl and ar and only gl is exported, just the ar record is
                                    // kept.
                                    if(appNums.contains(appNumber)){
                                        continue;
                                    }
                                    // Entries of apps not in this export are kept; pushGitFile
                                    // stores them with the ones collected in this run.
                                    dataModelMaps.add(dataModelMap);
                                }
                                // The list is removed here and put back by pushGitFile as the
                                // merged dataModelMaps.
                                paramMap.remove(DATAMODEL);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("拉取远程分支到本地仓库失败:%s。",
                            "MetaDataExportHandler_17", "sys-ricc-platform", new Object[]{e.getMessage()}));
                }finally {
                    if (inputStream != null) {
                        safeClose(inputStream);
                    }
                }
            }
        }
        return "success";
    }

    /**
     * 推送git文件到远端库
     * @param filter
     * @return
     */
    public String pushGitFile(QFilter filter){
    	try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Each push stamps the record file with the time, domain URL, tenant and account of
            // the exporting environment.
            paramMap.put("createdate",simpleDateFormat.format(new Date()));
            paramMap.put("domainurl",UrlService.getDomainContextUrl());
            paramMap.put("tenantcode",RequestContext.get().getTenantId());
            paramMap.put("accountid",Long.valueOf(RequestContext.get().getAccountId()));
            paramMap.put(DATAMODEL,dataModelMaps);
            // kdpkgs.json is written before the file list is built so that the commit includes its
            // new content.
            FileUtils.writeMap2File(FileUtils.cleanString(metaJsonPath), paramMap);

			// The commit list holds base names only: those found under .git, the app file names
			// and the record file name.
			List<String> gitConfigFiles = getFileNameList(FileUtils.cleanString(gitConfigUrl));
			gitConfigFiles.addAll(appFileNameList);
			gitConfigFiles.add(jsonFileName);

            // 提交注释
            String annotation = UUID.randomUUID().toString().substring(0, 23);
            // 提交全量文件
            String gitResult = GITCodeHostingServiceImpl.commitAndPush(gitLocalPath, userName, passgit, annotation,
                    gitConfigFiles);
            // 更新数据包状态
            DynamicObject dataPacket = BusinessDataServiceHelper.loadSingle("ricc_datapacket", "commitstatus,commitid,commitdetail,commitdetail_tag", filter.toArray());
            // A failed commit marks the progress as failed and returns the message, and the packet
            // row is left unchanged.
            if (!gitResult.contains("success")) {
                gitResult = StringUtils.addPeriodIfMissing(ResManager.loadKDString("提交代码仓失败，请检查北斗系统登录页信息是否正确：%s",
                        "MetaDataExportHandler_18", "sys-ricc-platform", new Object[]{gitResult}));
                if (addPacketProgress != null) {
                    addPacketProgress.fail(gitResult);
                }
                return gitResult;
            } else {
            	// Status "1" records a successful commit on the data packet.
            	dataPacket.set("commitstatus", "1");
                dataPacket.set("commitid", annotation);
				String fileListStr = ResManager.loadKDString("文件清单", "MetaDataExportHandler_20", "sys-ricc-platform", new Object[0]);
				List<String> transferDetail = new ArrayList<>(16);
				transferDetail.add(fileListStr);
				transferDetail.addAll(appFileNameList);
				// The label and file names are joined with commas. Every comma then becomes CRLF
				// for the full list, and the short form is cut to 20 characters plus "...". For
				// example "文件清单,a.xml" is 10 characters and stays whole.
				String joinStr = String.join(",", transferDetail);
				String allFileNameStr = joinStr.replace(",", "\r\n");
				if (joinStr.length() > 20) {
					joinStr = joinStr.substring(0, 20) + "...";
				}
                dataPacket.set("commitdetail", joinStr);
                dataPacket.set("commitdetail_tag", allFileNameStr);
                SaveServiceHelper.saveOperate("ricc_datapacket", new DynamicObject[]{dataPacket}, OperateOption.create());
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("提交代码仓失败:%s",
                    "MetaDataExportHandler_19", "sys-ricc-platform", new Object[]{e.getMessage()}));
        } finally {
            // The local working copy is deleted after every push attempt, whether it succeeded,
            // returned a failure or threw.
            if (gitLocalRepo != null) {
                FileUtils.deleteLocalFile(gitLocalRepo);
            }
        }
        return "success";
    }

	/**
	 * Walks the directory tree and keeps only the last path segment of each file, after turning
	 * backslashes into slashes. "C:\\r\\a\\x.xml" becomes "x.xml", and equal names from different
	 * folders are all kept.
	 */
	private List<String> getFileNameList(String gitLocalPath) {
		List<String> appFileList = new ArrayList<>(16);
		DevportalUtil.recursiveFiles(gitLocalPath, appFileList);
		List<String> fileNameList = new ArrayList<>(16);
		for (String addfileName : appFileList) {
			String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
			String fileName = splitFileNames[splitFileNames.length - 1];
			fileNameList.add(fileName);
		}
		return fileNameList;
	}

    /**分组处理*/
    private Map<String, List<String>> appListGroupByCloud(DynamicObject[] appInfos, List<String> appNums) {
        Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfos.length);
        for (DynamicObject oneApp : appInfos) {
            // The key joins cloud id and number, such as "123'-'fi". HashMap gives no set order of
            // groups, so the group processing order is not the selection order.
            String cloudId = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("id");
            String cloudNumber = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("number");
            String key = cloudId + KEY_SPLIT + cloudNumber;
            String appId = oneApp.getString("id");
            appNums.add(oneApp.getString("number"));
            List<String> appIdList = new ArrayList<>();
            // Get-or-create: the first app of a cloud starts a new list, and later apps of that
            // cloud are appended to it.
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
     * 单次的导出
     *
     * @param selectedPacket 数据包
     * @param cloudInfo 云信息
     * @param defaultCloudNum 默认云编码
     * @param defaultAppNum 默认应用编码
     * @param defaultAppVersion 默认应用版本
     * @param guide 数据包类型
     * @param selectAppList 勾选的应用
     * @param isPush 推送git
     * @return
     */
    public DynamicObject exportMetadata(ListSelectedRow selectedPacket, String cloudInfo, String defaultCloudNum,
    		String defaultAppNum, String defaultAppVersion, DynamicObject guide, List<String> selectAppList,
    		boolean isPush) {
        // An empty group yields null, which the caller turns into an export error.
        if (selectAppList == null || selectAppList.isEmpty()){
            return null;
        }
        // 当前应用的本地路径，包含所有选中的应用
        String localPath = FileUtils.generateLocalPath();
        //设置本地包名
        String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
        //应用在git仓库的本地路径
        String gitCloudPath = "";
        //推送git的场景，需要创建云目录、应用目录
        if (isPush) {
            // Git directories are made only when pullGitFile set the datamodel path. The cloud
            // folder is the lowercased number from the group key, so "123'-'FI" gives
            // datamodel/fi.
            if(StringUtils.isNotEmpty(gitDataModelPath)){
                String cloudName = cloudInfo.split(KEY_SPLIT)[1].toLowerCase();
                gitCloudPath = gitDataModelPath+ File.separator + cloudName;
                File gitCloudFile = FileUtils.createFile(gitCloudPath);
                if (!gitCloudFile.exists()) {
                    gitCloudFile.mkdirs();
                }
            }
        }
        // 当前应用的本地路径，包含所有选中的应用
        String defaultDmPath = localPath + File.separator + defaultAppPackageName;
        // The request trace id is one directory level, keeping this request's files apart inside
        // the package folder.
        String traceIdHash = RequestContext.get().getTraceId();
        //应用路径
        String defaultZipPath = defaultDmPath + File.separator + traceIdHash;
        // Stored for zipDmFile, which reads the zip root from the page cache rather than taking it
        // as a parameter.
        view.getPageCache().put(ZIP_PATH, defaultZipPath);
        String defaultAppPath = defaultZipPath + File.separator + "datamodel" + File.separator
                + defaultAppVersion + File.separator + "main";
        try {
            // If the datamodel/1.5/main tree cannot be created, the whole group returns null
            // before any app is processed.
            File defaultAppFile = FileUtils.createFile(defaultAppPath).getCanonicalFile();
            defaultAppFile.mkdirs();
        } catch (Exception e) {
            logger.error("安装包创建失败",e);
            return null;
        }
        List<String> appZipNames = new ArrayList<>();
        int sqlRowCount = view.getModel().getEntryRowCount(SQLENTRYENTITY);
        // Error text left in the page cache by earlier steps is carried into this group's log, and
        // app loading problems are appended to it.
        String detailErrorInfoStr = view.getPageCache().get(DETAILERRORINFO);
        StringBuilder detailErrorInfo = new StringBuilder();
        detailErrorInfo.append(detailErrorInfoStr == null? "" : detailErrorInfoStr);
        List<String> appNumberList = new ArrayList<>(selectAppList.size());
        // The summary text is emptied per group, so each sub packet describes only its own apps.
        selectedMetaInfo.delete(0, selectedMetaInfo.length());
        // Counts files placed in the package, plus one for appInfo.xml. The total is stored on the
        // sub packet.
        AtomicInteger count = new AtomicInteger();
        // Becomes true when any app in the group exported pages, and is passed on as the isControl
        // parameter.
        boolean isControl = false;
        //循环遍历选中的应用
        for (String selectAppId : selectAppList) {
            //获取应用信息
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            if (selectAppMeta == null) {
                continue;
            }
            JSONArray dbschemaMsg = new JSONArray();
            JSONArray preinsdataMsg = new JSONArray();
            //获取数据库的建表语句，存放至JSONArray内
            AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, view.getModel());
            //获取勾选的资源信息以及资源下未加载信息
            getLoadResourceIdList(selectAppId, detailErrorInfo);
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            String gitAppPath = "";
            //推送git库，需要在云目录下与应用同级创建版本目录
            if(isPush){
                if(StringUtils.isNotEmpty(gitCloudPath)){
                    // The git copy of an app lives at datamodel/<cloud>/1.5/main/<app>. A
                    // directory already there from the pulled repository is handed to
                    // deleteLocalFile before new files are written.
                    gitAppPath = gitCloudPath + File.separator + defaultAppVersion + File.separator + "main" + File.separator +
                            selectAppNum;
                    File gitAppFile = FileUtils.createFile(gitAppPath);
                    if (!gitAppFile.exists()) {
                        gitAppFile.mkdirs();
                    }else {
                        //删除本地文件
                        FileUtils.deleteLocalFile(gitAppFile);
                    }
                }
            }
            appNumberList.add(selectAppNum);
            // 获取应用所在云信息
            String selectCloudId = selectAppMeta.getBizCloudID();
            DynamicObject selectCloudObject = BusinessDataServiceHelper
                    .loadSingleFromCache(selectCloudId, "bos_devportal_bizcloud", "number");
            // The cloud here is the app's own cloud, looked up from its metadata and lowercased,
            // and it names the per-app package.
            String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
            String selectAppPath = defaultAppPath + File.separator + selectAppNum;
            view.getPageCache().put(SELECT_APP_PATH, selectAppPath);
            // Per-app package name, such as "fi-gl-dm", which also becomes the dm zip name.
            String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
            InputStream appMd5Input = null;
            try {
                File selectAppFile = FileUtils.createFile(selectAppPath).getCanonicalFile();
                if (!selectAppFile.exists()) {
                    selectAppFile.mkdirs();
                }
                // Exports run in a fixed order: cloud, app, pages, scripts, database files, code
                // rules, bill types, workbench schemes, then the XML descriptors that list what
                // was written.
                if (cloudFlag) {
                    exportBizCloud(defaultAppVersion, isPush, selectCloudId, selectAppPath,
                    		gitAppPath, selectCloudNum, selectAppNum);
                }
                if (appFlag) {
                    exportApp(defaultAppVersion, isPush, selectAppId, selectAppPath, gitAppPath,
                    		selectCloudNum, selectAppNum);
                }
                if(!pageIds.isEmpty()){
                	isControl = true;
                	// 一次加载页面及其修改人信息
    				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_formmeta");
    				DynamicObject[] pageDyms = BusinessDataServiceHelper.load(pageIds.toArray(), dataEntityType);
    				Map<String, DynamicObject> pageDymMap = Arrays.stream(pageDyms).collect(Collectors
                            .toMap(pageDym -> pageDym.getString("id"), pageDym -> pageDym, (k1, k2) -> k2));
    				// Only pages with a non-empty modifier id take part in the user query; those
    				// ids are parsed as longs.
    				List<Long> modifierIdList = Arrays.stream(pageDyms).filter(pageDym -> StringUtils.isNotEmpty(pageDym
                            .getString("modifierid"))).map(pageDym -> Long.valueOf(pageDym.getString("modifierid")))
                            .collect(Collectors.toList());
                    DynamicObjectCollection userDyms = QueryServiceHelper.query("bos_user", "id,name",
                            new QFilter[]{new QFilter("id", "in", modifierIdList)});
                    Map<String, DynamicObject> userDymMap = userDyms.stream()
                            .collect(Collectors.toMap(userDym -> userDym.getString("id"), userDym -> userDym,
                                    (k1, k2) -> k2));
                    for(String pageId : pageIds){
                		// Page ids that no longer exist in bos_formmeta are skipped without an
                		// error entry.
                		boolean isExists = QueryServiceHelper.exists("bos_formmeta", pageId);
                		if(isExists) {
                            // 导出页面元数据
                			DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
                			//推送git库
                			if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                                // 添加扩展属性
                                exportPage(defaultAppVersion, pageId, gitAppPath, pageDymMap, userDymMap, selectCloudNum,
                                        selectAppNum);
                			}
                		}
                	}
                }
                if(!scriptIds.isEmpty()){
                    exportScript(isPush, selectAppPath, gitAppPath);
                }
                // 存储数据库实体表
                if (dbschemaMsg != null && !dbschemaMsg.isEmpty()) {
                	exportDbData(dbschemaMsg, selectAppPath, "dbschema", isPush, gitAppPath);
                }
                if (preinsdataMsg != null && !preinsdataMsg.isEmpty()) {
                	exportDbData(preinsdataMsg, selectAppPath, PREINSDATA, isPush, gitAppPath);
                }
                // Collects the .sql names written by the code rule, bill type and workbench steps,
                // which createAppXML records in the app descriptor.
                List<String> sqlNameList = new ArrayList<>();
                if (!crIdList.isEmpty()) {
                    // 导出编码规则
                    exportCodeRule(isPush, sqlNameList, selectAppPath, gitAppPath);
                }
                if (!btIdList.isEmpty()) {
                    // 导出单据类型
                    exportBillType(isPush, sqlNameList, selectAppPath, gitAppPath);
                }
                boolean hasXmlFlag = false;
                boolean hasGitXmlFlag = false;
                if (!wkBenchList.isEmpty()) {
                	// The package export fills sqlNameList. The git export gets a throwaway list
                	// so the names are not added twice, and it reports its own XML flag.
                	hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);
                	if(isPush && StringUtils.isNotEmpty(gitAppPath)) {
                		hasGitXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, gitAppPath, new ArrayList<>(1));
                	}
                }
                // 生成应用包的描述xml
                AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);
                if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                	AppPackageUtil.createAppXML(selectAppId, selectAppNum, gitAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasGitXmlFlag);
                }
                if(isPush){
                	// Base names of all files now in the app's git folder are added to the commit
                	// list.
                	appFileNameList.addAll(getFileNameList(gitAppPath));
                }
                view.getPageCache().remove(SELECT_APP_PATH);
                List<String> fileList = new ArrayList<>();
                // Lists every file under datamodel and keeps the part after the first "datamodel"
                // in its path. For example ".../datamodel/1.5/main/gl/a.xml" gives
                // "/1.5/main/gl/a.xml". filelist.txt itself is left out of the list text.
                String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                count.getAndAdd(appSourceList.size());
                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    // 其真实本地路径减去从datamodel开始到zip包根的路径即为zip包内相对路径
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                //安装包
                zipDmFile(appPackageName);
                appZipNames.add(appPackageName);
                String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
                appMd5Input = Files.newInputStream(zipPath);
                // The app folder is deleted after zipping, so the next app's file listing does not
                // repeat it.
                if (selectAppFile.exists()) {
                    AppUtils.deleteKd(selectAppFile);
                }
            } catch (Exception e) {
                logger.error(e);
                return null;
            } finally {
                if (appMd5Input != null) {
                    try {
                        appMd5Input.close();
                    } catch (Exception exception) {
                        logger.error(exception);
                        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
                    }
                }
            }
            // Progress advances once per exported app, counting across all groups against total.
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, ++complete);
        }
        final DynamicObject subDataPacket;
        try {
            String appSequenceInfo = view.getPageCache().get("appsequenceinfo");
            // A serialized app order in the page cache replaces the numbers collected in this loop
            // as the content of appInfo.xml.
            if (StringUtils.isNotBlank(appSequenceInfo)) {
                appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
            }
            if (appNumberList != null && !appNumberList.isEmpty()) {
                String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                count.getAndIncrement();
            }
            // errorInfo.txt is added only when some error text was gathered.
            if(detailErrorInfo.length() > 0){
                String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                createLogInfo(detailErrorInfo.toString(), packagePath);
            }
            // The per-app dm zips are combined into the outer package "<cloud>-<app>-dm.zip" under
            // the zip root.
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            // Upload name is guide number plus the millisecond clock, and the upload folder is the
            // configured save path followed by the packet number.
            String fileName = guide.getString("number") + "_" +System.currentTimeMillis()+ ".zip";
            String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
            List<DynamicObject> list = CommonUtil.uploadDataPacket(selectedPacket.getPrimaryKeyValue(), localPath,
                    downloadPath, uploadPath, fileName);
            // No uploaded file row means no sub packet, so the group returns null.
            if (list.isEmpty()) {
                logger.error("上传文件失败，请重试！");
                return null;
            }
            Map<String, Object> custParam = new HashMap<>();
            // The group key is split back into cloud id and cloud number for the sub packet
            // parameters.
            String[] cloudInfoArr = cloudInfo.split(KEY_SPLIT);
            custParam.put("cloudId", cloudInfoArr[0]);
            custParam.put("cloudNumber", cloudInfoArr[1]);
            custParam.put("isControl", isControl);
            // The sub packet row references the first uploaded file and carries the summary text
            // and file count. Parent -1 is passed as given.
            subDataPacket = SubDataPacketDispatch.createEntryRow(DataPacketTypeEnum.CONFIG.getVal(),
                    guide.getLong("id"), -1, list.get(0).getLong("id"), fileName, custParam,
                    selectedMetaInfo.toString(), count.get());
        } catch (Exception e) {
            logger.error("导出元数据异常。",e);
            return null;
        } finally {
            //删除本地文件
            dealFinally(defaultZipPath, localPath, defaultAppPackageName);
        }
        return subDataPacket;
    }

    /**
     * Builds one record for kdpkgs.json from an app, cloud or page row. A missing modify date
     * becomes an empty string.
     */
    private Map<String, Object> createMetaDataMap(DynamicObject dynamicObject, String selectCloudNum, String
            selectAppNum, String modifier) {
        LinkedHashMap<String, Object> metadataMap = new LinkedHashMap<>(16);
        metadataMap.put("name", dynamicObject.getLocaleString("name").getLocaleValue());
        metadataMap.put("number", dynamicObject.getString("number"));
        metadataMap.put("appnumber", selectAppNum);
        metadataMap.put("cloudnumber", selectCloudNum);
        metadataMap.put("modifier", modifier);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date modifydate = dynamicObject.getDate("modifydate");
        String modifydateStr="";
        if(modifydate != null){
            modifydateStr = simpleDateFormat.format(modifydate);
        }
        metadataMap.put("dcmodifydate", modifydateStr);
        return metadataMap;
    }
    
    /**
     * Exports the item again into a throwaway tree shaped like the repository,
     * datamodel/<cloud>/1.5/main/<app>, only to learn the paths of the files it yields. Paths are
     * cut at the temp root with forward slashes, so "/tmp/x/datamodel/fi/1.5/main/gl/a.xml" is
     * stored as "/datamodel/fi/1.5/main/gl/a.xml" under "files".
     */
    private void addMetaDataFile(String sourceType, String selectCloudNum, String defaultAppVersion, String selectAppNum,
    		 String id, Map<String, Object> metadataMap) {
        String tempPath = FileUtils.generateLocalPath();
        String tempDataModelPath = tempPath + File.separator + DATAMODEL + File.separator + selectCloudNum
                + File.separator + defaultAppVersion + File.separator + "main" + File.separator + selectAppNum;
        File tempDataModelFile = FileUtils.createFile(tempDataModelPath);
        if(!tempDataModelFile.exists()){
        	tempDataModelFile.mkdirs();
        }
        // An unrecognized source type exports nothing, and "files" then holds an empty list.
        if ("EXPORT_CLOUD".equals(sourceType)) {
        	DevportalUtil.expCloudMetadata(id, tempDataModelPath, "EXPORT_CLOUD");
		} else if ("EXPORT_APP".equals(sourceType)) {
			DevportalUtil.expAppMetadata(id, tempDataModelPath, "EXPORT_APP");
		} else if ("EXPORT_PAGE".equals(sourceType)) {
			DevportalUtil.expFormMetadata(id, tempDataModelPath, "EXPORT_PAGE");
		}
        if(tempDataModelFile.isDirectory()){
        	List<String> absoluteFilePaths = new ArrayList<>(16);
        	DevportalUtil.recursiveFiles(tempDataModelPath, absoluteFilePaths);
        	List<String> relativeFilePaths = new ArrayList<>(absoluteFilePaths.size());
        	for(String absoluteFilePath : absoluteFilePaths) {
        		String relativeFilePath = absoluteFilePath.substring(tempPath.length()).replace("\\", "/");
        		relativeFilePaths.add(relativeFilePath);
        	}
        	metadataMap.put("files", relativeFilePaths);
        }
        // The temporary datamodel folder is deleted once its paths are recorded.
        FileUtils.deleteLocalFile(tempDataModelFile);
    }

    /**获取勾选（需导出）的资源Id*/
    private void getLoadResourceIdList(String selectAppId, StringBuilder detailErrorInfo) {
        // All per-app selection state is reset before the tree for this app is read.
        pageIds.clear();
        scriptIds.clear();
        appFlag = false;
        cloudFlag = false;
        btIdList.clear();
        crIdList.clear();
        wkBenchList.clear();
        treeNodeList.clear();
        // The selection tree for an app is kept in the page cache under the app id as serialized
        // TreeNode text; the flattened ids go into treeNodeList.
        String selectAppNode = view.getPageCache().get(selectAppId);
        TreeNode selectAppTreeNode = null;
        if(StringUtils.isNotBlank(selectAppNode)){
            selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
            AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
        }
        // No stored tree means nothing is selected; a single node leads to
        // getNoLoadResourceIdList, which collects every resource type of the app.
        if(treeNodeList.isEmpty()){
            return;
        }else if(treeNodeList.size() == 1){
            getNoLoadResourceIdList(selectAppId,detailErrorInfo);
            return;
        }
        getSelectedAppInfo(selectAppTreeNode);
        for(String id : treeNodeList) {
            // Page and script ids take the segment after the first '#' and cut it at the suffix.
            // For example "unit#123_page" gives "123".
            if (id.endsWith(PAGE)) {
                String pageSource = id.split("#")[1];
                String pageId = pageSource.substring(0, pageSource.indexOf(PAGE));
                pageIds.add(pageId);
            } else if (id.endsWith(SCRIPT)) {
                String scriptSource = id.split("#")[1];
                String scriptId = scriptSource.substring(0, scriptSource.indexOf(SCRIPT));
                scriptIds.add(scriptId);
            } else if(id.endsWith("#cld")){
                cloudFlag = true;
            } else if(id.endsWith("#app")){
                appFlag = true;
            } else if(id.endsWith("cr")){
                crIdList.add(id.split("#cr")[0]);
            } else if(id.endsWith("bt")){
                btIdList.add(id.split("#bt")[0]);
            } else if(id.endsWith("bench")){
                String wkBenchId = id.split("#")[0];
                wkBenchList.add(Long.valueOf(wkBenchId));
            }
        }
    }

    /**
     * Appends the app's name and its ticked children to the summary text.
     */
    private void getSelectedAppInfo(TreeNode selectAppTreeNode) {
        // Nothing is added when no tree node was stored for the app.
        if(selectAppTreeNode == null){
            return;
        }
        String appName = selectAppTreeNode.getText();
        // The app name is framed by dash lines as a section header in the summary text.
        selectedMetaInfo.append("\n------");
        selectedMetaInfo.append(appName);
        selectedMetaInfo.append("------\n");
        List<TreeNode> childTreeNodeList = selectAppTreeNode.getChildren();
        //子节点为空返回
        if(childTreeNodeList == null){
            return;
        }
        getChildrenSelectedInfo(childTreeNodeList);
    }

    /**
     * Walks the selected tree depth-first. Ids containing "sec" are wrapped in 【】, and ids
     * containing "menu" start on a new line and end with '：'. A menu node "Orders" adds
     * "\nOrders：\n".
     */
    private void getChildrenSelectedInfo(List<TreeNode> childTreeNodeList) {
        for(TreeNode childTreeNode : childTreeNodeList){
            String id = childTreeNode.getId();
            if(id.contains("sec")){
                selectedMetaInfo.append('【');
            }
            if(id.contains("menu")){
                selectedMetaInfo.append('\n');
            }
            selectedMetaInfo.append(childTreeNode.getText());
            if(id.contains("sec")){
                selectedMetaInfo.append('】');
            }
            if(id.contains("menu")){
                selectedMetaInfo.append('：');
            }
            selectedMetaInfo.append('\n');
            List<TreeNode> childTreeNodeChild = childTreeNode.getChildren();
            if(childTreeNodeChild == null){
                continue;
            }else{
                getChildrenSelectedInfo(childTreeNode.getChildren());
            }
        }
    }

    /**
     * 导出编码规则和单据类型
     * @param objectFile
     * @param appPath
     * */
    public void exportSource(Object objectFile, String appPath) {
        // Only code rule and bill type files give content. Any other object produces an empty
        // ".sql" name and no lines.
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if(objectFile instanceof CoderuleFile){
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        }else if(objectFile instanceof BillTypeFile){
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // Files go to <appPath>/preinsdata/<name>.sql. FilenameUtils.getName strips any directory
        // part from the name, keeping the file inside that folder.
        Path filePath = Paths.get(FileUtils.cleanString(appPath), "preinsdata", FilenameUtils.getName(fileName + ".sql"));
        File file = FileUtils.createFile(filePath.toString());
        File coderuleAboveFile = file.getParentFile();
        if(!coderuleAboveFile.exists()){
            coderuleAboveFile.mkdirs();
        }
        // An existing file is left as it is, so a second file with the same name in the same
        // folder keeps the first one's content.
        if(!file.exists()){
            try {
                boolean fileCreate = file.createNewFile();
                if(fileCreate){
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath.toString()));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                        // Each content line is written in UTF-8 followed by the platform line
                        // separator.
                        for (String data : dataList) {
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }
            } catch (Exception ex) {
                // Write errors are only logged, so the name already added to sqlNameList stays
                // even if the file is missing.
                logger.error(ex);
            }
        }
    }

    /**将文本内容写入文件*/
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        // 校验文件路径
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        // Replaces any existing file; if the delete fails, createNewFile returns false and nothing
        // is written.
        File packageFile = FileUtils.createFile(packagePath);
        OutputStream fos = null;
        try {
            // 存在原文件就删除
            if (packageFile.exists()) {
                boolean delete = packageFile.delete();
                if (!delete) {
                    logger.warn("delete file" + packageFile.getAbsolutePath() + "fail.");
                }
            }
            boolean packageCreate = packageFile.createNewFile();
            if(packageCreate){
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                // The text is written as UTF-8 bytes with no added newline.
                fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error(e);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    logger.error(exception);
                    AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
                }
            }
        }
    }

    /**压缩dm安装包*/
    public void zipDmFile(String appPackageName) {
        // The zip root comes from the page cache, and the zip itself is written under a dm folder
        // inside that root.
        String zipPath = view.getPageCache().get(ZIP_PATH);
        JSONArray files = new JSONArray();
        File file = FileUtils.createFile(zipPath);
        if(file.exists()){
            files.add(zipPath);
        }
        // 创建dm安装包
        File dmFile = FileUtils.createFile(zipPath + File.separator + "dm");
        if(!dmFile.exists()){
            dmFile.mkdirs();
        }
        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try(ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            // Zip failures are thrown as RiccBizException, which exportMetadata catches and turns
            // into a null group.
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            logger.error(e);
            throw new RiccBizException(e);
        }
    }

    /**获取未勾选（需导出）的资源Id*/
    public void getNoLoadResourceIdList(String bizAppId, StringBuilder detailErrorInfo) {
    	AppMetadata appMeta;
    	try {
    		// A load failure is recorded in the error text and leaves all lists empty for this
    		// app.
    		appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
    	} catch (Exception e) {
    		detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：加载应用失败" +
                    " ，id=%s。", "MetaDataExportHandler_3", "sys-ricc-platform", new Object[0]), bizAppId));
    		logger.error("getNoLoadResourceIdList：加载应用失败，id=" + bizAppId, e);
    		return;
    	}
    	String appType = appMeta.getDevType();
    	String masterAppId = appMeta.getMasterId();
        String appName = appMeta.getName().getLocaleValue();
        String appNum = appMeta.getNumber();
        String inheritPath = appMeta.getInheritPath();
        // The first-level node definitions decide which resource types are gathered; each branch
        // below is chosen by a node's number.
        JSONArray firNodesArr = AppPackageUtil.getFirNodes();
        selectedMetaInfo.append("\n------");
        selectedMetaInfo.append(MetaDataDeployHandler.getFirstNodeText(appName, appNum, ""));
        selectedMetaInfo.append("------");
        for (Object firNodeObj : firNodesArr) {
            JSONObject firNode = (JSONObject) firNodeObj;
            String firNumber = firNode.getString("number");
            // The cloud is exported with an app only when that app exists and is the cloud's base
            // app. A missing cloud is noted in the error text.
            if("cloudnum".equals(firNumber)) {
            	String bizCloudId = appMeta.getBizCloudID();
            	DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
            	if (Objects.isNull(cloudObject)) {
            		detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：%1$s所在的业务云%2$s不存在。", "MetaDataExportHandler_4", "sys-ricc-platform", new Object[0]), appName, bizCloudId));
            		continue;
            	} else {
            		String cloudBaseAppId = cloudObject.getString("baseapp_id");
                    QFilter qFilter = new QFilter("id", "=", cloudBaseAppId);
                    QFilter[] filters = new QFilter[]{qFilter};
                    Boolean cloudBaseAppExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
                    if (Boolean.TRUE.equals(cloudBaseAppExist) && bizAppId.equals(cloudBaseAppId)) {
                        selectedMetaInfo.append('\n').append(ResManager.loadKDString("业务云：", "MetaDataExportHandler_5",
                                "sys-ricc-platform", new Object[0])).append('\n');
                        selectedMetaInfo.append(cloudObject.getString("name"));
                        selectedMetaInfo.append('-');
                        selectedMetaInfo.append(bizCloudId);
                        cloudFlag = true;
                    }
            	}
            }
            // The app node always sets appFlag, and the app name is added under the app info
            // heading.
            if("appnum".equals(firNumber)){
                selectedMetaInfo.append("\n\n").append(ResManager.loadKDString
                        ("应用信息(包括菜单、功能分组)：",
                                "MetaDataExportHandler_6", "sys-ricc-platform", new Object[0])).append('\n');
                selectedMetaInfo.append(appName);
                selectedMetaInfo.append('\n');
                appFlag = true;
            }
            // Bill types are looked up for every app on the inheritance path. A lookup error is
            // logged and recorded, and no bill types are added.
            if("billtypenum".equals(firNumber)) {
                // 导出单据类型
				List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                List<Map<String, Object>> billTypeList = Collections.emptyList();
                try {
                    billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
                } catch (Exception exception) {
                    logger.error("getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错", exception);
                    detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错，错误原因：%s。", "MetaDataExportHandler_7", "sys-ricc-platform", new Object[0]), exception.getMessage()));
                }
                if(billTypeList != null && !billTypeList.isEmpty()){
                    selectedMetaInfo.append('\n').append(ResManager.loadKDString("单据类型：",
                            "MetaDataExportHandler_8", "sys-ricc-platform", new Object[0])).append('\n');
                    for(Map<String, Object> billType : billTypeList){
                        btIdList.add(String.valueOf(billType.get("id")));
                        selectedMetaInfo.append(billType.get("name"));
                        selectedMetaInfo.append('\n');
                    }
                }
            }
            // Code rules are gathered the same way over the inheritance path, and their ids fill
            // crIdList.
            if("coderulenum".equals(firNumber)){
                // 导出编码规则
				List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                List<CodeRuleInfo> codeRules = Collections.emptyList();
                try {
                    codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
                } catch (Exception exception) {
                    logger.error("getNoLoadResourceIdList：CodeRuleServiceHelper.getAllCodeRuleByAppId出错", exception);
                    detailErrorInfo.append(ResManager.loadKDString("getNoLoadResourceIdList：CodeRuleServiceHelper" +
                            ".getAllCodeRuleByAppId出错，错误原因：%s。", "MetaDataExportHandler_9", "sys-ricc-platform", new Object[]{exception.getMessage()}));
                }
                if(codeRules != null && !codeRules.isEmpty()){
                    selectedMetaInfo.append('\n').append(ResManager.loadKDString("编码规则：",
                            "MetaDataExportHandler_10", "sys-ricc-platform", new Object[0])).append('\n');
                    for(CodeRuleInfo codeRule: codeRules){
                        crIdList.add(codeRule.getId());
                        selectedMetaInfo.append(codeRule.getName());
                        selectedMetaInfo.append('\n');
                    }
                }
            }
            if("pagenum".equals(firNumber)){
            	// Pages are found through unit-form relations of this app, and without any
            	// relation this type is skipped.
            	QFilter appFilter = new QFilter("bizapp", "=", bizAppId);
            	QFilter[] pageFilters = new QFilter[]{appFilter};
            	boolean pageExist = QueryServiceHelper.exists("bos_devportal_unitrelform", pageFilters);
            	if(!pageExist) {
            		continue;
            	}
            	List<String> formIds = new ArrayList<>();
            	List<String> formAndUnitIds = new ArrayList<>();
                Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", pageFilters);
				// Each relation is held as "form≌unit" so the matching below can recover the unit
				// of each form.
				unitreForms.forEach((unitreKey, unitreVal) -> {
					String formId = unitreVal.getString("form");
					String bizUnitId1 = unitreVal.getString("bizunit");
					formIds.add(formId);
					String formAndUnitId = formId + '≌' + bizUnitId1;
					formAndUnitIds.add(formAndUnitId);
				});
				QFilter[] metaFilters = new QFilter[]{
						new QFilter("id", "in", formIds)
				};
				Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,name,number", metaFilters);
				List<String> formInfos = new ArrayList<>();
				// For each loaded form, matching relations become "unit≌form≌name≌number", so a
				// form in several units appears once per unit.
				fromMetaResult.forEach((metaKey, metaValue) -> {
					formAndUnitIds.forEach(form -> {
						String[] formAndUnitInfo = form.split("≌");
						if (formAndUnitInfo.length == 2) {
							String formId = formAndUnitInfo[0];
							if (formId.equals(metaKey)) {
								String unitId = formAndUnitInfo[1];
								String formName = metaValue.getLocaleString("name").getLocaleValue();
								String formNum = metaValue.getString("number");
								String formInfo1 = unitId + '≌' + formId + '≌' + formName + '≌' + formNum;
								formInfos.add(formInfo1);
							}
						}
					});
				});
				List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
				selectedMetaInfo.append('\n').append(ResManager.loadKDString("页面：",
                        "MetaDataExportHandler_11", "sys-ricc-platform", new Object[0])).append('\n');

				// Pages are listed per function packet. The packet name is written once, before
				// its first page, and each page id matching the packet id is added to pageIds.
				for (AppFunctionPacketElement functionElement : functionElements) {
					String nodeId = functionElement.getId();
					boolean pageFlag = true;

					for (String formInfo : formInfos) {
						String[] formInfoArr = formInfo.split("≌");
						String bizUnitId = formInfoArr[0];
						String bizFormId = formInfoArr[1];
						String bizFormName = formInfoArr[2];
						String bizFormNumber = formInfoArr[3];
						if (bizUnitId.equals(nodeId)) {
							pageIds.add(bizFormId);
							if (pageFlag) {
								selectedMetaInfo.append('【');
								selectedMetaInfo.append(functionElement.getName().getLocaleValue());
								selectedMetaInfo.append("】\n");
								pageFlag = false;
							}
							selectedMetaInfo.append(bizFormName);
							selectedMetaInfo.append('-');
							selectedMetaInfo.append(bizFormNumber);
							selectedMetaInfo.append('\n');
						}
					}
				}
            }
            if("scriptnum".equals(firNumber)){
            	// Scripts are selected by app, ordered by script number, and grouped under the
            	// function packet whose id equals the script's bizunitid.
            	QFilter appFilter = new QFilter("bizappid", "=", bizAppId);
            	QFilter[] scriptFiltersExist = new QFilter[]{appFilter};
            	boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
            	if(!scriptExist) {
            		continue;
            	}
				String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
				String scriptOrderBy = "txt_scriptnumber";
				Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript",
                        scriptFields, scriptFiltersExist, scriptOrderBy);
				List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
				selectedMetaInfo.append('\n').append(ResManager.loadKDString("脚本：",
                        "MetaDataExportHandler_12", "sys-ricc-platform", new Object[0])).append('\n');

				for (AppFunctionPacketElement functionElement : functionElements) {
					String nodeId = functionElement.getId();
					String text = functionElement.getName().getDefaultItem();

					if (scriptInfos.isEmpty()) {
						continue;
					}

					boolean scriptFlag = true;
					for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
						DynamicObject scriptInfo = entry.getValue();
						String bizScriptUnitId = scriptInfo.getString("bizunitid");
						String bizScriptId = scriptInfo.getString("id");
						if (bizScriptUnitId.equals(nodeId)) {
							if (scriptFlag) {
								selectedMetaInfo.append('【');
								selectedMetaInfo.append(text);
								selectedMetaInfo.append("】\n");
								scriptFlag = false;
							}
							scriptIds.add(bizScriptId);
							selectedMetaInfo.append(scriptInfo.getString("txt_scriptname"));
							selectedMetaInfo.append('-');
							selectedMetaInfo.append(scriptInfo.getString("txt_scriptnumber"));
							selectedMetaInfo.append('\n');
						}
					}
				}
            }
            if("workbenchnum".equals(firNumber)){
            	// 查询应用工作台方案(portal_scheme)，扩展应用按主应用查询
            	QFilter qApp;
            	// Apps of dev type "2" read workbench schemes by their master app id, and other
            	// apps by their own id.
            	if("2".equals(appType)) {
            		qApp = new QFilter("bizapp", "=", masterAppId);
            	} else {
            		qApp = new QFilter("bizapp", "=", bizAppId);
            	}
				QFilter[] filters = new QFilter[] { qApp };
				String selectFields = "id,number,name,schemetype";
				DynamicObjectCollection protalSchemaObjects = QueryServiceHelper.query("portal_scheme", selectFields,
						filters, "schemetype");
				if (protalSchemaObjects != null && protalSchemaObjects.size() > 0) {
                    boolean sysWorkBench = true;
                    boolean personalWorkBench = true;
                    selectedMetaInfo.append('\n').append(ResManager.loadKDString("应用工作台：",
                            "MetaDataExportHandler_13", "sys-ricc-platform", new Object[0])).append('\n');

					// Every scheme id is exported. The default heading is printed once before the
					// first type "1" scheme, and the personal heading once before the first type
					// "3" scheme.
					for (DynamicObject protalSchemaObject : protalSchemaObjects) {
						String pageSchemeKey = protalSchemaObject.getString("id");
						wkBenchList.add(Long.valueOf(pageSchemeKey));
						String pageSchemeType = protalSchemaObject.getString("schemetype");
                        if("1".equals(pageSchemeType)){
                            if(sysWorkBench){
                                selectedMetaInfo.append('\n').append(ResManager.loadKDString("默认方案：",
                                        "MetaDataExportHandler_14", "sys-ricc-platform", new Object[0])).append('\n');
                                sysWorkBench = false;
                            }
                        }else if(personalWorkBench && "3".equals(pageSchemeType)){
                            selectedMetaInfo.append('\n').append(ResManager.loadKDString("个性方案：",
                                    "MetaDataExportHandler_15", "sys-ricc-platform", new Object[0])).append('\n');
                            personalWorkBench = false;
                        }
						selectedMetaInfo.append(protalSchemaObject.getString("name"));
						selectedMetaInfo.append('\n');
					}
				}
            }
        }
    }

	/**
	 * Closes the stream and only logs a close failure.
	 */
	private void safeClose(InputStream inputStream){
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e){
				logger.error(e);
			}
		}
	}

	/**
	 * 导出数据实体表
	 * @param dbschemaMsg
	 * @param selectAppPath
	 * @param dbschema
	 * @param isPush
	 * @param gitAppPath
	 */
	public static void exportDbData(JSONArray dbschemaMsg, String selectAppPath, String dbschema, boolean isPush,
			String gitAppPath) {
		// Each entry names a file and a source URL, exported under the given folder name into the
		// package and, when pushing, the git copy.
		for(int i = 0;i < dbschemaMsg.size();i++) {
			JSONObject urlObj = (JSONObject)dbschemaMsg.get(i);
			String urlName = urlObj.getString(URL_NAME);
			String url = urlObj.getString(URL);
			AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, dbschema);
			if(isPush && StringUtils.isNotEmpty(gitAppPath)){
				AppPackageUtil.exportSchOrPreSource(gitAppPath, urlName, url, dbschema);
			}
		}
	}
	
	/**
	 * 导出应用本身的内容与元数据
	 * @param defaultAppVersion
	 * @param isPush
	 * @param selectAppId
	 * @param selectAppPath
	 * @param gitAppPath
	 * @param selectCloudNum
	 * @param selectAppNum
	 */
	public void exportApp(String defaultAppVersion, boolean isPush, String selectAppId, String selectAppPath, String gitAppPath,
			String selectCloudNum, String selectAppNum) {
		// App metadata always goes into the package. The git copy, its record and the list of
		// produced files are added only when a git app path exists.
		DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
		//推送git库
		if(isPush && StringUtils.isNotEmpty(gitAppPath)){
			DevportalUtil.expAppMetadata(selectAppId, gitAppPath, "EXPORT_APP");
			// 添加扩展属性
			DynamicObject bizApp = BusinessDataServiceHelper.loadSingle(selectAppId, BOS_DEVPORTAL_BIZAPP);
			DynamicObject modifier = bizApp.getDynamicObject("modifier");
			String modifierName = "";
			if(modifier != null) {
				modifierName = modifier.getLocaleString("name").getLocaleValue();
			}
			Map<String, Object> metaDataMap = createMetaDataMap(bizApp, selectCloudNum, selectAppNum, modifierName);
			addMetaDataFile("EXPORT_APP", selectCloudNum, defaultAppVersion, selectAppNum, selectAppId, metaDataMap);
			dataModelMaps.add(metaDataMap);
		}
	}
	
	/**
	 * 导出业务云自身的内容与元数据
	 * @param defaultAppVersion
	 * @param isPush
	 * @param selectCloudId
	 * @param selectAppPath
	 * @param gitAppPath
	 * @param selectCloudNum
	 * @param selectAppNum
	 */
	public void exportBizCloud(String defaultAppVersion, boolean isPush, String selectCloudId, String selectAppPath, String gitAppPath,
			String selectCloudNum, String selectAppNum) {
		// Same pattern as exportApp for the cloud. The record is filed under the current app
		// number, so cloud records are tied to the app that carried them.
		DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
		//推送git库
		if(isPush && StringUtils.isNotEmpty(gitAppPath)){
			DevportalUtil.expCloudMetadata(selectCloudId, gitAppPath, "EXPORT_CLOUD");
			// 添加扩展属性
			DynamicObject cloud = BusinessDataServiceHelper.loadSingle(selectCloudId, BOS_DEVPORTAL_BIZCLOUD);
			DynamicObject modifier = cloud.getDynamicObject("modifier");
			String modifierName = "";
			if(modifier != null) {
				modifierName = modifier.getLocaleString("name").getLocaleValue();
			}
			Map<String, Object> metaDataMap = createMetaDataMap(cloud, selectCloudNum, selectAppNum, modifierName);
			addMetaDataFile("EXPORT_CLOUD", selectCloudNum, defaultAppVersion, selectAppNum, selectCloudId, metaDataMap);
			dataModelMaps.add(metaDataMap);
		}
	}
	
	/**
	 * 导出单据类型
	 * @param isPush
	 * @param sqlNameList
	 * @param selectAppPath
	 * @param gitAppPath
	 */
	public void exportBillType(boolean isPush, List<String> sqlNameList, String selectAppPath, String gitAppPath) {
		// One .sql file per exported bill type; its name is recorded before the file is written.
		List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
		if(!billtypeExportFileList.isEmpty()){
		    for (BillTypeFile billtypeFile : billtypeExportFileList) {
		        sqlNameList.add(billtypeFile.getFileName() + ".sql");
		        exportSource(billtypeFile, selectAppPath);
		        //推送git库
		        if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                    exportSource(billtypeFile, gitAppPath);
		        }
		    }
		}
	}
	
	/**
	 * 导出编码规则
	 * @param isPush
	 * @param sqlNameList
	 * @param selectAppPath
	 * @param gitAppPath
	 */
	public void exportCodeRule(boolean isPush, List<String> sqlNameList, String selectAppPath, String gitAppPath) {
		// One .sql file per exported code rule, written to the package and, when pushing, the git
		// copy.
		List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
		if(!coderuleFileList.isEmpty()){
		    for (CoderuleFile coderuleFile : coderuleFileList) {
		        sqlNameList.add(coderuleFile.getFileName() + ".sql");
		        exportSource(coderuleFile, selectAppPath);
		        //推送git库
		        if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                    exportSource(coderuleFile, gitAppPath);
		        }
		    }
		}
	}
	
	/**
	 * 删除文件
	 * @param defaultZipPath
	 * @param localPath
	 * @param defaultAppPackageName
	 */
	public void dealFinally(String defaultZipPath, String localPath, String defaultAppPackageName) {
		try {
            // Deletes the zip root, then removes the package-name folder only if it has become
            // empty. Errors are logged rather than thrown, so cleanup cannot fail the export.
            File zipFile =  FileUtils.createFile(defaultZipPath).getCanonicalFile();
            if(zipFile.exists()){
				AppUtils.deleteKd(zipFile);
				String appNumberStr  = localPath + File.separator + defaultAppPackageName;
				File appNumberPath = FileUtils.createFile(appNumberStr);
				if(appNumberPath.listFiles().length == 0){
                    boolean deleteFlag = appNumberPath.delete();
					if(!deleteFlag){
						logger.warn("delete file" + appNumberPath.getAbsolutePath() + "fail.");
					}
				}
			}
		} catch (Exception ioExp) {
            logger.error(ioExp);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", ioExp.getMessage());
        }
	}
	
	/**
	 * 导出相关的脚本文件及元数据
	 * @param isPush
	 * @param selectAppPath
	 * @param gitAppPath
	 */
	public void exportScript(boolean isPush, String selectAppPath, String gitAppPath) {
		// Each script's metadata is exported to the package folder and, when pushing, to the git
		// app folder.
		for(String scriptId : scriptIds) {
	        DevportalUtil.expScriptMeta(scriptId, selectAppPath);
	        //推送git库
	        if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                DevportalUtil.expScriptMeta(scriptId, gitAppPath);
	        }
	    }
	}
	
	/**
	 * 导出页面元数据内容
	 * @param defaultAppVersion
	 * @param pageId
	 * @param gitAppPath
	 * @param pageDymMap
	 * @param userDymMap
	 * @param selectCloudNum
	 * @param selectAppNum
	 */
	public void exportPage(String defaultAppVersion, String pageId, String gitAppPath,
			Map<String, DynamicObject> pageDymMap, Map<String, DynamicObject> userDymMap, String selectCloudNum,
			String selectAppNum) {
		// 在版本包路径下创建元数据文件
		DevportalUtil.expFormMetadata(pageId, gitAppPath, "EXPORT_PAGE");
		// The record is added only for pages preloaded into the map. The modifier name stays empty
		// when the user row was not found.
		DynamicObject page = pageDymMap.get(pageId);
		if(page != null) {
			String modifierId = page.getString("modifierid");
			DynamicObject modifier = userDymMap.get(modifierId);
			String modifierName = "";
			if(modifier != null) {
				modifierName = modifier.getString("name");
			}
			Map<String, Object> metaDataMap = createMetaDataMap(page, selectCloudNum, selectAppNum, modifierName);
			addMetaDataFile("EXPORT_PAGE", selectCloudNum, defaultAppVersion, selectAppNum, pageId, metaDataMap);
			dataModelMaps.add(metaDataMap);
		}
	}
}
