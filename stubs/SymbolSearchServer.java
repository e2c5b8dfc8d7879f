// Stand-in for the symbol-search server (https://symbol-search.tradingview.com/symbol_search/),
// which these machines cannot reach; for tests and local runs only.
// Run: java stubs/SymbolSearchServer.java <dir>  (from the project folder, as root: it binds
// 127.0.0.1:443). It writes into <dir> a self-signed certificate for the host, the trust store
// truststore.p12, a hosts file mapping the host to 127.0.0.1, then the file ready once it listens.
// It answers /symbol_search/?text=... from stubs/symbols.tsv: rows whose symbol or description
// contains the text, ignoring case, with the matched text in <em> tags.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SymbolSearchServer {
    static final String HOST = "symbol-search.tradingview.com";
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        Files.createDirectories(dir);
        Path keyStore = dir.resolve("server.p12");
        Path cert = dir.resolve("server.cer");
        Path trustStore = dir.resolve("truststore.p12");
        for (Path p : List.of(keyStore, cert, trustStore, dir.resolve("ready"))) Files.deleteIfExists(p);

        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-validity", "7", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-keystore", keyStore.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "server", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.toString(),
                "-keystore", trustStore.toString(), "-storepass", PASSWORD);
        // The hosts file replaces all name lookup of the JVM that reads it.
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 " + HOST + " localhost "
                + InetAddress.getLocalHost().getHostName() + "\n");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        List<String[]> symbols = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", "symbols.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) symbols.add(line.split("\t"));
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/symbol_search/", exchange -> answer(exchange, symbols));
        server.start();
        Files.writeString(dir.resolve("ready"), "");
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("keytool"));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    static void answer(HttpExchange exchange, List<String[]> symbols) throws java.io.IOException {
        String text = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("text=")) text = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        Pattern match = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
        StringBuilder json = new StringBuilder("[");
        for (String[] row : symbols) {
            // Columns: symbol, description, exchange, type.
            if (match.matcher(row[0]).find() || match.matcher(row[1]).find()) {
                if (json.length() > 1) json.append(',');
                json.append("{\"symbol\":").append(quote(highlight(text, match, row[0])))
                        .append(",\"description\":").append(quote(highlight(text, match, row[1])))
                        .append(",\"exchange\":").append(quote(row[2]))
                        .append(",\"type\":").append(quote(row[3])).append('}');
            }
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String highlight(String text, Pattern match, String value) {
        // An empty text matches every row and marks nothing.
        if (text.isEmpty()) return value;
        return match.matcher(value).replaceAll(m -> "<em>" + Matcher.quoteReplacement(m.group()) + "</em>");
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
