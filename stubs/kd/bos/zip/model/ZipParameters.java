/* Stand-in for the host platform: zip entry parameters, handing on to zip4j. */
package kd.bos.zip.model;

public class ZipParameters extends net.lingala.zip4j.model.ZipParameters {

    public ZipParameters() {
        super();
    }
}
