/*
 * Answers environment-control questions and reads header settings from the parameter config, plus
 * values from public parameters, the request context and a bundled JSON preset. Every query
 * reloads the config through getInitConfig, so answers follow the latest saved parameters while
 * each call costs one load. getCurrentEnvRow and getEnvRow find the entry row that currentEnvFlag,
 * isStatusAllowed and getChangePermType read, while the limit methods read the header through
 * getPositiveInt.
 */
package kd.sys.ricc.common.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;

/**
 * 系统参数工具类
 * Reads back the system parameters saved by the parameter form (ricc_initconfig): the single
 * config row, its environment control entry (enventry, one row per environment type) and the
 * limits and secrets on the header. Every "can..." answer is the flag of the entry row whose
 * envtypeinfo equals the header's envrole; with no config or no matching row the answer is false.
 */
public class SysParaUtil {

    private static final Log logger = LogFactory.getLog(SysParaUtil.class);

    private static final String INIT_CONFIG = "ricc_initconfig";

    private static final String ENV_ENTRY = "enventry";

    private static final String ENV_ROLE = "envrole";

    private static final String ENV_TYPE_INFO = "envtypeinfo";

    /** 预置的环境管控分录数据，按管控模式分组 */
    private static final String CONTROL_PRESET_FILE = "/kd/sys/ricc/initconfig/control_entry_preset.json";

    /** 打包数量限制默认值 */
    private static final int DEFAULT_PACK_DATA_LIMIT = 100000;

    /** 传输包大小限制默认值（MB） */
    private static final int DEFAULT_PACK_SIZE_LIMIT = 100;

    /**
     * Only these fields are loaded, so any field read from the config in this class must be listed
     * here, including a new control flag.
     */
    private static final String SELECTOR = "id,envrole,packetsecret,importtemplatehasid,packdatalimit,packsizelimit,"
            + "enventry.envtypeinfo,enventry.candownloadpacket,enventry.canuploadpacket,enventry.canremotesync,"
            + "enventry.canmetapack,enventry.cancreatepacket,enventry.uploadpacketstatus,enventry.canonekeypack,"
            + "enventry.changepermtype";

    private SysParaUtil() {
    }

    /**
     * 获取参数配置，未进行参数配置时返回null
     */
    public static DynamicObject getInitConfig() {
        // No filter loads every config row and only the first is used, so with several rows the
        // result depends on load order.
        DynamicObject[] configs = BusinessDataServiceHelper.load(INIT_CONFIG, SELECTOR, new QFilter[0]);
        if (configs == null || configs.length == 0) {
            return null;
        }
        return configs[0];
    }

    /**
     * 当前环境是否允许新建传输包
     */
    public static boolean canCreatePacket() {
        return currentEnvFlag("cancreatepacket");
    }

    /**
     * 当前环境是否允许上传（同步）传输包
     */
    public static boolean canUploadPacket() {
        return currentEnvFlag("canuploadpacket");
    }

    /**
     * 当前环境是否允许下载传输包
     */
    public static boolean canDownLoadPacket() {
        return currentEnvFlag("candownloadpacket");
    }

    /**
     * 当前环境是否允许被远程同步
     */
    public static boolean canRemoteSync() {
        return currentEnvFlag("canremotesync");
    }

    /**
     * 当前环境是否允许元数据打包
     */
    public static boolean canMetaPacket() {
        return currentEnvFlag("canmetapack");
    }

    /**
     * 当前环境是否允许一键（批量）打包
     */
    public static boolean canBatchPack() {
        return currentEnvFlag("canonekeypack");
    }

    /**
     * 当前环境的基础资料变更权限类型；未配置时为“无数据”
     */
    public static String getChangePermType() {
        DynamicObject envRow = getCurrentEnvRow();
        if (envRow == null) {
            return BaseDataRightEnum.NO_DATA.getVal();
        }
        String changePermType = envRow.getString("changepermtype");
        // An empty stored value and a missing row map to the same NO_DATA default.
        return StringUtils.isEmpty(changePermType) ? BaseDataRightEnum.NO_DATA.getVal() : changePermType;
    }

    /**
     * 指定环境类型在某个管控项上是否有权限
     *
     * @param envType      环境类型（envtypeinfo）
     * @param controlField 管控项字段标识
     */
    public static boolean hasPermInEnvType(String envType, String controlField) {
        // Takes the environment type explicitly, so it can check an environment other than the
        // current one; controlField must be an entry field listed in SELECTOR.
        DynamicObject envRow = getEnvRow(getInitConfig(), envType);
        return envRow != null && ObjectConverter.toBoolean(envRow.get(controlField));
    }

    /**
     * 当前环境是否允许同步该状态的传输包
     */
    public static boolean canSyncPacketStatus(String status) {
        // canSyncPacketStatus and isAllowUploadWithPacketStatus share one rule and read the same
        // uploadpacketstatus field.
        return isStatusAllowed(status);
    }

    /**
     * 当前环境是否允许上传该状态的传输包
     */
    public static boolean isAllowUploadWithPacketStatus(String status) {
        return isStatusAllowed(status);
    }

    /**
     * 传输包加密密钥，未设置时为空串
     */
    public static String getPacketSecret() {
        DynamicObject config = getInitConfig();
        if (config == null) {
            return "";
        }
        String secret = config.getString("packetsecret");
        // A null secret becomes an empty string, so callers need no null check.
        return secret == null ? "" : secret;
    }

