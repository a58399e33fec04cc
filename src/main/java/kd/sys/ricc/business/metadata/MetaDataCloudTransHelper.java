/*
 * Fills the account and branch labels of a form with the current user's code-repository login,
 * read from the page cache and a distributed cache.
 */
package kd.sys.ricc.business.metadata;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.instance.Instance;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据云端传输（代码仓）工具类
 * Shows the Git login of the current user (account and branch labels) on the metadata export page.
 */
public class MetaDataCloudTransHelper {

    private static final String GIT_MSG_KEY = "ricc_gitmsg_";
    private static final String GIT_CACHE_REGION = "ricc_git_userInfo";

    private MetaDataCloudTransHelper() {
    }

    /**
     * 初始化代码仓登录信息：已登录时显示账号和分支，未登录时清空并提示登录
     */
    public static void initGitInfo(IFormView view) {
        Label accountControl = view.getControl("account");
        Label branchControl = view.getControl("branch");
        long currUserId = RequestContext.get().getCurrUserId();
        // The page cache holds the encoded user name under a key per current user id. A blank
        // value means not logged in, and the labels are cleared.
        String encryptUserName = view.getPageCache().get(GIT_MSG_KEY + currUserId);
        if (StringUtils.isBlank(encryptUserName)) {
            accountControl.setText("");
            branchControl.setText("");
            view.showTipNotification(ResManager.loadKDString("请先登录KingCode账号。", "MetaDataCloudTransHelper_0", "sys-ricc-platform"));
            return;
        }
        // The distributed key joins cluster name, account id and the encoded user name, so entries
        // are kept apart per cluster and account.
        String distributeKey = Instance.getClusterName() + "." + RequestContext.get().getAccountId() + ".git." + encryptUserName;
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(GIT_CACHE_REGION, new DistributeCacheHAPolicy());
        String gitBranch = "";
        // With no cache entry, or a null gitbranch, the branch label is empty while the decoded
        // account is still shown.
        if (cache.contains(distributeKey)) {
            Object branch = cache.get(distributeKey, "gitbranch");
            gitBranch = branch == null ? "" : branch.toString();
        }
        accountControl.setText(Encrypters.decode(encryptUserName));
        branchControl.setText(gitBranch);
    }
}
