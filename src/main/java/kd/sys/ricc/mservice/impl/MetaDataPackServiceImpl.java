/*
 * Packages selected application metadata into a data packet and uploads the resulting archive.
 * exportPack resolves or creates the target ricc_datapacket row, then metaDataExport groups the
 * requested apps by cloud and builds one sub-packet per cloud through createSubDataPacketByCloud.
 * That method writes each app's pages, scripts, workbench schemes, SQL scripts, bill types, code
 * rules and app or cloud info into a local folder tree, zips it per app and then per cloud,
 * uploads the archive and returns the sub-packet row. The cloud lookup map is instance state that
 * appListGroupByCloud fills and the per-cloud step reads, so the grouping must run first. Callers
 * receive a plain result map with a success flag and a message.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds per-call state in cloudIdMapping, which each export overwrites, so one instance serves one
 * export at a time.
 */
public class MetaDataPackServiceImpl {
    private final static Log logger = LogFactory.getLog(MetaDataPackServiceImpl.class);
    private static final String SUCCESS = "success";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BIZCLOUD = "bizcloud";
    private static final String DATAMODEL = "datamodel";
    /**
     * Used both to join a cloud id and number into one map key and to split that key again, so
     * both sides must keep the same separator; as a split regex its characters match literally.
     */
    private static final String REGEX = "'-'";
    /**
     * Cloud rows keyed by primary key, filled by appListGroupByCloud and read when an app's cloud
     * number and name are needed.
     */
    private Map<Object, DynamicObject> cloudIdMapping;

