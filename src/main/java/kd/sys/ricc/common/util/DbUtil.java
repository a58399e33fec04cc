package kd.sys.ricc.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据库操作工具类
 */
public class DbUtil {

    private DbUtil() {
    }

    /**
     * 执行一条带参数的 SQL
     *
     * @param route  数据库路由
     * @param sql    SQL，参数用 ? 占位
     * @param params 按顺序的参数值
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, trimSql(sql), params == null ? new Object[0] : params);
    }

    /**
     * 批量执行同一条 SQL，参数列表为空时不执行
     *
     * @param route      数据库路由
     * @param sql        SQL，参数用 ? 占位
     * @param paramsList 每行一组参数
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return DB.executeBatch(route, trimSql(sql), paramsList);
    }

    /**
     * 生成表的新主键
     *
     * @param tableName 表名
     */
    public static long genLongId(String tableName) {
        return DB.genLongId(tableName);
    }

    /**
     * 去掉 SQL 末尾的分号
     */
    private static String trimSql(String sql) {
        String result = sql.trim();
        while (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }
}
