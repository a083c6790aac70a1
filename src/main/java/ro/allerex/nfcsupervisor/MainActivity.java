/*
 * Runs a single-screen NFC attendance and supervision terminal. Foreground NFC dispatch turns each
 * scanned tag into an uppercase hex UID, and the stored statusMod (plus supervisorToogle in mode
 * 2) decides whether that UID goes to a supervisor check, a tag-based clock-in/out request or a
 * phone-based one. Replies delivered to interogareCompleta go to procesareRaspunsInregistrare,
 * which matches their prefix, rewrites the preference flags for mode, registration and activation,
 * and drives the animations on the central ring and text. Times are built as a stored offset in
 * seconds plus seconds since boot, and the offset is refreshed from a server reply, a time
 * endpoint or a GPS fix. The flag stare_culoare_cerc works as an idle gate: scans and most buttons
 * do nothing while it is false, and each display sequence sets it back to true when the clock
 * returns.
 */
package ro.allerex.nfcsupervisor;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InterogareCompleta so the InterogareServer built in onCreate has this activity as the
 * receiver of request results.
 */
public class MainActivity extends Activity implements InterogareCompleta {

    /**
     * All view references are bound in declarareparametrii, so none of them may be touched before
     * onCreate has called it.
     */
    ImageView confirmareScanare, cerc, img1, img2, img3, icoanaScanari, bttScanari, icoanaPlanificari, bttPlanificari, bttIN, bttOUT;
    TextView icoanaIN, icoanaOUT, titlu, bttSupervisor, bttPontaj, text_centru, textms, textbuton, bttPauza, durataPauza, numeAngajat, bttSchimbTura;
    LinearLayout parametrii, bttToogle, optiuni, parametriiPauza;
    /**
     * Each handler carries the auto-hide timer of one panel, so removeCallbacksAndMessages(null)
     * on it cancels only that panel's pending hide and leaves work posted through other handlers
     * alone.
     */
    Handler handlerParametriiPauza, handlerOptiuni;
    RotateAnimation rotireCerc;
    AsyncHttpClient client;
    TelephonyManager telephonyManager;
    Animation animFadein, animFadeout;
    /**
     * Hex UID of the last tag scanned; replies handled later (new-tag dialogs, new-location form,
     * start of a pause) read this field, so a second scan before the reply changes which tag they
     * act on.
     */
    String numarformathexUid;
    /**
     * Keys used here: statusMod (0 to 4), supervisorToogle (0 supervisor, 1 attendance),
     * checkINcheckOUT (0 IN, 1 OUT), statusInregistareIMEI, statusActivare, statusBootare and
     * constantaReala, the time offset in seconds.
     */
    SharedPreferences salvareParametrii;
    Typeface fontDiebel;
    /**
     * stare_culoare_cerc is the idle gate checked by scans and buttons; stareAfisareOptiuni is
     * true while the options panel is closed and can be opened; stareAfisarePauza is true while
     * the pause panel is on screen; activareFocus decides whether the next focus gain reloads the
     * screen.
     */
    boolean activareFocus, stare_culoare_cerc, stareAfisareOptiuni, stareAfisarePauza;
    private DatabaseHandler db;
    private View[] mItemViews, viewParametriiPauza;
    InterogareServer interogareServer;
    ShowToast toast;

