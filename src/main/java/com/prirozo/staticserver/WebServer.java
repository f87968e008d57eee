/*
 * Serves a local HTTP site from classpath resources, decrypting each asset as it streams, and
 * forwards one path prefix to a remote HTTPS host. NanoHTTPD calls serve for each request: paths
 * under "/ih5/" go to proxy, and all others go to getFile. proxy rebuilds the URL on the
 * configured domain, copies the request headers and the POST body, and relays the upstream status,
 * body and headers through MyStatus. getFile normalizes the path, reads a 4-byte plaintext length
 * and a 16-byte IV from the resource, and wraps the rest in an AES/CBC CipherInputStream keyed by
 * the static key. Failures while building a proxied response, or while setting up decryption,
 * answer 400 Bad Request.
 */
package com.prirozo.staticserver;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebServer extends NanoHTTPD {
    // 256-bit AES key used to decrypt the bundled assets (placeholder value)
    private static byte[] aesKey = new byte[32];

    /**
     * Classpath prefix for assets; the normalized path always starts with '/', so "www" and
     * "/index.html" give "www/index.html".
     */
    private String wwwroot;
    /**
     * Host that proxied requests are sent to, also written into their Host header.
     */
    private String domain;
    /**
     * Chunk size used to copy a POST body upstream.
     */
    private final static int REQUEST_BUFFER_LEN = 512;

    public WebServer(String hostname, int port, String wwwroot, String domain) throws IOException {
        super(hostname, port);

        this.wwwroot = wwwroot;
        this.domain = domain;

        // extra MIME types for ebook and web assets
        this.mimeTypes().put("xhtml", "application/xhtml+xml");
        this.mimeTypes().put("opf", "application/oebps-package+xml");
        this.mimeTypes().put("ncx", "application/xml");
        this.mimeTypes().put("epub", "application/epub+zip");
        this.mimeTypes().put("otf", "application/x-font-otf");
        this.mimeTypes().put("ttf", "application/x-font-ttf");
        this.mimeTypes().put("js", "application/javascript");
        this.mimeTypes().put("svg", "image/svg+xml");
    }

    @Override
    public Response serve(IHTTPSession session) {
        // let all ih5 requests through to the proxy
        if (session.getUri().startsWith("/ih5/")) {
            return proxy(session);
        }

        // Every other path is looked up as a packaged, encrypted asset.
        return getFile(session);
    }

    private Response proxy(IHTTPSession session) {
        try {
            // The full upstream URL, including the query string. getUri() is percent-decoded, so
            // the path is encoded again.
            String url = new URI("https", this.domain, session.getUri(), null, null).toASCIIString();
            // The raw query is appended unchanged after '?', and an empty or absent query adds
            // nothing.
            String query = session.getQueryParameterString();
            if (query != null && query.length() > 0) {
                url += String.format("?%s", query);
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Only POST is forwarded as POST; every other method, PUT or DELETE included, goes
            // upstream as GET.
            if (session.getMethod() == Method.POST) {
                con.setRequestMethod("POST");
            }
            else {
                con.setRequestMethod("GET");
            }

            long cl = 0l;
            Map<String, String> sHeader = session.getHeaders();
            for (Map.Entry<String, String> entry : sHeader.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                // Host is replaced so the upstream sees its own name rather than this server's
                // hostname and port.
                if (key.toLowerCase().equals("host")) {
                    con.setRequestProperty(key, this.domain);
                } else {
                    con.setRequestProperty(key, val);
                    if (key.toLowerCase().equals("content-length")) {
                        // A non-numeric Content-Length throws here and ends in the 400 reply
                        // below.
                        cl = Long.parseLong(val);
                    }
                }
            }

            if (session.getMethod() == Method.POST) {
                con.setDoOutput(true);
                InputStream is = session.getInputStream();
                OutputStream os = con.getOutputStream();

                int read = 0;
                byte[] bytes = new byte[REQUEST_BUFFER_LEN];
                // Copies at most Content-Length bytes and never asks for more than remain, so the
                // read does not wait past the body's end; with no Content-Length, cl stays 0 and
                // an empty body is sent.
                while (read >= 0 && cl > 0) {
                    read = is.read(bytes, 0, (int)Math.min(cl, REQUEST_BUFFER_LEN));
                    cl -= read;
                    if (read > 0) {
                        os.write(bytes, 0, read);
                    }
                }
                // Closing sends the body before getResponseCode reads the reply.
                os.close();
            }

            // For an upstream status of 400 or more, getInputStream throws, so that status is
            // relayed with the body from getErrorStream.
            int responseCode = con.getResponseCode();
            InputStream body = responseCode >= 400 ? con.getErrorStream() : con.getInputStream();

            // is a stream so it doesn't load the whole content
            Response res = newFixedLengthResponse(new MyStatus(responseCode), con.getContentType(), body, con.getContentLength());

            // add response headers to response
            Map<String, List<String>> rHeader = con.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : rHeader.entrySet()) {
                String key = entry.getKey();
                // HttpURLConnection reports the status line under a null key, which is not a
                // header. The body comes de-chunked and NanoHTTPD sets its own Transfer-Encoding.
                if (key == null || key.toLowerCase().equals("transfer-encoding")) {
                    continue;
                }

                List<String> values = entry.getValue();
                for (String val : values) {
                    res.addHeader(key, val);
                }
            }

            return res;
        } catch (Exception e) {
            Log.w("ReactNative", e);
            return newFixedLengthResponse(Status.BAD_REQUEST, MIME_PLAINTEXT, Status.BAD_REQUEST.getDescription());
        }
    }

    /**
     * Collapses a path into a canonical form: for example "/a/./b/../c/" keeps [a, c] and, ending
     * in '/', gives "/a/c/"; an empty input gives "/".
     */
    private static String normalizeUri(String uri) {
        List<String> parts = new ArrayList<>();
        for (String seg : uri.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) {
                continue;
            }
            if (seg.equals("..")) {
                if (parts.isEmpty()) {
                    // A ".." above the root yields null, which the callers turn into 404, so
                    // lookups stay under wwwroot.
                    return null;
                }
                parts.remove(parts.size() - 1);
            } else {
                parts.add(seg);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append('/').append(p);
        }
        // The trailing slash is kept so "/dir/" and "/dir" stay distinct, and an empty result
        // becomes "/".
        if (sb.length() == 0 || uri.endsWith("/")) {
            sb.append('/');
        }
        return sb.toString();
    }

    private Response getFileOld(IHTTPSession session) {
        String uri = session.getUri();

        String path = normalizeUri(uri);
        InputStream in = path == null ? null : getClass().getClassLoader().getResourceAsStream(wwwroot + path);

        if (in == null) {
            return newFixedLengthResponse(Status.NOT_FOUND, MIME_PLAINTEXT, Status.NOT_FOUND.getDescription());
        }

        int size;
        try {
            size = in.available();
        } catch (Exception e) {
            return newFixedLengthResponse(Status.BAD_REQUEST, MIME_PLAINTEXT, Status.BAD_REQUEST.getDescription());
        }

        String mimetype = getMimeTypeForFile(uri);

        return newFixedLengthResponse(Status.OK, mimetype, in, size);
    }

    private Response getFile(IHTTPSession session) {
        String uri = session.getUri();

        String path = normalizeUri(uri);
        // A missing resource, or a path that escaped the root, gives a null stream and a 404.
        InputStream in = path == null ? null : getClass().getClassLoader().getResourceAsStream(wwwroot + path);

        if (in == null) {
            return newFixedLengthResponse(Status.NOT_FOUND, MIME_PLAINTEXT, Status.NOT_FOUND.getDescription());
        }

        int size;
        CipherInputStream cin;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");

            // get length (little-endian)
            byte[] dataLen = new byte[4];
            // The resource starts with a 4-byte plaintext length, then a 16-byte IV, then the
            // ciphertext.
            in.read(dataLen);
            size = 0;
            for (int i = 0; i < 4; ++i) {
                // Java bytes are signed, so 0xFF reads as -1 and is raised to 255 before shifting.
                int b = dataLen[i];
                if (b < 0) {
                    b += 256;
                }
                // Little-endian assembly: bytes 0x10, 0x27, 0, 0 give 16 + 39·256 = 10000.
                size += b << 8*i;
            }

            // get IV
            byte[] iv = new byte[16];
            in.read(iv);

            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            // The CipherInputStream reads the ciphertext that follows the 20 header bytes and
            // yields plaintext.
            cin = new CipherInputStream(in, cipher);
        } catch (Exception e) {
            Log.w("ReactNative", e);
            return newFixedLengthResponse(Status.BAD_REQUEST, MIME_PLAINTEXT, Status.BAD_REQUEST.getDescription());
        }

        // The type comes from the request's extension, so "book.xhtml" maps to
        // application/xhtml+xml through the table set in the constructor.
        String mimetype = getMimeTypeForFile(uri);

        // The declared length is the plaintext size from the header, not the resource size, which
        // also counts the header and padding.
        return newFixedLengthResponse(Status.OK, mimetype, cin, size);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        // Returning false means no response is gzip-encoded, so bodies go out as the streams and
        // lengths set above.
        return false;
    }

    // status carrying the upstream response code
    public static class MyStatus implements Response.IStatus {
        private int statusCode;

        MyStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public int getRequestStatus() {
            return this.statusCode;
        }

        @Override
        public String getDescription() {
            // NanoHTTPD writes this after "HTTP/1.1 ", so it starts with the code
            return String.valueOf(this.statusCode);
        }
    }
}
