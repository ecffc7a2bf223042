/*
 * Tests VDBVectorStoreService on its own, beneath the recall service, with vectors from the
 * hashing embedding stub, so texts that share characters score close. Chunks are saved by text, by
 * chunk, or with a given vector into collections named by entity id. The store maps "vs_old" to
 * the collection "CBI_vs_old_KINGDEE_EMBEDDING". Searches cover one or several collections,
 * vector, text and hybrid modes, limits on knowledge id, filter value and score, plus deletes,
 * plugins and configuration errors. setUp starts the host so the default vector database client
 * exists.
 */
package kd.ai.chatbi.recallengine;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.entity.Chunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;
import kd.ai.chatbi.recallengine.vector.plugin.VectorStorePlugin;
import kd.ai.chatbi.recallengine.vector.vdb.RecallVDBVectorStoreFactory;
import kd.ai.chatbi.recallengine.vector.vdb.VDBClientWrapper;
import kd.ai.chatbi.recallengine.vector.vdb.VDBVectorStoreService;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.ai.chatbi.recallengine.RecallTestSupport.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VectorStoreTest {

    private VDBVectorStoreService store;

    @BeforeEach
    void setUp() throws Exception {
        RecallTestSupport.service();
        store = RecallVDBVectorStoreFactory.create(EmbeddingModel.KINGDEE_EMBEDDING);
    }

    /**
     * entityId picks the collection; knowledgeId and filter are the values a search can be limited
     * to.
     */
    private static Chunk chunk(String entityId, String id, long knowledgeId, String filter, String content) {
        Chunk chunk = new Chunk();
        chunk.setEntityId(entityId);
        chunk.setId(id);
        chunk.setKnowledgeId(knowledgeId);
        chunk.setFilter(filter);
        chunk.setContent(content);
        return chunk;
    }

    private static List<String> ids(List<VectorResult> results) {
        return results.stream().map(r -> r.getChunk().getId()).collect(Collectors.toList());
    }

    @Test
    void savesAndSearchesByTextVectorKnowledgeIdAndFilter() {
        // Saving by entity, id and text sets no knowledge id or filter. A search with null
        // knowledge ids still finds it.
        store.save("vs_one", "t1", "北京烤鸭");
        store.save(chunk("vs_one", "c1", 7L, "city", "北京"));
        store.save(chunk("vs_one", "c2", 8L, "city", "上海"), store.getEmbeddingService().embed("上海").getVector());
        store.save(chunk("vs_one", "c3", 7L, "product", "北京牌手机"));
        assertEquals(4, store.count("vs_one"));

        // Null knowledge ids means no restriction, 10 is the limit and 1 the mode. Hits come back
        // as c1 (北京 itself), t1 (北京烤鸭), c3 (北京牌手机), c2 (上海), with ranks starting at 1.
        List<VectorResult> all = store.search(list("vs_one"), null, "北京", 10, 1);
        assertEquals(list("c1", "t1", "c3", "c2"), ids(all));
        assertTrue(all.get(0).getScore() > all.get(1).getScore());
        assertEquals(1, all.get(0).getRank());

        // Knowledge id 7 keeps only c1 and c3.
        assertEquals(list("c1", "c3"), ids(store.search(list("vs_one"), List.of(7L), "北京", 10, 1)));
        // This overload takes the limit, a precomputed query vector, the mode, a score floor (-1
        // lets every hit through) and filter values. Only c1 has both knowledge id 7 and filter
        // "city".
        assertEquals(list("c1"), ids(store.search(list("vs_one"), List.of(7L, 9L), 10,
                store.getEmbeddingService().embed("北京"), 1, -1f, list("city", "none"))));
        float threshold = all.get(2).getScore();
        // With the floor set to the third hit's score, that hit is still returned, so the floor is
        // inclusive. c2 scores below it and is dropped.
        assertEquals(list("c1", "t1", "c3"), ids(store.search(list("vs_one"), null, 10, store.getEmbeddingService().embed("北京"), 1, threshold)));
        // A limit of 0 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.search(list("vs_one"), null, "北京", 0, 1));
    }

    @Test
    void searchOverSeveralCollectionsKeepsTheBestHitsFirst() {
        store.save(chunk("vs_a", "a1", 1L, "", "北京"));
        store.save(chunk("vs_a", "a2", 1L, "", "手机"));
        store.save(chunk("vs_b", "b1", 1L, "", "北京市"));
        store.save(chunk("vs_b", "b2", 1L, "", "电脑"));

        List<VectorResult> best = store.search(list("vs_a", "vs_b"), null, "北京", 2, 1);

        // The limit of 2 applies to the merged hits of both collections, not to each collection.
        // a1 and b1, which share 北京 with the query, beat the unrelated rows.
        assertEquals(list("a1", "b1"), ids(best));
    }

    @Test
    void textAndHybridQueriesScoreTheTextField() {
        store.save(chunk("vs_text", "x1", 1L, "", "销售额"));
        store.save(chunk("vs_text", "x2", 1L, "", "利润"));

        // Mode 2 returns only the row whose text field matches "销售". Hybrid mode 3 returns both
        // rows, and the top score is above 1, which a cosine similarity alone cannot reach.
        assertEquals(list("x1"), ids(store.search(list("vs_text"), null, "销售", 10, 2)));
        List<VectorResult> hybrid = store.search(list("vs_text"), null, "销售", 10, 3);
        assertEquals(list("x1", "x2"), ids(hybrid));
        assertTrue(hybrid.get(0).getScore() > 1f);
    }

    @Test
    void aCollectionLeftWithoutTheFilterColumnIsQueriedAndFilledByEveryStore() {
        // as an earlier run left it: contentText but no filter column, and two rows
        CollectionMeta meta = new CollectionMeta();
        meta.setName("CBI_vs_old_KINGDEE_EMBEDDING");
        meta.addField(new IdFieldMeta());
        meta.addField(new VectorFieldMeta("vector", DataType.DOUBLE, 768, VectorSimilarity.COSINE));
        meta.addField(new FieldMeta("knowledgeId", DataType.INT64));
        meta.addField(new FieldMeta("content", DataType.STRING));
        meta.addField(FieldMeta.text("contentText", TokenizeType.DEFAULT));
        VDBManager.getDefaultClient().createCollection(meta);
        CollectionData data = new CollectionData(meta, 2);
        for (String text : list("销售额", "利润")) {
            // The embedding is a Float list. It is turned into double[] because the vector field
            // was declared DOUBLE.
            double[] vector = store.getEmbeddingService().embed(text).getVector().stream().mapToDouble(Float::doubleValue).toArray();
            data.append(new Object[]{text, vector, 1L, text, text});
        }
        VDBManager.getDefaultClient().insert(data);

        assertEquals(list("销售额"), ids(store.search(list("vs_old"), null, "销售", 10, 2)));
        // A chunk that carries a filter is saved both through this store and through a second,
        // separately built store. Both saves must succeed on the collection that lacks the filter
        // column, giving 2 old rows plus 2 new ones.
        store.save(chunk("vs_old", "o1", 1L, "city", "北京"));
        VDBVectorStoreService otherStore = new VDBVectorStoreService(EmbeddingModel.KINGDEE_EMBEDDING,
                new VDBClientWrapper(VDBManager.getDefaultClient(), 768, "KINGDEE_EMBEDDING"));
        otherStore.save(chunk("vs_old", "o2", 1L, "city", "上海"));
        assertEquals(4, store.count("vs_old"));
    }

    @Test
    void deletesByIdsKnowledgeIdsAllAndDropsTheCollection() {
        for (String id : list("d1", "d2", "d3", "d4")) {
            // d4 alone gets knowledge id 2, so the later delete by id 1 can leave it behind.
            store.save(chunk("vs_delete", id, id.equals("d4") ? 2L : 1L, "", "内容" + id));
        }
        store.delete("vs_delete", list("d1"));
        assertEquals(3, store.count("vs_delete"));
        // Returns how many rows it removed. d1 is already gone, so knowledge id 1 matches only d2
        // and d3.
        assertEquals(2, store.deleteByFilter("vs_delete", List.of(1L)));
        assertEquals(list("d4"), ids(store.search(list("vs_delete"), null, "内容", 10, 1)));

        store.deleteAll("vs_delete");
        assertEquals(0, store.count("vs_delete"));

        store.save(chunk("vs_delete", "d5", 1L, "", "内容"));
        // Counting a collection after it has been dropped gives 0 rather than an error.
        store.dropCollection("vs_delete");
        assertEquals(0, store.count("vs_delete"));
    }

    @Test
    void pluginsRunBeforeStoreAndAfterSearch() {
        VDBVectorStoreService pluggedStore = new VDBVectorStoreService(EmbeddingModel.KINGDEE_EMBEDDING,
                new VDBClientWrapper(VDBManager.getDefaultClient(), 768, "KINGDEE_EMBEDDING"));
        // preStore sees the chunks before they are written, so its change to the content is stored
        // and comes back in search results. postSearch filters what search returns.
        pluggedStore.addVectorStorePlugin(new VectorStorePlugin() {
            @Override
            public List<VectorResult> postSearch(List<VectorResult> vectorResults) {
                return vectorResults.stream().filter(r -> !r.getChunk().getId().startsWith("hidden")).collect(Collectors.toList());
            }

            @Override
            public List<VectorChunk> preStore(List<VectorChunk> chunks) {
                // Only the first chunk of each batch is changed. Each save here carries one chunk,
                // so every stored row gets the mark.
                chunks.get(0).getChunk().setContent(chunks.get(0).getChunk().getContent() + "（已审核）");
                return chunks;
            }
        });
        pluggedStore.save("vs_plugin", "shown", "北京");
        pluggedStore.save("vs_plugin", "hidden", "北京");

        List<VectorResult> results = pluggedStore.search(list("vs_plugin"), null, "北京", 10, 1);
        assertEquals(list("shown"), ids(results));
        assertEquals("北京（已审核）", results.get(0).getChunk().getContent());
    }

    @Test
    void storeRefusesAVectorOfAnotherDimensionAndAnUnnamedVectorDatabase() {
        // A 2-value vector for a 768-dimension store is refused before anything is written.
        assertThrows(IllegalArgumentException.class, () -> store.save(chunk("vs_dim", "v1", 1L, "", "北京"), List.of(1f, 0f)));

        // Without ai.vdb.default, the factory throws KDBizException 11009. The finally block
        // restores "memory" so later tests can still create a store.
        System.clearProperty("ai.vdb.default");
        try {
            KDBizException error = assertThrows(KDBizException.class, () -> RecallVDBVectorStoreFactory.create(EmbeddingModel.KINGDEE_EMBEDDING));
            assertEquals("11009", error.getErrorCode().getCode());
        } finally {
            System.setProperty("ai.vdb.default", "memory");
        }
    }
}
