/*
 * Integration tests for WebServer that talk to it over plain HTTP with HttpURLConnection, on ports
 * the system picks. Before each test, setUp creates an HTTPS echo server on NanoHTTPD with a
 * freshly generated certificate, then points a WebServer at it as its domain. Assets are written
 * encrypted under target/test-classes, and the tests check that the server returns the decrypted
 * bytes with the expected type and length and refuses paths outside its root. Requests under /ih5
 * must reach the echo server with method, path, query, Host, custom header and body intact. Its
 * echoed text is the evidence for this.
 */
package com.prirozo.staticserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    /**
     * HTTPS echo server that WebServer forwards /ih5 requests to; one test stops it early to force
     * a failed forward.
     */
    private NanoHTTPD upstream;
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        // an HTTPS upstream on localhost, with a certificate that keytool makes now
        File store = new File("target/upstream.p12");
        // keytool -genkeypair fails if the alias already exists, so a store left by an earlier run
        // is removed first.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-alias", "upstream",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
        // A nonzero exit means no usable keystore, so the test fails here rather than at the TLS
        // handshake.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance(store, "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // The same keystore serves as the trust store, so the self-signed certificate is accepted;
        // null key managers make this a client-only context.
        context.init(null, trust.getTrustManagers(), null);
        // JVM-wide default, picked up by any HttpsURLConnection created afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 lets the system choose a free port, read back with getListeningPort.
        upstream = new NanoHTTPD("localhost", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Map<String, String> files = new HashMap<>();
                try {
                    // For a text/plain POST, parseBody stores the raw body under "postData"; a GET
                    // leaves it absent, giving "body=null".
                    session.parseBody(files);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // For GET /ih5/a/b?q=1&r=2 this yields "GET /ih5/a/b?q=1&r=2 host=localhost:PORT
                // x-app=demo body=null".
                String echo = session.getMethod() + " " + session.getUri() + "?" + session.getQueryParameterString()
                        + " host=" + session.getHeaders().get("host") + " x-app=" + session.getHeaders().get("x-app")
                        + " body=" + files.get("postData");
                // The path suffix picks the reply: /chunked gives a chunked 200, /missing a fixed
                // 404, anything else a fixed 200.
                Response res = session.getUri().endsWith("/chunked")
                        ? newChunkedResponse(Response.Status.OK, MIME_PLAINTEXT, new ByteArrayInputStream(echo.getBytes(UTF_8)))
                        : newFixedLengthResponse(session.getUri().endsWith("/missing") ? Response.Status.NOT_FOUND
                        : Response.Status.OK, MIME_PLAINTEXT, echo);
                // Marker that shows the upstream's headers are passed back to the client.
                res.addHeader("X-Upstream", "yes");
                return res;
            }
        };
        upstream.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keys), null);
        upstream.start();

        // The domain includes the upstream's port; the echoed Host must match it exactly.
        server = new WebServer("localhost", 0, "www", "localhost:" + upstream.getListeningPort());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        upstream.stop();
    }

    @Test
    public void servesDecryptedAssets() throws Exception {
        // 200 has its top bit set (a negative Java byte); 70000 takes three bytes of the length
        byte[] page = writeAsset("www/book/page.xhtml", 200);
        byte[] script = writeAsset("www/app.js", 70000);
        writeAsset("x", 16);

        HttpURLConnection con = open("/book/page.xhtml");
        assertEquals(200, con.getResponseCode());
        // Content length is the plaintext length, not the file size of 4 + 16 + 208 bytes.
        assertEquals(200, con.getContentLength());
        assertEquals("application/xhtml+xml", con.getContentType());
        assertArrayEquals(page, con.getInputStream().readAllBytes());

        con = open("/app.js");
        assertEquals(70000, con.getContentLength());
        assertEquals("application/javascript", con.getContentType());
        assertArrayEquals(script, con.getInputStream().readAllBytes());

        assertEquals(404, open("/none.js").getResponseCode());
        // the client sends "/../x" as it is; x lies beside www/, above the root
        assertEquals(404, open("/../x").getResponseCode());
    }

    @Test
    public void proxiesIh5ToUpstream() throws Exception {
        HttpURLConnection con = open("/ih5/a/b?q=1&r=2");
        con.setRequestProperty("X-App", "demo");
        assertEquals(200, con.getResponseCode());
        assertEquals("yes", con.getHeaderField("X-Upstream"));
        // The echoed host is the upstream's authority, not the local server's.
        assertEquals("GET /ih5/a/b?q=1&r=2 host=localhost:" + upstream.getListeningPort() + " x-app=demo body=null",
                new String(con.getInputStream().readAllBytes(), UTF_8));

        con = open("/ih5/post?n=3");
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/plain");
        con.setDoOutput(true);
        con.getOutputStream().write("hello".getBytes(UTF_8));
        assertEquals(200, con.getResponseCode());
        assertEquals("POST /ih5/post?n=3 host=localhost:" + upstream.getListeningPort() + " x-app=null body=hello",
                new String(con.getInputStream().readAllBytes(), UTF_8));

        // the upstream's chunked body arrives de-chunked and goes out chunked once
        con = open("/ih5/chunked?c=4");
        // Exactly one Transfer-Encoding value shows the body was not chunked twice.
        assertEquals(List.of("chunked"), con.getHeaderFields().get("Transfer-Encoding"));
        // Only the part before " host" is compared, since the rest carries the port and headers.
        assertEquals("GET /ih5/chunked?c=4", new String(con.getInputStream().readAllBytes(), UTF_8).split(" host")[0]);

        con = open("/ih5/missing");
        assertEquals(404, con.getResponseCode());
        // No query gives "?null" in the echo, so splitting on "?" keeps "GET /ih5/missing".
        assertEquals("GET /ih5/missing", new String(con.getErrorStream().readAllBytes(), UTF_8).split("\\?")[0]);

        upstream.stop();
        // With the upstream gone, the proxy answers 400.
        assertEquals(400, open("/ih5/a").getResponseCode());
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://localhost:" + server.getListeningPort() + path).openConnection();
    }

    // writes random plaintext as an asset under the placeholder key, in the layout getFile reads
    private static byte[] writeAsset(String name, int length) throws Exception {
        byte[] plain = new byte[length];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(plain);
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(iv));
        File file = new File("target/test-classes/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Layout: a 4-byte little-endian plaintext length, the 16-byte IV, then the CBC
            // ciphertext; 200 plaintext bytes pad to 208.
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array());
            out.write(iv);
            out.write(cipher.doFinal(plain));
        }
        return plain;
    }
}
