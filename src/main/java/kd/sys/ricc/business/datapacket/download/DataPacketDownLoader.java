/*
 * Serves one data packet to the user as an encrypted zip. download validates the packet (enabled,
 * has sub-packets, each with a file, not all voided). It then has getDownloadUrl build the zip
 * through packetToZip, which writes sub-packet files, config items, the config tree and a json
 * description into a temp folder and encrypts that folder into a zip. The zip is put in the temp
 * file cache to get a URL, download permission is granted for the view's form, and the view starts
 * the download. Each attempt is logged through DataPackageDownLoadBusiness, which also raises the
 * download count after a success.
 */
package kd.sys.ricc.business.datapacket.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

public class DataPacketDownLoader {
    private static final Log logger = LogFactory.getLog(DataPacketDownLoader.class);
    /**
     * Name of the sub-packet row field that holds its entry status, read during validation.
     */
    private static final String PACKET_ENTRY_STATUS = "entrystatus";

    /**
     * Throws so the class cannot be instantiated; every member is static.
     */
    private DataPacketDownLoader() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 下载传输包
     *
     * @param packet 选择的传输包
     * @param view   传输包详情页或传输包台账
     */
    public static void download(DynamicObject packet, IFormView view) {
        // Captured before validation, so the logged duration covers validation, packaging and the
        // download call.
        long opTime = System.currentTimeMillis();
        // The id is added only after view.download returns, so afterDownload gets one id on
        // success and none otherwise.
        List<Object> addDownloadCountList = new ArrayList<>(1);
        boolean isSuccess = true;

        // 验证传输包是否已启用，是否存在可用的子传输包及文件
        long packetId = ((Long) packet.getPkValue()).longValue();
        // A null or empty result means validation passed; any other text is the reason for
        // refusal.
        String msg = validateEnableAndSubpacket(packet);
        if (StringUtils.isEmpty(msg)) {
            try {
                String url = getDownloadUrl(packet);

                // 获取下载权限,如果是列表视图，直接从视图获取标识，否则从单据视图的getformid获取标识
                if (view instanceof ListView) {
                    // The view must be a ListView or a BillView. Any other view fails the BillView
                    // cast, and that exception is then handled by the catch below.
                    FileUtils.addDownloadPermission(((ListView) view).getBillFormId(), url, view.getFormShowParameter().getServiceAppId());
                } else {
                    FileUtils.addDownloadPermission(((BillView) view).getFormId(), url, view.getFormShowParameter().getServiceAppId());
                }

                // 触发下载
                view.download(url);
                // 成功，准备增加传输包下载次数
                addDownloadCountList.add(packet.get("id"));
            } catch (Exception e) {
                // Any failure in packaging, permission or download is logged and rethrown as
                // RiccBizException with detailed text. The finally block still records the failed
                // attempt before the exception leaves, and afterDownload is then not reached.
                logger.error("传输包下载时出现异常。", e);
                isSuccess = false;
                msg = CommonUtil.getExceptionDetailInfo(e);
                throw new RiccBizException(msg, e);
            } finally {
                // 记录日志
                DataPackageDownLoadBusiness.recordLog(packetId, msg, opTime, isSuccess);
            }
        } else {
            // 校验未通过
            isSuccess = false;
            // A validation failure is shown to the user instead of thrown, so execution goes on to
            // afterDownload with an empty list.
            view.showErrorNotification(msg);
            // 记录日志
            DataPackageDownLoadBusiness.recordLog(packetId, msg, opTime, isSuccess);
        }

        // 如果成功下载增加下载次数
        DataPackageDownLoadBusiness.afterDownload(addDownloadCountList);
    }

    /**
     * Joins the numbers of all enabled target accounts with commas: "A01" and "B02" give
     * "A01,B02". Returns an empty string when none are enabled.
     */
    private static String getTarAccountIdStr() {
        // 查询目标账套
        DynamicObjectCollection tarAccounts = QueryServiceHelper.query("ricc_destaccount", "number", new QFilter("enable", "=", "1").toArray());
        String targetIds = "";
        if (!Objects.isNull(tarAccounts) && !tarAccounts.isEmpty()) {
            targetIds = (String) tarAccounts.stream().map(tarAccount -> tarAccount.getString("number")).collect(Collectors.joining(","));
        }
        return targetIds;
    }


