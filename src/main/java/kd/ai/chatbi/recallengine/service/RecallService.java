/*
 * Maintains keyword recall indexes. Each index owns a database table of keyword rows, one
 * knowledge entry per type that tracks vector sync status, and a collection in a vector store.
 * Writes go through write, which inserts, updates or deletes rows, clears the in-memory keyword
 * cache and then starts saveVector on a worker thread to embed status-0 rows in pages of ten.
 * Searches run text matching over an n-gram split of the query against a per-process row cache and
 * an inverted character index, can run a vector similarity search in parallel, and then merge and
 * dedupe the results. A shared cache flag, vector_ing, keyed by knowledge id, marks a running sync
 * and is removed to cancel it, while a distributed lock allows one sync per knowledge entry.
 */
package kd.ai.chatbi.recallengine.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.seed.service.SeedService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.recallengine.common.constant.RecallConstant;
import kd.ai.chatbi.recallengine.common.entity.IndexedItem;
import kd.ai.chatbi.recallengine.common.entity.Knowledge;
import kd.ai.chatbi.recallengine.common.entity.MatchResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallSearchDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallWriteDTO;
import kd.ai.chatbi.recallengine.common.entity.SystemConfig;
import kd.ai.chatbi.recallengine.common.entity.TokenDTO;
import kd.ai.chatbi.recallengine.common.enums.OprationTypeEnum;
import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.ai.chatbi.recallengine.common.utils.NGram;
import kd.ai.chatbi.recallengine.common.utils.RecallExceptionUtil;
import kd.ai.chatbi.recallengine.common.utils.RecallResourceLoader;
import kd.ai.chatbi.recallengine.common.utils.RecallThreadUtils;
import kd.ai.chatbi.recallengine.common.utils.SQLUtil;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.vdb.RecallVDBVectorStoreFactory;
import kd.ai.chatbi.recallengine.vector.vdb.VDBVectorStoreService;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class RecallService {

    private Log log = LogFactory.getLog(RecallService.class);

    /**
     * Per-process cache of each table's rows, keyed by table name and then by type, with each
     * type's rows sorted longest keyword first. queryTableData also adds an ALIAS entry listing
     * every row that has a non-empty alias. An entry is used only while this process's RANDOM_STR
     * marker is still in the shared cache for that table.
     */
    private static final Map<String, Map<String, List<Map<String, Object>>>> CACHE_TABLE_DATA = new ConcurrentHashMap<>();
    /**
     * Per-process inverted index keyed by table name plus _INVERTEDINDEX, then by type, then by
     * upper-cased character, listing the rows whose keyword holds that character. Item positions
     * point into the matching type list in CACHE_TABLE_DATA, so both are built together from the
     * same map and must stay in step.
     */
    private static final Map<String, Map<String, Map<String, List<IndexedItem>>>> CACHE_TABLE_INDEX_DATA = new ConcurrentHashMap<>();

    /**
     * Column list of the knowledge table. queryKnowledge uses it as the SELECT list and also as
     * the keys handed to SQLUtil.queryData, so a column added here is read back under the same
     * name.
     */
    private static List<String> KN_FIELDS = Arrays.asList("fid", "fknowledge", "fstatus", "ftype", "fsourcetype", "fsign", "ffieldcode", "fcreatetime", "fmodifytime", "fsynctime", "fmessage", "fbusinessid");

    /**
     * Random marker for this class load. queryTableData appends it to the shared cache entry of
     * each table it loads, and clearCache deletes that entry, so any process whose marker is gone
     * reloads the table from the database.
     */
    private static final String RANDOM_STR = UUID.randomUUID().toString().replace("-", "");

    /**
     * <pre>
     * <b>删除索引.</b>
     * </pre>
     * @param indexName
     */
    public void deleteAll(String indexName) {

        // A blank name is a silent no-op, while a name with no index row throws.
        if (StringUtils.isEmpty(indexName)) {
            return;
        }
        Map<String, Object> indexInfo = queryIndexInfoById(indexName);
        if (null == indexInfo) {
            log.error("RecallService.deleteAll 索引不存在，indexName:{}", indexName);
            throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.SERVICE_ERROR, "索引不存在"));
        }

        // Status 0 is pending or syncing and 2 is failed. Removing vector_ing for those entries
        // makes any running batchVectorChunk stop at its next chunk before the collection and
        // table are dropped.
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("fstatus", "0,2");
        filter.put("fsign", String.valueOf(indexInfo.get("id")));
        List<Knowledge> knowledges = queryKnowledge(filter);
        if (CollectionUtils.isNotEmpty(knowledges)) {

            for (Knowledge knowledge : knowledges) {
                CacheUtils.remove("vector_ing", String.valueOf(knowledge.getId()));
            }
        }
        // Passing null selects the whole-index branch of deleteRecallData: it drops the vector
        // collection, then the table or its rows, then the knowledge entries and the index row.
        deleteRecallData(indexInfo, null);
    }

    /**
     * <pre>
     * <b>写入数据.</b>
     * </pre>
     * @param indexName
     * @param recallWrites
     * @return
     */
    public boolean write(String indexName, List<RecallWriteDTO> recallWrites) {

        // An empty list returns false before the name is checked. An unknown operation type throws
        // and leaves the earlier items of the list already applied.
        if (CollectionUtils.isEmpty(recallWrites)) {
            return false;
        }
        log.info("RecallService.write 召回引擎写入数据开始");
        if (StringUtils.isEmpty(indexName)) {
            log.error("RecallService.write 索引名称为空，跳过，recallaWrites:{}", JSONObject.toJSONString(recallWrites));
            return false;
        }
        for (RecallWriteDTO recallWrite : recallWrites) {
            OprationTypeEnum oprationType = OprationTypeEnum.getOprationType(recallWrite.getOperationType());
            if (null == oprationType) {
                throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.PARA_ERROR, "操作类型不存在"));
            }

            // The index is looked up again for each item, so an INIT earlier in the same list that
            // created the index is seen by later APPEND or UPDATE items.
            Map<String, Object> indexInfo = queryIndexInfoById(indexName);

            log.info("RecallService.write 召回引擎写入数据，操作类型:{}", recallWrite.getOperationType());
            switch (oprationType) {
                // INIT first removes the rows and vectors of this type and then writes the new
                // values. When the index does not exist yet, deleteRecallData returns at once and
                // writeRecallData creates the index row, the knowledge entry and the table.
                case INIT:
                    deleteRecallData(indexInfo, recallWrite);
                    writeRecallData(indexInfo, indexName, recallWrite);
                    break;
                // DELETE removes only this item's type, limited to getIds when they are given, and
                // does nothing if the index is missing.
                case DELETE:
                    deleteRecallData(indexInfo, recallWrite);
                    break;
                // APPEND and UPDATE are skipped without error when the index is missing.
                case APPEND:
                    // 判断索引是否存在
                    if (null != indexInfo) {
                        writeRecallData(indexInfo, indexName, recallWrite);
                    }
                    break;
                case UPDATE:
                    // 判断索引是否存在
                    if (null != indexInfo) {
                        updateRecallData(indexInfo, recallWrite);
                    }
                    break;
                default:
                    break;
            }
        }
        log.info("RecallService.write 召回引擎写入数据完成");
        // true means every item was dispatched. Vector sync runs afterwards on worker threads, so
        // its outcome shows only through queryVectorStatus.
        return true;
    }

    /**
     * <pre>
     * <b>查询使用向量化情景.</b>
     * </pre>
     * @param scene
     * @param indexId
     */
    public synchronized void setCbbSceneSessionId(String scene, String indexId) {

        // CHATBI_EMB keys are per index, for example CHATBI_EMB_42, while CHATBI_EMBN and any
        // other scene use one key shared by all indexes.
        String key = scene;
        if ("CHATBI_EMB".equals(scene)) {
            key = scene + "_" + indexId;
        }
        String sessionId = CacheUtils.get("maas_scene_key", key);
        // A session id is fetched only when none is cached, and an existing one is kept until its
        // timeout: 23 hours for most scenes and 7 hours for CHATBI_EMBN. The method is
        // synchronized so two writers in this process do not both fetch one.
        if (StringUtils.isEmpty(sessionId)) {

            int timeout = 23 * 60 * 60;
            if ("CHATBI_EMBN".equals(scene)) {
                timeout = 7 * 60 * 60;
            }
            sessionId = new SeedService().getSessionId();
            CacheUtils.set("maas_scene_key", key, sessionId, timeout);
        }
    }

    /**
     * <pre>
     * <b>召回引擎召回数据.</b>
     * </pre>
     * @param recallSearch
     * @return
     */
    public RecallResultDTO search(RecallSearchDTO recallSearch) {
        // A blank name or content, or an unknown index, returns null rather than an empty result.
        if (StringUtils.isEmpty(recallSearch.getIndexName())) {
            return null;
        }
        if (StringUtils.isEmpty(recallSearch.getContent())) {
            return null;
        }
        Map<String, Object> indexInfo = queryIndexInfoById(recallSearch.getIndexName());
        if (null == indexInfo) {
            log.error("RecallService.search 索引为空，indexName:{}", recallSearch.getIndexName());
            return null;
        }
        RecallResultDTO result = new RecallResultDTO();
        result.setIndexName(recallSearch.getIndexName());
        // The version comes from the newest index row, which is the same row whose table and
        // collection are searched.
        result.setVersion((Integer) indexInfo.get("version"));
        // Any exception inside, including one rethrown by the similarity future, is logged and the
        // method returns null, discarding partial results.
        try {
            long start = System.currentTimeMillis();
            // 是否开启相似度匹配关闭配置, 默认不关闭
            boolean similarityClose = Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_recall_similarity_close", "false"));

            // 是否开启相似度匹配， 默认开启
            if (!similarityClose && recallSearch.isSimilarityMatch()) {

                // 当前父线程调用链追踪信息
                String traceId = RequestContext.get().getTraceId();
                // Similarity search is started on a worker thread first so that text matching runs
                // on this thread meanwhile. The trace id is read on the request thread and
                // captured by the task for its log line.
                Future<List<MatchResultDTO>> similarityMatchFuture = RecallThreadUtils.sumbit(() -> {
                    log.info("RecallService.search 相似度异步匹配，mainTraceId:{}", traceId);
                    return similarityMatch(recallSearch, indexInfo);
                });
                // Stays null when exact matching is off; processResult accepts null and then
                // merges no text matches.
                List<MatchResultDTO> textMatch = null;
                if (recallSearch.isExactMatch()) {
                    // 全文匹配
                    Map<String, List<MatchResultDTO>> textMatchMap = textMatch(recallSearch.getContent(), indexInfo, recallSearch.getTypes(), recallSearch.getTokens());
                    result.setExactMatch(textMatchMap.getOrDefault("exactMatch", new ArrayList<>()));
                    textMatch = textMatchMap.get("textMatch");
                }
                // get blocks until the vector search ends. similarityMatch returns null on its own
                // errors, and processResult treats that as no similarity matches.
                result.setSimilarityMatch(similarityMatchFuture.get());
                // Exact hits stay as they are. processResult rebuilds similarityMatch from the
                // vector hits not already exact, plus the fuzzy text hits not already among them.
                processResult(result, textMatch);
            } else {

                // Without similarity search, the fuzzy text hits are reported as similarityMatch
                // directly. When exact matching is also off, the result carries only the index
                // name and version.
                if (recallSearch.isExactMatch()) {
                    // 全文匹配
                    Map<String, List<MatchResultDTO>> textMatchMap = textMatch(recallSearch.getContent(), indexInfo, recallSearch.getTypes(), recallSearch.getTokens());
                    result.setExactMatch(textMatchMap.getOrDefault("exactMatch", new ArrayList<>()));
                    result.setSimilarityMatch(textMatchMap.getOrDefault("textMatch", new ArrayList<>()));
                }
            }

            long end = System.currentTimeMillis();
            log.info("RecallService.search 匹配完成，耗时:{}ms", (end - start));
            return result;
        } catch (Exception e) {
            log.error("RecallService.search 召回异常，indexName:{}", recallSearch.getIndexName(), e);
        }
        return null;
    }

    /**
     * <pre>
     * <b>查询向量化状态.</b>
     * </pre>
     * @param indexName
     */
    public String queryVectorStatus(String indexName) {
        return queryVectorStatus(indexName, null);
    }

    /**
     * Without a type, the answer covers every entry of the index: 1 when no entry is at status 0,
     * so all are finished, failed or stopped, else 0. An unknown index gives null.
     */
    public String queryVectorStatus(String indexName, String type) {
        Map<String, Object> indexInfo = queryIndexInfoById(indexName);
        if (null == indexInfo) {
            log.error("RecallService.queryVectorStatus 索引为空，indexName:{}", indexName);
            return null;
        }
        String indexId = String.valueOf(indexInfo.get("id"));
        if (StringUtils.isEmpty(type)) {
            LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
            filter.put("fsign", indexId);
            filter.put("fstatus", "0");
            List<Knowledge> result = queryKnowledge(filter);
            return CollectionUtils.isEmpty(result) ? "1" : "0";
        } else {
            LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
            filter.put("ftype", type);
            filter.put("fsign", indexId);
            List<Knowledge> result = queryKnowledge(filter);
            // Returns the status of the first entry of that type as text, or null if the type has
            // no entry. batchVectorChunk writes 1 for done (0 while rows written during the sync
            // wait), 2 for failed and 3 for stopped by the user; resetKnowledgeStatus writes 0.
            return CollectionUtils.isEmpty(result) ? null : String.valueOf(result.get(0).getStatus());
        }
    }

    /**
     * Picks the newest version row for the name with TOP 1 ordered by fversion descending. It
     * returns a map with id, indexName, version, tableName, vectorIndex and config, or null when
     * no row matches.
     */
    private Map<String, Object> queryIndexInfoById(String indexName) {
        String sql = "select top 1 fid,findexname,fversion,ftablename,fvectorindex,fconfig from t_cbi_recall_index where findexname = ? order by fversion desc";
        List<Object> param = Collections.singletonList(indexName);

        return DB.query(RecallConstant.DB_ROUTE, sql, param.toArray(), rs -> {
            if (rs.next()) {
                Map<String, Object> result = new HashMap<>(2);
                result.put("id", rs.getLong("fid"));
                result.put("indexName", rs.getString("findexname"));
                result.put("version", rs.getInt("fversion"));
                result.put("tableName", rs.getString("ftablename"));
                result.put("vectorIndex", rs.getString("fvectorindex"));
                result.put("config", rs.getString("fconfig"));
                return result;
            }
            return null;
        });
    }

    /**
     * Same lookup by primary key, but the map carries no config entry, so callers that need the
     * index config must use the name-based lookup.
     */
    public Map<String, Object> queryIndexInfoById(long id) {
        String sql = "select top 1 fid,findexname,fversion,ftablename,fvectorindex from t_cbi_recall_index where fid = ? order by fversion desc";
        List<Object> param = Collections.singletonList(id);

        return DB.query(RecallConstant.DB_ROUTE, sql, param.toArray(), rs -> {
            if (rs.next()) {
                Map<String, Object> result = new HashMap<>(2);
                result.put("id", rs.getLong("fid"));
                result.put("indexName", rs.getString("findexname"));
                result.put("version", rs.getInt("fversion"));
                result.put("tableName", rs.getString("ftablename"));
                result.put("vectorIndex", rs.getString("fvectorindex"));
                return result;
            }
            return null;
        });
    }

    /**
     * Removes the data of one write item, or the whole index when recallWrite is null. A missing
     * index is a no-op.
     */
    private void deleteRecallData(Map<String, Object> indexInfo, RecallWriteDTO recallWrite) {
        if (null == indexInfo) {
            return;
        }
        // These unboxing casts hold because queryIndexInfoById put these values as Long, String
        // and Integer.
        long id = (long) indexInfo.get("id");
        String tableName = (String) indexInfo.get("tableName");
        int version = (int) indexInfo.get("version");

        // With recallWrite null the type is null, so getKnowledgeOne returns null and the
        // whole-index path skips the cancel-and-wait step.
        Knowledge knowledge = getKnowledgeOne(String.valueOf(id), Optional.ofNullable(recallWrite).map(RecallWriteDTO::getType).orElse(null));
        if (null != knowledge) {
            // 中止正在进行的向量同步，并等待其结束
            CacheUtils.remove("vector_ing", String.valueOf(knowledge.getId()));

            // Polls up to four times, sleeping 500 ms after each check while the entry is still at
            // status 0, so it waits at most about two seconds. A stopped sync writes status 3 and
            // ends the wait early; an entry that is merely pending, with no sync running, uses up
            // the full wait.
            for (int i = 0; i <= 3; i++) {
                knowledge = getKnowledgeOne(String.valueOf(id), recallWrite.getType());
                if (null == knowledge || 0 != knowledge.getStatus()) {
                    break;
                }
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // Vector store errors are logged and swallowed, so the table rows and metadata are still
        // deleted.
        try {
            if (null == recallWrite) {
                // The collection name is rebuilt from the id and version rather than read from
                // vectorIndex; writeRecallData builds vectorIndex with the same format.
                String entityId = String.format(RecallConstant.CBI_AGENT_VECTOR, id, version);
                RecallVDBVectorStoreFactory.create(getEmbeddingModel()).dropCollection(entityId);
                log.info("RecallService.deleteRecallData 删除向量索引成功，indexName:{}，entityId:{}", indexInfo.get("indexName"), entityId);
            } else if (null != knowledge) {
                long count = 0L;
                String entityId = String.format(RecallConstant.CBI_AGENT_VECTOR, id, version);
                // 按主键删除数据
                if (CollectionUtils.isNotEmpty(recallWrite.getIds())) {

                    // One placeholder per id: three ids give in (?,?,?) with params knowledgeId,
                    // id1, id2, id3.
                    String idPlaceholder = recallWrite.getIds().stream().map(i -> "?").collect(Collectors.joining(","));
                    String sql = String.format("select FID,FTYPE from %s where fknowledgeid = ? and fbusinessid in (%s) ", tableName, idPlaceholder);
                    List<Object> pArr = new ArrayList<>(8);
                    pArr.add(knowledge.getId());
                    pArr.addAll(recallWrite.getIds());
                    List<Map<String, Object>> result = SQLUtil.queryData(RecallConstant.CBI_DB_KEY, sql, Arrays.asList("FID", "FTYPE"), pArr.toArray());
                    if (CollectionUtils.isNotEmpty(result)) {

                        // Vector ids use the same TYPE_FID form that saveVector gives each chunk,
                        // so these are the vectors of the rows about to be deleted. This lookup
                        // must run before the row delete below.
                        List<String> ids = result.stream().map(r -> r.get("FTYPE") + "_" + r.get("FID")).collect(Collectors.toList());
                        RecallVDBVectorStoreFactory.create(getEmbeddingModel()).delete(entityId, ids);
                        count = ids.size();
                    }
                } else {
                    // Without ids, every vector carrying this knowledge id is removed through the
                    // store's filter.
                    count = RecallVDBVectorStoreFactory.create(getEmbeddingModel()).deleteByFilter(entityId, Collections.singletonList(knowledge.getId()));
                }
                log.info("RecallService.deleteRecallData 删除向量数据成功，knowledge:{}，delete count:{}", JSONObject.toJSONString(knowledge), count);
            }
        } catch (Exception e) {
            log.error("RecallService.deleteRecallData 删除向量数据失败，knowledge:{}", JSONObject.toJSONString(knowledge), e);
        }

        if (null == recallWrite) {
            // Only table names with one of these two prefixes are dropped or emptied. Any other
            // table is logged and left in place, yet the index and knowledge rows below are still
            // deleted.
            if (!tableName.startsWith("t_cbi_r") && !tableName.startsWith("t_cbi_a")) {
                log.error("RecallService.deleteRecallData 删除数据表失败，不符合表名规范:{}", tableName);
            } else {
                // 是否删除数据表
                String dropTable = ChatBiConfig.getConfigValue("cbi_recall_data_drop", "true");
                // cbi_recall_data_drop defaults to true. When it is false, the empty table is kept
                // and only its rows are removed.
                if (Boolean.parseBoolean(dropTable)) {
                    String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  drop table %s;", tableName, tableName);
                    DB.execute(RecallConstant.DB_ROUTE, dropTableSql);
                } else {
                    DB.execute(RecallConstant.DB_ROUTE, String.format("delete from %s", tableName));
                }
                log.info("RecallService.deleteRecallData 删除数据表成功:{}", tableName);
            }
        } else if (null != knowledge) {
            String sql;
            Object[] param;
            // 按主键删除数据
            if (CollectionUtils.isNotEmpty(recallWrite.getIds())) {
                String idPlaceholder = recallWrite.getIds().stream().map(i -> "?").collect(Collectors.joining(","));
                sql = String.format("delete from %s where fknowledgeid = ? and fbusinessid in (%s) ", tableName, idPlaceholder);
                List<Object> pArr = new ArrayList<>(8);
                pArr.add(knowledge.getId());
                pArr.addAll(recallWrite.getIds());
                param = pArr.toArray();
            } else {

                sql = String.format("delete from %s where fknowledgeid = ? ", tableName);
                param = Collections.singletonList(knowledge.getId()).toArray();
            }
            // Deletes only the rows of this knowledge entry, so other types sharing the table keep
            // theirs.
            SQLUtil.execute(sql, param);
            log.info("RecallService.deleteRecallData 删除数据表数据成功，tableName:{}，type:{}", tableName, recallWrite.getType());
        }

        // 清除内存缓存
        clearCache(tableName);

        // The metadata rows go last, after the vectors and the table, whether or not the vector
        // deletion succeeded.
        if (null == recallWrite) {
            // 删除映射表知识库数据和索引表数据
            SQLUtil.execute("delete from t_gai_cbi_knowledge where fsign = ?", Collections.singletonList(String.valueOf(id)).toArray());
            DB.execute(RecallConstant.DB_ROUTE, "DELETE FROM t_cbi_recall_index WHERE fid = ?", Collections.singletonList(id).toArray());
            log.info("RecallService.deleteRecallData 删除索引表&映射表成功");
        }
    }

    /**
     * Writes one item's values into the index table, creating the index, the knowledge entry and
     * the table when needed, then starts an asynchronous vector sync.
     */
    private void writeRecallData(Map<String, Object> indexInfo, String indexName, RecallWriteDTO recallaWrite) {
        // An item with no values does nothing, and no index or knowledge entry is created for it.
        if (null == recallaWrite || CollectionUtils.isEmpty(recallaWrite.getValue())) {
            return;
        }
        long indexId;
        Long knowledgeId;
        String vectorIndex;
        String tableName;
        // 判断索引是否存在
        if (null == indexInfo) {
            // 生成索引id
            indexId = ID.genLongId();
            // 生成映射表id
            knowledgeId = ID.genLongId();
            // A new index takes its version from VERSION_CONFIG, and that version is part of the
            // vector collection name; insertIndex stores the same JSON as the index config.
            JSONObject versionConfig = JSONObject.parseObject(RecallConstant.VERSION_CONFIG);
            Integer version = versionConfig.getInteger("version");

            vectorIndex = String.format(RecallConstant.CBI_AGENT_VECTOR, indexId, version);
            tableName = String.format(RecallConstant.CBI_TABLE_NAME, indexId);
            // 初始化索引表
            insertIndex(indexId, indexName, tableName, vectorIndex);
            // 初始化映射表
            insertKnowledge(indexId, knowledgeId, vectorIndex, recallaWrite.getType());
        } else {
            indexId = (long) indexInfo.get("id");
            vectorIndex = (String) indexInfo.get("vectorIndex");
            tableName = (String) indexInfo.get("tableName");
            Knowledge knowledge = getKnowledgeOne(String.valueOf(indexId), recallaWrite.getType());
            knowledgeId = Optional.ofNullable(knowledge).map(Knowledge::getId).orElse(null);
            // There is one knowledge entry per index and type. A new type gets a fresh entry,
            // while an existing one is reset to status 0 so it reads as pending while the new rows
            // sync.
            if (null == knowledge) {
                // 生成映射表id
                knowledgeId = ID.genLongId();
                // 初始化映射表
                insertKnowledge(indexId, knowledgeId, vectorIndex, recallaWrite.getType());
            } else {
                // 更新映射表状态
                resetKnowledgeStatus(indexId, knowledgeId);
            }
        }
        // Runs on every write, but the SQL creates the table only when it is absent, so an
        // existing table and its rows are untouched.
        createTable(tableName);

        this.saveData(tableName, indexId, knowledgeId, recallaWrite);
        // 清除内存缓存
        clearCache(tableName);

        // INIT refreshes the per-index CHATBI_EMB session, while appends and updates use the
        // shared CHATBI_EMBN session.
        if (recallaWrite.getOperationType().equals(OprationTypeEnum.INIT.name())) {
            setCbbSceneSessionId("CHATBI_EMB", String.valueOf(indexId));
        } else {
            setCbbSceneSessionId("CHATBI_EMBN", String.valueOf(indexId));
        }

        // Copied into an effectively final local so the lambda can capture it. The sync runs on a
        // worker thread, and this method returns before any vector is stored.
        Long finalKnowledgeId = knowledgeId;
        RecallThreadUtils.execute(() -> saveVector(String.valueOf(indexId), tableName, finalKnowledgeId, vectorIndex));
    }

    /**
     * <pre>
     * <b>增量更新更新数据.</b>
     * </pre>
     * @param recallaWrite
     */
    private void updateRecallData(Map<String, Object> indexInfo, RecallWriteDTO recallaWrite) {
        // Applies an UPDATE item: ids already in the table are rewritten in place and new ids are
        // appended, then one sync is started for the entry.
        if (null == recallaWrite || CollectionUtils.isEmpty(recallaWrite.getValue())) {
            return;
        }

        // The caller checks indexInfo for null first; a type with no knowledge entry is skipped
        // silently.
        long indexId = (long) indexInfo.get("id");
        String vectorIndex = (String) indexInfo.get("vectorIndex");
        String tableName = (String) indexInfo.get("tableName");
        Knowledge knowledge = getKnowledgeOne(String.valueOf(indexId), recallaWrite.getType());

        if (null == knowledge) {
            return;
        }

        // 判断是否正在同步
        String vectorIng = CacheUtils.get("vector_ing", String.valueOf(knowledge.getId()));
        // While a sync of this entry is running, the whole update is dropped rather than queued,
        // so the caller has to retry later.
        if ("1".equals(vectorIng)) {
            log.info("RecallService-updateRecallData 正在同步中，跳过增量同步");
            return;
        }

        // 检查ids是否存在
        List<String> ids = recallaWrite.getValue().stream().map(s -> s.getContent().stream().map(RecallWriteDTO.ContentDTO::getId).collect(Collectors.toList())).flatMap(Collection::stream).collect(Collectors.toList());
        List<String> exsitIds = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(ids)) {
            // 分页处理
            int pageSize = 1000;
            int page = (int) Math.ceil((double) ids.size() / pageSize);
            for (int i = 0; i < page; i++) {
                List<String> subIds = ids.subList(i * pageSize, Math.min((i + 1) * pageSize, ids.size()));
                exsitIds.addAll(queryExsit(tableName, knowledge.getId(), subIds));
            }
        }
        // Equal counts mean every id already exists, so the whole item is an update. Otherwise the
        // item is split into new contents, which are appended, and existing contents, which are
        // updated.
        if (ids.size() != exsitIds.size()) {

            // 新增数据
            List<RecallWriteDTO.ValueDTO> values = recallaWrite.getValue().stream().map(v -> {
                RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                List<RecallWriteDTO.ContentDTO> contents = v.getContent().stream().filter(content -> !exsitIds.contains(content.getId())).collect(Collectors.toList());

                if (CollectionUtils.isEmpty(contents)) {
                    return null;
                }

                value.setContent(contents);
                value.setValueType(v.getValueType());
                return value;
            }).filter(Objects::nonNull).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(values)) {
                RecallWriteDTO newAppendData = new RecallWriteDTO();
                newAppendData.setValue(values);
                newAppendData.setType(recallaWrite.getType());
                newAppendData.setOperationType(OprationTypeEnum.APPEND.name());

                // Goes through writeRecallData as an APPEND, which inserts the new rows and also
                // starts its own background sync. Two syncs can thus start for this entry; the
                // per-entry lock lets one run while the other waits up to three seconds.
                writeRecallData(indexInfo, tableName, newAppendData);
            }

            // 更新数据
            List<RecallWriteDTO.ValueDTO> updateValues = recallaWrite.getValue().stream().map(v -> {
                RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                List<RecallWriteDTO.ContentDTO> contents = v.getContent().stream().filter(content -> exsitIds.contains(content.getId())).collect(Collectors.toList());

                if (CollectionUtils.isEmpty(contents)) {
                    return null;
                }

                value.setContent(contents);
                value.setValueType(v.getValueType());
                return value;
            }).filter(Objects::nonNull).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(updateValues)) {
                RecallWriteDTO newUpdateData = new RecallWriteDTO();
                newUpdateData.setValue(updateValues);
                newUpdateData.setType(recallaWrite.getType());
                newUpdateData.setOperationType(OprationTypeEnum.UPDATE.name());

                // Existing rows are rewritten in place and set back to status 0, so the next sync
                // embeds them again.
                updateData(tableName, indexId, knowledge.getId(), newUpdateData);
            }
        } else {
            // 更新数据
            updateData(tableName, indexId, knowledge.getId(), recallaWrite);
        }

        // 清除内存缓存
        clearCache(tableName);

        // 更新向量
        setCbbSceneSessionId("CHATBI_EMBN", String.valueOf(indexId));
        // Both paths end with the cache cleared and a sync started for this entry's status-0 rows.
        RecallThreadUtils.execute(() -> saveVector(String.valueOf(indexId), tableName, knowledge.getId(), vectorIndex));
    }

    /**
     * Batch-inserts one row per content, skipping contents with an empty keyword and storing a
     * null valueType as an empty string. Rows take the table default status 0, so saveVector picks
     * them up. Each FID comes from ID.genLongId, and saveVector uses it for ordering and progress.
     */
    private void saveData(String tableName, long indexId, long knowledgeId, RecallWriteDTO recallaWrite) {
        // 插入数据
        String sql = "INSERT INTO " + tableName + " (FID,FKNOWLEDGEID,FBUSINESSID,FTYPE,FVALUETYPE,FKEYWORD,FALIAS,FEXTEND) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

        List<Object[]> batchParams = new ArrayList<>(16);
        for (RecallWriteDTO.ValueDTO value : recallaWrite.getValue()) {
            for (RecallWriteDTO.ContentDTO content : value.getContent()) {
                if (StringUtils.isEmpty(content.getKeyword())) {
                    continue;
                }
                List<Object> params = new ArrayList<>(8);
                params.add(ID.genLongId());
                params.add(knowledgeId);
                params.add(content.getId());
                params.add(recallaWrite.getType());
                params.add(Optional.ofNullable(value.getValueType()).orElse(""));
                params.add(content.getKeyword());
                params.add(content.getAlias());
                params.add(content.getExtend());
                batchParams.add(params.toArray());
            }
        }
        DB.executeBatch(RecallConstant.DB_ROUTE, sql, batchParams);
        log.info("插入物理表成功，indexId:{}，tableName:{}，count:{}", indexId, tableName, batchParams.size());
    }

    /**
     * Resets the knowledge entry to status 0 first, then batch-updates keyword, alias and extend
     * matched on knowledge id and business id, also setting the row status to 0. A content id with
     * no row updates nothing, and contents with an empty id are skipped.
     */
    private void updateData(String tableName, long indexId, long knowledgeId, RecallWriteDTO recallaWrite) {
        // 更新映射表状态
        resetKnowledgeStatus(indexId, knowledgeId);
        // 更新数据
        String sql = "update " + tableName + " set FKEYWORD=?, FALIAS=?, FEXTEND=?, FSTATUS = '0' where FKNOWLEDGEID = ? and FBUSINESSID = ?";
        List<Object[]> batchParams = new ArrayList<>(16);
        for (RecallWriteDTO.ValueDTO value : recallaWrite.getValue()) {
            for (RecallWriteDTO.ContentDTO content : value.getContent()) {
                if (StringUtils.isEmpty(content.getId())) {
                    continue;
                }
                List<Object> params = new ArrayList<>(8);
                params.add(content.getKeyword());
                params.add(content.getAlias());
                params.add(content.getExtend());
                params.add(knowledgeId);
                params.add(content.getId());

                batchParams.add(params.toArray());
            }
        }
        DB.executeBatch(RecallConstant.DB_ROUTE, sql, batchParams);
        log.info("更新物理表成功，indexId:{}，tableName:{}，count:{}", indexId, tableName, batchParams.size());
    }

    /**
     * <pre>
     * <b>校验id是否存在.</b>
     * </pre>
     *
     *
     * @param tableName
     * @param knowledgeId
     * @param ids
     * @return
     */
    private List<String> queryExsit(String tableName, long knowledgeId, List<String> ids) {
        // Returns the business ids from ids that already have a row under this knowledge entry.
        // Ids with no row are absent from the list, and an id stored in several rows comes back
        // once per row.
        String idCondition = ids.stream().map(id -> {
            return "?";
        }).collect(Collectors.joining(","));
        String sql = String.format("SELECT fbusinessid FROM %s where fknowledgeid = ? and fbusinessid in (%s)", tableName, idCondition);
        List<Object> params = new ArrayList<>();
        params.add(knowledgeId);
        params.addAll(ids);
        List<Map<String, Object>> values = SQLUtil.queryData(RecallConstant.CBI_DB_KEY, sql, Collections.singletonList("fbusinessid"), params.toArray());
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyList();
        }
        return values.stream().map(v -> (String) v.get("fbusinessid")).collect(Collectors.toList());
    }

    /**
     * Returns null if either argument is null. When several entries share the index and type, the
     * first row the query returns is used.
     */
    private Knowledge getKnowledgeOne(String indexId, String type) {
        if (null == indexId || null == type) {
            return null;
        }
        LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
        filter.put("ftype", type);
        filter.put("fsign", indexId);
        List<Knowledge> result = queryKnowledge(filter);
        return CollectionUtils.isNotEmpty(result) ? result.get(0) : null;
    }

    /**
     * Builds the WHERE clause from the filter in insertion order, skipping null values. fstatus,
     * fsourcetype and ftype take comma-separated lists as IN conditions, and other keys become
     * equality tests. For example, fstatus "0,2" and fsign "7" give fstatus in (?,?) and fsign = ?
     * with params 0, 2, 7. Keys are put into the SQL text, so only column names may be used.
     */
    public List<Knowledge> queryKnowledge(LinkedHashMap<String, Object> filter) {
        StringBuilder sql = new StringBuilder();
        sql.append(String.format(" select %s from t_gai_cbi_knowledge ", KN_FIELDS.stream().collect(Collectors.joining(","))));
        sql.append(" where ");
        List<Object> params = new ArrayList<>(4);

        // AtomicInteger acts as a mutable counter inside the lambda, so and is added before every
        // condition after the first non-null one.
        AtomicInteger i = new AtomicInteger(0);
        filter.forEach((k, v) -> {
            if (null == v) {
                return;
            }
            if (i.incrementAndGet() > 1) {
                sql.append(" and ");
            }
            if ("fstatus".equals(k) || "fsourcetype".equals(k) || "ftype".equals(k)) {

                String[] vs = String.valueOf(v).split(",");
                String p = Arrays.stream(vs).map(s -> {
                    params.add(s);
                    return "?";
                }).collect(Collectors.joining(","));
                sql.append(String.format(" %s in (%s) ", k, p));
            } else {
                sql.append(String.format(" %s = ? ", k));
                params.add(v);
            }
        });

        List<Map<String, Object>> result = SQLUtil.queryData(sql.toString(), KN_FIELDS, params.toArray());
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }

        return result.stream().map(Knowledge::convert).collect(Collectors.toList());
    }

    /**
     * fconfig stores the whole VERSION_CONFIG JSON, and similarityMatch reads its config object
     * for the topK, threshold and searchType defaults.
     */
    private void insertIndex(long indexId, String indexName, String tableName, String vectorIndex) {
        // 插入索引表
        JSONObject versionConfig = JSONObject.parseObject(RecallConstant.VERSION_CONFIG);
        String sql = "INSERT INTO t_cbi_recall_index (fid,findexname,ftablename,fvectorindex,fversion,fconfig) VALUES(?, ?, ?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(4);
        params.add(indexId);
        params.add(indexName);
        params.add(tableName);
        params.add(vectorIndex);
        params.add(versionConfig.getInteger("version"));
        params.add(RecallConstant.VERSION_CONFIG);
        SQLUtil.execute(sql, params.toArray());
        log.info("插入索引表成功，indexId:{}，indexName:{}，tableName:{}，vectorIndex:{}", indexId, indexName, tableName, vectorIndex);
    }

    /**
     * fknowledge holds the vector collection name and fsign the index id; the status column is not
     * set by this insert.
     */
    private void insertKnowledge(long indexId, long knowledgeId, String vectorIndex, String type) {
        // 插入映射表
        String sql = "INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign) VALUES(?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(16);
        params.add(knowledgeId);
        params.add(vectorIndex);
        params.add(type);
        params.add(indexId);
        SQLUtil.execute(sql, params.toArray());
        log.info("插入知识库映射表成功，vectorIndex:{}，type:{}，sign:{}", vectorIndex, type, indexId);
    }

    /**
     * Puts the entry back to status 0, pending, and stamps fmodifytime. fsign is matched as text,
     * which is how queryKnowledge and queryTypes compare it too.
     */
    private void resetKnowledgeStatus(long indexId, long knowledgeId) {
        // 重置映射表状态
        String sql = "update t_gai_cbi_knowledge set fstatus = '0',fmodifytime = ? where fid = ? and fsign = ?";
        List<Object> params = new ArrayList<>(4);

        params.add(Timestamp.valueOf(LocalDateTime.now()));
        params.add(knowledgeId);
        params.add(String.valueOf(indexId));

        SQLUtil.execute(sql, params.toArray());
        log.info("更新知识库映射表成功，indexId:{}，knowledgeId:{}", indexId, knowledgeId);
    }

    /**
     * FSTATUS defaults to '0', so inserted rows start pending until a sync marks them '1'. The
     * column sizes, 200 characters for FKEYWORD and 1000 for FALIAS, bound what saveData can
     * store.
     */
    private void createTable(String tableName) {
        // 创建表
        StringBuilder tableSql = new StringBuilder(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  CREATE TABLE %s (FID BIGINT primary key, ", tableName, tableName));
        List<String> columnStrList = new ArrayList<>(8);
        columnStrList.add("FKNOWLEDGEID BIGINT DEFAULT '0' ");
        columnStrList.add("FBUSINESSID VARCHAR(50) DEFAULT '' ");
        columnStrList.add("FTYPE VARCHAR(50) DEFAULT '' ");
        columnStrList.add("FVALUETYPE VARCHAR(200) DEFAULT '' ");
        columnStrList.add("FKEYWORD VARCHAR(200) DEFAULT '' ");
        columnStrList.add("FALIAS VARCHAR(1000) DEFAULT '' ");
        columnStrList.add("FSTATUS CHAR(1) DEFAULT '0' ");
        columnStrList.add("FEXTEND VARCHAR(1000) DEFAULT '' ");
        columnStrList.add("FCREATETIME DATETIME DEFAULT GETDATE() ");
        tableSql.append(String.join(",", columnStrList)).append(" );");

        DB.execute(RecallConstant.DB_ROUTE, tableSql.toString());
    }

    /**
     * <pre>
     * <b>保存到向量库.</b>
     * </pre>
     * @param indexId
     * @param tableName
     * @param knowledgeId
     * @param vectorIndex
     */
    public void saveVector(String indexId, String tableName, long knowledgeId, String vectorIndex) {
        // The flag is set before the lock is tried, so updateRecallData sees a sync as running at
        // once. It lives 24 hours unless removed, and removing it is how deleteRecallData and
        // deleteAll cancel a sync.
        CacheUtils.set("vector_ing", String.valueOf(knowledgeId), "1", 24 * 60 * 60);
        // One lock per knowledge entry: entries of different types can sync in parallel, but two
        // syncs of one entry cannot.
        String lockKey = String.format("cbi_agent_vector_lock_%s", knowledgeId);
        // 获取锁
        DLock lock;
        boolean locked;
        try {
            lock = DLock.create(lockKey);
            // Waits up to three seconds; a sync that cannot get the lock returns without storing
            // any vector.
            locked = lock.tryLock(3000L);
            if (!locked) {
                log.info("RecallService-saveVector 未获取到锁，lockKey:{}", lockKey);
                return;
            }
        } catch (Exception e) {
            // If creating or acquiring the lock throws, the lock is force-released and the
            // vector_ing flag removed, so later syncs and updates of this entry are not blocked.
            DLock.forceUnlock(lockKey);
            CacheUtils.remove("vector_ing", String.valueOf(knowledgeId));
            log.error("RecallService-saveVector获取锁失败，lockKey :" + lockKey, e);
            return;
        }
        try {
            // The index id is kept in a thread-local for the length of the sync and removed in
            // finally, so it does not stay on the thread.
            RecallThreadUtils.setThreadLocal("indexId", indexId);
            // Only status-0 rows are read, ordered by FID, so each chunk's FID is above the one
            // before. batchVectorChunk relies on this order when it marks every FID up to the
            // current chunk as done.
            String sql = String.format("SELECT FID,FTYPE,FVALUETYPE,FKNOWLEDGEID,FKEYWORD,FALIAS FROM %s WHERE FKNOWLEDGEID = ? and fstatus = '0' order by FID", tableName);
            List<Object> params = new ArrayList<>(16);
            params.add(knowledgeId);
            // The column list also names the map keys read below.
            List<Map<String, Object>> values = SQLUtil.queryData(RecallConstant.CBI_DB_KEY, sql, Arrays.asList("FID", "FTYPE", "FVALUETYPE", "FKNOWLEDGEID", "FKEYWORD", "FALIAS"), params.toArray());

            // 构造VDB数据
            List<Chunk> chunks = values.stream().map(v -> {
                long id = (long) v.get("FID");
                String type = (String) v.get("FTYPE");
                String keyword = (String) v.get("FKEYWORD");
                String alias = (String) v.get("FALIAS");
                String valueType = (String) v.get("FVALUETYPE");
                List<String> contents = new ArrayList<>(4);
                if (StringUtils.isNotEmpty(keyword)) {
                    contents.add(keyword);
                }
                if (StringUtils.isNotEmpty(alias)) {
                    contents.add(alias);
                }
                // Keyword and alias are joined with commas, so keyword Beijing with alias
                // BJ,Peking gives Beijing,BJ,Peking. A row where both are empty yields no chunk.
                String content = contents.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
                if (StringUtils.isEmpty(content)) {
                    return null;
                }

                Chunk chunk = new Chunk();
                chunk.setEntityId(vectorIndex);
                // The vector id TYPE_FID ties a vector back to its row, and deleteRecallData and
                // the similarity lookups split it on the underscore to get the FID.
                chunk.setId(String.format("%s_%s", type, id));
                chunk.setBusinessId(String.valueOf(id));
                chunk.setKnowledgeId(knowledgeId);
                // The valueType goes into the chunk filter, which getMatchResultByValueType passes
                // to the search to limit hits to one valueType.
                chunk.setFilter(valueType);
                chunk.setContent(content);
                return chunk;
            }).filter(Objects::nonNull).collect(Collectors.toList());

            // The last FID read bounds the rows this sync marks done; rows written meanwhile stay
            // pending.
            long lastFid = values.stream().mapToLong(v -> (long) v.get("FID")).max().orElse(0L);
            // lastFid is taken from every row read, including rows that gave no chunk, so those
            // rows are marked done on success too. With no rows it is 0, and nothing is marked.
            batchVectorChunk(tableName, chunks, knowledgeId, lastFid);
        } finally {
            // 释放锁
            if (lock != null && locked) {
                try {
                    lock.unlock();
                } catch (Exception e) {
                    DLock.forceUnlock(lockKey);
                }
            }
            // Removed on every exit after the lock was taken, failure included, so
            // updateRecallData can run for this entry again.
            CacheUtils.remove("vector_ing", String.valueOf(knowledgeId));
            RecallThreadUtils.removeThreadLocal();
        }
    }

    /**
     * Embeds and saves chunks one at a time, retrying each save up to three times. On success it
     * marks every status-0 row of the entry, and the entry itself, as 1 with no FID bound. On
     * failure or cancel it writes status 2 or 3 and the error text, as batchVectorChunk does.
     */
    private boolean vectorChunk(String tableName, List<Chunk> chunks, long knowledgeId) {
        log.info("向量同步开始，knowledgeId:{}，chunk count:{}", knowledgeId, chunks.size());
        long start = System.currentTimeMillis();
        LocalDateTime now = LocalDateTime.now();

        VDBVectorStoreService vectorService = RecallVDBVectorStoreFactory.create(getEmbeddingModel());
        boolean success = true;
        // 是否用户停止
        boolean userStop = false;
        String errorMsg = " ";
        int successCount = 0;

        long businessId = 0L;
        for (Chunk chunk : chunks) {

            // 判断是否已取消
            if (null == CacheUtils.get("vector_ing", String.valueOf(knowledgeId))) {
                log.info("用户中止，knowledgeId:{}，chunk:{}", knowledgeId, JSONObject.toJSONString(chunk));
                success = false;
                userStop = true;
                break;
            }

            // 重试三次
            boolean chunkSuccess = false;
            for (int retry = 0; retry < 3 && !chunkSuccess; retry++) {
                try {
                    vectorService.save(chunk);
                    chunkSuccess = true;
                    successCount++;
                    log.info("向量成功，chunk:{}，vector:{}，no vector:{}", JSONObject.toJSONString(chunk), successCount, chunks.size() - successCount);
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    log.error("向量异常，chunk:{}，retry:{}", JSONObject.toJSONString(chunk), retry, e);
                }

            }
            // 记录异常信息
            if (!chunkSuccess) {
                success = false;
                break;
            }

            // 进度更新
            if (successCount % 100 == 0) {
                String knSql = "update " + tableName + " set fstatus = '1' where fknowledgeId = ? and  fid <= ? ";
                List<Object> updateParams = Arrays.asList(knowledgeId, Long.parseLong(chunk.getBusinessId()));
                SQLUtil.execute(knSql, updateParams.toArray());
            }
        }

        if (success) {
            String knSql = "update " + tableName + " set fstatus = '1' where fknowledgeId = ? and  fstatus = '0' ";
            SQLUtil.execute(knSql, Collections.singletonList(knowledgeId).toArray());

            knSql = "update t_gai_cbi_knowledge set fstatus = '1',fmessage = ?,fmodifytime = ?,fsynctime = ? where fid = ? ";
            List<Object> updateParams = Arrays.asList(" ", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(now), knowledgeId);
            SQLUtil.execute(knSql, updateParams.toArray());
            log.info("向量同步成功，knowledgeId:{}，chunk count:{}，time:{}ms", knowledgeId, chunks.size(), (System.currentTimeMillis() - start));
        } else {
            String status = "2";
            if (userStop) {
                errorMsg = "用户中止";
                status = "3";
            }
            String knSql = "update t_gai_cbi_knowledge set fstatus = ?,fmessage = ?,fmodifytime = ?,fbusinessid = ? where fid = ? ";
            List<Object> updateParams = Arrays.asList(status, errorMsg.substring(0, Math.min(2000, errorMsg.length())), Timestamp.valueOf(LocalDateTime.now()), businessId, knowledgeId);
            SQLUtil.execute(knSql, updateParams.toArray());
        }
        return success;
    }

    /**
     * Embeds chunks in pages of ten with one batchEmbed call per page, then saves each vector with
     * its chunk. A chunk that cannot be saved, or a page whose embedding failed three times, ends
     * the whole sync with status 2. A removed vector_ing flag ends it with status 3.
     */
    private boolean batchVectorChunk(String tableName, List<Chunk> chunks, long knowledgeId, long lastFid) {
        log.info("向量同步开始，knowledgeId:{}，chunk count:{}", knowledgeId, chunks.size());
        long start = System.currentTimeMillis();
        // Start time of the sync, written as fsynctime on success.
        LocalDateTime now = LocalDateTime.now();

        VDBVectorStoreService vectorService = RecallVDBVectorStoreFactory.create(getEmbeddingModel());
        boolean success = true;
        // 是否用户停止
        boolean userStop = false;
        String errorMsg = " ";
        int successCount = 0;
        long businessId = 0L;

        int pageSize = 10;
        // 25 chunks give three pages of 10, 10 and 5; the page loop also stops as soon as success
        // turns false.
        int page = (int) Math.ceil((double) chunks.size() / pageSize);
        for (int i = 0; i < page && success; i++) {
            List<Chunk> subChunks = chunks.subList(i * pageSize, Math.min((i + 1) * pageSize, chunks.size()));
            List<String> content = subChunks.stream().map(Chunk::getContent).collect(Collectors.toList());
            List<EmbeddingVector> embeddingVectors = null;

            boolean vectorSuccess = false;
            // 重试三次
            for (int retry = 0; retry < 3 && !vectorSuccess; retry++) {
                try {
                    embeddingVectors = vectorService.getEmbeddingService().batchEmbed(content);
                    vectorSuccess = true;
                    log.info("向量成功，content:{}", JSONObject.toJSONString(content));
                } catch (Exception e) {
                    errorMsg = Objects.toString(e.getMessage(), e.toString());
                    log.error("向量异常，content:{}，retry:{}", JSONObject.toJSONString(content), retry, e);
                }
            }

            for (int ci = 0; ci < subChunks.size(); ci++) {
                Chunk chunk = subChunks.get(ci);


                // 判断是否已取消
                if (null == CacheUtils.get("vector_ing", String.valueOf(knowledgeId))) {
                    log.info("用户中止，knowledgeId:{}，chunk:{}", knowledgeId, JSONObject.toJSONString(chunk));
                    success = false;
                    userStop = true;
                    break;
                }
                boolean chunkSuccess = false;

                if (null != embeddingVectors) {
                    // Vectors are matched to chunks by position, so batchEmbed must return one
                    // vector per text, in input order. A failed save fails the sync.
                    try {
                        vectorService.save(chunk, embeddingVectors.get(ci).getVector());
                        // 记录成功信息
                        chunkSuccess = true;
                        successCount++;
                        log.info("写入向量库成功，chunk:{}，vector:{}，no vector:{}", JSONObject.toJSONString(chunk), successCount, chunks.size() - successCount);
                    } catch (Exception e) {
                        errorMsg = Objects.toString(e.getMessage(), e.toString());
                        log.error("写入向量库异常，chunk:{}", JSONObject.toJSONString(chunk), e);
                    }
                }

                if (!chunkSuccess) {
                    success = false;
                    break;
                }

                // 进度更新
                if (successCount % 100 == 0) {
                    String knSql = "update " + tableName + " set fstatus = '1' where fknowledgeId = ? and  fid <= ? ";
                    List<Object> updateParams = Arrays.asList(knowledgeId, Long.parseLong(chunk.getBusinessId()));
                    SQLUtil.execute(knSql, updateParams.toArray());
                }
            }
        }

        // success stays true only if every page was embedded, every chunk was saved and no cancel
        // was seen. An empty chunk list skips the loop and counts as success.
        if (success) {
            // On success, the status-0 rows this sync read (FID up to lastFid) are marked 1. The
            // entry is marked 1 unless rows written during the sync are still at 0; it then stays
            // 0 for the next sync. fsynctime records when this sync started, not when it ended.
            String knSql = "update " + tableName + " set fstatus = '1' where fknowledgeId = ? and  fstatus = '0' and fid <= ? ";
            SQLUtil.execute(knSql, Arrays.asList(knowledgeId, lastFid).toArray());
            knSql = "update t_gai_cbi_knowledge set fstatus = (case when exists (select 1 from " + tableName + " where fknowledgeId = ? and fstatus = '0') then '0' else '1' end),fmessage = ?,fmodifytime = ?,fsynctime = ? where fid = ? ";
            List<Object> updateParams = Arrays.asList(knowledgeId, " ", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(now), knowledgeId);
            SQLUtil.execute(knSql, updateParams.toArray());
            log.info("向量同步成功，knowledgeId:{}，chunk count:{}，time:{}ms", knowledgeId, chunks.size(), (System.currentTimeMillis() - start));
        } else {
            // Status 2 records a failure with the last error text and 3 a user stop. The text is
            // cut to at most 2000 characters, and fsynctime is left unchanged.
            String status = "2";
            if (userStop) {
                errorMsg = "用户中止";
                status = "3";
            }
            String knSql = "update t_gai_cbi_knowledge set fstatus = ?,fmessage = ?,fmodifytime = ?,fbusinessid = ? where fid = ? ";
            List<Object> updateParams = Arrays.asList(status, errorMsg.substring(0, Math.min(2000, errorMsg.length())), Timestamp.valueOf(LocalDateTime.now()), businessId, knowledgeId);
            SQLUtil.execute(knSql, updateParams.toArray());
        }
        return success;
    }

    /**
     * Synchronized so that concurrent searches in this process load a table only once. The shared
     * cache entry holds a JSON array of process markers, and a missing entry or the value 1 counts
     * as an empty array.
     */
    private synchronized Map<String, List<Map<String, Object>>> queryTableData(String tableName) {


        JSONArray cacheArr = Optional.ofNullable(CacheUtils.get(RecallConstant.KEYWORDS_CACHE_KEY, tableName))
                .map(v -> "1".equals(v) ? null : JSONArray.parseArray(v)).orElseGet(JSONArray::new);

        // The local copy is used only while this process's marker is still listed. After any
        // clearCache removes the entry, every process reloads the table on its next search.
        if (CollectionUtils.isNotEmpty(cacheArr) && cacheArr.contains(RANDOM_STR) && CACHE_TABLE_DATA.containsKey(tableName)) {
            return CACHE_TABLE_DATA.get(tableName);
        }

        // Reads every row of the table, whatever its knowledge entry or status, so text matching
        // also sees rows whose vectors are not yet stored.
        String sql = String.format("SELECT FID id,FBUSINESSID bId,FTYPE type,FVALUETYPE valueType,FKEYWORD keyword,FALIAS alias,FEXTEND extend FROM %s", tableName);
        List<Map<String, Object>> values = SQLUtil.queryData(RecallConstant.CBI_DB_KEY, sql, Arrays.asList("id", "bId", "type", "valueType", "keyword", "alias", "extend"), new Object[0]);
        // An empty table is not cached and adds no marker, so each call queries again until rows
        // exist.
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyMap();
        }

        // 匹配关键词和别名关键词
        List<Map<String, Object>> alias = new ArrayList<>();
        // peek collects the rows with a non-empty alias during grouping by type. Each type list is
        // then sorted longest keyword first, with a null keyword counting as length 0.
        Map<String, List<Map<String, Object>>> typeMaps = values.stream().peek(map -> {

            if (StringUtils.isNotEmpty((String) map.get("alias"))) {
                alias.add(map);
            }
        }).collect(Collectors.groupingBy(map -> (String) map.get("type"))).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                        .sorted((map1, map2) -> {
                            String keyword1 = (String) map1.get("keyword");
                            String keyword2 = (String) map2.get("keyword");
                            int len1 = (keyword1 != null) ? keyword1.length() : 0;
                            int len2 = (keyword2 != null) ? keyword2.length() : 0;
                            return Integer.compare(len2, len1);
                        })
                        .collect(Collectors.toList())));

        CACHE_TABLE_DATA.put(tableName, typeMaps);
        // The index is built before ALIAS is added, so alias rows are not indexed again as a type
        // of their own, and item positions refer to these sorted lists.
        CACHE_TABLE_INDEX_DATA.put(tableName + "_INVERTEDINDEX", buildInvertedIndex(typeMaps));

        // Added to the same map object that was cached, so cached hits also carry ALIAS;
        // sourceData removes it from its copy.
        typeMaps.put("ALIAS", alias);


        // This process's marker is appended to the other processes' markers, and the entry gets a
        // 24-hour lifetime.
        cacheArr.add(RANDOM_STR);
        CacheUtils.set(RecallConstant.KEYWORDS_CACHE_KEY, tableName, cacheArr.toJSONString(), 24 * 60 * 60);
        return typeMaps;
    }

    /**
     * Distinct types of the knowledge entries of one index, used when a search names no types.
     */
    private List<String> queryTypes(String sign) {
        String sql = "SELECT distinct FTYPE FROM t_gai_cbi_knowledge where fsign = ?";
        List<Map<String, Object>> values = SQLUtil.queryData(RecallConstant.CBI_DB_KEY, sql, Collections.singletonList("FTYPE"), new Object[]{sign});
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyList();
        }
        return values.stream().map(v -> (String) v.get("FTYPE")).collect(Collectors.toList());
    }

    /**
     * Distinct value types stored under one knowledge entry.
     */
    private List<String> queryValueType(String tableName, long knId) {
        String sql = String.format("SELECT distinct FVALUETYPE FROM %s where FKNOWLEDGEID = ?", tableName);
        List<Map<String, Object>> values = SQLUtil.queryData(RecallConstant.CBI_DB_KEY, sql, Collections.singletonList("FVALUETYPE"), new Object[]{knId});
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyList();
        }
        return values.stream().map(v -> (String) v.get("FVALUETYPE")).collect(Collectors.toList());
    }

    /**
     * <pre>
     * <b>全文匹配.</b>
     * </pre>
     * @param content
     * @param indexInfo
     * @param types
     * @param selectTokens
     * @return 匹配结果集合: key = exactMatch(精确匹配)， textMatch(文本匹配)
     */
    private Map<String, List<MatchResultDTO>> textMatch(String content, Map<String, Object> indexInfo, List<String> types, List<TokenDTO> selectTokens) {

        log.info("RecallService.textMatch 全文匹配开始");
        long start = System.currentTimeMillis();
        String tableName = (String) indexInfo.get("tableName");
        // Holds the index id rather than its name; knowledge entries store that id in fsign, which
        // queryTypes filters on.
        String indexName = String.valueOf(indexInfo.get("id"));

        // An empty table returns an empty map, which search reads as no exact and no text matches.
        Map<String, List<Map<String, Object>>> data = queryTableData(tableName);
        if (data.isEmpty()) {
            return Collections.emptyMap();
        }

        log.info("RecallService.textMatch 全文匹配查询数据完成，耗时:{}ms，matchResults:{}", System.currentTimeMillis() - start);

        // Types given in the request are used as they are; without them every type registered for
        // the index is matched.
        types = Optional.ofNullable(types).filter(CollectionUtils::isNotEmpty).orElseGet(() -> queryTypes(indexName));
        if (CollectionUtils.isEmpty(types)) {
            return Collections.emptyMap();
        }

        // Splits the query into n-grams with start and end positions, keyed by n-gram length;
        // keyword and alias matching share this one split.
        Map<Integer, List<Object[]>> nGram = NGram.getNGramHasIndex(content);

        // Read from the index cache that queryTableData fills.
        Map<String, Map<String, List<IndexedItem>>> indexData = CACHE_TABLE_INDEX_DATA.get(tableName + "_INVERTEDINDEX");
        // 关键词匹配
        List<MatchResultDTO> keywordMatchs = keywordMatch(types, selectTokens, data, nGram, indexData);

        // 别名匹配
        List<MatchResultDTO> aliasMatchs = new ArrayList<>();
        List<Map<String, Object>> aliasData = data.get("ALIAS");
        if (CollectionUtils.isNotEmpty(aliasData)) {
            // Alias rows are regrouped by type because the ALIAS list holds rows of every type
            // together.
            Map<String, List<Map<String, Object>>> aliasDataMap = aliasData.stream().collect(Collectors.groupingBy(d -> (String) d.get("type")));
            aliasMatchs = aliasMatch(types, selectTokens, aliasDataMap, nGram);
        }
        // 系统配置解析
        MatchResultDTO sysConfigMatchResult = loadSystemConfig(content);
        // System config hits join the keyword hits only when their type is among the searched
        // types.
        if (null != sysConfigMatchResult && types.contains(sysConfigMatchResult.getType())) {
            keywordMatchs.add(sysConfigMatchResult);
        }
        // 先全部全文匹配， 再分类： 优先精确查询， 其次模糊查询
        Map<String, List<MatchResultDTO>> resultMap = mergeMatchResult(keywordMatchs, aliasMatchs);

        log.info("RecallService.textMatch 全文匹配完成，耗时:{}ms，matchResults:{}", System.currentTimeMillis() - start, JSONObject.toJSONString(resultMap));
        return resultMap;
    }

    private Map<String, List<MatchResultDTO>> mergeMatchResult(List<MatchResultDTO> keywordMatchs, List<MatchResultDTO> aliasMatchs) {

        // Flattens every content of both lists; convertMatchResult rebuilds the type and valueType
        // grouping afterwards.
        List<MatchResultDTO.ContentDTO> keywordContentDTOs = keywordMatchs.stream().map(MatchResultDTO::getValue).flatMap(Collection::stream).map(MatchResultDTO.ValueDTO::getContent).flatMap(Collection::stream).collect(Collectors.toList());

        List<MatchResultDTO.ContentDTO> aliasContentDTOs = aliasMatchs.stream().map(MatchResultDTO::getValue).flatMap(Collection::stream).map(MatchResultDTO.ValueDTO::getContent).flatMap(Collection::stream).collect(Collectors.toList());

        List<MatchResultDTO.ContentDTO> allContentDTOs = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(keywordContentDTOs)) {
            allContentDTOs.addAll(keywordContentDTOs);
        }
        if (CollectionUtils.isNotEmpty(aliasContentDTOs)) {
            allContentDTOs.addAll(aliasContentDTOs);
        }
        // 使用 Stream API 进行去重
        allContentDTOs = allContentDTOs.stream()
                .distinct()
                .sorted(Comparator.comparingInt(MatchResultDTO.ContentDTO::getStartIndex))
                .collect(Collectors.toList());

        // 合并重复的ContentDTO
        List<MatchResultDTO.ContentDTO> mergedContentDTOs = new ArrayList<>();
        // Walks the spans in start order, with current as the last kept span. A span nested with
        // current replaces it if longer, is kept beside it if of equal length, and is dropped if
        // shorter. A partly overlapping span replaces current only if longer, and a disjoint span
        // is kept. For example, [0,3] then [2,6] overlap, and length 4 beats 3, so [2,6] replaces
        // [0,3].
        if (!allContentDTOs.isEmpty()) {
            MatchResultDTO.ContentDTO current = allContentDTOs.get(0);
            mergedContentDTOs.add(current);

            for (int i = 1; i < allContentDTOs.size(); i++) {
                MatchResultDTO.ContentDTO next = allContentDTOs.get(i);
                boolean isFullyOverlapping =
                        (next.getStartIndex() >= current.getStartIndex() && next.getEndIndex() <= current.getEndIndex()) ||
                                (current.getStartIndex() >= next.getStartIndex() && current.getEndIndex() <= next.getEndIndex());
                if (isFullyOverlapping) {

                    // 比较字符串长度，后面的字符更长就覆盖， 等长的就全保留

                    int currentLength = current.getEndIndex() - current.getStartIndex();
                    int nextLength = next.getEndIndex() - next.getStartIndex();

                    if (nextLength > currentLength) {
                        if (!mergedContentDTOs.isEmpty()) {
                            mergedContentDTOs.remove(mergedContentDTOs.size() - 1);
                        }
                        mergedContentDTOs.add(next);
                        current = next;
                    } else if (nextLength == currentLength) {
                        mergedContentDTOs.add(next);
                    }
                } else {
                    // 部分重叠时，后面的更长才替换current
                    if (current.getEndIndex() >= next.getStartIndex()) {
                        int currentLength = current.getEndIndex() - current.getStartIndex();
                        int nextLength = next.getEndIndex() - next.getStartIndex();

                        if (nextLength > currentLength) {
                            if (!mergedContentDTOs.isEmpty()) {
                                mergedContentDTOs.remove(mergedContentDTOs.size() - 1);
                            }
                            mergedContentDTOs.add(next);
                            current = next;
                        }
                    } else {
                        // 不重合直接保留
                        mergedContentDTOs.add(next);
                        current = next;
                    }
                }
            }
        }

        // 按分数降序排名
        mergedContentDTOs.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));

        // 分类： 精确匹配和文本匹配
        List<MatchResultDTO.ContentDTO> exactMatchs = mergedContentDTOs.stream().filter(MatchResultDTO.ContentDTO::getExactMatch).collect(Collectors.toList());

        // Splits the kept spans on the exactMatch flag that each matcher set; each list keeps the
        // descending score order.
        List<MatchResultDTO.ContentDTO> textMatchs = mergedContentDTOs.stream().filter(c -> !c.getExactMatch()).collect(Collectors.toList());

        Map<String, List<MatchResultDTO>> result = new HashMap<>(2);

        // Both keys are always present here. The early returns of textMatch give an empty map
        // instead, which is why search uses getOrDefault.
        result.put("exactMatch", convertMatchResult(exactMatchs));
        result.put("textMatch", convertMatchResult(textMatchs));
        return result;
    }

    /**
     * Regroups a flat list by type and then by valueType into MatchResultDTO and ValueDTO objects.
     * Order within each group follows the input, so a score-sorted input stays sorted per group,
     * while the order of the groups follows HashMap iteration.
     */
    private List<MatchResultDTO> convertMatchResult(List<MatchResultDTO.ContentDTO> contents) {
        // 按类型分组
        Map<String, List<MatchResultDTO.ContentDTO>> groupedByType = contents.stream().collect(Collectors.groupingBy(MatchResultDTO.ContentDTO::getType));

        // 转换为MatchResultDTO
        return groupedByType.entrySet().stream().map(entry -> {
            MatchResultDTO matchResult = new MatchResultDTO();
            matchResult.setType(entry.getKey());

            // 按值类型分组
            Map<String, List<MatchResultDTO.ContentDTO>> groupedByValueType = entry.getValue().stream().collect(Collectors.groupingBy(MatchResultDTO.ContentDTO::getValueType));

            List<MatchResultDTO.ValueDTO> values = groupedByValueType.entrySet().stream().map(e -> {
                MatchResultDTO.ValueDTO valueDTO = new MatchResultDTO.ValueDTO();
                valueDTO.setValueType(e.getKey());
                valueDTO.setContent(e.getValue());
                return valueDTO;
            }).collect(Collectors.toList());

            matchResult.setValue(values);
            return matchResult;
        }).collect(Collectors.toList());
    }

    private List<MatchResultDTO> keywordMatch(List<String> types, List<TokenDTO> selectTokens, Map<String, List<Map<String, Object>>> data, Map<Integer, List<Object[]>> nGram, Map<String, Map<String, List<IndexedItem>>> indexData) {

        // Fuzzy hits need at least this score, 0.33 by default from cbi_text_match_minscore.
        float minScore = Float.parseFloat(ChatBiConfig.getConfigValue("cbi_text_match_minscore", "0.33"));
        long s = System.currentTimeMillis();

        log.info("RecallService.keywordMatch2 耗时：{}", (System.currentTimeMillis() - s));

        List<MatchResultDTO> textMatchResults = new ArrayList<>(8);

        for (String type : types) {

            Map<String, List<IndexedItem>> invertedIndex = indexData.get(type);

            // A type with no rows in the table has no index and produces nothing.
            if (null == invertedIndex || invertedIndex.isEmpty()) {
                continue;
            }

            long typeMatchStartTime = System.currentTimeMillis();
            log.info("RecallService.textMatch 全文匹配类型开始，type:{}", type);
            List<MatchResultDTO.ValueDTO> textValues = new ArrayList<>(4);
            // Collects every hit of this type, and also blocks later tokens whose span touches an
            // earlier hit.
            Set<MatchResultDTO.ContentDTO> matchedContents = new HashSet<>();

            // 遍历所有n-gram，查找匹配项
            for (Map.Entry<Integer, List<Object[]>> ng : nGram.entrySet()) {
                List<Object[]> tokens = ng.getValue();
                for (Object[] tokenEntry : tokens) {
                    String token = (String) tokenEntry[0];
                    Integer startIndex = (Integer) tokenEntry[1];
                    Integer endIndex = (Integer) tokenEntry[2];

                    // 跳过已选择或已匹配的token
                    if (shouldSkipToken(selectTokens, startIndex, endIndex) || isAlreadyMatched(matchedContents, startIndex, endIndex)) {
                        continue;
                    }

                    // 通过堆栈找到token的候选项
                    List<IndexedItem> candidates = findCandidates(invertedIndex, token);

                    // 匹配候选者
                    for (IndexedItem candidate : candidates) {
                        // itemIndex is the row's position in the sorted type list that the index
                        // was built from.
                        Map<String, Object> item = data.get(candidate.getType()).get(candidate.getItemIndex());
                        String keyword = (String) item.get("keyword");

                        // 精确匹配
                        if (token.equals(keyword)) {
                            MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                            c.setId((String) item.get("bId"));
                            c.setKeyword(keyword);
                            c.setAlias((String) item.get("alias"));
                            c.setMatchType("VALUE");
                            c.setScore(1.0f);
                            c.setExtend(Optional.ofNullable((String) item.get("extend")).map(JSON::parseObject).orElse(null));
                            c.setText(token);
                            c.setStartIndex(startIndex);
                            c.setEndIndex(endIndex);
                            c.setExactMatch(true);
                            c.setType(type);
                            c.setValueType(candidate.getValueType());
                            matchedContents.add(c);
                        }
                        // 模糊匹配检查:查看token字符是否存在于keyword中
                        else {
                            // Token AB against keyword ABC scores 2/3, about 0.6667, which passes
                            // the default minimum of 0.33.
                            float score = calculateMatchScore(token, keyword);
                            if (score >= minScore) {
                                MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                                c.setId((String) item.get("bId"));
                                c.setKeyword(keyword);
                                c.setAlias((String) item.get("alias"));
                                c.setMatchType("VALUE");
                                c.setScore(score);
                                c.setExtend(Optional.ofNullable((String) item.get("extend")).map(JSON::parseObject).orElse(null));
                                c.setText(token);
                                c.setStartIndex(startIndex);
                                c.setEndIndex(endIndex);
                                c.setExactMatch(false);
                                c.setType(type);
                                c.setValueType(candidate.getValueType());
                                matchedContents.add(c);
                            }
                        }
                    }
                }
            }

            // 按分数和keyword排序，并按valueType分组，限制每组最多50条
            Map<String, List<MatchResultDTO.ContentDTO>> groupedContents = matchedContents.stream()
                    .collect(Collectors.groupingBy(MatchResultDTO.ContentDTO::getValueType));

            // Within each valueType, hits are sorted by score descending, then keyword ascending,
            // and capped at 50. The DEFAULT group leaves valueType unset on its ValueDTO.
            for (Map.Entry<String, List<MatchResultDTO.ContentDTO>> group : groupedContents.entrySet()) {
                List<MatchResultDTO.ContentDTO> sortedContents = group.getValue().stream()
                        .sorted(Comparator.comparing(MatchResultDTO.ContentDTO::getScore).reversed()
                                .thenComparing(MatchResultDTO.ContentDTO::getKeyword))
                        .limit(50)
                        .collect(Collectors.toList());

                if (!sortedContents.isEmpty()) {
                    MatchResultDTO.ValueDTO valueDTO = new MatchResultDTO.ValueDTO();
                    if (!"DEFAULT".equals(group.getKey())) {
                        valueDTO.setValueType(group.getKey());
                    }
                    valueDTO.setContent(sortedContents);
                    textValues.add(valueDTO);
                }
            }

            // A type with no hit adds no result, so the list can be shorter than types.
            if (!textValues.isEmpty()) {
                MatchResultDTO textMatchResult = new MatchResultDTO();
                textMatchResult.setType(type);
                textMatchResult.setValue(textValues);
                textMatchResults.add(textMatchResult);
            }

            log.info("RecallService.textMatch 全文匹配完成，type:{}，耗时:{}ms", type, System.currentTimeMillis() - typeMatchStartTime);
        }

        return textMatchResults;
    }

    private List<MatchResultDTO> aliasMatch(List<String> types, List<TokenDTO> selectTokens, Map<String, List<Map<String, Object>>> aliasDataMap, Map<Integer, List<Object[]>> nGram) {

        float minScore = Float.parseFloat(ChatBiConfig.getConfigValue("cbi_text_match_minscore", "0.33"));

        // Holds, per type, the alias hits accepted so far; later tokens whose span overlaps one of
        // them are skipped.
        Map<String, List<MatchResultDTO.ContentDTO>> matchTokenMap = new HashMap<>(4);

        List<MatchResultDTO> textMatchResults = new ArrayList<>(8);
        for (String type : types) {
            List<Map<String, Object>> typeData = aliasDataMap.get(type);
            if (CollectionUtils.isEmpty(typeData)) {
                continue;
            }

            MatchResultDTO textMatchResult = new MatchResultDTO();

            long typeMatchStartTime = System.currentTimeMillis();
            log.info("RecallService.textMatch 别名全文匹配类型开始，type:{}", type);
            matchTokenMap.put(type, new ArrayList<>());
            // 根据valuetype分组
            Map<String, List<Map<String, Object>>> valueTypeMap = typeData.stream().collect(Collectors.groupingBy(item -> Optional.ofNullable((String) item.get("valueType")).orElse("DEFAULT")));

            List<MatchResultDTO.ValueDTO> textValues = new ArrayList<>(4);
            for (Map.Entry<Integer, List<Object[]>> ng : nGram.entrySet()) {
                // The map key is the n-gram length, compared below with the keyword length.
                Integer tokenLength = ng.getKey();
                List<Object[]> tokens = ng.getValue();

                for (Object[] tokenEntry : tokens) {
                    String token = (String) tokenEntry[0];
                    Integer startIndex = (Integer) tokenEntry[1];
                    Integer endIndex = (Integer) tokenEntry[2];

                    // 判断是否与已选择区域重叠
                    if (CollectionUtils.isNotEmpty(selectTokens)) {
                        boolean hasSelect = selectTokens.stream().anyMatch(st -> (startIndex >= st.getStartIndex() && startIndex < st.getEndIndex()) || (endIndex <= st.getEndIndex() && endIndex > st.getStartIndex()));
                        if (hasSelect) {
                            continue;
                        }
                    }
                    // 判断是否与已匹配区域重叠
                    boolean hasMatch = matchTokenMap.get(type).stream().anyMatch(mt -> (startIndex >= mt.getStartIndex() && startIndex < mt.getEndIndex()) || (endIndex <= mt.getEndIndex() && endIndex > mt.getStartIndex()));
                    if (hasMatch) {
                        continue;
                    }
                    for (Map.Entry<String, List<Map<String, Object>>> valueType : valueTypeMap.entrySet()) {

                        List<MatchResultDTO.ContentDTO> textContents = new ArrayList<>(8);

                        for (Map<String, Object> item : valueType.getValue()) {
                            String keyword = (String) item.get("keyword");
                            String alias = (String) item.get("alias");

                            // 只匹配关键词长度大于等于token长度的
                            if (keyword.length() < tokenLength) {
                                continue;
                            }
                            // The alias holds a comma-separated list. Each part is compared on its
                            // own, and every part that equals the token or scores at least the
                            // minimum yields its own hit.
                            String[] aliasArr = alias.split(",");

                            for (String as : aliasArr) {
                                // 精确匹配
                                if (token.equals(as)) {
                                    MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                                    c.setId((String) item.get("bId"));
                                    c.setKeyword(keyword);
                                    c.setAlias(alias);
                                    c.setMatchType("ALIAS");
                                    c.setAliasContent(as);
                                    c.setScore(1.0f);
                                    c.setExtend(Optional.ofNullable((String) item.get("extend")).map(JSON::parseObject).orElse(null));
                                    c.setText(token);
                                    c.setStartIndex(startIndex);
                                    c.setEndIndex(endIndex);
                                    c.setExactMatch(true);
                                    c.setType(type);
                                    c.setValueType(valueType.getKey());

                                    textContents.add(c);
                                }
                                // 模糊匹配检查:查看token字符是否存在于别名中
                                else {
                                    float score = calculateMatchScore(token, as);
                                    if (score >= minScore) {
                                        MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                                        c.setId((String) item.get("bId"));
                                        c.setKeyword(keyword);
                                        c.setAlias(alias);
                                        c.setMatchType("ALIAS");
                                        c.setAliasContent(as);
                                        c.setScore(score);
                                        c.setExtend(Optional.ofNullable((String) item.get("extend")).map(JSON::parseObject).orElse(null));
                                        c.setText(token);
                                        c.setStartIndex(startIndex);
                                        c.setEndIndex(endIndex);
                                        c.setExactMatch(false);
                                        c.setType(type);
                                        c.setValueType(valueType.getKey());

                                        textContents.add(c);
                                    }
                                }

                            }
                        }
                        if (CollectionUtils.isNotEmpty(textContents)) {
                            MatchResultDTO.ValueDTO value = new MatchResultDTO.ValueDTO();
                            if (!"DEFAULT".equals(valueType.getKey())) {
                                value.setValueType(valueType.getKey());
                            }

                            // Keeps the five best-scoring hits for this token and valueType, and
                            // records them as claimed spans.
                            List<MatchResultDTO.ContentDTO> limitContentDTOs = textContents.stream().sorted((a, b) -> Float.compare(b.getScore(), a.getScore())).limit(5L).collect(Collectors.toList());

                            value.setContent(limitContentDTOs);
                            textValues.add(value);
                            matchTokenMap.get(type).addAll(limitContentDTOs);
                        }
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(textValues)) {
                // Appends to an earlier result of the same type in this list if there is one,
                // otherwise adds a new result.
                MatchResultDTO matchResultDTO = textMatchResults.stream().filter(tr -> tr.getType().equals(type)).findFirst().orElse(null);

                if (null != matchResultDTO) {
                    matchResultDTO.getValue().addAll(textValues);
                } else {
                    textMatchResult.setType(type);
                    textMatchResult.setValue(textValues);
                    textMatchResults.add(textMatchResult);
                }
            }

            log.info("RecallService.textMatch 别名全文匹配完成，type:{}，耗时:{}ms", type, System.currentTimeMillis() - typeMatchStartTime);
        }

        return textMatchResults;

    }

    private List<MatchResultDTO> similarityMatch(RecallSearchDTO recallSearch, Map<String, Object> indexInfo) {

        log.info("RecallService.similarityMatch 相似度匹配开始");
        String content = recallSearch.getContent();
        List<String> types = recallSearch.getTypes();
        try {
            long start = System.currentTimeMillis();
            log.info("RecallService.exactMatch 向量化开始");
            VDBVectorStoreService vectorService = RecallVDBVectorStoreFactory.create(getEmbeddingModel());
            // 向量化，文本内容
            EmbeddingVector queryVector = vectorService.getEmbeddingService().embed(content);
            log.info("RecallService.exactMatch 向量化完成，耗时:{}ms", (System.currentTimeMillis() - start));

            String indexId = String.valueOf(indexInfo.get("id"));
            String tableName = (String) indexInfo.get("tableName");
            String vectorIndex = (String) indexInfo.get("vectorIndex");
            // The index config falls back to VERSION_CONFIG when the index row has none. Its
            // config object supplies topK, threshold and searchType wherever the request leaves
            // them null.
            JSONObject configInfo = Optional.ofNullable((String) indexInfo.get("config"))
                    .filter(StringUtils::isNotEmpty).map(JSON::parseObject)
                    .orElseGet(() -> JSONObject.parseObject(RecallConstant.VERSION_CONFIG));

            JSONObject config = configInfo.getJSONObject("config");
            Integer topK = Optional.ofNullable(recallSearch.getTopK()).orElseGet(() -> config.getInteger("topK"));
            Float threshold = Optional.ofNullable(recallSearch.getThreshold()).orElseGet(() -> config.getFloat("threshold"));
            Integer searchType = Optional.ofNullable(recallSearch.getSearchType()).orElseGet(() -> config.getInteger("searchType"));

            // Hits are resolved against the cached table rows, so an empty table returns null even
            // if vectors exist.
            Map<String, List<Map<String, Object>>> data = queryTableData(tableName);
            if (data.isEmpty()) {
                return null;
            }
            types = Optional.ofNullable(types).filter(CollectionUtils::isNotEmpty).orElseGet(() -> queryTypes(indexId));
            if (CollectionUtils.isEmpty(types)) {
                return null;
            }
            List<MatchResultDTO> matchResults = new ArrayList<>(8);
            for (String type : types) {

                long typeMatchStartTime = System.currentTimeMillis();
                log.info("RecallService.exactMatch 相似度匹配类型开始，type:{}", type);

                // Each type is searched only among its own knowledge entry's vectors.
                Knowledge knowledge = getKnowledgeOne(indexId, type);
                if (null == knowledge) {
                    continue;
                }

                MatchResultDTO matchResult;
                // A request may map a type to valueTypes; then one filtered search runs per
                // valueType, otherwise one unfiltered search runs for the type.
                List<String> valueTypes = Optional.ofNullable(recallSearch.getValueType()).map(v -> v.get(type)).orElse(null);
                if (CollectionUtils.isNotEmpty(valueTypes)) {
                    matchResult = getMatchResultByValueType(valueTypes, vectorService, queryVector, vectorIndex, topK, threshold, searchType, data, type, knowledge);
                } else {

                    matchResult = getMatchResult(vectorService, queryVector, vectorIndex, topK, threshold, searchType, data, type, knowledge);
                }

                log.info("RecallService.exactMatch 相似度匹配类型完成，type:{}，耗时:{}ms", type, System.currentTimeMillis() - typeMatchStartTime);
                if (null == matchResult) {
                    continue;
                }
                matchResults.add(matchResult);
            }
            long end = System.currentTimeMillis();
            log.info("RecallService.exactMatch 相似度匹配完成，耗时:{}ms，matchResults:{}", end - start, JSONObject.toJSONString(matchResults));
            return matchResults;
        } catch (Exception e) {
            log.error("RecallService.exactMatch 相似度匹配异常，content:{}", content, e);
        }
        return null;
    }

    private MatchResultDTO getMatchResultByValueType(List<String> valueTypes, VDBVectorStoreService vectorService, EmbeddingVector queryVector, String vectorIndex,
                                                     Integer topK, Float threshold, Integer searchType, Map<String, List<Map<String, Object>>> data, String type, Knowledge knowledge) {

        List<MatchResultDTO.ValueDTO> values = new ArrayList<>(8);
        for (String valueType : valueTypes) {
            // topK applies to each valueType separately, so two valueTypes can return up to twice
            // topK hits for the type.
            List<VectorResult> vectorResults = vectorService.search(Collections.singletonList(vectorIndex),
                    Collections.singletonList(knowledge.getId()), topK, queryVector, searchType, threshold, Collections.singletonList(valueType));

            if (CollectionUtils.isEmpty(vectorResults)) {
                continue;
            }

            // 构造返回值
            List<Map<String, Object>> typeValueDatas = data.get(type).stream()
                    .filter(item -> valueType.equals(item.get("valueType")))
                    .collect(Collectors.toList());

            // 将向量结果与数据关联匹配
            List<Map<String, Object>> maps = vectorResults.stream().map(vectorResult -> {
                Chunk chunk = vectorResult.getChunk();
                // Chunk ids have the form TYPE_FID, and the second part is matched against the
                // cached row id. Hits whose row is not in the cache are dropped.
                String id = chunk.getId().split("_")[1];
                for (Map<String, Object> typeData : typeValueDatas) {
                    if (id.equals(String.valueOf(typeData.get("id")))) {
                        // Copied so that adding the score does not change the cached row.
                        HashMap<String, Object> newTypeData = new HashMap<>(typeData);
                        newTypeData.put("score", vectorResult.getScore());
                        return newTypeData;
                    }
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            List<MatchResultDTO.ContentDTO> contents = maps.stream().map(item -> {
                MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                c.setId((String) item.get("bId"));
                c.setKeyword((String) item.get("keyword"));
                c.setAlias((String) item.get("alias"));
                c.setExtend(Optional.ofNullable((String) item.get("extend")).map(JSON::parseObject).orElse(null));
                c.setScore((float) item.get("score"));
                c.setType(type);
                c.setValueType(valueType);
                return c;
            }).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(contents)) {
                MatchResultDTO.ValueDTO value = new MatchResultDTO.ValueDTO();
                value.setValueType(valueType);
                value.setContent(contents);
                values.add(value);
            }
        }

        if (CollectionUtils.isNotEmpty(values)) {
            MatchResultDTO matchResult = new MatchResultDTO();
            matchResult.setType(type);
            matchResult.setValue(values);
            return matchResult;
        }

        return null;
    }

    private MatchResultDTO getMatchResult(VDBVectorStoreService vectorService, EmbeddingVector queryVector, String vectorIndex, Integer topK, Float threshold, Integer searchType, Map<String, List<Map<String, Object>>> data, String type, Knowledge knowledge) {
        long start = System.currentTimeMillis();
        List<VectorResult> vectorResults = vectorService.search(Collections.singletonList(vectorIndex),
                Collections.singletonList(knowledge.getId()), topK, queryVector, searchType, threshold);

        // No vector hit gives null, and similarityMatch then leaves the type out.
        if (CollectionUtils.isEmpty(vectorResults)) {
            return null;
        }
        log.info("RecallService.getMatchResult 相似度匹配检索完成，type:{}，耗时:{}", type, System.currentTimeMillis() - start);

        // 构造返回值
        List<Map<String, Object>> typeDatas = data.get(type);
        // 将向量结果与数据关联匹配
        start = System.currentTimeMillis();
        // Rows are keyed by FID as text for lookup; FID is the table's primary key, so each list
        // holds one row.
        Map<String, List<Map<String, Object>>> idTypeDatas = typeDatas.stream().collect(Collectors.groupingBy(v -> String.valueOf(v.get("id"))));
        List<MatchResultDTO.ValueDTO> values = new ArrayList<>(8);
        List<Map<String, Object>> maps = vectorResults.stream().map(vectorResult -> {
            Chunk chunk = vectorResult.getChunk();
            String id = chunk.getId().split("_")[1];
            List<Map<String, Object>> tds = idTypeDatas.get(id);
            if (CollectionUtils.isNotEmpty(tds)) {
                HashMap<String, Object> newTypeData = new HashMap<>(tds.get(0));
                newTypeData.put("score", vectorResult.getScore());
                return newTypeData;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        log.info("RecallService.getMatchResult 相似度数据匹配完成，type:{}，耗时:{}", type, System.currentTimeMillis() - start);
        // Hits are regrouped by the row's valueType, and each group keeps the order in which the
        // search returned them.
        Map<String, List<Map<String, Object>>> valueTypeMap = maps.stream().collect(Collectors.groupingBy(v -> (String) v.get("valueType")));

        for (Map.Entry<String, List<Map<String, Object>>> valueTypeEntry : valueTypeMap.entrySet()) {
            String valueType = valueTypeEntry.getKey();
            List<MatchResultDTO.ContentDTO> contents = valueTypeEntry.getValue().stream().map(item -> {
                MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                c.setId((String) item.get("bId"));
                c.setKeyword((String) item.get("keyword"));
                c.setAlias((String) item.get("alias"));
                c.setExtend(Optional.ofNullable((String) item.get("extend")).map(JSON::parseObject).orElse(null));
                c.setScore((float) item.get("score"));
                c.setType(type);
                c.setValueType(valueType);
                return c;
            }).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(contents)) {
                MatchResultDTO.ValueDTO value = new MatchResultDTO.ValueDTO();
                value.setValueType(valueType);
                value.setContent(contents);
                values.add(value);
            }
        }

        if (CollectionUtils.isNotEmpty(values)) {
            MatchResultDTO matchResult = new MatchResultDTO();
            matchResult.setType(type);
            matchResult.setValue(values);
            return matchResult;
        }
        return null;
    }

    /**
     * <pre>
     * <b>结果去重.</b>
     * </pre>
     * @param result
     * @param textMatch
     */
    private void processResult(RecallResultDTO result, List<MatchResultDTO> textMatch) {

        // Each of the three lists is flattened to contents, and a null or empty list becomes an
        // empty one.
        List<MatchResultDTO.ContentDTO> exactContents = Optional.ofNullable(result.getExactMatch()).filter(CollectionUtils::isNotEmpty).map(e -> e.stream().map(MatchResultDTO::getValue).flatMap(Collection::stream).map(MatchResultDTO.ValueDTO::getContent).flatMap(Collection::stream).collect(Collectors.toList())).orElseGet(ArrayList::new);

        List<MatchResultDTO.ContentDTO> similarityContents = Optional.ofNullable(result.getSimilarityMatch()).filter(CollectionUtils::isNotEmpty).map(e -> e.stream().map(MatchResultDTO::getValue).flatMap(Collection::stream).map(MatchResultDTO.ValueDTO::getContent).flatMap(Collection::stream).collect(Collectors.toList())).orElseGet(ArrayList::new);

        List<MatchResultDTO.ContentDTO> textContents = Optional.ofNullable(textMatch).filter(CollectionUtils::isNotEmpty).map(e -> e.stream().map(MatchResultDTO::getValue).flatMap(Collection::stream).map(MatchResultDTO.ValueDTO::getContent).flatMap(Collection::stream).collect(Collectors.toList())).orElseGet(ArrayList::new);

        // 相似度匹配的结果去除精确匹配的结果
        Set<String> exactKeys = exactContents.stream().map(content -> content.getType() + "_" + content.getValueType() + "_" + content.getId()).collect(Collectors.toSet());
        List<MatchResultDTO.ContentDTO> filterSimilarityMatchs = similarityContents.stream().filter(content -> {
            String key = content.getType() + "_" + content.getValueType() + "_" + content.getId();
            return !exactKeys.contains(key);
        }).collect(Collectors.toList());
        // 相似度匹配的结果合并文本匹配的结果
        Set<String> similarityKeys = filterSimilarityMatchs.stream().map(content -> content.getType() + "_" + content.getValueType() + "_" + content.getId()).collect(Collectors.toSet());
        // A fuzzy text hit is added only when no vector hit has the same key, so for a shared key
        // the vector score is kept.
        filterSimilarityMatchs.addAll(textContents.stream().filter(content -> {
            String key = content.getType() + "_" + content.getValueType() + "_" + content.getId();
            return !similarityKeys.contains(key);
        }).collect(Collectors.toList()));

        // Sorting by descending score across both sources before regrouping puts each group's best
        // hits first.
        filterSimilarityMatchs.sort((o1, o2) -> o2.getScore().compareTo(o1.getScore()));

        result.setSimilarityMatch(convertMatchResult(filterSimilarityMatchs));
    }

    // 获取当前使用的向量化模型
    public EmbeddingModel getEmbeddingModel() {

        // The model name comes from the INDEXSERVICE field of the config, and a name that is not
        // an EmbeddingModel constant makes valueOf throw.
        String embedding = Optional.ofNullable(queryCahceObject()).map(o -> o.getString(RecallConstant.INDEXSERVICE)).orElse(null);

        if (StringUtils.isNotEmpty(embedding)) {
            EmbeddingModel embeddingModel = EmbeddingModel.valueOf(embedding);

            if (EmbeddingModel.CHATBI_EMBEDDING == embeddingModel) {
                // queryCahceObject is called a second time here. For CHATBI_EMBEDDING a positive
                // dimension is set on the enum constant, which is shared by the whole process.
                Integer dimension = queryCahceObject().getInteger("dimension");
                if (null != dimension && dimension > 0) {
                    embeddingModel.setDimension(dimension);
                }
            }
            return embeddingModel;
        } else {
            // A missing model is an error for every caller that needs one: deletes, syncs and
            // similarity search.
            throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.NO_EMBEDDING_ERROR));
        }
    }

    public JSONObject queryCahceObject() {

        // 环境变量优先
        JSONObject embedding = ChatBiConfig.getChatBISysEnv("embedding");
        // A non-empty embedding environment config wins, and it is always reported as the
        // CHATBI_EMBEDDING model, whatever INDEXSERVICE it held.
        if (null != embedding && !embedding.isEmpty()) {

            embedding.put(RecallConstant.INDEXSERVICE, EmbeddingModel.CHATBI_EMBEDDING.getModelName());
            return embedding;
        }
        JSONObject jsonObject = new JSONObject();
        // Otherwise the cached config is used, which is kept for 30 minutes. On a miss, the config
        // entity is loaded and only its non-empty CONFIGS fields are copied.
        String json = CacheUtils.get(RecallConstant.CACHEKEY, RecallConstant.INDEXSERVICE);
        if (StringUtils.isEmpty(json)) {
            DynamicObject config = BusinessDataServiceHelper.loadSingle(RecallConstant.GAI_CBI_CONFIG, new QFilter[0]);
            if (ObjectUtils.isEmpty(config)) {
                // No config entity gives null, which getEmbeddingModel turns into its no-embedding
                // error.
                return null;
            }
            for (String k : RecallConstant.CONFIGS) {
                String v = config.getString(k);
                if (StringUtils.isNotEmpty(v)) {
                    jsonObject.put(k, v);
                }
            }
            // An entity with no values is not cached, so each call loads it again and returns the
            // empty object.
            if (!jsonObject.isEmpty()) {
                CacheUtils.set(RecallConstant.CACHEKEY, RecallConstant.INDEXSERVICE, jsonObject.toJSONString(), 30 * 60);
            }
        } else {
            jsonObject = JSONObject.parseObject(json);
        }

        return jsonObject;
    }

    public MatchResultDTO loadSystemConfig(String content) {

        log.info("RecallService.textMatch 全文匹配类型开始，type:systemConfig");
        long startTime = System.currentTimeMillis();
        // 匹配内容分词ngram
        Map<Integer, List<Object[]>> nGram = NGram.getNGramHasIndex(content, 1);

        List<MatchResultDTO.ValueDTO> values = new ArrayList<>(4);

        // Without a system config resource, no hits are produced.
        SystemConfig systemConfig = RecallResourceLoader.loadSystemConfig();
        if (null == systemConfig) {
            return null;
        }
        List<SystemConfig.Config> configs = systemConfig.getConfigs();

        // Configs are grouped by valueType, and each group becomes one ValueDTO of the result.
        Map<String, List<SystemConfig.Config>> valueTypeMap = configs.stream().collect(Collectors.groupingBy(SystemConfig.Config::getValueType));

        for (Map.Entry<String, List<SystemConfig.Config>> valueType : valueTypeMap.entrySet()) {

            List<MatchResultDTO.ContentDTO> contents = valueType.getValue().stream().map(item -> {
                List<MatchResultDTO.ContentDTO> contentDTOs = new ArrayList<>();
                String keyword = item.getKeyword();
                String alias = item.getAlias();

                String patternStr = item.getPattern();

                if (StringUtils.isNotEmpty(patternStr)) {
                    // The pattern is compiled for each config on each call and matched
                    // case-insensitively; every match becomes an exact hit with score 1.0.
                    Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(content);
                    int endIndex = 0;
                    while (matcher.find()) {
                        String word = matcher.group();
                        // The start is found by searching for the matched text from the previous
                        // end, which is inclusive here. Text 2023 found at 4 gives endIndex 7, and
                        // the next search starts at 7.
                        int startIndex = content.indexOf(word, endIndex);
                        endIndex = startIndex + word.length() - 1;

                        MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();
                        c.setKeyword(keyword);
                        c.setAlias(alias);
                        c.setMatchType("ALIAS");
                        c.setAliasContent(word);
                        c.setText(word);
                        c.setStartIndex(startIndex);
                        c.setEndIndex(endIndex);
                        c.setExactMatch(true);
                        c.setScore(1.0F);
                        c.setExtend(item.getExtend());
                        c.setType(systemConfig.getType());
                        c.setValueType(valueType.getKey());

                        contentDTOs.add(c);
                    }
                }

                // Keyword and alias are also matched against the n-grams, and each hit takes its
                // matchType from what matchNgram reports.
                List<Map<String, Object>> matchNgrams = NGram.matchNgram(content, nGram, keyword, alias, true);
                if (CollectionUtils.isEmpty(matchNgrams)) {
                    return contentDTOs;
                }
                contentDTOs.addAll(matchNgrams.stream().map(matchNgram -> {
                    MatchResultDTO.ContentDTO c = new MatchResultDTO.ContentDTO();

                    c.setKeyword(keyword);
                    c.setAlias(alias);
                    c.setMatchType((String) matchNgram.get("type"));
                    c.setAliasContent((String) matchNgram.get("content"));
                    c.setText((String) matchNgram.get("content"));
                    c.setStartIndex((Integer) matchNgram.get("startIndex"));
                    c.setEndIndex((Integer) matchNgram.get("endIndex"));
                    c.setExactMatch(true);
                    c.setScore(1.0F);
                    c.setExtend(item.getExtend());
                    c.setType(systemConfig.getType());
                    c.setValueType(valueType.getKey());

                    return c;

                }).collect(Collectors.toList()));
                return contentDTOs;
            }).flatMap(Collection::stream).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(contents)) {
                MatchResultDTO.ValueDTO value = new MatchResultDTO.ValueDTO();
                value.setValueType(valueType.getKey());
                value.setContent(contents);
                values.add(value);
            }
        }

        log.info("RecallService.textMatch 全文匹配类型完成，type:systemConfig，耗时:{}ms", System.currentTimeMillis() - startTime);
        // All hits carry the system config's type; textMatch keeps them only when that type is
        // searched.
        if (CollectionUtils.isNotEmpty(values)) {
            MatchResultDTO matchResult = new MatchResultDTO();
            matchResult.setType(systemConfig.getType());
            matchResult.setValue(values);
            return matchResult;
        }

        return null;
    }

    public Map<String, List<Map<String, Object>>> sourceData(String indexName) {
        Map<String, Object> indexInfo = queryIndexInfoById(indexName);
        if (null == indexInfo) {
            log.error("RecallService.search 索引为空，indexName:{}", indexName);
            return null;
        }
        // 复制一份，避免修改内存缓存
        Map<String, List<Map<String, Object>>> result = new HashMap<>(queryTableData((String) indexInfo.get("tableName")));

        // The copy is shallow, so the row lists still belong to the cache and must not be changed
        // by callers. System config rows are added under their type and replace any table type
        // with the same name.
        result.putAll(getSystemConfig());

        // 过滤别名数据
        result.remove("ALIAS");

        // Returns the table rows by type plus the system config, without the ALIAS list; an
        // unknown index gives null.
        return result;
    }

    /**
     * Turns the system config items into row-like maps with keyword, alias, valueType,
     * functionName and extend as JSON text, all under the config's type. No config gives an empty
     * map.
     */
    public Map<String, List<Map<String, Object>>> getSystemConfig() {

        SystemConfig systemConfig = RecallResourceLoader.loadSystemConfig();
        if (null != systemConfig) {
            List<Map<String, Object>> configs = systemConfig.getConfigs().stream().map(item -> {
                Map<String, Object> map = new HashMap<>(4);
                map.put("keyword", item.getKeyword());
                map.put("alias", item.getAlias());
                map.put("valueType", item.getValueType());
                map.put("functionName", item.getFunctionName());
                map.put("extend", JSONObject.toJSONString(item.getExtend()));
                return map;
            }).collect(Collectors.toList());

            Map<String, List<Map<String, Object>>> result = new HashMap<>();
            result.put(systemConfig.getType(), configs);
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Drops the local row cache for the table and the shared marker entry. Removing the shared
     * entry makes every process, this one included, reload the table and rebuild its index on the
     * next queryTableData.
     */
    private void clearCache(String tableName) {
        CACHE_TABLE_DATA.remove(tableName);
        CACHE_TABLE_DATA.remove(tableName + "_INVERTEDINDEX");
        CacheUtils.remove(RecallConstant.KEYWORDS_CACHE_KEY, tableName);
    }

    /**
     * Builds one character index per type, passing each row's position in its type list; a type
     * key is present even when its list is empty.
     */
    private Map<String, Map<String, List<IndexedItem>>> buildInvertedIndex(Map<String, List<Map<String, Object>>> data) {
        Map<String, Map<String, List<IndexedItem>>> invertedIndexMap = new HashMap<>(4);
        for (Map.Entry<String, List<Map<String, Object>>> entry : data.entrySet()) {
            Map<String, List<IndexedItem>> invertedIndex = new HashMap<>();
            String type = entry.getKey();
            invertedIndexMap.put(type, invertedIndex);
            List<Map<String, Object>> items = entry.getValue();
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = items.get(i);
                String keyword = (String) item.get("keyword");
                String valueType = (String) item.get("valueType");
                addToInvertedIndex(invertedIndex, keyword, type, valueType, i);
            }
        }
        return invertedIndexMap;
    }

    /**
     * <pre>
     * <b>将关键词添加到倒排索引中.</b>
     * </pre>
     *
     *
     * @param invertedIndex
     * @param word
     * @param type
     * @param itemIndex

     */
    private void addToInvertedIndex(Map<String, List<IndexedItem>> invertedIndex, String word, String type, String valueType, int itemIndex) {
        // Adds one entry per non-whitespace character, upper-cased, so a repeated character adds
        // the same row more than once: keyword AAB puts two entries under A and one under B.
        for (int i = 0; i < word.length(); i++) {
            String character = String.valueOf(word.charAt(i)).toUpperCase();
            if (!character.trim().isEmpty()) { // 跳过空白字符
                invertedIndex.computeIfAbsent(character, k -> new ArrayList<>()).add(new IndexedItem(word, type, valueType, itemIndex));
            }
        }
    }

    /**
     * <pre>
     * <b>判断是否应该跳过已选择的token.</b>
     * </pre>
     *
     *
     * @param selectTokens
     * @param startIndex
     * @param endIndex

     */
    private boolean shouldSkipToken(List<TokenDTO> selectTokens, Integer startIndex, Integer endIndex) {
        // A token is skipped when its start falls in [start, end) of a selected token, or its end
        // falls in (start, end]. For example, a selected span from 2 to 4 skips tokens starting at
        // 2 or 3 and tokens ending at 3 or 4.
        if (CollectionUtils.isEmpty(selectTokens)) {
            return false;
        }
        return selectTokens.stream()
                .anyMatch(st -> (startIndex >= st.getStartIndex() && startIndex < st.getEndIndex())
                        || (endIndex <= st.getEndIndex() && endIndex > st.getStartIndex()));
    }

    /**
     * <pre>
     * <b>使用堆栈找到候选项.</b>
     * </pre>
     *
     *
     * @param invertedIndex
     * @param token
     */
    private List<IndexedItem> findCandidates(Map<String, List<IndexedItem>> invertedIndex, String token) {
        // Fetches the posting list of each upper-cased character of the token, and any missing
        // character means no keyword has it, so the result is empty. The stack holds only one
        // list, the smallest seen so far: lists of 40, 12 and 30 items leave the 12. Tokens must
        // be non-empty, because otherwise nothing is pushed before the final pop.
        Stack<List<IndexedItem>> stack = new Stack<>();
        for (int i = 0; i < token.length(); i++) {
            String ch = String.valueOf(token.charAt(i)).toUpperCase();
            List<IndexedItem> items = invertedIndex.get(ch);
            if (items == null) {
                return Collections.emptyList();
            }
            if (stack.isEmpty()) {
                stack.push(items);
            } else {
                // 保留候选数量较少的一侧以缩小范围

                List<IndexedItem> oldItems = stack.peek();
                if (oldItems.size() > items.size()) {
                    stack.pop();
                    stack.push(items);
                }
            }
        }
        // The copy keeps the returned list separate from the cached posting list.
        return new ArrayList<>(stack.pop());
    }

    /**
     * <pre>
     * <b>检查token是否已经匹配.</b>
     * </pre>
     *
     *
     * @param matchedContents
     * @param startIndex
     * @param endIndex

     */
    private boolean isAlreadyMatched(Set<MatchResultDTO.ContentDTO> matchedContents, Integer startIndex, Integer endIndex) {
        // Inclusive test: a token that touches any earlier hit, even sharing only its first or
        // last position, counts as already matched.
        return matchedContents.stream()
                .anyMatch(mc -> (startIndex >= mc.getStartIndex() && startIndex <= mc.getEndIndex())
                        || (endIndex <= mc.getEndIndex() && endIndex >= mc.getStartIndex()));
    }

    /**
     * <pre>
     * <b>计算匹配得分.</b>
     * </pre>
     *
     *
     * @param token
     * @param keyword

     */
    private float calculateMatchScore(String token, String keyword) {
        // 统计token中的字符（包括重复字符）
        Map<Character, Integer> tokenCharCount = new HashMap<>(4); // token中的每个字符出现的次数
        // Counts each upper-cased character of the token, repeats included.
        for (char c : token.toUpperCase().toCharArray()) {
            tokenCharCount.put(c, tokenCharCount.getOrDefault(c, 0) + 1);
        }

        // 统计keyword中的字符（包括重复字符）
        Map<Character, Integer> keywordCharCount = new HashMap<>(4); // keyword中的每个字符出现的次数
        for (char c : keyword.toUpperCase().toCharArray()) {
            keywordCharCount.put(c, keywordCharCount.getOrDefault(c, 0) + 1);
        }

        // 检查keyword中是否包含token中所有字符及其重复次数
        for (Map.Entry<Character, Integer> entry : tokenCharCount.entrySet()) {
            Character ch = entry.getKey();
            Integer countInToken = entry.getValue();

            // 确保keyword中包含该字符并且至少有相同的次数
            Integer countInKeyword = keywordCharCount.get(ch);
            if (countInKeyword == null || countInKeyword < countInToken) {
                return 0.0f; // 如果有缺失字符或不足的重复次数，直接返回0
            }
        }

        // 如果所有字符都符合要求，检查字符种类数是否相同
        if (tokenCharCount.size() == keywordCharCount.size()) {
            return 1.0f;
        }

        // 计算相似度：token长度除以keyword长度，保留四位小数
        return new BigDecimal(token.length()).divide(new BigDecimal(keyword.length()), 4, RoundingMode.HALF_UP).floatValue();
    }
}
