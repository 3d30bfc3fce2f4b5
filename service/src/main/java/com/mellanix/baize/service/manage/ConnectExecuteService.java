/*
 * Serves an SQL editor: opening and releasing sessions, running SQL, paging through query results,
 * splitting scripts, formatting, building table queries, calling plugin components by name, and
 * exporting to CSV. Every call reaches its connection through the datasource's executor and pool,
 * keyed by the session id, so calls with the same session share one connection and its state, such
 * as the current schema. A query result keeps its statement open between pages in pendingResults,
 * under a dataId, until the last page is read, a read fails, or releaseSession closes it. Export
 * tasks run on a separate pooled connection that lives only as long as the task.
 */
package com.mellanix.baize.service.manage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.core.FormatConfig;
import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableDataQuery;
import com.mellanix.baize.core.interaction.UITemplate;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.h2.H2ConnectExecutor;
import com.mellanix.baize.core.plugin.h2.H2SqlHandler;
import com.mellanix.baize.core.sql.FormatOption;
import com.mellanix.baize.service.manage.dto.ExportTaskDTO;
import com.mellanix.baize.service.manage.dto.TaskStatus;

import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.h2.util.ScriptReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Runs SQL on a datasource, on the pool connection of the request's session.
 */
@Service
public class ConnectExecuteService {

  private static final Logger log = LoggerFactory.getLogger(ConnectExecuteService.class);

  /**
   * Rows per page of results, and also the LIMIT a table query gets when none is given.
   */
  private static final int PAGE_SIZE = 200;

  @Resource
  private DataSourceService dataSourceService;

  @Resource
  private TaskService taskService;

  @Resource
  private FileService fileService;

  /**
   * dataId -> a result whose rows still wait
   */
  private final Map<String, PendingResult> pendingResults = new ConcurrentHashMap<>();

  /**
   * Keeps what the next page needs: the owning session id for cleanup, the statement to close, the
   * cursor, and the column labels read once.
   */
  private record PendingResult(String sessionId, Statement statement, ResultSet resultSet, List<String> columns) {
  }

  /**
   * The session, its id assigned when absent, with its connection open.
   */
  public ConnectionSession createSession(Long datasourceId, ConnectionSession session) {
    // A null session is replaced by a new one; an id the caller already set is kept.
    ConnectionSession connectionSession = session == null ? new ConnectionSession() : session;
    if (connectionSession.getId() == null) {
      connectionSession.setId(UUID.randomUUID().toString());
    }
    // Asking for the connection makes the pool open it now, so connection errors show up when the
    // session is created.
    connection(datasourceId, connectionSession);
    return connectionSession;
  }

  /**
   * Closes the session's waiting results and its connection.
   */
  public void releaseSession(ConnectionSession session, Long datasourceId) {
    // removeIf closes and drops only this session's waiting results; closing a statement also
    // closes its result set.
    pendingResults.entrySet().removeIf(entry -> {
      boolean own = Objects.equals(entry.getValue().sessionId(), session.getId());
      if (own) {
        close(entry.getValue().statement());
      }
      return own;
    });
    // Results are closed first, while their connection is still open.
    dataSourceService.getExecutor(datasourceId).getConnectionPool().release(session);
  }

  /**
   * Runs content as one statement: the columns and the first page of rows of a query, with a dataId
   * while more rows wait, or the update count. An SQL error is answered, not thrown.
   */
  public ExecuteResult execute(ConnectionSession session, Long datasourceId, String content) {
    // The cost covers the whole call in milliseconds, including reading the first page.
    long start = System.currentTimeMillis();
    ExecuteResult result = new ExecuteResult();
    result.setSql(content);
    Statement statement = null;
    try {
      statement = connection(datasourceId, session).createStatement();
      // execute returns true when the first result is a result set; any further results are not
      // read.
      if (statement.execute(content)) {
        ResultSet resultSet = statement.getResultSet();
        List<String> columns = columns(resultSet.getMetaData());
        // A fresh UUID serves as the dataId, and readPage stores it only if more rows may follow.
        readPage(new PendingResult(session.getId(), statement, resultSet, columns), UUID.randomUUID().toString(), result);
      } else {
        result.setUpdateCount(statement.getUpdateCount());
        // An update leaves nothing to page through, so its statement closes here; a query's
        // statement is closed in readPage.
        statement.close();
      }
      result.setSuccess(true);
    } catch (SQLException e) {
      log.error("execute error: ", e);
      close(statement);
      result.setSuccess(false);
      result.setMessage(e.getMessage());
    }
    result.setCost(System.currentTimeMillis() - start);
    return result;
  }

