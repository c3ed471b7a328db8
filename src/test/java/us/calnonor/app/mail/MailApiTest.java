package us.calnonor.app.mail;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import kotlin.Pair;
import org.junit.After;
import org.junit.Test;

/** MailApi's own rules for replies that the mail server's stand-in never gives. */
public class MailApiTest {

    private HttpServer server;

    /** A server that answers every request with this status and body; returns its base URL. */
    private String answering(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void noServerIsANetworkError() throws Exception {
        String closed = answering(200, "");
        server.stop(0);
        assertEquals(new Pair<>(false, "Network error"), MailApi.INSTANCE.login(closed, "a@b.c", "pw"));
        assertEquals("network_error", MailApi.INSTANCE.listMessages(closed, "t", "INBOX", 30).getError());
    }

    @Test
    public void blankErrorBodyBecomesHttpCode() throws Exception {
        assertEquals(new Pair<>(false, "http_502"), MailApi.INSTANCE.login(answering(502, ""), "a@b.c", "pw"));
    }

    @Test
    public void verifyOtpRefusesOkWithoutToken() throws Exception {
        assertEquals(new Pair<>(null, "no_token"),
                MailApi.INSTANCE.verifyOtp(answering(200, "{\"ok\":true}"), "a@b.c", "123456"));
    }

    @Test
    public void listMessagesSkipsEntriesThatAreNotObjects() throws Exception {
        MailApi.ListResult page = MailApi.INSTANCE.listMessages(
                answering(200, "{\"ok\":true,\"messages\":[1,\"x\",{\"id\":\"7\"}]}"), "t", "INBOX", 30);
        assertEquals(1, page.getMessages().size());
        assertEquals("7", page.getMessages().get(0).getId());
    }

    @Test
    public void fetchMessageOkWithoutMessageIsEmptyMessage() throws Exception {
        assertEquals(new Pair<>(null, "empty_message"),
                MailApi.INSTANCE.fetchMessage(answering(200, "{\"ok\":true}"), "t", "7", "INBOX"));
    }
}
