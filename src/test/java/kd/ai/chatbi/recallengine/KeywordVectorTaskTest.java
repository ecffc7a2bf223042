/*
 * Tests the scheduled KeywordVectorTask, which vectorizes knowledge rows left pending while no
 * model was configured. setUp removes the config, so each test starts without a model. The first
 * test shows that the similarity-close switch holds the task back and that a plain run then
 * completes the rows. The second shows that a bad row makes the run fail and report its status
 * through the map passed to execute.
 */
package kd.ai.chatbi.recallengine;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.recallengine.common.utils.SQLUtil;
import kd.ai.chatbi.recallengine.schedule.KeywordVectorTask;
import kd.ai.chatbi.recallengine.service.RecallService;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.ai.chatbi.recallengine.RecallTestSupport.awaitStatus;
import static kd.ai.chatbi.recallengine.RecallTestSupport.configure;
import static kd.ai.chatbi.recallengine.RecallTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KeywordVectorTaskTest {

    private RecallService service;

    @BeforeEach
    void setUp() throws Exception {
        service = RecallTestSupport.service();
        RecallTestSupport.removeConfig();
    }

    @Test
    void taskVectorizesPendingKnowledgeOnceAModelIsConfigured() throws Exception {
        service.write("t_pending", rows("INIT", "dimensionValue", "city", "1:北京", "2:上海"));
        Thread.sleep(300);
        // Without a model, the written rows stay at status 0.
        assertEquals("0", service.queryVectorStatus("t_pending", "dimensionValue"));

        configure(RecallTestSupport.KINGDEE);
        // With similarity switched off, the task leaves the rows at 0 even though a model now
        // exists; the finally block clears the switch so that later runs are unaffected.
        System.setProperty("cbi_recall_similarity_close", "true");
        try {
            new KeywordVectorTask().execute(RequestContext.get(), new HashMap<>());
            Thread.sleep(300);
            assertEquals("0", service.queryVectorStatus("t_pending", "dimensionValue"));
        } finally {
            System.clearProperty("cbi_recall_similarity_close");
        }

        new KeywordVectorTask().execute(RequestContext.get(), new HashMap<>());
        // With the switch cleared, the same task vectorizes the rows and the status reaches 1.
        awaitStatus(service, "t_pending", "dimensionValue", "1");
    }

    @Test
    void aFailingRunReportsAnErrorStatus() {
        // A knowledge row whose sign is not a number breaks the run, since the sign is read as an
        // index id. The fid of -1 keeps this row apart from real rows.
        SQLUtil.execute("INSERT INTO t_gai_cbi_knowledge (fid, fknowledge, ftype, fsign) VALUES(?, ?, ?, ?)", new Object[]{-1L, "agent", "dimensionValue", "not-a-number"});
        Map<String, Object> reported = new HashMap<>();
        try {
            assertThrows(KDBizException.class, () -> new KeywordVectorTask().execute(RequestContext.get(), reported));
        } finally {
            // Deleted in finally, so the bad row never reaches other tests even when the assertion
            // fails.
            SQLUtil.execute("DELETE FROM t_gai_cbi_knowledge WHERE fid = ?", new Object[]{-1L});
        }
        // Even though it throws, the failing task reports status error and progress 0 through the
        // map it was handed.
        assertEquals("error", reported.get("status"));
        assertEquals(0, reported.get("progress"));
    }
}