  /**
   * The next page; the last one clears the dataId and closes the result.
   */
  public ExecuteResult fetchNextResultData(ConnectionSession session, String dataId) {
    // remove takes the result out while it is read, so two fetches of one dataId cannot read it at
    // once. ConcurrentHashMap rejects null keys, so a null dataId is looked up under a key nothing
    // is stored under, which ends in the 404.
    PendingResult pending = pendingResults.remove(dataId == null ? "" : dataId);
    if (pending == null) {
      throw new ServiceException(404, "result not found: " + dataId);
    }
    long start = System.currentTimeMillis();
    ExecuteResult result = new ExecuteResult();
    try {
      // readPage puts the result back under the same dataId if more rows remain.
      readPage(pending, dataId, result);
      result.setSuccess(true);
    } catch (SQLException e) {
      log.error("fetch error: ", e);
      close(pending.statement());
      result.setMessage(e.getMessage());
    }
    result.setCost(System.currentTimeMillis() - start);
    return result;
  }

  private void readPage(PendingResult pending, String dataId, ExecuteResult result) throws SQLException {
    ResultSet resultSet = pending.resultSet();
    List<List<Object>> rows = new ArrayList<>();
    // The size test comes first, so next() is not called once the page is full and no row is
    // skipped.
    while (rows.size() < PAGE_SIZE && resultSet.next()) {
      rows.add(readRow(resultSet, pending.columns().size()));
    }
    result.setColumns(pending.columns());
    result.setRows(rows);
    // Only a full page whose cursor is not on the last row can have more rows. For example, 450
    // rows give pages of 200, 200 and 50, while exactly 200 rows end on the first page because the
    // cursor sits on the last row.
    if (rows.size() == PAGE_SIZE && !resultSet.isLast()) {
      pendingResults.put(dataId, pending);
      result.setDataId(dataId);
    } else {
      // Otherwise the rows are used up, so the statement and its result set close.
      close(pending.statement());
    }
  }

  private List<String> columns(ResultSetMetaData metaData) throws SQLException {
    List<String> columns = new ArrayList<>();
    for (int i = 1; i <= metaData.getColumnCount(); i++) {
      // Labels are used, not names, so an alias such as AS total shows as written.
      columns.add(metaData.getColumnLabel(i));
    }
    return columns;
  }

  private List<Object> readRow(ResultSet resultSet, int columnCount) throws SQLException {
    List<Object> row = new ArrayList<>(columnCount);
    for (int i = 1; i <= columnCount; i++) {
      Object value = resultSet.getObject(i);
      // A Clob is read into its whole text (positions start at 1), so the row holds plain values;
      // other objects pass through as the driver returns them.
      row.add(value instanceof Clob clob ? clob.getSubString(1, (int) clob.length()) : value);
    }
    return row;
  }

  public List<ExecuteResult> executeBatch(ConnectionSession session, Long datasourceId, String content) {
    // Each statement runs through execute on its own, so a failing one gives a failed result and
    // the later ones still run.
    return splitExecutableParagraph(session, datasourceId, content).stream()
        .map(sql -> execute(session, datasourceId, sql)).collect(Collectors.toList());
  }

  /**
   * The statements of content, split at ; outside quotes and comments.
   */
  public List<String> splitExecutableParagraph(ConnectionSession session, Long datasourceId, String content) {
    List<String> statements = new ArrayList<>();
    ScriptReader reader = new ScriptReader(new StringReader(content));
    // With remarks skipped, comment text is left out of the statements.
    reader.setSkipRemarks(true);
    for (String sql; (sql = reader.readStatement()) != null; ) {
      // A trailing part with only whitespace yields no statement, so select 1; select 2; gives two
      // statements.
      if (StringUtils.hasText(sql)) {
        statements.add(sql.trim());
      }
    }
    return statements;
  }

  /**
   * The SELECT of a table's data; returned, not run.
   */
  public String createQueryTableSql(ConnectionSession session, Long datasourceId, TableDataQuery query) {
    H2SqlHandler sqlHandler = dataSourceService.getExecutor(datasourceId).getSqlHandler();
    StringBuilder sql = new StringBuilder("SELECT * FROM ");
    // The schema is optional; without it, the table is resolved in the connection's current
    // schema.
    if (StringUtils.hasText(query.getSchema())) {
      sql.append(sqlHandler.quote(query.getSchema())).append('.');
    }
    // Schema and table are quoted, so their case is kept; the where and orderBy text is appended
    // as given.
    sql.append(sqlHandler.quote(query.getTable()));
    if (StringUtils.hasText(query.getWhere())) {
      sql.append(" WHERE ").append(query.getWhere());
    }
    if (StringUtils.hasText(query.getOrderBy())) {
      sql.append(" ORDER BY ").append(query.getOrderBy());
    }
    // With no limit, PAGE_SIZE is used, giving for example SELECT * FROM "PUBLIC"."T" LIMIT 200.
    return sql.append(" LIMIT ").append(query.getLimit() == null ? PAGE_SIZE : query.getLimit()).toString();
  }

