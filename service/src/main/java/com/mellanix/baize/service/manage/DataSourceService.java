/*
 * Keeps datasource rows in the data_source table and, per datasource id, at most one open
 * H2ConnectExecutor in a concurrent map. Save, update and delete first read the row so that a
 * missing id fails with 404. A full save or a delete closes the cached executor, so the next
 * getExecutor reopens it from the stored connection JSON. getExecutor builds a pool whose
 * connections come from DriverManager, and the catalog methods list schemas, tables and columns
 * through that executor. Plugin resources come from the classpath under plugin/, and checkType
 * accepts only "H2".
 */
package com.mellanix.baize.service.manage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.interaction.ActionEvent;
import com.mellanix.baize.core.jdbc.JdbcConnection;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.h2.H2ConnectExecutor;
import com.mellanix.baize.service.dao.query.DataSourceQuery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;

/**
 * The user's datasources and their open connections. H2 is the one datasource type.
 */
@Service
public class DataSourceService {

  /**
   * The only type that checkType accepts and listSourceType reports.
   */
  private static final String H2 = "H2";

  /**
   * The dir_type under which this tree's dirs are stored; it is passed to buildTree.
   */
  private static final String DIR_TYPE = "datasourceTree";

  /**
   * Leaves out the connection column, so entities read by getById and list never carry settings;
   * getConnectionConfig reads them on its own.
   */
  private static final String COLUMNS = "id, user_id, name, source_type, dir_id, sort_no";

  /**
   * Fills DataSource properties from columns by name, with underscored columns such as source_type
   * matching sourceType.
   */
  private static final RowMapper<DataSource> MAPPER = new BeanPropertyRowMapper<>(DataSource.class);

  @Resource
  private JdbcTemplate jdbcTemplate;

  @Resource
  private CommonService commonService;

  @Resource
  private DirService dirService;

  /**
   * the open datasources by id
   */
  private final Map<Long, H2ConnectExecutor> executors = new ConcurrentHashMap<>();

  /**
   * Inserts the datasource, or updates it when its id is set.
   */
  public DataSource save(DataSource ds, JSONObject connection) {
    // Validating first means an unsupported type throws 400 before anything is written.
    checkType(ds.getSourceType());
    // A null connection is stored as SQL NULL.
    String connectionJson = connection == null ? null : connection.toJSONString();
    if (ds.getId() == null) {
      // The entity's properties become the insert parameters, plus the connection text; the id
      // that commonService.insert returns is set on the entity.
      ds.setId(commonService.insert("data_source",
          new MapSqlParameterSource((JSONObject) JSON.toJSON(ds)).addValue("connection", connectionJson)));
    } else {
      // Called only as an existence check, so a missing id is 404 before any update.
      getById(ds.getId());
      // A full overwrite: unlike update, a null field here stores NULL, connection included.
      jdbcTemplate.update("UPDATE data_source SET name = ?, source_type = ?, dir_id = ?, sort_no = ?, connection = ? WHERE id = ?",
          ds.getName(), ds.getSourceType(), ds.getDirId(), ds.getSortNo(), connectionJson, ds.getId());
      // the next use connects with the new settings
      closeDatasource(ds.getId());
    }
    // Re-reads the row, so the caller gets the stored values rather than the object passed in.
    return getById(ds.getId());
  }

  public DataSource getById(Long id) {
    // query rather than queryForObject, so an absent row gives an empty list and this method's 404
    // instead of Spring's EmptyResultDataAccessException.
    List<DataSource> list = jdbcTemplate.query("SELECT " + COLUMNS + " FROM data_source WHERE id = ?", MAPPER, id);
    if (list.isEmpty()) {
      throw new ServiceException(404, "datasource not found: " + id);
    }
    return list.get(0);
  }

  public JSONObject getConnectionConfig(Long id) {
    getById(id);
    return JSON.parseObject(jdbcTemplate.queryForObject("SELECT connection FROM data_source WHERE id = ?", String.class, id));
  }

