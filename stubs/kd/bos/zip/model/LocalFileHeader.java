/* Stand-in for the host platform: a zip entry's local header, handing on to zip4j. */
package kd.bos.zip.model;

public class LocalFileHeader extends net.lingala.zip4j.model.LocalFileHeader {

    public LocalFileHeader() {
        super();
    }

    /** A copy of the header zip4j read (name, sizes, times, encryption, directory flag). */
    public static LocalFileHeader of(net.lingala.zip4j.model.LocalFileHeader h) {
        if (h == null) {
            return null;
        }
        if (h instanceof LocalFileHeader) {
            return (LocalFileHeader) h;
        }
        LocalFileHeader c = new LocalFileHeader();
        c.setFileName(h.getFileName());
        c.setFileNameLength(h.getFileNameLength());
        c.setCompressedSize(h.getCompressedSize());
        c.setUncompressedSize(h.getUncompressedSize());
        c.setCrc(h.getCrc());
        c.setLastModifiedTime(h.getLastModifiedTime());
        c.setCompressionMethod(h.getCompressionMethod());
        c.setEncrypted(h.isEncrypted());
        c.setEncryptionMethod(h.getEncryptionMethod());
        c.setDirectory(h.isDirectory());
        c.setFileNameUTF8Encoded(h.isFileNameUTF8Encoded());
        c.setGeneralPurposeFlag(h.getGeneralPurposeFlag());
        c.setVersionNeededToExtract(h.getVersionNeededToExtract());
        c.setExtraField(h.getExtraField());
        c.setExtraFieldLength(h.getExtraFieldLength());
        c.setAesExtraDataRecord(h.getAesExtraDataRecord());
        c.setZip64ExtendedInfo(h.getZip64ExtendedInfo());
        c.setDataDescriptorExists(h.isDataDescriptorExists());
        c.setWriteCompressedSizeInZip64ExtraRecord(h.isWriteCompressedSizeInZip64ExtraRecord());
        return c;
    }
}
