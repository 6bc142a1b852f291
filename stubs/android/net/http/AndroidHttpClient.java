// Stand-in (stubs/) for Android's removed android.net.http.AndroidHttpClient, handing on to Apache HttpClient 4.5.14; the system property "ftv.server" (a base URL such as http://127.0.0.1:8123) sends every request to that server instead; not the real class.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

    /** System property naming a base URL that all requests are sent to instead of their own host. */
    public static final String SERVER_PROPERTY = "ftv.server";

    private final CloseableHttpClient client;
    private boolean closed;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // HttpClient's own SSLConnectionSocketFactory cannot load beside Android's older
        // org.apache.http.conn.ssl classes, so https gets the plain JSSE socket factory below.
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory()).build());
        return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent)
                .setConnectionManager(connections).build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(redirect(request));
    }

    public void close() {
        if (closed) return;
        closed = true;
        try {
            client.close();
        } catch (IOException e) {
            // nothing useful to do when closing fails
        }
    }

    private static HttpUriRequest redirect(HttpUriRequest request) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) return request;

        while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        URI original = request.getURI();
        String path = original.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        String target = server + path;
        if (original.getRawQuery() != null) target += "?" + original.getRawQuery();

        return RequestBuilder.copy(request).setUri(URI.create(target)).build();
    }

    // TLS over a plain connection, the host name checked by JSSE
    private static final class TlsSocketFactory extends PlainConnectionSocketFactory
            implements LayeredConnectionSocketFactory {

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
            return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        }
    }
}
