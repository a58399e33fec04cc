/*
 * Stand-in for the host platform: app centre export utilities. Metadata is written as JSON files of
 * the host rows: a cloud as <number>.cld, an app as <number>.app (with its function packets), a form
 * as <number>.dym (with the app's metadata entry of the form), a script as <number>.js.json.
 */
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import host.misc.HostExport;
import host.misc.HostMeta;
import host.misc.Rows;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.devportal.AppMetadata;

public final class DevportalUtil {

    private DevportalUtil() {
    }

    private static File fileIn(String dir, String name) {
        File d = new File(checkFilePath(dir));
        d.mkdirs();
        return new File(d, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
    }

    public static void expCloudMetadata(String cloudId, String dir, String type) {
        DynamicObject cloud = Rows.load("bos_devportal_bizcloud", cloudId);
        if (cloud == null) {
            throw new KDBizException("Cloud " + cloudId + " does not exist.");
        }
        JSONObject json = new JSONObject(true);
        json.put("type", type);
        json.put("cloud", HostExport.toJson(cloud));
        HostExport.writeJson(fileIn(dir, Rows.text(cloud, "number") + ".cld"), json);
    }

    public static void expAppMetadata(String appId, String dir, String type) {
        DynamicObject app = Rows.load(HostMeta.BIZAPP, appId);
        AppMetadata meta = HostMeta.app(appId);
        if (app == null || meta == null) {
            throw new KDBizException("App " + appId + " does not exist.");
        }
        JSONObject json = new JSONObject(true);
        json.put("type", type);
        json.put("app", HostExport.toJson(app));
        JSONArray units = new JSONArray();
        for (AppFunctionPacketElement e : meta.getAppFunctionPackets()) {
            JSONObject u = new JSONObject(true);
            u.put("id", e.getId());
            u.put("name", e.getName() == null ? null : e.getName().getLocaleValue());
            u.put("type", e.getType());
            u.put("parentid", e.getParentId());
            u.put("seq", e.getSeq());
            units.add(u);
        }
        json.put("functionpackets", units);
        HostExport.writeJson(fileIn(dir, meta.getNumber() + ".app"), json);
    }

    public static void expFormMetadata(String formId, String dir, String type) {
        DynamicObject form = Rows.load(HostMeta.FORMMETA, formId);
        String number = form != null ? Rows.text(form, "number") : HostMeta.numberById(formId);
        if (number == null) {
            throw new KDBizException("Form " + formId + " does not exist.");
        }
        JSONObject json = new JSONObject(true);
        json.put("type", type);
        json.put("id", formId);
        json.put("number", number);
        json.put("form", form == null ? null : HostExport.toJson(form));
        json.put("design", AppMeta.form(number));
        json.put("entity", AppMeta.entity(AppMeta.entityOf(number)));
        HostExport.writeJson(fileIn(dir, number + ".dym"), json);
    }

    public static void expScriptMeta(String scriptId, String dir) {
        DynamicObject script = Rows.load("ide_pluginscript", scriptId);
        if (script == null) {
            throw new KDBizException("Script " + scriptId + " does not exist.");
        }
        String number = Rows.text(script, "txt_scriptnumber");
        HostExport.writeJson(fileIn(dir + File.separator + "script", (number == null ? scriptId : number) + ".js.json"),
                HostExport.toJson(script));
    }

    /** Adds the absolute paths of all files under the folder (or the file itself) to the list; gives the list. */
    public static List<String> recursiveFiles(String dir, List<String> files) {
        File f = new File(dir);
        if (f.isFile()) {
            files.add(f.getAbsolutePath());
        } else {
            File[] children = f.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    recursiveFiles(child.getAbsolutePath(), files);
                }
            }
        }
        return files;
    }

    /** The path, normalised; a path climbing out with ".." is refused. */
    public static String checkFilePath(String path) {
        if (path == null || path.isEmpty()) {
            throw new KDBizException("Empty file path.");
        }
        for (String part : path.replace('\\', '/').split("/")) {
            if ("..".equals(part)) {
                throw new KDBizException("Illegal file path: " + path);
            }
        }
        return new File(path).getAbsolutePath();
    }

    /**
     * Zips the files and folders (their contents, under base) into out. The "dm" folder of a zipped
     * folder, where packages are written, is left out, so a package never holds itself.
     */
    public static void zipFile(JSONArray paths, ZipOutputStream out, String base) throws IOException {
        Set<String> done = new LinkedHashSet<>();
        for (int i = 0; i < paths.size(); i++) {
            File f = new File(paths.getString(i));
            String prefix = base == null || base.isEmpty() ? "" : base + "/";
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    Arrays.sort(children);
                    for (File child : children) {
                        if (child.isDirectory() && "dm".equals(child.getName())) {
                            continue;
                        }
                        add(child, prefix + child.getName(), out, done);
                    }
                }
            } else if (f.isFile()) {
                add(f, prefix + f.getName(), out, done);
            }
        }
    }

    private static void add(File f, String name, ZipOutputStream out, Set<String> done) throws IOException {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null || children.length == 0) {
                if (done.add(name + "/")) {
                    out.putNextEntry(new ZipEntry(name + "/"));
                    out.closeEntry();
                }
                return;
            }
            Arrays.sort(children);
            for (File child : children) {
                add(child, name + "/" + child.getName(), out, done);
            }
            return;
        }
        if (!done.add(name)) {
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = Files.newInputStream(f.toPath())) {
            IOUtils.copy(in, out);
        }
        out.closeEntry();
    }

    /**
     * Writes dir/outName.zip holding the packages dir/dm/<name>.zip (under dm/) and the loose files of dir
     * (appInfo.xml, errorInfo.txt, ...).
     */
    public static void zipFiles(List<String> names, String dir, String outName) {
        File target = new File(checkFilePath(dir + File.separator + outName + ".zip"));
        try (OutputStream os = Files.newOutputStream(target.toPath()); ZipOutputStream out = new ZipOutputStream(os)) {
            Set<String> done = new LinkedHashSet<>();
            for (String name : names) {
                File pkg = new File(dir + File.separator + "dm" + File.separator + name + ".zip");
                if (pkg.isFile()) {
                    add(pkg, "dm/" + pkg.getName(), out, done);
                }
            }
            File[] loose = new File(dir).listFiles();
            if (loose != null) {
                Arrays.sort(loose);
                for (File f : loose) {
                    if (f.isFile() && !f.equals(target) && !f.getName().endsWith(".zip")) {
                        add(f, f.getName(), out, done);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app with the apps it inherits from (the inheritance path, comma separated), each once. */
    public static List<String> getAllAppIds(String inheritPath, String appId) {
        Set<String> ids = new LinkedHashSet<>();
        if (inheritPath != null) {
            for (String s : inheritPath.split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(s.trim());
                }
            }
        }
        if (appId != null) {
            ids.add(appId);
        }
        return new ArrayList<>(ids);
    }
}
