/*
 * Stand-in for the app's REST backend and for the SMS gateway that rest.TwiiloHelper calls (both
 * are outside services that can't be had here). A small HTTP server on 127.0.0.1:
 *   POST /api/user/register      {name, phoneNumber}: registers a user
 *   POST /api/user/device        {operationalSystem, phoneNumber, uniqueValue}: keeps its push id
 *   GET  /api/user/exists/{phone} "true" when that phone is a registered user, else "false"
 *   POST /api/message/send       a SendModel: the push to registered recipients is the push
 *                                service's part (logged); answers the recipients that still
 *                                need an SMS, those it does not know
 *   POST /gateway/Accounts/{account}/Messages.json  form To, From, Body: keeps the text, answers
 *                                201 with the queued message
 * It prints each request it takes. Start: java backend.BackendServer [port] (default 8080).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    public final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final Map<String, String> devices = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Every request taken, as "METHOD path body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Texts the SMS gateway took, as maps of To, From and Body. */
    public final List<Map<String, String>> gatewayTexts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        requests.add(method + " " + path + " " + body);
        System.out.println("[backend stand-in] " + method + " " + path + " " + body);
        try {
            if (path.equals("/api/user/register")) {
                JsonObject user = new JsonParser().parse(body).getAsJsonObject();
                users.put(user.get("phoneNumber").getAsString(), user.get("name").getAsString());
                answer(exchange, 204, null);
            } else if (path.equals("/api/user/device")) {
                JsonObject device = new JsonParser().parse(body).getAsJsonObject();
                devices.put(device.get("phoneNumber").getAsString(), device.get("uniqueValue").getAsString());
                answer(exchange, 204, null);
            } else if (path.startsWith("/api/user/exists/")) {
                String phone = path.substring("/api/user/exists/".length());
                answer(exchange, 200, users.containsKey(phone) ? "true" : "false");
            } else if (path.equals("/api/message/send")) {
                answer(exchange, 200, relay(new JsonParser().parse(body).getAsJsonObject()));
            } else if (path.startsWith("/gateway/Accounts/") && path.endsWith("/Messages.json")) {
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                gatewayTexts.add(form);
                JsonObject queued = new JsonObject();
                queued.addProperty("sid", "SM" + gatewayTexts.size());
                queued.addProperty("status", "queued");
                queued.addProperty("to", form.get("To"));
                queued.addProperty("body", form.get("Body"));
                answer(exchange, 201, queued.toString());
            } else {
                answer(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private String relay(JsonObject message) {
        JsonArray needSms = new JsonArray();
        for (JsonElement element : message.getAsJsonArray("to")) {
            String phone = element.getAsJsonObject().get("phoneNumber").getAsString();
            if (users.containsKey(phone)) {
                System.out.println("[backend stand-in] push to " + phone + " (device " + devices.get(phone) + "): "
                        + message.get("text").getAsString());
            } else {
                needSms.add(element);
            }
        }
        return new Gson().toJson(needSms);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = text.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend stand-in] listening on http://127.0.0.1:" + server.getPort()
                + "/api/ (SMS gateway on /gateway/)");
    }
}
