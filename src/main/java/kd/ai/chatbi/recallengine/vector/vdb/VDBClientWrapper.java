/*
 * Wraps a VDBClient and forwards calls to it, adding dimension checks on the way in. insert
 * rejects empty data and any double[] field whose length differs from the configured dimension.
 * Both search overloads reject a null or wrong-length query vector. createCollection only creates
 * a collection whose name is not yet present, and the other calls pass straight through.
 * setDimension changes the length that later checks expect.
 */
package kd.ai.chatbi.recallengine.vector.vdb;

import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;

/**
 * 支持维度检查
 * 使用insert接口而不是save
 */
public class VDBClientWrapper {

    private VDBClient vdbClient;

    /**
     * Expected vector length, compared against each double[] field on insert and against the query
     * vector on search.
     */
    private int dimension;

    private String embeddingName;

    public VDBClientWrapper(VDBClient vdbClient, int dimension, String embeddingName) {
        this.vdbClient = vdbClient;
        this.dimension = dimension;
        this.embeddingName = embeddingName;
    }

    public void init(VDBClientConfig config) {
        vdbClient.init(config);
    }

    public void insert(CollectionData collectionData) {
        // 插入前校验向量维度
        validateVectorDimension(collectionData.getData());
        // Reached only after every row passes the check, so one bad row blocks the whole batch.
        vdbClient.insert(collectionData);
    }

    public void delete(String collectionName, Object[] ids) {
        vdbClient.delete(collectionName, ids);
    }

    public long delete(String collectionName, Filter filter) {
        return vdbClient.delete(collectionName, filter);
    }

    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields) {
        // 搜索前校验向量维度
        validateSearchVector(destVector);
        return vdbClient.search(collectionName, destVectorFieldName, destVector, topk, selectFields);
    }

    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields, Filter filter) {
        // 搜索前校验向量维度
        validateSearchVector(destVector);
        return vdbClient.search(collectionName, destVectorFieldName, destVector, topk, selectFields, filter);
    }

    /**
     * Plain queries take no vector, so no dimension check applies.
     */
    public CollectionData query(String collectionName, int top, String[] selectFields) {
        return vdbClient.query(collectionName, top, selectFields);
    }

    public CollectionData query(String collectionName, int limit, int offset, String[] selectFields) {
        return vdbClient.query(collectionName, limit, offset, selectFields);
    }

    public CollectionData query(QueryParameters parameters) {
        return vdbClient.query(parameters);
    }

    /**
     * The result says whether the collection already existed, not whether it was created. True
     * means nothing was done, and false means createCollection was sent.
     */
    public boolean createCollection(CollectionMeta collection) {
        boolean existsCollection = existsCollection(collection.getName());
        if(!existsCollection){
            vdbClient.createCollection(collection);
        }
        return existsCollection;
    }

    public void dropCollection(String collectionName) {
        vdbClient.dropCollection(collectionName);
    }

    public boolean existsCollection(String collectionName) {
        return vdbClient.existsCollection(collectionName);
    }

    public long count(String collectionName) {
        return vdbClient.count(collectionName);
    }

    /**
     * The null guard skips closing when the wrapper was built without a client.
     */
    public void close() throws Exception {
        if (vdbClient != null) {
            vdbClient.close();
        }
    }

    // Getters and Setters
    public int getDimension() {
        return dimension;
    }

    /**
     * Affects only the checks in later insert and search calls, not the client or any existing
     * collection.
     */
    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getEmbeddingName() {
        return embeddingName;
    }

    // Internal method: validates vector dimension in batch data
    private void validateVectorDimension(Object[][] data) {
        // A null or zero-length batch is rejected before any row is read.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Collection data cannot be empty");
        }

        for (Object[] row : data) {
            for (Object field : row) {
                // Only double[] fields are checked, and fields of any other type pass without
                // inspection. For example, with dimension 768 a 512-length double[] throws
                // "Expected: 768, Found: 512".
                if (field instanceof double[]) {
                    double[] vector = (double[]) field;
                    if (vector.length != dimension) {
                        throw new IllegalArgumentException(
                                String.format("Vector dimension mismatch. Expected: %d, Found: %d",
                                        dimension, vector.length));
                    }
                }
            }
        }
    }

    // Internal method: validates search vector dimension
    private void validateSearchVector(double[] vector) {
        if (vector == null) {
            throw new IllegalArgumentException("Search vector cannot be null");
        }
        // Lengths must match exactly, so an empty array fails unless the dimension is 0.
        if (vector.length != dimension) {
            throw new IllegalArgumentException(
                    String.format("Search vector dimension mismatch. Expected: %d, Found: %d",
                            dimension, vector.length));
        }
    }

    public void deleteAll(String collectionName) {
        vdbClient.deleteAll(collectionName);
    }

    /**
     * Forwarded as is, so appended fields are not compared with the configured dimension.
     */
    public void appendFields(String collectionName, FieldMeta []fields) {
        vdbClient.appendFields(collectionName,fields);
    }

    public CollectionMeta queryMeta(String collectionName) {
           return vdbClient.queryMeta(collectionName);
    }
}