    /**
     * Result map carrying only the success flag set to true.
     */
    public static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.TRUE);
        return result;
    }

    /**
     * Result map with the success flag set to false and the given text under "msg".
     */
    public static Map<String, Object> fail(String msg) {
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.FALSE);
        result.put("msg", msg);
        return result;
    }


    /**
     * params maps an app id to a map from a PackTypes value string to that type's selected items.
     * The result always holds the success flag and the accumulated message, plus the packet name
     * unless a newly created packet is removed.
     */
    public Map<String, Object> exportPack(Long packetId, Map<String, Map<String, List<Object>>> params) {
        logger.info("微服务元数据打包开始  参数：{}", params);
        // Rejects null or empty params before any packet is looked up or created, so no packet row
        // is left behind.
        if (params == null || params.isEmpty()) {
            return fail(ResManager.loadKDString("参数错误，请检查。", "MetaDataPackServiceImpl_0", "sys-ricc-platform"));
        }
        StringBuilder msg = new StringBuilder();
        // Errors from lookup, permission checks or saving are written into msg, and a null row
        // means nothing can be exported.
        ListSelectedRow selectPacket = getSelectRow(packetId, msg);
        if (selectPacket == null) {
            return fail(msg.toString());
        }
        logger.info("微服务打包元数据传输包编码为：{}", selectPacket.getNumber());
        boolean success = metaDataExport(selectPacket, params, msg);
        // Only a packet created here for a null or zero id counts as new; a packet created under a
        // caller-supplied id that had no row is not treated as new.
        boolean isNewPacket = packetId == null || packetId == 0;
        Map<String, Object> result = new HashMap<>(4);
        // On failure a packet created by this call is deleted so a failed export leaves no empty
        // packet behind; an existing packet is kept and its name returned.
        if (!success && isNewPacket) {
            DeleteServiceHelper.delete("ricc_datapacket", new QFilter("id", "in", selectPacket.getPrimaryKeyValue()).toArray());
        } else {
            result.put("packetName", selectPacket.getName());
        }
        result.put(SUCCESS, success);
        result.put("msg", msg.toString());
        return result;
    }

    /**
     * Returns the existing packet when packetId matches a row; otherwise creates a new one, which
     * needs both permission checks to pass. Returns null with a reason in msg on denial or save
     * failure.
     */
    private ListSelectedRow getSelectRow(Long packetId, StringBuilder msg) {
        ListSelectedRow selectedPacket = new ListSelectedRow();
        if (packetId != null) {
            DynamicObject packet = QueryServiceHelper.queryOne("ricc_datapacket", "id,name,number", new QFilter[]{new QFilter("id", "=", packetId)});
            if (packet != null) {
                selectedPacket.setName(packet.getString("name"));
                selectedPacket.setNumber(packet.getString("number"));
                selectedPacket.setPrimaryKeyValue(packet.get("id"));
                return selectedPacket;
            }
        }

        // Both permission items must be granted to the current user before a packet may be
        // created; either one missing stops the export.
        boolean hasNewPacketPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "ricc", "ricc_datapacket", "47156aff000000ac");
        boolean hasSavePacketPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "ricc", "ricc_datapacket", "0=KX5+QVF5+R");

        if (hasNewPacketPerm && hasSavePacketPerm) {
            return createPacket(msg, packetId);
        } else {
            msg.append(ResManager.loadKDString("您没有传输包的新增或保存权限，请联系管理员检查。", "MetaDataPackServiceImpl_1", "sys-ricc-platform"));
            return null;
        }
    }

    /**
     * Builds and saves a new metadata packet in its initial state. A null or zero packetId gets a
     * generated id, while any other value is reused as the new row's id.
     */
    private ListSelectedRow createPacket(StringBuilder msg, Long packetId) {
        ListSelectedRow selectPacket = new ListSelectedRow();
        DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        long id = packetId == null || packetId == 0 ? DB.genLongId("ricc_datapacket") : packetId;
        newPacket.set("id", id);
        newPacket.set("packetversion", 0);
        newPacket.set("status", "A");
        newPacket.set("creator", RequestContext.get().getCurrUserId());
        newPacket.set("createtime", System.currentTimeMillis());
        newPacket.set("dltrcount", 0);
        newPacket.set("enable", "1");
        newPacket.set("packettype", DataPacketTypeEnum.METADATA.getVal());
        // The name gets a month-day-hour-minute stamp, so two packets made within the same minute
        // share a name and differ only in number.
        LocalDateTime today = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMddHHmm");
        String currentDateStr = today.format(formatter);
        String packetName = String.format(ResManager.loadKDString("元数据打包%s", "MetaDataPackServiceImpl_2", "sys-ricc-platform"), currentDateStr);
        newPacket.set("name", packetName);
        // The number is taken from the code rule for the packet entity after the other fields are
        // set, since the rule receives the filled object.
        String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
        newPacket.set("number", readNumber);
        newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());
        // A save failure is logged, its message added to msg, and null returned so the caller
        // stops without exporting.
        try {
            SaveServiceHelper.save(new DynamicObject[]{newPacket});
        } catch (Exception e) {
            logger.error("创建传输包时出现异常", e);
            msg.append(ResManager.loadKDString("创建传输包时出现异常，保存失败。", "MetaDataPackServiceImpl_3", "sys-ricc-platform")).append(e.getMessage());
            return null;
        }
        selectPacket.setName(packetName);
        selectPacket.setNumber(readNumber);
        selectPacket.setPrimaryKeyValue(id);
        return selectPacket;
    }

    /**
     * Returns true only when every cloud group produced a sub-packet and the batch was saved. Any
     * exception is turned into a message and false, which lets exportPack remove a packet it just
     * created.
     */
    private boolean metaDataExport(ListSelectedRow listSelectedRow, Map<String, Map<String, List<Object>>> params, StringBuilder msg) {
        Set<String> selectAppList = params.keySet();
        // The app ids come from the keys of params, and only apps still present in the app table
        // are exported.
        QFilter idFilter = new QFilter("id", "in", selectAppList);
        DynamicObjectCollection appInfos = QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP, "id,number,isv,name,version,bizcloud.id,bizcloud.number", new QFilter[]{idFilter});
        // An empty result means every selected app is gone, so nothing is exported.
        if (appInfos.size() <= 0) {
            msg.append(ResManager.loadKDString("勾选的应用信息异常，可能已被删除。", "MetaDataPackServiceImpl_4", "sys-ricc-platform"));
            return false;
        }
        // The first returned app supplies the cloud number, app number and version used to name
        // the shared folder and outer zip for every cloud group, not just its own.
        String defaultCloudNum = appInfos.get(0).getString("bizcloud.number");
        String defaultAppNum = appInfos.get(0).getString("number");
        String defaultAppVersion = appInfos.get(0).getString("version");
        // Must run before the loop because it also fills cloudIdMapping, which the per-cloud step
        // reads.
        Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos);
        List<DynamicObject> subDataPackets = new ArrayList<>(cloudAppListMap.size());
        try {
            for (Map.Entry<String, List<String>> cloudMapping : cloudAppListMap.entrySet()) {
                //根据云平台分组，分别处理每个分组的导出数据
                DynamicObject subDataPacket = createSubDataPacketByCloud(listSelectedRow, cloudMapping,
                        defaultCloudNum, defaultAppNum, defaultAppVersion, params, msg);
                // A null result stops the whole export, so either all cloud groups are saved
                // together or none are.
                if (subDataPacket != null) {
                    subDataPackets.add(subDataPacket);
                } else {
                    throw new RiccBizException(String.format(ResManager.loadKDString("导出元数据发生异常，异常应用id为 “%s” 。", "MetaDataPackServiceImpl_5", "sys-ricc-platform"),
                            Arrays.toString(cloudMapping.getValue().toArray())));
                }
            }
            // Sub-packets are saved in one batch only after every cloud group succeeded.
            SubDataPacketDispatch.saveBatchSubDataPacket(listSelectedRow.getPrimaryKeyValue(), subDataPackets);
        } catch (Exception e) {
            logger.error("导出元数据发生异常", e);
            // The message gets the exception text plus detail from CommonUtil so the caller can
            // show why the export failed.
            msg.append(e.getMessage()).append(CommonUtil.getExceptionDetailInfo(e));
            return false;
        }
        return true;
    }


    /**
     * Builds the archive for one cloud group. Every app in cloudMapping is exported into its own
     * folder, zipped, and its folder removed; the per-app zips are then combined into one outer
     * zip that is uploaded and turned into a sub-packet entry row. Failures surface as
     * RiccBizException, and local files under the trace folder are deleted in all cases.
     */
    private DynamicObject createSubDataPacketByCloud(ListSelectedRow selectedPacket, Map.Entry<String,
            List<String>> cloudMapping, String defaultCloudNum, String defaultAppNum, String defaultAppVersion,
                                                     Map<String, Map<String, List<Object>>> params, StringBuilder msg) throws IOException {
        String cloudInfo = cloudMapping.getKey();
        List<String> selectAppList = cloudMapping.getValue();
        String localPath = FileUtils.generateLocalPath();
        //默认的主应用的安装包名称：「云平台编码」-「应用编码」-dm
        String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
        String defaultDmPath = localPath + File.separator + defaultAppPackageName;
        //压缩包中的文件目录结构为 traceID/datamodel/版本/main/应用编码
        String traceIdHash = RequestContext.get().getTraceId();
        String defaultZipPath = defaultDmPath + File.separator + traceIdHash;
        String defaultAppPath = defaultZipPath + File.separator + DATAMODEL + File.separator + defaultAppVersion + File.separator + "main";
        // The main folder for the default version has to exist before apps write their subfolders
        // into it; failure here aborts the group.
        try {
            File defaultAppFile = FileUtils.createFile(defaultAppPath).getCanonicalFile();
            defaultAppFile.mkdirs();
        } catch (Exception e) {
            logger.error("安装包创建失败", e);
            throw new RiccBizException(ResManager.loadKDString("安装包创建失败", "MetaDataPackServiceImpl_6", "sys-ricc-platform"), e);
        }
        List<String> appZipNames = new ArrayList<>();
        List<String> appNumberList = new ArrayList<>(selectAppList.size());
        StringBuilder selectMetaInfo = new StringBuilder();
        // Counts every exported file across apps, plus one for appInfo.xml, and ends up as the
        // item count on the sub-packet.
        AtomicInteger count = new AtomicInteger();
        for (String selectAppId : selectAppList) {
            // Apps whose metadata cannot be loaded are skipped silently and appear nowhere in the
            // archive or in appNumberList.
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            if (selectAppMeta == null) {
                continue;
            }
            selectMetaInfo.append("\n------").append(selectAppMeta.getName().getLocaleValue()).append("------\n");
            // App and cloud numbers are lower-cased so folder and package names do not depend on
            // the stored case.
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            appNumberList.add(selectAppNum);
            String selectCloudId = selectAppMeta.getBizCloudID();
            // Looked up in the map filled by appListGroupByCloud; the cloud must have been
            // returned by that query for this lookup to succeed.
            DynamicObject selectCloudObject = cloudIdMapping.get(selectCloudId);
            String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
            String selectAppPath = defaultAppPath + File.separator + selectAppNum;
            String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";

            File selectAppFile = null;
            JSONArray dbschemaMsg = new JSONArray();
            JSONArray preinsdataMsg = new JSONArray();
            List<String> sqlNameList = new ArrayList<>();
            // Carries the flag from the workbench export into the app XML; stays false when no
            // workbench items are selected.
            boolean hasXmlFlag = false;
            selectAppFile = FileUtils.createFile(selectAppPath).getCanonicalFile();
            if (!selectAppFile.exists()) {
                selectAppFile.mkdirs();
            }
            // Each app's own selection from params; every key must be a known PackTypes value, or
            // fromValue throws and the whole group fails.
            Map<String, List<Object>> typeMapping = params.get(selectAppId);
            for (Map.Entry<String, List<Object>> typeToParametersMap : typeMapping.entrySet()) {
                List<Object> value = typeToParametersMap.getValue();
                PackTypes packType = PackTypes.fromValue(typeToParametersMap.getKey());
                // A type with a null or empty item list is reported in msg and skipped, so the
                // export still succeeds for the other types.
                if (value != null && !value.isEmpty()) {
                    selectMetaInfo.append(packType.getDescription()).append('：').append('\n');
                } else {
                    msg.append('【').append(packType.getValue()).append('】').append(ResManager.loadKDString("类型参数为空，不做打包处理。\n", "MetaDataPackServiceImpl_7", "sys-ricc-platform"));
                    continue;
                }
                switch (packType) {
                    case PAGE:
                        exportPage(selectMetaInfo, selectAppPath, value);
                        break;
                    case SCRIPT:
                        exportScript(selectMetaInfo, selectAppPath, value);
                        break;
                    case WK_BENCH:
                        hasXmlFlag = exportWkBench(selectMetaInfo, selectAppPath, sqlNameList, value);
                        break;
                    case DB_SCHEME:
                        // Schema and preinstall scripts are both written through setSqlValue but
                        // into separate arrays, which the app XML lists separately.
                        setSqlValue(value, selectAppPath, selectAppId, dbschemaMsg, "dbschema", selectMetaInfo);
                        break;
                    case PREINS_DATA:
                        setSqlValue(value, selectAppPath, selectAppId, preinsdataMsg, "preinsdata", selectMetaInfo);
                        break;
                    case BILL_TYPE:
                        exportBillType(selectMetaInfo, selectAppPath, sqlNameList, value);
                        break;
                    case CODE_ROLE:
                        exportCodeRole(selectMetaInfo, selectAppPath, sqlNameList, value);
                        break;
                    case APP_INFO:
                        DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
                        break;
                    case CLOUD_INFO:
                        DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
                        // The line written holds the number and name of this app's own cloud.
                        selectMetaInfo.append(selectCloudObject.getString("number")).append("      ").append(selectCloudObject.getString("name")).append('\n');
                        break;
                    default:
                        break;
                }
            }
            InputStream appMd5Input = null;
            try {
                // The datamodel XML goes at the trace-folder level and the app XML in the app
                // folder, and both must exist before the files are listed.
                AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);
                List<String> fileList = new ArrayList<>();
                String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                // Lists every file currently under the datamodel folder, which includes what this
                // app just wrote.
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                count.getAndAdd(appSourceList.size());
                StringBuilder appRelPathBuilder = new StringBuilder();
                // Each path is cut after the first "datamodel" so the list holds relative paths,
                // for example ".../datamodel/1.0/main/a1/x.xml" becomes "/1.0/main/a1/x.xml";
                // filelist.txt itself is left out.
                appSourceList.forEach(appSource -> {
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);

                // Zips the whole trace folder into dm/<package>.zip, and the name is recorded so
                // the outer zip includes this archive.
                zipDmFile(appPackageName, defaultZipPath);
                appZipNames.add(appPackageName);
                String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
                // Opens the new zip, which fails here if the archive was not created; the stream
                // is closed in the finally block below.
                appMd5Input = Files.newInputStream(zipPath);
                //创建文件后删除应用文件夹
                if (selectAppFile.exists()) {
                    AppUtils.deleteKd(selectAppFile);
                }
            } catch (Exception e) {
                logger.error("导出datamodel、app xml文件出错", e);
                // Any failure while building one app's files aborts the whole cloud group.
                throw new RiccBizException(ResManager.loadKDString("导出datamodel、app xml文件出错。", "MetaDataPackServiceImpl_8", "sys-ricc-platform"), e);
            } finally {
                if (null != appMd5Input) {
                    try {
                        appMd5Input.close();
                    } catch (Exception exception) {
                        logger.error(exception);
                        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
                    }
                }
            }
        }

        DynamicObject subDataPacket;
        try {
            // appInfo.xml lists the exported app numbers and is written only when at least one app
            // was loaded, adding one to the file count.
            if (!appNumberList.isEmpty()) {
                String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                count.getAndIncrement();
            }
            // Packs all per-app zips into the outer archive named after the default package.
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            String fileName = "ricc_metadata_export_" + System.currentTimeMillis() + ".zip";
            // Files are stored under the configured save path followed by the packet number, and
            // the upload returns the stored file rows.
            String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
            List<DynamicObject> list = CommonUtil.uploadDataPacket(selectedPacket.getPrimaryKeyValue(), localPath, downloadPath, uploadPath, fileName);
            // An empty result means the upload produced no file row, which is treated as a failure
            // of the group.
            if (list.isEmpty()) {
                throw new RiccBizException(ResManager.loadKDString("上传文件失败", "MetaDataPackServiceImpl_19", "sys-ricc-platform"));
            } else {
                Map<String, Object> custParam = new HashMap<>(2);
                // Splits the group key back into cloud id and number, for example "100'-'c1" gives
                // "100" and "c1".
                String[] cloudInfoArr = cloudInfo.split(REGEX);
                custParam.put("cloudId", cloudInfoArr[0]);
                custParam.put("cloudNumber", cloudInfoArr[1]);
                // The entry row links the uploaded file id, its file name, the collected selection
                // text and the file count to the packet.
                subDataPacket = SubDataPacketDispatch.createEntryRow(DataPacketTypeEnum.CONFIG.getVal(),
                        1372332741948866560L, -1, list.get(0).getLong("id"),
                        fileName, custParam, selectMetaInfo.toString(), count.get());
            }
        } catch (Exception e) {
            logger.error("上传文件服务器失败", e);
            throw new RiccBizException(ResManager.loadKDString("上传文件服务器失败", "MetaDataPackServiceImpl_20", "sys-ricc-platform"), e);
        } finally {
            //删除文件
            try {
                File zipFile = FileUtils.createFile(defaultZipPath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    String appNumberStr = localPath + File.separator + defaultAppPackageName;
                    File appNumberPath = FileUtils.createFile(appNumberStr);
                    // The package folder is deleted only once it is empty, so folders still used
                    // by other traces stay; a null listing throws and lands in the catch below.
                    if (Objects.requireNonNull(appNumberPath.listFiles()).length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        if (!deleteFlag) {
                            logger.warn("delete file" + appNumberPath.getAbsolutePath() + "fail.");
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
     * Exports code rules by their string ids; each returned file is written as a SQL script under
     * preinsdata, its name added to sqlNameList for the app XML and to the selection text.
     * Non-string values are dropped and an empty id list skips the service call.
     */
    private void exportCodeRole(StringBuilder selectMetaInfo, String selectAppPath, List<String> sqlNameList, List<Object> value) {
        List<String> crIdList = value.stream().filter(String.class::isInstance).map(String.class::cast).collect(Collectors.toList());
        if (!crIdList.isEmpty()) {
            List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
            if (!coderuleFileList.isEmpty()) {
                for (CoderuleFile coderuleFile : coderuleFileList) {
                    sqlNameList.add(coderuleFile.getFileName() + ".sql");
                    exportSource(coderuleFile, selectAppPath);
                    selectMetaInfo.append(coderuleFile.getFileName()).append('\n');
                }
            }
        }
    }


    /**
     * Same as the code rule export but for bill types; the service is called even when no string
     * ids remain.
     */
    private void exportBillType(StringBuilder selectMetaInfo, String selectAppPath, List<String> sqlNameList, List<Object> value) {
        List<String> btIdList = value.stream().filter(String.class::isInstance).map(String.class::cast).collect(Collectors.toList());
        List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
        if (!billtypeExportFileList.isEmpty()) {
            for (BillTypeFile billtypeFile : billtypeExportFileList) {
                sqlNameList.add(billtypeFile.getFileName() + ".sql");
                exportSource(billtypeFile, selectAppPath);
                selectMetaInfo.append(billtypeFile.getFileName()).append('\n');
            }
        }
    }


    /**
     * Only Long values are kept, so ids passed as other number types are dropped. Scheme number
     * and name go into the selection text, and the returned flag from the page scheme export is
     * what createAppXML later receives.
     */
    private boolean exportWkBench(StringBuilder selectMetaInfo, String selectAppPath, List<String> sqlNameList, List<Object> value) {
        List<Long> wkList = value.stream().filter(Long.class::isInstance).map(Long.class::cast).collect(Collectors.toList());
        QFilter wkFilter = new QFilter("id", "in", wkList);
        DynamicObjectCollection portalSchemes = QueryServiceHelper.query("portal_scheme", "id,number,name", wkFilter.toArray());
        for (DynamicObject scheme : portalSchemes) {
            selectMetaInfo.append(scheme.get("number")).append("       ").append(scheme.get("name")).append('\n');
        }
        boolean hasXmlFlag = AppPackageUtil.exportPageScheme(wkList, selectAppPath, sqlNameList);
        return hasXmlFlag;
    }

    /**
     * Exports each plugin script found for the string ids and records its number and name; ids
     * with no matching row are skipped without notice.
     */
    private void exportScript(StringBuilder selectMetaInfo, String selectAppPath, List<Object> value) {
        List<String> scriptIds = value.stream().filter(String.class::isInstance).map(String.class::cast).collect(Collectors.toList());
        QFilter scriptFilter = new QFilter("id", "in", scriptIds);
        DynamicObjectCollection scriptData = QueryServiceHelper.query("ide_pluginscript", "id, txt_scriptnumber, txt_scriptname", scriptFilter.toArray());
        for (DynamicObject script : scriptData) {
            DevportalUtil.expScriptMeta(script.getString("id"), selectAppPath);
            selectMetaInfo.append(script.get("txt_scriptnumber")).append("     ").append(script.get("txt_scriptname")).append('\n');
        }
    }

    /**
     * Exports each form found in bos_formmeta for the given string ids and records its number and
     * name; missing ids are skipped.
     */
    private void exportPage(StringBuilder selectMetaInfo, String selectAppPath, List<Object> value) {
        List<String> pageIds = value.stream().filter(String.class::isInstance).map(String.class::cast).collect(Collectors.toList());
        QFilter pageFilter = new QFilter("id", "in", pageIds);
        DynamicObjectCollection pageData = QueryServiceHelper.query("bos_formmeta", "id, number, name", pageFilter.toArray());
        for (DynamicObject page : pageData) {
            DevportalUtil.expFormMetadata(page.getString("id"), selectAppPath, "EXPORT_PAGE");
            selectMetaInfo.append(page.get("number")).append("     ").append(page.get("name")).append('\n');
        }
    }

    /**
     * Writes each JSON entry's script from its url into the type folder named by type, and adds
     * the entry, tagged with the app id, to the given array, which may be the schema or the
     * preinstall list. Values that are not JSONObject are ignored, and the entries are changed in
     * place.
     */
    private void setSqlValue(List<Object> value, String selectAppPath, String selectAppId, JSONArray preinsdataMsg, String type, StringBuilder selectMetaInfo) {
        List<JSONObject> sqlData = value.stream().filter(JSONObject.class::isInstance).map(JSONObject.class::cast).collect(Collectors.toList());
        for (JSONObject jsonObject : sqlData) {
            String urlName = jsonObject.getString("urlname");
            selectMetaInfo.append(urlName).append('\n');
            String url = jsonObject.getString("url");
            AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, type);
            jsonObject.put("sqlappid", selectAppId);
            preinsdataMsg.add(jsonObject);
        }
    }

    /**
     * Groups app ids under a key made of cloud id and number, for example two apps in cloud 100
     * numbered c1 give "100'-'c1" mapped to both ids. It then loads all those clouds once and
     * fills cloudIdMapping by primary key.
     */
    private Map<String, List<String>> appListGroupByCloud(DynamicObjectCollection appInfo) {
        Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfo.size());
        List<String> cloudIdList = new ArrayList<>(10);
        for (DynamicObject oneApp : appInfo) {
            String cloudId = oneApp.getString("bizcloud.id");
            cloudIdList.add(cloudId);
            String cloudNumber = oneApp.getString("bizcloud.number");
            String key = cloudId + REGEX + cloudNumber;
            String appId = oneApp.getString("id");
            List<String> appIdList = new ArrayList<>();
            // Reuses the existing list for a key already seen so apps of the same cloud gather
            // under one entry.
            List<String> keyVal = cloudAppListMap.get(key);
            if (keyVal != null) {
                appIdList = keyVal;
            }
            appIdList.add(appId);
            cloudAppListMap.put(key, appIdList);
        }
        //查询所有云平台的名称和编码
        DynamicObjectCollection loadCloudData = QueryServiceHelper.query(BOS_DEVPORTAL_BIZCLOUD, "id,name,number", new QFilter("id", "in", cloudIdList).toArray());
        cloudIdMapping = loadCloudData.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        return cloudAppListMap;
    }


    /**
     * Replaces the file at packagePath with the given text in UTF-8. Write happens only when the
     * new file could be created; IO errors are logged and not thrown, so a missing listing does
     * not stop the export.
     */
    private void createLogInfo(String detailErrorInfo, String packagePath) {
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        File packageFile = FileUtils.createFile(packagePath);
        OutputStream fos = null;
        try {
            // An old listing is removed first because createNewFile only creates a file that does
            // not exist.
            if (packageFile.exists()) {
                boolean delete = packageFile.delete();
                if (!delete) {
                    logger.warn("delete file" + packageFile.getAbsolutePath() + "fail.");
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
     * Zips the folder at zipPath into zipPath/dm/<appPackageName>.zip. The folder is added only if
     * it exists, and the dm folder is created first so the output stream can open; IO errors are
     * rethrown as RiccBizException.
     */
    private void zipDmFile(String appPackageName, String zipPath) {
        ZipOutputStream out;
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
        try {
            out = new ZipOutputStream(Files.newOutputStream(customZipPath));
            // Closes the zip stream even if zipping throws, which finishes the archive.
            try (ZipOutputStream zipOut = out) {
                DevportalUtil.zipFile(files, out, "");
            }
        } catch (IOException e) {
            logger.error(e);
            throw new RiccBizException(e);
        }
    }

    /**
     * Writes a code rule or bill type file's lines as a SQL script under appPath/preinsdata. Other
     * object types leave the name and content empty, and an existing file of the same name is left
     * unchanged; write errors are only logged.
     */
    private void exportSource(Object objectFile, String appPath) {
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // getName keeps only the last name part, so the script always lands directly in the
        // preinsdata folder.
        java.nio.file.Path filePath = Paths.get(appPath, "preinsdata", FilenameUtils.getName(fileName + ".sql"));
        File file = FileUtils.createFile(filePath.toString());
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        if (!file.exists()) {
            try {
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath.toString()));
                    //写入文件
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
                    ) {
                        // Each line ends with the platform line separator, so the script's line
                        // endings follow the server's OS.
                        for (String data : dataList) {
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }


    /**
     * Maps each params key string to a localized description used as a heading in the selection
     * text.
     */
    public enum PackTypes {
        PAGE("page", new MultiLangEnumBridge("系统表单", "MetaDataPackServiceImpl_9", "sys-ricc-platform")),
        SCRIPT("script", new MultiLangEnumBridge("业务脚本", "MetaDataPackServiceImpl_10", "sys-ricc-platform")),
        APP_INFO("appInfo", new MultiLangEnumBridge("应用信息", "MetaDataPackServiceImpl_11", "sys-ricc-platform")),
        CLOUD_INFO("cloudInfo", new MultiLangEnumBridge("云配置信息", "MetaDataPackServiceImpl_12", "sys-ricc-platform")),
        BILL_TYPE("billType", new MultiLangEnumBridge("单据类型", "MetaDataPackServiceImpl_13", "sys-ricc-platform")),
        CODE_ROLE("codeRole", new MultiLangEnumBridge("编码规则定义", "MetaDataPackServiceImpl_14", "sys-ricc-platform")),
        WK_BENCH("wkBench", new MultiLangEnumBridge("首页工作台方案", "MetaDataPackServiceImpl_15", "sys-ricc-platform")),
        DB_SCHEME("dbScheme", new MultiLangEnumBridge("建表脚本", "MetaDataPackServiceImpl_16", "sys-ricc-platform")),
        PREINS_DATA("preinsData", new MultiLangEnumBridge("预插数据", "MetaDataPackServiceImpl_17", "sys-ricc-platform"));
        private String value;
        private MultiLangEnumBridge description;

        PackTypes(String value, MultiLangEnumBridge description) {
            this.value = value;
            this.description = description;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return this.description.loadKDString();
        }

        /**
         * Linear search on the key string; an unknown or null key throws, which fails the whole
         * cloud group instead of skipping the type.
         */
        public static PackTypes fromValue(String value) {
            for (PackTypes resource : PackTypes.values()) {
                if (resource.getValue().equals(value)) {
                    return resource;
                }
            }
            String desc = String.format(ResManager.loadKDString("无法找到对应的元数据类型“%s”。", "MetaDataPackServiceImpl_18", "sys-ricc-platform"), value);
            throw new RiccBizException(desc);
        }
    }

}
