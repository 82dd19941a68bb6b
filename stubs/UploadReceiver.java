// Stand-in for the registration server: a small upload receiver on this machine that takes the MIDlet's multipart POST.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/**
 * Usage: java stubs/UploadReceiver.java [port] [folder]
 * Takes POST /service/doUpload.do (multipart/form-data), reads the part "file1" as XML and answers
 * 200 for a well-formed ConsumerExtract, 400 otherwise. Each ConsumerExtract is kept in the folder
 * (received/ unless named) as a file of its own, and the consumer's name, email and country are printed.
 */
public class UploadReceiver
{
    static File folder;
    static int count;

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        folder = new File(args.length > 1 ? args[1] : "received");
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/service/doUpload.do", UploadReceiver::receive);
        server.start();
        System.out.println("UploadReceiver on http://localhost:" + port + "/service/doUpload.do, keeping records in " + folder);
    }

    static void receive(HttpExchange exchange) throws IOException
    {
        int status = 400;
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] xml = part(body, type, "file1");
            if("POST".equals(exchange.getRequestMethod()) && xml != null)
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
                if(doc.getDocumentElement().getNodeName().equals("ConsumerExtract"))
                {
                    File record = new File(folder, "consumer-" + System.currentTimeMillis() + "-" + (++count) + ".xml");
                    Files.write(record.toPath(), xml);
                    System.out.println("received " + text(doc, "FirstName") + " " + text(doc, "LastName") + ", "
                        + text(doc, "EmailAddress") + ", " + text(doc, "CountryCode") + " -> " + record);
                    status = 200;
                }
            }
        } catch(Exception ex)
        {
            System.out.println("refused: " + ex);
        }
        byte[] answer = (status == 200 ? "OK" : "Bad Request").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(answer);
        }
    }

    static String text(Document doc, String tag)
    {
        return doc.getElementsByTagName(tag).getLength() == 0 ? "" : doc.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** The content of the named part of a multipart/form-data body, or null. */
    static byte[] part(byte[] body, String type, String name)
    {
        if(type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary="))
            return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for(String piece : all.split(java.util.regex.Pattern.quote(boundary)))
        {
            int end = piece.indexOf("\r\n\r\n");
            if(end < 0 || !piece.substring(0, end).contains("name=\"" + name + "\""))
                continue;
            String content = piece.substring(end + 4);
            if(content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
