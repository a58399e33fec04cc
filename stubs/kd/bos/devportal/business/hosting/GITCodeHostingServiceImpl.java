/* Stand-in for the host platform: code hosting on git (clone, commit and push) through JGit. */
package kd.bos.devportal.business.hosting;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class GITCodeHostingServiceImpl {

    private static final Log LOG = LogFactory.getLog(GITCodeHostingServiceImpl.class);

    private GITCodeHostingServiceImpl() {
    }

    private static UsernamePasswordCredentialsProvider credentials(String user, String password) {
        return user == null ? null : new UsernamePasswordCredentialsProvider(user, password == null ? "" : password);
    }

    /**
     * Clones the repository's branch into the local folder (the commit id is not used: always the branch's head).
     * Gives "success", or "failed: " and the reason.
     */
    public static String cloneRepository(String url, String localPath, String branch, String commitId, String user, String password) {
        try {
            File dir = new File(localPath);
            String[] present = dir.list();
            if (present != null && present.length > 0) {
                return cloneInto(dir, url, branch, user, password);
            }
            CloneCommand clone = Git.cloneRepository().setURI(url).setDirectory(dir);
            if (branch != null && !branch.isEmpty()) {
                clone.setBranch(branch);
            }
            clone.setCredentialsProvider(credentials(user, password));
            clone.call().close();
            return "success";
        } catch (Exception e) {
            LOG.error("git clone " + url + " failed", e);
            return "failed: " + e.getMessage();
        }
    }

    /** A clone into a folder that already holds files: init, fetch the branch, check it out tracking origin. */
    private static String cloneInto(File dir, String url, String branch, String user, String password)
            throws Exception {
        String b = branch == null || branch.isEmpty() ? "master" : branch;
        try (Git git = Git.init().setDirectory(dir).call()) {
            org.eclipse.jgit.lib.StoredConfig config = git.getRepository().getConfig();
            config.setString("remote", "origin", "url", url);
            config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
            config.setString("branch", b, "remote", "origin");
            config.setString("branch", b, "merge", "refs/heads/" + b);
            config.save();
            git.fetch().setRemote("origin").setCredentialsProvider(credentials(user, password)).call();
            git.checkout().setName(b).setCreateBranch(true).setForced(true)
                    .setStartPoint("origin/" + b).call();
        }
        return "success";
    }

    /**
     * Stages every change in the local repository (new, changed and removed files), commits it
     * with the message and pushes it. The file names are those the commit is meant to hold; they
     * are logged. Gives "success", or "failed: " and the reason.
     */
    public static String commitAndPush(String localPath, String user, String password, String message, List<String> fileNames) {
        try (Git git = Git.open(new File(localPath))) {
            git.add().addFilepattern(".").call();
            git.add().addFilepattern(".").setUpdate(true).call();
            git.commit().setMessage(message == null ? "" : message).setAllowEmpty(true).call();
            git.push().setCredentialsProvider(credentials(user, password)).call();
            LOG.info("git pushed " + (fileNames == null ? 0 : fileNames.size()) + " files from " + localPath);
            return "success";
        } catch (Exception e) {
            LOG.error("git commit/push in " + localPath + " failed", e);
            return "failed: " + e.getMessage();
        }
    }
}
