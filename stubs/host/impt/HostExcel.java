/*
 * Stand-in for the host platform: the Excel export and import of entity rows (Apache POI). The
 * sheet layout: row 0 the field keys, row 1 the field names, then one row per record; references
 * hold the referenced id, dates "yyyy-MM-dd HH:mm:ss", every cell is text. The import serves
 * importService.startImport(pageId, logId) for a page configured by the app's import parameter
 * (custom params BillFormId, Url, keyfields, dataimporttype) and fills bos_importlog.
 */
package host.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import host.misc.HostServices;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class HostExcel {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static {
        register();
    }

    private HostExcel() {
    }

    /** Registers importService.startImport with the host's services. */
    public static void register() {
        HostServices.register("importService", "startImport", args -> {
            startImport(String.valueOf(args[0]), String.valueOf(args[1]));
            return null;
        });
    }

    // ---------------------------------------------------------------- export

    /** Exports the rows the params select; returns the id of the bos_exportlog row written. */
    public static Object export(Map<String, Object> params) {
        String entity = (String) params.get("BillFormId");
        String name = params.get("ListName") == null ? entity : String.valueOf(params.get("ListName"));
        List<QFilter> filters = new ArrayList<>();
        Object filter = params.get("filters");
        if (filter instanceof String && !((String) filter).trim().isEmpty()) {
            filters.add(QFilter.fromSerializedString((String) filter));
        }
        if (!Boolean.TRUE.equals(params.get("isExportAll"))) {
            Object[] pks = selectedPks((String) params.get("pageId"));
            if (pks != null && pks.length > 0) {
                filters.add(new QFilter("id", "in", pks));
            }
        }
        String sortField = (String) params.get("sortfield");
        String orderBy = sortField == null || sortField.isEmpty() ? "id" : sortField + " " + params.get("sortway");
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]), orderBy);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        long logId = DB.genLongId("t_bos_exportlog");
        log.set("id", logId);
        log.set("total", rows.length);
        log.set("createtime", new Date());
        if (rows.length == 0) {
            log.set("logs", "no data");
        } else {
            try {
                byte[] xlsx = write(entity, rows);
                String path = "export/" + UUID.randomUUID().toString().replace("-", "") + "/" + name + ".xlsx";
                String url = FileServiceFactory.getAttachmentFileService()
                        .upload(new FileItem(name + ".xlsx", path, new ByteArrayInputStream(xlsx)));
                log.set("downloadurl", url);
                log.set("logs", "exported " + rows.length);
            } catch (Exception e) {
                log.set("logs", String.valueOf(e));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return logId;
    }

    private static Object[] selectedPks(String pageId) {
        if (pageId == null) {
            return null;
        }
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (view instanceof ListView) {
            return ((ListView) view).getSelectedRows().getPrimaryKeyValues();
        }
        return null;
    }

    private static List<IDataEntityProperty> columns(DynamicObjectType type) {
        List<IDataEntityProperty> cols = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ICollectionProperty) && !(p instanceof MulBasedataProp)) {
                cols.add(p);
            }
        }
        return cols;
    }

    private static byte[] write(String entity, DynamicObject[] rows) throws Exception {
        List<IDataEntityProperty> cols = columns(rows[0].getDataEntityType());
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet(entity);
            Row keys = sheet.createRow(0);
            Row names = sheet.createRow(1);
            for (int c = 0; c < cols.size(); c++) {
                IDataEntityProperty p = cols.get(c);
                keys.createCell(c).setCellValue(p.getName());
                names.createCell(c).setCellValue(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < cols.size(); c++) {
                    row.createCell(c).setCellValue(text(rows[r], cols.get(c)));
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    private static String text(DynamicObject row, IDataEntityProperty p) {
        Object v = row.get(p.getName());
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(TIME_FORMAT).format((Date) v);
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    // ---------------------------------------------------------------- import

    /** Imports the xlsx at the page's custom param Url into entity BillFormId and completes the log. */
    public static void startImport(String pageId, String logId) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        FormShowParameter p = view.getFormShowParameter();
        String entity = (String) p.getCustomParam("BillFormId");
        String url = (String) p.getCustomParam("Url");
        String importType = p.getCustomParam("dataimporttype") == null ? "" : String.valueOf((Object) p.getCustomParam("dataimporttype"));
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> keyFields = new ArrayList<>();
        Object kf = p.getCustomParam("keyfields");
        for (String k : (kf == null ? "" : String.valueOf(kf)).split(",")) {
            if (!k.trim().isEmpty()) {
                keyFields.add(k.trim());
            }
        }
        if (keyFields.isEmpty()) {
            keyFields.add(type.getProperties().containsKey("number") ? "number" : "id");
        }
        int total = 0;
        int failed = 0;
        List<String> logs = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            DataFormatter fmt = new DataFormatter();
            Sheet sheet = wb.getSheetAt(0);
            List<String> keys = new ArrayList<>();
            Row head = sheet.getRow(0);
            for (int c = 0; head != null && c < head.getLastCellNum(); c++) {
                Cell cell = head.getCell(c);
                keys.add(cell == null ? "" : fmt.formatCellValue(cell));
            }
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                for (int c = 0; c < keys.size(); c++) {
                    Cell cell = row.getCell(c);
                    values.put(keys.get(c), cell == null ? "" : fmt.formatCellValue(cell));
                }
                total++;
                try {
                    String msg = importRow(entity, type, values, keyFields, importType);
                    if (msg != null) {
                        failed++;
                        logs.add("row " + (r + 1) + ": " + msg);
                    }
                } catch (RuntimeException e) {
                    failed++;
                    logs.add("row " + (r + 1) + ": " + e.getMessage());
                }
                PageProgress.put(pageId, total);
            }
        } catch (Exception e) {
            logs.add(String.valueOf(e));
            failed = Math.max(failed, 1);
        }
        finishLog(logId, total, failed, logs);
    }

    /** Saves one row; gives the reason when the row is refused, else null. */
    private static String importRow(String entity, DynamicObjectType type, Map<String, String> values,
            List<String> keyFields, String importType) {
        QFilter filter = null;
        for (String k : keyFields) {
            QFilter one = new QFilter(k, "=", convert(type.getProperties().get(k), values.get(k), k));
            filter = filter == null ? one : filter.and(one);
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter});
        DynamicObject obj;
        if (found.length > 0) {
            if ("new".equals(importType)) {
                return "exists";
            }
            obj = BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity);
        } else {
            if ("override".equals(importType)) {
                return "not found";
            }
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            String k = e.getKey();
            if (k.isEmpty() || ("id".equals(k) && found.length > 0)) {
                continue;
            }
            IDataEntityProperty prop = type.getProperties().get(k);
            Object v = convert(prop, e.getValue(), k);
            if (prop instanceof BasedataProp) {
                obj.set(k + "_id", v);
            }
            obj.set(k, v);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return null;
    }

    private static Object convert(IDataEntityProperty prop, String text, String key) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            if ("id".equals(key) || prop instanceof BasedataProp || prop instanceof LongProp) {
                return Long.valueOf(text);
            }
            if (prop instanceof IntegerProp) {
                return Integer.valueOf(text);
            }
            if (prop instanceof DecimalProp) {
                return new BigDecimal(text);
            }
            if (prop instanceof BooleanProp) {
                return "true".equalsIgnoreCase(text) || "1".equals(text);
            }
            if (prop instanceof DateTimeProp) {
                return new SimpleDateFormat(TIME_FORMAT).parse(text);
            }
        } catch (Exception e) {
            return text;
        }
        return text;
    }

    private static void finishLog(String logId, int total, int failed, List<String> logs) {
        DynamicObject log = QueryServiceHelper.exists("bos_importlog", Long.valueOf(logId))
                ? BusinessDataServiceHelper.loadSingle(Long.valueOf(logId), "bos_importlog")
                : null;
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject("bos_importlog");
            log.set("id", Long.valueOf(logId));
        }
        JSONObject sheetLog = new JSONObject();
        sheetLog.put("total", total);
        sheetLog.put("failed", failed);
        sheetLog.put("logs", logs);
        JSONObject info = new JSONObject();
        info.put("sheet1", sheetLog.toJSONString());
        JSONObject data = new JSONObject();
        data.put("info", info);
        log.set("data", data.toJSONString());
        log.set("total", total);
        log.set("failed", failed);
        log.set("importstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /** The import progress in the import page's cache (Cached_Import_Logger.progress). */
    private static final class PageProgress {
        static void put(String pageId, int done) {
            kd.bos.form.IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
            if (cache != null) {
                JSONObject logger = new JSONObject();
                logger.put("progress", done);
                cache.put("Cached_Import_Logger", logger.toJSONString());
            }
        }
    }
}
