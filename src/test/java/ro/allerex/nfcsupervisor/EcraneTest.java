/*
 * Drives the Scanari, Planificari and SchimbTura screens through Robolectric, with the phone
 * identity set by imei, and checks the rows, toasts and dialogs each one shows. Where a screen
 * queries the server, its client is given a Fire executor before the action, and raspuns receives
 * that client before the outcome is checked. Planificari is awaited with asteapta instead. Rows
 * written to DatabaseHandler before a screen opens are what that screen lists, and offline is
 * called where a screen must act without internet.
 */
package ro.allerex.nfcsupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The screens the main screen opens: scans, plans and the shift change. */
public class EcraneTest extends Telefon {

    /**
     * Assigned in the tests that seed data, once the application exists.
     */
    DatabaseHandler db;

    static ListView randuri(ListView lista) {
        // populateItems builds the list's child views from its adapter, which getChildAt and
        // performItemClick need because no real layout pass runs.
        shadowOf(lista).populateItems();
        return lista;
    }

    @Test
    public void scanarileOfflineSeSincronizeazaUnaCateUna() {
        db = new DatabaseHandler(app);
        db.adddataLocatii("Depozit Nord", "A0000001");
        db.adddataScanari("A0000001", "1773136800", "0");
        db.adddataScanari("A0000003", "1773136900", "0");
        db.adddataScanari("0BADC0D9", "1773137000", "0");
        imei("IMEI-M1");
        Scanari ecran = Robolectric.buildActivity(Scanari.class).setup().get();
        ListView lista = randuri(ecran.findViewById(R.id.listaScanarii));
        View primul = lista.getChildAt(0);
        // The first row is 0BADC0D9, the last scan added, and it has no location name.
        assertEquals("Necunoscut", ((TextView) primul.findViewById(R.id.numeScanare)).getText().toString());
        // 1773137000 is 200 seconds after 1773136800. PornireTest's GPS fix places 1773136800 at
        // 12:00:00, since 1773136830000 ms is 12:00:30, so this row shows 12:03.
        assertEquals("10 Mar 12:03", ((TextView) primul.findViewById(R.id.timpScanare)).getText().toString());
        assertEquals(1, randuri(ecran.findViewById(R.id.listaLocatii)).getAdapter().getCount());
        // Tapping a row only reports that the scan is kept on the phone.
        lista.performItemClick(primul, 0, lista.getItemIdAtPosition(0));
        assertTrue(toast().startsWith("Scanare salvata cu succes pe telefon!"));

        // The current cursors are kept to prove that the sync replaces them and closes them.
        Cursor scanari = ((CursorAdapter) lista.getAdapter()).getCursor();
        Cursor locatii = ((CursorAdapter) ((ListView) ecran.findViewById(R.id.listaLocatii)).getAdapter()).getCursor();
        // Set before the tap so the sync requests run on this executor.
        ecran.interogareServer.client.setThreadPool(new Fire());
        apasa(ecran, R.id.icoanaSync);
        // The sync sends the status-0 scans one at a time until countRowsAvailable reaches 0.
        asteapta(() -> db.countRowsAvailable() == 0);
        raspuns(ecran.interogareServer.client);
        assertTrue(scanari.isClosed() && locatii.isClosed());
        HashMap<String, String> stari = new HashMap<>();
        for (Cursor c = db.fetchScanari(); !c.isAfterLast(); c.moveToNext()) {
            stari.put(c.getString(1), c.getString(4));
        }
        // Each UID ends at a different status: 1 for the tag with a location, 2 and 3 for the two
        // without.
        assertEquals("1", stari.get("A0000001"));
        assertEquals("2", stari.get("A0000003"));
        assertEquals("3", stari.get("0BADC0D9"));
        lista = randuri(ecran.findViewById(R.id.listaScanarii));
        // The refreshed first row, 0BADC0D9 at status 3, draws the cloud-off icon.
        assertEquals(R.drawable.ic_cloud_off, shadowOf(((ImageView) lista.getChildAt(0).findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scanarileSeStergUnaSauToateIarOfflineNuSeSincronizeaza() {
        db = new DatabaseHandler(app);
        db.adddataScanari("A0000001", "1773136800", "0");
        db.adddataScanari("A0000002", "1773136900", "0");
        Scanari ecran = Robolectric.buildActivity(Scanari.class).setup().get();
        ListView lista = randuri(ecran.findViewById(R.id.listaScanarii));
        // Long-pressing row 0 targets A0000002, the newer scan, so confirming leaves only
        // A0000001.
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        buton(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, db.countAllRowsAvailable());
        assertEquals("A0000001", db.selectareScanare()[0]);

        // Without a connection, sync only shows a toast, while deleting everything after
        // confirmation still works.
        offline();
        apasa(ecran, R.id.icoanaSync);
        assertEquals("Activati conexiunea la internet!", toast());
        apasa(ecran, R.id.icoanaDelete);
        buton(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db.countAllRowsAvailable());
    }

    @Test
    public void planificarileZileiVinDeLaServerSiAltaZiDinCalendar() {
        db = new DatabaseHandler(app);
        // A plan on an old date, which opening the screen removes.
        db.adddataPlanif("Birou vechi", "08:00", "09:00", "2020-01-01");
        imei("IMEI-M1");
        Planificari ecran = Robolectric.buildActivity(Planificari.class).setup().get();
        ListView lista = ecran.findViewById(R.id.listaPlanif);
        // The list fills only after the server answers, so the test waits for an adapter.
        asteapta(() -> lista.getAdapter() != null);
        // The title shows the day as a short weekday, the day of the month and a short month.
        assertEquals(String.format("%1$ta, %1$te %1$tb", Calendar.getInstance()), text(ecran, R.id.dataTitlu));
        assertEquals(0, db.fetchPlanificari("2020-01-01").getCount());
        randuri(lista);
        // The server gives two plans for today, led by Depozit Nord at 08:00.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Depozit Nord", ((TextView) lista.getChildAt(0).findViewById(R.id.plLocatie)).getText().toString());
        assertEquals("08:00", ((TextView) lista.getChildAt(0).findViewById(R.id.plOraStart)).getText().toString());

        apasa(ecran, R.id.dataTitlu);
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 0 is January; 15 January 2025 was a Wednesday, hence the title
        // checked below.
        calendar.updateDate(2025, 0, 15);
        buton(calendar, AlertDialog.BUTTON_POSITIVE);
        // Choosing a date reloads the list for that day, which has three plans here.
        asteapta(() -> lista.getAdapter() != null);
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Wed, 15 Jan", text(ecran, R.id.dataTitlu));
    }

    @Test
    public void faraPlanificariSauFaraInternet() {
        imei("IMEI-M2");
        Planificari ecran = Robolectric.buildActivity(Planificari.class).setup().get();
        // When the server has no plans, the progress bar hides and no adapter is set.
        asteapta(() -> ecran.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(((ListView) ecran.findViewById(R.id.listaPlanif)).getAdapter());

        // Without internet the screen lists stored plans, so one row saved for the screen's own
        // dataCal string shows on the offline copy.
        new DatabaseHandler(app).adddataPlanif("Depozit Nord", "08:00", "12:00", ecran.dataCal);
        offline();
        Planificari offline = Robolectric.buildActivity(Planificari.class).setup().get();
        assertEquals(1, ((ListView) offline.findViewById(R.id.listaPlanif)).getAdapter().getCount());
    }

    /**
     * Builds the rows of the latest dialog's list and taps the row at pozitia, passing the same
     * number as the id.
     */
    static void alege(int pozitia) {
        ListView lista = randuri(dialog().findViewById(R.id.listView1));
        lista.performItemClick(lista.getChildAt(pozitia), pozitia, pozitia);
    }

    @Test
    public void turaSeSchimbaIntreProgrameleAlese() {
        // statusMod is written straight into the saved parameters before the screen opens.
        parametrii.edit().putInt("statusMod", 3).apply();
        imei("IMEI-M3");
        SchimbTura ecran = Robolectric.buildActivity(SchimbTura.class).setup().get();
        ecran.interogareServer.client.setThreadPool(new Fire());
        // Pressing change before the current program is chosen only asks for it.
        apasa(ecran, R.id.schimbaTura);
        assertEquals("Selecteaza programul pe care vrei sa il inlocuiesti!", toast());
        apasa(ecran, R.id.programvechi);
        raspuns(ecran.interogareServer.client);
        // The first dialog lists the user's own programs. Picking row 0 fills the old program
        // fields with Tura flexibila, id 201, on a green background.
        assertEquals("Programele mele", shadowOf(dialog()).getTitle().toString());
        alege(0);
        assertEquals("Tura flexibila", text(ecran, R.id.vnumeProgram));
        assertEquals("201", text(ecran, R.id.vidProgram));
        assertEquals(ecran.getColor(R.color.verde), ((ColorDrawable) ecran.findViewById(R.id.vactivInActiv).getBackground()).getColor());
        apasa(ecran, R.id.schimbaTura);
        // With an old program chosen but no new one, the press now asks for the new one.
        assertEquals("Selecteaza programul nou!", toast());

        apasa(ecran, R.id.programnou);
        raspuns(ecran.interogareServer.client);
        assertEquals("Programe disponibile", shadowOf(dialog()).getTitle().toString());
        ListView programe = randuri(dialog().findViewById(R.id.listView1));
        // The available programs mark their activInActiv column Y or N.
        assertEquals("Y", ((TextView) programe.getChildAt(0).findViewById(R.id.activInActiv)).getText().toString());
        assertEquals("N", ((TextView) programe.getChildAt(1).findViewById(R.id.activInActiv)).getText().toString());
        alege(0);
        // The new program id 301 fills idProgram; a third press sends the change, and success
        // closes the screen.
        assertEquals("301", text(ecran, R.id.idProgram));
        apasa(ecran, R.id.schimbaTura);
        raspuns(ecran.interogareServer.client);
        assertEquals("Tura schimbata cu succes!", toast());
        assertTrue(ecran.isFinishing());
    }

    @Test
    public void schimbulDeTuraRefuzatSpuneDeCe() {
        // Mode 2 with supervisorToogle at 1, under IMEI-M2, gets a refusal instead of the program
        // dialog.
        parametrii.edit().putInt("statusMod", 2).putInt("supervisorToogle", 1).apply();
        imei("IMEI-M2");
        SchimbTura ecran = Robolectric.buildActivity(SchimbTura.class).setup().get();
        ecran.interogareServer.client.setThreadPool(new Fire());
        apasa(ecran, R.id.programvechi);
        raspuns(ecran.interogareServer.client);
        assertTrue(toast().startsWith("Nu aveti alocat un program flexibil"));

        // Mode 4 opens with the tag-scan panel shown and program choice hidden until a tag is
        // scanned.
        parametrii.edit().putInt("statusMod", 4).apply();
        ActivityController<SchimbTura> controller = Robolectric.buildActivity(SchimbTura.class).setup();
        SchimbTura modPatru = controller.get();
        modPatru.interogareServer.client.setThreadPool(new Fire());
        assertEquals(View.VISIBLE, modPatru.findViewById(R.id.afisareScanareTag).getVisibility());
        assertEquals(View.INVISIBLE, modPatru.findViewById(R.id.afisareSelectarePrograme).getVisibility());
        // Scanning F0000003 reveals the program selection.
        scaneaza(controller, "F0000003");
        assertEquals(View.VISIBLE, modPatru.findViewById(R.id.afisareSelectarePrograme).getVisibility());
        apasa(modPatru, R.id.programnou);
        raspuns(modPatru.interogareServer.client);
        // An empty list of available programs ends in a toast rather than a dialog.
        assertEquals("Nu exista programe disponibile!", toast());
        apasa(modPatru, R.id.programvechi);
        raspuns(modPatru.interogareServer.client);
        alege(0);
        // The new program is typed in by hand, and the server rejects id 301 for this phone.
        scrie(modPatru, R.id.numeProgram, "Tura dimineata");
        scrie(modPatru, R.id.idProgram, "301");
        apasa(modPatru, R.id.schimbaTura);
        raspuns(modPatru.interogareServer.client);
        assertEquals("Programul nou nu este disponibil!", toast());
    }
}
