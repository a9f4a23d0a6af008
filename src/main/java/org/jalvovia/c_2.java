package org.jalvovia;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The app's Connection: an HTTP GET of the URL, handed on to jsoup, parsed into a Document.
 */
public class c_2 implements Connection {

    private String url;
    private boolean followRedirects = true;

    /**
     * Starts a connection to url; chain setters, then execute.
     */
    public static Connection a(String url) {
        return new c_2().setUrl(url);
    }

    @Override
    public Connection setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public Connection setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    @Override
    public Document execute() throws IOException {
        return Jsoup.connect(url).followRedirects(followRedirects).get();
    }
}
