/* Stand-in for the host platform: the counts an import writes into its log (read back as JSON). */
package kd.bos.entity.plugin;

public class ImportLogger {

    private int total;
    private int failed;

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

    @Override
    public String toString() {
        return "total=" + total + ", failed=" + failed;
    }
}
