/*
 * Reads form metadata from bos_formmeta and turns each row into a RuntimeMetaInfo. Optionally it
 * adds the extension forms whose inherit path contains one of the listed ids. buildMetaEntry
 * writes one source and target pair into a row of the compare grid. It appends a CellStyle with a
 * red foreground to the caller's list for each differing cell.
 */
package kd.sys.ricc.business.metadata.compare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据对比工具类
 * Reads the runtime information of forms (bos_formmeta) by number and writes one compare row of
 * the metadata compare page from a source and a target item.
 */
public class MetaDataCompareHelper {

    private static final String BOS_FORMMETA = "bos_formmeta";
    /**
     * Used by both queries of the first getRuntimeMetaInfoByNumbers. toRuntimeMetaInfo reads all
     * of these but inheritpath, which only serves the extension filter.
     */
    private static final String META_FIELDS = "id,number,name,isv,version,modifydate,inheritpath";
    /** 差异单元格字体颜色 */
    private static final String DIFF_COLOR = "#FB2323";

    private MetaDataCompareHelper() {
    }

    /**
     * 根据元数据编码获取运行时元数据信息
     *
     * @param numbers      元数据编码
     * @param isCompareExt 是否包含定制、二开（继承自所列元数据的扩展元数据）
     * @return 运行时元数据信息，按编码去重
     */
    public static List<RuntimeMetaInfo> getRuntimeMetaInfoByNumbers(List<String> numbers, boolean isCompareExt) {
        if (numbers == null || numbers.isEmpty()) {
            return Collections.emptyList();
        }
        // Keyed by number in query order, so the first row for a number wins. Later rows with that
        // number, extensions included, are dropped.
        Map<String, RuntimeMetaInfo> infos = new LinkedHashMap<>(numbers.size());
        DynamicObjectCollection rows = QueryServiceHelper.query(BOS_FORMMETA, META_FIELDS,
                new QFilter[]{new QFilter("number", "in", numbers)});
        QFilter extFilter = null;
        for (DynamicObject row : rows) {
            RuntimeMetaInfo info = toRuntimeMetaInfo(row);
            infos.putIfAbsent(info.getNumber(), info);
            // One like filter per row, joined with or. Ids A and B give inheritpath like %A% or
            // inheritpath like %B%.
            QFilter one = new QFilter("inheritpath", "like", "%" + info.getId() + "%");
            extFilter = extFilter == null ? one : extFilter.or(one);
        }
        // 扩展元数据：继承路径中含有所列元数据id
        if (isCompareExt && extFilter != null) {
            for (DynamicObject row : QueryServiceHelper.query(BOS_FORMMETA, META_FIELDS, new QFilter[]{extFilter})) {
                RuntimeMetaInfo info = toRuntimeMetaInfo(row);
                infos.putIfAbsent(info.getNumber(), info);
            }
        }
        return new ArrayList<>(infos.values());
    }

    /**
     * 根据元数据编码获取元数据（id, number, bizappid）
     */
    public static List<DynamicObject> getRuntimeMetaInfoByNumbers(List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(BOS_FORMMETA, "id,number,bizappid",
                new QFilter[]{new QFilter("number", "in", numbers)});
        // Copies the rows into a plain list. The result is empty when nothing matches.
        return new ArrayList<>(rows);
    }

    /**
     * 构建元数据对比分录行
     *
     * @param src        源环境元数据
     * @param tar        目标环境元数据，目标环境不存在时为null
     * @param row        分录行号
     * @param styleRow   单元格样式的行号
     * @param view       元数据对比页面
     * @param cellStyles 收集差异单元格样式
     */
    public static void buildMetaEntry(RuntimeMetaInfo src, RuntimeMetaInfo tar, int row, int styleRow, IFormView view,
            List<CellStyle> cellStyles) {
        IDataModel model = view.getModel();
        model.setValue("srcid", src.getId(), row);
        model.setValue("srcnumber", src.getNumber(), row);
        model.setValue("srcname", src.getName(), row);
        model.setValue("srcisv", src.getIsv(), row);
        model.setValue("srcversion", src.getVersion(), row);
        model.setValue("srcmodifytime", src.getModifyTime(), row);
        // With no target, only hasdiff and the source number cell are marked, and the target
        // columns stay untouched.
        if (tar == null) {
            // 目标环境不存在该元数据
            model.setValue("hasdiff", Boolean.TRUE, row);
            addStyle(cellStyles, "srcnumber", styleRow);
            return;
        }
        model.setValue("tarid", tar.getId(), row);
        model.setValue("tarnumber", tar.getNumber(), row);
        model.setValue("tarname", tar.getName(), row);
        model.setValue("tarisv", tar.getIsv(), row);
        model.setValue("tarversion", tar.getVersion(), row);
        model.setValue("tarmodifytime", tar.getModifyTime(), row);
        // Objects.equals counts two null versions as equal.
        boolean versionDiff = !Objects.equals(src.getVersion(), tar.getVersion());
        // 两边都没有版本号时按修改时间判断
        boolean timeDiff = !sameTime(src.getModifyTime(), tar.getModifyTime());
        // Time decides only when the source has no version. Versions 3 and 3 with different times
        // are no diff. Null and null with different times are a diff. Null against 5 is already a
        // version diff.
        boolean hasDiff = versionDiff || (src.getVersion() == null && timeDiff);
        model.setValue("hasdiff", hasDiff, row);
        // Name and isv differences are coloured but do not set hasdiff. addStyles marks both the
        // src and the tar cell.
        if (!StringUtils.equals(src.getName(), tar.getName())) {
            addStyles(cellStyles, "name", styleRow);
        }
        if (!StringUtils.equals(src.getIsv(), tar.getIsv())) {
            addStyles(cellStyles, "isv", styleRow);
        }
        if (versionDiff) {
            addStyles(cellStyles, "version", styleRow);
        }
        if (timeDiff) {
            addStyles(cellStyles, "modifytime", styleRow);
        }
    }

    private static RuntimeMetaInfo toRuntimeMetaInfo(DynamicObject row) {
        RuntimeMetaInfo info = new RuntimeMetaInfo();
        info.setId(row.getString("id"));
        info.setNumber(row.getString("number"));
        info.setName(row.getString("name"));
        info.setIsv(row.getString("isv"));
        Object version = row.get("version");
        // The version may come back as a number or as text. Blank text leaves it null, and
        // non-numeric text makes Long.parseLong throw NumberFormatException.
        if (version instanceof Number) {
            info.setVersion(((Number) version).longValue());
        } else if (version != null && StringUtils.isNotBlank(version.toString())) {
            info.setVersion(Long.parseLong(version.toString().trim()));
        }
        Object modifyTime = row.get("modifydate");
        // Any other type, or null, leaves modifyTime null.
        if (modifyTime instanceof Date) {
            info.setModifyTime((Date) modifyTime);
        } else if (modifyTime instanceof Number) {
            info.setModifyTime(new Date(((Number) modifyTime).longValue()));
        }
        return info;
    }

    private static boolean sameTime(Date src, Date tar) {
        if (src == null || tar == null) {
            // Two nulls match; exactly one null never does.
            return src == tar;
        }
        return src.getTime() == tar.getTime();
    }

    private static void addStyles(List<CellStyle> cellStyles, String field, int row) {
        addStyle(cellStyles, "src" + field, row);
        addStyle(cellStyles, "tar" + field, row);
    }

    private static void addStyle(List<CellStyle> cellStyles, String fieldKey, int row) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setRow(row);
        cellStyle.setForeColor(DIFF_COLOR);
        cellStyles.add(cellStyle);
    }
}
