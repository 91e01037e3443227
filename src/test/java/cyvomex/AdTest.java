/*
 * Checks the ad screen that follows start-up, state 15, in two cases. In the first, proxyTo points
 * the JVM's HTTP proxy properties at a local HttpServer, which answers every request: it serves an
 * ad page whose link and image are then fetched too. In the second, the proxy port is closed, so
 * the bundled default ad shows. Each case reads the ad's colour off the screen and checks the
 * links the MIDlet hands to the platform.
 */
package cyvomex;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/**
 * The ad server is reached through the JVM's HTTP proxy setting, as the README's start command
 * points it at the stand-in; here the test answers on its own port.
 */
public class AdTest {

    /**
     * The link in the served ad page, which a tap on the ad is expected to pass to the platform.
     */
    private static final String CLICK = "http://www.aditute.com/openx-server/www/delivery/ck.php?zoneid=100";

    private HttpServer server;

    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
        if (server != null) server.stop(0);
        // Clears the proxy so that tests run after this one connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
    }

    @Test
    public void servedAdShowsAndDownloadOpensItsLinkOnce() throws Exception {
        BufferedImage ad = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) ad.setRGB(x, y, 0x123456);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(ad, "png", png);
        // Port 0 lets the system pick a free port, which is read back for proxyTo.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A request whose path ends in afr.php gets the ad's HTML; any other path, including the
        // image the HTML names, gets the PNG.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("afr.php")
                    ? ("<a href='" + CLICK + "' target='_blank'><img src='http://www.aditute.com/openx-server/www/ad.png'/></a>").getBytes()
                    : png.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxyTo(server.getAddress().getPort());
        phone = new Phone(new MemoryRecordStoreManager());
        phone.waitFor(15);
        // The screen's centre shows the served image's solid colour.
        assertEquals(0x123456, phone.pixel(180, 320));
        phone.tap(10, 630);
        assertEquals(Collections.singletonList(CLICK), phone.platformRequests);
        phone.tap(180, 100);
        assertEquals("a tap elsewhere opens it too", Arrays.asList(CLICK, CLICK), phone.platformRequests);
        // A tap at the bottom right leaves the ad for state 17 without opening the link again.
        phone.tap(340, 630);
        assertEquals(17, MatrixUtil.gameState);
        assertEquals(2, phone.platformRequests.size());
    }

    @Test
    public void withNoAdServerTheDefaultAdShowsAndDownloadOpensTheStoreLink() throws Exception {
        // The socket is bound and then closed, so the port is free and nothing answers on it.
        ServerSocket closed = new ServerSocket(0, 0, java.net.InetAddress.getByName("localhost"));
        proxyTo(closed.getLocalPort());
        closed.close();
        phone = new Phone(new MemoryRecordStoreManager());
        phone.waitFor(15);
        int[] defaultAd = new int[1];
        javax.microedition.lcdui.Image.createImage("/add0.jpg").getRGB(defaultAd, 0, 1, 150, 200, 1, 1);
        // Screen point 180,320 matches image point 150,200, and the mask drops the alpha byte, as
        // pixel does.
        assertEquals(defaultAd[0] & 0xFFFFFF, phone.pixel(180, 320));
        phone.key(-6);
        // Key -6 opens the store link when no ad was served.
        assertEquals(Collections.singletonList("http://store.ovi.com/content/273111"), phone.platformRequests);
    }
}
