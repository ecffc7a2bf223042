package kd.ai.chatbi.recallengine.vector.vdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.ai.chatbi.recallengine.common.utils.RecallExceptionUtil;
import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorQuery;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Core service class for vector database operations.
 * 
 * Provides vector storage, search, and management capabilities using vector database.
 */
class VDBService implements AutoCloseable {

    private static final Log log = LogFactory.getLog(VDBService.class);

    // Batch size for bulk operations
    private static final int BATCH_SIZE = 1000;
    
    // Metadata field names
    private static final String VECTOR_FIELD_NAME = "vector";
    private final static String[] OUT_FIELDS = new String[]{"knowledgeId", "content"};

    private static final String CONTENTTEXT_FIELD_NAME = "contentText";
    private static final String FILTER_FIELD_NAME = "filter";

    // Indicates whether the collection has been initialized
    private final AtomicBoolean initialized = new AtomicBoolean();
    
    // Components
    private final VDBClientWrapper vdbClient;
    private final VDBServiceConverter converter;
    
    // Collection metadata
    private final String formId;

    // The schema that currently exists in the collection
    private CollectionMeta collectionMeta;
    // collection name
    private String collectionName;

    // Caches the list of newly added fields
    private static final Map<String, List<String>> HAS_NEW_FIELDS = new ConcurrentHashMap<>();
    
    /**
     * Constructs a new VDBService with the specified parameters.
     * 
     * @param vdbClient The initialized vector database wrapper
     * @param formId The form id used to build the collection name
     */
    public VDBService(VDBClientWrapper vdbClient, String formId) {
        this.vdbClient = vdbClient;
        this.formId = formId;
        this.converter = new VDBServiceConverter(formId);
        collectionName = generateCollectionName();
        // Special handling for New and Old Columns (compatible)
        // The initial settings are new columns
        // Determine whether the current collection has a new field during initialization
        collectionMeta = buildCollectionMeta(collectionName, true, true);
    }
    
    /**
     * Initializes the service by setting up the collection.
     * This method is idempotent and can be safely called multiple times.
     */
    public synchronized void initialize() {
        if (!initialized.get()) {
            try {
                // createCollection's result is read as "already existed". False means the full
                // schema built in the constructor was just created, so both new fields are
                // recorded. True means the server schema is read once per collection name in this
                // JVM.
                log.info("Initializing vector database collection: {}", collectionName);
                
                // Create collection if it doesn't exist
                boolean existsCollection = vdbClient.createCollection(collectionMeta);

                // Special handling for New and Old Columns (compatible)
                if (!existsCollection) {
                    // Indicates that the collection has just been created
                    HAS_NEW_FIELDS.put(collectionName, Arrays.asList(CONTENTTEXT_FIELD_NAME, FILTER_FIELD_NAME));
                } else if (!HAS_NEW_FIELDS.containsKey(collectionName)) {
                    // OPT Query the metadata information of the server
                    CollectionMeta onlineCollectionMeta = vdbClient.queryMeta(this.collectionName);
                    // Later instances skip this lookup through the static map and take the schema
                    // it records.
                    FieldMeta[] fields = onlineCollectionMeta.getFields();
                    boolean hasContentText = false;
                    boolean hasFilter = false;
                    for (FieldMeta field : fields) {
                        // TODO By default, the fields exist both at the same time或同时不存在
                        hasContentText = hasContentText || CONTENTTEXT_FIELD_NAME.equals(field.getName());
                        hasFilter = hasFilter || FILTER_FIELD_NAME.equals(field.getName());
                    }
                    // Both fields are present, so the full schema from the constructor stays in
                    // use.
                    if (hasContentText && hasFilter) {
                        HAS_NEW_FIELDS.put(collectionName, Arrays.asList(CONTENTTEXT_FIELD_NAME, FILTER_FIELD_NAME));
                    } else {
                        // contentText is present without filter. Rows carry contentText but no
                        // filter column, and the schema is rebuilt to match.
                        if (hasContentText) {
                            HAS_NEW_FIELDS.put(collectionName, Collections.singletonList(CONTENTTEXT_FIELD_NAME));
                            collectionMeta = buildCollectionMeta(collectionName, true, false);
                        } else {
                            // Neither field is present, so no map entry is made. doStore then
                            // writes four columns, and query() falls back to search().
                            collectionMeta = buildCollectionMeta(collectionName, false, false);
                        }
                    }
                } else {
                    List<String> newFields = HAS_NEW_FIELDS.get(collectionName);
                    collectionMeta = buildCollectionMeta(collectionName, newFields.contains(CONTENTTEXT_FIELD_NAME), newFields.contains(FILTER_FIELD_NAME));
                }
                // Set only once the schema is settled, so no other thread uses it half-built.
                initialized.set(true);
                
                log.info("Successfully initialized vector database collection: {}", collectionName);
            } catch (Exception e) {
                // The failure is logged and not rethrown. The flag stays false, so the next
                // search, store or delete call retries initialization.
                initialized.set(false);
                log.error("Failed to initialize vector database collection: {}", collectionName, e);
            }
        }
    }

