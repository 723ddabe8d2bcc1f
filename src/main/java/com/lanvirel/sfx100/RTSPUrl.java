package com.lanvirel.sfx100;

/**
 * An RTSP address split into its parts: url is the whole "rtsp://host/path?query" that goes on a
 * request line, uri is "/path?query" as used for authentication, and host, port and credentials
 * are what a connection needs.
 */
public class RTSPUrl {
    private String url;
    private String uri;
    private String host;
    private int port = 554;
    private String user;
    private String pass;

    public String getHost() {
        return host;
    }

    public String getPass() {
        return pass;
    }

    public int getPort() {
        return port;
    }

    public String getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
