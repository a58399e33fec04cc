/* Stand-in for the host platform: code rules (unique numbers per entity, export of rules). */
package kd.bos.servicehelper.coderule;

import java.util.List;

import host.data.CodeRuleServiceImpl;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final ICodeRuleService SERVICE = new CodeRuleServiceImpl();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return SERVICE.getNumber(entityNumber, dataEntity, orgId);
    }

    public static List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
        return SERVICE.getAllCodeRuleByAppId(appIds);
    }

    public static List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> codeRuleIds) {
        return SERVICE.exportCodeRuleByCoderuleID(codeRuleIds);
    }
}
