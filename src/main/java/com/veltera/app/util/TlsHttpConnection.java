/*
 * Performs a single HTTPS GET over a native TLS session from WolfTls. connect opens the session,
 * sends an HTTP/1.0 request built from the header pairs and stored headers, and parses the status
 * line and headers. Response bytes pass through one 8 KB buffer shared by readLine and BodyStream,
 * so body bytes already buffered while reading headers are returned first. getResponseCode and
 * openInputStream connect when needed. Closing the body stream or calling disconnect closes the
 * native handle.
 */
package com.veltera.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTPS implementation of HttpConnection using the native wolfSSL bindings.
 *
 * Only GET is implemented. Redirects are not followed here.
 */
public final class TlsHttpConnection implements HttpConnection {
    private final String url;
    /**
     * A flat list of alternating key and value entries. They are copied into requestHeaders during
     * connect.
     */
    private final ArrayList headerPairs;
    /**
     * Keys are stored lower-cased so lookups ignore case.
     */
    private final Map requestHeaders = new HashMap();
    /**
     * Keys are lower-cased. A repeated header has its values joined with ", ".
     */
    private final Map responseHeaders = new HashMap();
    private int connectTimeout = 15000;
    private int readTimeout = 15000;
    private String method = "GET";
    private long tlsHandle = 0;
    private int responseCode = -1;
    /**
     * -1 means the length is unknown, and the body is then read until the connection closes.
     */
    private long contentLength = -1;
    private final byte[] buffer = new byte[8192];
    /**
     * The bytes from bufPos up to bufLen are received but not yet consumed.
     */
    private int bufPos = 0;
    private int bufLen = 0;
    private boolean connected = false;

    public TlsHttpConnection(String url, ArrayList headerPairs) {
        this.url = url;
        this.headerPairs = headerPairs;
    }

    private void appendHeader(StringBuilder sb, String key) {
        Object value = requestHeaders.get(key);
        // Host is skipped because connect writes it itself. Only the first letter is capitalised,
        // so "referer" is sent as "Referer".
        if (value == null || "host".equals(key)) {
            return;
        }
        sb.append(key.substring(0, 1).toUpperCase()).append(key.substring(1));
        sb.append(": ").append(value).append("\r\n");
    }

