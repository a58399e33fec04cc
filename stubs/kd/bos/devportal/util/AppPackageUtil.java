/*
 * Stand-in for the host platform: app package utilities (the package's describing XML files, SQL
 * scripts, the first-level nodes of the metadata tree, tree helpers).
 */
package kd.bos.devportal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.misc.HostExport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.extension.FileServiceExtFactory;

public final class AppPackageUtil {

    private AppPackageUtil() {
    }

    private static String esc(Object v) {
        if (v == null) {
            return "";
        }
        return v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The first-level nodes of an app's metadata tree: id ("<kind>#firmenu"), number, name. */
    public static JSONArray getFirNodes() {
        JSONArray arr = new JSONArray();
        String[][] nodes = {
            {"cloudmeta#firmenu", "cloudnum", "业务云"},
            {"appmeta#firmenu", "appnum", "应用"},
            {"pagemeta#firmenu", "pagenum", "页面"},
            {"scriptmeta#firmenu", "scriptnum", "脚本"},
            {"billtype#firmenu", "billtypenum", "单据类型"},
            {"coderule#firmenu", "coderulenum", "编码规则"},
            {"workbench#firmenu", "workbenchnum", "工作台"}
        };
        for (String[] n : nodes) {
            JSONObject o = new JSONObject(true);
            o.put("id", n[0]);
            o.put("number", n[1]);
            o.put("name", n[2]);
            arr.add(o);
        }
        return arr;
    }

    /** Adds the ids of the node and all nodes under it to the list. */
    public static void getTreeNodeChildren(TreeNode node, List<String> ids) {
        if (node == null) {
            return;
        }
        ids.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeChildren(child, ids);
            }
        }
    }

    /** Adds the node to the menu (once) and the app id found at the index of the '#'-separated id to the app list (once). */
    public static void pushSourceToCollection(List<Map<String, Object>> menu, Map<String, Object> node, String id,
            List<String> appIds, int index) {
        if (!menu.contains(node)) {
            menu.add(node);
        }
        String[] parts = id == null ? new String[0] : id.split("#");
        if (parts.length > index && !appIds.contains(parts[index])) {
            appIds.add(parts[index]);
        }
    }

    /**
     * Sorts the model's SQL rows (entry sqlentryentity) of the app into table scripts and preset-data
     * scripts: {urlname, url, sqlappid, databasetype} each.
     */
    public static void putSqlIntoApp(int rowCount, String appId, JSONArray dbschema, JSONArray preinsdata, IDataModel model) {
        for (int i = 0; i < rowCount; i++) {
            Object rowApp = model.getValue("sqlappid", i);
            if (rowApp == null || !rowApp.toString().equals(appId)) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("urlname", model.getValue("sqlname", i));
            o.put("url", model.getValue("urlpath", i));
            o.put("sqlappid", appId);
            o.put("databasetype", model.getValue("databasetype", i));
            Object type = model.getValue("sqltype", i);
            String t = type == null ? "" : type.toString();
            if (t.contains("dbschema") || t.contains("建表")) {
                dbschema.add(o);
            } else {
                preinsdata.add(o);
            }
        }
    }

    /** Writes dir/datamodel/datamodel.xml describing the app of the package. */
    public static void createDataModelXML(String appId, String appNum, String cloudNum, String version, String dir) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datamodel>\n  <app id=\"" + esc(appId) + "\" number=\""
                + esc(appNum) + "\" cloud=\"" + esc(cloudNum) + "\" version=\"" + esc(version) + "\"/>\n</datamodel>\n";
        HostExport.write(new File(DevportalUtil.checkFilePath(dir + File.separator + "datamodel" + File.separator + "datamodel.xml")), xml);
    }

    /** Writes appDir/<appNum>.xml: the app, its table and preset-data scripts, its SQL files. */
    public static void createAppXML(String appId, String appNum, String appDir, JSONArray dbschema, JSONArray preinsdata,
            List<String> sqlNames, boolean hasSchemeXml) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<app id=\"").append(esc(appId)).append("\" number=\"").append(esc(appNum))
                .append("\" pagescheme=\"").append(hasSchemeXml).append("\">\n");
        appendScripts(sb, "dbschema", dbschema, appId);
        appendScripts(sb, "preinsdata", preinsdata, appId);
        sb.append("  <sqlfiles>\n");
        if (sqlNames != null) {
            for (String name : sqlNames) {
                sb.append("    <file name=\"").append(esc(name)).append("\"/>\n");
            }
        }
        sb.append("  </sqlfiles>\n</app>\n");
        HostExport.write(new File(DevportalUtil.checkFilePath(appDir + File.separator + appNum + ".xml")), sb.toString());
    }

    private static void appendScripts(StringBuilder sb, String tag, JSONArray scripts, String appId) {
        sb.append("  <").append(tag).append(">\n");
        if (scripts != null) {
            for (int i = 0; i < scripts.size(); i++) {
                JSONObject o = scripts.getJSONObject(i);
                if (o.get("sqlappid") != null && !appId.equals(o.getString("sqlappid"))) {
                    continue;
                }
                sb.append("    <script name=\"").append(esc(o.get("urlname"))).append("\" database=\"")
                        .append(esc(o.get("databasetype"))).append("\"/>\n");
            }
        }
        sb.append("  </").append(tag).append(">\n");
    }

    /** Writes the package's app list (in install order) to path. */
    public static void createAppInfo(String dir, List<String> appNums, String path) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
        for (String num : appNums) {
            sb.append("  <app number=\"").append(esc(num)).append("\"/>\n");
        }
        sb.append("</apps>\n");
        HostExport.write(new File(DevportalUtil.checkFilePath(path)), sb.toString());
    }

    /**
     * Writes a preset-data script per portal scheme (table t_portal_scheme) to dir/preinsdata and adds
     * their names to sqlNames; true when any was written.
     */
    public static boolean exportPageScheme(List<Long> schemeIds, String dir, List<String> sqlNames) {
        boolean any = false;
        for (Long id : schemeIds) {
            List<Map<String, Object>> rows = HostExport.rows("t_portal_scheme", "fid", id);
            if (rows.isEmpty()) {
                continue;
            }
            String name = "portalscheme_" + id;
            HostExport.write(new File(DevportalUtil.checkFilePath(dir + File.separator + "preinsdata" + File.separator + name + ".sql")),
                    String.join(System.lineSeparator(), HostExport.script("t_portal_scheme", "fid", id, rows)) + System.lineSeparator());
            sqlNames.add(name + ".sql");
            any = true;
        }
        return any;
    }

    /** Copies the uploaded script at url (a file service URL, a local path or a web address) to dir/type/urlName. */
    public static void exportSchOrPreSource(String dir, String urlName, String url, String type) {
        File target = new File(DevportalUtil.checkFilePath(dir + File.separator + type + File.separator + new File(urlName).getName()));
        target.getParentFile().mkdirs();
        try (InputStream in = open(url)) {
            Files.write(target.toPath(), IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream open(String url) throws IOException {
        File f = new File(url);
        if (f.isFile()) {
            return Files.newInputStream(f.toPath());
        }
        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
            return new URL(url).openStream();
        }
        String real = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
        return Files.newInputStream(new File(real).toPath());
    }

    /** Reads the rest of the stream (e.g. the current entry of a zip stream) without closing it. */
    public static byte[] readFileContentToByteArr(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
