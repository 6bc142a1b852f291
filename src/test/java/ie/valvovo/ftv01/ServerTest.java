package ie.valvovo.ftv01;

import android.app.Application;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Base of the tests of server-driven jobs: each test gets its own stand-in server, and the
 * AndroidHttpClient setting points the app's fixed hosts at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    StandInServer server;
    private HttpServer front;

    @Before
    public void startServer() throws IOException {
        server = StandInServer.start(0);
        System.setProperty("ftv.server", server.url());
        Configuration.bOnTopPackage = true;
    }

    /**
     * Lets this test's downloads end and interrupts the app's repeating-toast threads, so that
     * neither reaches into the next test.
     */
    @After
    public void stopServer() throws Exception {
        awaitDownloads();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("ie.valvovo.ftv01.")) {
                thread.interrupt();
                thread.join();
            }
        }
        System.clearProperty("ftv.server");
        server.stop();
        if (front != null) front.stop(0);
    }

    /**
     * Puts a server in front of the stand-in that gives this reply to requests whose path ends so
     * and passes the others on. Returns the requests it gets, each as "path?query body".
     */
    List<String> replyTo(String pathEnd, String reply) throws IOException {
        List<String> requests = new CopyOnWriteArrayList<>();
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            requests.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body;
            try (InputStream in = ex.getRequestURI().getPath().endsWith(pathEnd) ? null
                    : new URL(server.url() + ex.getRequestURI()).openStream()) {
                body = in == null ? reply.getBytes(StandardCharsets.UTF_8) : in.readAllBytes();
                ex.sendResponseHeaders(200, body.length);
            } catch (IOException e) {
                body = new byte[0];
                ex.sendResponseHeaders(404, -1);
            }
            ex.getResponseBody().write(body);
            ex.close();
        });
        front.start();
        System.setProperty("ftv.server", "http://127.0.0.1:" + front.getAddress().getPort());
        return requests;
    }

    /** Waits for the downloads started so far to end, their results posted to the main looper. */
    static void awaitDownloads() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PrefStore prefs() {
        return new PrefStore(app());
    }

    /** Logs in on the server and saves the token and package as the Login screen does. */
    String logIn(String email, String pwd) throws IOException {
        URL url = new URL(server.url() + "/rayon/GtvLoginTry14.aspx?email=" + URLEncoder.encode(email, "UTF-8")
                + "&pwd=" + URLEncoder.encode(pwd, "UTF-8"));
        String[] reply;
        try (InputStream in = url.openStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("~");
        }
        prefs().PutString("TokenAC", reply[1]);
        if (reply.length > 2) prefs().PutString("ChansList", reply[2]);
        return reply[1];
    }
}