  public String formatContent(ConnectionSession session, Long datasourceId, String content, FormatOption option) {
    // A null option uses FormatOption's defaults: a two-space indent, with keywords not
    // uppercased.
    FormatOption formatOption = option == null ? new FormatOption() : option;
    return SqlFormatter.format(content, FormatConfig.builder()
        .indent(formatOption.getIndent()).uppercase(formatOption.isUppercase()).build());
  }

  /**
   * The plugin's editor language config and the tables of the session's schema.
   */
  public JSONObject getLanguageConfig(Long datasourceId, ConnectionSession session) {
    JSONObject config = JSON.parseObject(dataSourceService.getPluginResource("h2/language.json"));
    try {
      Database database = new Database();
      // Tables come from the schema the session's connection is using, so changing the schema on
      // that connection changes the list.
      database.setName(connection(datasourceId, session).getSchema());
      config.put("tables", dataSourceService.getExecutor(datasourceId).listTables(database).stream()
          .map(Table::getName).collect(Collectors.toList()));
    } catch (SQLException e) {
      // A metadata failure becomes a 500 ServiceException, unlike execute, which reports SQL
      // errors in its result.
      throw new ServiceException(500, e.getMessage());
    }
    return config;
  }

  /**
   * Calls the public method of the template's component by name.
   */
  public Object invokeActionComponentMethod(Long datasourceId, UITemplate template, String methodName, JSONObject param) {
    Object component = dataSourceService.getExecutor(datasourceId).getActionComponent(template);
    // Only public declared methods with one parameter count. Inherited methods are not searched,
    // and if there are overloads the first one found wins, in no fixed order.
    Method method = Arrays.stream(component.getClass().getDeclaredMethods())
        .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == 1 && Modifier.isPublic(m.getModifiers()))
        .findFirst().orElseThrow(() -> new ServiceException(400, "unknown method: " + methodName));
    try {
      // The JSON param, or an empty object when it is null, is converted to the method's parameter
      // type, for example a TableDefinition for ddl or a JSONObject for load.
      return method.invoke(component, (param == null ? new JSONObject() : param).toJavaObject(method.getParameterTypes()[0]));
    } catch (InvocationTargetException e) {
      // InvocationTargetException wraps what the method threw, so the cause's message is returned
      // as a 500.
      throw new ServiceException(500, e.getCause().getMessage());
    } catch (IllegalAccessException e) {
      throw new ServiceException(500, e.getMessage());
    }
  }

  /**
   * A task that runs the SQL on a connection of its own and writes every row as CSV; returns its id.
   */
  public String submitRdsExportTask(ConnectionSession session, ExportTaskDTO exportTask) {
    // The pool is looked up now, on the calling thread; the task later uses it from its own
    // thread.
    ConnectionPool pool = dataSourceService.getExecutor(exportTask.getDatasourceId()).getConnectionPool();
    return taskService.submit("export " + exportTask.getFilePath(), status -> {
      ConnectionSession exportSession = new ConnectionSession();
      // A session id of its own keeps the export off the editor session's connection; a task with
      // id abc gets export-abc.
      exportSession.setId("export-" + status.getId());
      try (Statement statement = pool.getConnection(exportSession).getConnection().createStatement();
           ResultSet resultSet = statement.executeQuery(exportTask.getSql());
           Writer writer = fileService.newCsvWriter(exportTask.getFilePath())) {
        List<String> columns = columns(resultSet.getMetaData());
        fileService.writeCsvRow(writer, columns);
        // The state is checked for each row, so a task that is no longer RUNNING stops writing;
        // progress counts data rows, not the header.
        while (resultSet.next() && status.getState() == TaskStatus.State.RUNNING) {
          fileService.writeCsvRow(writer, readRow(resultSet, columns.size()));
          status.setProgress(status.getProgress() + 1);
        }
        // The file path is the value the task function returns.
        return exportTask.getFilePath();
      } finally {
        // This runs after the writer, result set and statement have closed, and releases the
        // export connection even when the export fails.
        pool.release(exportSession);
      }
    });
  }

  public TaskStatus getRdsExportTask(String id) {
    return taskService.getTaskStatusById(id);
  }

  private Connection connection(Long datasourceId, ConnectionSession session) {
    // Goes through the executor's pool, so the connection matches this session's key.
    return dataSourceService.getExecutor(datasourceId).getConnectionPool().getConnection(session).getConnection();
  }

  private void close(Statement statement) {
    try {
      // A null statement is accepted because execute may fail before any statement exists.
      if (statement != null) {
        statement.close();
      }
    } catch (SQLException e) {
      // A failed close is only logged, so it never replaces the outcome the caller already has.
      log.warn("close statement error: {}", e.getMessage());
    }
  }
}
