/*
 * Tests the Beta Hub report flow in two ways. It drives the app's screens against a hub process
 * run by the test, and it calls BetaReport drafts directly with a fake clock and lambda transports
 * that return a chosen status or throw. The shared session reads its time from now, so a test
 * moves time forward by adding milliseconds to now[0]. ReportTransport is checked against an
 * in-memory HttpsURLConnection that records what is written to it and serves a fixed status and
 * body.
 */
package dk.lanronix.retrotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

public class ReportTest extends Host {
  static final String CONSENT = "Jeg har læst rapporten og accepterer at sende den til Beta Hub.";
  /**
   * A one-element array, so the session's clock lambda sees the changes the tests make; it starts
   * at 1000 ms.
   */
  final long[] now = {1000};
  final BetaReport.Session session = new BetaReport.Session(() -> now[0]);

  /**
   * Opens a new report through two presses and returns the app's own current draft, so a test can
   * compare the screen with the draft's text and receipt.
   */
  BetaReport.Draft newReport() {
    press("Fejlrapport · Beta Hub");
    press("Opret ny rapport og se indhold");
    return activity.reports.session.current();
  }

  /** Ticks consent and sends; the sending page shows at once, the result after the send. */
  void send(String button) {
    press(CONSENT);
    click(activity.getWindow().getDecorView(), button);
    assertTrue(screen(), screen().startsWith("Sender fejlrapport\n[← Forside]\nSender én gang."));
    // Polls with at most 30 rounds of settle(500) until the page stops starting with "Sender", so
    // a send that hangs cannot block the test forever.
    for (int i = 0; i < 30 && screen().startsWith("Sender"); i++) settle(500);
  }

  @Test public void reportIsSentWithConsent() throws Exception {
    // The hub is started before launch so the send can reach it, and it is destroyed and awaited
    // in finally so a failed assert leaves no process running.
    Process hub = betaHub();
    try {
      launch();
      BetaReport.Draft draft = newReport();
      String json = draft.previewText();
      assertTrue(screen(), screen().contains("nedenfor.\n" + json + "\nFelter:"));
      assertTrue(json.contains("\"reportId\": \"") && json.contains("\"appVersion\": \"0.3.0 beta\",\n    \"platform\": \"Android\",\n    \"deviceManufacturer\": \"robolectric\""));
      // Both events are logged at elapsed 0, and the BetaReport.IP pattern must find nothing
      // anywhere in the report.
      assertTrue(json.contains("{\"elapsedSeconds\": 0, \"event\": \"START\"}") && json.contains("\"event\": \"READY\"}") && !BetaReport.IP.matcher(json).find());
      press("Send rapport");
      // Pressing send before consent only shows a toast, and the consent box is still unticked.
      assertTrue(screen().contains("--- toast: Markér samtykke før afsendelse.") && screen().contains("[ ] " + CONSENT));
      send("Send rapport");
      String receipt = receipt(draft);
      assertEquals(receipt, draft.receipt());
      assertTrue(screen(), screen().contains("Modtaget. Kvittering: " + receipt + "\nOpbevaring: 30 dage."));
      press("← Forside");
      press("Fejlrapport · Beta Hub");
      // Once a report has been sent, the start page gains a button to view the latest report.
      assertTrue(screen().contains("[Vis seneste rapport / resultat]\n[Opret ny rapport og se indhold]"));
    } finally { hub.destroy(); hub.waitFor(); }
  }

  /**
   * The first send has no hub to reach and ends as NETWORK. After the hub starts, the same draft
   * is sent again, and its receipt still comes from the same reportId, so the retry reuses the
   * report.
   */
  @Test public void failedSendIsRetriedWithTheSameReport() throws Exception {
    launch();
    BetaReport.Draft draft = newReport();
    send("Send rapport");
    assertTrue(screen(), screen().contains("Forbindelsen mislykkedes. Modtagelsen er ukendt.") && screen().contains("[Send samme rapport igen]"));
    assertEquals(BetaReport.Outcome.NETWORK, draft.outcome());
    Process hub = betaHub();
    try {
      send("Send samme rapport igen");
    } finally { hub.destroy(); hub.waitFor(); }
    assertEquals(receipt(draft), draft.receipt());
    press("← Forside");
    newReport();
    press("Kassér rapport uden at sende");
    // Discarding the draft goes back to the start page, and the "Vis seneste" button is no longer
    // shown.
    assertTrue(screen(), screen().startsWith("Fejlrapport · Beta Hub\n[← Forside]\nRapportering er frivillig.") && !screen().contains("Vis seneste"));
  }

  /**
   * Sends with consent given and a transport that ignores the payload and answers with the fixed
   * code and body.
   */
  BetaReport.Outcome send(BetaReport.Draft draft, int code, String body) { return draft.send(true, payload -> new BetaReport.Response(code, body)); }

