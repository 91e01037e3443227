/*
 * Stand-in for the ad server that BirdsCanvas.loadAd asks for its zone's ad. It is not the ad
 * service: it serves every zone one blank ad. The game reaches it as its HTTP proxy, so the
 * game's URLs stay as they are:
 *
 *   java stubs/AdServer.java [port]      (port 8099 if none is given)
 *
 * A zone request (.../delivery/afr.php?zoneid=Z&n=N) gets an HTML reply whose first single-quoted
 * ad-server URL is the click link for that zone and request, and whose second is the image;
 * an image request gets a blank PNG.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AdServer {

    static final String AD_SERVER = "http://www.aditute.com/openx-server/www/";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        BufferedImage ad = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        Graphics g = ad.getGraphics();
        g.setColor(new Color(0x3366CC));
        g.fillRect(0, 0, 300, 400);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(ad, "png", png);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.endsWith("/delivery/afr.php")) {
                String query = exchange.getRequestURI().getRawQuery();
                String html = "<html><body><a href='" + AD_SERVER + "delivery/ck.php?" + query + "' target='_blank'>"
                        + "<img src='" + AD_SERVER + "images/ad.png' border='0' alt=''/></a></body></html>";
                reply(exchange, 200, "text/html", html.getBytes("ISO-8859-1"));
            } else if (path.endsWith("/images/ad.png")) {
                reply(exchange, 200, "image/png", png.toByteArray());
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes("ISO-8859-1"));
            }
        });
        server.start();
        System.out.println("Ad server stand-in on localhost:" + port);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
