/* Stand-in for the host platform: an exported bill type, as a named SQL script (one statement a line). */
package kd.bos.servicehelper.billtype.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BillTypeFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private List<String> fileContent = new ArrayList<>();

    public BillTypeFile(String fileName, List<String> fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent == null ? new ArrayList<String>() : new ArrayList<>(fileContent);
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getFileContent() {
        return fileContent;
    }
}