    /**
     * 验证是否启用且存在可用的子传输包及文件
     *
     * @param dataPacket 传输包
     * @return 错误信息
     */
    private static String validateEnableAndSubpacket(DynamicObject dataPacket) {
        String enable = dataPacket.getString("enable");
        DynamicObjectCollection dCollection = dataPacket.getDynamicObjectCollection("subdatapacket");
        String packetName = dataPacket.getString("name");
        String msg = null;
        // Only an enable value of "1" counts as enabled; any other value, including null, is
        // refused first.
        if (!"1".equalsIgnoreCase(enable)) {
            // 情况一：传输包未启用
            msg = String.format(ResManager.loadKDString("传输包（%1$s ： %2$s）已禁用，不允许下载。", "DataPacketDownLoader_0",
                    "sys-ricc-platform", new Object[0]), dataPacket.get("number"), packetName);
        } else if (Objects.isNull(dCollection) || dCollection.isEmpty()) {
            // 情况二：传输包已启用，不存在子传输包
            msg = String.format(ResManager.loadKDString("下载失败，传输包“%s”不存在子传输包。", "DataPacketDownLoader_1",
                    "sys-ricc-platform", new Object[0]), packetName);
        } else {
            // 情况三：传输包已启用，校验子传输包文件及作废状态
            int subPacketCount = dCollection.size();
            int discardCount = 0;
            // Rows are checked in order. The first row without a file returns at once with a
            // 1-based row number, so a problem at index 0 is reported as row 1.
            for (int i = 0; i < subPacketCount; i++) {
                DynamicObject row = (DynamicObject) dCollection.get(i);
                DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
                if (Objects.isNull(fileDy) || fileDy.isEmpty()) {
                    msg = String.format(
                            ResManager.loadKDString("下载失败，传输包“%1$s”子传输包第%2$s行，文件找不到。", "DataPacketDownLoader_2", "sys-ricc-platform",
                                    new Object[0]),
                            packetName, i + 1);
                    return msg;
                }
                // Only the first file of each row is checked for a file base-data reference.
                DynamicObject dataPackage = (DynamicObject) fileDy.get(0);
                DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");
                if (Objects.isNull(fileBaseDataId)) {
                    msg = String.format(
                            ResManager.loadKDString("下载失败，传输包“%1$s”子传输包第%2$s行，文件找不到。", "DataPacketDownLoader_2", "sys-ricc-platform",
                                    new Object[0]),
                            packetName, i + 1);
                    return msg;
                }

                // 子传输包为作废状态时的统计：entrystatus, 1：作废
                int status = row.getInt(PACKET_ENTRY_STATUS);
                // Rows with entry status 1 are counted as voided (作废); voided rows still must have
                // a file.
                if (status == 1) {
                    discardCount++;
                }
            }

            // 所有子传输包均已作废
            if (discardCount == subPacketCount) {
                // The packet is refused only when every row is voided. With 3 rows and 2 voided,
                // msg stays null and the download goes ahead.
                msg = String.format(ResManager.loadKDString("下载失败，传输包“%s” 的子传输包已全部作废。", "DataPacketDownLoader_3",
                        "sys-ricc-platform", new Object[0]), packetName);
            }
        }
        // Returns null when all checks pass, which download treats as success.
        return msg;
    }