  public DataSource update(DataSource ds) {
    getById(ds.getId());
    // COALESCE keeps the stored value for each null argument, which makes this a partial update;
    // the connection and any open executor are left alone.
    jdbcTemplate.update("UPDATE data_source SET name = COALESCE(?, name), source_type = COALESCE(?, source_type), "
            + "dir_id = COALESCE(?, dir_id), sort_no = COALESCE(?, sort_no) WHERE id = ?",
        ds.getName(), ds.getSourceType(), ds.getDirId(), ds.getSortNo(), ds.getId());
    return getById(ds.getId());
  }

  public boolean delete(Long id) {
    getById(id);
    // The pool is closed before the row goes, so no executor is left open for a deleted id.
    closeDatasource(id);
    jdbcTemplate.update("DELETE FROM data_source WHERE id = ?", id);
    return true;
  }

  /**
   * The user's datasources whose name holds query.name, by sortNo.
   */
  public List<DataSource> list(DataSourceQuery query) {
    // A null name becomes "%%" and matches every name; a % or _ inside the name acts as a LIKE
    // wildcard.
    String name = "%" + (query.getName() == null ? "" : query.getName()) + "%";
    return jdbcTemplate.query("SELECT " + COLUMNS + " FROM data_source WHERE user_id = ? AND name LIKE ? ORDER BY sort_no, id",
        MAPPER, query.getUserId(), name);
  }

  public List<CatalogNode> getTree(DataSourceQuery query) {
    List<CatalogNode> nodes = list(query).stream()
        .map(ds -> new CatalogNode(String.valueOf(ds.getId()), ds.getName(), "datasource", ds.getDirId(), ds.getSortNo()))
        .collect(Collectors.toList());
    return dirService.buildTree(query.getUserId(), DIR_TYPE, nodes);
  }

  public List<String> listSourceType() {
    return List.of(H2);
  }

  /**
   * the plugin's connection form
   */
  public Object getConfComponent(String sourceType) {
    checkType(sourceType);
    // sourceType is only validated; the form is always h2/connection.json.
    return JSON.parse(getPluginResource("h2/connection.json"));
  }

  /**
   * the plugin's completion docs for the language
   */
  public Object getPromptDocs(String lang) {
    // For example, lang "en" reads plugin/h2/prompt-docs-en.json; a missing file is a 404.
    return JSON.parse(getPluginResource("h2/prompt-docs-" + lang + ".json"));
  }

