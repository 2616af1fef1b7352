// Stand-in TLS for the HTTPS hosts the app calls (api.service.example, api.vendor.example, ...): one
// self-signed certificate, made with the JDK's keytool when the stand-ins start, whose subject CN
// contains "CarAssist" (the name the app's own HTTPS code checks) and whose subject alternative names
// are the host names of stubs/hosts. The JVM that runs the stand-ins (the tests, the start command)
// is set to trust that certificate besides its usual CAs, as a machine would that has the
// certificate installed; the app's code is not changed.
package com.car.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SelfSignedTls {

    public static final String SUBJECT = "CN=CarAssist stand-in,O=stand-in servers";
    private static final String ALIAS = "stand-in";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private static SSLContext server;

    private SelfSignedTls() {
    }

    /**
     * The server side context (made once per JVM). Making it also sets this JVM to trust the
     * certificate.
     */
    public static synchronized SSLContext serverContext() throws IOException {
        if (server == null) {
            try {
                Path dir = Files.createTempDirectory("stand-in-tls");
                dir.toFile().deleteOnExit();
                Path keyFile = dir.resolve("server.p12");
                keytool(keyFile);
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(keyFile)) {
                    keys.load(in, PASSWORD);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                trustInThisJvm(keys.getCertificate(ALIAS), dir.resolve("trust.p12"));
                server = ctx;
            } catch (GeneralSecurityException e) {
                throw new IOException("stand-in TLS certificate could not be made", e);
            }
        }
        return server;
    }

    private static void keytool(Path keyFile) throws IOException {
        StringBuilder san = new StringBuilder();
        for (String host : hostNames()) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        san.append(",ip:127.0.0.1");
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        for (String a : new String[] {"-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", SUBJECT, "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyFile.toString(), "-storepass", new String(PASSWORD), "-keypass",
                new String(PASSWORD)}) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out.toString(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Every name of the hosts file the JVM uses (-Djdk.net.hosts.file), plus localhost. */
    private static Set<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        String file = System.getProperty("jdk.net.hosts.file");
        if (file != null && Files.exists(Paths.get(file))) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                String l = line.replaceAll("#.*", "").trim();
                if (l.isEmpty()) {
                    continue;
                }
                String[] parts = l.split("\\s+");
                for (int i = 1; i < parts.length; i++) {
                    names.add(parts[i]);
                }
            }
        }
        names.add("localhost");
        return names;
    }

    /**
     * The default trust of this JVM (SSLContext.getDefault, HttpsURLConnection's default factory,
     * and javax.net.ssl.trustStore for clients that load it themselves) becomes the usual CAs plus
     * the stand-in certificate.
     */
    private static void trustInThisJvm(Certificate cert, Path trustFile)
            throws GeneralSecurityException, IOException {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        TrustManagerFactory usual = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        usual.init((KeyStore) null);
        int n = 0;
        for (TrustManager tm : usual.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    trust.setCertificateEntry("ca" + (n++), ca);
                }
            }
        }
        trust.setCertificateEntry(ALIAS, cert);
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trust.store(out, PASSWORD);
        }
        trustFile.toFile().deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }
}
