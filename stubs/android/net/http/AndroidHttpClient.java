// Stand-in (stubs/) for Android's removed android.net.http.AndroidHttpClient, handing on to Apache HttpClient 4.5.14; the system property "ftv.server" (a base URL such as http://127.0.0.1:8123) sends every request to that server instead; not the real class.
package android.net.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {

    /** System property naming a base URL that all requests are sent to instead of their own host. */
    public static final String SERVER_PROPERTY = "ftv.server";

    private final CloseableHttpClient client;
    private boolean closed;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).build());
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
}
