/* Stand-in for the host platform: the grid of an entry: selection, focus row, cell styles, column properties and its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {

    /** The grid's client state: focus row and selected rows. */
    public class EntryState {

        /** The focused row: the one set by the user, else the model's current row of this entry. */
        public int getFocusRow() {
            if (focusRow >= 0) {
                return focusRow;
            }
            if (view != null && view.getModel() != null) {
                return view.getModel().getEntryCurrentRowIndex(key);
            }
            return -1;
        }

        public int[] getSelectedRows() {
            return getSelectRows();
        }
    }

    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private final EntryState entryState = new EntryState();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private final List<FieldEdit> fieldEdits = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public EntryGrid() {
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows (as the user does); the last one becomes the focus row. */
    public void setSelectRows(int... rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (selectRows.length > 0) {
            focusRow = selectRows[selectRows.length - 1];
        }
    }

    public void selectRows(int row) {
        setSelectRows(row);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void setCellStyle(List<CellStyle> styles) {
        if (styles != null) {
            cellStyles.addAll(styles);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    /** The column properties a plugin set ({field: {property: value}}), e.g. headers. */
    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    /** The field editors of the grid's columns (the host fills them when it builds the grid). */
    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    /** Host side: a row was clicked (it becomes selected and focused). */
    public void fireRowClick(int row) {
        setSelectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** Host side: a hyperlink cell was clicked. */
    public void fireHyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    /** Host side: one cell is being packed for display; listeners may change the event. */
    public void firePackageData(PackageDataEvent evt) {
        for (PackageDataListener listener : new ArrayList<>(packageDataListeners)) {
            listener.packageData(evt);
        }
    }

    @Override
    public String toString() {
        return "EntryGrid[" + key + ", selected=" + Arrays.toString(selectRows) + "]";
    }
}
