/*
 * Stand-in for the maker's servers, which this project cannot reach: the install-log server, the ad server
 * and the Parse backend, on one JDK HTTP server at the loopback address that the app's strings.xml names
 * (server_address).
 * It keeps what it is sent in memory. The ad list is stubs/ads.json, its images stubs/*.png.
 * The Parse backend's push to the admin's device is not rebuilt.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    static final String ADMIN = "admin";
    private static final Path FILES = Path.of("stubs");

    /** The form fields of each install log. */
    public final List<Map<String, String>> installs = new ArrayList<>();
    /** Packages whose install log is answered with stop X. */
    public final Set<String> stopList;
    public int adFetches;
    /** Clicks by adinfo_srno. */
    public final Map<String, Integer> clicks = new HashMap<>();
    /** The conversation between the users and the admin, oldest first. */
    public final List<JSONObject> messages = new ArrayList<>();
    private final JSONArray ads;
    private int installations;

    public StubServer(Collection<String> stopList) throws IOException, JSONException {
        this.stopList = new HashSet<>(stopList);
        ads = new JSONArray(Files.readString(FILES.resolve("ads.json")));
        Matcher address = Pattern.compile("\"server_address\">http://127\\.0\\.0\\.1:(\\d+)<")
                .matcher(Files.readString(Path.of("src/main/res/values/strings.xml")));
        address.find();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(address.group(1))), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        int status = 200;
        try {
            synchronized (this) {
                if (path.startsWith("/img/")) {
                    answer = Files.readAllBytes(FILES.resolve(path.substring(5)));
                } else if (path.equals("/log/install")) {
                    answer = logInstall(form(body)).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/app/getAdInfo.ax")) {
                    adFetches++;
                    answer = new JSONObject().put("success", "complete").put("data", ads).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/app/clickAdInfo.ax")) {
                    answer = click(form(body).get("adinfo_srno")).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/parse/classes/_Installation")) {
                    String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date());
                    // The request body is ignored and nothing is stored. A create gets a new
                    // objectId and createdAt, and any other path under _Installation gets only
                    // updatedAt. The status here is 200, while the Parse REST API answers a
                    // successful create with 201 Created.
                    answer = (path.equals("/parse/classes/_Installation")
                            ? new JSONObject().put("objectId", "installation" + ++installations).put("createdAt", now)
                            : new JSONObject().put("updatedAt", now)).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/parse/functions/")) {
                    // Only the three functions handled below exist in this stub. Any other name
                    // fails with code 141, and each result is wrapped in a result field as Parse
                    // does for cloud functions.
                    answer = new JSONObject().put("result", function(path.substring(17), new JSONObject(body))).toString()
                            .getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    answer = new JSONObject().put("error", "not found").toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            answer = ("{\"code\": 141, \"error\": " + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : null);
        }
        return fields;
    }

    private JSONObject logInstall(Map<String, String> fields) throws JSONException {
        installs.add(fields);
        JSONObject answer = new JSONObject().put("success", "complete");
        return stopList.contains(fields.get("log_eng_name")) ? answer.put("stop", "X") : answer;
    }

    private JSONObject click(String srno) throws JSONException {
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getString("adinfo_srno").equals(srno)) {
                clicks.merge(srno, 1, Integer::sum);
                return new JSONObject().put("success", "complete");
            }
        }
        return new JSONObject().put("errorCode", "404").put("error", "Unknown ad " + srno);
    }

    /** Parse cloud functions: a user's message to the admin, the admin's reply, and a user's conversation. */
    private Object function(String name, JSONObject params) throws JSONException {
        switch (name) {
            case "sendPushToAppAdmin":
                return addMessage(params.optString("sendUserId"), ADMIN, params);
            case "sendPushToAppUser":
                params.put("sendUserNick", "Admin")
                        .put("sendDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return addMessage(ADMIN, params.optString("receiveUserId"), params);
            case "getUserQuestion":
                JSONArray conversation = new JSONArray();
                String user = params.getString("userId");
                for (JSONObject message : messages) {
                    if (message.getString("packageName").equals(params.getString("packageName"))
                            && (user.equals(message.getString("sendUserId")) || user.equals(message.getString("receiveUserId")))) {
                        conversation.put(message);
                    }
                }
                return conversation;
            default:
                throw new IllegalArgumentException("No cloud function " + name);
        }
    }

    private String addMessage(String sender, String receiver, JSONObject params) throws JSONException {
        if (sender.isEmpty() || receiver.isEmpty() || params.optString("message").isEmpty()) {
            throw new IllegalArgumentException("The sender, the receiver and the message are required");
        }
        messages.add(new JSONObject().put("sendUserId", sender).put("receiveUserId", receiver)
                .put("sendDate", params.getString("sendDate")).put("packageName", params.getString("packageName"))
                .put("message", params.getString("message")).put("sendUserNick", params.optString("sendUserNick")));
        return "sent";
    }
}
