/*
 * Backs a confirmation form with a main entry of metadata items, a sub-entry of change records for
 * the current item, and a summary entry per operator. beforeDoOperation checks the row selection
 * for compare, sub-compare, confirm and cancel, and cancels the operation with a tip when the
 * check fails. afterDoOperation then acts on operations that succeeded: it opens a diff dialog, or
 * it writes status, user and date to sub-entry rows, updates the main row, saves the form and
 * rebuilds the summary. The summary is recomputed after binding and after every confirm or cancel,
 * and the data-changed flag is then reset so these edits made in code do not mark the form as
 * modified.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.util.StringUtils;

public class MetaConfirmFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(MetaConfirmFormPlugin.class);

    /**
     * Custom-parameter keys the diff form reads for the newer (base) and the older (last)
     * metadata.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";

    private static final String OP_SUB_COMPARE = "subcompare";

    private static final String OP_COMPARE = "compare";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String SUB_ENTRY_ENTITY = "subentryentity";

    private static final String OP_CONFIRM = "confirm";

    private static final String HASDIFF = "hasdiff";

    private static final String OP_CANCEL = "cancel";

    private static final String CONFIRMSTATUS = "confirmstatus";

    private static final String CONFIRMUSER = "confirmuser";

    private static final String CONFIRMDATE = "confirmdate";

    private static final String ENTRYCONFIRMSTATUS = "entryconfirmstatus";

    /**
     * "1" marks a confirmed row. "0" is the pending state and also the state after a cancel, and
     * the confirm logic treats any "0" row as still pending.
     */
    private static final String CONFIRM_STATUS = "1";

    private static final String CANCEL_STATUS = "0";

    @Override
    public void initialize() {
        super.initialize();
        // Registered during initialize so the listener is in place before the grid rows are
        // packaged for display.
        setEntryOperationVisible();
    }

    @Override
    public void registerListener(final EventObject e) {
        addItemClickListeners("subtoolbarap");
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        dealSumData();
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // Sub-compare needs exactly two selected sub-entry rows; afterDoOperation reads
        // selectRows[0] and selectRows[1] without checking.
        if (StringUtils.equals(operate.getOperateKey(), OP_SUB_COMPARE)) {
            EntryGrid entryGrid = getControl(SUB_ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 2) {
                getView().showTipNotification(ResManager.loadKDString("请选择两行数据进行对比。", "MetaConfirmFormPlugin_0",
                    "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(operate.getOperateKey(), OP_CONFIRM)) {
            EntryGrid subEntryGrid = getControl(SUB_ENTRY_ENTITY);
            int[] selectRows = subEntryGrid.getSelectRows();
            DynamicObjectCollection subEntryEntity = getModel().getEntryEntity(SUB_ENTRY_ENTITY);
            boolean isExist = false;
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject obj = (DynamicObject)subEntryEntity.get(selectRow);
                    if (StringUtils.equals(obj.getString(CONFIRMSTATUS), CONFIRM_STATUS)) {
                        isExist = true;
                        break;
                    }
                }
            } else {
                Optional<DynamicObject> confirmstatus =
                    subEntryEntity.stream().filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CONFIRM_STATUS))
                        .findAny();
                isExist = confirmstatus.isPresent();
            }
            if (isExist) {
                getView().showTipNotification(ResManager.loadKDString("请选择待确认的数据进行确认。", "MetaConfirmFormPlugin_1",
                    "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(operate.getOperateKey(), OP_CANCEL)) {
            EntryGrid subEntryGrid = getControl(SUB_ENTRY_ENTITY);
            int[] selectRows = subEntryGrid.getSelectRows();
            DynamicObjectCollection subEntryEntity = getModel().getEntryEntity(SUB_ENTRY_ENTITY);
            boolean isExist = false;
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject obj = (DynamicObject)subEntryEntity.get(selectRow);
                    if (StringUtils.equals(obj.getString(CONFIRMSTATUS), CANCEL_STATUS)) {
                        isExist = true;
                        break;
                    }
                }
            } else {
                Optional<DynamicObject> confirmstatus =
                    subEntryEntity.stream().filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CANCEL_STATUS))
                        .findAny();
                isExist = confirmstatus.isPresent();
            }
            if (isExist) {
                getView().showTipNotification(ResManager.loadKDString("请选择已确认的数据进行取消确认。", "MetaConfirmFormPlugin_2",
                    "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(operate.getOperateKey(), OP_COMPARE)) {
            EntryGrid entryGrid = getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行对比。", "MetaConfirmFormPlugin_3",
                    "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Nothing is applied when the operation result is missing or not successful.
        boolean isSuccess = evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
        if (isSuccess) {
            if (StringUtils.equals(operateKey, OP_SUB_COMPARE)) {
                EntryGrid entryGrid = getControl(SUB_ENTRY_ENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(SUB_ENTRY_ENTITY);
                // Whatever the selection order, the row with the lower metaver is passed first.
                // Example: versions 5 and 3 call showMerge(row with 3, row with 5).
                DynamicObject srcObj = (DynamicObject)entryEntity.get(selectRows[0]);
                DynamicObject tarObj = (DynamicObject)entryEntity.get(selectRows[1]);
                long metaverSrc = srcObj.getLong("metaver");
                long metaverTar = tarObj.getLong("metaver");
                if (metaverSrc > metaverTar) {
                    MetaLogDataHelper.showMerge(tarObj, srcObj, getView());
                } else {
                    MetaLogDataHelper.showMerge(srcObj, tarObj, getView());
                }
            } else if (StringUtils.equals(operateKey, OP_CONFIRM)) {
                DynamicObjectCollection subEntryEntity = getModel().getEntryEntity(SUB_ENTRY_ENTITY);
                EntryGrid subEntryGrid = getControl(SUB_ENTRY_ENTITY);
                int[] selectRows = subEntryGrid.getSelectRows();
                // Uses the same scope as the check in beforeDoOperation: the selected rows, or all
                // rows when none is selected.
                if (selectRows.length > 0) {
                    for (int selectRow : selectRows) {
                        getModel().setValue(CONFIRMSTATUS, CONFIRM_STATUS, selectRow);
                        getModel().setValue(CONFIRMUSER, RequestContext.get().getCurrUserId(), selectRow);
                        getModel().setValue(CONFIRMDATE, new Date(), selectRow);
                    }
                } else {
                    for (int row = 0; row < subEntryEntity.size(); row++) {
                        getModel().setValue(CONFIRMSTATUS, CONFIRM_STATUS, row);
                        getModel().setValue(CONFIRMUSER, RequestContext.get().getCurrUserId(), row);
                        getModel().setValue(CONFIRMDATE, new Date(), row);
                    }
                }
                // Index of the main row whose sub-entry is being confirmed.
                int index = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                // 待确认条目全部确认时 将主单据条目确认状态也设置为已确认
                Optional<DynamicObject> confirmStatus =
                    subEntryEntity.stream().filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CANCEL_STATUS))
                        .findAny();
                // The main row becomes confirmed only when no pending sub row is left, so a
                // partial confirmation leaves its status unchanged.
                if (!confirmStatus.isPresent()) {
                    getModel().setValue(ENTRYCONFIRMSTATUS, CONFIRM_STATUS, index);
                }
                // Persists the whole form through its save operation, then refreshes the
                // per-operator counts.
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ricc_meta_confirm",
                    new DynamicObject[] {getModel().getDataEntity(true)});
                dealSumData();
                if (!saveResult.isSuccess()) {
                    getView().showOperationResult(saveResult);
                    getModel().setDataChanged(true);
                }
            } else if (StringUtils.equals(operateKey, OP_CANCEL)) {
                EntryGrid subEntryGrid = getControl(SUB_ENTRY_ENTITY);
                int[] selectRows = subEntryGrid.getSelectRows();
                DynamicObjectCollection subEntryEntity = getModel().getEntryEntity(SUB_ENTRY_ENTITY);
                if (selectRows.length > 0) {
                    for (int selectRow : selectRows) {
                        getModel().setValue(CONFIRMSTATUS, CANCEL_STATUS, selectRow);
                        getModel().setValue(CONFIRMUSER, null, selectRow);
                        getModel().setValue(CONFIRMDATE, null, selectRow);
                    }
                } else {
                    for (int row = 0; row < subEntryEntity.size(); row++) {
                        getModel().setValue(CONFIRMSTATUS, CANCEL_STATUS, row);
                        getModel().setValue(CONFIRMUSER, null, row);
                        getModel().setValue(CONFIRMDATE, null, row);
                    }
                }
                // A cancel always sets the main row back to pending, even when only some sub rows
                // were cancelled.
                int index = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                getModel().setValue(ENTRYCONFIRMSTATUS, CANCEL_STATUS, index);
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ricc_meta_confirm",
                    new DynamicObject[] {getModel().getDataEntity(true)});
                dealSumData();
                if (!saveResult.isSuccess()) {
                    getView().showOperationResult(saveResult);
                    getModel().setDataChanged(true);
                }
            } else if (StringUtils.equals(operateKey, OP_COMPARE)) {
                int index = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
                DynamicObject entryObj = (DynamicObject)entryEntity.get(index);
                compareEntry(entryObj);
            }
        }
    }

    /**
     * 比较和目标中心差异
     *
     * @param entryData
     */
    private void compareEntry(DynamicObject entryData) {

        // Fetches the target center's logs for this item's srcid using the log center id and the
        // target user, and shows the service's message when the returned status is false.
        List<String> metaIds = Collections.singletonList(entryData.getString("srcid"));
        long destAccountPk = loadLogCenter();
        String targetCenterUser = (String)getModel().getValue("targetdatacenteruser");

        CustomApiResult<List<MetaLog>> customApiResult = null;
        try {
            customApiResult = MetaLogDataHelper.getTarMetaLogDatas(metaIds, destAccountPk, targetCenterUser);
            if (!customApiResult.isStatus()) {
                getView().showErrorNotification(customApiResult.getMessage());
                return;
            }
            if (CollectionUtils.isNotEmpty(customApiResult.getData())) {
                Map<String, List<MetaLog>> metaLogMap =
                    customApiResult.getData().stream().collect(Collectors.groupingBy(MetaLog::getMetaId));
                List<MetaLog> metaLogs = metaLogMap.get(entryData.getString("srcid"));
                if (CollectionUtils.isNotEmpty(metaLogs)) {
                    Long tarVersion = entryData.getLong("tarversion");
                    Long srcVersion = entryData.getLong("srcversion");
                    // Keeps only the logs whose metaver equals the entry's source or target
                    // version. With two or more left, the first two are compared with the higher
                    // version passed first, for example versions 7 and 4 call showMerge(log 7, log
                    // 4). With one left, the diff opens without a previous version.
                    metaLogs = metaLogs.stream().filter(o -> Long.parseLong(o.getMetaver()) == tarVersion
                        || Long.parseLong(o.getMetaver()) == srcVersion).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(metaLogs)) {
                        if (metaLogs.size() > 1) {
                            long metaverSrc = Long.parseLong(metaLogs.get(0).getMetaver());
                            long metaverTar = Long.parseLong(metaLogs.get(1).getMetaver());
                            if (metaverSrc > metaverTar) {
                                showMerge(metaLogs.get(0), metaLogs.get(1));
                            } else {
                                showMerge(metaLogs.get(1), metaLogs.get(0));
                            }
                        } else {
                            showMerge(metaLogs.get(0), null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a metaver that is not a number, is logged and shown together
            // with the request trace id.
            logger.error("元数据差异比对构造分录失败", e);
            String error =
                String.format(ResManager.loadKDString("元数据差异比对构造分录失败，错误信息“%1$s。”，错误日志TraceId“%2$s”。",
                    "MetaConfirmFormPlugin_4", "sys-ricc-platform", new Object[0]), e.getMessage(),
                    RequestContext.get().getTraceId());
            getView().showErrorNotification(error);
        }
    }

    /**
     * 当前确认状态
     */
    private void dealSumData() {
        // Collects the sub rows of every main row and groups them by operator id, writing one
        // summary row per operator. Example: 5 rows with two of them "1" give total 5, confirmed 2
        // and unconfirmed 3. Row order follows the grouping map, which does not guarantee any
        // order. When there are no rows, the summary entry is left as it was.
        DynamicObjectCollection entryObjs =
            getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(entryObjs)) {
            DynamicObjectCollection metaConfirmDetail = new DynamicObjectCollection();
            entryObjs.stream().forEach(o -> metaConfirmDetail.addAll(o.getDynamicObjectCollection(SUB_ENTRY_ENTITY)));
            if (CollectionUtils.isNotEmpty(metaConfirmDetail)) {
                Map<Long, List<DynamicObject>> collect = metaConfirmDetail.stream()
                    .collect(Collectors.groupingBy(o -> o.getDynamicObject("operator").getLong("id")));
                // Old summary rows are removed first, so exactly one new row exists per operator
                // and the index written below lines up.
                getModel().deleteEntryData("unconfirmentry");
                getModel().batchCreateNewEntryRow("unconfirmentry", collect.size());
                int index = 0;
                for (Map.Entry<Long, List<DynamicObject>> mapEntry : collect.entrySet()) {
                    getModel().setValue("relationuser", mapEntry.getKey(), index);
                    getModel().setValue("totalnum", mapEntry.getValue().size(), index);
                    long confirmStatusNum = mapEntry.getValue().stream()
                        .filter(o -> StringUtils.equals(o.getString(CONFIRMSTATUS), CONFIRM_STATUS)).count();
                    getModel().setValue("confirmednum", confirmStatusNum, index);
                    getModel().setValue("unconfirnum", mapEntry.getValue().size() - confirmStatusNum, index);
                    index++;
                }
            }
        }
        getModel().setDataChanged(false);
    }

    /**
     * Opens the diff form as a modal. src supplies the base data, the app and the new commit id. A
     * null target sends empty previous data, old commit id "0" and hides the tree.
     */
    private void showMerge(MetaLog src, MetaLog target) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatadiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BASE_DYM, src.getData());
        // Passes the app number resolved from the log's app id, not the id itself.
        parameter.setCustomParam("bizappid", EntityMetadataCache.getAppInfo(src.getBizAppId()).getNumber());
        parameter.setCustomParam("newCommitId", src.getMetaver());
        if (target != null) {
            parameter.setCustomParam(LAST_DYM, target.getData());
            // 上个版本数据
            parameter.setCustomParam("oldCommitId", target.getMetaver());
            parameter.setCustomParam("isNotShowTree", "false");
        } else {
            parameter.setCustomParam(LAST_DYM, "");
            parameter.setCustomParam("oldCommitId", "0");
            parameter.setCustomParam("isNotShowTree", "true");
        }
        getView().showForm(parameter);
    }

    /**
     * For rows whose hasdiff is false, hides the comparedetail action in the operation column;
     * other cells are left unchanged.
     */
    private void setEntryOperationVisible() {
        EntryGrid entryGrid = getControl(ENTRY_ENTITY);

        entryGrid.addPackageDataListener(pkgEvent -> {
            boolean hasDiff = pkgEvent.getRowData().getBoolean(HASDIFF);
            Object source = pkgEvent.getSource();
            boolean isOperationColumn = source instanceof OperationColumn;

            if (isOperationColumn) {
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkgEvent.getFormatValue();

                for (OperationColItem operationColItem : operationColItems) {
                    if ("comparedetail".equalsIgnoreCase(operationColItem.getOperationKey()) && !hasDiff) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Returns the id of the chosen log data center, or 0 when none is set. That value is passed on
     * as the destination account for the log query.
     */
    private Long loadLogCenter() {
        DynamicObject obj = (DynamicObject)getModel().getValue("logdatacenter");
        if (obj != null) {
            return obj.getLong("id");
        }
        return 0L;
    }

}
