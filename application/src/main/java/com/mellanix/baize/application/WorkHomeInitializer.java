/*
 * Prepares the working directory and the embedded H2 store when the Spring context starts. Spring
 * calls setApplicationContext before afterPropertiesSet, and afterPropertiesSet needs the
 * Environment saved there. afterPropertiesSet reads init.conf under base.path into a key map. On
 * h2 it then either runs the MySQL init script converted to H2, on first start, or starts a
 * one-off background upgrade, and writes the map back. The upgrade compares each listed PO class
 * with its live table and runs CREATE or ALTER DDL over a single connection.
 */
package com.mellanix.baize.application;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.application.utils.InitSqlUtil;
import com.mellanix.baize.common.util.FileUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.JdbcConnection;
import com.mellanix.baize.core.jdbc.TableDefinition;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.h2.H2ConnectExecutor;
import com.mellanix.baize.core.plugin.h2.H2RDSDefinitionBuilder;
import com.mellanix.baize.core.plugin.h2.H2SqlHandler;
import com.mellanix.baize.service.dao.po.UserAccessRecordPO;
import com.mellanix.baize.service.manage.PO2DDLGenerator;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;

@Component
public class WorkHomeInitializer implements ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(WorkHomeInitializer.class);

    /**
     * classpath*: collects every matching file on the classpath, not only the first, so each copy
     * found is run in turn.
     */
    private static final String DEFAULT_SQL_LOCATION = "classpath*:script/init-mysql.sql";

    private final DataSource dataSource;

    private ApplicationContext applicationContext;

    private Environment environment;

    public WorkHomeInitializer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Resolves scripts through applicationContext, so setApplicationContext must have run first;
     * the connection comes from DataSourceUtils and joins a transaction bound to the current
     * thread if one exists.
     */
    public void executeInitSql(String dataSourceType, DataSource dataSource) {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            Resource[] resources = applicationContext.getResources(DEFAULT_SQL_LOCATION);

            for (Resource resource : resources) {
                if (resource.exists()) {
                    log.info("execute init db script : {}", resource);

                    // the init script is written for MySQL and converted to H2 syntax before running
                    String sql = InitSqlUtil.mysql2h2(FileUtils.readInputStreamContent(resource.getInputStream()));
                    log.info("execute sql in h2: {}", sql);
                    // The converted text is wrapped as an in-memory resource because ScriptUtils
                    // reads a Resource and splits it into statements on ';' itself.
                    ScriptUtils.executeSqlScript(connection, new ByteArrayResource(sql.getBytes()));
                }
            }
        } catch (Exception e) {
            log.error(" execute script error : ", e);
            // the store is not marked as initialized, so the script runs again on the next start
            throw new IllegalStateException("execute init script error", e);
        } finally {
            // Hands the connection back to Spring instead of closing it directly, so a
            // transaction-bound connection stays open.
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // Cached because afterPropertiesSet reads its properties from it before anything else
        // runs.
        this.environment = applicationContext.getEnvironment();
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        String dbType = environment.getProperty(DataSourceEnvironmentPostProcessor.DATABASE_TYPE);
        String baseDir = environment.getProperty("base.path");
        // base.path must be set, since a null path makes new File throw NullPointerException.
        File baseDirFile = new File(baseDir);
        if (!baseDirFile.exists()) {
            baseDirFile.mkdirs();
        }
        log.info("baseDir: {}, dbType:{}", baseDir, dbType);

        // On first start the file is created empty, so no lines are read and no step counts as
        // done.
        File initConfFile = new File(baseDir + File.separator + "init.conf");
        if (!initConfFile.exists()) {
            initConfFile.createNewFile();
        }
        // init.conf holds key=value lines recording which initialization steps have run
        List<String> lines = FileUtils.readFile(initConfFile);
        JSONObject init = new JSONObject();
        for (String line : lines) {
            // Example: "h2Init=true" gives key h2Init and value "true"; a line with no '=', or one
            // that starts with '=', becomes a key with a null value and is written back as
            // "line=null".
            int firstIdx = line.indexOf("=");
            if (firstIdx > 0) {
                String[] initkv = line.split("=");
                init.put(initkv[0], initkv[1]);
            } else {
                init.put(line, null);
            }
        }
        // On later starts the stored string "true" is read back by getBooleanValue, so the script
        // is skipped and the upgrade branch runs instead.
        if (Objects.equals(dbType, "h2") && !init.getBooleanValue("h2Init")) {
            executeInitSql(dbType, dataSource);
            // Set only after executeInitSql returns; a script failure throws before the file is
            // written below.
            init.put("h2Init", true);
        } else if (Objects.equals(dbType, "h2")) {
            // This runs on its own thread, so afterPropertiesSet can return before the upgrade has
            // finished. The thread ends once the upgrade is done.
            ExecutorService upgradeExecutor = Executors.newFixedThreadPool(1);
            upgradeExecutor.execute(this::upgradeH2);
            upgradeExecutor.shutdown();
        }
        // The whole file is rewritten from the map on every start, keeping the keys read from it.
        List<String> initConfs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : init.entrySet()) {
            initConfs.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
        }
        FileUtils.writeFile(initConfFile, initConfs);
    }

    private void upgradeH2() {
        PO2DDLGenerator po2DDLGenerator = new PO2DDLGenerator();
        // Opened once and closed by try-with-resources; every metadata query and DDL statement
        // below shares it.
        try (Connection connection = this.dataSource.getConnection()) {
            H2ConnectExecutor h2ConnectExecutor = new H2ConnectExecutor();
            // The factory ignores the session and wraps this same connection each time.
            h2ConnectExecutor.setConnectionPool(new ConnectionPool(session -> new JdbcConnection(connection)));
            com.mellanix.baize.core.entity.DataSource dataSource = new com.mellanix.baize.core.entity.DataSource();
            dataSource.setId(0L);
            h2ConnectExecutor.setDataSource(dataSource);
            Database database = new Database();
            database.setName("public");
            List<Table> tables = h2ConnectExecutor.listTables(database);
            // Keyed by exact table name; two tables with the same name would make toMap throw
            // IllegalStateException.
            Map<String, Table> tableMap = tables.stream().collect(Collectors.toMap(Table::getName, Function.identity()));

            H2SqlHandler sqlHandler = h2ConnectExecutor.getSqlHandler();
            sqlHandler.setQuote("`");

            H2RDSDefinitionBuilder definitionBuilder = h2ConnectExecutor.getDefinitionBuilder();

            // PO classes whose tables are kept in step with their class definitions; a class added
            // here gets its table created or altered.
            List<Class> poClasses = Arrays.asList(
                    UserAccessRecordPO.class
            );

            for (Class poClass : poClasses) {
                TableDefinition tableDefinition = po2DDLGenerator.parse(poClass);
                definitionBuilder.mapTableColumnType(tableDefinition);

                Table table = tableMap.get(tableDefinition.getName());
                // A missing table is created from the PO definition and the comparison is skipped,
                // since there is no older definition to diff against.
                if (table == null) {
                    DDLSqlResult createTable = sqlHandler.createTableDDL(tableDefinition);
                    log.info("table:{} is not exist, create table sql: {}", tableDefinition.getName(), createTable.getSql());
                    ScriptUtils.executeSqlScript(connection, new ByteArrayResource(createTable.getSql().getBytes()));
                    continue;
                } else {
                    // Reloaded by id before the older definition is built from it for the
                    // comparison.
                    table = h2ConnectExecutor.getTable(table.getId());
                }
                TableDefinition olderTableDefinition = definitionBuilder.convertTableDefinition(table);
                // Diffs the PO definition against the one built from the live table.
                DDLSqlResult ddlSqlResult = sqlHandler.alterTableDDLForPO(tableDefinition, olderTableDefinition);
                log.info("table:{} is exist, alter table sql: {}", tableDefinition.getName(), ddlSqlResult.getSql());
                if (StringUtils.isBlank(ddlSqlResult.getSql())) {
                    break;
                }
                ScriptUtils.executeSqlScript(connection, new ByteArrayResource(ddlSqlResult.getSql().getBytes()));
            }
        } catch (SQLException e) {
            // Errors only reach the log, because this runs on the background thread after startup
            // has moved on.
            log.error("upgrade h2 error: ", e);
        }
    }
}