  /**
   * Takes the 18 characters after the reportId key and drops the hyphens. A UUID starting 8-4-4,
   * for example "1234abcd-5678-9abc", gives "BH-1234abcd56789abc" with 16 hex digits.
   */
  String receipt(BetaReport.Draft draft) { return "BH-" + draft.previewText().split("\"reportId\": \"")[1].substring(0, 18).replace("-", ""); }

  /**
   * previewText() is read here because a draft whose preview was never read is refused with
   * CONSENT_REQUIRED, as sendNeedsConsentPreviewAndOneAtATime shows.
   */
  BetaReport.Draft draft() {
    BetaReport.Draft draft = session.preview("1.0", "Maker", "Model", "14");
    draft.previewText();
    return draft;
  }

  @Test public void outcomesOfEachStatus() {
    int[] codes = {400, 404, 503, 413, 415, 500, 302};
    BetaReport.Outcome[] outcomes = {BetaReport.Outcome.INVALID_REPORT, BetaReport.Outcome.UNAVAILABLE, BetaReport.Outcome.UNAVAILABLE, BetaReport.Outcome.TOO_LARGE,
        BetaReport.Outcome.CONTENT_TYPE, BetaReport.Outcome.SERVER, BetaReport.Outcome.SERVER};
    BetaReport.Draft draft = draft();
    // Each failing status leaves the draft FAILED, so the same draft can go through the next
    // status. 503 maps to UNAVAILABLE like 404, and 302 maps to SERVER like 500.
    for (int i = 0; i < codes.length; i++) {
      assertEquals(outcomes[i], send(draft, codes[i], ""));
      assertEquals(BetaReport.Status.FAILED, draft.status());
    }
    // A 429 response blocks sending for 60 s. After 59.5 s one second is still reported, so the
    // rest is rounded up, and adding 500 ms reaches the full 60 000 ms.
    assertEquals(BetaReport.Outcome.RATE_LIMIT, send(draft, 429, ""));
    assertEquals(60, draft.waitSeconds());
    now[0] += 59_500;
    assertEquals(BetaReport.Outcome.WAIT, send(draft, 201, ""));
    assertEquals(1, draft.waitSeconds());
    now[0] += 500;
    // SocketTimeoutException is a subclass of IOException, yet it gives its own TIMEOUT outcome,
    // while a plain IOException gives NETWORK.
    assertEquals(BetaReport.Outcome.TIMEOUT, draft.send(true, payload -> { throw new SocketTimeoutException(); }));
    assertEquals(BetaReport.Outcome.NETWORK, draft.send(true, payload -> { throw new IOException(); }));
    assertEquals(BetaReport.Outcome.SUCCESS, send(draft, 201, "{\"ok\":true, \"receipt\": \"" + receipt(draft) + "\",\"retentionDays\":7}"));
    assertEquals(7, draft.retentionDays());
    assertEquals(BetaReport.Status.SENT, draft.status());
    // Once the draft is SENT, any further send is refused.
    assertEquals(BetaReport.Outcome.NOT_READY, send(draft, 201, ""));
  }

  @Test public void receiptIsChecked() {
    BetaReport.Draft draft = draft();
    String good = receipt(draft);
    // Every body here must give BAD_RECEIPT and leave the receipt empty. The cases are a receipt
    // from another id, retentionDays of 31 or 0 (7 and 30 are accepted elsewhere), the leading
    // zero in 07, a trailing comma, a repeated key, a missing retentionDays, an array and a null
    // body.
    for (String body : new String[] {"{\"ok\":true,\"receipt\":\"BH-0000000000000000\",\"retentionDays\":30}", "{\"ok\":true,\"receipt\":\"" + good + "\",\"retentionDays\":31}",
        "{\"ok\":true,\"receipt\":\"" + good + "\",\"retentionDays\":0}", "{\"ok\":true,\"receipt\":\"" + good + "\",\"retentionDays\":07}",
        "{\"ok\":true,\"receipt\":\"" + good + "\",\"retentionDays\":30,}", "{\"ok\":true,\"ok\":true,\"receipt\":\"" + good + "\",\"retentionDays\":30}",
        "{\"ok\":true,\"receipt\":\"" + good + "\"}", "[\"ok\"]", null}) {
      assertEquals(body, BetaReport.Outcome.BAD_RECEIPT, send(draft, 201, body));
      assertEquals("", draft.receipt());
    }
  }

  @Test public void sendNeedsConsentPreviewAndOneAtATime() {
    BetaReport.Draft unread = session.preview("1.0", "Maker", "Model", "14");
    assertEquals(BetaReport.Outcome.CONSENT_REQUIRED, send(unread, 201, ""));
    BetaReport.Draft draft = draft();
    // With consent false the transport must never be called; it throws if it is.
    assertEquals(BetaReport.Outcome.CONSENT_REQUIRED, draft.send(false, payload -> { throw new AssertionError("sent"); }));
    List<BetaReport.Outcome> nested = new ArrayList<>();
    // While a send is in progress, a second send of the same draft gives NOT_READY and creating a
    // new preview throws IllegalStateException. The outer send then fails with 503.
    draft.send(true, payload -> {
      nested.add(send(draft, 201, ""));
      try { session.preview("1.0", "Maker", "Model", "14"); fail("replaced while sending"); } catch (IllegalStateException expected) { }
      return new BetaReport.Response(503, "");
    });
    assertEquals(List.of(BetaReport.Outcome.NOT_READY), nested);
    // A discarded draft can no longer be sent, even though its last outcome was a failure that
    // would allow a retry.
    draft.discard();
    assertEquals(BetaReport.Outcome.NOT_READY, send(draft, 201, ""));
  }

