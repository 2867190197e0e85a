// Stand-in for the Beta Hub report server (betahub.example), which can't be had here. Run as
// `java stubs/BetaHub.java PORT KEYSTORE`: an HTTPS proxy on 127.0.0.1:PORT that accepts only
// CONNECT betahub.example:443, then speaks TLS as betahub.example with the build's self-signed
// certificate and does the hub's work: it checks each report it is sent, answers with a receipt
// made from the report's id, and prints each report it accepts.
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs a loopback HTTPS proxy that serves each accepted connection on its own thread: a CONNECT to
 * betahub.example:443 gets a 200 reply, any other first line gets 403, and the tunnel is then
 * wrapped in server-side TLS using the PKCS12 keystore named by the second argument. Header lines
 * are read byte by byte, so the TLS bytes that follow the CONNECT head stay unread for the
 * handshake. On the tunnel, one HTTP request is answered. Only a POST to PATH with a JSON content
 * type and a declared length of at most 16384 bytes is parsed. The body must be a JSON object,
 * with no repeated keys, in which consent is true, report.schema equals 1 and report.reportId is a
 * UUID. An accepted report is printed and answered with 201 and a receipt of BH- followed by the
 * id's first 16 hex digits in lower case.
 */
public class BetaHub {
  static final String PATH = "/api/beta-hub/v1/apps/retro-game-tv/reports";
  static final int MAX_BODY = 16384;
  static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

