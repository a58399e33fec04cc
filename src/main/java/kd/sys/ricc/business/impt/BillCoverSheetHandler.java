package kd.sys.ricc.business.impt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;

/**
 * 单据制单人信息覆盖处理
 * Copies every sheet and row of the source workbook into the output workbook. In the data rows
 * (after the field key row and the field name row) the user and time columns that must be covered
 * are rewritten: a user column gets the current user, a time column the current time, so the
 * import does not depend on users of the source environment. Condition-must and self-dependent
 * columns are carried over unchanged.
 */
public class BillCoverSheetHandler {

	/** 第一行为字段标识，第二行为字段名称，之后为数据 */
	private static final int FIRST_DATA_ROW = 2;

	private final SXSSFWorkbook out;

	private final Set<String> coverFields = new HashSet<>();

	private final List<String> conditionMustFields;

	private final List<String> selfPropFields;

	private final DataEntityPropertyCollection properties;

	private final List<String> header = new ArrayList<>();

	private Sheet sheet;

	public BillCoverSheetHandler(SXSSFWorkbook out, ArrayList<String> coverProps, List<String> conditionMustFields,
			List<String> coverUserFields, List<String> selfPropFields, String entityNumber) {
		this.out = out;
		this.coverFields.addAll(coverProps);
		this.coverFields.addAll(coverUserFields);
		this.conditionMustFields = conditionMustFields;
		this.selfPropFields = selfPropFields;
		this.properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
	}

	public void startSheet(String sheetName) {
		sheet = out.createSheet(sheetName);
		header.clear();
	}

	public void row(int rowIndex, List<String> values) {
		if (rowIndex == 0) {
			header.addAll(values);
		}
		Row row = sheet.createRow(rowIndex);
		for (int c = 0; c < values.size(); c++) {
			String value = values.get(c);
			if (rowIndex >= FIRST_DATA_ROW && c < header.size()) {
				value = coverValue(header.get(c), value);
			}
			row.createCell(c).setCellValue(value);
		}
	}

	public void endSheet() {
		sheet = null;
	}

	private String coverValue(String field, String value) {
		if (!coverFields.contains(field) || conditionMustFields.contains(field) || selfPropFields.contains(field)) {
			return value;
		}
		IDataEntityProperty prop = properties.get(field);
		if (prop instanceof BasedataProp) {
			return String.valueOf(RequestContext.get().getCurrUserId());
		}
		if (prop instanceof DateTimeProp) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}
		return value;
	}
}