    /**
     * 构建schema
     */
    private CollectionMeta buildCollectionMeta(String collectionName, boolean contentTextField, boolean filterField) {
        // The field order here is the column order that doStore appends positionally: id, vector,
        // knowledgeId, content, then contentText and filter when present. Reordering fields breaks
        // inserts. The vector dimension comes from the client and must equal the size that
        // validateVector checks.
        CollectionMeta collection = new CollectionMeta();
        collection.setName(collectionName);
        collection.addField(new IdFieldMeta());
        // OPT Modify the dimension type information of the field
        collection.addField(new VectorFieldMeta(VECTOR_FIELD_NAME, DataType.DOUBLE, vdbClient.getDimension(), VectorSimilarity.COSINE));
        collection.addField(new FieldMeta("knowledgeId", DataType.INT64));
        collection.addField(new FieldMeta("content", DataType.STRING));

        // Special handling for New and Old Columns (compatible)
        if (contentTextField) {
            // contentText is the tokenized field that query() runs textMatch against.
            collection.addField(FieldMeta.text(CONTENTTEXT_FIELD_NAME, TokenizeType.DEFAULT));
        }
        if (filterField) {
            collection.addField(new FieldMeta(FILTER_FIELD_NAME, DataType.STRING));
        }
        return collection;
    }
    
