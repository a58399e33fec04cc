/* Stand-in for the host platform: gives the file services (all kept in one local folder). */
package kd.bos.fileservice;

public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
