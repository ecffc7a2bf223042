// Stand-in for the remote AI endpoints, served over HTTP on this machine at the port of
// openapi.host in openapi.properties:
// - /kapi/oauth2/getToken issues access tokens (sign-in itself is not rebuilt);
// - /kapi/v2/kdtest/aicc/gptas_synccall answers the gateway's synchronous call to a token it issued;
// - /v1/embeddings is an OpenAI-compatible embeddings endpoint at the dimension stub.embedding.dimension
//   (1024 by default) that answers 401 unless the request carries the credential stub.embedding.key
//   (sk-local by default) in its query or a header.
package host;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HttpStandIn {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void start() throws IOException {
        Properties props = new Properties();
        try (InputStream in = HttpStandIn.class.getClassLoader().getResourceAsStream("openapi.properties")) {
            props.load(in);
        }
        URI host = URI.create(props.getProperty("openapi.host"));
        HttpServer server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        server.createContext("/kapi/oauth2/getToken", exchange -> {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            JSONObject data = new JSONObject();
            data.put("access_token", token);
            data.put("expires_in", 7200000);
            reply(exchange, 200, answer("0", data));
        });
        server.createContext("/kapi/v2/kdtest/aicc/gptas_synccall", exchange -> {
            if (!TOKENS.contains(exchange.getRequestHeaders().getFirst("access_token"))) {
                reply(exchange, 401, answer("401", null));
                return;
            }
            JSONObject body = JSONObject.parseObject(read(exchange));
            JSONObject data = new JSONObject();
            data.put("result", EmbeddingStandIn.syncService(body.getString("indexmethod"), body.getString("text")));
            reply(exchange, 200, answer("0", data));
        });
        server.createContext("/v1/embeddings", exchange -> {
            String key = System.getProperty("stub.embedding.key", "sk-local");
            String query = exchange.getRequestURI().getQuery();
            boolean signed = (null != query && query.contains(key))
                    || exchange.getRequestHeaders().values().stream().flatMap(List::stream).anyMatch(v -> v.contains(key));
            if (!signed) {
                reply(exchange, 401, answer("401", null));
                return;
            }
            JSONObject body = JSONObject.parseObject(read(exchange));
            JSONObject answer = EmbeddingStandIn.embeddings(body.getJSONArray("input").toJavaList(String.class),
                    Integer.getInteger("stub.embedding.dimension", 1024));
            // Echoes back whatever model name was sent, while OpenAI rejects a model it does not
            // serve.
            answer.put("model", body.getString("model"));
            reply(exchange, 200, answer);
        });
        server.start();
    }

    private static JSONObject answer(String errorCode, JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("errorCode", errorCode);
        answer.put("message", "0".equals(errorCode) ? "success" : "unauthorized");
        answer.put("data", data);
        return answer;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
