/*
 * Gives the recall tests one way to reach the running service and to check what it stored. The
 * service is looked up by its registered name after the host starts, and settings go through the
 * host's "config" command, as a user would send them. Write payloads are built from compact
 * id:keyword:alias strings. The index record and its per-index table are then read back with plain
 * SQL.
 */
package kd.ai.chatbi.recallengine;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.RecallHost;
import kd.ai.chatbi.recallengine.common.entity.RecallWriteDTO;
import kd.ai.chatbi.recallengine.common.utils.SQLUtil;
import kd.ai.chatbi.recallengine.service.RecallService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.CacheUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts the host example once and drives it as a user would: config records, writes, and
 * waiting for a type's vector status.
 */
public final class RecallTestSupport {

    /**
     * Config JSON that selects the KINGDEE_EMBEDDING index service, applied by the write tests
     * before each test.
     */
    public static final String KINGDEE = "{\"indexservice\":\"KINGDEE_EMBEDDING\"}";

    private RecallTestSupport() {
    }

    /**
     * The host is started on every call and the service is fetched by the name "RecallService" and
     * cast. If something of another type is registered under that name, this fails with a
     * ClassCastException.
     */
    public static RecallService service() throws Exception {
        RecallHost.start();
        return (RecallService) ServiceFactory.getService("RecallService");
    }

    /**
     * Goes through the host's "config" command rather than writing the config table, so the
     * setting takes the same route as a user's input.
     */
    public static void configure(String configJson) {
        RecallHost.run("config " + configJson);
    }

    /**
     * Deletes every config row and also drops the cached "indexservice" entry under "gai_cbi", so
     * neither the table nor that cache entry still holds the setting.
     */
    public static void removeConfig() {
        SQLUtil.execute("DELETE FROM gai_cbi_config", new Object[0]);
        CacheUtils.remove("gai_cbi", "indexservice");
    }

    public static List<RecallWriteDTO> writes(String json) {
        return JSON.parseArray(json, RecallWriteDTO.class);
    }

    /**
     * A write of one type whose rows are given as id:keyword:alias, all of one value type.
     */
    public static List<RecallWriteDTO> rows(String operationType, String type, String valueType, String... rows) {
        StringBuilder content = new StringBuilder();
        for (String row : rows) {
            // The limit -1 keeps trailing empty fields, so "1:北京:" gives three parts. A row with
            // no colon has only one part, and parts[1] then throws ArrayIndexOutOfBoundsException.
            String[] parts = row.split(":", -1);
            content.append(content.length() == 0 ? "" : ",").append(String.format("{\"id\":\"%s\",\"keyword\":\"%s\",\"alias\":\"%s\"}",
                    parts[0], parts[1], parts.length > 2 ? parts[2] : ""));
        }
        return writes(String.format("[{\"type\":\"%s\",\"operationType\":\"%s\",\"value\":[{\"valueType\":\"%s\",\"content\":[%s]}]}]",
                type, operationType, valueType, content));
    }

    public static void awaitStatus(RecallService service, String indexName, String type, String expected) throws InterruptedException {
        String status = null;
        // Polls at most 100 times, 100 ms apart, so for about 10 s, and stops as soon as the
        // status matches. On a timeout the assertion reports the last status it saw.
        for (int i = 0; i < 100 && !expected.equals(status); i++) {
            Thread.sleep(100);
            status = service.queryVectorStatus(indexName, type);
        }
        assertEquals(expected, status);
    }

    /**
     * Returns null when no index record has that name. Tests use this to check that an index was
     * never created or has been dropped.
     */
    public static Map<String, Object> indexRow(String indexName) {
        List<Map<String, Object>> rows = SQLUtil.queryData("select FID,FTABLENAME,FVECTORINDEX from t_cbi_recall_index where FINDEXNAME = ?",
                Arrays.asList("FID", "FTABLENAME", "FVECTORINDEX"), new Object[]{indexName});
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Map<String, Object>> tableRows(String tableName) {
        // The table name is formatted straight into the SQL. Rows are sorted by FBUSINESSID as
        // text, so "n1" comes after "2".
        return SQLUtil.queryData(String.format("select FBUSINESSID,FKEYWORD,FSTATUS from %s order by FBUSINESSID", tableName),
                Arrays.asList("FBUSINESSID", "FKEYWORD", "FSTATUS"), new Object[0]);
    }

    public static List<Object> column(List<Map<String, Object>> rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    public static List<String> list(String... values) {
        return Arrays.asList(values);
    }
}
