/*
 * Runs NES and PS1 games by driving a native core through the static native methods at the bottom,
 * and hosts the menu screens around it. home builds the menu. A picked or library file goes
 * through start or startPrepared, which load the core, restore save RAM and install a SurfaceView.
 * surfaceCreated then calls resumeGame, whose worker thread steps the core, plays audio, draws
 * frames and saves progress. Key and motion handlers fill the volatile keys and axes bitmasks that
 * the worker reads every frame. stop must end the worker before the core is unloaded or reloaded.
 */
package dk.lanronix.retrotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

public class MainActivity extends Activity {
  static { System.loadLibrary("bridge"); }

  /**
   * Static, so one session's event record spans every instance of the activity; its clock is
   * elapsedRealtime, which keeps counting through sleep.
   */
  static final BetaReport.Session reportSession = new BetaReport.Session(SystemClock::elapsedRealtime);
  LibraryScreen library; BackupScreen backup; ReportScreen reports; SurfaceView screen; TextView status;
  /**
   * running, axes and keys are volatile because the UI thread writes them and the worker thread
   * reads them each frame. keys holds button bits and axes holds stick, hat and trigger bits, and
   * the two are ORed into a single input word.
   */
  volatile boolean running; Thread worker; boolean playing, ps1, diagnostic, atLibrary; volatile int axes, keys;
  /**
   * ramFile stays null whenever no game is loaded, which makes persist return without writing.
   */
  String title = ""; long frames; File ramFile;

