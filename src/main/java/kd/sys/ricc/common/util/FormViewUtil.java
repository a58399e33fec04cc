package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 视图工具类
 */
public class FormViewUtil {

    private FormViewUtil() {
    }

    /**
     * 清除按钮上的提示
     *
     * @param keys 按钮标识
     * @param view 视图
     */
    public static void cleanButtonTips(List<String> keys, IFormView view) {
        for (String key : keys) {
            Map<String, Object> ctlMap = new HashMap<>(1);
            // An empty tips map replaces whatever tip the button showed before.
            ctlMap.put("tips", new HashMap<String, Object>(0));
            view.updateControlMetadata(key, ctlMap);
        }
    }

    /**
     * 设置分录单元格样式
     *
     * @param cellStyles 单元格样式
     * @param entryKey   分录标识
     * @param view       视图
     */
    public static void setCellStyle(List<CellStyle> cellStyles, String entryKey, IFormView view) {
        if (cellStyles == null || cellStyles.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = view.getControl(entryKey);
        entryGrid.setCellStyle(cellStyles);
    }
}
