/* Stand-in for the host platform: an exported code rule (a file name and its lines). */
package kd.bos.coderule.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CoderuleFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private List<String> fileContent = new ArrayList<>();

    public CoderuleFile(String fileName, List<String> fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getFileContent() {
        return fileContent;
    }
}
