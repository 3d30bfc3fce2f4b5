/*
 * Dispatches named requests to handler functions and wraps each result or failure in an NResponse.
 * afterPropertiesSet fills a map from request names such as "dataSource/list" to lambdas, and
 * handleMessage looks up the incoming name and runs the matching lambda. Most handlers turn the
 * body into a fastjson JSONObject, read fields or map it onto an entity, and call one service.
 * Many handlers also stamp the current user's id from SessionContext. Execute handlers bind the
 * request's ConnectionSession to ConnectionSessionContext for the length of the service call and
 * always remove it afterwards.
 */
package com.mellanix.baize.application;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.application.dto.NRequest;
import com.mellanix.baize.application.dto.NResponse;
import com.mellanix.baize.common.exception.ExceptionUtils;
import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.page.PageCondition;
import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.DownloadUrl;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.Setting;
import com.mellanix.baize.core.entity.TableDataQuery;
import com.mellanix.baize.core.entity.UserAccessRecord;
import com.mellanix.baize.core.entity.UserPrincipal;
import com.mellanix.baize.core.entity.query.Query;
import com.mellanix.baize.core.interaction.ActionEvent;
import com.mellanix.baize.core.interaction.UITemplate;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.ConnectionSessionContext;
import com.mellanix.baize.core.sql.FormatOption;
import com.mellanix.baize.core.support.ResourceFileService;
import com.mellanix.baize.core.support.SessionContext;
import com.mellanix.baize.service.dao.query.DataSourceQuery;
import com.mellanix.baize.service.dao.query.QueryQuery;
import com.mellanix.baize.service.manage.CommonService;
import com.mellanix.baize.service.manage.ConnectExecuteService;
import com.mellanix.baize.service.manage.DataSourceService;
import com.mellanix.baize.service.manage.DirService;
import com.mellanix.baize.service.manage.FileService;
import com.mellanix.baize.service.manage.QueryService;
import com.mellanix.baize.service.manage.TaskService;
import com.mellanix.baize.service.manage.ToolService;
import com.mellanix.baize.service.manage.UserAccessRecordService;
import com.mellanix.baize.service.manage.dto.ExportTaskDTO;
import com.mellanix.baize.service.manage.dto.FileExportRequest;
import com.google.common.base.Stopwatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class MessageEndpoint implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(MessageEndpoint.class);

    @Resource
    private SystemManager systemManager;
    @Resource
    private CommonService commonService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private ConnectExecuteService connectExecuteService;
    @Resource
    private QueryService queryService;
    @Resource
    private UserAccessRecordService userAccessRecordService;
    @Resource
    private ToolService toolService;
    @Resource
    private DirService dirService;
    @Resource
    private TaskService taskService;
    @Resource
    private ResourceFileService resourceFileService;
    @Resource
    private FileService fileService;

    /**
     * Handler registry keyed by request name. A handler's return value becomes the response data,
     * and returning null is allowed. A second put with the same key would silently replace the
     * first, so every registered name must be unique.
     */
    public Map<String, Function<NRequest, Object>> functions = new HashMap<>();

    /**
     * Copies id and request name from the message onto the response so the caller can match
     * replies to requests. On success only data is set, so the code stays at whatever NResponse
     * defaults to.
     */
    public NResponse handleMessage(NRequest message) {
        NResponse response = new NResponse();
        response.setId(message.getId());
        response.setRequest(message.getRequest());
        Stopwatch stopwatch = Stopwatch.createStarted();
        Function<NRequest, Object> func = functions.get(message.getRequest());
        // An unknown request name gives code 500 with a message carrying the name; no handler runs
        // and no timing is logged.
        if (Objects.isNull(func)) {
            response.setCode(500);
            response.setMsg("不支持的Request:" + message.getRequest());
        } else {
            try {
                response.setData(func.apply(message));
            } catch (ServiceException e) {
                log.error("Request handler error:", e);
                response.setCode(e.getCode());
                response.setMsg(ExceptionUtils.getEssentialMessage(e));
            } catch (Throwable e) {
                log.error("Request handler error:", e);
                response.setCode(500);
                response.setMsg("Error：" + e);
            } finally {
                // The elapsed time is read before stop(), and the finally block logs it even when
                // the handler threw.
                log.info("Request ({}) {} ,cost {}", message.getId(), message.getRequest(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                stopwatch.stop();
            }
        }
        return response;
    }


    /**
     * Registers every request name once at startup. The top-level handlers come first, then the
     * appendX helpers add their own groups. Registration order only matters if two groups reuse a
     * key.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Ignores the request body entirely.
        functions.put("version", (request) -> systemManager.getProductVersion());
        // setting
        functions.put("setting", (request) -> commonService.get(SessionContext.getUser().getId()));
        // Read-modify-write of the caller's settings: the stored Setting is loaded, the body
        // fields are merged into it via parseJson, and the whole object is saved. Fields the body
        // omits are handled by parseJson, not here.
        functions.put("setting/save", (request) -> {
            Setting saveSetting = commonService.get(SessionContext.getUser().getId());
            // JSONObject.toJSON turns a Map or bean body into a JSONObject. The cast fails for a
            // scalar or array body, and handleMessage then answers 500.
            saveSetting.parseJson((JSONObject) JSONObject.toJSON(request.getBody()));
            commonService.save(saveSetting);
            return true;
        });
        // Reads one cache entry by the body's "key" string. A missing key is passed on as null.
        functions.put("cache", (request) -> {
            JSONObject data = (JSONObject) JSONObject.toJSON(request.getBody());
            return commonService.getCache(data.getString("key"));
        });
        // Stores the body's "key" and "value" strings and always answers true once putCache
        // returns.
        functions.put("cache/save", (request) -> {
            JSONObject data = (JSONObject) JSONObject.toJSON(request.getBody());
            commonService.putCache(data.getString("key"), data.getString("value"));
            return true;
        });
        // task
        functions.put("task/list", (request) -> taskService.getAllTaskStatus());
        // The id must be present; AssertUtils rejects a missing id before the task service is
        // called.
        functions.put("task/get", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            String id = body.getString("id");
            AssertUtils.notNull(id, "id is null");
            return taskService.getTaskStatusById(id);
        });
        // Cancels by id and answers true. Failures come only from the assert or an exception
        // thrown by cancelTask.
        functions.put("task/cancel", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            String id = body.getString("id");
            AssertUtils.notNull(id, "id is null");
            taskService.cancelTask(id);
            return true;
        });

        // The whole body is mapped onto FileExportRequest, so its field names must match that
        // class.
        functions.put("file/export", (request) -> {
            JSONObject data = (JSONObject) JSONObject.toJSON(request.getBody());
            return fileService.exportToFile(data.toJavaObject(FileExportRequest.class));
        });
        // Adds the remaining handler groups. Each group uses its own name prefix, so the order of
        // these calls does not change the result.
        appendDatasourceEndpoint();
        appendExecuteEndpoint();
        appendQueryEndpoint();
        appendUIActionComponentEndpoint();
        appendDriverEndpoint();
        appendUserAccessEndpoint();
        appendToolEndpoint();

    }

    /**
     * Hashes the body's "value" string through toolService.
     */
    private void appendToolEndpoint() {
        functions.put("tool/md5", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return toolService.md5(body.getString("value"));
        });
    }

    /**
     * Pages the caller's own latest access records. The whole body is read as the PageCondition,
     * and the user id comes from the session.
     */
    private void appendUserAccessEndpoint() {
        functions.put("userAccess/list", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            PageCondition page = body.toJavaObject(PageCondition.class);
            return userAccessRecordService.listUserLatestAccessRecord(page, SessionContext.getUser().getId());
        });
        // The record comes from the body, but userId is always overwritten with the session user
        // before saving.
        functions.put("userAccess", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            UserAccessRecord accessRecord = body.toJavaObject(UserAccessRecord.class);
            accessRecord.setUserId(SessionContext.getUser().getId());
            userAccessRecordService.addUserAccessRecord(accessRecord);
            return true;
        });
    }

    /**
     * The driver endpoints work in sequence: list files by driverName, start a download from a
     * DownloadUrl, then poll progress or cancel using the "id" key.
     */
    private void appendDriverEndpoint() {
        functions.put("driver", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            String driverName = body.getString("driverName");
            return resourceFileService.listDriverFile(driverName);
        });
        functions.put("driver/download", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return resourceFileService.downloadDriverFile(body.toJavaObject(DownloadUrl.class));
        });
        // Only the "id" field is read. Its value is whatever the download service uses to identify
        // a download; nothing here assigns it.
        functions.put("driver/progress", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return resourceFileService.getProgressInfo(body.getString("id"));
        });
        functions.put("driver/cancel", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            resourceFileService.cancelDownload(body.getString("id"));
            return true;
        });

    }

    ///////////////////////////////////////////////////////////////////////////
    // datasource
    ///////////////////////////////////////////////////////////////////////////
    private void appendDatasourceEndpoint() {
        // body.getLong returns null when "id" is absent, and that null is passed straight to
        // getById.
        functions.put("dataSource", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long dataSourceId = body.getLong("id");
            return dataSourceService.getById(dataSourceId);
        });
        // The body is mapped onto DataSourceQuery, and userId is then forced to the session user,
        // so any userId in the body is discarded.
        functions.put("dataSource/list", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            DataSourceQuery query = body.toJavaObject(DataSourceQuery.class);
            query.setUserId(SessionContext.getUser().getId());
            return dataSourceService.list(query);
        });
        // Same user-scoping as dataSource/list, but the result is built by getTree instead of
        // list.
        functions.put("dataSource/tree", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            DataSourceQuery query = body.toJavaObject(DataSourceQuery.class);
            query.setUserId(SessionContext.getUser().getId());
            return dataSourceService.getTree(query);
        });
        // Ignores the request body.
        functions.put("dataSource/type", (request) -> {
            return dataSourceService.listSourceType();
        });
        functions.put("dataSource/component", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.getConfComponent(body.getString("sourceType"));
        });
        functions.put("dataSource/promptDocs", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.getPromptDocs(body.getString("lang"));
        });

        // Returns the stored connection settings for one data source id, which is separate from
        // the DataSource entity returned by "dataSource".
        functions.put("dataSource/connection", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long dataSourceId = body.getLong("id");
            return dataSourceService.getConnectionConfig(dataSourceId);
        });
        // Tests a connection from the sourceType string and a raw "connection" JSON object.
        // Nothing is read by id here.
        functions.put("dataSource/testConnection", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.testDataSourceConnection(body.getString("sourceType"), body.getJSONObject("connection"));
        });
        // Expects the body shaped as {"datasource": {...}, "connection": {...}}. If "datasource"
        // is absent, getObject yields null, setUserId throws, and the caller gets 500.
        functions.put("dataSource/save", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            UserPrincipal user = SessionContext.getUser();
            DataSource datasource = body.getObject("datasource", DataSource.class);
            datasource.setUserId(user.getId());
            return dataSourceService.save(datasource, body.getJSONObject("connection"));
        });
        functions.put("dataSource/delete", (request) -> {
            // Deletes by id and returns whatever the service reports.
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.delete(body.getLong("id"));
        });
        functions.put("dataSource/update", (request) -> {
            // Unlike save, the whole body is the DataSource and no user id is set here.
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.update(body.toJavaObject(DataSource.class));
        });

        // 连接
        functions.put("dataSource/connectDatasource", (request) -> {
            // Opens the data source given by "id"; dataSource/closeConnection is its counterpart.
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.connectDatasource(body.getLong("id"));
        });
        // catalog
        functions.put("dataSource/catalog", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            // Takes the data source id plus a CatalogNode under "catalog", which names the node
            // whose catalog is requested.
            return dataSourceService.getDatabaseCatalog(body.getLong("id"), body.getObject("catalog", CatalogNode.class));
        });
        functions.put("dataSource/getDatabaseTree", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.getDatabaseTree(body.getLong("id"));
        });
        functions.put("dataSource/closeConnection", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return dataSourceService.closeDatasource(body.getLong("id"));
        });
        functions.put("dataSource/resource", (request) -> {
            // The body is not parsed as JSON; String.valueOf turns it into the lookup key, so a
            // null body becomes the text "null".
            return dataSourceService.getPluginResource(String.valueOf(request.getBody()));
        });
        // dirs
        functions.put("dataSource/saveDir", (request) -> {
            // Saves into the "datasourceTree" directory set of the current user. The returned node
            // is the same object handed to saveDir, so any change saveDir makes to it reaches the
            // caller.
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            CatalogNode catalogNode = body.toJavaObject(CatalogNode.class);
            dirService.saveDir(SessionContext.getUser().getId(), "datasourceTree", catalogNode);
            return catalogNode;
        });
        functions.put("dataSource/updateDatasourceDir", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            DataSource ds = body.toJavaObject(DataSource.class);
            // Only id, dirId and sortNo of the mapped DataSource are used. The mapped object is
            // echoed back unchanged.
            dataSourceService.updateDatasourceDir(ds.getId(), ds.getDirId(), ds.getSortNo());
            return ds;
        });
        functions.put("dataSource/deleteDir", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            // Deletes a directory by its string id within the caller's tree. The response data is
            // null.
            dataSourceService.deleteDatasourceDir(SessionContext.getUser().getId(), body.getString("id"));
            return null;
        });
        // Wraps the "node" and "event" fields into an ActionEvent and hands it, together with the
        // data source id, to the service.
        functions.put("dataSource/actionEvent", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long datasourceId = body.getLong("datasourceId");
            CatalogNode node = body.getObject("node", CatalogNode.class);
            String event = body.getString("event");
            ActionEvent<CatalogNode> actionEvent = new ActionEvent<>();
            actionEvent.setEvent(event);
            actionEvent.setData(node);
            return dataSourceService.onDatasourceEvent(datasourceId, actionEvent);
        });
    }

    private void appendQueryEndpoint() {
        // Same flow as dataSource/saveDir, but filed under the "queryDir" set, which keeps query
        // folders apart from data source folders.
        functions.put("query/saveDir", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            CatalogNode catalogNode = body.toJavaObject(CatalogNode.class);
            dirService.saveDir(SessionContext.getUser().getId(), "queryDir", catalogNode);
            return catalogNode;
        });
        // Returns the same Query instance after saveQuery, so any value saveQuery sets on it is
        // visible in the response.
        functions.put("query/save", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Query query = body.toJavaObject(Query.class);
            queryService.saveQuery(query);
            return query;
        });
        // Moves a query using only id, dirId and sortNo from the mapped Query.
        functions.put("query/updateQueryDir", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Query query = body.toJavaObject(Query.class);
            queryService.updateQueryDir(query.getId(), query.getDirId(), query.getSortNo());
            return query;
        });
        functions.put("query/delete", (request) -> {
            // Deletes by "id" and answers true whether or not a row existed, unless the service
            // throws.
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long id = body.getLong("id");
            queryService.deleteQuery(id);
            return true;
        });
        functions.put("query/getById", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long id = body.getLong("id");
            return queryService.getQueryById(id);
        });

        // Reads "queryId" and a nested "page" object; by contrast, userAccess/list reads the whole
        // body as the page.
        functions.put("query/pageHistory", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long id = body.getLong("queryId");
            PageCondition page = body.getObject("page", PageCondition.class);
            return queryService.pageQueryHistory(id, page);
        });
        // Here "id" is a history entry's id, not a query id.
        functions.put("query/history", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long id = body.getLong("id");
            return queryService.getQueryHistoryById(id);
        });
        // Reads "queryId" and returns the caller's latest 100 log entries for that query.
        functions.put("query/log", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            Long id = body.getLong("queryId");
            return queryService.listLast100QueryLog(SessionContext.getUser().getId(), id);
        });
        functions.put("query/deleteDir", (request) -> {
            // Mirrors dataSource/deleteDir for the query tree and also returns null.
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            queryService.deleteQueryDir(SessionContext.getUser().getId(), body.getString("id"));
            return null;
        });
        // Ignores the body; the query filter carries only the session user's id.
        functions.put("query/tree", (request) -> {
            QueryQuery query = new QueryQuery();
            query.setUserId(SessionContext.getUser().getId());
            return queryService.getTree(query);
        });
        functions.put("query/listByDir", (request) -> {
            // Lists the caller's queries inside the folder given by "dirId".
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            return queryService.listByDir(SessionContext.getUser().getId(), body.getString("dirId"));
        });

    }

    private void appendExecuteEndpoint() {
        // Reads a nested "session" and "datasourceId". Unlike most execute handlers, it neither
        // asserts the session nor binds it to ConnectionSessionContext.
        functions.put("execute/prepareSession", (request) -> {
            JSONObject sessionConfig = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = sessionConfig.getObject("session", ConnectionSession.class);
            Long datasourceId = sessionConfig.getLong("datasourceId");
            return connectExecuteService.createSession(datasourceId, session);
        });
        // Same body shape as prepareSession, and likewise no context binding.
        functions.put("execute/languageConfig", (request) -> {
            JSONObject sessionConfig = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = sessionConfig.getObject("session", ConnectionSession.class);
            Long datasourceId = sessionConfig.getLong("datasourceId");
            return connectExecuteService.getLanguageConfig(datasourceId, session);
        });
        // Shows the pattern shared by the execute handlers that bind a session: bind it, call the
        // service, and remove it in finally so the binding is cleared even when the service
        // throws.
        functions.put("execute/releaseSession", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            // The null check runs before setSession, so a missing session fails without anything
            // being bound.
            AssertUtils.notNull(session, "session is null");
            ConnectionSessionContext.setSession(session);
            try {
                connectExecuteService.releaseSession(session, body.getLong("datasourceId"));
                return null;
            } finally {
                ConnectionSessionContext.remove();
            }
        });
        functions.put("execute/nextData", (request) -> {
            // Reads a "dataId" that identifies which pending result set to continue fetching,
            // within the bound session.
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            String dataId = body.getString("dataId");
            AssertUtils.notNull(session, "session is null");
            ConnectionSessionContext.setSession(session);
            try {
                return connectExecuteService.fetchNextResultData(session, dataId);
            } finally {
                ConnectionSessionContext.remove();
            }
        });
        // Runs "content" against "datasourceId" in the bound session. When "queryId" is present,
        // the result is also logged against that saved query.
        functions.put("execute", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            AssertUtils.notNull(session, "session is null");
            ConnectionSessionContext.setSession(session);
            try {
                ExecuteResult executeResult = connectExecuteService.execute(session, body.getLong("datasourceId"), body.getString("content"));
                Long queryId = body.getLong("queryId");
                // The log is written inside the try, while the session is still bound. If execute
                // throws, no log is saved.
                if (Objects.nonNull(queryId)) {
                    queryService.saveQueryLog(queryId, executeResult);
                }
                return executeResult;
            } finally {
                ConnectionSessionContext.remove();
            }
        });
        // Unlike "execute", this handler also requires datasourceId and never writes a query log.
        functions.put("execute/batch", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            Long datasourceId = body.getLong("datasourceId");
            AssertUtils.notNull(session, "session is null");
            AssertUtils.notNull(datasourceId, "datasourceId is null");
            ConnectionSessionContext.setSession(session);
            try {
                return connectExecuteService.executeBatch(session, datasourceId, body.getString("content"));
            } finally {
                ConnectionSessionContext.remove();
            }
        });
        // Builds the table query SQL from a "tableQuery" object, within the bound session.
        functions.put("execute/createQueryTableSql", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            AssertUtils.notNull(session, "session is null");
            ConnectionSessionContext.setSession(session);
            try {
                return connectExecuteService.createQueryTableSql(session, body.getLong("datasourceId"), body.getObject("tableQuery", TableDataQuery.class));
            } finally {
                ConnectionSessionContext.remove();
            }
        });
        // Formatting options arrive under "options"; a missing key passes null on to the service.
        functions.put("execute/formatContent", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            AssertUtils.notNull(session, "session is null");
            ConnectionSessionContext.setSession(session);
            try {
                return connectExecuteService.formatContent(session, body.getLong("datasourceId"), body.getString("content"), body.getObject("options", FormatOption.class));
            } finally {
                ConnectionSessionContext.remove();
            }
        });
        // Splits "content" into executable paragraphs without running them.
        functions.put("execute/splitExecutableParagraph", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            AssertUtils.notNull(session, "session is null");
            ConnectionSessionContext.setSession(session);
            try {
                return connectExecuteService.splitExecutableParagraph(session, body.getLong("datasourceId"), body.getString("content"));
            } finally {
                ConnectionSessionContext.remove();
            }
        });
        // Neither asserts nor binds the session; both "session" and "exportTask" go straight to
        // the service.
        functions.put("execute/submitRdsExportTask", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            ConnectionSession session = body.getObject("session", ConnectionSession.class);
            ExportTaskDTO exportTask = body.getObject("exportTask", ExportTaskDTO.class);
            return connectExecuteService.submitRdsExportTask(session, exportTask);
        });
        functions.put("execute/getRdsExportTask", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            // getObject with String.class reads "id" as a string; an absent id is then rejected by
            // the assert.
            String id = body.getObject("id", String.class);
            AssertUtils.notNull(id, "id is null");
            return connectExecuteService.getRdsExportTask(id);
        });
        // Cancels through taskService, exactly like task/cancel, and only the body key lookup
        // differs.
        functions.put("execute/cancelRdsExportTask", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            String id = body.getObject("id", String.class);
            AssertUtils.notNull(id, "id is null");
            taskService.cancelTask(id);
            return true;
        });

    }

    /**
     * Calls one method of a UI component by name. The component is resolved from "componentName",
     * and "method" plus "param" are passed through unchanged.
     */
    private void appendUIActionComponentEndpoint() {
        functions.put("actionComponent", (request) -> {
            JSONObject body = (JSONObject) JSONObject.toJSON(request.getBody());
            String componentName = body.getString("componentName");
            Long datasourceId = body.getLong("datasourceId");
            String method = body.getString("method");
            JSONObject param = body.getJSONObject("param");
            // UITemplate.valueOf resolves the name as written. A name it cannot resolve throws,
            // and handleMessage reports the failure as 500.
            UITemplate uiTemplate = UITemplate.valueOf(componentName);
            // The call is logged before invocation, so a failing call still leaves its component
            // and method name in the log.
            log.info("actionComponent: {}, method: {}", componentName, method);
            return connectExecuteService.invokeActionComponentMethod(datasourceId, uiTemplate, method, param);
        });
    }
}
