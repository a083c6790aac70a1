/*
 * Launches MainActivity for different phone identities with lanseaza and checks what the start-up
 * check leaves behind. That covers the centre text, the circle drawable, the parameter rows and
 * the values saved in parametrii. Further tests cover the reboot path, where the clock syncs from
 * the server or GPS, and the minute tick. They also cover check-in and check-out, the hybrid mode
 * switch, the options panel and the registration form. raspuns is given a screen's client after
 * each action that queries the server.
 */
package ro.allerex.nfcsupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.TextView;

import java.util.TimeZone;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen's start-up check, the server's mode answers, the clock and the buttons. */
public class PornireTest extends Telefon {

    @Test
    public void totulInRegulaArataCeasulSiCerculDupaMod() {
        // IMEI-M3 is a fully set-up phone in mode 3: clock in the centre, green circle, IN and OUT
        // shown, scan list button hidden.
        MainActivity ecran = lanseaza("IMEI-M3").get();
        assertTrue(text(ecran, R.id.text_centru).matches("\\d\\d:\\d\\d"));
        assertEquals(R.drawable.ic_circle_green, imagine(ecran, R.id.cerc));
        assertEquals(3, parametrii.getInt("statusMod", 0));
        assertTrue(ecran.findViewById(R.id.textIN).isShown());
        assertFalse(ecran.findViewById(R.id.bttScanari).isShown());
    }

