// Stand-in for a probe server: answers every call with JSON of what it received. Run: java ProbeServer.java <port>
package probe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProbeServer {

    static final List<String> HEADERS = List.of("eeAuthKey", "userId", "reqFrm", "Accept-Language", "sellang", "isIntfGroupUser", "Content-Type");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ProbeServer::answer);
        server.start();
    }

    /** Parameter probeStatus sets the status answered; probeLoginPage=true adds header isLoginPage. */
    static void answer(HttpExchange ex) throws java.io.IOException {
        Map<String, List<String>> params = new TreeMap<>();
        List<String> files = new ArrayList<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parse(body, params);
        } else if (type.startsWith("multipart/form-data")) {
            for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int end = part.indexOf("\r\n\r\n");
                String head = end < 0 ? "" : part.substring(0, end);
                String name = attr(head, "name"), file = attr(head, "filename");
                int size = Math.max(0, part.length() - end - 6);
                if (file != null) {
                    files.add("{\"field\":" + q(name) + ",\"name\":" + q(file) + ",\"size\":" + size + "}");
                } else if (name != null) {
                    params.computeIfAbsent(name, k -> new ArrayList<>()).add(part.substring(end + 4, end + 4 + size));
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"path\":" + q(ex.getRequestURI().getPath()) + ",\"method\":" + q(ex.getRequestMethod()) + ",\"params\":{");
        params.forEach((k, v) -> json.append(q(k)).append(":[").append(String.join(",", v.stream().map(ProbeServer::q).toList())).append("],"));
        json.setLength(json.length() - (params.isEmpty() ? 0 : 1));
        json.append("},\"headers\":{");
        HEADERS.forEach(h -> json.append(q(h)).append(":").append(q(ex.getRequestHeaders().getFirst(h))).append(","));
        json.setLength(json.length() - 1);
        byte[] out = json.append("},\"files\":[").append(String.join(",", files)).append("]}").toString().getBytes(StandardCharsets.UTF_8);
        if (params.containsKey("probeLoginPage")) {
            ex.getResponseHeaders().set("isLoginPage", params.get("probeLoginPage").get(0));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(params.containsKey("probeStatus") ? Integer.parseInt(params.get("probeStatus").get(0)) : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static void parse(String query, Map<String, List<String>> params) {
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        return i < 0 ? null : head.substring(i + name.length() + 3, head.indexOf('"', i + name.length() + 3));
    }

    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