    private int readByte() throws IOException {
        // The buffer is refilled only when it is empty. Both a zero-length read and a closed
        // handle count as end of stream.
        if (bufPos >= bufLen) {
            if (tlsHandle == 0) {
                return -1;
            }
            int n = WolfTls.read(tlsHandle, buffer, 0, buffer.length);
            if (n < 0) {
                throw new IOException("TLS read failed");
            }
            if (n == 0) {
                return -1;
            }
            bufPos = 0;
            bufLen = n;
        }
        return buffer[bufPos++] & 0xFF;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while (true) {
            b = readByte();
            if (b == -1 || b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
            // This caps a header line at 8192 bytes. Anything longer aborts the response.
            if (line.size() > 8192) {
                throw new IOException("HTTP header too long");
            }
        }
        // null means end of stream with nothing read. An empty line returns "", which ends the
        // header block.
        if (line.size() == 0 && (b == -1)) {
            return null;
        }
        try {
            // ISO-8859-1 maps each byte to exactly one char, so header bytes are kept as they are.
            return new String(line.toByteArray(), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(line.toByteArray());
        }
    }

    @Override
    public String getHeaderField(String name) {
        if (name == null) {
            return null;
        }
        Object value = responseHeaders.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }

    @Override
    public void connect() throws IOException {
        // A second call does nothing, so the request is sent and parsed only once.
        if (connected) {
            return;
        }
        if (!"GET".equals(method)) {
            throw new IOException("unsupported method: " + method);
        }

        URL parsed = new URL(url);
        String host = parsed.getHost();
        int port = parsed.getPort();
        // URL.getPort returns -1 when the URL has no explicit port, so 443 is used.
        if (port <= 0) {
            port = 443;
        }
        // getFile includes the query string, for example "/a?b=1".
        String path = parsed.getFile();
        if (path == null || path.length() == 0) {
            path = "/";
        }

        tlsHandle = WolfTls.connect(host, port, connectTimeout);
        if (tlsHandle == 0) {
            throw new IOException("TLS connect failed");
        }

        if (headerPairs != null) {
            // Pairs are read two at a time. A trailing key with no value is ignored, and a pair
            // with a null key or value is skipped. Pairs are applied after setRequestHeader
            // values, so they win on the same name.
            for (int i = 0; i + 1 < headerPairs.size(); i += 2) {
                Object k = headerPairs.get(i);
                Object v = headerPairs.get(i + 1);
                if (k != null && v != null) {
                    requestHeaders.put(k.toString().toLowerCase(), v.toString());
                }
            }
        }

        StringBuilder request = new StringBuilder();
        // HTTP/1.0, so the body never comes in chunked framing, which BodyStream does not decode.
        request.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
        request.append("Host: ").append(host);
        // The port is added to Host only when it differs from the default 443.
        if (port != 443) {
            request.append(':').append(port);
        }
        request.append("\r\n");
        request.append("User-Agent: ")
                .append("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.95 Safari/537.36")
                .append("\r\n");
        request.append("Accept: */*\r\n");
        // Identity encoding keeps the body uncompressed, so BodyStream can pass the bytes through
        // directly.
        request.append("Accept-Encoding: identity\r\n");
        request.append("Connection: close\r\n");
        // Only these three stored header names are written into the request.
        appendHeader(request, "range");
        appendHeader(request, "referer");
        appendHeader(request, "cookie");
        request.append("\r\n");

        byte[] req;
        try {
            req = request.toString().getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IOException("encoding failed");
        }
        int written = 0;
        // A write can be partial, so the loop continues from the offset already written.
        while (written < req.length) {
            int w = WolfTls.write(tlsHandle, req, written, req.length - written);
            if (w <= 0) {
                throw new IOException("TLS write failed");
            }
            written += w;
        }

        String statusLine = readLine();
        if (statusLine == null) {
            throw new IOException("empty HTTP response");
        }
        // "HTTP/1.1 200 OK" gives sp1 = 8 and sp2 = 12, so the code is "200". "HTTP/1.1 204", with
        // no reason phrase, uses the rest of the line.
        int sp1 = statusLine.indexOf(' ');
        if (sp1 < 0) {
            throw new IOException("bad HTTP status: " + statusLine);
        }
        int sp2 = statusLine.indexOf(' ', sp1 + 1);
        String codeStr = sp2 > 0 ? statusLine.substring(sp1 + 1, sp2)
                : statusLine.substring(sp1 + 1);
        try {
            responseCode = Integer.parseInt(codeStr.trim());
        } catch (NumberFormatException e) {
            throw new IOException("bad HTTP status: " + statusLine);
        }

        while (true) {
            String line = readLine();
            if (line == null || line.length() <= 0) {
                break;
            }
            int colon = line.indexOf(':');
            // A line with no colon, or with the colon first, is skipped.
            if (colon <= 0) {
                continue;
            }
            String key = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            Object prev = responseHeaders.get(key);
            if (prev == null) {
                responseHeaders.put(key, value);
            } else {
                responseHeaders.put(key, prev.toString() + ", " + value);
            }
        }

        String cl = getHeaderField("Content-Length");
        if (cl != null) {
            try {
                // If Content-Length is missing or not a number, contentLength stays -1.
                contentLength = Long.parseLong(cl.trim());
            } catch (NumberFormatException e) {
                contentLength = -1;
            }
        }
        connected = true;
    }

    @Override
    public void setRequestHeader(String key, String value) {
        if (key != null) {
            requestHeaders.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void setFollowRedirects(boolean follow) {}

    @Override
    public int getResponseCode() throws IOException {
        if (!connected) {
            connect();
        }
        return responseCode;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        if (!connected) {
            connect();
        }
        return new BodyStream();
    }

    @Override
    public void disconnect() {
        connected = false;
        if (tlsHandle != 0) {
            WolfTls.close(tlsHandle);
            tlsHandle = 0;
        }
    }

    private final class BodyStream extends InputStream {
        /**
         * The length is captured when the stream is created. A negative value disables the byte
         * cap.
         */
        private long remaining = contentLength;

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            return n <= 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] data, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (remaining == 0) {
                return -1;
            }
            // Bytes left over in the buffer from header parsing are returned first, capped at
            // remaining.
            if (bufPos < bufLen) {
                int n = Math.min(len, bufLen - bufPos);
                if (remaining > 0 && n > remaining) {
                    n = (int) remaining;
                }
                System.arraycopy(buffer, bufPos, data, off, n);
                bufPos += n;
                if (remaining > 0) {
                    remaining -= n;
                }
                return n;
            }
            // Direct reads skip the shared buffer. With remaining 100 and len 8192, at most 100
            // bytes are requested.
            int quota = remaining > 0 && len > remaining ? (int) remaining : len;
            int n = WolfTls.read(tlsHandle, data, off, quota);
            if (n < 0) {
                throw new IOException("TLS read failed");
            }
            if (n == 0) {
                // End of stream before the declared length is reached is an error. With an unknown
                // length it is a normal end.
                if (remaining > 0) {
                    throw new IOException("TLS connection closed");
                }
                return -1;
            }
            if (remaining > 0) {
                remaining -= n;
            }
            return n;
        }

        @Override
        public int available() {
            // Only buffered bytes are counted, not bytes still waiting in the TLS session.
            return bufLen - bufPos;
        }

        @Override
        public void close() {
            // Closing the body stream also closes the TLS session.
            disconnect();
        }
    }
}
