/*
 * Sends a filled registration form through the shared Phone harness and checks how the upload
 * ends. One test runs a local HttpServer at the address the upload targets and checks the
 * multipart body, the XML escaping and the FileDate format. The other test runs with nothing
 * listening and expects a different message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest
{
    /**
     * These fields are static so that submit and the HTTP handler, which runs on the server's own
     * thread, can share them with the assertions.
     */
    static GameScreen game;
    static String received;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        game = Phone.game;
    }

    /**
     * submit fills all five form buffers, prepares the form with RegistrationTest.form(9), and
     * then presses key -6 to send it.
     */
    static void submit(String firstName) throws Exception
    {
        Phone.fill(game.firstNameChars, firstName);
        Phone.fill(game.surnameChars, "Lee");
        Phone.fill(game.emailChars, "ann@example.org");
        Phone.fill(game.phoneChars, "0123");
        Phone.fill(game.birthChars, "01011990");
        RegistrationTest.form(9);
        Phone.key(-6);
    }

    @Test
    public void aCompleteFormReachesTheServerAsTheXmlPayload() throws Exception
    {
        // the test's upload.jad points the upload at this machine
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
        server.createContext("/service/doUpload.do", exchange -> {
            // The header and the body are stored together, split by a newline, so that one string
            // can be checked for both.
            received = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The value -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            // The name includes & and <, so the escaped form can be checked in the XML.
            submit("A&B<C");
        } finally
        {
            // The server is stopped even if submit throws, which frees the port.
            server.stop(0);
        }
        assertEquals(7, game.mode);
        assertEquals(3, game.messageIndex);
        assertTrue(received.startsWith("multipart/form-data; boundary="));
        assertTrue(received.contains("Content-Disposition: form-data; name=\"file1\"; filename=\"xxx.xml\"\r\nContent-Type: text/xml\r\n\r\n"
            + game.xmlPayload + "\r\n"));
        assertTrue(game.xmlPayload.contains("<FirstName>A&amp;B&lt;C</FirstName>"));
        assertTrue(game.xmlPayload.matches("(?s).*<FileDate>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ</FileDate>.*"));
        Phone.key(-8);
        assertEquals(1, game.mode);
    }

    @Test
    public void withNothingListeningTheUploadFails() throws Exception
    {
        // This test expects messageIndex 4 instead of 3 when no server is listening.
        submit("Ann");
        assertEquals(7, game.mode);
        assertEquals(4, game.messageIndex);
    }
}
