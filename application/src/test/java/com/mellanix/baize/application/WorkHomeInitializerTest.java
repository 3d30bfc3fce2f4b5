package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

  @Test
  void firstStartCreatesTheStoreLaterStartAddsAMissingColumn(@TempDir Path basePath) throws Exception {
    GenericApplicationContext context = new GenericApplicationContext();
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
        Map.of("database.type", "h2", "base.path", basePath.toString())));
    DriverManagerDataSource dataSource = new DriverManagerDataSource(
        "jdbc:h2:file:" + basePath + "/db/baize;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_ON_EXIT=FALSE", "sa", "");
    WorkHomeInitializer initializer = new WorkHomeInitializer(dataSource);
    initializer.setApplicationContext(context);

    initializer.afterPropertiesSet();
    assertEquals(List.of("h2Init=true"), Files.readAllLines(basePath.resolve("init.conf")));
    JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
    assertEquals(8, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'public' "
        + "AND table_name IN ('data_source', 'dir', 'query', 'query_history', 'query_log', 'setting', 'cache', 'user_access_record')",
        Integer.class));

    jdbcTemplate.execute("ALTER TABLE user_access_record DROP COLUMN access_time");
    initializer.afterPropertiesSet();
    String sql = "SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'user_access_record' AND column_name = 'access_time'";
    for (int i = 0; i < 100 && jdbcTemplate.queryForObject(sql, Integer.class) == 0; i++) {
      Thread.sleep(100);
    }
    assertTrue(jdbcTemplate.queryForObject(sql, Integer.class) == 1);
  }
}
