/*
 * Stand-in for Street View's metadata and tile service, for running the app on this machine (not
 * part of the app; the real servers can't be reached here). An HTTP server on this machine that
 * serves one panorama, cut from an equirectangular picture it is given, at one place it is given:
 *   /cbk?output=json&ll=<lat>,<lng>   the panorama's metadata near the place, {} elsewhere
 *   /cbk?output=tile&panoid=<id>&zoom=<z>&x=<x>&y=<y>   one JPEG tile, 404 for another panoid
 * Level z shows the picture at width >> (levels - z), levels counted as the app counts them; the
 * part of an edge tile past the picture is black padding. The app reaches it as an HTTP proxy.
 * Run alone: java StreetViewStandIn.java <picture> <lat>,<lng> <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StreetViewStandIn {
  public static final String PANO_ID = "standin-panorama";
  public static final int TILE_SIZE = 512;
  /** How far from the place, in degrees, a panorama is still found. */
  private static final double NEAR = 0.01;

  private final BufferedImage picture;
  private final double latitude;
  private final double longitude;
  private HttpServer server;

  public StreetViewStandIn(BufferedImage picture, double latitude, double longitude) {
    this.picture = picture;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public static void main(String[] args) throws IOException {
    String[] place = args[1].split(",");
    StreetViewStandIn standIn = new StreetViewStandIn(ImageIO.read(new File(args[0])),
        Double.parseDouble(place[0]), Double.parseDouble(place[1]));
    System.out.println("Street View stand-in on port " + standIn.start(Integer.parseInt(args[2])));
  }

  /** Starts serving on this machine's loopback; port 0 picks a free one. Returns the port. */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/cbk", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
    }
    try {
      if ("json".equals(query.get("output"))) {
        send(exchange, 200, "application/json", metadata(query.get("ll")));
      } else if ("tile".equals(query.get("output")) && PANO_ID.equals(query.get("panoid"))) {
        byte[] tile = tile(Integer.parseInt(query.get("zoom")), Integer.parseInt(query.get("x")),
            Integer.parseInt(query.get("y")));
        send(exchange, tile == null ? 404 : 200, "image/jpeg", tile);
      } else {
        send(exchange, 404, "text/plain", null);
      }
    } catch (RuntimeException e) {
      send(exchange, 400, "text/plain", null);
    }
  }

  private byte[] metadata(String ll) {
    String[] place = ll.split(",");
    if (Math.abs(Double.parseDouble(place[0]) - latitude) > NEAR
        || Math.abs(Double.parseDouble(place[1]) - longitude) > NEAR) {
      return "{}".getBytes(StandardCharsets.UTF_8);
    }
    String json = "{\"Data\":{\"image_width\":\"" + picture.getWidth()
        + "\",\"image_height\":\"" + picture.getHeight()
        + "\",\"tile_width\":\"" + TILE_SIZE + "\",\"tile_height\":\"" + TILE_SIZE + "\"},"
        + "\"Location\":{\"panoId\":\"" + PANO_ID + "\",\"lat\":\"" + latitude
        + "\",\"lng\":\"" + longitude + "\",\"description\":\"Stand-in panorama\"}}";
    return json.getBytes(StandardCharsets.UTF_8);
  }

  /** The levels above the smallest, counted by halving the tile count until one tile holds it. */
  int levels() {
    float size = Math.max((float) picture.getWidth() / TILE_SIZE, (float) picture.getHeight() / TILE_SIZE);
    int levels = 0;
    do {
      levels++;
      size /= 2.0f;
    } while (Math.ceil(size) > 1);
    return levels;
  }

  private byte[] tile(int zoom, int x, int y) throws IOException {
    int shift = levels() - Math.min(zoom, levels());
    int width = picture.getWidth() >> shift;
    int height = picture.getHeight() >> shift;
    if (x < 0 || y < 0 || x * TILE_SIZE >= width || y * TILE_SIZE >= height) {
      return null;
    }
    BufferedImage tile = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = tile.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(picture, -x * TILE_SIZE, -y * TILE_SIZE, width, height, null);
    graphics.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(tile, "jpg", out);
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (body != null) {
        out.write(body);
      }
    }
  }
}
