// Stand-in for the booking server the app talks to (ServerFacade and every Retrofit API): a small
// HTTPS server on this machine whose certificate is made when it starts; BookingDesk answers the
// calls.
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Local replacement of the booking server, on https://localhost:PORT/texitxt/private/.
 * <p>
 * {@link #start()} makes a certificate for localhost/127.0.0.1 with the JDK's keytool, makes this
 * JVM trust it (javax.net.ssl.trustStore* properties for OkHttp/Retrofit, plus the default
 * SSLContext and HttpsURLConnection socket factory for ServerFacade), starts the server and sets
 * the system property "api.url" to its base URL.
 * <p>
 * BuildConfig.API_URL is a static final that reads "api.url" once, when BuildConfig is first
 * initialised: call {@link #start()} before anything touches BuildConfig (in a test, in
 * {@code @BeforeClass} or {@code @Before}, before an activity that makes a call is started).
 * <p>
 * Calls are answered from memory (one store per server) and from the data file
 * stubs/localserver/data.json (see BookingDesk). On its own: {@code java localserver.LocalServer [port]}.
 */
public final class LocalServer {

    static final String BASE_PATH = "/texitxt/private/";
    private static final String KEY_STORE_PROPERTY = "localserver.keystore";
    private static final String BEARER = "Bearer ";

    private static LocalServer sRunning;

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final BookingDesk mDesk;

    private LocalServer(HttpsServer server, ExecutorService executor, String baseUrl, BookingDesk desk) {
        mServer = server;
        mExecutor = executor;
        mBaseUrl = baseUrl;
        mDesk = desk;
    }

    /**
     * Starts the server on a free port, or returns the one already running.
     */
    public static LocalServer start() throws IOException {
        return start(0);
    }

    public static synchronized LocalServer start(int port) throws IOException {
        if (sRunning != null) {
            return sRunning;
        }
        try {
            File keyStoreFile = keyStore();
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password);
            }
            trust(keyStore);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext serverContext = tlsContext();
            serverContext.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "localserver");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            server.setExecutor(executor);
            String baseUrl = "https://localhost:" + server.getAddress().getPort() + BASE_PATH;
            final LocalServer local = new LocalServer(server, executor, baseUrl, new BookingDesk(baseUrl));
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    local.handle(exchange);
                }
            });
            server.start();
            System.setProperty("api.url", baseUrl);
            sRunning = local;
            return local;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The push token stored for the device with this uuid (updatenotificationdeviceid), or null. */
    public String notificationDeviceId(String uuid) {
        return mDesk.notificationDeviceId(uuid);
    }

    /** A field the booking with this reference was sent with (bookV2), or null. */
    public String bookingField(String reference, String name) {
        return mDesk.bookingField(reference, name);
    }

    public void stop() {
        synchronized (LocalServer.class) {
            if (sRunning == this) {
                sRunning = null;
            }
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Makes this JVM trust the certificate in the key store: both the trust store properties, which
     * OkHttp's default trust manager reads, and the default SSLContext / HttpsURLConnection socket
     * factory.
     */
    public static void trust(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = tlsContext();
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Conscrypt's TLS when it is on the class path, else the JDK's. Robolectric puts Conscrypt
     * first among the security providers (before or after the server starts), and the JDK's TLS
     * then fails with the key pairs Conscrypt makes for it; Conscrypt's TLS does not depend on the
     * provider order.
     */
    private static SSLContext tlsContext() throws GeneralSecurityException {
        Provider conscrypt;
        try {
            conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return SSLContext.getInstance("TLS", "SunJSSE");
        }
        return SSLContext.getInstance("TLS", conscrypt);
    }

    /**
     * The key store made by keytool in a temp dir; made once per JVM, so that servers started from
     * different class loaders share one certificate. Sets the trust store properties to it.
     */
    private static File keyStore() throws IOException {
        String made = System.getProperty(KEY_STORE_PROPERTY);
        if (made != null && new File(made).isFile()) {
            return new File(made);
        }
        File dir = Files.createTempDirectory("localserver").toFile();
        File file = new File(dir, "localhost.p12");
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        String password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0 || !file.isFile()) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        file.deleteOnExit();
        dir.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(KEY_STORE_PROPERTY, file.getPath());
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals(BASE_PATH + "pay/")) {
            payPage(exchange);
            return;
        }
        int code = 200;
        JsonObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : path;
            Map<String, String> params = new HashMap<>();
            addForm(exchange.getRequestURI().getRawQuery(), params);
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject json = null;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!body.isEmpty() && type != null) {
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    addForm(body, params);
                } else if (type.startsWith("application/json")) {
                    json = new JsonParser().parse(body).getAsJsonObject();
                }
            }
            reply = mDesk.serve(exchange.getRequestMethod(), name, params, json,
                    claims(exchange.getRequestHeaders().getFirst("Authorization")));
        } catch (BookingDesk.Status status) {
            code = status.code;
            reply = BookingDesk.fail(status.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            reply = BookingDesk.fail("Bad request: " + e);
        }
        send(exchange, code, "application/json", reply.toString());
    }

    /**
     * The card-payment provider's page that the pay web view opens, a stand-in: billing isn't
     * rebuilt here, so for a token that the desk issued it only says that no card can be taken
     * (it takes and stores none); any other token is refused.
     */
    private void payPage(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addForm(exchange.getRequestURI().getRawQuery(), params);
        int code = 200;
        String text = "Card payments can't be taken here.";
        if (!mDesk.issuedPayToken(params.get("t"))) {
            code = 403;
            text = "This payment link isn't valid.";
        }
        send(exchange, code, "text/html", "<!DOCTYPE html><html><body><p>" + text + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // A client that asks for gzip, as OkHttp does by itself, gets the reply compressed.
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(out);
            }
            out = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The payload of the bearer token ("header.payload.signature", base64url), or null when there
     * is no usable token.
     */
    private static JsonObject claims(String authorization) {
        if (authorization == null || !authorization.startsWith(BEARER)) {
            return null;
        }
        String[] parts = authorization.substring(BEARER.length()).trim().split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return new JsonParser().parse(payload).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void addForm(String raw, Map<String, String> params) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Runs the server alone: {@code java localserver.LocalServer [port]}; prints the base URL.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
        System.out.println("certificate: " + System.getProperty("javax.net.ssl.trustStore")
                + " (PKCS12, password " + System.getProperty("javax.net.ssl.trustStorePassword") + ")");
        Thread.currentThread().join();
    }
}