  public static void main(String[] args) throws Exception {
    char[] password = "betahub".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[1])) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
      System.out.println("listening on 127.0.0.1:" + args[0]);
      while (true) {
        Socket client = server.accept();
        new Thread(() -> serve(client, tls)).start();
      }
    }
  }

  static void serve(Socket client, SSLContext tls) {
    try (client) {
      client.setSoTimeout(20000);
      List<String> connect = head(client.getInputStream());
      if (connect.isEmpty() || !connect.get(0).matches("CONNECT betahub\\.example:443 HTTP/1\\.[01]")) {
        client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "betahub.example", 443, true)) {
        secure.setUseClientMode(false);
        secure.startHandshake();
        request(secure.getInputStream(), secure.getOutputStream());
      }
    } catch (IOException e) {
      System.out.println("connection ended: " + e.getMessage());
    }
  }

  /** Answers one HTTP request on the tunnel. */
  static void request(InputStream in, OutputStream out) throws IOException {
    List<String> head = head(in);
    if (head.isEmpty()) return;
    String[] line = head.get(0).split(" ");
    Map<String, String> headers = new LinkedHashMap<>();
    for (String header : head.subList(1, head.size())) {
      int colon = header.indexOf(':');
      if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
    }
    if (line.length != 3 || !line[0].equals("POST") || !line[1].equals(PATH)) { answer(out, 404, "{\"error\":\"not found\"}"); return; }
    String type = headers.getOrDefault("content-type", "");
    if (!type.split(";")[0].trim().equalsIgnoreCase("application/json")) { answer(out, 415, "{\"error\":\"content type\"}"); return; }
    long length;
    try { length = Long.parseLong(headers.getOrDefault("content-length", "-1")); } catch (NumberFormatException e) { length = -1; }
    if (length > MAX_BODY) { answer(out, 413, "{\"error\":\"too large\"}"); return; }
    if (length < 0) { answer(out, 400, "{\"error\":\"length required\"}"); return; }
    byte[] body = in.readNBytes((int) length);
    if (body.length != length) return;
    String text = new String(body, StandardCharsets.UTF_8);
    String id = reportId(text);
    if (id == null) { answer(out, 400, "{\"error\":\"invalid report\"}"); return; }
    System.out.println("report accepted:\n" + text);
    answer(out, 201, "{\"ok\":true,\"receipt\":\"BH-" + id.replace("-", "").substring(0, 16).toLowerCase(Locale.ROOT) + "\",\"retentionDays\":30}");
  }

  /** The reportId of a report with consent true and schema 1, or null when the report is not one. */
  static String reportId(String text) {
    try {
      Json json = new Json(text);
      Object value = json.value();
      json.space();
      if (json.at < text.length() || !(value instanceof Map)) return null;
      Map<?, ?> root = (Map<?, ?>) value;
      if (!Boolean.TRUE.equals(root.get("consent")) || !(root.get("report") instanceof Map)) return null;
      Map<?, ?> report = (Map<?, ?>) root.get("report");
      Object schema = report.get("schema"), id = report.get("reportId");
      if (!(schema instanceof BigDecimal) || ((BigDecimal) schema).compareTo(BigDecimal.ONE) != 0) return null;
      return id instanceof String && ((String) id).matches(UUID) ? (String) id : null;
    } catch (RuntimeException malformed) {
      return null;
    }
  }

  static void answer(OutputStream out, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    String reason = switch (code) { case 201 -> "Created"; case 400 -> "Bad Request"; case 404 -> "Not Found"; case 413 -> "Payload Too Large"; default -> "Unsupported Media Type"; };
    out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(bytes);
    out.flush();
  }

  /** Reads header lines up to the blank line, byte by byte so nothing after it is taken. */
  static List<String> head(InputStream in) throws IOException {
    List<String> lines = new ArrayList<>();
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b, total = 0; (b = in.read()) != -1 && ++total < 65536;) {
      if (b != '\n') { if (b != '\r') line.write(b); continue; }
      if (line.size() == 0) return lines;
      lines.add(line.toString(StandardCharsets.ISO_8859_1));
      line.reset();
    }
    return new ArrayList<>();
  }

  /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
  static final class Json {
    final String text;
    int at;
    Json(String text) { this.text = text; }

    void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }

    void expect(char c) {
      space();
      if (at >= text.length() || text.charAt(at) != c) throw new IllegalArgumentException("expected " + c);
      at++;
    }

    boolean take(char c) {
      space();
      if (at < text.length() && text.charAt(at) == c) { at++; return true; }
      return false;
    }

    Object value() {
      space();
      if (at >= text.length()) throw new IllegalArgumentException("end");
      char c = text.charAt(at);
      if (c == '{') {
        at++;
        Map<String, Object> object = new LinkedHashMap<>();
        if (take('}')) return object;
        do {
          space();
          String key = string();
          expect(':');
          if (object.put(key, value()) != null) throw new IllegalArgumentException("repeated key");
        } while (take(','));
        expect('}');
        return object;
      }
      if (c == '[') {
        at++;
        List<Object> array = new ArrayList<>();
        if (take(']')) return array;
        do array.add(value()); while (take(','));
        expect(']');
        return array;
      }
      if (c == '"') return string();
      for (String word : new String[] {"true", "false", "null"})
        if (text.startsWith(word, at)) { at += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
      java.util.regex.Matcher number = java.util.regex.Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matcher(text).region(at, text.length());
      if (!number.lookingAt()) throw new IllegalArgumentException("value");
      at = number.end();
      return new BigDecimal(number.group());
    }

    String string() {
      if (at >= text.length() || text.charAt(at) != '"') throw new IllegalArgumentException("string");
      StringBuilder out = new StringBuilder();
      for (at++; ; at++) {
        char c = text.charAt(at);
        if (c == '"') { at++; return out.toString(); }
        if (c < 0x20) throw new IllegalArgumentException("control character");
        if (c != '\\') { out.append(c); continue; }
        char e = text.charAt(++at);
        switch (e) {
          case 'b': out.append('\b'); break;
          case 'f': out.append('\f'); break;
          case 'n': out.append('\n'); break;
          case 'r': out.append('\r'); break;
          case 't': out.append('\t'); break;
          case 'u': out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; break;
          case '"': case '\\': case '/': out.append(e); break;
          default: throw new IllegalArgumentException("escape");
        }
      }
    }
  }
}
