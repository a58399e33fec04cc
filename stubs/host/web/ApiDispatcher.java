/* Stand-in for the host platform: finds and calls the app's web APIs and open-API controllers. */
package host.web;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Web APIs: classes implementing IBillWebApiPlugin, known by their simple class name (e.g.
 * "RiccWebApi") or their full class name. Open APIs: public methods annotated @ApiPostMapping in
 * classes annotated @ApiController, at the path
 * "{controller value}/{mapping value}/{post mapping value}" (e.g. "ricc/openApi/data/obtainData"),
 * also without the controller part ("openApi/data/obtainData"). Classes are found by scanning the
 * packages in system property host.api.packages (default kd.sys.ricc.api, with sub-packages).
 * Both run in the caller's request context; the HTTP server installs the token's account first.
 */
public final class ApiDispatcher {

    private static final Map<String, String> WEB_APIS = new ConcurrentHashMap<>();
    private static final Map<String, Method> OPEN_APIS = new ConcurrentHashMap<>();
    private static volatile boolean scanned;

    private ApiDispatcher() {
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString);
    }

    // ---------------------------------------------------------------- web API

    /** Calls the named web API with the JSON object body; returns the ApiResult. */
    public static ApiResult callWebApi(String name, String body) {
        scan();
        String className = name == null ? null : WEB_APIS.get(name.trim());
        if (className == null && name != null && name.contains(".")) {
            className = name.trim();
        }
        if (className == null) {
            return ApiResult.fail("no web API named " + name, "404");
        }
        try {
            Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            if (!(plugin instanceof IBillWebApiPlugin)) {
                return ApiResult.fail(className + " is not a web API plug-in", "404");
            }
            Map<String, Object> params = body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
            ApiResult result = ((IBillWebApiPlugin) plugin).doCustomService(params);
            return result == null ? ApiResult.fail("the web API returned nothing", "500") : result;
        } catch (Throwable e) {
            Throwable c = unwrap(e);
            return ApiResult.fail(c.getMessage() == null ? c.toString() : c.getMessage(), "500");
        }
    }

    // ---------------------------------------------------------------- open API

    /** Calls the open-API method at the path with the JSON body; returns what it returned. */
    public static Object callOpenApi(String path, String body) {
        scan();
        Method m = OPEN_APIS.get(normalise(path));
        if (m == null) {
            return CustomApiResult.fail("404", "no open API at " + path);
        }
        try {
            Object controller = m.getDeclaringClass().getDeclaredConstructor().newInstance();
            Type[] types = m.getGenericParameterTypes();
            Object[] args = new Object[types.length];
            String json = body == null || body.trim().isEmpty() ? "{}" : body;
            for (int i = 0; i < types.length; i++) {
                boolean isBody = types.length == 1;
                for (java.lang.annotation.Annotation a : m.getParameterAnnotations()[i]) {
                    isBody |= a instanceof ApiRequestBody;
                }
                args[i] = isBody ? JSON.parseObject(json, types[i]) : null;
            }
            return m.invoke(controller, args);
        } catch (Throwable e) {
            Throwable c = unwrap(e);
            return CustomApiResult.fail("500", c.getMessage() == null ? c.toString() : c.getMessage());
        }
    }

    /** The open-API paths found, sorted. */
    public static List<String> openApiPaths() {
        scan();
        return new ArrayList<>(new TreeMap<>(OPEN_APIS).keySet());
    }

    public static List<String> webApiNames() {
        scan();
        return new ArrayList<>(new TreeMap<>(WEB_APIS).keySet());
    }

    static String normalise(String path) {
        String p = path == null ? "" : path.trim().replace('\\', '/');
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static Throwable unwrap(Throwable e) {
        Throwable c = e;
        while (c instanceof InvocationTargetException && c.getCause() != null) {
            c = c.getCause();
        }
        return c;
    }

    // ---------------------------------------------------------------- scanning

    private static synchronized void scan() {
        if (scanned) {
            return;
        }
        scanned = true;
        String packages = System.getProperty("host.api.packages", "kd.sys.ricc.api");
        for (String pkg : packages.split(",")) {
            if (!pkg.trim().isEmpty()) {
                for (String className : classesIn(pkg.trim())) {
                    inspect(className);
                }
            }
        }
    }

    private static void inspect(String className) {
        Class<?> cls;
        try {
            cls = Class.forName(className, false, ApiDispatcher.class.getClassLoader());
        } catch (Throwable e) {
            return;
        }
        if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            return;
        }
        if (IBillWebApiPlugin.class.isAssignableFrom(cls)) {
            WEB_APIS.putIfAbsent(cls.getSimpleName(), cls.getName());
            WEB_APIS.putIfAbsent(cls.getName(), cls.getName());
        }
        ApiController controller = cls.getAnnotation(ApiController.class);
        if (controller == null) {
            return;
        }
        ApiMapping mapping = cls.getAnnotation(ApiMapping.class);
        String base = mapping == null ? "" : mapping.value();
        for (Method m : cls.getMethods()) {
            ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
            if (post != null) {
                String rest = normalise(base + "/" + post.value());
                OPEN_APIS.put(normalise(controller.value() + "/" + rest), m);
                OPEN_APIS.putIfAbsent(rest, m);
            }
        }
    }

    private static List<String> classesIn(String pkg) {
        List<String> names = new ArrayList<>();
        String dir = pkg.replace('.', '/');
        try {
            Enumeration<URL> urls = ApiDispatcher.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    walk(new File(URLDecoder.decode(url.getPath(), "UTF-8")), pkg, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String n = e.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.endsWith(".class")) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("api scan of " + pkg + " failed: " + e);
        }
        return names;
    }

    private static void walk(File dir, String pkg, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                walk(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
