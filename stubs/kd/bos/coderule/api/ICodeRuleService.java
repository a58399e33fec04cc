/* Stand-in for the host platform: the code rule service (numbers for new data entities). */
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds);

    List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> codeRuleIds);
}