    /**
     * A single technology list passed to enableForegroundDispatch in asteptareNfcTag, together
     * with the tag, NDEF and tech intent filters.
     */
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(), Ndef.class.getName()
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        interogareServer=new InterogareServer(this,this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // declarareparametrii must come first: the click setup, the animation and
        // vizibilitateButoane all use the views and preferences it creates.
        declarareparametrii();
        metodeClickParametrii();
        animatiecerc();
        vizibilitateButoane();

        // performClick plays a click sound when sound effects are on, and textbuton is clicked
        // from code on several timers, so turning its sound off keeps those automatic clicks
        // silent.
        textbuton.setSoundEffectsEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tick receiver and the foreground NFC dispatch are both set up here and torn down in
        // onPause, so they only work while the activity is in front.
        actualizareOrasiMinutpeTextuldinCentru();
        asteptareNfcTag();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The platform requires foreground dispatch to be turned off in onPause, matching the
        // enable call in asteptareNfcTag during onResume.
        nfcAdapter.disableForegroundDispatch(this);
        // Unregisters the receiver created by the latest onResume; the field is replaced on each
        // resume.
        if (tickReceiver != null) {
            this.unregisterReceiver(tickReceiver);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returning after another activity or an ordinary dialog reloads the screen, because
        // losing focus sets activareFocus to true. A dialog button that clears activareFocus
        // before dismissing makes the next focus gain skip the reload once and only re-arm the
        // flag. Example: the early check-out dialog sets it false, dismiss gives focus back, the
        // else branch sets it true, and no reload happens.
        if (hasFocus) {
            if (activareFocus) {
                // Order matters: the loading state closes the idle gate and hides the panels
                // first, the scan icon is refreshed from the local database, and the phone recheck
                // is sent; the textbuton click 2.6 seconds later sees whatever preferences the
                // recheck reply has written by then.
                loadingDeInceput();
                modificareIcoanaScanari();
                trimitereVerificareImeiSP();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        textbuton.performClick();
                    }
                }, 2600);
            } else {
                activareFocus = true;
            }
        } else {
            activareFocus = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only ACTION_TAG_DISCOVERED is handled; intents arriving with the NDEF or tech actions
        // registered in asteptareNfcTag are ignored here.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            // The identifier bytes from EXTRA_ID become uppercase hex and stay in
            // numarformathexUid for the request and for replies handled later. Routing then
            // follows statusMod: 1 goes to the supervisor check, 2 uses supervisorToogle (0
            // supervisor, 1 tag attendance), 3 tag attendance, 4 phone attendance; 0 or any other
            // value ignores the scan.
            numarformathexUid = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));

            //algoritm pentru alegerea modului resurse

            if ((salvareParametrii.getInt("statusMod", 0)) == 1) { //MOD SUPERVISOR
                actiuneSupervisor();
            } else if ((salvareParametrii.getInt("statusMod", 0)) == 2) { //MOD HYBRID
                if ((salvareParametrii.getInt("supervisorToogle", 0)) == 0) { //MOD SUPERVISOR
                    actiuneSupervisor();
                } else { // MOD PONTAJ
                    actiunePontajAngajatModTrei();
                }
            } else if ((salvareParametrii.getInt("statusMod", 0)) == 3) { //MOD PONTAJ
                actiunePontajAngajatModTrei();
            } else if ((salvareParametrii.getInt("statusMod", 0)) == 4) { //MOD PONTAJ
                actiunePontajTelefonModPatru();
            }
        }
    }

    /**
     * Dispatcher for server replies: the exact replies 0, 1 and 1SP (case-insensitive) report
     * registration state, and otherwise the first two or three characters pick the branch.
     * Multi-field replies separate fields with the literal 1q-2w, and field 0 starts with the
     * prefix. Exact checks run before the prefix checks, and an unmatched reply ends in the
     * generic retry warning.
     */
    private void procesareRaspunsInregistrare(String raspuns) {
        // Reply 0: the phone is not registered, so registration and mode are both reset to 0,
        // which hides every mode-specific button.
        if (raspuns.equalsIgnoreCase("0")) {
            titlu.setText("NFC Supervisor");
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 0);
            editor.putInt("statusMod", 0);
            editor.apply();
            vizibilitateButoane();
        } else if (raspuns.equalsIgnoreCase("1")) {
            titlu.setText("NFC Supervisor");
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 1);
            editor.putInt("statusMod", 0);
            editor.putInt("statusActivare", 1);
            editor.apply();
            vizibilitateButoane();
        } else if (raspuns.equalsIgnoreCase("1SP")) {
            titlu.setText("NFC Supervisor");
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 1);
            editor.putInt("statusMod", 2);
            editor.putInt("statusActivare", 0);
            editor.apply();
            vizibilitateButoane();

        } else if (raspuns.startsWith("M1")) {
            titlu.setText("NFC Supervisor");
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 1);
            editor.putInt("statusMod", 1);
            editor.putInt("supervisorToogle", 0);
            editor.putInt("statusActivare", 1);
            editor.apply();
            vizibilitateButoane();
            // procesareEchoSupervisor takes the server time from field 1, then reloads the local
            // tag list from field 2.
            procesareEchoSupervisor(raspuns);
        } else if (raspuns.startsWith("M2S")) {
            titlu.setText("NFC Supervisor");
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 1);
            editor.putInt("statusMod", 2);
            editor.putInt("supervisorToogle", 0);
            editor.putInt("statusActivare", 1);
            editor.apply();
            culoareToogle();
            vizibilitateButoane();
            memorareTimpServer(raspuns);
            procesareEchoSupervisor(raspuns);
        } else if (raspuns.startsWith("M2P")) {
            titlu.setText("NFC Supervisor");
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 1);
            editor.putInt("statusMod", 2);
            editor.putInt("supervisorToogle", 1);
            editor.putInt("statusActivare", 1);
            editor.apply();
            vizibilitateButoane();
        } else if (raspuns.startsWith("M3")) {
            titlu.setText("NFC Supervisor");
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 1);
            editor.putInt("statusMod", 3);
            editor.putInt("statusActivare", 1);
            editor.apply();
            vizibilitateButoane();
            // M3 and M4 refresh the time offset from field 1; M4 skips the fixed title and shows
            // field 2 as the title through procesareRaspunsMod4.
            memorareTimpServer(raspuns);
        } else if (raspuns.startsWith("M4")) {
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("statusInregistareIMEI", 1);
            editor.putInt("statusMod", 4);
            editor.putInt("statusActivare", 1);
            editor.apply();
            vizibilitateButoane();
            memorareTimpServer(raspuns);
            procesareRaspunsMod4(raspuns);
        } else if (raspuns.startsWith("N3")) {

            // N3: the scanned tag is unknown in tag-attendance mode; OK opens FormularModTrei with
            // the hex UID as uidtag. activareFocus is not cleared here, so closing this dialog
            // reloads the screen on the next focus gain.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setTitle("Tag nou!");
            dialogBuilder.setMessage("Acest tag NFC nu exista in sistem. Doriti sa-l inregistrati?");
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent mintent = new Intent(MainActivity.this, FormularModTrei.class);
                    mintent.putExtra("uidtag", numarformathexUid);
                    startActivity(mintent);
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton("ANULARE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog b = dialogBuilder.create();
            b.show();

        } else if (raspuns.startsWith("A3")) {
            // Rejection branches share one pattern: afisareXPeMijloc shows the warning icon after
            // 2 seconds, the toast is posted for the same 2-second mark, and the clock and ring
            // come back 2.5 seconds later.
            afisareXPeMijloc();
            afiseazaToastInformare("Acest tag NFC nu este activat de catre Supervisor!");
        } else if (raspuns.startsWith("P1")) {
            afiseazaToastInformare("Inceput pauza!");
        } else if (raspuns.startsWith("P2")) {
            afiseazaToastInformare("Sfarsit pauza!");
        } else if (raspuns.startsWith("P3")) {
            afisareXPeMijloc();
            afiseazaToastInformare("Nu va incadrati intr-un program de lucru!");
        } else if (raspuns.startsWith("I5")) {
            afisareXPeMijloc();
            afiseazaToastInformare("Nu va incadrati in programul de SOSIRE!");
        } else if (raspuns.startsWith("I2")) { //permitere pauza
            // I2 means a pause may start: field 1 is sent back with the pause request and field 2
            // is the employee name shown on the panel.
            final String[] descompunereRaspunsPauza = raspuns.split("1q-2w");
            afiseazaParametriiStartPauza(descompunereRaspunsPauza[2]);
            // The click listener is replaced on each I2 or I4 reply, so the button acts on the
            // fields of the latest reply; this START listener sends action flag 0, the STOP
            // listener for I4 sends 1.
            bttPauza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Current time in seconds is the stored offset plus whole seconds since boot;
                    // e.g. offset 1,699,999,500 and elapsedRealtime 560,400 ms give 1,699,999,500
                    // + 560 = 1,700,000,060.
                    int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));   //timp current in secunde
                    interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), numarformathexUid, String.valueOf(timp), descompunereRaspunsPauza[1], "0", "https://www.timekeeping.example/pontaj/android/procesare_pauza.php", "procesarePauza");
                    // The click hides the panel at once and cancels its 10-second auto-hide, so
                    // that timer cannot fade the panel a second time; the idle gate is reopened
                    // immediately.
                    stare_culoare_cerc=true;
                    stareAfisarePauza=false;
                    optiuni.setAlpha(0);
                    parametriiPauza.startAnimation(animFadeout);
                    bttPauza.setClickable(false);
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                    handlerParametriiPauza.removeCallbacksAndMessages(null);
                }
            });
        } else if (raspuns.startsWith("I3")) {
            afisareXPeMijloc();
            // substring(2,7) takes the five characters after the two-letter prefix, e.g. a reply
            // starting I312:30 shows 12:30.
            afiseazaToastInformare("Esti deja pontat de SOSIRE! \n\nPauza se poate efectua dupa ora "+raspuns.substring(2,7));
        } else if (raspuns.startsWith("I4")) { //permitere pauza
            // I4 means a pause is running: field 1 is the name, the first five characters of field
            // 3 are the shown pause duration, field 2 is sent back, and field 4 is the tag UID
            // sent instead of numarformathexUid.
            final String[] descompunereRaspunsDurataPauza = raspuns.split("1q-2w");
            afiseazaParametriiStopPauza(descompunereRaspunsDurataPauza[1],descompunereRaspunsDurataPauza[3].substring(0,5));
            bttPauza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));   //timp current in secunde
                    interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), descompunereRaspunsDurataPauza[4], String.valueOf(timp), descompunereRaspunsDurataPauza[2], "1", "https://www.timekeeping.example/pontaj/android/procesare_pauza.php", "procesarePauza");
                    stare_culoare_cerc=true;
                    stareAfisarePauza=false;
                    optiuni.setAlpha(0);
                    parametriiPauza.startAnimation(animFadeout);
                    bttPauza.setClickable(false);
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                    handlerParametriiPauza.removeCallbacksAndMessages(null);
                }
            });
        } else if (raspuns.startsWith("I6")) {
            afisareXPeMijloc();
            afiseazaToastInformare("Exista deja pontaj de PLECARE. Nu se mai poate efectua pontaj de SOSIRE pe acest program!");
        } else if (raspuns.startsWith("I7")) {
            afisareXPeMijloc();
            afiseazaToastInformare("Esti deja pontat de SOSIRE!");
        } else if (raspuns.startsWith("I1")) { //INTRARE PERMISA
            // I1 and O4 are accepted clock-in and clock-out: everything after the prefix,
            // uppercased, is shown as the employee name.
            afisareNumeAngajatPeMijloc(raspuns.substring(2).toUpperCase());

        } else if (raspuns.startsWith("O1")) {
            afisareXPeMijloc();
            afiseazaToastInformare("Nu va incadrati in programul de PLECARE!");
        } else if (raspuns.startsWith("O2")) { //Check OUT mai devreme

            // O2 offers an early clock-out: characters 2 to 6 of the reply carry the scheduled end
            // time, and the dialog closes itself after 10 seconds if untouched.
            final Handler handlerAlertDialog = new Handler();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                dialogBuilder.setMessage("Programul de lucru se termina la ora "+raspuns.substring(2,7)+".\nDoriti sa va pontati mai devreme de plecare?");
                dialogBuilder.setPositiveButton("OUT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Confirming resends the same scan with flag 1, where the first attempt
                        // sent 0: mode 2 with supervisorToogle 1 and mode 3 go to the mode-three
                        // endpoint, mode 4 to its own, and any other mode sends nothing.
                        int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));   //timp current in secunde
                        if ((salvareParametrii.getInt("statusMod", 0)) == 2 && ( (salvareParametrii.getInt("supervisorToogle", 0) ) == 1)){ //MOD PONTAJ
                            interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), numarformathexUid, String.valueOf(timp), String.valueOf((salvareParametrii.getInt("checkINcheckOUT", 0))), "1", "https://www.timekeeping.example/pontaj/android/sc_tag_mod_trei.php", "scanariPontaj");
                        }else if ((salvareParametrii.getInt("statusMod", 0)) == 3){ //MOD PONTAJ
                            interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), numarformathexUid, String.valueOf(timp), String.valueOf((salvareParametrii.getInt("checkINcheckOUT", 0))), "1", "https://www.timekeeping.example/pontaj/android/sc_tag_mod_trei.php", "scanariPontaj");
                        }
                        else if((salvareParametrii.getInt("statusMod", 0)) == 4){ //MOD PATRU
                            interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), numarformathexUid, String.valueOf(timp), String.valueOf((salvareParametrii.getInt("checkINcheckOUT", 0))), "1", "https://www.timekeeping.example/pontaj/android/sc_tag_mod_patru.php", "scanariPontaj");
                        }
                        // activareFocus is cleared before dismissing so the focus gained back from
                        // the dialog does not reload the whole screen; removing the handler
                        // callbacks stops the 10-second auto-close from firing later.
                        activareFocus=false;
                        dialog.dismiss();
                        handlerAlertDialog.removeCallbacksAndMessages(null);
                    }
                });
                dialogBuilder.setNegativeButton("ANULARE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling reopens the idle gate and restores the ring: attendance modes
                        // (3, 4, or 2 with supervisorToogle 1) redraw it from checkINcheckOUT,
                        // others turn it green.
                        activareFocus=false;
                        stare_culoare_cerc=true;
                        if ((salvareParametrii.getInt("statusMod", 0)) == 3 || (salvareParametrii.getInt("statusMod", 0)) == 4 || ((salvareParametrii.getInt("statusMod", 0)) == 2 && ( (salvareParametrii.getInt("supervisorToogle", 0) ) == 1))) { //Algoritm culoare cerc
                            setareCuloareButoaneJos();
                        } else {
                            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                        }
                        dialog.dismiss();
                        handlerAlertDialog.removeCallbacksAndMessages(null);
                    }
                });

            AlertDialog b = dialogBuilder.create();
            b.show();

            // The auto-close does the same restore as cancelling, guarded by isShowing so it does
            // nothing once the dialog has already been closed.
            handlerAlertDialog.postDelayed(new Runnable() {
                public void run() {
                    if(b.isShowing()){
                        activareFocus=false;
                        stare_culoare_cerc=true;
                        if ((salvareParametrii.getInt("statusMod", 0)) == 3 || (salvareParametrii.getInt("statusMod", 0)) == 4 || ((salvareParametrii.getInt("statusMod", 0)) == 2 && ( (salvareParametrii.getInt("supervisorToogle", 0) ) == 1))) { //Algoritm culoare cerc
                            setareCuloareButoaneJos();
                        } else {
                            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                        }
                        b.dismiss();
                    }
                }
            }, 10000);

        } else if (raspuns.startsWith("O3")) {
            afisareXPeMijloc();
            afiseazaToastInformare("Esti deja pontat de PLECARE!");
        } else if (raspuns.startsWith("O4")) { //IESIRE PERMISA
            afisareNumeAngajatPeMijloc(raspuns.substring(2).toUpperCase());
        }
        else if (raspuns.startsWith("N4")) {

            // N4: same new-tag prompt as N3, but OK opens FormularModPatru with the hex UID as
            // uidtag.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setTitle("Tag nou!");
            dialogBuilder.setMessage("Acest tag NFC nu exista in sistem. Doriti sa-l inregistrati?");
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent mintent = new Intent(MainActivity.this, FormularModPatru.class);
                    mintent.putExtra("uidtag", numarformathexUid);
                    startActivity(mintent);
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton("ANULARE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog b = dialogBuilder.create();
            b.show();
        }

        else if (raspuns.equalsIgnoreCase("C")) {
            // C is matched exactly, unlike the prefix checks, so a longer reply starting with C
            // falls through to the generic warning.
            afisareXPeMijloc();
            afiseazaToastInformare("Esti in CONCEDIU! Nu te poti ponta!");
        } else if (raspuns.startsWith("S1")) {

            // S1 opens FormularLocatieNoua for the scanned tag; S2 only shows a toast.
            Intent mintent = new Intent(MainActivity.this, FormularLocatieNoua.class);
            mintent.putExtra("uidtag", numarformathexUid);
            startActivity(mintent);

        } else if (raspuns.startsWith("S2")) {
            afiseazaToastInformare("Program schimbat cu succes!");
        }
        else {
            // Any unrecognised reply, including an empty string, shows the warning icon and a
            // retry toast.
            afisareXPeMijloc();
            afiseazaToastInformare("Va rugam sa reincercati!!");
        }
    }

    /**
     * Binds every view and creates the helpers; until it runs all these fields are null.
     * activareFocus starts true so the first focus gain performs the full startup load.
     */
    private void declarareparametrii() {
        db = new DatabaseHandler(this);
        client = new AsyncHttpClient();
        cerc = (ImageView) findViewById(R.id.cerc);
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        img3 = (ImageView) findViewById(R.id.img3);
        icoanaScanari = (ImageView) findViewById(R.id.icoanaScanari);
        bttScanari = (ImageView) findViewById(R.id.bttScanari);
        icoanaPlanificari = (ImageView) findViewById(R.id.icoanaPlanificari);
        bttPlanificari = (ImageView) findViewById(R.id.bttPlanificari);
        bttIN = (ImageView) findViewById(R.id.bttIN);
        bttOUT = (ImageView) findViewById(R.id.bttOUT);
        icoanaIN = (TextView) findViewById(R.id.textIN);
        icoanaOUT = (TextView) findViewById(R.id.textOUT);
        confirmareScanare = (ImageView) findViewById(R.id.confirmare_scanare);
        fontDiebel = Typeface.createFromAsset(getAssets(), "fonts/diebel.ttf");
        titlu = (TextView) findViewById(R.id.titlu);
        titlu.setTypeface(fontDiebel);
        activareFocus = true;
        bttPontaj = (TextView) findViewById(R.id.bttPontaj);
        bttSupervisor = (TextView) findViewById(R.id.bttSupervisor);
        text_centru = (TextView) findViewById(R.id.text_centru);
        text_centru.setTypeface(fontDiebel);
        textms = (TextView) findViewById(R.id.textms);
        textbuton = (TextView) findViewById(R.id.textbuton);
        parametriiPauza = (LinearLayout) findViewById(R.id.parametriiPauza);
        bttPauza = (TextView) findViewById(R.id.bttPauza);
        durataPauza = (TextView) findViewById(R.id.durataPauza);
        numeAngajat = (TextView) findViewById(R.id.numeAngajat);
        parametrii = (LinearLayout) findViewById(R.id.parametrii);
        handlerParametriiPauza = new Handler();
        bttToogle = (LinearLayout) findViewById(R.id.bttToogle);
        optiuni = (LinearLayout) findViewById(R.id.optiuni);
        bttSchimbTura =  (TextView) findViewById(R.id.schimbTura);
        handlerOptiuni = new Handler();
        // The three troubleshooting rows, in the order NFC adapter, phone registration,
        // activation; metodeClickParametrii attaches their handlers and verificareBootCompleted
        // marks the same three checks in img1, img2 and img3.
        mItemViews = new View[]{
                findViewById(R.id.lay1), // row 1
                findViewById(R.id.lay2), // row 2
                findViewById(R.id.lay3), // row 3
        };
        // Opened through the application context in MODE_PRIVATE under the name SalvariParametrii;
        // every flag this activity reads or writes lives here.
        salvareParametrii = getApplicationContext().getSharedPreferences("SalvariParametrii", MODE_PRIVATE);
        toast=new ShowToast();
        animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
    }

    /**
     * Row 0 opens the system NFC settings only when the adapter is off; row 1 starts registration
     * only while statusInregistareIMEI is 0; row 2 only informs.
     */
    private void metodeClickParametrii() {
        mItemViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CheckEnabledStatus.isAdapterEnabled(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                } else {
                    toast.showToast(getApplicationContext(),"Modul NFC activat!");
                }
            }
        });

        mItemViews[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((salvareParametrii.getInt("statusInregistareIMEI", 0)) == 0) {
                    apasareButonInregistrare();
                } else {
                    toast.showToast(getApplicationContext(),"Acest telefon este inregistrat!");
                }
            }
        });

        mItemViews[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unregistered with no mode asks for registration first; registered with mode 0
                // means no mode has been assigned yet; any other combination reports the phone as
                // active.
                if (((salvareParametrii.getInt("statusInregistareIMEI", 0)) == 0) && (salvareParametrii.getInt("statusMod", 0) == 0)) {
                    toast.showToast(getApplicationContext(),"Pentru activare, inregistrati telefonul!");
                } else if ((salvareParametrii.getInt("statusInregistareIMEI", 0) != 0) && (salvareParametrii.getInt("statusMod", 0) == 0)) {
                    toast.showToast(getApplicationContext(),"Pentru activare contactati contact@timekeeping.example\nDaca telefonul este activat de catre un admin, inchideti si reporniti aplicatia!");
                } else {
                    toast.showToast(getApplicationContext(),"Acest telefon este activat!");
                }
            }
        });
    }

    /**
     * Loading spinner: a full turn around the view centre every 2 seconds at constant speed,
     * repeating until verificareBootCompleted calls cerc.clearAnimation().
     */
    private void animatiecerc() {
        rotireCerc = new RotateAnimation(
                0,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        rotireCerc.setDuration(2000);
        rotireCerc.setInterpolator(new LinearInterpolator());
        rotireCerc.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Shows the bottom buttons for statusMod: 0 hides everything, 1 shows scans and planning, 3
     * and 4 show IN and OUT, and 2 shows the mode toggle and leaves the button set to
     * culoareToogle; other values leave the views unchanged.
     */
    private void vizibilitateButoane() {
        if ((salvareParametrii.getInt("statusMod", 0)) == 0) {
            bttScanari.setVisibility(View.GONE);
            icoanaScanari.setVisibility(View.GONE);
            bttPlanificari.setVisibility(View.GONE);
            icoanaPlanificari.setVisibility(View.GONE);
            bttIN.setVisibility(View.GONE);
            bttOUT.setVisibility(View.GONE);
            icoanaIN.setVisibility(View.GONE);
            icoanaOUT.setVisibility(View.GONE);
            bttToogle.setVisibility(View.GONE);
        } else if ((salvareParametrii.getInt("statusMod", 0)) == 1) {
            bttScanari.setVisibility(View.VISIBLE);
            icoanaScanari.setVisibility(View.VISIBLE);
            bttPlanificari.setVisibility(View.VISIBLE);
            icoanaPlanificari.setVisibility(View.VISIBLE);
            bttIN.setVisibility(View.GONE);
            bttOUT.setVisibility(View.GONE);
            icoanaIN.setVisibility(View.GONE);
            icoanaOUT.setVisibility(View.GONE);
            bttToogle.setVisibility(View.GONE);

        } else if ((salvareParametrii.getInt("statusMod", 0)) == 2) {
            bttToogle.setVisibility(View.VISIBLE);
            culoareToogle();

        } else if ((salvareParametrii.getInt("statusMod", 0)) == 3) {
            bttScanari.setVisibility(View.GONE);
            icoanaScanari.setVisibility(View.GONE);
            bttPlanificari.setVisibility(View.GONE);
            icoanaPlanificari.setVisibility(View.GONE);
            bttIN.setVisibility(View.VISIBLE);
            bttOUT.setVisibility(View.VISIBLE);
            icoanaIN.setVisibility(View.VISIBLE);
            icoanaOUT.setVisibility(View.VISIBLE);
            bttToogle.setVisibility(View.GONE);

        } else if ((salvareParametrii.getInt("statusMod", 0)) == 4) {
            bttScanari.setVisibility(View.GONE);
            icoanaScanari.setVisibility(View.GONE);
            bttPlanificari.setVisibility(View.GONE);
            icoanaPlanificari.setVisibility(View.GONE);
            bttIN.setVisibility(View.VISIBLE);
            bttOUT.setVisibility(View.VISIBLE);
            icoanaIN.setVisibility(View.VISIBLE);
            icoanaOUT.setVisibility(View.VISIBLE);
            bttToogle.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the screen back into its startup state: spinning loading ring, idle gate closed, IN/OUT
     * labels dimmed, all panels invisible with their pending auto-hide timers cancelled, and the
     * troubleshooting rows hidden until the parameter check decides whether to show them.
     */
    private void loadingDeInceput() {
        text_centru.setText("VERIFICARE\nPARAMETRII");
        text_centru.setTextSize(20);
        cerc.setImageDrawable(getDrawable(R.drawable.ic_loading));
        cerc.startAnimation(rotireCerc);
        stare_culoare_cerc = false;
        confirmareScanare.setAlpha(0);
        icoanaIN.setTextColor(ContextCompat.getColor(this, R.color.black_overlay));
        icoanaOUT.setTextColor(ContextCompat.getColor(this, R.color.black_overlay));
        parametrii.setAlpha(0);
        optiuni.setAlpha(0);
        handlerOptiuni.removeCallbacksAndMessages(null);
        // true means the options panel is closed and may be opened by afisareOptiuni.
        stareAfisareOptiuni = true;
        parametriiPauza.setAlpha(0);
        handlerParametriiPauza.removeCallbacksAndMessages(null);
        for (int i = 0; i < mItemViews.length; i++) {
            mItemViews[i].setVisibility(View.GONE);
        }
    }

    /**
     * Shows the pause panel in START state for 10 seconds with the idle gate closed; if nobody
     * clicks, the posted runnable hides it, reopens the gate and turns the ring green. The pause
     * button's listener is set by the caller.
     */
    private void afiseazaParametriiStartPauza(String numeleAngajatului){
        stare_culoare_cerc=false;
        stareAfisarePauza=true;
        numeAngajat.setText(numeleAngajatului);
        bttPauza.setText("START PAUZA");
        bttPauza.setTextColor(ContextCompat.getColor(this, R.color.verde));
        durataPauza.setText("00:00");
        optiuni.setAlpha(0);
        parametriiPauza.setAlpha(1);
        parametriiPauza.startAnimation(animFadein);
        bttPauza.setClickable(true);

        handlerParametriiPauza.postDelayed(new Runnable() {
            @Override
            public void run() {
                stare_culoare_cerc=true;
                stareAfisarePauza=false;
                bttPauza.setClickable(false);
                optiuni.setAlpha(0);
                parametriiPauza.startAnimation(animFadeout);
                cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
            }
        }, 10000);
    }

    /**
     * STOP variant of the pause panel: same 10-second lifetime, but a red label and the running
     * pause duration instead of 00:00.
     */
    private void afiseazaParametriiStopPauza(String numeleAngajatului, String pauza){
        stare_culoare_cerc=false;
        stareAfisarePauza=true;
        numeAngajat.setText(numeleAngajatului);
        bttPauza.setText("STOP PAUZA");
        bttPauza.setTextColor(ContextCompat.getColor(this, R.color.rosu));
        durataPauza.setText(pauza);
        optiuni.setAlpha(0);
        parametriiPauza.setAlpha(1);
        parametriiPauza.startAnimation(animFadein);
        bttPauza.setClickable(true);

        handlerParametriiPauza.postDelayed(new Runnable() {
            @Override
            public void run() {
                stare_culoare_cerc=true;
                stareAfisarePauza=false;
                bttPauza.setClickable(false);
                optiuni.setAlpha(0);
                parametriiPauza.startAnimation(animFadeout);
                cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
            }
        }, 10000);
    }

    /**
     * Uses the info variant of the scans icon when any of the three database counts is above zero,
     * otherwise the plain icon.
     */
    private void modificareIcoanaScanari() {
        if ((db.countRowsAvailable() > 0) || db.countRowsAvailableDoi() > 0 || db.countRowsAvailableTrei() > 0) {
            icoanaScanari.setImageDrawable(getDrawable(R.drawable.ic_scanari_info));
        } else {
            icoanaScanari.setImageDrawable(getDrawable(R.drawable.ic_scanari));
        }
    }

    /**
     * Asks the server to recheck this phone only when online, when statusBootare is 0 (the value
     * written once the offset is set) and more than 150 seconds have passed since boot. The
     * literal nimic fills the tag and time arguments and the current supervisorToogle goes as the
     * fourth; the reply can change mode and activation.
     */
    private void trimitereVerificareImeiSP() {
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext()) && (salvareParametrii.getInt("statusBootare", 0) == 0) && (TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()) > 150)) {
            interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), "nimic" , "nimic", String.valueOf(salvareParametrii.getInt("supervisorToogle", 0)), "0","https://www.timekeeping.example/android/verif_inreg_telefon.php","verificareImei");
        }
    }

    /**
     * For mode 2: highlights the active half of the toggle and shows the matching buttons; in the
     * attendance half it also recolours the IN/OUT labels and ring, which setareCuloareButoaneJos
     * skips while the idle gate is closed.
     */
    private void culoareToogle() { //ALGORITM PENTRU CULOARE MOD TOOGLE SUPERVISOR - PONTAJ
        if ((salvareParametrii.getInt("supervisorToogle", 0)) == 0) { //MOD SUPERVISOR
            bttSupervisor.setBackground(getDrawable(R.drawable.fundalbtntoggle));
            bttSupervisor.setTextColor(ContextCompat.getColor(this, R.color.fundal_inchis));
            bttPontaj.setBackgroundColor(Color.TRANSPARENT);
            bttPontaj.setTextColor(ContextCompat.getColor(this, R.color.gri));
            bttScanari.setVisibility(LinearLayout.VISIBLE);
            icoanaScanari.setVisibility(View.VISIBLE);
            bttPlanificari.setVisibility(View.VISIBLE);
            icoanaPlanificari.setVisibility(View.VISIBLE);
            bttIN.setVisibility(LinearLayout.GONE);
            bttOUT.setVisibility(LinearLayout.GONE);
            icoanaIN.setVisibility(View.GONE);
            icoanaOUT.setVisibility(View.GONE);
        } else {
            bttSupervisor.setBackgroundColor(Color.TRANSPARENT);
            bttSupervisor.setTextColor(ContextCompat.getColor(this, R.color.gri));
            bttPontaj.setBackground(getDrawable(R.drawable.fundalbtntoggle));
            bttPontaj.setTextColor(ContextCompat.getColor(this, R.color.fundal_inchis));
            bttScanari.setVisibility(LinearLayout.GONE);
            icoanaScanari.setVisibility(View.GONE);
            bttPlanificari.setVisibility(View.GONE);
            icoanaPlanificari.setVisibility(View.GONE);
            bttIN.setVisibility(LinearLayout.VISIBLE);
            bttOUT.setVisibility(LinearLayout.VISIBLE);
            icoanaIN.setVisibility(View.VISIBLE);
            icoanaOUT.setVisibility(View.VISIBLE);
            setareCuloareButoaneJos();
        }
    }

    /**
     * The 2-second delay makes the toast appear together with the warning or name animation, which
     * also starts after 2 seconds.
     */
    private void afiseazaToastInformare(final String textToast) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                toast.showToast(getApplicationContext(), textToast);
            }
        }, 2000);
    }

    private void afisareXPeMijloc() {
        // A zero-length alpha animation with a 2-second start delay acts as a timer: its end
        // callback runs 2 seconds later, hiding the text and fading in the warning icon.
        text_centru.animate().alpha(0).setDuration(0).setStartDelay(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                confirmareScanare.setImageDrawable(getDrawable(R.drawable.ic_warning));
                confirmareScanare.setAlpha(1);
                confirmareScanare.startAnimation(animFadein);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        confirmareScanare.setAlpha(0);
                        // The icon is reset to the done image, then the clock, its font size and
                        // the ring come back and the idle gate reopens, 4.5 seconds after the call
                        // in total.
                        confirmareScanare.setImageDrawable(getDrawable(R.drawable.ic_done));
                        text_centru.setAlpha(1);
                        text_centru.setTextSize(40);
                        afiseazaOra();
                        text_centru.startAnimation(animFadein);
                        stare_culoare_cerc=true;
                        // Ring colour rule used throughout: attendance modes (3, 4, or 2 with
                        // supervisorToogle 1) follow checkINcheckOUT through
                        // setareCuloareButoaneJos, all others show plain green. The gate is set
                        // true just before because that method does nothing while it is false.
                        if ((salvareParametrii.getInt("statusMod", 0)) == 3 || (salvareParametrii.getInt("statusMod", 0)) == 4 || ((salvareParametrii.getInt("statusMod", 0)) == 2 && ( (salvareParametrii.getInt("supervisorToogle", 0) ) == 1))) { //Algoritm culoare cerc
                            setareCuloareButoaneJos();
                        } else {
                            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                        }
                    }
                }, 2500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Success counterpart of afisareXPeMijloc, called for offline supervisor scans: the done icon
     * instead of the warning, with the same 2 s plus 2.5 s timing.
     */
    private void afisareVazutPeMijloc() {
        text_centru.animate().alpha(0).setDuration(0).setStartDelay(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                confirmareScanare.setAlpha(1);
                confirmareScanare.setImageDrawable(getDrawable(R.drawable.ic_done));
                confirmareScanare.startAnimation(animFadein);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        confirmareScanare.setAlpha(0);
                        text_centru.setAlpha(1);
                        text_centru.setTextSize(40);
                        afiseazaOra();
                        text_centru.startAnimation(animFadein);
                        stare_culoare_cerc=true;
                        if ((salvareParametrii.getInt("statusMod", 0)) == 3 || (salvareParametrii.getInt("statusMod", 0)) == 4 || ((salvareParametrii.getInt("statusMod", 0)) == 2 && ( (salvareParametrii.getInt("supervisorToogle", 0) ) == 1))) { //Algoritm culoare cerc
                            setareCuloareButoaneJos();
                        } else {
                            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                        }
                    }
                }, 2500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Shows a greeting chosen by checkINcheckOUT (0 gives Salut, otherwise La revedere) above the
     * employee name for 2.5 seconds, then restores the clock.
     */
    private void afisareNumeAngajatPeMijloc(final String numeangajat) {
        text_centru.animate().alpha(0).setDuration(0).setStartDelay(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if ((salvareParametrii.getInt("checkINcheckOUT", 0)) == 0) {
                    textms.setText("Salut");
                } else {
                    textms.setText("La revedere");
                }
                textms.setAlpha(1);
                textms.startAnimation(animFadein);

                text_centru.setAlpha(1);
                text_centru.setTextSize(30);
                // The name uses bold italic sans-serif; afiseazaOra sets fontDiebel back, so the
                // clock does not keep this typeface.
                text_centru.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC); //grosime font
                text_centru.setText(numeangajat);
                text_centru.startAnimation(animFadein);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        textms.setAlpha(0);
                        text_centru.setAlpha(1);
                        text_centru.setTextSize(40);
                        afiseazaOra();
                        text_centru.startAnimation(animFadein);
                        stare_culoare_cerc=true;
                        if ((salvareParametrii.getInt("statusMod", 0)) == 3 || (salvareParametrii.getInt("statusMod", 0)) == 4 || ((salvareParametrii.getInt("statusMod", 0)) == 2 && ( (salvareParametrii.getInt("supervisorToogle", 0) ) == 1))) { //Algoritm culoare cerc
                            setareCuloareButoaneJos();
                        } else {
                            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                        }
                    }
                }, 2500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Draws the IN/OUT labels and ring from checkINcheckOUT: 0 gives green IN and a green ring, 1
     * gives red OUT and a red ring. Does nothing while the idle gate is closed, so callers set
     * stare_culoare_cerc true first.
     */
    private void setareCuloareButoaneJos() {
        if (stare_culoare_cerc) {
            if ((salvareParametrii.getInt("checkINcheckOUT", 0)) == 0) {
                icoanaIN.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.verde));
                icoanaOUT.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.fundal_inchis));
                cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
            } else {
                icoanaIN.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.fundal_inchis));
                icoanaOUT.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.rosu));
                cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_red));
            }
        }
    }

    private void asteptareNfcTag() {
        // FLAG_ACTIVITY_SINGLE_TOP makes the dispatched tag intent reach onNewIntent of this
        // running instance instead of starting a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Foreground dispatch gives this activity priority for tag intents while it is in front;
        // onPause turns it off again.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{filter}, this.techList);
    }

    /**
     * Replaced with a fresh receiver on every onResume and unregistered in onPause.
     */
    private static BroadcastReceiver tickReceiver;

    /**
     * ACTION_TIME_TICK arrives once a minute; the clock is redrawn only when the third character
     * of the centre text is a colon, true for HH:mm such as 09:41 and false for status texts like
     * VERIFICARE, so those stay on screen.
     */
    private void actualizareOrasiMinutpeTextuldinCentru() {
        tickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    if (text_centru.getText().toString().substring(2, 3).equalsIgnoreCase(":")) {
                        afiseazaOra();
                    }
                }
            }
        };
        registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void afiseazaOra() {
        // The stored offset plus seconds since boot, turned back into milliseconds for formatting.
        // HH:mm is rendered in the phone's default time zone.
        int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));
        // Two hour digits then a colon at index 2, the shape the tick receiver checks before
        // redrawing.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String display = sdf.format(TimeUnit.SECONDS.toMillis(timp));
        text_centru.setTypeface(fontDiebel);
        text_centru.setText(display);
    }

    /**
     * Shown by verificareBootCompleted when CheckTimeZone.nuExistaDiferentaTimeZone() returns
     * false; it only informs, and nothing proceeds until verificareBootCompleted runs again.
     */
    private void dialogTimeZone() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setTitle("TimeZone incorect");
        dialogBuilder.setMessage("NFC Supervisor a detectat o modificare a timpului! Va rugam sa setati telefonul pe fus orar GMT+2");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Rebuilds the time offset when statusBootare is not 0. Online, the server time text in
     * HH:mm:ss dd-MM-yyyy gives the offset; offline with GPS enabled, the first non-null fix time
     * gives it; otherwise a dialog asks for one of the two. Both success paths write statusBootare
     * 0 and click textbuton.
     */
    private void setareOraServer() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) { //INTERNET
            text_centru.setText("CONECTARE\nINTERNET");
            // The loopj client is set to at most 10 retries with a 1000 ms timeout value.
            client.setMaxRetriesAndTimeout(10, 1000);
            client.get("https://www.timekeeping.example/app/oraserver.php", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
                    Date date = null;
                    try {
                        date = sdformat.parse(new String(responseBody));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // A body that does not parse is handled like a network failure, showing
                        // the same dialog; return keeps the success path from using a null date.
                        onFailure(statusCode, headers, responseBody, e);
                        return;
                    }
                    long milliseconds = date.getTime();
                    SharedPreferences.Editor editor = salvareParametrii.edit();
                    // Offset in seconds is server epoch ms minus ms since boot, truncated and
                    // stored as int; e.g. 1,700,000,000,000 − 500,000 = 1,699,999,500,000 ms gives
                    // 1,699,999,500.
                    editor.putInt("constantaReala", (int) TimeUnit.MILLISECONDS.toSeconds(milliseconds - SystemClock.elapsedRealtime()));
                    editor.putInt("statusBootare", 0);
                    editor.apply();
                    textbuton.performClick();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    dialogBuilder.setTitle("ORA INCORECTA");
                    dialogBuilder.setMessage("NFC Supervisor nu a detectat transfer de date! Va rugam sa reincercati conectarea sau activati GPS!");
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog b = dialogBuilder.create();
                    b.show();
                }
            });
        } else { //GPS
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                text_centru.setText("CONECTARE\nGPS");
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null)
                        {
                            SharedPreferences.Editor editor = salvareParametrii.edit();
                            // Location.getTime is the fix time in epoch milliseconds, so the same
                            // offset formula applies; updates stop after the first non-null fix.
                            editor.putInt("constantaReala", (int) TimeUnit.MILLISECONDS.toSeconds(location.getTime() - SystemClock.elapsedRealtime()));
                            editor.putInt("statusBootare", 0);
                            editor.apply();
                            locationManager.removeUpdates(this);
                            textbuton.performClick();
                        }
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };
                // Without fine-location permission only a toast is shown; no permission request is
                // made here and nothing is written.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    toast.showToast(getApplicationContext(), "Necesita permisiune!");
                } else {
                    // Asks for GPS fixes at least 3000 ms apart with no minimum distance.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
                }
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                dialogBuilder.setTitle("ORA SERVER");
                dialogBuilder.setMessage("NFC Supervisor a detectat repornirea telefonului! Pentru setarea aplicatie, va rugam sa activati INTERNET sau GPS!");
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                AlertDialog b = dialogBuilder.create();
                b.show();
            }
        }
    }

    /**
     * Two uppercase hex digits per byte, high nibble first; masking with 0xff drops the sign of
     * Java bytes, e.g. bytes 0x04 and (byte) 0xA1 become 4 and 161 and give 04A1. An empty array
     * gives an empty string.
     */
    private String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E", "F"};
        String out = "";

        for (j = 0; j < inarray.length; ++j) {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * Field 1 holds server time with minute precision (HH:mm dd-MM-yyyy); the offset is computed
     * as in setareOraServer, so seconds past the minute are not represented.
     */
    private void memorareTimpServer(String raspuns) {
        String[] descompunereRaspuns = raspuns.split("1q-2w");
        SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        Date date = null;
        try {
            date = sdformat.parse(descompunereRaspuns[1]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long milliseconds = date.getTime();
        SharedPreferences.Editor editor = salvareParametrii.edit();
        editor.putInt("constantaReala", (int) TimeUnit.MILLISECONDS.toSeconds(milliseconds - SystemClock.elapsedRealtime()));
        editor.apply();
    }

    /**
     * Field 2 is either a JSON array of tag entries or the literal 2je, which leaves the local
     * table untouched.
     */
    private void procesareEchoSupervisor(String raspuns) {
        memorareTimpServer(raspuns);
        String[] descompunereRaspuns = raspuns.split("1q-2w");
        if (!(descompunereRaspuns[2].equalsIgnoreCase("2je"))) {
            updateSQLite(descompunereRaspuns[2]);
        }
    }

    /**
     * Each array element must have userName and userTagUid, passed to db.adddataLocatii in that
     * order. db.removeLocatii runs before parsing, so a JSON error stops after the entries already
     * added, and an empty array adds nothing.
     */
    private void updateSQLite(String raspunsJson) {
        db.removeLocatii();
        try {
            JSONArray arr = new JSONArray(raspunsJson);
            if (arr.length() != 0) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.get(i);
                    db.adddataLocatii(obj.get("userName").toString(), obj.get("userTagUid").toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A GET probe must succeed before the registration prompt appears; its body is ignored, so
     * only reachability matters.
     */
    private void apasareButonInregistrare(){
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) {
            client.setMaxRetriesAndTimeout(10, 1000);
            client.get("https://www.timekeeping.example/app/inreg_locatie.php", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    inregistrareTelefon();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    toast.showToast(getApplicationContext(),"Lipsa conexiune date mobile!");
                }
            });
        }else{
            toast.showToast(getApplicationContext(),"Activati conexiunea la internet!");
        }
    }

    /**
     * Prompts only while still unregistered; OK opens FormularUtilizatorNou.
     */
    private void inregistrareTelefon() {
        if ((salvareParametrii.getInt("statusInregistareIMEI", 0)) == 0) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setTitle("Acest telefon nu este inregistrat.");
            dialogBuilder.setMessage("Doresti sa te inregistrezi ca utilizator nou?");
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent mintent = new Intent(MainActivity.this, FormularUtilizatorNou.class);
                    startActivity(mintent);
                }
            });
            dialogBuilder.setNegativeButton("ANULARE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog b = dialogBuilder.create();
            b.show();
        }
    }

    // ALGORITM PTR MOD 3
    private void actiunePontajAngajatModTrei(){
        // Acts only when idle and closes the gate while the request is out, so a second scan is
        // ignored until the reply's display sequence reopens it. Offline, this mode stores nothing
        // and only shows a toast.
        if (stare_culoare_cerc) {
            if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) {
                stare_culoare_cerc = false;
                // The ring becomes the tag icon, with the red variant for OUT in attendance modes.
                if (((salvareParametrii.getInt("statusMod", 0)) == 3) || ((salvareParametrii.getInt("statusMod", 0)) == 4) || (((salvareParametrii.getInt("statusMod", 0)) == 2) && (( (salvareParametrii.getInt("supervisorToogle", 0)) == 1))) ) { //Algoritm culoare cerc
                    if ((salvareParametrii.getInt("checkINcheckOUT", 0)) == 0) {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                    } else {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag_rosu));
                    }
                } else {
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                }

                int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));   //timp current in secunde
                // Sends device id, tag hex UID, current time in seconds and checkINcheckOUT with
                // flag 0; an O2 reply can lead to a resend with flag 1.
                interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), numarformathexUid, String.valueOf(timp), String.valueOf(salvareParametrii.getInt("checkINcheckOUT", 0)), "0","https://www.timekeeping.example/pontaj/android/sc_tag_mod_trei.php","scanariPontaj");
            } else {
                toast.showToast(getApplicationContext(),"Activati conexiunea la internet!");
            }
        }
    }

    //ALGORITM PENTRU MOD 4
    private void actiunePontajTelefonModPatru() {
        // Same flow as the mode-three action but to the mode-four endpoint; onNewIntent calls it
        // only for statusMod 4.
        if (stare_culoare_cerc) {
            if (CheckEnabledStatus.isInternetConnected(getApplicationContext()))
            {
                stare_culoare_cerc = false;
                if (((salvareParametrii.getInt("statusMod", 0)) == 3) || ((salvareParametrii.getInt("statusMod", 0)) == 4))
                { //Algoritm culoare cerc
                    if ((salvareParametrii.getInt("checkINcheckOUT", 0)) == 0) {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                    } else {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag_rosu));
                    }
                } else {
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                }

                int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));   //timp current in secunde
                interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), numarformathexUid, String.valueOf(timp), String.valueOf(salvareParametrii.getInt("checkINcheckOUT", 0)), "0","https://www.timekeeping.example/pontaj/android/sc_tag_mod_patru.php","scanariPontaj");
            } else {
                toast.showToast(getApplicationContext(),"Activati conexiunea la internet!");
            }
        }
    }

    private void actiuneSupervisor(){
        // Supervisor scan: online it asks the server to verify the tag with the literal faraupload
        // as fourth argument; offline it records the scan locally with time and flag 0, shows the
        // done animation and marks the scans icon, and the gate reopens when that animation ends.
        if (stare_culoare_cerc) {
            if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) { //ONLINE
                stare_culoare_cerc = false;
                if (((salvareParametrii.getInt("statusMod", 0)) == 3) || ((salvareParametrii.getInt("statusMod", 0)) == 4)) { //Algoritm culoare cerc
                    if ((salvareParametrii.getInt("checkINcheckOUT", 0)) == 0) {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                    } else {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag_rosu));
                    }
                } else {
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                }
                int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));   //timp current in secunde
                interogareServer.executaInterogareServer(telephonyManager.getDeviceId(), numarformathexUid, String.valueOf(timp), "faraupload", "0","https://www.timekeeping.example/app_test/verif_inreg_scanare.php","verificareImeiUid");
            } else { //OFFLINE: scanarea se salveaza local
                if ((salvareParametrii.getInt("statusMod", 0)) == 3 || (salvareParametrii.getInt("statusMod", 0)) == 4){
                    if ((salvareParametrii.getInt("checkINcheckOUT", 0)) == 0) {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                    } else {
                        cerc.setImageDrawable(getDrawable(R.drawable.ic_tag_rosu));
                    }
                }
                else{
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_tag));
                }

                stare_culoare_cerc = false;
                afisareVazutPeMijloc();
                int timp = (int) (salvareParametrii.getInt("constantaReala", 0) + TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()));   //timp current in secunde
                db.adddataScanari(numarformathexUid, String.valueOf(timp), "0");
                icoanaScanari.setImageDrawable(getDrawable(R.drawable.ic_scanari_info));
            }
        }
    }

    /**
     * Field 2 of an M4 reply becomes the screen title.
     */
    private void procesareRaspunsMod4(String raspuns) {
        final String[] descompunereRaspunsMod4 = raspuns.split("1q-2w");
        titlu.setText(descompunereRaspunsMod4[2]);
    }

    @Override
    public void interogareCompleta(String raspuns) {
        procesareRaspunsInregistrare(raspuns);
    }