    /**
     * 将传输包集合压缩为一个zip包，返回可下载路径
     *
     * @param packet 传输包
     * @return 可下载路径url
     */
    private static String getDownloadUrl(DynamicObject packet) throws RiccBizException {
        // The zip is named after the packet number: packet "P001" gives "P001.zip".
        String zipName = packet.getString("number") + ".zip";
        // 压缩包存放路径
        String zipPath = FileUtils.generateLocalPath();
        // This directory holds only the finished zip and is deleted in the finally block below,
        // whether the upload to the cache succeeds or not.
        File zipPathFile = FileUtils.checkAndCreateDir(zipPath);
        // 将一个传输包集合写入json，返回压缩包路径
        String packetZipPath = packetToZip(packet, zipPath, zipName);
        String url = null;
        // try-with-resources closes the stream before the finally block runs, so the file is no
        // longer open when its directory is deleted.
        try (InputStream input = Files.newInputStream(Paths.get(packetZipPath))) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, input, 5000);
        } catch (IOException e) {
            logger.error("DataPacketDownLoader.getDownloadUrl下载传输包失败", e);
            // An I/O failure while reading the zip into the cache is wrapped in RiccBizException
            // with the cause attached.
            throw new RiccBizException(
                    String.format(
                            ResManager.loadKDString("整体打包加密压缩失败，失败原因：%s。", "DataPacketDownLoader_5",
                                    "sys-ricc-platform", new Object[0]),
                            e),
                    e);
        } finally {
            // 删除压缩包
            FileUtils.deleteLocalFile(zipPathFile);
        }
        return url;
    }

    /**
     * 将一个传输包集合写入json，返回压缩包路径
     *
     * @param packet         传输包
     * @param zipPath        压缩包路径
     * @param zipName        压缩包名
     */
    public static String packetToZip(DynamicObject packet, String zipPath, String zipName) {
        // 将使用的目标账套的编码写入到json中
        String targetIdsStr = getTarAccountIdStr();
        // 设置传输包目标账套。生成json文件的时候，需要
        packet.set("destdatacenter", targetIdsStr);

        // 子传输包
        DynamicObjectCollection subDataPackets = packet.getDynamicObjectCollection("subdatapacket");
        // 存储传输包及配置项大纲的具体目录
        String filePath = FileUtils.generateLocalPath();
        // By this point the caller's packet has had destdatacenter overwritten with the enabled
        // target-account list. The temp folder created here holds everything that gets zipped and
        // is deleted in the finally block.
        File fileTemp = FileUtils.checkAndCreateDir(filePath);
        // 存储子传输包对应的文件md5： subPacketNumber:md5
        Map<String, String> md5Map = new HashMap<>(subDataPackets.size());
        // Stays null unless the zip is built; every failure path throws instead of returning it.
        String packetZipPath = null;
        // Order matters: writeSubPacketToFile fills md5Map, which writeToJson reads later.
        try {
            // 写子传输包文件到临时文件夹
            PacketDownLoadUtil.writeSubPacketToFile(filePath, subDataPackets, md5Map);

            // 获取配置大纲项、配置大纲前端树，写入到临时文件夹中
            List<DynamicObject> itemList = new ArrayList<>(10);
            List<DynamicObject> treeList = new ArrayList<>(10);
            // findConfigAndTree fills both lists; the tree is sorted before it is written, and
            // whether each list is empty is passed as a flag to writeToJson.
            PacketDownLoadUtil.findConfigAndTree(packet, itemList, treeList);
            PacketDownLoadUtil.sortTree(treeList);
            PacketDownLoadUtil.writeItemsAndTreeToFile(filePath, itemList, treeList);

            // 将传输包写入到json
            PacketDownLoadUtil.writeToJson(packet, filePath, md5Map, !itemList.isEmpty(), !treeList.isEmpty());

            // 核心功能：将整个传输包整体压缩加密为zip
            FileUtils.checkAndCreateDir(zipPath);

            // 获取密钥并加密压缩
            String packetSecret = SysParaUtil.getPacketSecret();
            // The zip sits under zipPath, outside the temp folder, so deleting the temp folder in
            // the finally block leaves the zip in place.
            packetZipPath = zipPath + File.separator + zipName;
            FileUtils.createFile(packetZipPath);
            // The whole temp folder is compressed and encrypted with the packet secret from system
            // parameters.
            FileUtils.dirToZipAndEncrypt(filePath, packetZipPath, packetSecret);
        } catch (Exception e) {
            // On failure the whole zipPath directory is removed, so no partial zip remains, and
            // the error is rethrown wrapped.
            logger.error("DataPacketDownLoader.packetToZip 传输包转为zip失败", e);
            // 删除压缩包目录
            FileUtils.deleteLocalFile(new File(zipPath));
            throw new RiccBizException(
                    String.format(
                            ResManager.loadKDString("传输包整体打包压缩为zip失败，失败原因：%s。", "DataPacketDownLoader_4",
                                    "sys-ricc-platform", new Object[0]),
                            e.getMessage()),
                    e);
        } finally {
            // 删除临时文件夹
            FileUtils.deleteLocalFile(fileTemp);
        }
        // The caller owns the returned file: getDownloadUrl deletes its directory once the zip is
        // in the cache.
        return packetZipPath;
    }
}
