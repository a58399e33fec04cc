/* Stand-in for the host platform: clouds and apps of the app centre (entities bos_devportal_bizcloud, bos_devportal_bizapp). */
package kd.bos.servicehelper.devportal;

import java.util.Set;

import host.misc.Rows;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The apps of the cloud (rows with id, number, name). */
    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name",
                new QFilter[] {new QFilter("bizcloud", "=", cloudId)}, "number");
    }

    /**
     * The clouds (data "CLOUD") with their apps (data "APP") under one root, limited to a cloud or an
     * app when given, and to apps whose number or name holds the search text. Disabled clouds and apps
     * are left out unless includeDisabled; clouds with no app are left out when onlyWithApps.
     */
    public static Object getSubsysTree(String cloudId, String appId, String searchText, String level,
            boolean includeDisabled, boolean onlyWithApps, boolean includeUnits) {
        TreeNode root = new TreeNode("", "root", "root");
        Set<String> disabledApps = includeDisabled ? null : ManageServiceHelper.getDisabledAppIds();
        Set<String> disabledClouds = includeDisabled ? null : ManageServiceHelper.getDisabledCloudIds();
        QFilter cloudFilter = cloudId == null ? null : new QFilter("id", "=", cloudId);
        DynamicObjectCollection clouds = QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name",
                cloudFilter == null ? new QFilter[0] : new QFilter[] {cloudFilter}, "number");
        for (DynamicObject cloud : clouds) {
            String cid = Rows.id(cloud.get("id"));
            if (disabledClouds != null && disabledClouds.contains(cid)) {
                continue;
            }
            TreeNode cloudNode = new TreeNode("root", cid, Rows.text(cloud, "name"));
            cloudNode.setData("CLOUD");
            if (!"cloud".equalsIgnoreCase(level)) {
                for (DynamicObject app : getAllBizAppsByCloudID(cid)) {
                    String aid = Rows.id(app.get("id"));
                    String number = Rows.text(app, "number");
                    String name = Rows.text(app, "name");
                    if (appId != null && !appId.equals(aid)) {
                        continue;
                    }
                    if (disabledApps != null && disabledApps.contains(aid)) {
                        continue;
                    }
                    if (searchText != null && !searchText.isEmpty()
                            && !(contains(number, searchText) || contains(name, searchText))) {
                        continue;
                    }
                    TreeNode appNode = new TreeNode(cid, aid, name);
                    appNode.setData("APP");
                    cloudNode.addChild(appNode);
                }
                if (onlyWithApps && (cloudNode.getChildren() == null || cloudNode.getChildren().isEmpty())) {
                    continue;
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }

    private static boolean contains(String s, String part) {
        return s != null && s.toLowerCase().contains(part.toLowerCase());
    }
}
