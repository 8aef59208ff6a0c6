/*
 * Stand-in for two outside servers that can't be reached here: the theme server (App.api_list,
 * App.api_hot, https://themes.example/...) and the store pages that ThemeFragment checks
 * (https://play.google.com/store/apps/details?id=...). It runs on loopback as an HTTPS tunnel
 * proxy, so the app's URLs stay as written: start() points the JVM's https proxy at it and trusts
 * its certificate. Files are read from the folder it is given: <path> for themes.example/<path>,
 * and published.txt, one package a line, whose store pages answer 200 (any other 404).
 */
package themeserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ThemeServer {
    private static final String PASSWORD = "stand-in";
    /** One certificate a JVM, so the trust store file stays the same across restarts. */
    private static HeldCertificate certificate;
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    private final File folder;
    private final MockWebServer server = new MockWebServer();

    public ThemeServer(File folder) {
        this.folder = folder;
    }

    public void start() throws Exception {
        LOG.setLevel(Level.WARNING);
        if (certificate == null) {
            certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("play.google.com")
                    .addSubjectAlternativeName("themes.example")
                    .build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("stand-in", certificate.certificate());
            File file = File.createTempFile("stand-in", ".p12");
            try (OutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(handshake.sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) throws IOException {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String host = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
        HttpUrl url = HttpUrl.get("https://" + host.replaceFirst(":\\d+$", "") + request.getPath());
        if (url.host().equals("play.google.com") && url.encodedPath().equals("/store/apps/details")) {
            boolean published = Files.readAllLines(new File(folder, "published.txt").toPath()).contains(url.queryParameter("id"));
            return new MockResponse().setResponseCode(published ? 200 : 404);
        }
        File file = new File(folder, url.encodedPath());
        if (url.host().equals("themes.example") && file.isFile()) {
            return new MockResponse().setBody(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return new MockResponse().setResponseCode(404);
    }
}