    @Test
    public void fusOrarGresitArataDialogul() {
        TimeZone fus = TimeZone.getDefault();
        // UTC is not the zone the check accepts, so start-up stops on the time zone dialog.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertFalse(CheckTimeZone.nuExistaDiferentaTimeZone());
            lanseaza("IMEI-M3");
            assertEquals("TimeZone incorect", shadowOf(dialog()).getTitle().toString());
        } finally {
            // The default zone is JVM-wide, so it is restored in finally before the other tests
            // run.
            TimeZone.setDefault(fus);
        }
        // Back on the usual zone, the check passes.
        assertTrue(CheckTimeZone.nuExistaDiferentaTimeZone());
    }

    @Test
    public void bootIncompletSeReiaInFiecareSecunda() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Built without lanseaza, and the window gaining focus is what starts the check here.
        controller.windowFocusChanged(true);
        // After 3 seconds the centre shows the incomplete boot, and 150 seconds later it has moved
        // on to asking for the parameters to be fixed.
        trece(3);
        assertEquals("BOOT\nINCOMPLET", text(controller.get(), R.id.text_centru));
        trece(150);
        assertEquals("REMEDIATI\nPARAMETRII", text(controller.get(), R.id.text_centru));
    }

    @Test
    public void telefonNecunoscutArataParametriiDeRemediat() {
        // An unknown phone fails the check: orange circle, parameter panel fully shown, NFC
        // ticked, registration and activation crossed.
        MainActivity ecran = lanseaza("IMEI-NECUNOSCUT").get();
        assertEquals("REMEDIATI\nPARAMETRII", text(ecran, R.id.text_centru));
        assertEquals(R.drawable.ic_circle_orange, imagine(ecran, R.id.cerc));
        assertEquals(1f, ecran.findViewById(R.id.parametrii).getAlpha(), 0);
        assertEquals(R.drawable.ic_done, imagine(ecran, R.id.img1));
        assertEquals(R.drawable.ic_clear, imagine(ecran, R.id.img2));
        assertEquals(R.drawable.ic_clear, imagine(ecran, R.id.img3));
    }

    @Test
    public void raspunsurileServeruluiSeteazaInregistrareaModulSiTitlul() {
        // IMEI-1 is registered but not activated, and statusMod stays 0.
        MainActivity ecran = lanseaza("IMEI-1").get();
        assertEquals(R.drawable.ic_done, imagine(ecran, R.id.img2));
        assertEquals(R.drawable.ic_clear, imagine(ecran, R.id.img3));
        assertEquals(0, parametrii.getInt("statusMod", -1));

        // IMEI-1SP leaves statusActivare at 0, and the check still fails.
        ecran = lanseaza("IMEI-1SP").get();
        assertEquals("REMEDIATI\nPARAMETRII", text(ecran, R.id.text_centru));
        assertEquals(0, parametrii.getInt("statusActivare", -1));
        assertEquals(R.drawable.ic_clear, imagine(ecran, R.id.img3));

        // IMEI-M1 runs in mode 1, the supervisor layout, and stores three locations from the
        // server.
        ecran = lanseaza("IMEI-M1").get();
        assertEquals(1, parametrii.getInt("statusMod", 0));
        assertTrue(ecran.findViewById(R.id.bttScanari).isShown());
        assertFalse(ecran.findViewById(R.id.bttIN).isShown());
        assertEquals(3, new DatabaseHandler(app).fetchLocatii().getCount());

        // In mode 4 the title holds the name Ion Popescu, while the centre still shows the clock.
        ecran = lanseaza("IMEI-M4").get();
        assertEquals("Ion Popescu", text(ecran, R.id.titlu));
        assertTrue(text(ecran, R.id.text_centru).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void dupaRepornireOraSeIaDeLaServer() {
        // The phone is already registered and in mode 3, so only the reboot flag stands in the way
        // of a normal start.
        parametrii.edit().putInt("statusInregistareIMEI", 1).putInt("statusMod", 3).apply();
        // ServiciuBoot receives this broadcast and stores statusBootare 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        trece(1);
        assertEquals(1, parametrii.getInt("statusBootare", 0));
        MainActivity ecran = lanseaza("IMEI-M3").get();
        // Answering the time request clears statusBootare, and the clock appears.
        raspuns(ecran.client);
        assertEquals(0, parametrii.getInt("statusBootare", 1));
        assertTrue(text(ecran, R.id.text_centru).matches("\\d\\d:\\d\\d"));

        // A time page that answers with something other than the time is a failed sync.
        parametrii.edit().putInt("statusBootare", 1).apply();
        // The replacement client answers inside get itself, so the press below has its result
        // before the dialog is checked.
        ecran.client = new AsyncHttpClient() {
            @Override
            public RequestHandle get(String url, ResponseHandlerInterface raspuns) {
                ((AsyncHttpResponseHandler) raspuns).onSuccess(200, new Header[0], "Service Unavailable".getBytes());
                return null;
            }
        };
        // textbuton retries the time sync.
        apasa(ecran, R.id.textbuton);
        assertEquals("ORA INCORECTA", shadowOf(dialog()).getTitle().toString());
        // statusBootare stays 1 after the failed sync.
        assertEquals(1, parametrii.getInt("statusBootare", 0));
    }

    @Test
    public void dupaRepornireFaraInternetOraVineDeLaGps() {
        parametrii.edit().putInt("statusInregistareIMEI", 1).putInt("statusMod", 3).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without internet and with GPS off, the check asks for server time.
        offline();
        LocationManager locatie = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locatie).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity ecran = lanseaza("IMEI-M3").get();
        assertEquals("ORA SERVER", shadowOf(dialog()).getTitle().toString());

        shadowOf(locatie).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on and fine location granted, the retry switches to waiting for a GPS fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        apasa(ecran, R.id.textbuton);
        assertEquals("CONECTARE\nGPS", text(ecran, R.id.text_centru));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1773136830000L); // 10 Mar 2026 12:00:30 in Bucharest
        // The fix time sets the clock: 12:00:30 shows as 12:00, and statusBootare returns to 0.
        shadowOf(locatie).simulateLocation(fix);
        trece(1);
        assertEquals(0, parametrii.getInt("statusBootare", 1));
        assertEquals("12:00", text(ecran, R.id.text_centru));
    }

    @Test
    public void ceasulUrmeazaMinutulDoarCandAfiseazaOra() {
        MainActivity ecran = lanseaza("IMEI-M3").get();
        // ora sets the clock so that the display reads 10:00 on the next minute tick.
        ora(10, 10, 0);
        ecran.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        trece(1);
        assertEquals("10:00", text(ecran, R.id.text_centru));
        // Sixty seconds on, the next tick shows 10:01.
        trece(60);
        ecran.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        trece(1);
        assertEquals("10:01", text(ecran, R.id.text_centru));
        ((TextView) ecran.findViewById(R.id.text_centru)).setText("ANA POP");
        ecran.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        trece(1);
        assertEquals("ANA POP", text(ecran, R.id.text_centru));
    }

    @Test
    public void randurileParametrilorAjutaLaRemediere() {
        MainActivity ecran = lanseaza("IMEI-NECUNOSCUT").get();
        // With NFC on, the NFC row only confirms it; the activation row asks for the phone to be
        // registered first.
        ecran.findViewById(R.id.lay1).performClick();
        assertEquals("Modul NFC activat!", toast());
        ecran.findViewById(R.id.lay3).performClick();
        assertEquals("Pentru activare, inregistrati telefonul!", toast());

        // With NFC turned off, the same row opens the NFC settings screen.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        ecran.findViewById(R.id.lay1).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, urmatoarea(ecran).getAction());

        // The registration row asks the server, and for an unknown phone the dialog's positive
        // button opens FormularUtilizatorNou.
        ecran.findViewById(R.id.lay2).performClick();
        raspuns(ecran.client);
        AlertDialog dialog = dialog();
        assertEquals("Acest telefon nu este inregistrat.", shadowOf(dialog).getTitle().toString());
        buton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(FormularUtilizatorNou.class.getName(), urmatoarea(ecran).getComponent().getClassName());
    }

    @Test
    public void formularulDeInregistrareCereToateCampurile() {
        imei("IMEI-NOU");
        FormularUtilizatorNou formular = Robolectric.buildActivity(FormularUtilizatorNou.class).setup().get();
        // The first empty field is named in the toast: Nume on an empty form, Oras when only the
        // city is blank.
        apasa(formular, "TRIMITE");
        assertEquals("Introduceti date la Nume", toast());
        int[] campuri = {R.id.input_nume, R.id.input_companie, R.id.input_oras, R.id.input_adresa, R.id.input_numar_telefon};
        for (int camp : campuri) {
            scrie(formular, camp, "Ana Pop");
        }
        scrie(formular, R.id.input_oras, "");
        apasa(formular, "TRIMITE");
        assertEquals("Introduceti date la Oras", toast());
        scrie(formular, R.id.input_oras, "Cluj");
        // A complete form is sent and the form closes; relaunching the same IMEI then shows the
        // phone as registered.
        apasa(formular, "TRIMITE");
        asteapta(formular::isFinishing);
        assertTrue(toast().startsWith("Date de inregistrare trimise cu succes!"));
        assertEquals(R.drawable.ic_done, imagine(lanseaza("IMEI-NOU").get(), R.id.img2));

        // Sending the same IMEI a second time gets the system error toast.
        FormularUtilizatorNou dinNou = Robolectric.buildActivity(FormularUtilizatorNou.class).setup().get();
        for (int camp : campuri) {
            scrie(dinNou, camp, "Ana Pop");
        }
        apasa(dinNou, "TRIMITE");
        asteapta(() -> "Eroare in sistem! Va rugam reincercati!".equals(toast()));
    }

    @Test
    public void inSiOutSeMemoreazaSiColoreaza() {
        MainActivity ecran = lanseaza("IMEI-M3").get();
        // OUT saves checkINcheckOUT 1 and turns the circle and the OUT label red; IN saves 0 and
        // turns the circle green.
        apasa(ecran, R.id.bttOUT);
        assertEquals(1, parametrii.getInt("checkINcheckOUT", 0));
        assertEquals(R.drawable.ic_circle_red, imagine(ecran, R.id.cerc));
        assertEquals(ecran.getColor(R.color.rosu), ((TextView) ecran.findViewById(R.id.textOUT)).getCurrentTextColor());
        apasa(ecran, R.id.bttIN);
        assertEquals(0, parametrii.getInt("checkINcheckOUT", 1));
        assertEquals(R.drawable.ic_circle_green, imagine(ecran, R.id.cerc));
    }

    @Test
    public void modulHibridComutaIntreSupervisorSiPontaj() {
        // IMEI-M2 starts in the supervisor layout.
        MainActivity ecran = lanseaza("IMEI-M2").get();
        assertTrue(ecran.findViewById(R.id.bttScanari).isShown());
        // The pontaj button asks the server, then supervisorToogle 1 and statusMod 2 are saved and
        // the timekeeping layout shows with the clock. bttSupervisor switches back.
        apasa(ecran, R.id.bttPontaj);
        raspuns(ecran.interogareServer.client);
        trece(3);
        assertEquals(1, parametrii.getInt("supervisorToogle", 0));
        assertEquals(2, parametrii.getInt("statusMod", 0));
        assertTrue(ecran.findViewById(R.id.bttIN).isShown());
        assertFalse(ecran.findViewById(R.id.bttScanari).isShown());
        assertTrue(text(ecran, R.id.text_centru).matches("\\d\\d:\\d\\d"));
        apasa(ecran, R.id.bttSupervisor);
        raspuns(ecran.interogareServer.client);
        trece(3);
        assertTrue(ecran.findViewById(R.id.bttScanari).isShown());
    }

    @Test
    public void optiunileDeschidSchimbTuraSiSeInchidSingure() {
        MainActivity ecran = lanseaza("IMEI-M3").get();
        // Tapping the circle reveals the options, and 11 seconds later they can no longer be
        // clicked.
        apasa(ecran, R.id.cerc);
        assertEquals(1f, ecran.findViewById(R.id.optiuni).getAlpha(), 0);
        trece(11);
        assertFalse(ecran.findViewById(R.id.schimbTura).isClickable());
        // Once reopened, the options' shift change button starts SchimbTura.
        apasa(ecran, R.id.cerc);
        apasa(ecran, R.id.schimbTura);
        assertEquals(SchimbTura.class.getName(), urmatoarea(ecran).getComponent().getClassName());
    }
}
