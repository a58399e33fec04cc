/* Stand-in for the host platform: gives the file-service extensions. */
package kd.bos.fileservice.extension;

public final class FileServiceExtFactory {

    private static final FileServiceExt ATTACH = new FileServiceExt();

    private FileServiceExtFactory() {
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }
}
