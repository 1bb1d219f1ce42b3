/*
 * Adapts a java.net HttpURLConnection, fixed at construction, to the HttpConnection interface by
 * forwarding each call one-to-one to it.
 */
package com.veltera.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 将安卓原生 HttpURLConnection 适配为 HttpConnection 接口。
 */
public final class HttpUrlConnectionWrapper implements HttpConnection {
    private final HttpURLConnection conn;

    public HttpUrlConnectionWrapper(HttpURLConnection conn) {
        this.conn = conn;
    }

    @Override public String getHeaderField(String key) { return conn.getHeaderField(key); }
    @Override public void connect() throws IOException { conn.connect(); }
    @Override public void setRequestHeader(String key, String value) { conn.setRequestProperty(key, value); }
    /**
     * Uses the per-instance setter, so only this connection's redirect handling changes, not the
     * class-wide default.
     */
    @Override public void setFollowRedirects(boolean follow) { conn.setInstanceFollowRedirects(follow); }
    @Override public int getResponseCode() throws IOException { return conn.getResponseCode(); }
    /**
     * The int length is widened to long and stays -1 when the length is unknown.
     */
    @Override public long getContentLength() { return conn.getContentLength(); }
    @Override public InputStream openInputStream() throws IOException { return conn.getInputStream(); }
    @Override public void disconnect() { conn.disconnect(); }
}
