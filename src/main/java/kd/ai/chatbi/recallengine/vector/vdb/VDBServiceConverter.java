package kd.ai.chatbi.recallengine.vector.vdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.recallengine.common.enums.SimilarityType;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.vdb.objects.CollectionData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Converter class for transforming between CollectionData objects and internal data structures.
 * 
 * Handles the conversion from CollectionData objects to VectorResult objects
 * for internal processing and search result representation.
 */
class VDBServiceConverter {

    private static final Log log = LogFactory.getLog(VDBServiceConverter.class);
    
    
    /**
     * formId is copied into every result's entityId.
     */
    public VDBServiceConverter(String formId) {
        this.formId = formId;
    }
    
    private String formId;
    
    /**
     * Converts CollectionData objects to VectorResult list.
     * Each row in CollectionData becomes a VectorResult element in the returned list.
     * 
     * @param collectionData the CollectionData containing vector search results
     * @return list of VectorResult for internal processing
     */
    public List<VectorResult> toVectorResults(CollectionData collectionData) {
        // Null or empty input returns an immutable empty list, so callers must not add to it.
        if (collectionData == null || collectionData.size() == 0) {
            log.debug("Empty CollectionData, returning empty result list");
            return Collections.emptyList();
        }

        List<VectorResult> results = new ArrayList<>(collectionData.size());
        
        // Convert each row in CollectionData to individual VectorResult
        for (int i = 0; i < collectionData.size(); i++) {
            VectorResult result = new VectorResult();
            
            // Create Chunk from row data
            Chunk chunk = new Chunk();
            
            // ID - directly as string
            try {
                Object idObj = null;
                // Directly try to get ID using getId method
                if (collectionData.getMeta().getIdField() != null) {
                    // The id comes from the meta's id field, else "_id", else it stays unset.
                    // Non-string ids are stringified, for example Long 42 becomes "42".
                    idObj = collectionData.getId(i);
                } else if (collectionData.getMeta().contains("_id")) {
                    // Fallback to _id field
                    idObj = collectionData.getValue(i, "_id");
                }
                if (idObj != null) {
                    if (idObj instanceof String) {
                        chunk.setId((String) idObj);
                    } else {
                        chunk.setId(String.valueOf(idObj));
                    }
                }
            } catch (Exception e) {
                // A failure on one field is logged at debug level, and the row is kept with that
                // field unset.
                log.debug("Unable to get ID for row {}: {}", i, e.getMessage());
            }
            
            // Entity Id - directly as string
            chunk.setEntityId(this.formId);
            
            // KnowledgeId - Long handling for int64
            try {
                if (collectionData.getMeta().contains("knowledgeId")) {
                    Object knowledgeIdObj = collectionData.getValue(i, "knowledgeId");
                    // Any Number is accepted and narrowed to long. Other types leave knowledgeId
                    // unset.
                    if (knowledgeIdObj instanceof Number) {
                        chunk.setKnowledgeId(((Number) knowledgeIdObj).longValue());
                    }
                }
            } catch (Exception e) {
                log.debug("Unable to get knowledgeId for row {}: {}", i, e.getMessage());
            }

            // Chunk content - directly "content"
            try {
                if (collectionData.getMeta().contains("content")) {
                    Object content = collectionData.getValue(i, "content");
                    // Non-string content is ignored.
                    if (content instanceof String) {
                        chunk.setContent((String) content);
                    } 
                }
            } catch (Exception e) {
                log.debug("Unable to get content for row {}: {}", i, e.getMessage());
            }
            
            result.setChunk(chunk);
            
            // Score
            try {
                Object scoreObj = null;
                // Use score field name from collection meta
                if (collectionData.getMeta().getScoreField() != null) {
                    scoreObj = collectionData.getValue(i, collectionData.getMeta().getScoreField().getName());
                } else if (collectionData.getMeta().contains("_score")) {
                    scoreObj = collectionData.getValue(i, "_score");
                }
                if (scoreObj instanceof Number) {
                    result.setScore(((Number) scoreObj).floatValue());
                }
            } catch (Exception e) {
                log.debug("Unable to get score for row {}: {}", i, e.getMessage());
            }
            
            // Similarity Type
            result.setSimilarityType(SimilarityType.COSINE.name());
            
            results.add(result);
        }

        // Sort by score, descending
        results.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        
        // Reassign ranks after sorting
        for (int i = 0; i < results.size(); i++) {
            // Ranks are 1-based after the descending sort. For example, scores 0.3, 0.9 and 0.5
            // give ranks 3, 1 and 2. List.sort is stable, so ties keep the server's order.
            results.get(i).setRank(i + 1);
        }
        
        log.debug("Converted {} CollectionData rows to {} VectorResults", collectionData.size(), results.size());
        return results;
    }
    
}
