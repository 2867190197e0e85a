/*
 * Walks the user through an opt-in error report. show builds an explanation page and, depending on
 * the session's current draft, offers to reopen that draft or to create a new one. preview renders
 * the draft's exact report text followed by a status-specific ending. Sending needs a ticked
 * consent box and no pending wait; it runs on a background thread through ReportTransport, records
 * network and timeout failures back into the session, then re-renders on the UI thread. The
 * visible flag and an identity check on the current draft decide whether that late result may
 * redraw the screen.
 */
package dk.lanronix.retrotv;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class ReportScreen {
  final MainActivity app;
  final BetaReport.Session session;
  /**
   * Set true by every page this class builds and cleared by leave. The send callback redraws only
   * while it is true, so a result that arrives after the user has moved elsewhere does not pull
   * them back here.
   */
  private boolean visible;

  ReportScreen(MainActivity app, BetaReport.Session session) {
    this.app = app;
    this.session = session;
  }

  /**
   * Returns the English text when I18n reports English and the Danish text otherwise; every
   * user-facing string in this class goes through it.
   */
  String localized(String da,String en){return I18n.english()?en:da;}
  void leave(){visible=false;}
  void show(){
    LinearLayout root=app.library.page(localized("Fejlrapport · Beta Hub","Error report · Beta Hub")); visible=true;
    root.addView(app.text(localized("Rapportering er frivillig. Vi samler kun begrænsede tekniske hændelser i hukommelsen, mens appen er åben. Der sendes intet automatisk.\n\nEn rapport indeholder appversion, TV-producent og -model, Android-version samt højst 30 hændelser og antal sekunder siden appstart. Oplysningerne kommer fra Androids tekniske felter, ikke dit personlige TV-navn.\n\nIngen spil-/filnavne, USB-stier, gemninger, BIOS, billeder, serienumre, IP/MAC, kontodata eller rå fejltekster medsendes. Rapportens tilfældige ID gælder kun denne rapport; der bruges intet permanent tracking-ID.\n\nRapporten sendes til Mikkel Strandvigs Beta Hub på betahub.example og opbevares i op til 30 dage. Forbindelsen er ikke anonym: netværksoperatører og HTTPS-proxyen kan se forbindelsesoplysninger.\n\nSe hele rapporten på næste side. Du skal derefter selv markere samtykke og trykke Send. Der er ingen automatiske genforsøg.","Reporting is optional. We keep only limited technical events in memory while the app is open. Nothing is sent automatically.\n\nA report contains the app version, TV manufacturer and model, Android version, and up to 30 events with seconds since app startup. Metadata comes from Android technical fields, not your personal TV name.\n\nNo game or file names, USB paths, saves, BIOS, images, serial numbers, IP/MAC addresses, account data or raw errors are included. A random ID belongs only to this report; there is no permanent tracking ID.\n\nThe report is sent to Mikkel Strandvig’s Beta Hub at betahub.example and retained for up to 30 days. The connection is not anonymous: network operators and the HTTPS proxy can see connection information.\n\nView the complete report on the next page. You must then tick consent and press Send yourself. There are no automatic retries."),17));
    // The draft is null until a report has been created in this session, so both status checks
    // below test for null first.
    BetaReport.Draft draft=session.current();
    // While a send is in flight neither button is offered, so no new report or duplicate send can
    // start from this page.
    if(draft!=null&&draft.status()==BetaReport.Status.SENDING) root.addView(app.text(localized("Rapporten sendes. Gå tilbage hertil for at se resultatet.","The report is being sent. Return here to see the result."),18));
    else {
      // A discarded draft is not offered, since preview would only bounce straight back to this
      // page.
      if(draft!=null&&draft.status()!=BetaReport.Status.DISCARDED) app.button(root,localized("Vis seneste rapport / resultat","View latest report / result"),()->preview(draft));
      // If the package lookup throws, the version stays "unknown" so a report is still created;
      // manufacturer, model and release come from Android's Build fields.
      app.button(root,localized("Opret ny rapport og se indhold","Create new report and preview"),()->{String version="unknown";try{version=app.getPackageManager().getPackageInfo(app.getPackageName(),0).versionName;}catch(Exception ignored){}preview(session.preview(version,Build.MANUFACTURER,Build.MODEL,Build.VERSION.RELEASE));});
    }
  }

  /**
   * For SENT and SENDING this stops after a status line, and for DISCARDED it returns to show. Any
   * other status gets the consent box plus the send and discard buttons, with a failure message
   * first when the status is FAILED.
   */
  void preview(BetaReport.Draft draft){
    LinearLayout root=app.library.page(localized("Se hele fejlrapporten","Preview the complete report")); visible=true;
    root.addView(app.text(localized("Modtager: Beta Hub · betahub.example\nApp: Retro Game TV\nHerunder står præcis den JSON-rapport, der sendes ved dit samtykke. consent:true betyder kun, at du skal godkende afsendelsen med knapperne nedenfor.","Recipient: Beta Hub · betahub.example\nApp: Retro Game TV\nBelow is the exact JSON report sent if you consent. consent:true only applies if you approve sending with the controls below."),16));
    TextView report=app.text(draft.previewText(),14); report.setTypeface(Typeface.MONOSPACE); root.addView(report);
    root.addView(app.text(localized("Felter: reportId er rapportens tilfældige ID. appVersion er appversion. deviceManufacturer/model er TV-producent/model. osVersion er Android-version. elapsedSeconds er sekunder siden appstart.\nHændelser: START = appstart; READY = klar; STOPPED = pause/baggrund; NETWORK_ERROR = forbindelsesfejl; TIMEOUT = tidsgrænse; AUTH_ERROR = adgangsfejl; RENDER_ERROR = billede/lyd-fejl; UNKNOWN_ERROR = anden fejl. Ingen detaljer om spillet medsendes.","Fields: reportId is this report’s random ID. appVersion is the app version. deviceManufacturer/model are the TV manufacturer/model. osVersion is the Android version. elapsedSeconds is seconds since app startup.\nEvents: START = app started; READY = ready; STOPPED = paused/background; NETWORK_ERROR = connection error; TIMEOUT = time limit; AUTH_ERROR = access error; RENDER_ERROR = video/audio error; UNKNOWN_ERROR = other error. No details about the game are included."),16));

    if(draft.status()==BetaReport.Status.SENT){root.addView(app.text(localized("Modtaget. Kvittering: ","Received. Receipt: ")+draft.receipt()+"\n"+localized("Opbevaring: ","Retention: ")+draft.retentionDays()+localized(" dage.", " days."),20));return;}
    if(draft.status()==BetaReport.Status.SENDING){root.addView(app.text(localized("Sender én gang…","Sending once…"),20));return;}
    // A discarded draft has nothing left to act on, so the overview page is rebuilt instead.
    if(draft.status()==BetaReport.Status.DISCARDED){show();return;}
    // FAILED falls through to the consent controls so the same draft can be retried; message turns
    // the stored outcome into advice.
    if(draft.status()==BetaReport.Status.FAILED) root.addView(app.text(message(draft.outcome())+localized("\nEt manuelt genforsøg bruger præcis samme rapport og ID.","\nA manual retry uses exactly the same report and ID."),18));
    CheckBox consent=new CheckBox(app); consent.setTextColor(0xffe8eef6); consent.setTextSize(18);
    // Unticked on every rendering, including the one after a failed send, so each attempt needs
    // fresh consent.
    consent.setText(localized("Jeg har læst rapporten og accepterer at sende den til Beta Hub.","I have read the report and consent to sending it to Beta Hub.")); consent.setChecked(false); root.addView(consent);
    app.button(root,localized(draft.status()==BetaReport.Status.FAILED?"Send samme rapport igen":"Send rapport",draft.status()==BetaReport.Status.FAILED?"Send the same report again":"Send report"),()->{
      if(!consent.isChecked()){Toast.makeText(app,localized("Markér samtykke før afsendelse.","Tick consent before sending."),Toast.LENGTH_LONG).show();return;}
      // Any positive waitSeconds blocks this attempt, and the remaining count is shown in the
      // toast.
      if(draft.waitSeconds()>0){Toast.makeText(app,localized("Vent sekunder før nyt forsøg: ","Seconds to wait before retry: ")+draft.waitSeconds(),Toast.LENGTH_LONG).show();return;}
      // The box is cleared before the thread starts, so a second press cannot send again without
      // re-ticking. The network call runs off the UI thread, and only NETWORK and TIMEOUT outcomes
      // are recorded as session events.
      consent.setChecked(false); new Thread(()->{BetaReport.Outcome outcome=draft.send(true,new ReportTransport()); if(outcome==BetaReport.Outcome.NETWORK)session.record(BetaReport.Event.NETWORK_ERROR); if(outcome==BetaReport.Outcome.TIMEOUT)session.record(BetaReport.Event.TIMEOUT);
        // Redraws only if the activity is alive, this screen is still showing, and the session
        // still holds this same draft; otherwise the result waits under the report entry.
        app.runOnUiThread(()->{if(!app.isFinishing()&&!app.isDestroyed()&&visible&&session.current()==draft)preview(draft);});},"Manual-beta-report").start();
      // The sending page replaces the preview immediately, before any result arrives, and sets
      // visible so that the callback can later redraw.
      LinearLayout sending=app.library.page(localized("Sender fejlrapport","Sending error report")); visible=true; sending.addView(app.text(localized("Sender én gang. Der foretages ingen automatiske genforsøg. Du kan gå tilbage; resultatet ligger under Fejlrapport.","Sending once. There are no automatic retries. You may go back; the result remains under Error report."),18));
    });
    // Discarding changes the draft's status and rebuilds the overview, where a discarded draft is
    // no longer offered.
    app.button(root,localized("Kassér rapport uden at sende","Discard report without sending"),()->{draft.discard();show();});
  }

  /**
   * Maps each failure outcome to user advice. RATE_LIMIT and WAIT share the 429 text, and any
   * unlisted outcome falls to the unknown-delivery text.
   */
  String message(BetaReport.Outcome outcome){switch(outcome){case INVALID_REPORT:return localized("Hub afviste rapportformatet (400). Se efter en appopdatering.","Hub rejected the report format (400). Check for an app update.");case TOO_LARGE:return localized("Rapporten var for stor (413). Den blev ikke accepteret.","The report was too large (413). It was not accepted.");case CONTENT_TYPE:return localized("Hub afviste indholdstypen (415). Se efter en appopdatering.","Hub rejected the content type (415). Check for an app update.");case RATE_LIMIT:case WAIT:return localized("For mange forsøg (429). Vent mindst 60 sekunder, og prøv selv igen.","Too many requests (429). Wait at least 60 seconds and retry manually.");case UNAVAILABLE:return localized("Beta Hub er midlertidigt utilgængelig. Prøv selv igen senere.","Beta Hub is temporarily unavailable. Retry manually later.");case TIMEOUT:return localized("Tidsgrænsen blev nået. Modtagelsen er ukendt. Prøv samme rapport igen manuelt.","The request timed out. Delivery is unknown. Retry the same report manually.");case NETWORK:return localized("Forbindelsen mislykkedes. Modtagelsen er ukendt. Kontrollér internetforbindelsen og prøv selv igen.","The connection failed. Delivery is unknown. Check your internet connection and retry manually.");default:return localized("Ingen gyldig kvittering modtaget. Modtagelsen er ukendt; prøv samme rapport igen manuelt.","No valid receipt received. Delivery is unknown; retry the same report manually.");}}
}
