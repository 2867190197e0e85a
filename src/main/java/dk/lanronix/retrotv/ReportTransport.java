/*
 * Sends one report body as an HTTPS POST and returns the status code, plus a response body that is
 * read only for 201 and capped at 2048 bytes. A single-thread scheduler adds a 20-second overall
 * deadline on top of the 8 s connect and 10 s read timeouts. An I/O failure after that deadline
 * has fired is rethrown as SocketTimeoutException, so callers see a timeout rather than a generic
 * error.
 */
package dk.lanronix.retrotv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class ReportTransport implements BetaReport.Transport {
  /**
   * The no-argument constructor casts URL.openConnection; the other constructor lets a caller
   * supply its own connections.
   */
  interface Factory { HttpsURLConnection open(URL url) throws IOException; }
  private final Factory factory;
  ReportTransport(){this(url->(HttpsURLConnection)url.openConnection());}
  ReportTransport(Factory factory){this.factory=factory;}
  @Override public BetaReport.Response post(byte[] body) throws IOException {
    // Bodies over MAX_BYTES are refused before any connection is opened.
    if(body.length>BetaReport.MAX_BYTES) throw new IOException("size");
    HttpsURLConnection connection=factory.open(new URL("https://betahub.example/api/beta-hub/v1/apps/retro-game-tv/reports"));
    // Overall deadline: drops the connection if the whole exchange takes longer than 20 seconds.
    ScheduledExecutorService watchdog=Executors.newSingleThreadScheduledExecutor();
    AtomicBoolean wallClockTimeout=new AtomicBoolean();
    // Per-call timeouts alone do not bound the total time: a server sending a few bytes every 9 s
    // never trips the 10 s read timeout, yet this 20 s deadline still disconnects it.
    ScheduledFuture<?> deadline=watchdog.schedule(()->{wallClockTimeout.set(true);connection.disconnect();},20,TimeUnit.SECONDS);
    try{
    // Redirects are not followed, so a 3xx reply comes back as its code instead of leading to
    // another host.
    connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(8000); connection.setReadTimeout(10000);
    connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type","application/json"); connection.setRequestProperty("Accept","application/json");
    connection.setRequestProperty("User-Agent","RetroGameTV-Reports/1"); connection.setRequestProperty("Cookie",""); connection.setRequestProperty("Authorization","");
    // Fixed-length mode streams exactly body.length bytes rather than buffering the whole body
    // first.
    connection.setFixedLengthStreamingMode(body.length);
    try(OutputStream out=connection.getOutputStream()){out.write(body);} int code=connection.getResponseCode(); String text="";
    // Reading stops with an IOException as soon as the total would pass 2048 bytes; for example,
    // 2000 bytes already held plus a 512-byte chunk throws.
    if(code==201) try(InputStream in=connection.getInputStream();ByteArrayOutputStream bytes=new ByteArrayOutputStream()){byte[] buffer=new byte[512];int count;while((count=in.read(buffer))!=-1){if(bytes.size()+count>2048)throw new IOException("response size");bytes.write(buffer,0,count);}text=new String(bytes.toByteArray(),StandardCharsets.UTF_8);}
    return new BetaReport.Response(code,text);
    }catch(IOException e){throw wallClockTimeout.get()?new SocketTimeoutException("deadline"):e;}finally{deadline.cancel(false);watchdog.shutdownNow();connection.disconnect();}
  }
}
