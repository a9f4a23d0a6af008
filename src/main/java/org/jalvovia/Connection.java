package org.jalvovia;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.jsoup.parser.Parser;
import org.jsoup.nodes.Document;

/**
 * Fluent request API: setters return the connection so calls can be chained before execute.
 */
public interface Connection {

    /**
     Set the request URL to fetch.
     @param url URL to connect to
     @return this Connection, for chaining
     */
    Connection setUrl(String url);

    /**
     Set whether to follow HTTP 30x redirects.
     @param followRedirects true if redirects should be followed.
     @return this Connection, for chaining
     */
    Connection setFollowRedirects(boolean followRedirects);

    /**
     Execute the request.
     @return the parsed document
     @throws IOException on error
     */
    Document execute() throws IOException;

    /**
     * Request and Response share the header, URL, method and cookie accessors through the
     * self-typed Base.
     */
    public interface Request extends Base<Request> {

        /**
         * Like the Base setters, each of these returns this Request for chaining.
         */
        Request setIgnoreErrors(boolean ignoreHttpErrors);

        Request setParser(Parser parser);

        Request setUserAgent(String userAgent);

        Proxy getProxy();

        /**
         * Get the connection timeout.
         * @return the connection timeout
         */
        int getTimeout();

        /**
         * Get the maximum body size.
         * @return the maximum body size
         */
        int getMaxBodySize();

        boolean isFollowRedirects();

        boolean isIgnoreHttpErrors();

        boolean isIgnoreContentType();

        boolean isMultipart();

        SSLSocketFactory getSslSocketFactory();

        Collection<Attachment> getAttachments();

        String getPostDataCharset();

        Parser getParser();

        String getBody();
    }

    /**
     * parse turns the received body into a jsoup Document and may throw IOException.
     */
    public interface Response extends Base<Response> {

        Document parse() throws IOException;
    }

    /**
     * An attachment is a key and value, and hasInputStream tells whether getInputStream supplies
     * its content.
     */
    public static interface Attachment {

        String getKey();

        String getValue();

        InputStream getInputStream();

        boolean hasInputStream();

        String getContentType();
        
    }
    
    public enum Method {
        /**
         * Only POST, PUT and PATCH carry a request body. GET, DELETE, HEAD, OPTIONS and TRACE do
         * not.
         */
        GET(false), POST(true), PUT(true), DELETE(false), PATCH(true), HEAD(false), OPTIONS(false), TRACE(false);
        
        /**
         * Fixed per constant at declaration, and getHasBody only reads it.
         */
        private final boolean hasBody;
        
        Method(boolean hasBody) {
            this.hasBody = hasBody;
        }

        /**
         * Check if this HTTP method has/needs a request body
         * @return if body needed
         */
        public final boolean getHasBody() {
            return hasBody;
        }
    }

    /**
     * T is the implementing interface itself, so Request setters return Request and Response
     * setters return Response without casts. Headers are multi-valued: setHeader replaces all
     * values of a name, addHeader appends one, and getHeaders returns a list per name.
     */
    public interface Base<T extends Base> {
        /**
         * Get the request url.
         * @return URL
         */
        URL getUrl();

        /**
         * Set a request header.
         * @param name Name of header
         * @param value value with which to replace current headers
         * @return this, for chaining
         */
        T setHeader(String name, String value);

        /**
         * Set the request url.
         * @param url new URL
         * @return this, for chaining
         */
        T setUrl(URL url);

        /**
         * Set the request method.
         * @param method method to use
         * @return this, for chaining
         */
        T setMethod(Method method);

        /**
         * Check if a request header exists.
         * @param name Name of header
         * @return true if set
         */
        boolean hasHeader(String name);

        /**
         * Remove a request header.
         * @param name name of header
         * @return this, for chaining
         */
        T removeHeader(String name);

        /**
         * Add a request header.
         * @param name Name of header
         * @param key value to add to current headers
         * @return this, for chaining
         */
        T addHeader(String name, String key);
        
        /**
         * Get the request method.
         * @return method
         */
        Method getMethod();

        /**
         * Get all of the request headers for this URL.
         * @return headers
         */
        Map<String, List<String>> getHeaders();
        
        /**
         * Get the cookies.
         * @return cookies
         */
        Map<String, String> getCookies();
    }
}
