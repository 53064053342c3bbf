/*
 * Stand-in for the work-shift server that the app reports shifts to, which cannot be had here: a small HTTP
 * server on this machine. POST /MPT5/SERIAL/shift/NR with the shift's JSON: 200 and the shift is kept;
 * 208 when it has that shift already; 400 when the body is not a shift whose numbers match the path;
 * 403 for a taximeter serial it does not know (knownSerials). It keeps what it received (received).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WorkshiftServerStandIn {
    public final Set<String> knownSerials = ConcurrentHashMap.newKeySet();
    /** The shifts received, their JSON by "SERIAL/NR". */
    public final Map<String, String> received = new ConcurrentHashMap<>();
    HttpServer server;

    /** Starts the server on a free port of this machine and returns its URL, as WorkshiftServer takes it. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/MPT5/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/MPT5/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/MPT5/".length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        if (!exchange.getRequestMethod().equals("POST") || path.length != 3 || !path[1].equals("shift")) status = 404;
        else if (!knownSerials.contains(path[0])) status = 403;
        else if (!isShift(body, path[0], path[2])) status = 400;
        else status = received.putIfAbsent(path[0] + "/" + path[2], body) == null ? 200 : 208;
        byte[] reply = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static boolean isShift(String body, String serial, String number) {
        try {
            JsonObject shift = JsonParser.parseString(body).getAsJsonObject();
            return shift.get("taximeterSerialNumber").getAsString().equals(serial)
                    && String.valueOf(shift.get("serialNumber").getAsInt()).equals(number);
        } catch (RuntimeException notAShift) {
            return false;
        }
    }
}