    /**
     * 全量导入模板是否包含内码（公共参数），未设置时视为关闭
     */
    public static boolean isOpenImportTemplateId() {
        // A set public parameter decides even when it is false; the config header is read only
        // when the parameter is null.
        Object value = SystemParamServiceHelper.loadPublicParameterFromCache("importtrmplatehasid");
        if (value != null) {
            return ObjectConverter.toBoolean(value);
        }
        DynamicObject config = getInitConfig();
        return config != null && ObjectConverter.toBoolean(config.get("importtemplatehasid"));
    }

    /**
     * 打包数量限制
     */
    public static int getPackDataLimit() {
        // An unset field, zero or a negative value gives the default; e.g. a stored -5 returns
        // 100000, a stored 500 returns 500.
        return getPositiveInt("packdatalimit", DEFAULT_PACK_DATA_LIMIT);
    }

    /**
     * 传输包子包总和大小限制（MB）
     */
    public static int getPackSizeLimit() {
        return getPositiveInt("packsizelimit", DEFAULT_PACK_SIZE_LIMIT);
    }

    /**
     * 单据创建人信息覆盖配置（公共参数），"all"表示导入时以当前用户和当前时间覆盖创建人、创建时间。
     * The parameter form keeps no such setting; unset, nothing is covered and the imported values stay.
     */
    public static String getBillCreateInfoCoverConfig() {
        Object value = SystemParamServiceHelper.loadPublicParameterFromCache("billcreateinfocover");
        return value == null ? "" : value.toString();
    }

    /**
     * 传输包文件在文件服务器上的保存目录，以分隔符结尾，调用方在后面拼接传输包编码
     */
    public static String getSavePath() {
        RequestContext rc = RequestContext.get();
        // Built from the current request's tenant and account; e.g. tenant t1 and account a1 give
        // "/t1/a1/ricc/datapacket/". It needs a request context on the calling thread.
        return "/" + rc.getTenantId() + "/" + rc.getAccountId() + "/ricc/datapacket/";
    }

    /**
     * 预置的集成当前环境连接名称
     */
    public static String getPreIscSelfLinkName() {
        return ResManager.loadKDString("实施配置中心当前环境连接", "SysParaUtil_0", "sys-ricc-platform");
    }

    /**
     * 读取预置的环境管控分录数据
     *
     * @param controlMode 管控模式
     * @return 预置分录数组，没有该模式的预置数据时返回null
     */
    public static JSONArray getControlEntryPreData(String controlMode) {
        // The preset file is read and parsed again on every call.
        try (InputStream in = SysParaUtil.class.getResourceAsStream(CONTROL_PRESET_FILE)) {
            if (in == null) {
                logger.error("预置管控分录数据文件不存在：" + CONTROL_PRESET_FILE);
                return null;
            }
            JSONObject presets = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            // A mode missing from the file returns null, and a file that fails to parse is logged
            // and also returns null.
            JSONArray rows = presets.getJSONArray(controlMode);
            // A fresh copy each time, so callers may change the rows freely.
            return rows == null ? null : JSON.parseArray(rows.toJSONString());
        } catch (Exception e) {
            logger.error("读取预置管控分录数据失败", e);
            return null;
        }
    }

    private static boolean currentEnvFlag(String field) {
        // A missing config or row gives false without reading the field.
        DynamicObject envRow = getCurrentEnvRow();
        return envRow != null && ObjectConverter.toBoolean(envRow.get(field));
    }

    private static boolean isStatusAllowed(String status) {
        DynamicObject envRow = getCurrentEnvRow();
        if (envRow == null) {
            return false;
        }
        // A blank restriction allows every status; otherwise it is a comma list of allowed ones.
        String allowed = envRow.getString("uploadpacketstatus");
        if (StringUtils.isBlank(allowed)) {
            return true;
        }
        // Entries are trimmed and matched exactly, so "A, B" allows "B" but not "b"; a list of
        // only commas allows nothing, and a null status never matches.
        for (String one : allowed.split(",")) {
            if (!one.trim().isEmpty() && one.trim().equals(status)) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject getCurrentEnvRow() {
        DynamicObject config = getInitConfig();
        if (config == null) {
            return null;
        }
        // The header's envrole picks the entry row; a null envrole returns null from getEnvRow.
        return getEnvRow(config, config.getString(ENV_ROLE));
    }

    private static DynamicObject getEnvRow(DynamicObject config, String envType) {
        if (config == null || envType == null) {
            return null;
        }
        DynamicObjectCollection rows = config.getDynamicObjectCollection(ENV_ENTRY);
        if (rows == null) {
            return null;
        }
        for (DynamicObject row : rows) {
            // The first row whose envtypeinfo equals the type wins; the comparison is exact and
            // case-sensitive.
            if (envType.equals(row.getString(ENV_TYPE_INFO))) {
                return row;
            }
        }
        return null;
    }

    private static int getPositiveInt(String field, int defaultValue) {
        DynamicObject config = getInitConfig();
        if (config == null || config.get(field) == null) {
            return defaultValue;
        }
        int value = config.getInt(field);
        return value > 0 ? value : defaultValue;
    }
}
