/*
 * Prefills the account from the opener's encrypted username, then on OK requires all four inputs
 * before writing the cache entry or returning to the opener. The user name in the cache key and
 * the stored password both pass through Encrypters.encode, while the url and branch are kept as
 * entered.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 代码仓登录
 * Login page of the code repository (ricc_dipperlogin), opened by the metadata export page. On OK it
 * keeps the password, repository url and branch in the distributed cache "ricc_git_userInfo" under
 * "<cluster>.<account>.git.<encrypted user>", where the export reads them, and returns
 * {username, gitbranch} to the export page.
 */
public class DipperLoginFormPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 已登录过的账号（加密）回填
        String encryptUserName = (String) getView().getFormShowParameter().getCustomParam("username");
        if (StringUtils.isNotBlank(encryptUserName)) {
            getModel().setValue("username", Encrypters.decode(encryptUserName));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only OK is handled here; other clicks end after the base handling.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String userName = (String) getModel().getValue("username");
        String password = (String) getModel().getValue("password");
        String gitUrl = (String) getModel().getValue("giturl");
        String gitBranch = (String) getModel().getValue("gitbranch");
        // Checked before any write, so an incomplete form never replaces a stored entry.
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(password) || StringUtils.isBlank(gitUrl)
                || StringUtils.isBlank(gitBranch)) {
            getView().showTipNotification(ResManager.loadKDString("请填写账号、密码、代码仓地址和分支。", "DipperLoginFormPlugin_0", "sys-ricc-platform"));
            return;
        }
        // Scoped by cluster, account and encoded user, so one user gets separate entries per
        // account; e.g. cluster "c", account "a" gives "c.a.git.<encoded user>".
        String distributeKey = Instance.getClusterName() + "." + RequestContext.get().getAccountId() + ".git." + Encrypters.encode(userName);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ricc_git_userInfo", new DistributeCacheHAPolicy());
        Map<String, Object> gitInfo = new HashMap<>(4);
        gitInfo.put("passgit", Encrypters.encode(password));
        gitInfo.put("giturl", gitUrl);
        gitInfo.put("gitbranch", gitBranch);
        // Replaces any earlier entry under the same key.
        cache.put(distributeKey, gitInfo);
        Map<String, String> returnData = new HashMap<>(2);
        returnData.put("username", userName);
        returnData.put("gitbranch", gitBranch);
        // Only the plain user name and branch go back; the password stays in the cache.
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
