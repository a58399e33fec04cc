package kd.sys.ricc.business.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * xlsx读取器
 * Reads every sheet of an xlsx and hands each row, as the cell texts in column order, to the
 * handler. Empty cells give "" so column positions stay aligned with the header.
 */
public class ExcelReader {

	private final DataFormatter formatter = new DataFormatter();

	public void read(InputStream in, BillCoverSheetHandler handler) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
				Sheet sheet = workbook.getSheetAt(s);
				handler.startSheet(sheet.getSheetName());
				for (int r = 0; r <= sheet.getLastRowNum(); r++) {
					handler.row(r, readRow(sheet.getRow(r)));
				}
				handler.endSheet();
			}
		}
	}

	private List<String> readRow(Row row) {
		List<String> values = new ArrayList<>();
		if (row == null) {
			return values;
		}
		for (int c = 0; c < row.getLastCellNum(); c++) {
			Cell cell = row.getCell(c);
			values.add(cell == null ? "" : formatter.formatCellValue(cell));
		}
		return values;
	}
}
