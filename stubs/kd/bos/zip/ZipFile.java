/* Stand-in for the host platform: the host's zip file, handing on to zip4j. */
package kd.bos.zip;

import java.io.File;

public class ZipFile extends net.lingala.zip4j.ZipFile {

    public ZipFile(String zipFile) {
        super(zipFile);
    }

    public ZipFile(String zipFile, char[] password) {
        super(new File(zipFile), password);
    }
}