  /**
   * the text of a resource under plugin/ on the classpath
   */
  public String getPluginResource(String name) {
    ClassPathResource resource = new ClassPathResource("plugin/" + name);
    // Checking existence first makes a missing resource a 404 rather than an I/O 500.
    if (!resource.exists()) {
      throw new ServiceException(404, "plugin resource not found: " + name);
    }
    try {
      return resource.getContentAsString(StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ServiceException(500, e.getMessage());
    }
  }

  public boolean testDataSourceConnection(String sourceType, JSONObject connection) {
    checkType(sourceType);
    // The connection is closed as soon as it opens, so success only means that getConnection did
    // not throw; a driver error becomes a 500 carrying its message.
    try (Connection ignored = open(connection)) {
      return true;
    } catch (SQLException e) {
      throw new ServiceException(500, e.getMessage());
    }
  }

  public boolean connectDatasource(Long id) {
    getExecutor(id);
    return true;
  }

  public boolean closeDatasource(Long id) {
    // The executor is removed before its pool closes, so a concurrent getExecutor builds a new
    // executor instead of returning the closing one; an unknown id still returns true.
    H2ConnectExecutor executor = executors.remove(id);
    if (executor != null) {
      executor.getConnectionPool().close();
    }
    return true;
  }

  /**
   * Closes the open datasources when the program stops.
   */
  @PreDestroy
  public void closeAll() {
    // closeDatasource removes keys during this loop; ConcurrentHashMap's weakly consistent
    // iterator allows that without a ConcurrentModificationException.
    executors.keySet().forEach(this::closeDatasource);
  }

  /**
   * The open datasource, opened first when it is not.
   */
  public H2ConnectExecutor getExecutor(Long id) {
    // On a ConcurrentHashMap the function runs at most once per absent key, so concurrent callers
    // share one executor; if the function throws, nothing is stored and the next call tries again.
    return executors.computeIfAbsent(id, key -> {
      DataSource ds = getById(key);
      checkType(ds.getSourceType());
      JSONObject connection = getConnectionConfig(key);
      H2ConnectExecutor executor = new H2ConnectExecutor();
      executor.setDataSource(ds);
      // The pool's factory ignores the session and opens a new connection from the JSON captured
      // here, so later saved settings apply only after closeDatasource.
      executor.setConnectionPool(new ConnectionPool(session -> {
        try {
          return new JdbcConnection(open(connection));
        } catch (SQLException e) {
          throw new ServiceException(500, e.getMessage());
        }
      }));
      // A connection is requested before the executor is returned; if this throws, computeIfAbsent
      // caches nothing.
      executor.getConnectionPool().getConnection(null);
      return executor;
    });
  }

  /**
   * The node's children: no node -> schemas, schema -> tables, table -> columns.
   */
  public List<CatalogNode> getDatabaseCatalog(Long id, CatalogNode node) {
    H2ConnectExecutor executor = getExecutor(id);
    List<CatalogNode> children = new ArrayList<>();
    try {
      if (node == null) {
        // Each schema node uses the database name as both id and name.
        for (Database database : executor.listDatabases()) {
          children.add(new CatalogNode(database.getName(), database.getName(), "schema", null, null));
        }
      } else if ("schema".equals(node.getType())) {
        Database database = new Database();
        database.setName(node.getId());
        for (Table table : executor.listTables(database)) {
          // The table's id becomes the node id, which the table branch passes to getTable and a
          // drop event passes to dropTable.
          children.add(new CatalogNode(table.getId(), table.getName(), "table", node.getId(), null));
        }
      } else if ("table".equals(node.getType())) {
        Table table = executor.getTable(node.getId());
        if (table == null) {
          throw new ServiceException(404, "table not found: " + node.getId());
        }
        // Column ids join the table node id and the column name; table "t1" with column "name"
        // gives "t1.name".
        table.getColumns().forEach(column ->
            children.add(new CatalogNode(node.getId() + "." + column.getName(), column.getName(), "column", node.getId(), null)));
      }
    } catch (SQLException e) {
      throw new ServiceException(500, e.getMessage());
    }
    // Any other node type, such as column, matches no branch and yields an empty list.
    return children;
  }

  /**
   * schemas with their tables
   */
  public List<CatalogNode> getDatabaseTree(Long id) {
    List<CatalogNode> schemas = getDatabaseCatalog(id, null);
    // One catalog call per schema; columns are not loaded, so the tree stops at tables.
    schemas.forEach(schema -> schema.setChildren(getDatabaseCatalog(id, schema)));
    return schemas;
  }

  public void updateDatasourceDir(Long id, String dirId, Integer sortNo) {
    // Neither the row nor its owner is checked; an unknown id updates nothing, and null arguments
    // store NULL.
    jdbcTemplate.update("UPDATE data_source SET dir_id = ?, sort_no = ? WHERE id = ?", dirId, sortNo, id);
  }

  /**
   * The dir goes; what it held moves to the root.
   */
  public void deleteDatasourceDir(Long userId, String dirId) {
    // data_source is the item table whose dir_id is cleared.
    dirService.deleteDir(userId, dirId, "data_source");
  }

  /**
   * refresh: the node's children read again; drop on a table node: the table dropped.
   */
  public Object onDatasourceEvent(Long id, ActionEvent<CatalogNode> event) {
    CatalogNode node = event.getData();
    if ("refresh".equals(event.getEvent())) {
      // A refresh with no node returns the schemas.
      return getDatabaseCatalog(id, node);
    }
    // Drop applies only to table nodes; any other event or node falls through to the 400.
    if ("drop".equals(event.getEvent()) && node != null && "table".equals(node.getType())) {
      try {
        // Opens the executor first if it is not open.
        getExecutor(id).dropTable(node.getId());
        return true;
      } catch (SQLException e) {
        throw new ServiceException(500, e.getMessage());
      }
    }
    throw new ServiceException(400, "unsupported event: " + event.getEvent());
  }

  private void checkType(String sourceType) {
    if (!H2.equals(sourceType)) {
      throw new ServiceException(400, "unsupported datasource type: " + sourceType);
    }
  }

  private Connection open(JSONObject connection) throws SQLException {
    // Reads the url, user and password keys; DriverManager picks the driver from the URL.
    return DriverManager.getConnection(connection.getString("url"), connection.getString("user"), connection.getString("password"));
  }
}
