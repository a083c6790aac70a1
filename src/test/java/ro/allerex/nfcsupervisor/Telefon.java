package ro.allerex.nfcsupervisor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Socket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.loopj.android.http.AsyncHttpClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone the app runs on under Robolectric: NFC on, a device id, past the 150 s boot window,
 * online, with the server replacement of stubs/ answering. Helpers tap, scan and read the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Telefon {

    Application app;
    SharedPreferences parametrii;

    @Before
    public void pornesteTelefonul() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        parametrii = app.getSharedPreferences("SalvariParametrii", Context.MODE_PRIVATE);
        asteaptaServerul();
    }

    static void asteaptaServerul() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    void imei(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lets the app's clock run: delayed handlers, animations. */
    static void trece(int secunde) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secunde));
    }

    /** Runs the main looper until the condition holds, while the server's answers arrive. */
    static void asteapta(BooleanSupplier conditie) {
        long sfarsit = System.currentTimeMillis() + 15000;
        while (!conditie.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < sfarsit);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the main screen as the launcher does, with focus, and lets the start-up check run. */
    ActivityController<MainActivity> lanseaza(String imei) {
        imei(imei);
        trece(200);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().interogareServer.client.setThreadPool(new Fire());
        controller.get().client.setThreadPool(new Fire());
        controller.windowFocusChanged(true);
        raspuns(controller.get().interogareServer.client);
        trece(3);
        return controller;
    }

    /** A thread pool that counts the requests still unanswered. */
    static class Fire extends ThreadPoolExecutor {
        final AtomicInteger neterminate = new AtomicInteger();

        Fire() {
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        }

        @Override
        public void execute(Runnable cerere) {
            neterminate.incrementAndGet();
            super.execute(cerere);
        }

        @Override
        protected void afterExecute(Runnable cerere, Throwable eroare) {
            neterminate.decrementAndGet();
        }
    }

    /** Waits until the client's requests (sent through a Fire pool) are answered and handled. */
    static void raspuns(AsyncHttpClient client) {
        Fire fire = (Fire) client.getThreadPool();
        asteapta(() -> fire.neterminate.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the app's clock to hh:mm of a day in March 2026, as the server's time answers would. */
    void ora(int zi, int ora, int minut) {
        long epoca = LocalDate.of(2026, 3, zi).atTime(ora, minut).atZone(ZoneId.of("Europe/Bucharest")).toEpochSecond();
        parametrii.edit().putInt("constantaReala", (int) (epoca - TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()))).apply();
    }

    static void scaneaza(ActivityController<? extends Activity> controller, String uid) {
        byte[] id = new byte[uid.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
    }

    static String text(Activity activitate, int id) {
        return ((TextView) activitate.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    static int imagine(Activity activitate, int id) {
        return shadowOf(((ImageView) activitate.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Intent urmatoarea(Activity activitate) {
        return shadowOf(activitate).getNextStartedActivity();
    }

    static void apasa(Activity activitate, int id) {
        View view = activitate.findViewById(id);
        assertTrue(view.performClick());
    }

    /** Taps the view that shows this text, as a finger would. */
    static void apasa(Activity activitate, String eticheta) {
        ArrayList<View> gasite = new ArrayList<>();
        activitate.getWindow().getDecorView().findViewsWithText(gasite, eticheta, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(gasite.get(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void scrie(Activity activitate, int id, String text) {
        ((TextView) activitate.findViewById(id)).setText(text);
    }

    /** The text of the latest toast: ShowToast's own view, or a plain toast's text. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.toastTextView)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void buton(AlertDialog dialog, int care) {
        dialog.getButton(care).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mesaj(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
