/*
 * Tests how RecallService picks an embedding model and how the embedding services behave, against
 * a local embedding endpoint and the gateway proxy. Each test gets a fresh service from
 * RecallTestSupport. tearDown clears the embedding and local-mode properties and the stored
 * config, so no model choice carries over into the next test. The cases cover running with no
 * model, picking a model from the config record or the embedding property, credential styles, a
 * dimension the store refuses, models without batch support, and gateway modes.
 */
package kd.ai.chatbi.recallengine;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallSearchDTO;
import kd.ai.chatbi.recallengine.service.RecallService;
import kd.ai.chatbi.recallengine.servicehelper.AIServiceProxy;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingService;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.recallengine.vector.vdb.RecallVDBVectorStoreFactory;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.ai.chatbi.recallengine.RecallTestSupport.configure;
import static kd.ai.chatbi.recallengine.RecallTestSupport.list;
import static kd.ai.chatbi.recallengine.RecallTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmbeddingTest {

    /**
     * The start of a CHATBI_EMBEDDING config record, left open after dimension so that each test
     * appends its own auth fields and closing brace.
     */
    private static final String CHATBI = "{\"indexservice\":\"CHATBI_EMBEDDING\",\"url\":\"http://127.0.0.1:18765/v1/embeddings\",\"model\":\"m\",\"dimension\":\"1024\",";

    private RecallService service;

    @BeforeEach
    void setUp() throws Exception {
        service = RecallTestSupport.service();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("embedding");
        System.clearProperty("gpt.local.enable");
        RecallTestSupport.removeConfig();
    }

    /**
     * Embeds through the same factory path the service uses, so the result reflects whichever
     * model getEmbeddingModel picks at that moment.
     */
    private List<EmbeddingVector> embedWithConfiguredModel(String... texts) {
        EmbeddingService embeddingService = RecallVDBVectorStoreFactory.create(service.getEmbeddingModel()).getEmbeddingService();
        return embeddingService.batchEmbed(list(texts));
    }

    @Test
    void withoutConfigurationWritesStoreRowsButVectorizationAndSimilarityStop() throws Exception {
        // With no model configured, getEmbeddingModel throws error code 12100, yet writes and
        // exact search still work.
        RecallTestSupport.removeConfig();
        KDBizException error = assertThrows(KDBizException.class, () -> service.getEmbeddingModel());
        assertEquals("12100", error.getErrorCode().getCode());

        service.write("e_none", rows("INIT", "dimensionValue", "city", "1:北京"));
        // Waits briefly so that any asynchronous vectorization would have had time to change the
        // status; the status must stay 0.
        Thread.sleep(300);
        assertEquals("0", service.queryVectorStatus("e_none"));
        RecallResultDTO result = service.search(JSON.parseObject("{\"indexName\":\"e_none\",\"content\":\"北京\"}", RecallSearchDTO.class));
        // Exact matching needs no vectors, so 北京 still comes back as row 1.
        assertEquals("1", result.getExactMatch().get(0).getValue().get(0).getContent().get(0).getId());
        service.deleteAll("e_none");
    }

    @Test
    void configRecordPicksTheGatewayModelAndEmbeddingSettingPicksChatbi() {
        configure("{\"indexservice\":\"BAIDU_EMBEDDING_V1\"}");
        // A config record that names a gateway model selects that model, which here gives
        // 384-dimension vectors.
        assertEquals(EmbeddingModel.BAIDU_EMBEDDING_V1, service.getEmbeddingModel());
        assertEquals(384, embedWithConfiguredModel("北京").get(0).getVector().size());

        // Setting the embedding system property then takes precedence over the record, selecting
        // CHATBI_EMBEDDING with its stated 1024 dimensions.
        System.setProperty("embedding", "{\"url\":\"http://127.0.0.1:18765/v1/embeddings\",\"model\":\"m\",\"auth\":\"Bearer sk-local\",\"dimension\":1024}");
        assertEquals(EmbeddingModel.CHATBI_EMBEDDING, service.getEmbeddingModel());
        assertEquals(1024, embedWithConfiguredModel("北京").get(0).getVector().size());
    }

    @Test
    void chatbiSendsItsCredentialByAuthType() {
        // Three credential styles: auth_type 1 and auth_type 2 wrap the key in a JSON object under
        // different field names, and the third has no auth_type and gives a ready Bearer value.
        for (String auth : list("\"auth_type\":\"1\",\"auth\":\"{\\\"key\\\":\\\"sk-local\\\"}\"}",
                "\"auth_type\":\"2\",\"auth\":\"{\\\"api-key\\\":\\\"sk-local\\\"}\"}", "\"auth\":\"Bearer sk-local\"}")) {
            configure(CHATBI + auth);
            List<EmbeddingVector> vectors = embedWithConfiguredModel("北京", "上海");
            assertEquals(2, vectors.size(), auth);
            // Different texts must give different vectors, which shows that the endpoint really
            // embedded each input.
            assertNotEquals(vectors.get(0).getVector(), vectors.get(1).getVector());
        }
        configure(CHATBI + "\"auth_type\":\"2\",\"auth\":\"{\\\"api-key\\\":\\\"wrong\\\"}\"}");
        // A rejected credential surfaces as a KDBizException, not as an empty result.
        assertThrows(KDBizException.class, () -> embedWithConfiguredModel("北京"));
    }

    @Test
    void aVectorTheStoreRefusesFailsTheSync() throws Exception {
        // Declaring 768 dimensions makes the store refuse the vectors, so vectorization of the
        // type ends at status 2 instead of 1.
        configure(CHATBI.replace("1024", "768") + "\"auth\":\"Bearer sk-local\"}");
        service.write("e_dimension", rows("INIT", "dimensionValue", "city", "1:北京"));
        RecallTestSupport.awaitStatus(service, "e_dimension", "dimensionValue", "2");
        service.deleteAll("e_dimension");
    }

    @Test
    void aModelWithoutBatchSupportEmbedsABatchTextByText() {
        // DOUBAO_EMBEDDING reports no batch support, so batchEmbed must fall back to one call per
        // text.
        configure("{\"indexservice\":\"DOUBAO_EMBEDDING\"}");
        EmbeddingService embeddingService = RecallVDBVectorStoreFactory.create(service.getEmbeddingModel()).getEmbeddingService();
        assertFalse(embeddingService.supportBatch());

        List<EmbeddingVector> vectors = embeddingService.batchEmbed(list("北京", "上海", "北京"));
        // Order and repeats are kept: the third result has the first result's text and the same
        // vector, and each vector has 2560 dimensions.
        assertEquals(list("北京", "上海", "北京"), list(vectors.get(0).getOriginalText(), vectors.get(1).getOriginalText(), vectors.get(2).getOriginalText()));
        assertEquals(vectors.get(0).getVector(), vectors.get(2).getVector());
        assertEquals(2560, vectors.get(1).getVector().size());
    }

    @Test
    void gatewayAnswersInServiceAndLocalModeAndRefusesUnknownModels() {
        String input = "{\"input\":[\"北京\"]}";
        Map<String, String> service = AIServiceProxy.invokeAICCService(Map.of(), "KINGDEE_EMBEDDING", input);
        assertEquals("0", service.get("errorCode"));
        // An unknown model name gives a non-zero errorCode, not an exception.
        assertNotEquals("0", AIServiceProxy.invokeAICCService(Map.of(), "NO_SUCH_MODEL", input).get("errorCode"));

        // In local mode the gateway must return the same result as in service mode, usage
        // included.
        System.setProperty("gpt.local.enable", "true");
        Map<String, String> local = AIServiceProxy.invokeAICCService(Map.of(), "KINGDEE_EMBEDDING", input);
        assertEquals("0", local.get("errorCode"));
        assertEquals(service.get("result"), local.get("result"));
        assertTrue(JSON.parseObject(local.get("result")).containsKey("usage"));
    }
}
