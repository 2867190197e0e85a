/*
 * Collects a capped timeline of app lifecycle and error events, builds a fixed-shape JSON beta
 * report from it, and uploads it only after the user has previewed it and given consent. A Session
 * records events against a Clock and copies them into a Draft on preview. The Draft owns the UTF-8
 * payload and a status that moves from PREVIEW to SENDING and then to SENT or FAILED, or to
 * DISCARDED. send hands the payload to a caller-supplied Transport and maps the HTTP status to an
 * Outcome. It counts as SUCCESS only when receiptValues parses a receipt that matches the report
 * id.
 */
package dk.lanronix.retrotv;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BetaReport {
  public static final String ENDPOINT = "https://reports.example/api/beta-hub/v1/apps/retro-game-tv/reports";
  /**
   * Upper bound on the encoded payload; the Draft constructor throws instead of truncating when
   * the JSON exceeds it.
   */
  public static final int MAX_BYTES = 16 * 1024;
  static final Pattern IP = Pattern.compile("(?<![0-9.])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9.])");
  /**
   * Six hex pairs, case-insensitive, each separated by a colon or hyphen; mixed separators also
   * match.
   */
  static final Pattern MAC = Pattern.compile("(?i)(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}");

  public enum Event { START, READY, STOPPED, NETWORK_ERROR, TIMEOUT, AUTH_ERROR, RENDER_ERROR, UNKNOWN_ERROR }
  public enum Status { PREVIEW, SENDING, FAILED, SENT, DISCARDED }
  public enum Outcome { SUCCESS, CONSENT_REQUIRED, NOT_READY, WAIT, INVALID_REPORT, TOO_LARGE, CONTENT_TYPE, RATE_LIMIT, UNAVAILABLE, NETWORK, TIMEOUT, BAD_RECEIPT, SERVER }

  public interface Clock { long millis(); }
  public interface Transport { Response post(byte[] body) throws IOException; }

  public static String metadata(String value) {
    if (value == null || value.length() > 64) return "unknown";
    value = value.trim();
    // Rejects anything that could carry an IP or MAC address
    if (!value.matches("[A-Za-z0-9 ._()+/?-]{1,64}") || IP.matcher(value).find() || MAC.matcher(value).find()) return "unknown";
    return value;
  }

  /**
   * HTTP status and body returned by a Transport; send reads the body only for a 201.
   */
  public static final class Response {
    final int code; final String body;
    public Response(int code, String body) { this.code = code; this.body = body; }
  }

  public static final class Session {
    private final Clock clock; private final long start; private final List<Entry> events = new ArrayList<>(); private Draft draft;
    /**
     * START is recorded in the constructor, so the list is never empty and index 0 always holds
     * that START entry.
     */
    public Session(Clock clock) { this.clock = clock; start = clock.millis(); record(Event.START); }
    public synchronized void record(Event event) {
      if (event == null) throw new IllegalArgumentException("event");
      // Whole seconds since the session started, clamped to 0..1,000,000,000 so a clock that moves
      // backwards gives 0. Example: start at 5,000 ms and now at 65,900 ms gives 60.
      long elapsed = Math.max(0, Math.min(1_000_000_000L, (clock.millis() - start) / 1000L));
      // Consecutive repeats collapse: READY, READY keeps one entry, but READY, STOPPED, READY
      // keeps three.
      if (!events.isEmpty() && events.get(events.size() - 1).event == event) return;
      // When full, drop the oldest entry after the initial START
      if (events.size() == 30) events.remove(1);
      events.add(new Entry(elapsed, event));
    }
    public synchronized Draft current() { return draft; }
    /**
     * Works on a copy of the events, so later record calls do not change the draft; a new preview
     * replaces any earlier draft unless that draft is mid-send.
     */
    public synchronized Draft preview(String app, String manufacturer, String model, String os) {
      if (draft != null && draft.status() == Status.SENDING) throw new IllegalStateException("sending");
      draft = new Draft(clock, app, manufacturer, model, os, new ArrayList<>(events));
      return draft;
    }
  }

  public static final class Draft {
    private final Clock clock; private final String id; private final byte[] payload;
    private Status status = Status.PREVIEW; private Outcome outcome = Outcome.NOT_READY; private String receipt = "";
    private int retention; private long retryAt; private boolean previewed;
    /**
     * The JSON is built by hand with no escaping; only sanitised metadata, the UUID, numbers and
     * enum names go into it. The event-count and size checks throw IllegalArgumentException, which
     * propagates out of Session.preview.
     */
    Draft(Clock clock, String app, String manufacturer, String model, String os, List<Entry> entries) {
      this.clock = clock; id = UUID.randomUUID().toString();
      StringBuilder json = new StringBuilder();
      json.append("{\n")
          .append("  \"consent\": true,\n")
          .append("  \"report\": {\n")
          .append("    \"schema\": 1,\n")
          .append("    \"reportId\": \"").append(id).append("\",\n")
          .append("    \"appVersion\": \"").append(metadata(app)).append("\",\n")
          .append("    \"platform\": \"Android\",\n")
          .append("    \"deviceManufacturer\": \"").append(metadata(manufacturer)).append("\",\n")
          .append("    \"deviceModel\": \"").append(metadata(model)).append("\",\n")
          .append("    \"osVersion\": \"").append(metadata(os)).append("\",\n")
          .append("    \"events\": [");
      // Matches the 30-entry cap that Session.record keeps.
      if (entries.size() > 30) throw new IllegalArgumentException("events");
      for (int i = 0; i < entries.size(); i++) {
        Entry entry = entries.get(i);
        if (i > 0) json.append(',');
        json.append("\n      {\"elapsedSeconds\": ").append(entry.seconds).append(", \"event\": \"").append(entry.event.name()).append("\"}");
      }
      json.append("\n    ]\n  }\n}");
      payload = json.toString().getBytes(StandardCharsets.UTF_8);
      if (payload.length > MAX_BYTES) throw new IllegalArgumentException("size");
    }
    /**
     * Reading the preview is what unlocks send: until this runs, send returns CONSENT_REQUIRED
     * even when consent is true.
     */
    public synchronized String previewText() { previewed = true; return new String(payload, StandardCharsets.UTF_8); }
    public synchronized Status status() { return status; }
    public synchronized Outcome outcome() { return outcome; }
    public synchronized String receipt() { return receipt; }
    public synchronized int retentionDays() { return retention; }
    /**
     * Rounds the remaining wait up to whole seconds, never below 0; with retryAt at 60,000 ms and
     * now at 58,500 ms it returns 2.
     */
    public synchronized long waitSeconds() { return Math.max(0, (retryAt - clock.millis() + 999) / 1000); }
    /**
     * Any status except SENDING, including SENT, becomes DISCARDED.
     */
    public synchronized void discard() { if (status != Status.SENDING) status = Status.DISCARDED; }
    public Outcome send(boolean consent, Transport transport) {
      // The checks and the switch to SENDING happen under the lock, but the post runs outside it.
      // A concurrent second send therefore sees SENDING and gets NOT_READY instead of posting
      // again.
      synchronized (this) {
        if (!consent || !previewed) return Outcome.CONSENT_REQUIRED;
        if (status != Status.PREVIEW && status != Status.FAILED) return Outcome.NOT_READY;
        // retryAt is set only after a RATE_LIMIT response, so this check does nothing until then.
        if (clock.millis() < retryAt) return Outcome.WAIT;
        status = Status.SENDING;
      }
      Outcome next; String identifier = ""; int days = 0;
      try {
        // Sends a copy, so changes the transport makes to the array cannot reach the payload that
        // a retry reuses.
        Response response = transport.post(payload.clone());
        switch (response.code) {
          case 201:
            Map<String, String> values = receiptValues(response.body);
            // The server must echo "BH-" followed by the first 16 hex characters of the UUID with
            // hyphens removed; for example, id 1b4e28ba-2fa1-11d2-… gives BH-1b4e28ba2fa111d2.
            String expected = "BH-" + id.replace("-", "").substring(0, 16);
            if (values == null || !"true".equals(values.get("ok")) || !expected.equals(values.get("receipt"))) next = Outcome.BAD_RECEIPT;
            else {
              // receiptValues has already limited retentionDays to 1..99, so parsing cannot fail;
              // the check below narrows the range to 1..30.
              days = Integer.parseInt(values.get("retentionDays"));
              if (days >= 1 && days <= 30) { next = Outcome.SUCCESS; identifier = expected; }
              else next = Outcome.BAD_RECEIPT;
            }
            break;
          case 400: next = Outcome.INVALID_REPORT; break;
          // Any status not listed here, including other 2xx codes, falls to SERVER.
          case 404:
          case 503: next = Outcome.UNAVAILABLE; break;
          case 413: next = Outcome.TOO_LARGE; break;
          case 415: next = Outcome.CONTENT_TYPE; break;
          case 429: next = Outcome.RATE_LIMIT; break;
          default: next = Outcome.SERVER;
        }
      } catch (SocketTimeoutException e) { next = Outcome.TIMEOUT; }
      catch (IOException e) { next = Outcome.NETWORK; }
      catch (RuntimeException e) { next = Outcome.SERVER; }
      synchronized (this) {
        // Every path ends here, so the draft always leaves SENDING; receipt and retention hold
        // real values only after SUCCESS.
        outcome = next; status = next == Outcome.SUCCESS ? Status.SENT : Status.FAILED; receipt = identifier; retention = days;
        // Only a 429 response sets the 60-second back-off; other failures can be retried at once.
        if (next == Outcome.RATE_LIMIT) retryAt = clock.millis() + 60_000L;
        return next;
      }
    }
  }

  /**
   * Strict parser for a flat receipt object: at most 2048 characters, one pair of outer braces,
   * and exactly the keys ok, receipt and retentionDays, each appearing once and separated by
   * commas. Any extra key, nesting, duplicate or wrong value form returns null. Example: {"ok":
   * true, "receipt": "BH-0123456789abcdef", "retentionDays": 7} gives ok=true,
   * receipt=BH-0123456789abcdef, retentionDays=7.
   */
  static Map<String, String> receiptValues(String body) {
    if (body == null || body.length() > 2048) return null;
    String trimmed = body.trim();
    if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null;
    String content = trimmed.substring(1, trimmed.length() - 1);
    Pattern pair = Pattern.compile("\\s*\"(ok|receipt|retentionDays)\"\\s*:\\s*(true|\"BH-[0-9a-f]{16}\"|[0-9]{1,2})\\s*");
    Map<String, String> values = new HashMap<>();
    // A limit of -1 keeps empty pieces, so a trailing comma or {} yields an empty part that fails
    // the pattern.
    for (String part : content.split(",", -1)) {
      Matcher matcher = pair.matcher(part);
      if (!matcher.matches() || values.containsKey(matcher.group(1))) return null;
      String key = matcher.group(1), raw = matcher.group(2);
      // The value group allows every form for every key, so these checks tie each key to its own
      // form.
      if (key.equals("ok") && !raw.equals("true")) return null;
      if (key.equals("receipt") && !raw.startsWith("\"BH-")) return null;
      if (key.equals("retentionDays") && !raw.matches("[1-9][0-9]?")) return null;
      // Quotes are removed, so receipt holds the bare BH- string that send compares.
      values.put(key, raw.replace("\"", ""));
    }
    return values.size() == 3 ? values : null;
  }

  /**
   * Elapsed seconds come already clamped from Session.record.
   */
  static final class Entry { final long seconds; final Event event; Entry(long seconds, Event event) { this.seconds = seconds; this.event = event; } }
}
