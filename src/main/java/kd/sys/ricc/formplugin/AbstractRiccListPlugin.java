/*
 * List plugin that refuses to open its list until SysParaUtil returns an initial parameter
 * configuration; otherwise opening is cancelled with a localized message asking an administrator
 * to configure the parameters first.
 */
package kd.sys.ricc.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sys.ricc.common.util.SysParaUtil;

public class AbstractRiccListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		DynamicObject initConfig = SysParaUtil.getInitConfig();
		// Only a null configuration blocks opening; its contents are not checked.
		if (initConfig == null) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("系统还没进行参数配置，请联系管理员在“实施配置中心>基础设置>参数设置”进行参数配置初始化系统。",
					"AbstractRiccListPlugin_0", "sys-ricc-platform", new Object[0]));
		}
	}
}
