// The host example: it does the host platform's part and no more. At start it applies the shipped
// schema, starts the HTTP stand-in and names the vector store (ai.vdb.default); then it reads one
// command a line from standard input, calls the real classes and prints each result as JSON:
//   write <indexName> <RecallWriteDTO JSON array>    search <RecallSearchDTO JSON>
//   status <indexName> [type]    source <indexName>    delete <indexName>
//   config <gai_cbi_config JSON>    task
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.recallengine.common.constant.RecallConstant;
import kd.ai.chatbi.recallengine.common.entity.RecallSearchDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallWriteDTO;
import kd.ai.chatbi.recallengine.schedule.KeywordVectorTask;
import kd.ai.chatbi.recallengine.service.RecallService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class RecallHost {

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); null != line; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(JSON.toJSONString(run(line.trim())));
            } catch (Exception e) {
                System.out.println(JSON.toJSONString(Collections.singletonMap("error", String.valueOf(e.getMessage()))));
            }
        }
        System.exit(0);
    }

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        if (null == System.getProperty("ai.vdb.default")) {
            System.setProperty("ai.vdb.default", "memory");
        }
        try (InputStream schema = RecallHost.class.getClassLoader().getResourceAsStream("schema.sql")) {
            for (String statement : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!statement.isBlank()) {
                    DB.execute(RecallConstant.DB_ROUTE, statement);
                }
            }
        }
        HttpStandIn.start();
        started = true;
    }

    public static Object run(String line) {
        String[] words = line.split("\\s+", 3);
        RecallService recallService = (RecallService) ServiceFactory.getService("RecallService");
        switch (words[0]) {
            case "write":
                return recallService.write(words[1], JSON.parseArray(words[2], RecallWriteDTO.class));
            case "search":
                return recallService.search(JSON.parseObject(line.substring(words[0].length()), RecallSearchDTO.class));
            case "status":
                return words.length > 2 ? recallService.queryVectorStatus(words[1], words[2]) : recallService.queryVectorStatus(words[1]);
            case "source":
                return recallService.sourceData(words[1]);
            case "delete":
                recallService.deleteAll(words[1]);
                return true;
            case "config":
                return saveConfig(JSON.parseObject(line.substring(words[0].length())));
            case "task":
                Map<String, Object> reported = new LinkedHashMap<>();
                try {
                    new KeywordVectorTask().execute(RequestContext.get(), reported);
                } catch (KDException e) {
                    reported.put("error", e.getMessage());
                }
                return reported;
            default:
                throw new IllegalArgumentException("Unknown command: " + words[0]);
        }
    }

    /**
     * Saves the embedding configuration record, as an administrator does in the host's form.
     */
    private static boolean saveConfig(JSONObject config) {
        DB.execute(RecallConstant.DB_ROUTE, "DELETE FROM gai_cbi_config");
        Object[] values = RecallConstant.CONFIGS.stream().map(config::getString).toArray();
        DB.execute(RecallConstant.DB_ROUTE, "INSERT INTO gai_cbi_config (INDEXSERVICE, URL, MODEL, AUTH, AUTH_TYPE, DIMENSION) VALUES (?, ?, ?, ?, ?, ?)", values);
        CacheUtils.remove("gai_cbi", "indexservice");
        return true;
    }
}
