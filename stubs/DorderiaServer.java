/*
 * A stand-in for the Dorderia server, which can't be had here. It answers the SDK's three calls
 * for the apps in its settings (stubs/apps.properties), stores and prints every event line that it
 * receives, and lists them at /received/<secret key>/.
 *
 * Start it with: java stubs/DorderiaServer.java [port] [settings file]
 */
package dorderia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class DorderiaServer
{
    public static final int DEFAULT_PORT = 18089;

    // <secret key>.secure_mode, <secret key>.syncTimeOut and <secret key>.blocked, by app
    private final Properties settings = new Properties();

    private final Map<String, List<String>> events = new HashMap<>();

    private final Map<String, Integer> initCalls = new HashMap<>();

    // test devices by name, each with its registration's query and tduuid, by app
    private final Map<String, Map<String, Map<String, String>>> testDevices = new HashMap<>();

    private final HttpServer server;

    private DorderiaServer(int port, Path settingsFile) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(settingsFile))
        {
            settings.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DorderiaServer start(int port, Path settingsFile) throws IOException
    {
        return new DorderiaServer(port, settingsFile);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/apps.properties"));
        System.out.println("Dorderia server stand-in listening on http://localhost:" + port);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    /** The event lines received for the app, in order */
    public synchronized List<String> events(String key)
    {
        return new ArrayList<>(events.getOrDefault(key, List.of()));
    }

    /** How often the app's config was asked for */
    public synchronized int initCalls(String key)
    {
        return initCalls.getOrDefault(key, 0);
    }

    /** The registration of the app's test device of that name, or null */
    public synchronized Map<String, String> testDevice(String key, String name)
    {
        return testDevices.getOrDefault(key, Map.of()).get(name);
    }

    private boolean knows(String key)
    {
        return key != null && settings.containsKey(key + ".secure_mode");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String key = exchange.getRequestHeaders().getFirst("sec");
        int status = 200;
        String answer;

        if (path.startsWith("/delivery/init/get/"))
        {
            key = path.substring("/delivery/init/get/".length()).replace("/", "");
            if (!knows(key))
            {
                status = 404;
                answer = error("unknown app");
            }
            else
            {
                initCalls.merge(key, 1, Integer::sum);
                answer = config(key, exchange, false);
            }
        }
        else if (path.equals("/report/events/") && knows(key))
        {
            boolean secure = Boolean.parseBoolean(settings.getProperty(key + ".secure_mode"));
            if (secure && !(query.keySet().containsAll(List.of("ak", "sign", "ts", "email"))
                    && query.get("email").matches("[^@\\s]+@[^@\\s]+")))
            {
                status = 401;
                answer = error("secure mode needs ak, sign, ts and an email address");
            }
            else
            {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<String> stored = events.computeIfAbsent(key, k -> new ArrayList<>());
                for (String line : body.split("\n"))
                {
                    if (!line.isEmpty())
                    {
                        stored.add(line);
                        System.out.println("event " + key + ": " + line);
                    }
                }
                answer = "{\"success\":true}";
            }
        }
        else if (path.equals("/api/v1/test_device") && knows(key))
        {
            String name = query.get("name");
            Map<String, Map<String, String>> devices = testDevices.computeIfAbsent(key, k -> new HashMap<>());
            if (name == null || name.isEmpty() || query.get("token") == null)
            {
                status = 400;
                answer = error("name and token are needed");
            }
            else if (devices.containsKey(name))
            {
                status = 409;
                answer = error("the name is already used");
            }
            else
            {
                query.put("tduuid", String.valueOf(exchange.getRequestHeaders().getFirst("tduuid")));
                devices.put(name, query);
                System.out.println("test device " + key + ": " + name + " (" + query.get("device_type") + ")");
                answer = config(key, exchange, true);
            }
        }
        else if (path.startsWith("/received/"))
        {
            answer = String.join("\n", events(path.substring("/received/".length()).replace("/", "")));
        }
        else
        {
            status = 404;
            answer = error(knows(key) ? "no such path" : "unknown app");
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The app's config, as Dorderia.handleConfigResponse reads it */
    private String config(String key, HttpExchange exchange, boolean testDevice)
    {
        String version = exchange.getRequestHeaders().getFirst("appbd");
        String tdUuid = exchange.getRequestHeaders().getFirst("tduuid");
        boolean blocked = Arrays.asList(settings.getProperty(key + ".blocked", "").split(",")).contains(version);
        for (Map<String, String> device : testDevices.getOrDefault(key, Map.of()).values())
            testDevice |= device.get("tduuid").equals(tdUuid);
        String config = String.format("{\"syncTimeOut\":%s,\"secure_mode\":%s,\"test_device\":%s}",
                Long.parseLong(settings.getProperty(key + ".syncTimeOut", "3600")),
                Boolean.parseBoolean(settings.getProperty(key + ".secure_mode")), testDevice);
        return String.format("{\"success\":true,\"blocked\":%s,\"etag\":\"%08x\",\"config\":%s}",
                blocked, config.hashCode(), config);
    }

    private static String error(String message)
    {
        return "{\"success\":false,\"error\":\"" + message + "\"}";
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
