/*
 * Reads the exported xlsx data of a config item from the attachment file service into one map per
 * data row. resolveXlsxFile opens the file at the given address. For a zip it reads every .xlsx
 * entry, otherwise it reads the file itself. readWorkbook appends the rows of each workbook's
 * first sheet to one shared list, keyed by that sheet's header row.
 */
package kd.sys.ricc.business.impt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * excel数据包解析
 * Turns the exported xlsx of a config item (or a zip of such files) into one map per data row,
 * keyed by the field keys of the header row, for comparing with another environment's data.
 */
public class ExcelResolveHelper {

	/** 第一行为字段标识，第二行为字段名称，之后为数据 */
	private static final int FIRST_DATA_ROW = 2;

	private ExcelResolveHelper() {
	}

	public static List<Map<String, Object>> resolveXlsxFile(String fileUrl, Long itemId) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		List<Map<String, Object>> rows = new ArrayList<>();
		try (InputStream in = fileService.getInputStream(fileUrl)) {
			// Zip detection uses the address suffix, ignoring case; entry names are decoded as
			// GBK.
			if (fileUrl.toLowerCase().endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(in, Charset.forName("GBK"));
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					// The name match is case-sensitive, so ".XLSX" entries and any other files in
					// the zip are skipped.
					if (entry.getName().endsWith(".xlsx")) {
						// The entry is copied into a byte array so the workbook gets a stream
						// holding only this entry, while the zip stream can move on to the next
						// one.
						byte[] bytes = FileUtils.inputStreamToByte(zip);
						readWorkbook(new ByteArrayInputStream(bytes), rows);
					}
				}
			} else {
				readWorkbook(in, rows);
			}
		} catch (IOException e) {
			String msg = ResManager.loadKDString("解析excel文件失败，配置项id：%s。", "ExcelResolveHelper_0", "sys-ricc-platform");
			throw new RiccBizException(String.format(msg, itemId), e);
		}
		return rows;
	}

	private static void readWorkbook(InputStream in, List<Map<String, Object>> rows) throws IOException {
		DataFormatter formatter = new DataFormatter();
		try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			// Only the first sheet of each workbook is read.
			Sheet sheet = workbook.getSheetAt(0);
			Row head = sheet.getRow(0);
			// A sheet without a header row yields no rows.
			if (head == null) {
				return;
			}
			List<String> keys = new ArrayList<>();
			for (int c = 0; c < head.getLastCellNum(); c++) {
				Cell cell = head.getCell(c);
				keys.add(cell == null ? "" : formatter.formatCellValue(cell));
			}
			// Row 1, which holds field names, is skipped, and missing rows are skipped rather than
			// turned into empty maps.
			for (int r = FIRST_DATA_ROW; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				Map<String, Object> data = new LinkedHashMap<>(keys.size());
				for (int c = 0; c < keys.size(); c++) {
					// Columns without a key are dropped, and cells right of the header are never
					// read. Header ["number","","name"] with data ["A01","x","Alpha"] gives
					// {number=A01, name=Alpha}. With duplicate keys, the later column's value
					// wins.
					if (keys.get(c).isEmpty()) {
						continue;
					}
					Cell cell = row.getCell(c);
					// A missing cell gives ""; other cells give their displayed text as formatted
					// by DataFormatter.
					data.put(keys.get(c), cell == null ? "" : formatter.formatCellValue(cell));
				}
				rows.add(data);
			}
		}
	}
}
