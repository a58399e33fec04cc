/*
 * Prepares integration-cloud connectivity in one pass, driven by doAction. It first builds, in
 * memory, a remote link whose connection fields come from the ricc_schemeconfig record, plus a
 * "self" link. Next it makes sure both preset data sources exist, importing them from a bundled
 * resource if neither is found. It then saves both links in one operation. Finally it points each
 * data source at one of the two links, depending on the configured currenttype. Outcome is
 * reported through the inherited setStatus, getMsg and setProgress. Status 3 goes with the success
 * message and status 4 with the failure messages.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

public class CreateIscLinkAction extends AbstractIscInitAction {

    private static final String CURRENT_TYPE = "currenttype";
    private static final String SERVER_IP = "server_ip";
    private static final String SERVER_PORT = "server_port";
    private static final String ISC_IERP_LINK = "isc_database_link";

    private static final String SRC = "src";
    /**
     * Classpath resource handed to the integration service when neither preset data source exists.
     */
    private static final String ISC_RESOURCE_PATH = "/kd/sys/ricc/datasource/ricc_isc_data_source_A298.dts";
    /**
     * TAR_DC_ID is the one data source whose link choice is tested explicitly in
     * saveIscDataSource; every other loaded data source takes the opposite link.
     */
    private static final long TAR_DC_ID = 1262271600149923840L;
    private static final long SRC_DC_ID = 1262273189019387904L;
    private static final String DBLINK_ID = "dblink_id";

    /**
     * The id matches the sub-task row built for ACTION_CREATEISCLINK_PK, so this action and that
     * row share a key.
     */
    public CreateIscLinkAction() {
        setId(IscInitActionHelper.ACTION_CREATEISCLINK_PK);
        setName(ResManager.loadKDString("生成集成连接", "CreateIscLinkAction_0",
                "sys-ricc-platform", new Object[0]));
    }

    @Override
    public void doAction() {
        DynamicObject schemeConfig = BusinessDataServiceHelper.loadSingle(1384008697021203456L, "ricc_schemeconfig");
        // Both link objects are only built at this point; nothing is written until saveOperate
        // below.
        DynamicObject iscLink = updateOrGenIscLinkObj(schemeConfig);
        DynamicObject iscSelfLink = getOrGenSelfLink();
        DynamicObject[] iscDataSources = getOrImportIscDataSource();
        // Both preset data sources must be present. With zero (still zero after import) or only
        // one, the action stops with status 4 before either link is saved.
        if (iscDataSources.length <= 1) {
            setStatus(4);
            getMsg().append(ResManager.loadKDString("保存集成云数据源失败，请重试或查看执行详情。", "CreateIscLinkAction_1", "sys-ricc-platform", new Object[0]));
            return;
        }
        // Both links go through one save operation on isc_database_link. On failure, the message
        // collects the operation message, the validation result and all error details.
        OperationResult result = SaveServiceHelper.saveOperate(ISC_IERP_LINK, new DynamicObject[]{iscLink, iscSelfLink}, OperateOption.create());
        if (!result.isSuccess()) {
            setStatus(4);
            getMsg().append(ResManager.loadKDString("保存集成云连接配置失败。", "CreateIscLinkAction_2",
                    "sys-ricc-platform", new Object[0])).append(result.getMessage())
                    .append(result.getValidateResult())
                    .append(result.getAllErrorOrValidateInfo());
        } else {
            // 数据源绑定对应的集成连接
            saveIscDataSource(schemeConfig, iscDataSources);

            setStatus(3);
            getMsg().append(ResManager.loadKDString("集成连接创建成功",
                    "CreateIscLinkAction_3", "sys-ricc-platform", new Object[0]));
            // Progress is set only on this success path; the failure returns above leave it
            // unchanged.
            setProgress(5);
        }
    }

    /**
     * Uses a fixed link id. Identity fields (number, name, type, appid, isv, enable, status) are
     * set only when the record is new, so an existing record keeps its own. The connection fields
     * below are overwritten on every run, so re-running refreshes the host, port, credentials and
     * proxy user from the scheme config.
     */
    private DynamicObject updateOrGenIscLinkObj(DynamicObject schemeConfig) {
        DynamicObject iscLink;
        boolean exists = QueryServiceHelper.exists(ISC_IERP_LINK, 1437037436273191936L);
        if (!exists) {
            iscLink = BusinessDataServiceHelper.newDynamicObject(ISC_IERP_LINK);
            iscLink.set("id", 1437037436273191936L);
            iscLink.set("number", "ricc_ierp_link");
            iscLink.set("name", ResManager.loadKDString("实施配置中心_目标数据中心",
                    "CreateIscLinkAction_7", "sys-ricc-platform", new Object[0]));
            iscLink.set("database_type", "ierp");
            iscLink.set("appid", "ricc");
            iscLink.set("enable", "1");
            iscLink.set("isv", getPreRiccIsv());
            iscLink.set("status", "C");
        } else {
            iscLink = BusinessDataServiceHelper.loadSingle(1437037436273191936L, ISC_IERP_LINK);
        }

        // 连接信息取自方案配置
        iscLink.set("server_ip", schemeConfig.getString(SERVER_IP));
        iscLink.set("server_port", schemeConfig.get(SERVER_PORT));
        iscLink.set("appsecret_new", schemeConfig.get("appsecret"));
        iscLink.set("account", schemeConfig.get("account"));
        iscLink.set("tenant", schemeConfig.get("tenant"));
        iscLink.set("web_app", schemeConfig.get("webapp"));
        iscLink.set("http_protocal", schemeConfig.get("httpprotocal"));
        iscLink.set("user", schemeConfig.get("user"));
        iscLink.set("newpwd", schemeConfig.get("userpwd"));
        iscLink.set("icid", "zh_CN");
        iscLink.set("ierp_proxy_user", schemeConfig.getDynamicObject("ierpproxyuser"));
        return iscLink;
    }

    /**
     * Imports only when the load returns nothing at all. If exactly one of the two ids exists, no
     * import happens, and doAction later fails on the length check.
     */
    private DynamicObject[] getOrImportIscDataSource() {
        MainEntityType entityIscDataSource = EntityMetadataCache.getDataEntityType("isc_data_source");
        DynamicObject[] iscDataSources = BusinessDataServiceHelper.load(new Object[]{TAR_DC_ID, SRC_DC_ID}, entityIscDataSource);
        if (iscDataSources.length <= 0) {
            // 导入预置的集成云数据源
            String content = loadIscResource(ISC_RESOURCE_PATH);
            // The second argument, true, is passed through to importResourceWithPattern together
            // with the file content, and the data sources are then reloaded by the same two ids.
            DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern", new Object[]{content, true});
            iscDataSources = BusinessDataServiceHelper.load(new Object[]{TAR_DC_ID, SRC_DC_ID}, entityIscDataSource);
        }
        return iscDataSources;
    }

    private String loadIscResource(String path) {
        URL url = this.getClass().getResource(path);
        // Checking the URL first means a missing file raises RiccBizException with a clear message
        // rather than leaving a null stream for the reader.
        if (null == url) {
            throw new RiccBizException(ResManager.loadKDString("找不到指定的集成数据源预置文件。", "CreateIscLinkAction_4",
                    "sys-ricc-platform", new Object[0]));
        }
        String content;
        try (InputStream in = this.getClass().getResourceAsStream(path)) {
            content = FileUtils.inputStreamToString(in);
        } catch (IOException e) {
            // Read errors are wrapped with the exception detail, and a period is appended when the
            // formatted text lacks one.
            throw new RiccBizException(StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("读取预置的集成云数据源发生异常：%s",
                    "CreateIscLinkAction_5", "sys-ricc-platform", new Object[0]), CommonUtil.getExceptionDetailInfo(e))), e);
        }
        return content;
    }

    /**
     * Unlike the remote link, an existing self link is returned untouched. A new one gets a fixed
     * id, database_type "self" and a zh_CN name from SysParaUtil. It is saved together with the
     * remote link in doAction.
     */
    private DynamicObject getOrGenSelfLink() {
        DynamicObject selfLink = BusinessDataServiceHelper.loadSingle("isc_database_link",
                new QFilter("id", "=", 1533952130870752256L).toArray());
        if (selfLink == null) {
            selfLink = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            selfLink.set("id", 1533952130870752256L);
            selfLink.set("number", "ricc_current_link");
            selfLink.set("name", new LocaleString("zh_CN", SysParaUtil.getPreIscSelfLinkName()));
            selfLink.set("database_type", "self");
            selfLink.set("isv", getPreRiccIsv());
        }
        return selfLink;
    }

    private void saveIscDataSource(DynamicObject schemeConfig, DynamicObject[] iscDataSources) {
        String currentType = schemeConfig.getString(CURRENT_TYPE);
        // Example: with currenttype "src", TAR_DC_ID gets the self link 1533952130870752256 and
        // the other data source gets the remote link 1437037436273191936. Any other value,
        // including null, swaps the two.
        if (SRC.equals(currentType)) {
            for (DynamicObject dc : iscDataSources) {
                // The id is compared as a string because getString returns the id's text form.
                if (String.valueOf(TAR_DC_ID).equals(dc.getString("id"))) {
                    dc.set(DBLINK_ID, 1533952130870752256L);
                }else {
                    dc.set(DBLINK_ID, 1437037436273191936L);
                }
            }
        } else {
            for (DynamicObject dc : iscDataSources) {
                if (String.valueOf(TAR_DC_ID).equals(dc.getString("id"))) {
                    dc.set(DBLINK_ID, 1437037436273191936L);
                }else {
                    dc.set(DBLINK_ID, 1533952130870752256L);
                }
            }
        }

        for (DynamicObject dc : iscDataSources) {
            // Every data source is stamped with the same isv text used for new links.
            dc.set("isv", getPreRiccIsv());
        }

        SaveServiceHelper.save(iscDataSources);
    }

    private static String getPreRiccIsv() {
        return ResManager.loadKDString("kingdee.实施配置中心", "CreateIscLinkAction_6", "sys-ricc-platform", new Object[0]);
    }
}
