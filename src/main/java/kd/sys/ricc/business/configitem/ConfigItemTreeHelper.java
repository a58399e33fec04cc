/*
 * Helper that works out which configuration-tree numbers should be hidden. It starts with
 * platform-blacklisted apps and clouds, apps whose deploy status is '1', and apps and clouds
 * disabled in the management service, looked up by id. It then walks all ricc_configtree nodes in
 * level order and adds every node whose parent number is already hidden, so the hiding passes down
 * to descendants. Matching is case-insensitive through lowercased map keys, while the returned
 * values keep their original casing.
 */
package kd.sys.ricc.business.configitem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 配置项树工具类
 */
public class ConfigItemTreeHelper {
	/**
	 * Field names shared by the ORM queries below.
	 */
	private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String LEVEL = "level";
    private static final String PARENT = "parent";
    private static final String RICC_CONFIGTREE = "ricc_configtree";
	/**
	 * Private so the class is used only through its static methods.
	 */
	private ConfigItemTreeHelper() {
		//Util Class
	}
	
	/**
     * 获取平台黑名单、应用中心未部署或禁用的应用和云的number集合 以及这些number关联的子number集合
     */
    public static Collection<String> getInvisibleTreeNumbers() {
        //门户云 黑名单
        Map<String, String> blackCloud = RunModeServiceHelper.getCloudBlacklist();
        //门户应用 黑名单
        Map<String, String> blackApp = RunModeServiceHelper.getAppBlacklist();
        //平台黑名单中的 应用集合 用set防重复
        Set<String> invisibleApps = new HashSet<>(blackApp.values());
        //平台黑名单中的 云集合 用set防重复
        Set<String> invisibleClouds = new HashSet<>(blackCloud.values());
       
        //加上应用中心没有部署的应用
        invisibleApps.addAll(findInvisibleAndDisabledApps());
        
        //应用中心禁用的应用获取number集合
        Set<String> disabledAppNumbers = getDisabledNumbersById("bos_devportal_bizapp", ManageServiceHelper.getDisabledAppIds());
        
        //应用中心禁用的云number集合
        Set<String> disabledCloudNumbers = getDisabledNumbersById("bos_devportal_bizcloud", ManageServiceHelper.getDisabledCloudIds());
      

        //整理所有禁用的树节点或叶子节点的number数据
        invisibleApps.addAll(disabledAppNumbers);
        // Cloud numbers share the set with app numbers because nodes mounted under a cloud are
        // found by their parent number in the same way.
        invisibleApps.addAll(disabledCloudNumbers);
        //云的number不会影响树节点，统一装进去方便后面使用
        invisibleApps.addAll(invisibleClouds);
        
        //以下处理 设置好的禁用云、禁用应用 挂载的树节点的 子树节点 或 对应的 树叶子节点
        //由此获取的所有的禁用的树节点、叶子节点就装进真正的invisibleMap
        HashMap<String, String> invisibleMap = new HashMap<>(invisibleApps.size());
        // Keys are lowercased for case-insensitive lookup. Numbers that differ only in case
        // collapse into one entry, and the last one put wins.
        invisibleApps.forEach(s -> invisibleMap.put(s.toLowerCase(), s));
        //按层级遍历树节点，判断子树节点或者叶子节点的父节点是否在禁用云、应用列表中
        DynamicObjectCollection configItemTrees = QueryServiceHelper.query(RICC_CONFIGTREE, "id,name,parent,parent.number,number,level,ispreset", new QFilter[0], "level");
        // Sorting by level means a parent is seen before its children. For example, if cloud C is
        // hidden, node N1 under C is added, and then node N2 under N1 is added when it is reached.
        for (DynamicObject tree : configItemTrees) {
            //获取树节点/树叶子节点的父树节点number
            String parentTreeNumber = tree.getString("parent.number");
            //父树节点存在，且禁用对象存在父树节点的number，则把导航对象（树节点或叶子节点）number也加入禁用Set
            if (StringUtils.isNotBlank(parentTreeNumber) && invisibleMap.containsKey(parentTreeNumber.toLowerCase())) {
                // The node's own number is added, so its children will match in later iterations.
                String treeNumber = tree.getString(NUMBER);
                invisibleMap.put(treeNumber.toLowerCase(), treeNumber);
            }
            //如果当前树节点或者树叶子节点的number已经存在禁用列表里面了，继续加入到禁用map，以便处理下一轮树节点
            //比如：父亲树节点禁用了，子树节点被索引到时 树节点对象number 也在这个map了，也要加进去，就一直传递下去
            String treeNumber = tree.getString(NUMBER);
            // This only re-puts a number that is already hidden, so the key set is unchanged and
            // the stored value takes this node's casing.
            if (invisibleMap.containsKey(treeNumber.toLowerCase())) {
                invisibleMap.put(treeNumber.toLowerCase(), treeNumber);
            }
        }
        //返回装有禁用的树节点number和对应禁用的叶子节点标识number两类
        return invisibleMap.values();
    }
    
    /**
     * 根据实体number和id集合获取对应数据的number集合
     */
    private static Set<String> getDisabledNumbersById(String entityNumber, Set<String> ids) {
        // A null or empty id set returns an empty set without running a query.
        if (ids == null || ids.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> disabledAppNumbers = new HashSet<>(ids.size());
        // One IN query fetches the numbers for all given ids at once.
        DynamicObjectCollection disableObjs = QueryServiceHelper.query(entityNumber, NUMBER, new QFilter(ID, "in", ids).toArray());
        for (DynamicObject dyo : disableObjs) {
        	disabledAppNumbers.add(dyo.getString(NUMBER));
        }
        return disabledAppNumbers;
    }
   
    /**
     * Reads app numbers straight from the metadata table rather than through the ORM.
     */
    private static List<String> findInvisibleAndDisabledApps() {
        //应用中心未部署或禁用的应用
        String sql = "SELECT FNUMBER FROM T_META_BIZAPP WHERE FDEPLOYSTATUS = '1' ";
        Set<String> idSet = DB.query(
                DBRoute.meta,
                sql,
                rs -> {
                    // A set, so repeated numbers in the table are kept once.
                    Set<String> numbers = new HashSet<String>(16);
                    while (rs.next()) {
                        String number = rs.getString(1);
                        numbers.add(number);
                    }
                    return numbers;
                });
        // The set is copied into a list, and the caller merges it into its own set.
        return new ArrayList<>(idSet);
    }

}
