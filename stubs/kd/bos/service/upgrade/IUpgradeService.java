/*
 * Stand-in for the host platform: an upgrade hook run by the deployment before and after an app's
 * SQL files (version, iteration, database key, SQL file name). Each defaults to a successful result.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult(true);
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult(true);
    }
}
