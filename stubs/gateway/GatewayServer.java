/*
 * Stand-in for the gateway web server (a server that commands other machines): a plain local server for tests and the
 * README command. It answers each call of app.notify.ApiService from its own state: the accounts and pairing tokens it
 * is given issue session hashes, the messages and USSD requests queued to it are handed out, and what the app sends
 * (tokens, reports, received messages, USSD replies) is recorded and printed. Wrong password: 401, unknown pairing
 * token: 404, unknown hash: 401.
 * Run: java -cp target/classes:<runtime class path> gateway.GatewayServer --port 8080 --account EMAIL:PASSWORD --pair-token TOKEN
 *      [--name DEVICE_NAME] [--message NUMBER:TEXT] [--mms NUMBER:FILE] [--ussd CODE]   (options may repeat)
 */
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.torlenor.smsgateway.services.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

public class GatewayServer {
    public final List<TokenRequest> tokens = new CopyOnWriteArrayList<>();
    public final List<ReportRequest> reports = new CopyOnWriteArrayList<>();
    public final List<ReceivedRequest> received = new CopyOnWriteArrayList<>();
    public final List<UssdResponseRequest> ussdResponses = new CopyOnWriteArrayList<>();
    /** Settings given to a device at login, pairing and device sync. */
    public volatile DeviceDefaultData settings = new DeviceDefaultData("Gateway", 1, 0, 1, 5, null);

    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Set<String> pairingTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> hashes = ConcurrentHashMap.newKeySet();
    private final Queue<MessageRequest> messages = new ConcurrentLinkedQueue<>();
    private final Queue<UssdRequest> ussd = new ConcurrentLinkedQueue<>();
    private final Map<String, byte[]> attachments = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 = any free port). */
    public GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
    public void addAccount(String email, String password) { accounts.put(email, password); }
    public void addPairingToken(String token) { pairingTokens.add(token); }
    /** Queued messages are handed out once each, oldest first, at most `diff` per fetch. */
    public void queueMessage(MessageRequest message) { messages.add(message); }
    /** Queued USSD requests are all handed out by the next fetch. */
    public void queueUssd(UssdRequest request) { ussd.add(request); }
    public void addAttachment(String name, byte[] data) { attachments.put(name, data); }

    /** A new session hash, accepted from now on by the calls that carry one. */
    public String issueHash() {
        String hash = UUID.randomUUID().toString();
        hashes.add(hash);
        return hash;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/attachments/")) {
            byte[] data = attachments.get(path.substring("/attachments/".length()));
            send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            return;
        }
        JsonObject body = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        if (body == null) body = new JsonObject();
        DeviceDefaultData s = settings;
        if (path.equals("/login")) {
            LoginRequest r = gson.fromJson(body, LoginRequest.class);
            if (!Objects.equals(accounts.get(r.getEmail()), r.getPassword())) { answer(ex, 401, "Wrong email or password", null); return; }
            answer(ex, 200, "Logged in", new LoginData(issueHash(), s.getName(), s.getReceive_sms(), s.getRandom_send(), s.getRandom_min(), s.getRandom_max()));
            return;
        }
        if (path.equals("/pair")) {
            PairRequest r = gson.fromJson(body, PairRequest.class);
            if (!pairingTokens.contains(r.getToken())) { answer(ex, 404, "Unknown pairing token", null); return; }
            answer(ex, 200, "Paired", new PairData(issueHash(), s.getName(), s.getReceive_sms(), s.getRandom_send(), s.getRandom_min(), s.getRandom_max(), null));
            return;
        }
        if (!body.has("hash") || !hashes.contains(body.get("hash").getAsString())) { answer(ex, 401, "Unknown hash", null); return; }
        switch (path) {
            case "/device": answer(ex, 200, true, s); break;
            case "/token": record(tokens, "token", body, TokenRequest.class); answer(ex, 200, true, true); break;
            case "/report": record(reports, "report", body, ReportRequest.class); answer(ex, 200, true, true); break;
            case "/received": record(received, "received", body, ReceivedRequest.class); answer(ex, 200, true, true); break;
            case "/ussd/response": record(ussdResponses, "ussd reply", body, UssdResponseRequest.class); answer(ex, 200, true, true); break;
            case "/messages": {
                List<MessageRequest> out = new ArrayList<>();
                MessageRequest m;
                int limit = gson.fromJson(body, MessageFetchRequest.class).getDiff();
                while (out.size() < limit && (m = messages.poll()) != null) out.add(m);
                answer(ex, 200, true, out);
                break;
            }
            case "/ussd": {
                List<UssdRequest> out = new ArrayList<>();
                UssdRequest u;
                while ((u = ussd.poll()) != null) out.add(u);
                answer(ex, 200, true, out);
                break;
            }
            default: answer(ex, 404, "Unknown call", null);
        }
    }

    private <T> void record(List<T> list, String name, JsonObject body, Class<T> type) {
        list.add(gson.fromJson(body, type));
        System.out.println(name + ": " + body);
    }

    private void answer(HttpExchange ex, int code, Object message, Object data) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", code);
        reply.put("message", message);
        reply.put("data", data);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i += 2) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        GatewayServer server = new GatewayServer(port);
        int id = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            int colon = value.indexOf(':');
            switch (args[i]) {
                case "--account": server.addAccount(value.substring(0, colon), value.substring(colon + 1)); break;
                case "--pair-token": server.addPairingToken(value); break;
                case "--name": server.settings = new DeviceDefaultData(value, 1, 0, 1, 5, null); break;
                case "--message": id++; server.queueMessage(new MessageRequest(id, id, 0, 1, 1, value.substring(0, colon), value.substring(colon + 1), 5, null)); break;
                case "--mms": {
                    File file = new File(value.substring(colon + 1));
                    server.addAttachment(file.getName(), Files.readAllBytes(file.toPath()));
                    id++;
                    server.queueMessage(new MessageRequest(id, id, 0, 1, 1, value.substring(0, colon), "", 5, server.url() + "attachments/" + file.getName()));
                    break;
                }
                case "--ussd": id++; server.queueUssd(new UssdRequest(id, id, 1, value)); break;
            }
        }
        server.start();
        System.out.println("Gateway server stand-in at " + server.url());
    }
}