/*************************FUNCTII ONCLICK XML***********************************************************************************************************************/

    public void verificareBootCompleted(View view) {
        // Check order: time zone first, then statusBootare; 0 continues with the uptime and
        // parameter checks, any other value goes to setareOraServer.
        if (!(CheckTimeZone.nuExistaDiferentaTimeZone())) {
            dialogTimeZone();
        } else if ((salvareParametrii.getInt("statusBootare", 0) == 0)) {
            if (TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()) < 150) { // daca serviciul boot nu a terminat de procesat
                text_centru.setText("BOOT\nINCOMPLET");
                // Retries by clicking textbuton each second while uptime is under 150 seconds.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        textbuton.performClick();
                    }
                }, 1000);
            } else if (CheckEnabledStatus.isAdapterEnabled(getApplicationContext()) && (salvareParametrii.getInt("statusInregistareIMEI", 0) != 0) && (salvareParametrii.getInt("statusMod", 0) != 0) && (salvareParametrii.getInt("statusActivare", 1) != 0)) { //PARAMETRII FUNCTIONALI
                parametrii.setAlpha(0);
                stare_culoare_cerc = true;
                img1.setImageDrawable(getDrawable(R.drawable.ic_done));
                img2.setImageDrawable(getDrawable(R.drawable.ic_done));
                img3.setImageDrawable(getDrawable(R.drawable.ic_done));
                // Mode 2 supervisor half gets a green ring, the attendance half goes through
                // culoareToogle, modes 3 and 4 follow checkINcheckOUT.
                if ((salvareParametrii.getInt("statusMod", 0)) == 2 && ((salvareParametrii.getInt("supervisorToogle", 0)) == 0)) { //MOD HYBRID
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                } else if ((salvareParametrii.getInt("statusMod", 0)) == 2 && ((salvareParametrii.getInt("supervisorToogle", 0)) == 1)) {
                    culoareToogle();
                } else if ((salvareParametrii.getInt("statusMod", 0)) == 3 || (salvareParametrii.getInt("statusMod", 0)) == 4) { //Algoritm pentru culoarea cercului si a bullet-urilor
                    setareCuloareButoaneJos();
                } else {
                    cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
                }
                // Stops the spin started in loadingDeInceput before the clock is drawn.
                cerc.clearAnimation();
                text_centru.setTextSize(40);
                afiseazaOra();
            } else {  //PARAMETRII NEFUNCTIONALI
                parametrii.setAlpha(1);
                parametrii.startAnimation(animFadein);
                for (int i = 0; i < mItemViews.length; i++) {
                    mItemViews[i].setVisibility(View.VISIBLE);
                }
                // The idle gate stays closed, so scans and buttons are ignored until a later check
                // passes.
                stare_culoare_cerc = false;
                cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_orange));
                cerc.clearAnimation();
                text_centru.setText("REMEDIATI\nPARAMETRII");
                if (CheckEnabledStatus.isAdapterEnabled(getApplicationContext())) {
                    img1.setImageDrawable(getDrawable(R.drawable.ic_done));
                } else {
                    img1.setImageDrawable(getDrawable(R.drawable.ic_clear));
                }
                if ((salvareParametrii.getInt("statusInregistareIMEI", 0)) == 0) {
                    img2.setImageDrawable(getDrawable(R.drawable.ic_clear));
                } else {
                    img2.setImageDrawable(getDrawable(R.drawable.ic_done));
                }
                // Activation needs both a mode and a non-zero statusActivare, matching the
                // condition of the passing branch.
                if ((salvareParametrii.getInt("statusMod", 0) != 0) && (salvareParametrii.getInt("statusActivare", 1) != 0)) {
                    img3.setImageDrawable(getDrawable(R.drawable.ic_done));
                } else {
                    img3.setImageDrawable(getDrawable(R.drawable.ic_clear));
                }
            }
        } else {
            setareOraServer();
        }
    }

    public void checkIN(View view) {
        // The chosen direction is stored and sent with each later attendance scan; taps are
        // ignored while busy.
        if (stare_culoare_cerc) {
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("checkINcheckOUT", 0);
            editor.apply();

            icoanaIN.setTextColor(ContextCompat.getColor(this, R.color.verde));
            icoanaOUT.setTextColor(ContextCompat.getColor(this, R.color.fundal_inchis));
            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
        }
    }

    public void checkOUT(View view) {

        if (stare_culoare_cerc) {
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("checkINcheckOUT", 1);
            editor.apply();

            icoanaIN.setTextColor(ContextCompat.getColor(this, R.color.fundal_inchis));
            icoanaOUT.setTextColor(ContextCompat.getColor(this, R.color.rosu));
            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_red));
        }
    }

    public void afisareScanari(View view) {
        // Opens the scan list only when idle.
        if (stare_culoare_cerc) {
            Intent mintent = new Intent(MainActivity.this, Scanari.class);
            startActivity(mintent);
        }
    }

    public void afisarePlanificare(View view) {
        // Opens the planning screen only when idle.
        if (stare_culoare_cerc) {
            Intent mintent = new Intent(MainActivity.this, Planificari.class);
            startActivity(mintent);
        }
    }

    public void bttModSupervisor(View view) {
        // Switches mode 2 to the supervisor half, then repeats the startup sequence: loading
        // state, phone recheck and a textbuton click after 2.5 seconds.
        if (stare_culoare_cerc) {
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("supervisorToogle", 0);
            editor.apply();
            culoareToogle();
            loadingDeInceput();
            trimitereVerificareImeiSP();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    textbuton.performClick();
                }
            }, 2500);
        }
    }

    public void bttModPontaj(View view) {
        // Switches mode 2 to the attendance half, with the same startup sequence as
        // bttModSupervisor.
        if (stare_culoare_cerc) {
            SharedPreferences.Editor editor = salvareParametrii.edit();
            editor.putInt("supervisorToogle", 1);
            editor.apply();
            culoareToogle();
            loadingDeInceput();
            trimitereVerificareImeiSP();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    textbuton.performClick();
                }
            }, 2500);
        }
    }

    public void afisareOptiuni(View view) {
        // Toggles the panels: when idle in an attendance mode with nothing open it shows the
        // options for 10 seconds; a call while options are shown closes them early; a call while
        // the pause panel is up closes that instead.
        if((stare_culoare_cerc && stareAfisareOptiuni && !stareAfisarePauza ) && (( (salvareParametrii.getInt("statusMod", 0) )==2 && (salvareParametrii.getInt("supervisorToogle", 0) == 1 ) ) || (salvareParametrii.getInt("statusMod", 0) )==3 || (salvareParametrii.getInt("statusMod", 0) )==4 )){
            stare_culoare_cerc=false;
            stareAfisareOptiuni=false;
            parametriiPauza.setAlpha(0);
            optiuni.setAlpha(1);
            optiuni.startAnimation(animFadein);
            bttSchimbTura.setClickable(true);

            // Auto-hide after 10 seconds unless a second call cancels it through handlerOptiuni.
            handlerOptiuni.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stare_culoare_cerc=true;
                    stareAfisareOptiuni=true;
                    bttSchimbTura.setClickable(false);
                    parametriiPauza.setAlpha(0);
                    optiuni.startAnimation(animFadeout);
                }
            }, 10000);
        }
        else if(!stareAfisareOptiuni && !stareAfisarePauza){
            handlerOptiuni.removeCallbacksAndMessages(null);
            stare_culoare_cerc=true;
            stareAfisareOptiuni=true;
            bttSchimbTura.setClickable(false);
            parametriiPauza.setAlpha(0);
            optiuni.startAnimation(animFadeout);
        }
        else if(stareAfisarePauza){
            handlerParametriiPauza.removeCallbacksAndMessages(null);
            stare_culoare_cerc=true;
            stareAfisarePauza=false;
            bttPauza.setClickable(false);
            optiuni.setAlpha(0);
            parametriiPauza.startAnimation(animFadeout);
            cerc.setImageDrawable(getDrawable(R.drawable.ic_circle_green));
        }
    }

    public void afisareSchimbTura(View view) {
        // No idle-gate check here; afisareOptiuni makes bttSchimbTura clickable only while the
        // options panel is showing.
        Intent mintent = new Intent(MainActivity.this, SchimbTura.class);
        startActivity(mintent);
    }
}
