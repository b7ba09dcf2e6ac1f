/*
 * Stand-in for Android's AndroidHttpClient (gone from the SDK), over Apache HttpClient 4.0: a
 * client with the given user agent, redirects off, and a registry of the http (80) and https (443)
 * schemes on a thread-safe connection manager.
 */
package android.net.http;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Extends DefaultHttpClient, whereas Android's AndroidHttpClient only implements HttpClient over a
 * wrapped client; newInstance here also sets no connection or socket timeouts, which Android's
 * sets.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
        super(connectionManager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new AndroidHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    /** Shuts the connection manager down. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
