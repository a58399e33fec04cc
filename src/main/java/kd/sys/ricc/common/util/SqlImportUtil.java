/*
 * Runs SQL text or a classpath script on a route inside one transaction. splitStatements cuts the
 * text at semicolons outside single-quoted literals and drops "--" line comments; executeSql runs
 * the pieces in order and marks the transaction for rollback on the first failure.
 * excuteSqlFileByFilePath reads the script as UTF-8 and hands the whole text to executeSql.
 */
package kd.sys.ricc.common.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预置SQL执行工具类：执行以分号分隔的多条SQL，全部成功或全部回滚
 */
public class SqlImportUtil {

    private static final Log logger = LogFactory.getLog(SqlImportUtil.class);

    private SqlImportUtil() {
    }

    /**
     * 执行以分号分隔的SQL
     *
     * @return 全部执行成功时为true，出错时回滚并返回false
     */
    public static boolean executeSql(DBRoute dbRoute, String sql) {
        // Splitting happens before the transaction opens; text with no statements runs nothing and
        // returns true.
        List<String> statements = splitStatements(sql);
        try (TXHandle tx = TX.required()) {
            try {
                for (String statement : statements) {
                    DB.execute(dbRoute, statement);
                }
                return true;
            } catch (Exception e) {
                // The handle closes after this block with the rollback mark set, so statements
                // already run in the batch are undone too; the log holds the whole text, not only
                // the failing statement.
                tx.markRollback();
                logger.error("执行SQL失败：" + sql, e);
                return false;
            }
        }
    }

    /**
     * 执行类路径下的SQL脚本
     *
     * @param filePath 类路径下的脚本路径，如 /kd/sys/ricc/scheme/xxx.sql
     * @return 脚本不存在或执行失败时为false
     */
    public static boolean excuteSqlFileByFilePath(String filePath, DBRoute dbRoute) {
        String sql;
        try (InputStream in = SqlImportUtil.class.getResourceAsStream(filePath)) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so that
            // case is logged on its own.
            if (in == null) {
                logger.error("SQL脚本不存在：" + filePath);
                return false;
            }
            sql = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("读取SQL脚本失败：" + filePath, e);
            return false;
        }
        return executeSql(dbRoute, sql);
    }

    /**
     * 按分号拆分语句，忽略引号内的分号以及“--”开头的注释行
     */
    private static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        if (sql == null) {
            return statements;
        }
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        int length = sql.length();
        for (int i = 0; i < length; i++) {
            char c = sql.charAt(i);
            // Outside quotes, "--" moves the index to the next newline or the end of text, and a
            // newline is kept in its place so the text on either side stays apart; e.g. "a --
            // x\nb;" yields the statement "a \nb".
            if (!inQuote && c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
                // Skip the comment up to the end of the line.
                while (i < length && sql.charAt(i) != '\n') {
                    i++;
                }
                current.append('\n');
                continue;
            }
            // Every single quote flips the state, so a quote doubled inside a literal flips twice
            // and leaves it unchanged, and a semicolon inside a literal stays part of its
            // statement.
            if (c == '\'') {
                inQuote = !inQuote;
            }
            if (c == ';' && !inQuote) {
                addStatement(statements, current);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last statement needs no closing semicolon; empty pieces, such as between ";;", are
        // dropped by addStatement.
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder statement) {
        String text = statement.toString().trim();
        if (!text.isEmpty()) {
            statements.add(text);
        }
    }
}
