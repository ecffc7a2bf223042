/*
 * Routes vector storage and search for many entities through one shared client, keeping one lazily
 * built VDBService per entity id in a concurrent map. Text becomes vectors through an embedding
 * service chosen from the model given at construction. A search fans one query out to each
 * entity's service, merges and ranks the hits, then passes them through the registered plugins in
 * order. A store passes a single chunk through each plugin's preStore before writing it. Dropping
 * or clearing an entity evicts and closes its cached service, so the next call builds a fresh one.
 */
package kd.ai.chatbi.recallengine.vector.vdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingFactory;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingService;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorQuery;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.plugin.VectorStorePlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VDBVectorStoreService implements AutoCloseable {

    private static final Log log = LogFactory.getLog(VDBVectorStoreService.class);
    /**
     * Per-entity services keyed by entity id. getVDBService fills it, while dropCollection and
     * deleteAll remove single entries.
     */
    private Map<String, VDBService> vdbServiceByFormId = new ConcurrentHashMap<>();
    private final VDBClientWrapper vdbClient;
    private final EmbeddingService embeddingService;

    public VDBVectorStoreService(EmbeddingModel embeddingModel, VDBClientWrapper vdbClient) {
        this.vdbClient = vdbClient;
        this.embeddingService = EmbeddingFactory.create(embeddingModel);
    }

    public EmbeddingService getEmbeddingService() {
        return embeddingService;
    }

    /**
     * Plugins run in list order, and each postSearch or preStore call receives the previous
     * plugin's output.
     */
    private List<VectorStorePlugin> vectorStorePluginList = new ArrayList<>(16);

    public List<VectorStorePlugin> getVectorStorePluginList() {
        return vectorStorePluginList;
    }

    public void addVectorStorePlugin(VectorStorePlugin vectorStorePlugin) {
        this.vectorStorePluginList.add(vectorStorePlugin);
    }

    /**
     * Builds and initializes a service for one entity but does not cache it. Only getVDBService
     * puts the result into the map. A failure is logged and rethrown unchanged.
     */
    public VDBService initialize(String entityId) {
        log.info("Initializing new VDBVectorStoreService for formId: {}", Objects.toString(entityId, "NULL"));
        try {
            VDBService vdbService = new VDBService(vdbClient, entityId);
            vdbService.initialize();
            log.info("Successfully initialized VDBVectorStoreService for formId: {}", entityId);
            return vdbService;
        } catch (Exception e) {
            log.error("Failed to initialize VDBVectorStoreService for formId: " + entityId, e);
            throw e;
        }
    }

    private VDBService getVDBService(String entityId) {
        // exists only feeds the log line. computeIfAbsent does the real check-and-create
        // atomically, so concurrent first calls for one id initialize it once. If initialize
        // throws, nothing is stored and the next call tries again.
        boolean exists = vdbServiceByFormId.containsKey(entityId);
        log.debug("Getting VDBVectorStoreService for entityId: {}, exists: {}", entityId, exists);
        return vdbServiceByFormId.computeIfAbsent(entityId, (key) -> initialize(entityId));
    }

    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, String content, Integer topK, Integer searchType) {
        // The text is embedded on every call. Callers holding a vector already can use the
        // overloads below to skip this.
        EmbeddingVector queryVector = embeddingService.embed(content);
        return this.search(entityIds, knowledgeIds, topK, queryVector, searchType);
    }

    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, Integer topK, EmbeddingVector queryVector, Integer searchType) {
        // -1.0f means no score threshold. The same default is applied further down when threshold
        // is null.
        return this.search(entityIds, knowledgeIds, topK, queryVector, searchType, -1.0f);
    }

    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, Integer topK, EmbeddingVector queryVector, Integer searchType, Float threshold) {
        return this.search(entityIds, knowledgeIds, topK, queryVector, searchType, threshold, null);
    }

    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, Integer topK, EmbeddingVector queryVector, Integer searchType, Float threshold, List<String> filters) {
        VectorQuery query = new VectorQuery();
        query.setRepositoryIds(entityIds);
        query.setKnowledgeIds(knowledgeIds);
        // With a null vector the query carries no vector and no text, and the per-entity services
        // receive it that way.
        if (null != queryVector) {
            query.setQueryVector(queryVector.getVector());
            query.setQueryText(queryVector.getOriginalText());
        }
        query.setFilters(filters);
        // Nulls fall back to searchType 1, topK 100 and limitScore -1.0. For example, search(ids,
        // kids, null, v, null) queries with topK 100 and searchType 1.
        query.setSearchType(Optional.ofNullable(searchType).orElseGet(() -> 1));
        query.setTopK(Optional.ofNullable(topK).orElseGet(() -> 100));
        query.setLimitScore(Optional.ofNullable(threshold).orElseGet(() -> -1.0f));
        return this.doSearch(query);
    }

    private List<VectorResult> doSearch(VectorQuery vectorQuery) {
        List<String> entityIds = vectorQuery.getRepositoryIds();
        // entityIds must not be null. An empty list gives an empty result, which still passes
        // through the plugins.
        log.debug("Performing vector search across {} forms, topK: {}", entityIds.size(), vectorQuery.getTopK());

        // Hits from every entity are merged into one list. It is sorted by descending score, best
        // first, and then cut to topK. For example, two entities returning 80 hits each, with topK
        // 100, keep the 100 best in total.
        List<VectorResult> result = entityIds.stream()
                .flatMap(entityId -> {
                    // Entities are queried one after another on the calling thread, and each one's
                    // service is created on first use.
                    VDBService vdbService = getVDBService(entityId);
                    return vdbService.query(vectorQuery).stream();
                })
                .sorted(Comparator.comparingDouble(VectorResult::getScore).reversed())
                .limit(vectorQuery.getTopK())
                .collect(Collectors.toList());

        // Plugins see the list already ranked and cut to topK, and may reorder, filter or replace
        // it. The method returns whatever the last plugin hands back.
        if (!vectorStorePluginList.isEmpty()) {
            for (VectorStorePlugin vectorStorePlugin : vectorStorePluginList) {
                result = vectorStorePlugin.postSearch(result);
            }
        }


        log.info("Search completed, found {} results across {} forms", result.size(), entityIds.size());
        return result;
    }

    public void save(String entityId, String chunkId, String content) {
        Chunk vectorChunk = new Chunk();
        vectorChunk.setEntityId(entityId);
        vectorChunk.setId(chunkId);
        vectorChunk.setContent(content);
        this.save(vectorChunk);
    }

    public void save(Chunk chunk) {
        EmbeddingVector embed = this.embeddingService.embed(chunk.getContent());
        // The vector comes from this service's embedding model. The overload below takes a
        // precomputed vector and skips the embedding call.
        VectorChunk vectorChunk = VectorChunk.asVector(chunk, embed.getVector());
        doStore(vectorChunk);
    }

    public void save(Chunk chunk, List<Float> vector) {
        VectorChunk vectorChunk = VectorChunk.asVector(chunk, vector);
        doStore(vectorChunk);
    }

    private boolean doStore(VectorChunk vectorChunk) {
        // The target entity is read before the plugins run, so a plugin that changes the chunk's
        // entity does not change where it is stored.
        String entityId = vectorChunk.getChunk().getEntityId();
        log.debug("Storing single vector chunk for entityId: {}, chunkId: {}", entityId, vectorChunk.getChunk().getId());
        VDBService vdbService = getVDBService(entityId);

        List<VectorChunk> vectorChunks = Collections.singletonList(vectorChunk);
        for (VectorStorePlugin vectorStorePlugin : this.vectorStorePluginList) {
            vectorChunks = vectorStorePlugin.preStore(vectorChunks);
        }

        // Only the first element of the plugin output is stored. An empty list from a plugin makes
        // get(0) throw.
        boolean result = vdbService.store(vectorChunks.get(0));

        log.info("Vector chunk storage completed for entityId: {}, chunkId: {}, success: {}", entityId, vectorChunk.getChunk().getId(), result);
        return result;
    }

    public void delete(String entityId, List<String> chunkIds) {
        log.debug("Deleting {} chunks from entityId: {}", chunkIds.size(), entityId);
        VDBService vdbService = getVDBService(entityId);

        vdbService.delete(chunkIds);
    }

    /**
     * Deletes by knowledge ids rather than chunk ids and returns the number VDBService reports.
     */
    public long deleteByFilter(String entityId, List<Long> kowledgeIds) {
        log.debug("Deleting {} chunks from entityId: {}", kowledgeIds.size(), entityId);
        VDBService vdbService = getVDBService(entityId);

        return vdbService.deleteByFilter(kowledgeIds);
    }

    public void dropCollection(String entityId) {
        // This may create and initialize a service only to drop it. Afterwards the entry is
        // removed and closed, so a later call builds a new service through initialize.
        VDBService vdbService = getVDBService(entityId);
        vdbService.dropCollection();
        VDBService remove = this.vdbServiceByFormId.remove(entityId);
        if (remove != null) {
            remove.close();
        }
    }

    public void deleteAll(String entityId) {
        VDBService vdbService = getVDBService(entityId);

        // After clearing, the cached service is evicted and closed just as in dropCollection, so
        // later calls start from a fresh instance.
        vdbService.deleteAll();

        VDBService remove = this.vdbServiceByFormId.remove(entityId);

        if (remove != null) {
            remove.close();
        }
    }

    @Override
    public void close() {
        // Closes each cached service but leaves the entries in the map. The vdbClient passed to
        // the constructor is not closed here.
        for (VDBService vdbService : vdbServiceByFormId.values()) {
            vdbService.close();
        }
    }

    public long count(String entityId) {
        // Each call builds a fresh service without calling initialize or caching it, so counting
        // never adds an entry to the map.
        VDBService vdbService = new VDBService(this.vdbClient, entityId);
        return vdbService.count();
    }
}
