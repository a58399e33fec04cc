package kd.sys.ricc.business.impt;

/**
 * Excel导入结果
 * The outcome of importing one file (or a batch of files): success flag, row counts and a report
 * text. The report starts with "【name】：" so a caller with a single file can cut the name off.
 */
public class ExcelImportResult {

	private final String name;

	private boolean success = true;

	private int total;

	private int failed;

	private final StringBuilder report = new StringBuilder();

	public ExcelImportResult(String name) {
		this.name = name;
	}

	/**
	 * 记录错误信息，并标记为失败
	 */
	public ExcelImportResult setError(String error) {
		this.success = false;
		this.report.append(error);
		return this;
	}

	public ExcelImportResult append(String msg) {
		this.report.append(msg);
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public String getReport() {
		return "【" + name + "】：" + report;
	}
}
