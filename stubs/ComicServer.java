/*
 * Stand-in for the comic server, a game's server that these machines lack. It serves GET
 * /comic?fn=getcomic&type=png&size=large&id=N on 127.0.0.1: for N from 0 to 99, the comic header
 * (0x89 'N' 'A' 'M' 0 0 0) followed by a PNG image it draws for N; any other id gets 404.
 * Start: java stubs/ComicServer.java [port]   (default 8765, the JAD's Comic-URL port)
 */
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

public class ComicServer {
    static final int COMICS = 100;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/comic", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int id = -1;
            for (String part : query == null ? new String[0] : query.split("&")) {
                if (part.startsWith("id=")) {
                    try {
                        id = Integer.parseInt(part.substring(3));
                    } catch (NumberFormatException e) {
                        id = -1;
                    }
                }
            }
            byte[] body = id >= 0 && id < COMICS ? comic(id) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The header, then a 200x480 PNG: id % 6 + 1 panels in a colour of the id. */
    static byte[] comic(int id) throws IOException {
        BufferedImage image = new BufferedImage(200, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 480);
        g.setColor(Color.getHSBColor(id * 0.13f, 0.7f, 0.9f));
        for (int i = 0; i <= id % 6; i++) {
            g.fillRect(10, 10 + i * 78, 180, 70);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'N', 'A', 'M', 0, 0, 0 });
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