  @Test public void sessionEventsAndMetadata() {
    session.record(BetaReport.Event.START);
    session.record(BetaReport.Event.READY);
    session.record(BetaReport.Event.READY);
    now[0] += 2500;
    // The asserts expect 30 events in all. START comes first, both READY events are gone, and the
    // list ends with NETWORK_ERROR at elapsed 2, so 2500 ms is truncated to whole seconds. START
    // plus the last 29 of these 40 events fits, since i=11 is a NETWORK_ERROR.
    for (int i = 0; i < 40; i++) session.record(i % 2 == 0 ? BetaReport.Event.STOPPED : BetaReport.Event.NETWORK_ERROR);
    String json = draft().previewText();
    assertEquals(31, json.split("\"event\"").length);
    assertTrue(json.contains("[\n      {\"elapsedSeconds\": 0, \"event\": \"START\"},\n      {\"elapsedSeconds\": 2, \"event\": \"NETWORK_ERROR\"}"));
    assertTrue(json.endsWith("{\"elapsedSeconds\": 2, \"event\": \"NETWORK_ERROR\"}\n    ]\n  }\n}"));
    // Surrounding spaces are trimmed, while parentheses and dots are kept. IP-like and MAC-like
    // values, quotes, backslashes, non-ASCII letters, 65 characters, empty and null all become
    // "unknown".
    assertEquals("Pixel 7 (a)", BetaReport.metadata("  Pixel 7 (a) "));
    assertEquals("v1.2.3.4.5", BetaReport.metadata("v1.2.3.4.5"));
    for (String odd : new String[] {"TV 10.0.0.12", "aa:bb:cc:dd:ee:ff", "AA-BB-CC-DD-EE-FF", "say \"hi\"", "back\\slash", "Sjælland", "x".repeat(65), "", null})
      assertEquals(odd, "unknown", BetaReport.metadata(odd));
  }

  /** A connection that answers with a given status and body, for ReportTransport's Factory. */
  static final class Connection extends HttpsURLConnection {
    /**
     * sent collects the bytes the transport writes, and each getInputStream call serves the whole
     * fixed body again.
     */
    final int code; final byte[] body; final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * The URL only satisfies the superclass constructor; connect and disconnect do nothing.
     */
    Connection(int code, byte[] body) throws IOException { super(new URL("https://betahub.example/")); this.code = code; this.body = body; }
    @Override public String getCipherSuite() { return ""; }
    @Override public Certificate[] getLocalCertificates() { return null; }
    @Override public Certificate[] getServerCertificates() { return null; }
    @Override public void disconnect() {}
    @Override public boolean usingProxy() { return false; }
    @Override public void connect() {}
    @Override public OutputStream getOutputStream() { return sent; }
    @Override public int getResponseCode() { return code; }
    @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
  }

  @Test public void transportPostsOnceAndReadsOnlyReceipts() throws Exception {
    List<Connection> opened = new ArrayList<>();
    ReportTransport transport = new ReportTransport(url -> {
      assertEquals("https://betahub.example/api/beta-hub/v1/apps/retro-game-tv/reports", url.toString());
      // The connections answer, in order, 201 with 12 bytes, 400 with 12 bytes, and 201 with 2049
      // bytes.
      Connection connection = new Connection(opened.isEmpty() ? 201 : opened.size() == 1 ? 400 : 201, new byte[opened.size() == 2 ? 2049 : 12]);
      opened.add(connection);
      return connection;
    });
    BetaReport.Response created = transport.post("{}".getBytes());
    assertEquals(201, created.code);
    assertEquals(12, created.body.length());
    Connection first = opened.get(0);
    assertEquals("{}", first.sent.toString());
    assertEquals("POST", first.getRequestMethod());
    assertEquals("application/json", first.getRequestProperty("Content-Type"));
    // Redirects must not be followed, so a 302 is seen by the report as a failure and is not
    // followed to another host.
    assertFalse(first.getInstanceFollowRedirects());
    // For a 400 response the body comes back empty even though the connection has 12 bytes to
    // serve.
    assertEquals("", transport.post(new byte[1]).body);
    try { transport.post(new byte[1]); fail("long response read"); } catch (IOException e) { assertEquals("response size", e.getMessage()); }
    // A 16385-byte report is refused with "size" before any connection is opened, which is why
    // opened stays at 3.
    try { transport.post(new byte[16385]); fail("large report sent"); } catch (IOException e) { assertEquals("size", e.getMessage()); }
    assertEquals(3, opened.size());
  }
}
