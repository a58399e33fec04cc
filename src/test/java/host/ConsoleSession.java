package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import host.form.Host;

/** Runs console lines as a user types them, in a data centre of its own, and gives back what was printed. */
public final class ConsoleSession {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(buffer, true);

    public ConsoleSession() {
        Host.setOut(out);
        Host.setCurrent(null);
        run("account t" + UUID.randomUUID().toString().replace("-", ""), "user 1");
    }

    /** Runs the lines; returns what they printed. A failing line prints its error, as the console does. */
    public String run(String... lines) {
        int from = buffer.size();
        for (String line : lines) {
            try {
                Console.run(line, out);
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                out.println("error: " + cause);
            }
        }
        byte[] bytes = buffer.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }
}
