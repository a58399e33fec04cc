/* Stand-in for the host platform: reads zip entries from a stream, handing on to zip4j. */
package kd.bos.zip.io.inputstream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import net.lingala.zip4j.exception.ZipException;

import kd.bos.zip.model.LocalFileHeader;

public class ZipInputStream extends net.lingala.zip4j.io.inputstream.ZipInputStream {

    public ZipInputStream(InputStream in, Charset charset) {
        super(in, charset);
    }

    public ZipInputStream(InputStream in, char[] password, Charset charset) {
        super(in, password, charset);
    }

    /** The next entry's header (positioned to read its bytes), or null at the end. */
    @Override
    public LocalFileHeader getNextEntry() throws IOException {
        try {
            return LocalFileHeader.of(super.getNextEntry());
        } catch (IOException e) {
            throw passwordMessage(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return super.read(b, off, len);
        } catch (IOException e) {
            throw passwordMessage(e);
        }
    }

    /** A wrong password is reported as "Wrong Password" (the host's wording), whatever zip4j said. */
    private static IOException passwordMessage(IOException e) {
        String m = e.getMessage();
        if (m != null && m.toLowerCase().contains("wrong password") && !m.contains("Wrong Password")) {
            return new ZipException("Wrong Password: " + m, e);
        }
        return e;
    }
}
