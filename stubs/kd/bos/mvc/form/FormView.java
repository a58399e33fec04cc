/*
 * Stand-in for the host platform: an open form (page). Holds the show parameter, the data model,
 * the page cache, the controls and the form's plugins, fires the plugins' events in the host's
 * order, records visible/enabled changes and prints what the host would show.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.form.Controls;
import host.form.FieldMeta;
import host.form.Host;
import host.form.ModelListener;
import host.form.OperationRunner;
import host.form.PageCache;
import host.form.Plugins;
import host.form.ViewFactory;
import host.web.FileStore;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormView implements IFormView, ModelListener {

    protected final FormShowParameter showParameter;
    protected final String formId;
    protected AbstractFormDataModel model;
    protected final PageCache pageCache = new PageCache();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final Map<String, Boolean> visible = new LinkedHashMap<>();
    protected final Map<String, Boolean> enabled = new LinkedHashMap<>();
    protected FormView parent;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingOptions;

    public FormView(FormShowParameter showParameter, AbstractFormDataModel model) {
        this.showParameter = showParameter;
        this.formId = showParameter.getFormId();
        if (showParameter.getPageId() == null || showParameter.getPageId().isEmpty()) {
            showParameter.setPageId(Host.newPageId());
        }
        this.model = model;
        if (model != null) {
            model.setModelListener(this);
        }
    }

    // ---- plugins ----

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public void addPlugins(List<String> classNames) {
        for (String name : classNames) {
            addPlugin((AbstractFormPlugin) Plugins.newInstance(name));
        }
    }

    public FormView getParentFormView() {
        return parent;
    }

    public void setParentFormView(FormView parent) {
        this.parent = parent;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityId() {
        return model == null ? null : model.getEntityName();
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- opening ----

    /** Fires preOpenForm; false when a plugin cancelled the opening (its message is printed). */
    public boolean firePreOpen() {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(this, showParameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(args);
        }
        if (args.isCancel()) {
            Host.print("[open cancelled] " + formId + (args.getCancelMessage() == null ? "" : ": " + args.getCancelMessage()));
            return false;
        }
        return true;
    }

    /** Runs the open events after preOpenForm: initialize, registerListener, data events, afterBindData. */
    public void fireOpen(Object pk, boolean copy) {
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        loadData(pk, copy);
    }

    /** Loads (or creates, or copies) the data and fires the data events and afterBindData; packs the grids. */
    public void loadData(Object pk, boolean copy) {
        if (model != null) {
            model.beginInit();
            try {
                if (pk == null) {
                    model.createNewData();
                } else {
                    if (model instanceof kd.bos.mvc.bill.BillModel) {
                        ((kd.bos.mvc.bill.BillModel) model).load(pk);
                    }
                    if (copy) {
                        copyModel();
                    }
                }
            } finally {
                model.endInit();
            }
        }
        EventObject dataEvent = new EventObject(model == null ? this : model);
        for (AbstractFormPlugin p : plugins) {
            if (model == null || pk == null) {
                p.afterCreateNewData(dataEvent);
            } else {
                p.afterLoadData(dataEvent);
            }
        }
        if (model != null && pk != null && copy) {
            // a copy loads the source bill with status ADDNEW (afterLoadData above), then afterCopyData
            for (AbstractFormPlugin p : plugins) {
                p.afterCopyData(dataEvent);
            }
        }
        bindData();
    }

    /** Turns the model's data into a new copy: no ids, draft status. */
    protected void copyModel() {
        DynamicObject data = model.getDataEntity();
        ViewFactory.resetIds(model.getEntityName(), data);
        showParameter.setStatus(OperationStatus.ADDNEW);
    }

    public void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        packageGrids();
    }

    /** Packs the cells of the entry grids that have package-data listeners, printing cells whose shown value they changed. */
    protected void packageGrids() {
        if (model == null) {
            return;
        }
        JSONObject form = host.AppMeta.form(formId);
        if (form != null && form.getJSONObject("operationItems") != null) {
            // the operation columns of the metadata are built with the grids, before any plugin asks for them
            for (String key : form.getJSONObject("operationItems").keySet()) {
                getControl(key);
            }
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (!(c instanceof EntryGrid) || ((EntryGrid) c).getPackageDataListeners().isEmpty()) {
                continue;
            }
            EntryGrid grid = (EntryGrid) c;
            List<String> path = FieldMeta.entryOwnPath(model.getEntityName(), grid.getKey());
            if (path == null) {
                continue;
            }
            List<String> fields = FieldMeta.fields(model.getEntityName(), path);
            for (String key : controls.keySet()) {
                if (controls.get(key) instanceof OperationColumn && !fields.contains(key)) {
                    fields.add(key);
                }
            }
            DynamicObjectCollection rows = model.getEntryEntity(grid.getKey());
            for (int i = 0; i < rows.size(); i++) {
                for (String field : fields) {
                    Control column = getControl(field);
                    Object value = column instanceof OperationColumn ? Controls.operationItems(this, field)
                            : rows.get(i).get(field);
                    PackageDataEvent pe = new PackageDataEvent(column, rows.get(i), i, value);
                    grid.firePackageData(pe);
                    String cell = "[cell] " + grid.getKey() + "[" + i + "]." + field;
                    if (column instanceof OperationColumn) {
                        List<String> hidden = new ArrayList<>();
                        for (Object item : (List<?>) pe.getFormatValue()) {
                            if (!((OperationColItem) item).isVisible()) {
                                hidden.add(((OperationColItem) item).getOperationKey());
                            }
                        }
                        if (!hidden.isEmpty()) {
                            Host.print(cell + " hidden " + hidden);
                        }
                    } else if (pe.getFormatValue() != value) {
                        Host.print(cell + " = " + ViewFactory.text(pe.getFormatValue()));
                    }
                }
            }
        }
    }

    // ---- events from the console ----

    public void propertyChanged(String key, Object oldValue, Object newValue, int rowIndex) {
        ChangeData change = new ChangeData(model == null ? null : model.getDataEntity(), rowIndex, oldValue, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(ViewFactory.property(key), new ChangeData[] {change});
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(args);
        }
    }

    public void rowsAdded(String entry, int firstRow, int count) {
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, firstRow, count);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterAddRow(args);
        }
    }

    public void rowsDeleted(String entry, int[] rows) {
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entry, rows);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDeleteRow(args);
        }
    }

    /** The user selects entry rows; a single row is a row click (the grid's row-click listeners run). */
    public void selectEntryRows(String entry, int[] rows) {
        Control grid = getControl(entry);
        if (grid instanceof EntryGrid && rows.length == 1) {
            ((EntryGrid) grid).fireRowClick(rows[0]);
        } else {
            Controls.select(grid, rows);
        }
        if (rows.length > 0 && model != null) {
            model.setEntryCurrentRowIndex(entry, rows[rows.length - 1]);
        }
    }

    /** A click on a control: its click listeners (or, with none registered, the form's plugins). */
    public void fireClick(String key) {
        Control control = getControl(key);
        if (!control.getClickListeners().isEmpty()) {
            control.fireClick();
            return;
        }
        EventObject e = new EventObject(control);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.click(e);
        }
    }

    /** A toolbar item: beforeItemClick (may cancel), itemClick, then the item's operation if it has one. */
    public void fireItemClick(String itemKey, String opKey) {
        kd.bos.form.control.Toolbar toolbar = null;
        int colon = itemKey.indexOf(':');
        if (colon > 0) {
            // TOOLBAR:ITEM names the toolbar the item belongs to
            Control named = getControl(itemKey.substring(0, colon));
            itemKey = itemKey.substring(colon + 1);
            if (named instanceof kd.bos.form.control.Toolbar) {
                toolbar = (kd.bos.form.control.Toolbar) named;
            }
        }
        for (Control c : toolbar != null ? new ArrayList<Control>() : controls.values()) {
            if (c instanceof kd.bos.form.control.Toolbar
                    && !((kd.bos.form.control.Toolbar) c).getItemClickListeners().isEmpty()) {
                toolbar = (kd.bos.form.control.Toolbar) c;
                break;
            }
        }
        boolean go;
        if (toolbar != null) {
            go = toolbar.fireItemClick(itemKey, opKey);
        } else {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeItemClick(before);
            }
            go = !before.isCancel();
            if (go) {
                ItemClickEvent click = new ItemClickEvent(this, itemKey, opKey);
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    p.itemClick(click);
                }
            }
        }
        if (!go) {
            Host.print("[item cancelled] " + itemKey);
            return;
        }
        if (opKey != null && !opKey.isEmpty()) {
            invokeOperation(opKey);
        }
    }

    public void fireHyperLink(String field, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        if (model != null) {
            String entry = ViewFactory.entryOf(model.getEntityName(), field);
            if (entry != null) {
                // a click on the cell focuses its row first
                selectEntryRows(entry, new int[] {row});
            }
        }
        Control grid = entryGridOf(field);
        if (grid instanceof EntryGrid && !((EntryGrid) grid).getHyperClickListeners().isEmpty()) {
            ((EntryGrid) grid).fireHyperLinkClick(field, row);
            return;
        }
        for (AbstractFormPlugin p : plugins) {
            p.hyperLinkClick(e);
        }
    }

    private Control entryGridOf(String field) {
        String entry = model == null ? null : ViewFactory.entryOf(model.getEntityName(), field);
        if (entry != null) {
            return getControl(entry);
        }
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid && !((EntryGrid) c).getHyperClickListeners().isEmpty()) {
                return c;
            }
        }
        return null;
    }

    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        Control control = controls.get(key);
        String arg = eventArgs == null ? "" : eventArgs.trim();
        if (control instanceof TreeView && ("expand".equals(eventName) || "check".equals(eventName))) {
            // event TREE:expand NODEID expands a node; event TREE:check ID,ID checks (and selects) nodes
            TreeView tree = (TreeView) control;
            if ("expand".equals(eventName)) {
                tree.fireNodeQuery(arg);
            } else {
                List<String> ids = Arrays.asList(arg.split("\\s*,\\s*"));
                for (String id : ids) {
                    tree.checkNode(id);
                }
                tree.setSelectedNodeIds(ids);
            }
            return;
        }
        if (control instanceof TreeView && !((TreeView) control).getTreeNodeClickListeners().isEmpty()) {
            ((TreeView) control).fireNodeClick(arg);
            return;
        }
        if (control instanceof Search && !((Search) control).getEnterListeners().isEmpty()) {
            ((Search) control).fireSearch(arg);
            return;
        }
        if (control instanceof kd.bos.form.control.FilterGrid && "setfilter".equals(eventName)) {
            // event GRID:setfilter {"filterRow":[{"fieldName":..,"compareType":..,"value":[..]}]} enters a condition
            ((kd.bos.form.control.FilterGrid) control).SetValue(JSON.parseObject(arg,
                    kd.bos.entity.filter.FilterCondition.class));
            return;
        }
        if ("upload".equals(eventName)) {
            // event KEY:upload FILE: the upload control keeps the file as a temp file and hands its URL to its listeners' afterUpload
            java.io.File file = new java.io.File(arg);
            String url;
            try {
                url = FileStore.tempFiles().saveAsUrl(file.getName(), java.nio.file.Files.readAllBytes(file.toPath()), 3600);
            } catch (java.io.IOException ex) {
                throw new java.io.UncheckedIOException("cannot read " + arg, ex);
            }
            UploadEvent upload = new UploadEvent(getControl(key), new Object[] {url}, null);
            for (UploadListener l : new ArrayList<>(getControl(key).getUploadListeners())) {
                l.afterUpload(upload);
            }
            return;
        }
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        for (AbstractFormPlugin p : plugins) {
            p.customEvent(e);
        }
    }

    /** An F7 pick on a base-data field: its beforeF7Select listeners, then the list parameter is printed. */
    public BeforeF7SelectEvent fireF7(String field) {
        Control control = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, ViewFactory.property(field),
                ViewFactory.f7Parameter(model == null ? null : model.getEntityName(), field));
        for (Object l : Controls.f7Listeners(control)) {
            ((kd.bos.form.field.events.BeforeF7SelectListener) l).beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.print("[f7 cancelled] " + field);
        } else {
            Host.print("[f7] " + field + " -> " + e.getFormShowParameter().getFormId() + " filters="
                    + e.getCustomQFilters() + " " + e.getFormShowParameter().getListFilterParameter().getQFilters()
                    + (e.getFormShowParameter().getListFilterParameter().getFilter() == null ? ""
                    : " filter=" + e.getFormShowParameter().getListFilterParameter().getFilter()));
        }
        return e;
    }

    /** One tick of the started progress bars: their listeners run; false when none is started. */
    public boolean tickProgress() {
        boolean ticked = false;
        for (Control c : new ArrayList<>(controls.values())) {
            if (closed || pendingConfirm != null) {
                break;
            }
            if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                ProgressBar bar = (ProgressBar) c;
                int before = bar.getPercent();
                bar.fireProgress();
                if (bar.getPercent() != before) {
                    Host.print("[progress] " + bar.getKey() + " " + bar.getPercent() + "%");
                }
                ticked = true;
            }
        }
        return ticked;
    }

    public void answerConfirm(boolean yes) {
        ConfirmCallBackListener l = pendingConfirm;
        MessageBoxOptions options = pendingOptions;
        pendingConfirm = null;
        if (l == null) {
            throw new IllegalStateException("no confirm is waiting");
        }
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : (options == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        Object target = l.getPlugin();
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (target == null || target == p || (target instanceof String
                    && (target.equals(p.getPluginName()) || target.equals(p.getClass().getName())))) {
                p.confirmCallBack(e);
            }
        }
    }

    // ---- operations ----

    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String opKey, OperateOption option) {
        FormOperate operate = new FormOperate(opKey);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRowsForOperation());
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Host.print("[op cancelled] " + opKey);
            return null;
        }
        OperationResult result = doOperation(opKey, option);
        if (result != null) {
            printResult(opKey, result);
        }
        // an operation with nothing to run (no persist, no op plugins) still ends with a successful result
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey,
                result == null ? new OperationResult() : result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        Map<String, Object> params = operate.getParameter();
        if (params != null && "close".equals(String.valueOf(params.get("afterOperation"))) && !closed) {
            close();
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** The operation itself; null when the key is neither built in nor has op plugins. */
    protected OperationResult doOperation(String opKey, OperateOption option) {
        String entity = getEntityId();
        if ("close".equals(opKey)) {
            close();
            return null;
        }
        if (model == null) {
            return null;
        }
        if ("new".equals(opKey)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
            loadData(null, false);
            return null;
        }
        if ("refresh".equals(opKey)) {
            Object pk = pkOrNull();
            loadData(pk, false);
            return null;
        }
        if ("copy".equals(opKey)) {
            Object pk = pkOrNull();
            if (pk != null) {
                loadData(pk, true);
            }
            return null;
        }
        boolean builtIn = Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit", "delete", "enable", "disable")
                .contains(opKey);
        if (!builtIn && OperationRunner.opPlugins(entity, opKey).isEmpty()) {
            return null;
        }
        DynamicObject data = model.getDataEntity();
        OperationResult result = OperationRunner.run(opKey, entity, new DynamicObject[] {data}, option);
        if (result.isSuccess()) {
            if ("delete".equals(opKey)) {
                showParameter.setStatus(OperationStatus.ADDNEW);
                loadData(null, false);
            } else if (builtIn) {
                showParameter.setStatus(OperationStatus.EDIT);
                model.setDataChanged(false);
            }
        }
        return result;
    }

    private Object pkOrNull() {
        Object pk = model == null ? null : model.getDataEntity().getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            return null;
        }
        return pk;
    }

    protected void printResult(String opKey, OperationResult result) {
        Host.print("[op] " + opKey + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getSuccessPkIds().isEmpty() ? "" : " ids=" + result.getSuccessPkIds()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Host.print("[error] " + info.getMessage());
        }
    }

    // ---- IFormView ----

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public String getPageId() {
        return showParameter.getPageId();
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = Controls.create(this, key);
            controls.put(key, c);
        }
        return (T) c;
    }

    public <T> T getService(Class<T> type) {
        return ViewFactory.service(this, type);
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public IFormView getParentView() {
        return parent;
    }

    public void sendFormAction(IFormView view) {
        // the stand-in has no client: actions reach the console at once
    }

    public void showForm(FormShowParameter parameter) {
        FormView child = ViewFactory.open(parameter, this);
        if (child != null) {
            Host.print("[form opened] " + child.getFormId() + " page=" + child.getPageId());
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            Host.print("[close cancelled] " + formId);
            return;
        }
        closed = true;
        if (parent instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) parent).childClosing(this);
        }
        Host.unregister(this);
        Host.print("[form closed] " + formId);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.fireClosedCallBack(callBack, returnData);
        }
    }

    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        Object target = callBack.getPlugin();
        String className = callBack.getClassName();
        boolean handled = false;
        for (AbstractFormPlugin p : plugins) {
            if (target == p || target == null && (className == null || p.getClass().getName().equals(className))) {
                p.closedCallBack(e);
                handled = true;
            }
        }
        if (!handled && target == null && className != null) {
            // a callback class that is no plugin of this page: the host makes one and calls it
            try {
                Object handler = Class.forName(className).newInstance();
                if (handler instanceof ICloseCallBack) {
                    ((ICloseCallBack) handler).closedCallBack(e);
                }
            } catch (ReflectiveOperationException ex) {
                Host.print("[close callback] " + className + ": " + ex);
            }
        }
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
        Host.print("[visible=" + value + "] " + String.join(",", keys));
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
        Host.print("[enable=" + value + "] " + String.join(",", keys));
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
        Host.print("[enable=" + value + " row " + row + "] " + String.join(",", keys));
    }

    /**
     * The body is empty, so nothing is pushed to a client here. On the host, updateView refreshes
     * the client with the model's current values.
     */
    public void updateView() {
    }

    /**
     * Empty body. On the host, this overload refreshes the one control named by the key on the
     * client.
     */
    public void updateView(String key) {
    }

    /**
     * Empty body. On the host, this overload refreshes the named field in one entry row on the
     * client.
     */
    public void updateView(String key, int row) {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.print("[control metadata] " + key + " " + JSON.toJSONString(metadata));
    }

    /**
     * This stub only prints the URL. On the host, download makes the browser fetch the file.
     */
    public void download(String url) {
        Host.print("[download] " + url);
    }

    public void showTipNotification(String msg) {
        Host.print("[tip] " + msg);
    }

    /**
     * The duration argument is ignored here, while the host keeps the tip on screen for that long.
     */
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    public void showErrorNotification(String msg) {
        Host.print("[error] " + msg);
    }

    public void showSuccessNotification(String msg) {
        Host.print("[success] " + msg);
    }

    /**
     * The duration argument is ignored here, while the host shows the success notice for that
     * long.
     */
    public void showSuccessNotification(String msg, int duration) {
        showSuccessNotification(msg);
    }

    public void showMessage(String msg) {
        Host.print("[message] " + msg);
    }

    /**
     * The message type is ignored here, so every type prints the same way. On the host, the type
     * chooses the kind of message box shown.
     */
    public void showMessage(String msg, String detail, MessageTypes type) {
        Host.print("[message] " + msg + (detail == null || detail.isEmpty() ? "" : "\n  detail: " + detail));
    }

    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener) {
        Host.print("[message] " + msg + "  (answer with: confirm yes|no)");
        pendingConfirm = listener;
        pendingOptions = MessageBoxOptions.OK;
    }

    public void showErrMessage(String errorCode, String msg) {
        Host.print("[error message] " + msg + (errorCode == null ? "" : " (" + errorCode + ")"));
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        Host.print("[confirm " + options + "] " + msg + (detail == null || detail.isEmpty() ? "" : "\n  detail: " + detail)
                + "  (answer with: confirm yes|no)");
        pendingConfirm = listener;
        pendingOptions = options;
    }

    public void showOperationResult(OperationResult result) {
        printResult("result", result);
    }

    /**
     * This stub only prints the URL. On the host, openUrl opens it in the browser.
     */
    public void openUrl(String url) {
        Host.print("[open url] " + url);
    }

    /** Prints the model: header fields and entry rows; the column properties (headers) plugins set on grids. */
    public void show() {
        Host.print("form " + formId + " page=" + getPageId() + " status=" + showParameter.getStatus());
        if (!showParameter.getCustomParams().isEmpty()) {
            Host.print("  params: " + new JSONObject(showParameter.getCustomParams()).toJSONString());
        }
        if (model != null) {
            ViewFactory.printData(model.getEntityName(), model.getDataEntity());
            packageGrids();
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid && !((EntryGrid) c).getColumnProperties().isEmpty()) {
                Host.print("  grid " + c.getKey() + " columns: " + ((EntryGrid) c).getColumnProperties());
            }
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof TreeView && !((TreeView) c).getRoots().isEmpty()) {
                Host.print("  tree " + c.getKey() + ":");
                printTree((TreeView) c, ((TreeView) c).getRoots(), "    ");
            }
        }
        if (!visible.isEmpty() || !enabled.isEmpty()) {
            Host.print("  visible: " + visible + "  enabled: " + enabled);
        }
    }

    private static void printTree(TreeView tree, List<kd.bos.entity.tree.TreeNode> nodes, String indent) {
        for (kd.bos.entity.tree.TreeNode n : nodes) {
            boolean checked = tree.getTreeState().getCheckedNodeIds().contains(n.getId());
            Host.print(indent + (checked ? "[x] " : "") + n.getId() + "  " + n.getText());
            if (n.getChildren() != null) {
                printTree(tree, n.getChildren(), indent + "  ");
            }
        }
    }
}
