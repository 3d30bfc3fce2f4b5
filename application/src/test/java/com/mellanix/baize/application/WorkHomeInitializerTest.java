/*
 * Tests WorkHomeInitializer, which builds the store's tables and records in init.conf that the h2
 * script ran. The helper builds one on a plain context whose environment sets database.type to h2
 * and base.path to a temp folder. The tests cover a first start, a later start that adds a dropped
 * column back, and a failed script that leaves init.conf empty. A last test checks that
 * InitSqlUtil.mysql2h2 keeps a statement placed between two comments.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellanix.baize.application.utils.InitSqlUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class WorkHomeInitializerTest {

  private WorkHomeInitializer initializer(Path basePath, DriverManagerDataSource dataSource) {
    GenericApplicationContext context = new GenericApplicationContext();
    // addFirst puts these values ahead of every other property source.
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
        Map.of("database.type", "h2", "base.path", basePath.toString())));
    WorkHomeInitializer initializer = new WorkHomeInitializer(dataSource);
    initializer.setApplicationContext(context);
    return initializer;
  }

  @Test
  void firstStartCreatesTheStoreLaterStartAddsAMissingColumn(@TempDir Path basePath) throws Exception {
    DriverManagerDataSource dataSource = new DriverManagerDataSource(url(basePath), "sa", "");
    WorkHomeInitializer initializer = initializer(basePath, dataSource);

    initializer.afterPropertiesSet();
    // After the first start, init.conf holds only h2Init=true.
    assertEquals(List.of("h2Init=true"), Files.readAllLines(basePath.resolve("init.conf")));
    JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
    // All eight store tables exist in the public schema; DATABASE_TO_LOWER keeps their names lower
    // case.
    assertEquals(8, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'public' "
        + "AND table_name IN ('data_source', 'dir', 'query', 'query_history', 'query_log', 'setting', 'cache', 'user_access_record')",
        Integer.class));

    jdbcTemplate.execute("ALTER TABLE user_access_record DROP COLUMN access_time");
    // The second start runs even though init.conf is already set, and it puts access_time back.
    initializer.afterPropertiesSet();
    String sql = "SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'user_access_record' AND column_name = 'access_time'";
    // The column may appear only after the call returns, so the test polls for up to about ten
    // seconds.
    for (int i = 0; i < 100 && jdbcTemplate.queryForObject(sql, Integer.class) == 0; i++) {
      Thread.sleep(100);
    }
    assertTrue(jdbcTemplate.queryForObject(sql, Integer.class) == 1);
  }

  @Test
  void failedInitScriptRunsAgainOnTheNextStart(@TempDir Path basePath) throws Exception {
    // Connecting creates the database file and SHUTDOWN closes it, so the next connection opens it
    // again with the read-only setting.
    new JdbcTemplate(new DriverManagerDataSource(url(basePath), "sa", "")).execute("SHUTDOWN");
    // ACCESS_MODE_DATA=r opens the file read-only, so the init script fails.
    WorkHomeInitializer readOnly = initializer(basePath, new DriverManagerDataSource(url(basePath) + ";ACCESS_MODE_DATA=r", "sa", ""));
    assertThrows(IllegalStateException.class, readOnly::afterPropertiesSet);
    // A failed script throws IllegalStateException and leaves init.conf with no lines, so the next
    // start runs the script again.
    assertEquals(List.of(), Files.readAllLines(basePath.resolve("init.conf")));
  }

  @Test
  void statementsBetweenTwoCommentsAreKept() throws Exception {
    assertTrue(InitSqlUtil.mysql2h2("/* a */\nINSERT INTO t VALUES (1);\n/* b */\n").contains("INSERT INTO t VALUES (1);"));
  }

  private String url(Path basePath) {
    // MySQL mode with lower-case names, plus DB_CLOSE_ON_EXIT=FALSE so that H2 doesn't close the
    // database from its own shutdown hook.
    return "jdbc:h2:file:" + basePath + "/db/baize;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_ON_EXIT=FALSE";
  }
}
