// Stand-in for the vector database client: a small vector store held in memory. Collections keep
// rows by id (a row with a stored id replaces it); search ranks rows by cosine similarity, best
// first; filters select rows and score text and hybrid queries.
package kd.ai.vdb;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;

public class VDBClient {

    private static final String SCORE_FIELD = "score";

    private final Map<String, CollectionMeta> metas = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Map<String, Object>>> rows = new ConcurrentHashMap<>();

    public void init(VDBClientConfig config) {
    }

    public void close() {
    }

    public void createCollection(CollectionMeta meta) {
        metas.putIfAbsent(meta.getName(), meta);
        rows.putIfAbsent(meta.getName(), new ConcurrentSkipListMap<>());
    }

    public boolean existsCollection(String collectionName) {
        return metas.containsKey(collectionName);
    }

    public void dropCollection(String collectionName) {
        metas.remove(collectionName);
        rows.remove(collectionName);
    }

    public CollectionMeta queryMeta(String collectionName) {
        return metas.get(collectionName);
    }

    public void appendFields(String collectionName, FieldMeta[] fields) {
        for (FieldMeta field : fields) {
            collectionMeta(collectionName).addField(field);
        }
    }

    public void insert(CollectionData data) {
        Map<String, Map<String, Object>> stored = rowsOf(data.getMeta().getName());
        FieldMeta[] fields = data.getMeta().getFields();
        for (Object[] values : data.getData()) {
            Map<String, Object> row = new ConcurrentHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                if (null != values[i]) {
                    row.put(fields[i].getName(), values[i]);
                }
            }
            stored.put(String.valueOf(row.get("id")), row);
        }
    }

    public void delete(String collectionName, Object[] ids) {
        for (Object id : ids) {
            rows.getOrDefault(collectionName, Map.of()).remove(String.valueOf(id));
        }
    }

    /**
     * Removes the rows that the filter selects, all rows without a filter; returns how many.
     */
    public long delete(String collectionName, Filter filter) {
        Map<String, Map<String, Object>> stored = rows.getOrDefault(collectionName, Map.of());
        List<String> ids = stored.entrySet().stream().filter(e -> null == filter || null != filter.score(e.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        ids.forEach(stored::remove);
        return ids.size();
    }

    public void deleteAll(String collectionName) {
        rows.getOrDefault(collectionName, Map.of()).clear();
    }

    public long count(String collectionName) {
        return rows.getOrDefault(collectionName, Map.of()).size();
    }

    public CollectionData query(String collectionName, int top, String[] selectFields) {
        return query(collectionName, top, 0, selectFields);
    }

    public CollectionData query(String collectionName, int limit, int offset, String[] selectFields) {
        return toData(collectionName, rowsOf(collectionName).values().stream().skip(offset).limit(limit), selectFields, false);
    }

    /**
     * The rows that the filter selects, best score first, at most top of them.
     */
    public CollectionData query(QueryParameters parameters) {
        Filter filter = parameters.getFilter();
        Stream<Map<String, Object>> scored = rowsOf(parameters.getCollectionName()).values().stream()
                .map(row -> withScore(row, null == filter ? Double.valueOf(0) : filter.score(row)))
                .filter(row -> null != row.get(SCORE_FIELD));
        return toData(parameters.getCollectionName(), best(scored, parameters.getTop()), parameters.getSelectFields(), true);
    }

    public CollectionData search(String collectionName, String vectorFieldName, double[] vector, int topK, String[] selectFields) {
        return search(collectionName, vectorFieldName, vector, topK, selectFields, null);
    }

    /**
     * The rows that the filter selects, ranked by the cosine similarity of their vector field to
     * the given vector, at most topK of them.
     */
    public CollectionData search(String collectionName, String vectorFieldName, double[] vector, int topK, String[] selectFields, Filter filter) {
        Stream<Map<String, Object>> scored = rowsOf(collectionName).values().stream()
                .filter(row -> null == filter || null != filter.score(row))
                .map(row -> withScore(row, Filter.cosine((double[]) row.get(vectorFieldName), vector)));
        return toData(collectionName, best(scored, topK), selectFields, true);
    }

    private static Map<String, Object> withScore(Map<String, Object> row, Double score) {
        Map<String, Object> copy = new HashMap<>(row);
        copy.put(SCORE_FIELD, score);
        return copy;
    }

    private static Stream<Map<String, Object>> best(Stream<Map<String, Object>> scored, int top) {
        return scored.sorted(Comparator.comparingDouble(row -> -((Double) row.get(SCORE_FIELD)))).limit(top);
    }

    private CollectionData toData(String collectionName, Stream<Map<String, Object>> selected, String[] selectFields, boolean withScore) {
        CollectionMeta meta = new CollectionMeta();
        meta.setName(collectionName);
        meta.addField(new IdFieldMeta());
        CollectionMeta stored = collectionMeta(collectionName);
        for (String field : selectFields) {
            meta.addField(stored.getFields()[stored.indexOf(field)]);
        }
        if (withScore) {
            meta.setScoreField(new FieldMeta(SCORE_FIELD, DataType.DOUBLE));
        }
        List<FieldMeta> fields = List.of(meta.getFields());
        CollectionData data = new CollectionData(meta, 16);
        selected.forEach(row -> data.append(fields.stream().map(field -> row.get(field.getName())).toArray()));
        return data;
    }

    private CollectionMeta collectionMeta(String collectionName) {
        CollectionMeta meta = metas.get(collectionName);
        if (null == meta) {
            throw new IllegalStateException("Collection " + collectionName + " does not exist");
        }
        return meta;
    }

    private Map<String, Map<String, Object>> rowsOf(String collectionName) {
        collectionMeta(collectionName);
        return rows.get(collectionName);
    }
}
