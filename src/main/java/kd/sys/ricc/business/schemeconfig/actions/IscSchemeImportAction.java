/*
 * Imports the preset integration resources packed in one zip on the classpath and hands each
 * file's text to the isc IscResourceService in turn. isOver treats the job as done once at least
 * TRIGGER_COUNT launch schemes and FLOW_COUNT service flows with RICC numbers exist; otherwise
 * doAction walks the zip. Progress runs from 0 to 70 and is reported every fifth file. The getMsg
 * buffer is cleared and rewritten for each progress report and again for the final summary.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 集成方案导入
 */
public class IscSchemeImportAction extends AbstractIscInitAction {

    private static final Log logger = LogFactory.getLog(IscSchemeImportAction.class);

    /**
     * 方案文件路径
     */
    private final static String SCHEMEFILEPATH = "/kd/sys/ricc/scheme/ricc_scheme.zip";
    /**
     * 方案导入总数
     */
    private static final int TOTAL = 130;
    /**
     * 集成流程方案数
     */
    private static final int ISC_DATA_COPY_COUNT = 126;
    /**
     * 集成启动方案数
     */
    private static final int TRIGGER_COUNT = 134;
    /**
     * 集成服务流程数
     */
    private static final int FLOW_COUNT = 14;

    public IscSchemeImportAction() {
        // 设置动作id、名称
        super.setId(1553603468705404928L);
        super.setName(ResManager.loadKDString("集成方案导入",
                "IscSchemeImportAction_0", "sys-ricc-platform"));
    }

    /**
     * 所有集成方案是否都已导入
     *
     * @return true:已导入  false:未导入
     */
    @Override
    public boolean isOver() {
        // 判断流程与流程方案是否都已导入
        QFilter[] riccSchemeFilter = new QFilter("number", "like", "RICC%").toArray();
        List<Object> schemeCount = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger", riccSchemeFilter, null, -1);
        List<Object> flowCount = QueryServiceHelper.queryPrimaryKeys("isc_service_flow", riccSchemeFilter, null, -1);
        // If either count is short of its threshold, the import runs again; counts above the
        // thresholds still count as done.
        if (schemeCount.size() < TRIGGER_COUNT || flowCount.size() < FLOW_COUNT) {
            // 允许重新导入方案资源文件
            return false;
        }

        // 集成方案X，启动方案X，服务流程X，已全部导入。
        getMsg().append(String.format(ResManager.loadKDString("集成方案%1$s，启动方案%2$s，服务流程%3$s，已全部导入。",
                "IscSchemeImportAction_1", "sys-ricc-platform"), ISC_DATA_COPY_COUNT, TRIGGER_COUNT, FLOW_COUNT));
        super.setProgress(70);
        return true;
    }

    /**
     * 集成方案导入
     */
    @Override
    public void doAction() {
        // 方案导入开始，总数：X。
        String msg = ResManager.loadKDString("方案导入开始，总数：%s。", "IscSchemeImportAction_2", "sys-ricc-platform");
        getMsg().append(String.format(msg, TOTAL));

        // 读取资源文件
        URL url = this.getClass().getResource(SCHEMEFILEPATH);
        // With no zip on the classpath, the step ends with status 3 at progress 70 without
        // importing anything.
        if (ObjectUtils.isEmpty(url)) {
            super.setStatus(3);
            // 暂无预置集成方案文件需要导入。
            getMsg().append(ResManager.loadKDString("暂无预置集成方案文件需要导入。",
                    "IscSchemeImportAction_3", "sys-ricc-platform"));
            super.setProgress(70);
            return;
        }

        // The resource is opened again as a stream, and try-with-resources closes both streams.
        // The GBK charset only governs how entry names are decoded, not the file contents.
        try (InputStream in = IscSchemeImportAction.class.getResourceAsStream(SCHEMEFILEPATH);
             // 设置编码格式,解决中文乱码
             ZipInputStream inputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
            String name = "";
            // Starts at 0 and rises after each imported file, so after n files it holds n.
            int count = 0;
            // Entries are read in zip order. After getNextEntry, the zip stream yields only the
            // bytes of the current entry, which is why it can be passed straight to
            // inputStreamToString.
            for (ZipEntry nextEntry = inputStream.getNextEntry(); nextEntry != null; nextEntry = inputStream.getNextEntry()) {
                name = nextEntry.getName();
                // Names ending in / are directory entries, so they are skipped and not counted.
                if (!name.endsWith("/")) {
                    String str = FileUtils.inputStreamToString(inputStream);
                    importIscResource(str);
                    count++;
                }
                // Also called for directory entries, with the count unchanged. A directory that
                // comes before any file gives count 0, which passes the modulo check and reports 0
                // imported.
                updateImportProgress(count);
                // 读完当前entry，关闭
                inputStream.closeEntry();
            }
        } catch (Exception e) {
            // Any exception stops the loop. Files already handed to the service are not undone
            // here, and the step ends with status 4, with the last progress text plus the error
            // text in the message.
            logger.error("集成方案导入异常", e);
            super.setStatus(4);
            // 集成方案导入发生异常，异常原因：%s
            String importErrorMsg = String.format(ResManager.loadKDString("集成方案导入发生异常，异常原因：%s",
                    "IscSchemeImportAction_4", "sys-ricc-platform"), CommonUtil.getExceptionDetailInfo(e));
            // 增加句号
            getMsg().append(StringUtils.addPeriodIfMissing(importErrorMsg));
            return;
        }

        // 导入完成
        getMsg().delete(0, getMsg().length());
        // 集成方案X，启动方案X，服务流程X，已全部导入。
        String msgTpl = ResManager.loadKDString("集成方案%1$s，启动方案%2$s，服务流程%3$s，已全部导入。", "IscSchemeImportAction_1", "sys-ricc-platform");
        // The summary reports the fixed constants, not the number of files actually read.
        getMsg().append(String.format(msgTpl, ISC_DATA_COPY_COUNT, TRIGGER_COUNT, FLOW_COUNT));

        super.setStatus(3);
        super.setProgress(70);
    }

    /**
     * Passes the file text and true to importResourceWithPattern. Its return value is not checked,
     * so only a thrown exception marks a failure.
     */
    private void importIscResource(String str) {
        DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
                "importResourceWithPattern",
                new Object[]{str, true});
    }

    /**
     * 更新导入进度
     *
     * @param count 已导入资源数
     */
    private void updateImportProgress(int count) {
        int flag = 5;
        // Progress is only reported when the count is a multiple of 5: 0, 5, 10 and so on.
        if (count % flag == 0) {
            getMsg().delete(0, getMsg().length());
            // 方案总数：X，已导入 %s。
            getMsg().append(String.format(ResManager.loadKDString("方案总数：%1$s，已导入 %2$s。",
                    "IscSchemeImportAction_6", "sys-ricc-platform"), TOTAL, count));
            // Integer division scales the count onto 0 to 70. For example, 65 files give 65*70/130
            // = 35, and 130 files give 70.
            super.setProgress(count * 70 / TOTAL);
            // 更新Action数据
            updateActionData();
        }
    }
}
