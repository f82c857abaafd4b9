/*
 * Serves fixed responses over HTTPS on the loopback address under the name app-site.example, for
 * tests that fetch covers. The first serve call creates a key store with the JDK's keytool and
 * builds one SSLContext from it, used by the server and as HttpsURLConnection's default socket
 * factory. It then starts the server on a free port. Later calls only add or replace entries in
 * the shared path maps, which the single handler reads on every request. serve is synchronized so
 * the server starts once, and the maps are concurrent because the server reads them while tests
 * write.
 */
package com.sollenia.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The site app-site.example on this machine: an HTTPS server on loopback, which the hosts file
 * named by -Djdk.net.hosts.file points the name at. Its key pair is made with keytool at start,
 * and the JVM's HTTPS clients trust it.
 */
final class LocalSite {

    /**
     * Keyed by the exact request path without its query; serve always writes types and bodies
     * together for the same path.
     */
    private static final Map<String, String> types = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Null until the first serve; after that it keeps running for the rest of the JVM, as nothing
     * here stops it.
     */
    private static HttpsServer server;

    private LocalSite() {}

    /** Serves body as contentType at path and gives its https URL on app-site.example. */
    static synchronized String serve(String path, String contentType, byte[] body) throws Exception {
        if (server == null) {
            start();
        }
        types.put(path, contentType);
        bodies.put(path, body);
        return "https://app-site.example:" + server.getAddress().getPort() + path;
    }

    private static void start() throws Exception {
        // A fresh temp directory each run, so keytool never meets an existing key store that
        // already holds the alias.
        File dir = Files.createTempDirectory("site").toFile();
        File keyStoreFile = new File(dir, "site.p12");
        char[] password = "changeit".toCharArray();
        // The certificate names app-site.example in both its CN and a DNS SAN, so clients'
        // hostname checks pass; it is valid for 2 days.
        Process keytool = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=app-site.example", "-ext", "SAN=dns:app-site.example",
            "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "changeit"
        ).inheritIO().start();
        // waitFor blocks until keytool exits; a nonzero exit stops start before the key store file
        // is read.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStoreFile)) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as the trust store, holding only the certificate keytool just
        // made.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Replaces the default for every HttpsURLConnection created afterwards in this JVM, so
        // code that fetches over HTTPS with no SSL setup of its own accepts this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 asks for any free port; a backlog of 0 uses the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // For sendResponseHeaders a length of 0 would mean a chunked body of unknown size
                // and -1 means none, so an empty body is sent as no body at all.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }
}