    /**
     * Performs vector similarity search.
     * 
     * @param query vector query parameters
     * @return list of matching vector results
     * @throws IllegalArgumentException if query is null or invalid
     */
    public List<VectorResult> search(VectorQuery query) {
        // Validation runs outside the try, so an IllegalArgumentException reaches the caller
        // unwrapped rather than as a KDBizException.
        validateQuery(query);
        log.debug("Performing vector search: collection={}, topK={}", 
                collectionName, Objects.toString(query.getTopK(), "NULL"));
        
        try {
            if (!initialized.get()) {
                initialize();
            }

            // Convert List<Float> to double[]
            List<Float> queryVector = query.getQueryVector();
            // This path needs a query vector. validateQuery also admits text-only queries, which
            // only query() handles without a vector.
            double[] destVector = new double[queryVector.size()];
            for (int i = 0; i < queryVector.size(); i++) {
                destVector[i] = queryVector.get(i);
            }

            // Build query filter conditions
            Filter filter = buildSearchFilter(query);
            // topK is already bounded to 1..1000 by validateQuery. A null filter means no
            // restriction.
            CollectionData collectionData = vdbClient.search(collectionName,
                    VECTOR_FIELD_NAME, destVector, query.getTopK(),
                    OUT_FIELDS, filter);
            
            List<VectorResult> vectorResults = converter.toVectorResults(collectionData);
            
            // Filter by minimum score if specified
            List<VectorResult> filteredResults = filterResults(vectorResults, query.getLimitScore());
            
            log.info("Search completed: total results={}, filtered results={}", 
                    vectorResults != null ? vectorResults.size() : 0,
                    filteredResults != null ? filteredResults.size() : 0);
            
            return filteredResults;
            
        } catch (Exception e) {
            log.error("Vector search operation failed", e);
            // Only the message of the original exception is carried into the error.
            throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.VECTOR_STORE_READ_ERROR, "Vector search failed: " + e.getMessage()));
        }
    }

    /**
     * Constructs search filter conditions.
     * 
     * @param query the vector query
     * @return filter object or null if no conditions
     */
    private Filter buildSearchFilter(VectorQuery query) {
        // Each list becomes equal() for one element or in() over a deduplicated set, and all
        // conditions are ANDed. For example, knowledgeIds [7, 9, 7] gives in(knowledgeId, {7, 9}).
        // A list [7, 7] still takes the in() branch, with the set {7}.
        List<Filter> conditions = new ArrayList<>();
        
        // Knowledge ID filter
        if (query.getKnowledgeIds() != null && !query.getKnowledgeIds().isEmpty()) {
            if (query.getKnowledgeIds().size() == 1) {
                conditions.add(Filter.equal("knowledgeId", query.getKnowledgeIds().get(0)));
            } else {
                Set<Long> uniqueKnowledgeIds = new HashSet<>(query.getKnowledgeIds());
                Object[] knowledgeIdArray = uniqueKnowledgeIds.toArray();
                conditions.add(Filter.in("knowledgeId", knowledgeIdArray));
            }
        }
        
        // Chunk ID filter
        if (query.getChunkIds() != null && !query.getChunkIds().isEmpty()) {
            if (query.getChunkIds().size() == 1) {
                conditions.add(Filter.equal("id", query.getChunkIds().get(0)));
            } else {
                Set<String> uniqueChunkIds = new HashSet<>(query.getChunkIds());
                Object[] chunkIdArray = uniqueChunkIds.toArray();
                conditions.add(Filter.in("id", chunkIdArray));
            }
        }
        
        // Filter条件
        if (query.getFilters() != null && !query.getFilters().isEmpty()) {
            if (query.getFilters().size() == 1) {
                conditions.add(Filter.equal(FILTER_FIELD_NAME, query.getFilters().get(0)));
            } else {
                Set<String> uniqueFilters = new HashSet<>(query.getFilters());
                Object[] filtersArray = uniqueFilters.toArray();
                conditions.add(Filter.in(FILTER_FIELD_NAME, filtersArray));
            }
        }

        // Combine all conditions with AND logic
        if (conditions.isEmpty()) {
            // Null means the search is unrestricted.
            return null;
        } else if (conditions.size() == 1) {
            return conditions.get(0);
        } else {
            return Filter.and(conditions.toArray(new Filter[0]));
        }
    }

    /**
     * Stores a single vector in the vector database.
     * 
     * @param vectorChunk the vector to store
     * @return true when the vector has been stored
     * @throws IllegalArgumentException if vectorChunk is null
     */
    public boolean store(VectorChunk vectorChunk) {
        // A null chunk is rejected here, before the try, so it surfaces as
        // IllegalArgumentException.
        if (vectorChunk == null || vectorChunk.getChunk() == null) {
            log.warn("Failed to store vector chunk: chunk is null");
            throw new IllegalArgumentException("Vector chunk cannot be null");
        }
        
        validateVector(vectorChunk);
        
        try {
            log.debug("Storing single vector chunk: id={}", vectorChunk.getChunk().getId());
            
            doStore(Collections.singletonList(vectorChunk));
            
            log.info("Successfully stored vector chunk: id={}", vectorChunk.getChunk().getId());

        } catch (Exception e) {
            log.error("Failed to store vector chunk: id=" + vectorChunk.getChunk().getId(), e);
            // Errors from doStore arrive already wrapped and are wrapped again here, with the
            // cause kept.
            throw new KDBizException(e, new ErrorCode(RecallErrorEnum.VECTOR_STORE_WRITE_ERROR.getErrorCode(), "Store operation failed: " + e.getMessage()));
        }
        // Reaching this line means the insert returned. Every failure throws instead of returning
        // false.
        return true;
    }

   /**
     * Deletes vectors by their IDs.
     * 
     * @param chunkIds list of vector IDs to delete
     */
    public void delete(List<String> chunkIds) {
        // A null or empty list is a no-op that neither touches the server nor triggers
        // initialization.
        if (chunkIds == null || chunkIds.isEmpty()) {
            log.debug("No chunk IDs provided for deletion, skipping operation");
            return;
        }
        
        if (!initialized.get()) {
            initialize();
        }
        
        try {
            log.debug("Deleting vector chunks: count={}, collection={}", chunkIds.size(), collectionName);
            
            // Convert List<String> to Object[] for varargs
            Object[] idArray = new Object[chunkIds.size()];
            for (int i = 0; i < chunkIds.size(); i++) {
                idArray[i] = chunkIds.get(i);
            }
            vdbClient.delete(collectionName, idArray);
            
            log.info("Successfully deleted vector chunks: count={}, collection={}", chunkIds.size(), collectionName);
            
        } catch (Exception e) {
            log.error("Failed to delete chunks: chunkIds=" + chunkIds, e);
            throw new KDBizException(e, new ErrorCode(RecallErrorEnum.VECTOR_STORE_DELETE_ERROR.getErrorCode(), "Delete operation failed: " + e.getMessage()));
        }
    }
    
    /**
     * Closes the vector database client and releases resources.
     * This method should be called when the service is no longer needed.
     */
    @Override
    public void close() {
        try {
            log.info("Closing vector database client");
            // This closes the wrapper passed to the constructor. Exceptions are logged, so close()
            // never throws.
            vdbClient.close();
            log.info("Successfully closed vector database client");
        } catch (Exception e) {
            log.error("Failed to close vector database client", e);
        }
    }
    
    /**
     * Validates vector data before storage.
     * 
     * @param vectorChunk the vector to validate
     * @throws IllegalArgumentException if validation fails
     */
    private void validateVector(VectorChunk vectorChunk) {
        if (vectorChunk == null) {
            throw new IllegalArgumentException("Vector chunk cannot be null");
        }
        
        if (vectorChunk.getVector() == null) {
            throw new IllegalArgumentException("Vector cannot be null");
        }
        
        if (vectorChunk.getChunk() == null) {
            throw new IllegalArgumentException("Chunk data cannot be null");
        }
        
        // Validate vector dimension
        if (vectorChunk.getVector().size() != vdbClient.getDimension()) {
            throw new IllegalArgumentException(
                "Invalid vector dimension: expected=" + vdbClient.getDimension() + 
                ", actual=" + vectorChunk.getVector().size());
        }
        
    }
    
    /**
     * Validates query parameters.
     * 
     * @param query the query to validate
     * @throws IllegalArgumentException if validation fails
     */
    private void validateQuery(VectorQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        
        // At least one input is required. search() further needs the vector, and text matching
        // needs the text.
        if (query.getQueryVector() == null && query.getQueryText() == null) {
            throw new IllegalArgumentException("Either query vector or query text must be provided");
        }
        
        // The range is inclusive, 1..1000. For example, 0 and 1001 are rejected.
        if (query.getTopK() <= 0 || query.getTopK() > 1000) {
            throw new IllegalArgumentException("Invalid topK value: " + query.getTopK());
        }
    }
    
    /**
     * Performs the actual vector storage operation.
     * 
     * @param vectorChunks the vectors to store
     */
    private void doStore(List<VectorChunk> vectorChunks) {
        if (vectorChunks == null || vectorChunks.isEmpty()) {
            log.warn("No vector chunks to store");
            return;
        }
        
        if (!initialized.get()) {
            initialize();
        }
        
        log.info("Storing vectors: count={}, collection={}", vectorChunks.size(), collectionName);
        
        // CollectionData uses the current collectionMeta, so every row must have exactly as many
        // values as that schema has fields.
        try {
            // Convert internal Vector objects to CollectionData
            CollectionData collectionData = new CollectionData(collectionMeta, vectorChunks.size());
            
            // Convert each vector to CollectionData row
            for (VectorChunk chunk : vectorChunks) {
                // Skipped entries still count toward the capacity and the logged counts.
                if (chunk == null || chunk.getChunk() == null) {
                    log.warn("Skipping null vector chunk");
                    continue;
                }
                
                // Convert vector to proper format, List<Float> to double[]
                List<Float> floatVector = chunk.getVector();
                // A non-null vector is guaranteed on the store() path by validateVector.
                double[] doubleVector = new double[floatVector.size()];
                for (int i = 0; i < floatVector.size(); i++) {
                    doubleVector[i] = floatVector.get(i).doubleValue();
                }
                
                // IDs
                String id = StringUtils.isNotEmpty(chunk.getChunk().getId()) ? String.valueOf(chunk.getChunk().getId()) : UUID.randomUUID().toString().replace("-","");

                // Prepare row data based on cached field info
                long knowledgeId = 0L;
                // A missing chunk id becomes a 32-character random UUID without hyphens, so such a
                // row is always inserted as new. Null knowledgeId, content and filter become 0, ""
                // and "" because every column needs a value.
                if (chunk.getChunk().getKnowledgeId() != null) {
                    knowledgeId = chunk.getChunk().getKnowledgeId();
                }

                String content = "";
                if (chunk.getChunk().getContent() != null) {
                    content = chunk.getChunk().getContent();
                }

                String filter = "";
                if (chunk.getChunk().getFilter() != null) {
                    filter = chunk.getChunk().getFilter();
                }

                List<Object> rowData = new ArrayList<>();
                // The append order must follow the field order in buildCollectionMeta.
                rowData.add(id);
                rowData.add(doubleVector);
                rowData.add(knowledgeId);
                rowData.add(content);

                // Special handling for New and Old Columns (compatible)
                if (HAS_NEW_FIELDS.containsKey(collectionName)) {
                    // TODO How to create the data of Concat text?
                    // It currently contains contents. You can contact the designers of the database
                    rowData.add(content);
                    // filter is appended only when the collection was recorded as having it.
                    // Otherwise the row would be one column wider than the schema.
                    if (HAS_NEW_FIELDS.get(collectionName).contains(FILTER_FIELD_NAME)) {
                        rowData.add(filter);
                    }
                }

                collectionData.append(rowData.toArray());
            }
            
            // Batch insert
            log.info("insert vectors start: count={}, collection={}", vectorChunks.size(), collectionName);
            vdbClient.insert(collectionData);
            
            log.info("Successfully stored vectors: count={}, collection={}", vectorChunks.size(), collectionName);
            
        } catch (Exception e) {
            log.error("Failed to store vectors", e);
            throw new KDBizException(e, new ErrorCode(RecallErrorEnum.VECTOR_STORE_WRITE_ERROR.getErrorCode(), "Store operation failed: " + e.getMessage()));
        }
    }
    
    /**
     * Filters search results by minimum score threshold.
     * 
     * @param vectorResults the raw result chunks
     * @param limitScore the minimum score threshold
     * @return filtered result list
     */
    private List<VectorResult> filterResults(List<VectorResult> vectorResults, Float limitScore) {
        // A null or non-positive threshold disables filtering and returns the same list instance,
        // which may be the immutable empty list.
        if (limitScore == null || vectorResults == null || vectorResults.isEmpty() || limitScore <= 0) {
            return vectorResults;
        }
        
        List<VectorResult> filteredResults = new ArrayList<>();
        for (VectorResult result : vectorResults) {
            // The threshold is inclusive: a limit of 0.8 keeps 0.8 and drops 0.79. Input is sorted
            // by descending score, so the kept results form a prefix and their ranks stay 1..n.
            if (result.getScore() >= limitScore) {
                filteredResults.add(result);
            }
        }
        
        return filteredResults;
    }
    
    /**
     * Partitions a list into smaller chunks.
     * 
     * @param chunks the list to partition
     * @return list of sub-lists
     */
    private List<List<VectorChunk>> partition(List<VectorChunk> chunks) {
        if (chunks == null) {
            return Collections.emptyList();
        }

        // Batches are subList views of the input. For example, 2500 chunks give batches of 1000,
        // 1000 and 500.
        List<List<VectorChunk>> batches = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i += BATCH_SIZE) {
            batches.add(chunks.subList(i, Math.min(chunks.size(), i + BATCH_SIZE)));
        }
        return batches;
    }

    /**
     * Generates the collection name based on the form id and the embedding name.
     * 
     * @return collection name
     */
    private String generateCollectionName() {
        // Format is CBI_<formId>_<embeddingName>; for example, formId "a" and embedding "e" give
        // "CBI_a_e". Changing either value addresses a different collection.
        return String.format("CBI_%s_%s", formId, vdbClient.getEmbeddingName());
    }

    /**
     * These management calls recompute the name and never call initialize().
     */
    public void dropCollection() {
        vdbClient.dropCollection(generateCollectionName());
    }

    public long deleteByFilter(List<Long> knowledgeIds) {
        // With a null or empty list, the filter passed on is null.
        return vdbClient.delete(generateCollectionName(), buildDeleteFilter(knowledgeIds));
    }

    public void deleteAll() {
        vdbClient.deleteAll(generateCollectionName());
    }

    private Filter buildDeleteFilter(List<Long> knowledgeIds) {
        List<Filter> conditions = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(knowledgeIds)) {
            if (knowledgeIds.size() == 1) {
                conditions.add(Filter.equal("knowledgeId", knowledgeIds.get(0)));
            } else {
                Set<Long> uniqueKnowledgeIds = new HashSet<>(knowledgeIds);
                Object[] knowledgeIdArray = uniqueKnowledgeIds.toArray();
                conditions.add(Filter.in("knowledgeId", knowledgeIdArray));
            }
        }

        // Combine all conditions with AND logic
        if (conditions.isEmpty()) {
            return null;
        } else if (conditions.size() == 1) {
            return conditions.get(0);
        } else {
            return Filter.and(conditions.toArray(new Filter[0]));
        }

    }

    public long count() {
        return vdbClient.count(generateCollectionName());
    }

    /**
     * 大致维持Search的逻辑
     * Runs a full-text (search type other than 1 and 3) or hybrid (search type 3) query.
     */
    public List<VectorResult> query(VectorQuery query) {
        // Plain vector search, or collections without the new fields, fall back to search
        if (!initialized.get()) {
            initialize();
        }
        if (1 == query.getSearchType() || !HAS_NEW_FIELDS.containsKey(collectionName)) {
            // initialize() has recorded this collection's fields in the map. search() validates
            // the query itself.
            return search(query);
        }

        validateQuery(query);
        log.debug("Performing query: collection={}, topK={}",
                collectionName, Objects.toString(query.getTopK(), "NULL"));

        try {
            if (!initialized.get()) {
                initialize();
            }

            // Convert List<Float> to double[]; a text-only query has no vector
            List<Float> queryVector = query.getQueryVector();
            // A text-only query yields a zero-length vector.
            double[] destVector = new double[queryVector != null ? queryVector.size() : 0];
            for (int i = 0; i < destVector.length; i++) {
                destVector[i] = queryVector.get(i);
            }
            // Build query filter conditions
            Filter filter = buildSearchFilter(query);

            // Type 3 ORs vector similarity with text match, each weighted 1. The scalar filter is
            // ANDed outside the OR, so it restricts both branches.
            if (3 == query.getSearchType()) {
                Filter queryFilter = Filter.or1(Filter.vector(VECTOR_FIELD_NAME, destVector, query.getTopK(), 1F),
                        Filter.textMatch(CONTENTTEXT_FIELD_NAME, query.getQueryText(), TokenizeType.DEFAULT, false, 1F));
                if (null != filter) {
                    filter = Filter.and(filter, queryFilter);
                } else {
                    filter = queryFilter;
                }
            } else {
                // Any search type other than 1 and 3 matches text only.
                Filter queryFilter = Filter.textMatch(CONTENTTEXT_FIELD_NAME, query.getQueryText(), TokenizeType.DEFAULT, false, 1F);
                if (null != filter) {
                    filter = Filter.and(filter, queryFilter);
                } else {
                    filter = queryFilter;
                }
            }

            // topK and the returned fields match search(). limitScore is applied to whatever score
            // the server returns, text matches included.
            QueryParameters options = new QueryParameters(collectionName, query.getTopK(), OUT_FIELDS);
            options.setFilter(filter);

            CollectionData collectionData = vdbClient.query(options);

            List<VectorResult> vectorResults = converter.toVectorResults(collectionData);

            // Filter by minimum score if specified
            List<VectorResult> filteredResults = filterResults(vectorResults, query.getLimitScore());

            log.info("Query completed: total results={}, filtered results={}",
                    vectorResults != null ? vectorResults.size() : 0,
                    filteredResults != null ? filteredResults.size() : 0);

            return filteredResults;

        } catch (Exception e) {
            log.error("Vector query operation failed", e);
            throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.VECTOR_STORE_READ_ERROR, "Vector query failed: " + e.getMessage()));
        }
    }
}
