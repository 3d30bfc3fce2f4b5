/*
 * Converts a MySQL init script into H2 statements. Comments are stripped and the text is split on
 * ';'. SET statements are dropped, CREATE statements go through MysqlDDl2H2DB, and the rest pass
 * unchanged, each given back its ';'.
 */
package com.mellanix.baize.application.utils;

import com.mellanix.baize.common.util.FileUtils;
import com.mellanix.baize.core.sql.MysqlDDl2H2DB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InitSqlUtil {

    public static String mysql2h2(File file) throws Exception {
        List<String> lines = FileUtils.readFile(file);
        String content = String.join(System.lineSeparator(), lines);
        return mysql2h2(content);
    }

    public static String mysql2h2(String content) throws Exception {
        // strip block comments and line comments
        content = content.replaceAll("/\\*[\\S \n]*?\\*/", "");
        // The newline after a line comment is removed with it.
        content = content.replaceAll("--[\\S ]*\n", "");
        MysqlDDl2H2DB mysqlDDl2H2DB = new MysqlDDl2H2DB();
        String[] split = content.split(";");
        List<String> h2sqlLine = new ArrayList<>();
        for (String sql : split) {
            // This test ignores case, while the CREATE test below matches only upper case.
            if (sql.trim().toUpperCase().startsWith("SET")) {
                continue;
            }

            if (sql.trim().startsWith("CREATE")) {
                h2sqlLine.add(mysqlDDl2H2DB.convertCreate(sql) + ";");
            } else {
                h2sqlLine.add(sql + ";");
            }

        }
        return String.join(System.lineSeparator(), h2sqlLine);
    }

    public static void main(String[] args) throws Exception {
        // the path is relative to the project root, or args[0]
        String path = args.length > 0 ? args[0] : "service/src/main/resources/script/init-mysql.sql";
        System.out.println(mysql2h2(new File(path)));
    }
}
