// Stand-in for the licence server, not the real one: it serves the five /app-api/v1/.../
// endpoints that LicenseApi posts to on 127.0.0.1, reads the posted JSON and always refuses,
// with HTTP 403 and a JSON "message" that names what was refused. It grants nothing.
// Start (JDK 17, no build): java stubs/LicenseServerStub.java [port, default 8088]
// and point the app at it with -Devdarix.license.url=http://127.0.0.1:<port>
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServerStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String endpoint : new String[] {"activate", "check", "trial", "deactivate", "heartbeat"}) {
            server.createContext("/app-api/v1/" + endpoint + "/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String key = field(body, "license_key");
                String message = switch (endpoint) {
                    case "activate" -> "Activation refusée pour la clé " + key + " : ce serveur de remplacement n'active aucune clé.";
                    case "check" -> "Vérification refusée pour la clé " + key + " : licence inconnue de ce serveur de remplacement.";
                    case "trial" -> "Essai gratuit refusé pour l'appareil " + field(body, "installation_id") + " : aucun essai n'est accordé ici.";
                    case "deactivate" -> "Désactivation refusée pour la clé " + key + " : aucune session ouverte ici.";
                    default -> "Heartbeat refusé : session inconnue de ce serveur de remplacement.";
                };
                byte[] out = ("{\"status\":\"refused\",\"message\":\"" + message.replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(403, out.length);
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(out);
                }
                System.out.println("refused /" + endpoint + "/ " + body);
            });
        }
        server.start();
        System.out.println("Licence server stand-in refusing everything on http://127.0.0.1:" + port);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}
