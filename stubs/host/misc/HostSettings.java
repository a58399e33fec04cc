/*
 * Stand-in for the host platform: settings of the running host that are not business data
 * (system properties, the encryption key, environment type, developer id, product info),
 * read from the JVM system property "host.<name>".
 */
package host.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class HostSettings {

    private HostSettings() {
    }

    /** The JVM property "host.<key>", else the JVM property "<key>". */
    public static String property(String tenantId, String key) {
        String v = System.getProperty("host." + key);
        return v != null ? v : System.getProperty(key);
    }

    public static String get(String key) {
        return property(null, key);
    }

    /** The 128-bit AES key of this host, derived from the setting "encrypt.key" (a fixed host key by default). */
    public static byte[] encryptKey() {
        String seed = get("encrypt.key");
        if (seed == null) {
            seed = "stand-in host key";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            System.arraycopy(digest, 0, key, 0, 16);
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether this environment is a production environment (setting "env.type" = "product"). */
    public static boolean isProductEnv() {
        return "product".equalsIgnoreCase(get("env.type"));
    }

    /** The developer (ISV) id of this environment (setting "isv.id"). */
    public static String isvId() {
        String v = get("isv.id");
        return v == null ? "" : v;
    }

    /** Product information of the installed licence, as set by JVM properties "host.license.product.*"; empty when none. */
    public static Map<String, String> productInfo() {
        Map<String, String> info = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("host.license.product.")) {
                info.put(name.substring("host.license.product.".length()), System.getProperty(name));
            }
        }
        return info;
    }
}
