/*
 * Drives RecallService.write end to end through each operation (INIT, APPEND, UPDATE and DELETE),
 * plus deleteAll, sourceData and the input checks. Each test uses its own index name. After
 * writing, it waits for the type's vector status, then checks that the index record, the per-index
 * table and the vector collection agree. Status "1" is what a finished sync reports, "0" marks
 * rows still pending and "3" follows a delete during vectorization. Two tests slow every embedding
 * answer through stub.embedding.delayMs so that a sync is still running when the next write
 * arrives. They clear the property in finally so later tests run at full speed.
 */
package kd.ai.chatbi.recallengine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.recallengine.schedule.KeywordVectorTask;
import kd.ai.chatbi.recallengine.service.RecallService;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.vdb.RecallVDBVectorStoreFactory;
import kd.ai.chatbi.recallengine.vector.vdb.VDBVectorStoreService;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.ai.chatbi.recallengine.RecallTestSupport.awaitStatus;
import static kd.ai.chatbi.recallengine.RecallTestSupport.column;
import static kd.ai.chatbi.recallengine.RecallTestSupport.configure;
import static kd.ai.chatbi.recallengine.RecallTestSupport.indexRow;
import static kd.ai.chatbi.recallengine.RecallTestSupport.list;
import static kd.ai.chatbi.recallengine.RecallTestSupport.rows;
import static kd.ai.chatbi.recallengine.RecallTestSupport.tableRows;
import static kd.ai.chatbi.recallengine.RecallTestSupport.writes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecallWriteTest {

    private RecallService service;

    /**
     * The vector store for the same embedding model. Tests pass it an index's FVECTORINDEX to
     * count that collection's vectors.
     */
    private VDBVectorStoreService store;

    @BeforeEach
    void setUp() throws Exception {
        service = RecallTestSupport.service();
        configure(RecallTestSupport.KINGDEE);
        store = RecallVDBVectorStoreFactory.create(EmbeddingModel.KINGDEE_EMBEDDING);
    }

    /**
     * Builds rows "0:城市0", "1:城市1" and so on. Ids and keywords are numbered, so none are
     * duplicates and a large INIT takes many embeddings.
     */
    private static String[] cities(int count) {
        String[] rows = new String[count];
        for (int i = 0; i < count; i++) {
            rows[i] = i + ":城市" + i;
        }
        return rows;
    }

    @Test
    void initCreatesTheIndexStoresRowsAndVectorizesThem() throws Exception {
        assertTrue(service.write("w_init", rows("INIT", "dimensionValue", "city", "1:北京:京城", "2:上海")));

        Map<String, Object> index = indexRow("w_init");
        String tableName = (String) index.get("FTABLENAME");
        // The per-index table is named after the record's id: FID 42 gives t_cbi_r_42.
        assertEquals("t_cbi_r_" + index.get("FID"), tableName);
        awaitStatus(service, "w_init", "dimensionValue", "1");
        // Without a type, queryVectorStatus reports the status of the whole index, which is "1"
        // once its only type is done.
        assertEquals("1", service.queryVectorStatus("w_init"));
        assertEquals(list("1", "2"), column(tableRows(tableName), "FBUSINESSID"));
        assertEquals(list("1", "1"), column(tableRows(tableName), "FSTATUS"));
        // Each stored row gets one vector: two rows give two vectors.
        assertEquals(2, store.count((String) index.get("FVECTORINDEX")));

        // INIT again replaces the rows of the type
        service.write("w_init", rows("INIT", "dimensionValue", "city", "3:广州"));
        awaitStatus(service, "w_init", "dimensionValue", "1");
        // The second INIT removed rows 1 and 2 from both the table and the collection, leaving
        // only row 3 and one vector.
        assertEquals(list("3"), column(tableRows(tableName), "FBUSINESSID"));
        assertEquals(1, store.count((String) index.get("FVECTORINDEX")));
    }

    @Test
    void appendAddsRowsAndSkipsAnIndexThatDoesNotExist() throws Exception {
        service.write("w_append", rows("INIT", "dimensionValue", "city", "1:北京"));
        awaitStatus(service, "w_append", "dimensionValue", "1");

        service.write("w_append", rows("APPEND", "dimensionValue", "city", "2:上海"));
        // An APPEND of a second type into an existing index. Each type's status is awaited
        // separately, and both types share one table and one collection.
        service.write("w_append", rows("APPEND", "nameConfig", "name", "n1:销售额"));
        awaitStatus(service, "w_append", "dimensionValue", "1");
        awaitStatus(service, "w_append", "nameConfig", "1");

        Map<String, Object> index = indexRow("w_append");
        assertEquals(list("1", "2", "n1"), column(tableRows((String) index.get("FTABLENAME")), "FBUSINESSID"));
        assertEquals(3, store.count((String) index.get("FVECTORINDEX")));

        // An APPEND to an index name that was never initialised still returns true, but creates no
        // index record.
        assertTrue(service.write("w_append_missing", rows("APPEND", "dimensionValue", "city", "1:北京")));
        assertNull(indexRow("w_append_missing"));
    }

    @Test
    void rowsAppendedDuringARunningSyncStayPendingForTheNextSync() throws Exception {
        String[] many = cities(20);
        // With each embedding answer delayed 250 ms, the 20-row INIT sync is still running when
        // the append arrives 300 ms later.
        System.setProperty("stub.embedding.delayMs", "250");
        try {
            service.write("w_race", rows("INIT", "dimensionValue", "city", many));
            Thread.sleep(300);
            // this append's own sync gives up on the lock after 3 s, while the first still runs
            service.write("w_race", rows("APPEND", "dimensionValue", "city", "99:深圳"));
            Map<String, Object> index = indexRow("w_race");
            // Waits up to about 10 s for the first sync to store all 20 vectors. The extra 300 ms
            // lets its status update land before the checks.
            for (int i = 0; i < 100 && store.count((String) index.get("FVECTORINDEX")) < many.length; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
            List<Map<String, Object>> stored = tableRows((String) index.get("FTABLENAME"));
            // Finds row 99 by its position in the FBUSINESSID column. The order is textual, so
            // this position is not the insert order.
            assertEquals("0", stored.get(column(stored, "FBUSINESSID").indexOf("99")).get("FSTATUS"));
            // While any row is still pending, the type's status stays "0".
            assertEquals("0", service.queryVectorStatus("w_race", "dimensionValue"));
        } finally {
            System.clearProperty("stub.embedding.delayMs");
        }
        // Running the scheduled KeywordVectorTask by hand picks up the pending row. The delay has
        // already been cleared, so this sync is quick and ends with 21 vectors.
        new KeywordVectorTask().execute(RequestContext.get(), new HashMap<>());
        awaitStatus(service, "w_race", "dimensionValue", "1");
        assertEquals(many.length + 1, store.count((String) indexRow("w_race").get("FVECTORINDEX")));
    }

    @Test
    void updateChangesStoredIdsAndAppendsNewOnes() throws Exception {
        service.write("w_update", rows("INIT", "dimensionValue", "city", "1:北京", "2:上海"));
        awaitStatus(service, "w_update", "dimensionValue", "1");

        // Id 2 already exists, so its keyword becomes 上海市. Id 3 is new and is appended. Id 1 is
        // left alone. The count of 3 shows the changed row's vector was replaced, not added a
        // second time.
        service.write("w_update", rows("UPDATE", "dimensionValue", "city", "2:上海市", "3:深圳"));
        awaitStatus(service, "w_update", "dimensionValue", "1");

        Map<String, Object> index = indexRow("w_update");
        List<Map<String, Object>> stored = tableRows((String) index.get("FTABLENAME"));
        assertEquals(list("1", "2", "3"), column(stored, "FBUSINESSID"));
        assertEquals(list("北京", "上海市", "深圳"), column(stored, "FKEYWORD"));
        assertEquals(list("1", "1", "1"), column(stored, "FSTATUS"));
        assertEquals(3, store.count((String) index.get("FVECTORINDEX")));
    }

    @Test
    void deleteRemovesRowsAndVectorsByIdsOrAll() throws Exception {
        service.write("w_delete", rows("INIT", "dimensionValue", "city", "1:北京", "2:上海", "3:广州"));
        awaitStatus(service, "w_delete", "dimensionValue", "1");
        Map<String, Object> index = indexRow("w_delete");
        String tableName = (String) index.get("FTABLENAME");

        // Lowercase "delete" is accepted. The checks follow without any wait, so deleting by ids
        // takes effect in the table and the collection before write returns.
        service.write("w_delete", writes("[{\"type\":\"dimensionValue\",\"operationType\":\"delete\",\"ids\":[\"2\"]}]"));
        assertEquals(list("1", "3"), column(tableRows(tableName), "FBUSINESSID"));
        assertEquals(2, store.count((String) index.get("FVECTORINDEX")));

        // A DELETE without ids clears every row and vector of the type.
        service.write("w_delete", writes("[{\"type\":\"dimensionValue\",\"operationType\":\"DELETE\"}]"));
        assertTrue(tableRows(tableName).isEmpty());
        assertEquals(0, store.count((String) index.get("FVECTORINDEX")));
    }

    @Test
    void deleteDuringVectorizationStopsIt() throws Exception {
        String[] many = cities(60);
        System.setProperty("stub.embedding.delayMs", "200");
        try {
            service.write("w_stop", rows("INIT", "dimensionValue", "city", many));
            Thread.sleep(300);
            // The DELETE arrives about 300 ms into a 60-row INIT that is slowed to 200 ms per
            // answer. Status "3" is checked right after write returns, with no wait.
            service.write("w_stop", writes("[{\"type\":\"dimensionValue\",\"operationType\":\"DELETE\"}]"));
        } finally {
            System.clearProperty("stub.embedding.delayMs");
        }
        assertEquals("3", service.queryVectorStatus("w_stop", "dimensionValue"));
        assertTrue(tableRows((String) indexRow("w_stop").get("FTABLENAME")).isEmpty());
    }

    @Test
    void deleteAllDropsVectorsTableKnowledgeAndIndex() throws Exception {
        service.write("w_drop", rows("INIT", "dimensionValue", "city", "1:北京"));
        awaitStatus(service, "w_drop", "dimensionValue", "1");
        Map<String, Object> index = indexRow("w_drop");

        // Besides the record and the vectors, deleteAll removes knowledge rows whose fsign is the
        // index's FID and drops the per-index table. Reading that table then raises
        // IllegalStateException, and a second deleteAll raises KDBizException because the index is
        // gone.
        service.deleteAll("w_drop");

        assertNull(indexRow("w_drop"));
        assertNull(service.queryVectorStatus("w_drop"));
        assertEquals(0, store.count((String) index.get("FVECTORINDEX")));
        assertTrue(service.queryKnowledge(new LinkedHashMap<>(Map.of("fsign", String.valueOf(index.get("FID"))))).isEmpty());
        assertThrows(IllegalStateException.class, () -> tableRows((String) index.get("FTABLENAME")));
        assertThrows(KDBizException.class, () -> service.deleteAll("w_drop"));
    }

    @Test
    void sourceListsRowsPerTypeAndTheSystemConfigs() throws Exception {
        service.write("w_source", rows("INIT", "dimensionValue", "city", "1:北京:京城"));
        service.write("w_source", rows("APPEND", "nameConfig", "name", "n1:销售额"));

        // Maps each type to its rows under "keyword" and adds a "systemConfig" entry of built-in
        // keywords. Aliases get no "ALIAS" entry of their own, and an unknown index gives null.
        Map<String, List<Map<String, Object>>> source = service.sourceData("w_source");

        assertEquals(list("北京"), column(source.get("dimensionValue"), "keyword"));
        assertEquals(list("销售额"), column(source.get("nameConfig"), "keyword"));
        assertEquals(list("今年", "去年", "年份"), column(source.get("systemConfig"), "keyword"));
        assertFalse(source.containsKey("ALIAS"));
        assertNull(service.sourceData("w_source_missing"));
    }

    @Test
    void writeRejectsAnEmptyNameAndAnUnknownOperation() throws Exception {
        // An empty index name or a null write list returns false instead of throwing.
        assertFalse(service.write("", rows("INIT", "dimensionValue", "city", "1:北京")));
        assertFalse(service.write("w_bad", null));

        KDBizException error = assertThrows(KDBizException.class, () -> service.write("w_bad", rows("MERGE", "dimensionValue", "city", "1:北京")));
        assertEquals("100001", error.getErrorCode().getCode());
        assertNull(indexRow("w_bad"));
    }
}
