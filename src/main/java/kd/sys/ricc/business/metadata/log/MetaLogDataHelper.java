/*
 * Reads metadata change logs from the log database and opens a modal form that compares two log
 * records. A local read runs getMetaDataLog, then getMetaLog to build a parameterised join of the
 * version and operate tables, then queryMetaLog, which hands the rows to mapResultSet to become
 * MetaLog objects. getTarMetaLogDatas picks where to read. It queries the local tables when the
 * target data center is the current account. Otherwise it calls the remote data center's API and
 * parses the JSON reply into the same CustomApiResult type.
 */
package kd.sys.ricc.business.metadata.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.TransferUtil;

import org.apache.commons.lang.StringUtils;

public class MetaLogDataHelper {

    /**
     * Custom-parameter keys that carry the data_tag of the reference record and the comparison
     * record to the diff form.
     */
    private static final String BASE_DYM = "baseDym";//参照对象dym
    private static final String LAST_DYM = "lastDym";//对比对象dym

    /**
     * 获取元数据日志
     */
    public static List<MetaLog> getMetaDataLog(List<String> metaIds) {
        List<MetaLog> metaLog = getMetaLog(metaIds);
        return metaLog;
    }

    /**
     * 根据日志操作获取日志数据
     */
    private static List<MetaLog> getMetaLog(List<String> metaIds) {
        // A null or empty id list returns an immutable empty list without querying, so no
        // statement is built with an empty IN list.
        if (metaIds == null || metaIds.isEmpty()) {
            return Collections.emptyList();
        }
        // One placeholder per id, bound in the same order by metaIds.toArray() below; for example,
        // three ids give "?,?,?".
        String inClause = metaIds.stream().map(s -> "?").collect(Collectors.joining(","));
        // Both tables have a ftype column, so a.ftype is aliased to fmetatype and mapResultSet can
        // tell it from the operate type. Rows come back newest operation first.
        String querySql = "select b.fid,b.fisv,b.ftype,b.foperator,b.foperatetime,b.fversion,b.fcontent,a.fmetaid,a.fentryid,a.fmetaver," +
                " a.fdata , a.fbizappid , a.fmetanumber,a.ftype as fmetatype from t_log_metaversion a join t_log_metaoperate b on a.fid = b.fid and a.fmetaid in ("
                + inClause + ") order by b.foperatetime desc";
        return queryMetaLog(querySql, metaIds.toArray());
    }

    static List<MetaLog> queryMetaLog(String querySql, Object[] params) {
        // Runs on the log database route and lets mapResultSet turn the whole result set into the
        // returned list.
        return DB.query(DBRoute.log, querySql, params, MetaLogDataHelper::mapResultSet);
    }

    static List<MetaLog> mapResultSet(ResultSet rs) throws SQLException{
        List<MetaLog> metaLogs = new ArrayList<>(10);
        // Builds one MetaLog per row, so an empty result gives an empty list. For SQL NULL, JDBC
        // getLong returns 0 and getString returns null.
        while (rs.next()) {
            MetaLog log = new MetaLog();
            log.setId(rs.getLong("fid"));
            log.setVersion(rs.getString("fversion"));
            log.setIsv(rs.getString("fisv"));
            log.setType(rs.getString("ftype"));
            log.setOperator(rs.getLong("foperator"));
            log.setOperateTime(rs.getTimestamp("foperatetime"));
            log.setContent(rs.getString("fcontent"));
            log.setMetaNumber(rs.getString("fmetanumber"));
            log.setMetaId(rs.getString("fmetaid"));
            log.setMetaType(rs.getString("fmetatype"));
            log.setData(rs.getString("fdata"));
            log.setBizAppId(rs.getString("fbizappid"));
            log.setMetaver(rs.getString("fmetaver"));
            metaLogs.add(log);
        }
        return metaLogs;
    }

    /**
     * 差异对比合并页面
     */
    public static void showMerge(DynamicObject last, DynamicObject base, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_metadatadiff");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The reference record's data_tag is always sent; the target version below also comes from
        // base.
        showParameter.setCustomParam(BASE_DYM, base.getString("data_tag"));
        //应用标识
        if (null != base && base.get("bizappid") != null) {
            // bizappid holds a referenced object, and only its number is passed to the form.
            String bizappid = ((DynamicObject) base.get("bizappid")).getString("number");
            showParameter.setCustomParam("bizappid", bizappid);
        }
        //目标版本
        showParameter.setCustomParam("newCommitId", base.getString("metaver"));
        // With a comparison record, its data and version are passed and the tree is shown. Without
        // one, the comparison data is empty, oldCommitId is "0" and the tree is hidden.
        if (null != last) {
            showParameter.setCustomParam(LAST_DYM, last.getString("data_tag"));
            //源版本
            showParameter.setCustomParam("oldCommitId", last.getString("metaver"));
            showParameter.setCustomParam("isNotShowTree", "false");
        } else {
            showParameter.setCustomParam(LAST_DYM, "");
            showParameter.setCustomParam("oldCommitId", "0");
            showParameter.setCustomParam("isNotShowTree", "true");
        }
        view.showForm(showParameter);
    }

    /**
     * 获取资源日志数据
     *
     * @param metaIds          元数据id集合
     * @param destAccountPk    中心pk
     * @param targetCenterUser 数据中心人员
     * @return MetaLog数据集合
     */
    public static CustomApiResult<List<MetaLog>> getTarMetaLogDatas(List<String> metaIds, Long destAccountPk, String targetCenterUser) {
        // 目标数据中心不是当前数据中心时，调用目标数据中心获取资源版本信息，返回metalog数据集合
        String currentAccount = RequestContext.getOrCreate().getAccountId();
        // Looks up the number of the destination account so it can be compared with the current
        // account id.
        DynamicObjectCollection destAccounts = QueryServiceHelper.query("ricc_destaccount", "id,number", new QFilter[]{new QFilter("id", "=", destAccountPk)});
        // Goes remote when the pk is non-zero and the account is not found or its number differs
        // from the current account. A pk of 0, or a matching number, falls through to the local
        // read.
        if (destAccountPk != 0 && (destAccounts == null || destAccounts.isEmpty() || !StringUtils.equals(destAccounts.get(0).getString("number"), currentAccount))) {
            Map<String, Object> param = new HashMap<>(1);
            param.put("metaIds", metaIds);
            // Login parameters for the target center are built from the account pk and the target
            // center user.
            Map<String, Object> loginParam = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
            String resultJson = ApiUtil.getDestAccountMetaLogData(param, loginParam, RiccObtainDataServiceEnum.META_LOG.getType());
            // The anonymous TypeReference keeps the generic type, so the JSON is parsed into
            // MetaLog elements rather than plain maps.
            return JSON.parseObject(resultJson, new TypeReference<CustomApiResult<List<MetaLog>>>() {
            });
        } else {
            // The local path wraps the query result in a success result, giving callers the same
            // shape as the remote path.
            List<MetaLog> metaDataLog = MetaLogDataHelper.getMetaDataLog(metaIds);
            return CustomApiResult.success(metaDataLog);
        }
    }

}
