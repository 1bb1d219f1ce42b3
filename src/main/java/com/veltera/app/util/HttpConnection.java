package com.veltera.app.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP 连接抽象。
 */
public interface HttpConnection {
    /** 获取响应头 */
    String getHeaderField(String name);
    
    /** 建立连接 */
    void connect() throws IOException;
    
    /** 设置请求属性 */
    void setRequestHeader(String key, String value);
    
    /** 是否跟随重定向 */
    void setFollowRedirects(boolean follow);
    
    /** 获取状态码 */
    int getResponseCode() throws IOException;
    
    /** 获取内容长度 (可能为 -1) */
    long getContentLength();
    
    /** 获取输入流 */
    InputStream openInputStream() throws IOException;
    
    /** 关闭连接 */
    void disconnect();
}