  @Override public void onCreate(Bundle s) {
    // I18n is configured before the screens are built, so their labels use the stored language
    // choice.
    super.onCreate(s); I18n.configure(getPreferences(MODE_PRIVATE).getString("language", "auto"), java.util.Locale.getDefault()); library=new LibraryScreen(this); backup=new BackupScreen(this); reports=new ReportScreen(this, reportSession);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // recover runs under the same SaveBackup.class lock that startPrepared uses. If it fails, a
    // non-cancelable dialog finishes the activity instead of showing the menu.
    try { synchronized(SaveBackup.class){SaveBackup.recover(getFilesDir());} home(); }
    catch(IOException failed) { new AlertDialog.Builder(this).setMessage(I18n.t(failed.getMessage())).setCancelable(false).setPositiveButton("OK", (d,i)->finish()).show(); }
  }
  TextView text(String value,int size){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(0xffe8eef6);view.setPadding(0,8,0,12);return view;}
  /**
   * The tint is green when the button is focused and dark blue otherwise. Each button is 64 dp
   * tall. Only the first button added to a layout without focus requests it, so D-pad navigation
   * starts at the top.
   */
  void button(LinearLayout layout,String label,Runnable action){Button button=new Button(this);button.setText(label);button.setAllCaps(false);button.setTextSize(20);button.setTextColor(0xffe8eef6);button.setBackgroundTintList(new android.content.res.ColorStateList(new int[][]{new int[]{android.R.attr.state_focused},new int[]{}},new int[]{0xff16735d,0xff26364a}));button.setPadding(20,0,20,0);layout.addView(button,new LinearLayout.LayoutParams(-1,(int)(64*getResources().getDisplayMetrics().density)));button.setOnClickListener(v->action.run());if(!layout.hasFocus())button.requestFocus();}
  /**
   * Skips null, virtual, "virtual-"-named and vendor-0 devices, and keeps only those reporting
   * every SOURCE_GAMEPAD bit. Names are joined with " · ", and a fallback message is returned when
   * none qualify.
   */
  String controllers(){StringBuilder builder=new StringBuilder();for(int id:InputDevice.getDeviceIds()){InputDevice device=InputDevice.getDevice(id);if(device==null||device.isVirtual()||device.getName().startsWith("virtual-")||device.getVendorId()==0)continue;if((device.getSources()&InputDevice.SOURCE_GAMEPAD)==InputDevice.SOURCE_GAMEPAD){if(builder.length()>0)builder.append(" · ");builder.append(device.getName());}}return builder.length()==0?I18n.t("Ingen controller registreret"):builder.toString();}
  /**
   * Tears everything down before rebuilding the menu: reports are left, the worker is stopped, the
   * native core is unloaded and ramFile is cleared. The library is cancelled and the game and
   * diagnostic modes are reset. status is recreated here, so the controller-test button and
   * onBackPressed always write to the current menu's label.
   */
  void home(){if(reports!=null)reports.leave();stop();unload();ramFile=null;atLibrary=false;if(library!=null)library.cancel();playing=false;diagnostic=false;LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(70,30,70,25);root.setBackgroundColor(0xff101a2b);ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.addView(root);setContentView(scroll);root.addView(text("RETRO GAME TV",36));root.addView(text("NES + PS1 · 0.3.0 beta · USB",18));root.addView(text(controllers(),18));button(root,I18n.t("Spil fra USB"),()->library.usb());button(root,I18n.t("Vælg NES-fil"),this::pickRom);button(root,I18n.t("Test controller"),()->{diagnostic=true;status.setText(I18n.t("Tryk på knapper eller bevæg styrepinden. Tilbage afslutter testen."));});button(root,I18n.english()?"Backup and restore":"Backup og gendannelse",()->backup.show());button(root,"Sprog / Language",this::language);button(root,I18n.english()?"Error report · Beta Hub":"Fejlrapport · Beta Hub",()->reports.show());button(root,I18n.t("Hjælp og licenser"),this::help);status=text(I18n.t("Flyt med styrekryds eller venstre stick. A vælger. Tilbage åbner pausemenuen under spil.\nNES: .nes · PS1: CHD / CUE / ISO / PBP. PS1 bruger BIOS-erstatning (HLE)."),16);root.addView(status);}
  /**
   * indexOf gives -1 for an unknown stored value, which leaves no item checked. A choice is saved,
   * applied to I18n and shown at once by rebuilding home.
   */
  void language(){SharedPreferences prefs=getPreferences(MODE_PRIVATE);String current=prefs.getString("language","auto");String[] values={"auto","da","en"};int checked=Arrays.asList(values).indexOf(current);new AlertDialog.Builder(this).setTitle("Sprog / Language").setSingleChoiceItems(new String[]{"Automatisk / System language","Dansk","English"},checked,(d,i)->{prefs.edit().putString("language",values[i]).apply();I18n.configure(values[i],java.util.Locale.getDefault());d.dismiss();home();}).setNegativeButton(I18n.english()?"Cancel":"Annuller",null).show();}
  /**
   * Request code 7 is what onActivityResult matches for the ROM picker.
   */
  void pickRom(){try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),7);}catch(android.content.ActivityNotFoundException e){error(new IOException(I18n.t("TV’et har ingen filvælger.")));}}
  /**
   * The license text is read from assets in 8 KB chunks and decoded as UTF-8 onto a new library
   * page. A read error goes to the error dialog.
   */
  void help(){LinearLayout page=library.page(I18n.t("Hjælp · Retro Game TV"));page.addView(text(I18n.t("""
1. Par en controller i TV’ets indstillinger.
2. Sæt en USB-nøgle i TV’et, og vælg Spil fra USB.
3. Flyt USB-nøglen til en computer. Kopiér dine udpakkede spil til den mappe, appen viser.
4. Sæt USB tilbage, vælg Opdater, og åbn dit spil.

NES: .nes. PS1: .chd, .cue med .bin-spor, .iso eller .pbp. ZIP og 7z skal pakkes ud først. Ingen spil følger med.

PS1 bruger kun HLE, en BIOS-erstatning. Ingen original BIOS medfølger eller importeres. Kompatibilitet og memory card kan variere mellem spil.

Gem inde i spillet og gå til pausemenuen før du lukker. Gemninger ligger på TV’et. Afinstallation kan slette både gemninger og appens USB-mappe. Brug Backup og gendannelse på forsiden. Kopiér backup ud af USB-appmappen før afinstallation. Sprog vælges på forsiden under Sprog / Language.

Spil og backup fungerer offline. Valgfri fejlrapport sendes kun efter forhåndsvisning og dit samtykke. Ingen konto, reklamer eller automatisk upload.

Retro Game TV · Anders Holm
GPL version 2. FCEUmm og PCSX ReARMed, med deres medfølgende biblioteker. Kildekode og licenser: games.example/app/retro-game-tv/""").trim(),16));button(page,I18n.t("Vis licenstekst"),()->{try(InputStream in=getAssets().open("LICENSES.txt")){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]chunk=new byte[8192];int n;while((n=in.read(chunk))!=-1)out.write(chunk,0,n);LinearLayout p=library.page(I18n.t("Open source-licenser"));p.addView(text(out.toString("UTF-8"),14));}catch(IOException e){error(e);}});}
  /**
   * The size check runs before each write, so the buffer never grows past SourcePolicy.MAX_ROM. An
   * input exactly at the limit passes, and one extra byte throws.
   */
  byte[] read(InputStream in)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int n;while((n=in.read(buffer))!=-1){if(out.size()+n>SourcePolicy.MAX_ROM)throw new IOException(I18n.t("Filen er større end grænsen på 8 MB."));out.write(buffer,0,n);}return out.toByteArray();}

  /**
   * The EXPORT and IMPORT codes belong to the backup screen and 7 to the ROM picker. The ROM is read on its
   * own thread and handed back to the UI thread to start.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==BackupScreen.EXPORT||request==BackupScreen.IMPORT)backup.result(request,result,data);else if(request==7&&result==RESULT_OK&&data!=null&&data.getData()!=null){status.setText(I18n.t("Indlæser spil…"));new Thread(() -> {try(InputStream in=getContentResolver().openInputStream(data.getData())){byte[] rom=read(in);runOnUiThread(() -> start(rom,I18n.t("NES-spil")));}catch(Exception e){runOnUiThread(() -> error(e));}},"ROM-import").start();}}

  /**
   * Accepts only unpacked iNES images of at least 16 bytes that start with "NES" followed by 0x1A.
   * The save name is the SHA-256 hex of the ROM bytes, so identical content finds the same .sav
   * file whatever the picked file was called.
   */
  void start(byte[] rom,String label) {
    try {
      if (rom.length < 16 || rom[0] != 'N' || rom[1] != 'E' || rom[2] != 'S' || rom[3] != 0x1A)
        throw new IOException(I18n.t("Vælg en ukomprimeret .nes-fil."));
      // The worker is stopped before current.nes is overwritten, so the running core never plays
      // from a file that is being replaced.
      stop(); File game = new File(getFilesDir(), "current.nes");
      try (java.io.FileOutputStream out=new java.io.FileOutputStream(game)) {out.write(rom);}
      // Any failure here, including an invalid header, returns to home and then shows the message.
      startPrepared(game,label,GameFiles.hex(MessageDigest.getInstance("SHA-256").digest(rom)),false);
    } catch (Exception e) {home(); error(e);}
  }

  /**
   * The order matters. The worker is stopped first, then pending backups are recovered and ramFile
   * is cleared before loading, so a failed load cannot persist into the previous game's file.
   * discSystem picks the PS1 or NES core library. The save is restored and read back; if saveRam
   * no longer matches the file, loading fails rather than risk overwriting the card. From then on
   * the surface callbacks start the worker on surfaceCreated and stop it on surfaceDestroyed.
   */
  void startPrepared(File game,String displayTitle,String saveName,boolean discSystem){try{stop();synchronized(SaveBackup.class){SaveBackup.recover(getFilesDir());}ramFile=null;ps1=discSystem;File systemDirectory=new File(getFilesDir(),"hle-system");if(!systemDirectory.exists()&&!systemDirectory.mkdirs())throw new IOException(I18n.t("Systemmappen kunne ikke oprettes."));String core=getApplicationInfo().nativeLibraryDir+(ps1 ? "/libpcsx_rearmed.so" : "/libretro.so");if(!loadPath(game.getAbsolutePath(),systemDirectory.getAbsolutePath(),core))throw new IOException(I18n.t("Spilkernen kunne ikke åbne filen. Kontrollér spilformat og spor. Nogle PS1-spil virker ikke med BIOS-erstatning."));ramFile=new File(getFilesDir(),saveName+(ps1 ? ".mcr" : ".sav"));if(ramFile.isFile())try(InputStream in=new java.io.FileInputStream(ramFile)){byte[] data=read(in);restoreRam(data);if(!Arrays.equals(data,saveRam()))throw new IOException(I18n.t("Den gemte memory card-fil passer ikke til spillet."));android.util.Log.i("RetroTV","Restored save bytes="+data.length);}title=displayTitle;atLibrary=false;playing=true;axes=0;keys=0;frames=0;screen=new SurfaceView(this);setContentView(screen);screen.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceCreated(SurfaceHolder h){resumeGame();}public void surfaceChanged(SurfaceHolder h,int f,int w,int he){}public void surfaceDestroyed(SurfaceHolder h){stop();}});}catch(Exception e){home();error(e);}}

  /**
   * The guard allows only one worker and needs a valid surface. The audio buffer is rate/5*4
   * bytes, which is 200 ms of 16-bit stereo. At 44100 Hz that is 8820 frames × 4 = 35280 bytes,
   * unless the platform minimum is larger. Each frame is letterboxed to 4:3. On 1920×1080, width =
   * min(1920, 1440) = 1440 and height = 1080, giving an x offset of 240. geometry packs width in
   * the high 16 bits and height in the low 16, which select the used top-left part of the 1024×512
   * bitmap. Pacing adds frameNanos per frame (16,666,666 ns at 60 fps) and parks for the
   * remainder. If the loop falls more than five frames behind, the schedule resets instead of
   * racing to catch up. Progress is saved every 1800 frames, which is 30 s at 60 fps, and again in
   * finally.
   */
  void resumeGame(){if(!running&&playing&&screen!=null&&screen.getHolder().getSurface().isValid()){running=true;worker=new Thread(()->{AudioTrack track=null;try{int rate=rate();if(rate<8000||rate>192000)throw new IOException(I18n.t("Ugyldig lydfrekvens"));track=new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setBufferSizeInBytes(Math.max(rate/5*4,AudioTrack.getMinBufferSize(rate,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT))).setTransferMode(AudioTrack.MODE_STREAM).build();track.play();Bitmap frame=Bitmap.createBitmap(1024,512,Bitmap.Config.ARGB_8888);short[] audio=new short[16384];long frameNanos=(long)(1000000000.0/fps());long next=System.nanoTime();Paint paint=new Paint();paint.setFilterBitmap(false);while(running){int count=step(frame,audio,keys|axes);if(count>0)track.write(audio,0,count,AudioTrack.WRITE_BLOCKING);Canvas canvas=null;try{canvas=screen.getHolder().getSurface().lockHardwareCanvas();if(canvas!=null){canvas.drawColor(0xff000000);float width=Math.min(canvas.getWidth(),canvas.getHeight()*4f/3f),height=width*3f/4f;RectF target=new RectF((canvas.getWidth()-width)/2,(canvas.getHeight()-height)/2,(canvas.getWidth()+width)/2,(canvas.getHeight()+height)/2);int size=geometry();canvas.drawBitmap(frame,new Rect(0,0,size>>>16,size&0xffff),target,paint);}}finally{if(canvas!=null)screen.getHolder().getSurface().unlockCanvasAndPost(canvas);}frames++;if(frames%1800==0)persist();if(frames%300==0)android.util.Log.i("RetroTV","frames="+frames+" input="+(keys|axes)+" rate="+rate);next+=frameNanos;long wait=next-System.nanoTime();if(wait>0)LockSupport.parkNanos(wait);else if(wait<-frameNanos*5)next=System.nanoTime();}frame.recycle();}catch(Exception e){reportSession.record(BetaReport.Event.RENDER_ERROR);runOnUiThread(() -> error(e));}finally{running=false;if(track!=null){track.stop();track.release();}persist();}},"Retro-emulation");worker.start();}}

  /**
   * Writes to a .tmp file, fsyncs it, then renames it over the save, so an interrupted write
   * leaves the previous save intact. An empty or null saveRam result writes nothing. Failures
   * appear as a toast on the UI thread, because this runs on the worker.
   */
  void persist(){try{if(ramFile==null)return;byte[] data=saveRam();if(data==null||data.length==0)return;File temporary=new File(ramFile+".tmp");try(java.io.FileOutputStream out=new java.io.FileOutputStream(temporary)){out.write(data);out.getFD().sync();}if(!temporary.renameTo(ramFile))throw new IOException(I18n.t("Kunne ikke gemme fremskridt"));android.util.Log.i("RetroTV","Saved "+(ps1 ? "PS1 memory card" : "NES save")+" bytes="+data.length);}catch(Exception e){runOnUiThread(() -> Toast.makeText(this,I18n.t(e.getMessage()),Toast.LENGTH_LONG).show());}}
  /**
   * When called from the worker itself, for example through surfaceDestroyed on that thread, the
   * join is skipped. Otherwise it waits up to 1.5 s and throws if the thread is still alive, so
   * the core is never unloaded under a running step. Clearing keys and axes prevents a button held
   * at pause from staying pressed on resume.
   */
  void stop(){running=false;if(worker!=null&&worker!=Thread.currentThread()){worker.interrupt();try{worker.join(1500);}catch(InterruptedException e){Thread.currentThread().interrupt();}if(worker.isAlive())throw new IllegalStateException(I18n.t("Emulatoren kunne ikke standses sikkert"));worker=null;}axes=0;keys=0;}
  @Override protected void onPause(){reportSession.record(BetaReport.Event.STOPPED);stop();super.onPause();}
  /**
   * Resumes only if a game was playing when paused, and resumeGame still waits for a valid
   * surface.
   */
  @Override protected void onResume(){super.onResume();reportSession.record(BetaReport.Event.READY);if(playing)resumeGame();}
  @Override protected void onDestroy(){stop();unload();library.close();backup.close();super.onDestroy();}
  /**
   * Back does nothing while a backup is busy. During play, the pause dialog clears playing, so
   * onResume and surfaceCreated leave the game paused; cancelling the dialog resumes the game the
   * same way Continue does.
   */
  @Override public void onBackPressed(){if(backup.busy)return;if(atLibrary){library.cancel();home();return;}if(diagnostic){diagnostic=false;status.setText(controllers());return;}if(playing){stop();playing=false;new AlertDialog.Builder(this).setTitle("Pause · "+title).setMessage(I18n.t("NES-gemninger og PS1-memory card gemmes lokalt ved pause og løbende. Brug spillets egen gemmefunktion. Save states og disc-skift kommer senere.")).setPositiveButton(I18n.t("Fortsæt"),(d,i)->{playing=true;resumeGame();}).setNeutralButton(I18n.t("Forside"),(d,i)->home()).setOnCancelListener(d->{playing=true;resumeGame();}).show();}else super.onBackPressed();}

  /**
   * Returns the bit index a key sets in keys, or -1 for keys that are not handled. For PS1, face
   * and shoulder buttons use their own indices, while Select, Start and the D-pad fall through to
   * the shared table. Directions use bits 4 to 7 and L2/R2 bits 12 and 13, matching the 16 to 128
   * and 4096/8192 values that onGenericMotionEvent puts in axes.
   */
  int bit(int key){ if(ps1) switch(key){case KeyEvent.KEYCODE_BUTTON_A:return 0;case KeyEvent.KEYCODE_BUTTON_B:return 8;case KeyEvent.KEYCODE_BUTTON_X:return 1;case KeyEvent.KEYCODE_BUTTON_Y:return 9;case KeyEvent.KEYCODE_BUTTON_L1:return 10;case KeyEvent.KEYCODE_BUTTON_R1:return 11;case KeyEvent.KEYCODE_BUTTON_L2:return 12;case KeyEvent.KEYCODE_BUTTON_R2:return 13;} switch(key){case KeyEvent.KEYCODE_BUTTON_B:case KeyEvent.KEYCODE_BUTTON_X:return 0;case KeyEvent.KEYCODE_BUTTON_SELECT:return 2;case KeyEvent.KEYCODE_BUTTON_START:return 3;case KeyEvent.KEYCODE_DPAD_UP:return 4;case KeyEvent.KEYCODE_DPAD_DOWN:return 5;case KeyEvent.KEYCODE_DPAD_LEFT:return 6;case KeyEvent.KEYCODE_DPAD_RIGHT:return 7;case KeyEvent.KEYCODE_BUTTON_A:return 8;} return -1; }
  /**
   * In diagnostic mode every key except Back is shown and consumed, so Back still reaches
   * onBackPressed. Game keys are consumed only while the worker runs, and unmapped keys pass on to
   * the system.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event){if(diagnostic&&event.getKeyCode()!=KeyEvent.KEYCODE_BACK){status.setText(I18n.t("Enhed: ")+event.getDeviceId()+"\n"+KeyEvent.keyCodeToString(event.getKeyCode())+" · "+I18n.t(event.getAction()==KeyEvent.ACTION_DOWN ? "trykket" : "sluppet"));return true;}if(playing&&running){int value=bit(event.getKeyCode());if(value>=0){if(event.getAction()==KeyEvent.ACTION_DOWN)keys|=1<<value;else if(event.getAction()==KeyEvent.ACTION_UP)keys&=~(1<<value);return true;}}return super.dispatchKeyEvent(event);}
  /**
   * axes is rebuilt from scratch on every joystick event, so releasing the stick clears its bits.
   * Stick and hat share a 0.3 threshold, and the PS1 triggers also accept BRAKE or GAS above 0.4.
   * For example, x = -0.5 with hatY = 1 gives 64 | 32 = 96.
   */
  @Override public boolean onGenericMotionEvent(MotionEvent event){if((event.getSource()&InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK){float x=event.getAxisValue(MotionEvent.AXIS_X),y=event.getAxisValue(MotionEvent.AXIS_Y),hatX=event.getAxisValue(MotionEvent.AXIS_HAT_X),hatY=event.getAxisValue(MotionEvent.AXIS_HAT_Y);if(diagnostic){status.setText(String.format(I18n.t("Stick: %.2f, %.2f · Styrekryds: %.0f, %.0f"),x,y,hatX,hatY));return true;}if(playing){axes=((x<-0.3||hatX<-0.3?64:0)|(x>0.3||hatX>0.3?128:0)|(y<-0.3||hatY<-0.3?16:0)|(y>0.3||hatY>0.3?32:0)|(ps1&&Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),event.getAxisValue(MotionEvent.AXIS_BRAKE))>0.4?4096:0)|(ps1&&Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),event.getAxisValue(MotionEvent.AXIS_GAS))>0.4?8192:0));return true;}}return super.onGenericMotionEvent(event);}
  void error(Exception e){reportSession.record(BetaReport.Event.UNKNOWN_ERROR);new AlertDialog.Builder(this).setTitle(I18n.t("Kunne ikke fortsætte")).setMessage(I18n.t(e.getMessage())).setPositiveButton("OK",null).show();}
  /**
   * step fills the bitmap and audio array for one frame and returns the number of shorts written,
   * which is passed straight to AudioTrack.write. saveRam returns the core's current save memory.
   * restoreRam loads bytes into it.
   */
  static native boolean loadPath(String path,String system,String core); static native int rate(); static native double fps(); static native int geometry(); static native int step(Bitmap bitmap,short[] audio,int input); static native byte[] saveRam(); static native void restoreRam(byte[] data); static native void unload();
}
