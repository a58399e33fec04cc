/*
 * Tree-list counterpart of AbstractRiccListPlugin with the same check: opening is cancelled with a
 * localized message whenever SysParaUtil has no initial parameter configuration.
 */
package kd.sys.ricc.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.sys.ricc.common.util.SysParaUtil;

public class AbstractRiccTreeListPlugin extends AbstractTreeListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		DynamicObject initConfig = SysParaUtil.getInitConfig();
		if (initConfig == null) {
			e.setCancel(true);
			// The message text is the same as the list plugin's but is looked up under its own
			// resource key.
			e.setCancelMessage(ResManager.loadKDString("系统还没进行参数配置，请联系管理员在“实施配置中心>基础设置>参数设置”进行参数配置初始化系统。",
					"AbstractRiccTreeListPlugin_0", "sys-ricc-platform", new Object[0]));
		}
	}
}
