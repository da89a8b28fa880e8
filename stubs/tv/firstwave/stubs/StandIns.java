// Stands in for the outside world of the app as a whole: starts the stand-in provider, vendor
// services and device key store in-process on loopback, and points the JVM's proxy and TLS trust
// settings at them, so the app reaches them through its own unchanged URLs.
package tv.firstwave.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point of the stand-ins. Call {@link #start()} before the app makes its first request (in a
 * test's setup, and in the launcher); it is idempotent and every call points the JVM settings at
 * the running stand-ins again.
 */
public final class StandIns {
    /** The provider as the served config names it, and its active test account (see catalogue.json). */
    public static final String PROVIDER = "http://provider.example:8080";
    public static final String USER = "demo1", PASSWORD = "secret1";
    public static final String CONFIG_HOST = "support.streamhaven.example", LICENCE_HOST = "portal.example", SUPPORT_HOST = "support.example";
    static final List<String> TLS_HOSTS = Arrays.asList(CONFIG_HOST, LICENCE_HOST, SUPPORT_HOST);
    static final String STORE_PASSWORD = "stand-ins";

    private static StandIns running;

    final Catalogue catalogue;
    final ProviderStandIn provider;
    final ConfigStandIn config;
    final LicenceStandIn licence;
    final ReportStandIn report;
    final BrowseStandIn browse;
    final ProxyServer proxy;
    final SSLContext client;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final Set<String> down = ConcurrentHashMap.newKeySet();
    volatile Map<String, Integer> failures = Collections.emptyMap();

    private StandIns() throws Exception {
        catalogue = Catalogue.load();
        provider = new ProviderStandIn(catalogue);
        config = new ConfigStandIn(defaultConfigOf(catalogue));
        licence = new LicenceStandIn(catalogue.vendor().optString("licence_error"));
        report = new ReportStandIn();
        browse = new BrowseStandIn(catalogue, provider, this::providerHost);
        File[] tls = tlsFiles();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(tls[0])) { keys.load(in, STORE_PASSWORD.toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(tls[1])) { trust.load(in, STORE_PASSWORD.toCharArray()); }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trust);
        client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, trustManagers.getTrustManagers(), null);
        proxy = new ProxyServer(server.getSocketFactory(), this::route, this::reachable);
    }

    /**
     * Starts the stand-ins once (later calls return the same ones) and, on every call: installs
     * the device key store provider; sets http(s).proxyHost/Port to the stand-ins and clears
     * http.nonProxyHosts; sets javax.net.ssl.trustStore (and password, type) to a store trusting
     * the stand-ins' certificate, and also makes that trust the JVM's default SSLContext and
     * HttpsURLConnection's default factory, so it holds even when SSL was used before.
     */
    public static synchronized StandIns start() throws Exception {
        prepareJsse();
        DeviceKeyStore.install();
        if (running == null) running = new StandIns();
        running.point();
        return running;
    }

    /** The running stand-ins; fails when none were started. */
    static synchronized StandIns current() {
        if (running == null) throw new IllegalStateException("StandIns.start() was not called");
        return running;
    }

    public int port() { return proxy.port(); }

    /** Stops the server and clears the proxy settings. Its threads are daemons, so a JVM exit also ends it. */
    public void stop() {
        synchronized (StandIns.class) {
            proxy.stop();
            if (running == this) running = null;
            for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) System.clearProperty(key);
        }
    }

    void point() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
        System.clearProperty("http.nonProxyHosts");
        File[] tls = tlsFiles();
        System.setProperty("javax.net.ssl.trustStore", tls[1].getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    // ---- control, for tests ----

    /** Replaces the config the config stand-in serves (its ETag follows the new body). */
    public static void config(JSONObject value) { current().config.set(value); }

    /** A fresh copy of the config from catalogue.json, to change and pass to {@link #config}. */
    public static JSONObject defaultConfig() { return defaultConfigOf(current().catalogue); }

    /** Makes the config host unreachable (true) or reachable again. */
    public static void configDown(boolean isDown) { unreachable(CONFIG_HOST, isDown); }

    /** Makes any host unreachable: plain requests get 502 from the proxy, CONNECT is refused. */
    public static void unreachable(String host, boolean isDown) {
        if (isDown) current().down.add(host.toLowerCase(Locale.ROOT)); else current().down.remove(host.toLowerCase(Locale.ROOT));
    }

    /** Requests whose "HOST PATH?QUERY" contains any fragment get 503; no fragments clears the list. */
    public static void failPaths(String... fragments) { failPaths(503, fragments); }

    /** As {@link #failPaths(String...)} with the given status, e.g. 404. */
    public static void failPaths(int status, String... fragments) {
        Map<String, Integer> next = new LinkedHashMap<>();
        for (String fragment : fragments) next.put(fragment, status);
        current().failures = next;
    }

    /** Every request received so far, oldest first, as "HOST PATH?QUERY" (host with its port unless default). */
    public static List<String> requests() { synchronized (current().requests) { return new ArrayList<>(current().requests); } }

    public static void clearRequests() { current().requests.clear(); }

    /** How long a live .ts stream runs before the stand-in closes it (20 s unless catalogue.json says otherwise). */
    public static void liveSeconds(int seconds) { current().provider.liveSeconds = seconds; }

    /** While true, prepared browsing answers 202 (still preparing) to catalog, artwork and guide calls. */
    public static void browsePreparing(boolean preparing) { current().browse.preparing = preparing; }

    /** Back to the data file's state: default config, all hosts up, no failures, no requests, no browse sessions. */
    public static void reset() {
        StandIns s = current();
        s.config.set(defaultConfigOf(s.catalogue));
        s.down.clear(); s.failures = Collections.emptyMap(); s.requests.clear();
        s.browse.sessions.clear(); s.browse.preparing = false;
        s.provider.liveSeconds = s.catalogue.server().optInt("live_seconds", 20);
    }

    /** PEM of the stand-ins' certificate, e.g. for curl --cacert. */
    public static File certificate() { return tlsFiles()[2]; }

    // ---- routing ----

    static JSONObject defaultConfigOf(Catalogue catalogue) {
        try { return new JSONObject(catalogue.vendor().optJSONObject("config").toString()); }
        catch (Exception e) { throw new IllegalStateException("catalogue.json has no vendor config", e); }
    }

    /** "host:port" of the provider: the data file's hosts and the host the served config names. */
    boolean providerHost(String hostPort) {
        JSONArray hosts = catalogue.server().optJSONArray("hosts");
        for (int i = 0; i < hosts.length(); i++) if (hosts.optString(i).equalsIgnoreCase(hostPort)) return true;
        try {
            URI served = new URI(new JSONObject(config.body).optString("serverUrl"));
            int port = served.getPort() < 0 ? ("https".equals(served.getScheme()) ? 443 : 80) : served.getPort();
            return served.getHost() != null && (served.getHost() + ":" + port).equalsIgnoreCase(hostPort);
        } catch (Exception e) { return false; }
    }

    boolean reachable(String host, int port, boolean tls) {
        if (down.contains(host)) return false;
        return !tls || port == 443 && TLS_HOSTS.contains(host);
    }

    ProxyServer.Response route(ProxyServer.Request r) throws Exception {
        String line = r.authority() + " " + r.path + (r.rawQuery.isEmpty() ? "" : "?" + r.rawQuery);
        requests.add(line);
        for (Map.Entry<String, Integer> failure : failures.entrySet())
            if (line.contains(failure.getKey())) return ProxyServer.Response.status(failure.getValue());
        if ("https".equals(r.scheme)) {
            switch (r.host) {
                case CONFIG_HOST: return config.handle(r);
                case LICENCE_HOST: return licence.handle(r);
                case SUPPORT_HOST: {
                    ProxyServer.Response answer = report.handle(r);
                    return answer != null ? answer : browse.handle(r);
                }
                default: return null;
            }
        }
        return providerHost(r.host + ":" + r.port) ? provider.handle(r) : null;
    }

    // ---- certificate ----

    /**
     * The JDK's TLS (SunJSSE) sets up its tables once per JVM, asking the first security provider
     * for EC parameters. Under Robolectric's default ConscryptMode that is Conscrypt, which cannot
     * give them, and the JDK's TLS then fails for the rest of the JVM. So the tables are built here
     * with Conscrypt set aside for a moment, and it is put back where it was.
     */
    static void prepareJsse() throws Exception {
        Provider[] providers = Security.getProviders();
        int position = -1;
        for (int i = 0; i < providers.length; i++) if (providers[i].getName().equals("Conscrypt")) position = i;
        if (position >= 0) Security.removeProvider("Conscrypt");
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, null, null);
            context.createSSLEngine().getSession();
        } finally {
            if (position >= 0) Security.insertProviderAt(providers[position], position + 1);
        }
    }

    /**
     * {server key store, trust store, PEM}, made once per JVM with keytool and shared through the
     * system property standins.tls (a folder), so every Robolectric sandbox trusts the same one.
     */
    static synchronized File[] tlsFiles() {
        String folder = System.getProperty("standins.tls");
        if (folder != null) {
            File[] files = files(new File(folder));
            if (files[0].isFile() && files[1].isFile() && files[2].isFile()) return files;
        }
        try {
            File dir = Files.createTempDirectory("stand-ins-tls").toFile();
            dir.deleteOnExit();
            File[] files = files(dir);
            List<String> command = new ArrayList<>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "stand-ins", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=Stand-in services", "-ext", "SAN=dns:" + String.join(",dns:", TLS_HOSTS),
                    "-keystore", files[0].getPath(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            byte[] output = process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(files[0])) { keys.load(in, STORE_PASSWORD.toCharArray()); }
            Certificate certificate = keys.getCertificate("stand-ins");
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-ins", certificate);
            try (OutputStream out = new FileOutputStream(files[1])) { trust.store(out, STORE_PASSWORD.toCharArray()); }
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
            Files.write(files[2].toPath(), pem.getBytes(StandardCharsets.US_ASCII));
            for (File file : files) file.deleteOnExit();
            System.setProperty("standins.tls", dir.getAbsolutePath());
            return files;
        } catch (Exception e) {
            throw new IllegalStateException("Could not make the stand-ins' certificate", e);
        }
    }

    static File[] files(File dir) {
        return new File[] {new File(dir, "server.p12"), new File(dir, "trust.p12"), new File(dir, "stand-ins.pem")};
    }
}
