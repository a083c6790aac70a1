/*
 * Checks DatabaseHandler directly against the Robolectric application. It covers how a scan gets
 * its location name, which scan is next to send, how the status counts move, and how plans are
 * read by date and removed. The counts assume each test starts from an empty database.
 */
package ro.allerex.nfcsupervisor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * JUnit makes a new test instance for each method, so each test opens its own handler.
     */
    DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Test
    public void scanareaIaNumeleLocatieiSauUnNumeProvizoriu() {
        db.adddataLocatii("Depozit Nord", "A0000001");
        db.adddataScanari("A0000001", "100", "0");
        db.adddataScanari("B0000009", "200", "0");
        Cursor scanari = db.fetchScanari();
        // fetchScanari comes back already on its first row, and the row added last comes first:
        // B0000009 at 200 has no location row for its UID, so it reads Necunoscut.
        assertEquals("Necunoscut", scanari.getString(2));
        scanari.moveToNext();
        assertEquals("Depozit Nord", scanari.getString(2));
    }

    @Test
    public void statusulSeSchimbaDupaTimpSiPrimaScanareInAsteptareUrmeaza() {
        db.adddataScanari("A0000001", "100", "0");
        db.adddataScanari("A0000002", "200", "0");
        // selectareScanare gives the UID and time of the oldest row still at status 0. Once 100
        // moves to 1, the 200 row is next, and when no status-0 row is left both values are null.
        assertArrayEquals(new String[]{"A0000001", "100"}, db.selectareScanare());
        db.modificaStatus("100", "1");
        assertArrayEquals(new String[]{"A0000002", "200"}, db.selectareScanare());
        db.modificaStatus("200", "3");
        assertArrayEquals(new String[]{null, null}, db.selectareScanare());
        // Of the two rows, none is left at status 0 and one is at 3, while the full count ignores
        // status.
        assertEquals(0, db.countRowsAvailable());
        assertEquals(1, db.countRowsAvailableTrei());
        assertEquals(2, db.countAllRowsAvailable());
    }

    @Test
    public void planificarileSeCitescDupaDataSiCeleVechiSeSterg() {
        db.adddataPlanif("Birou", "13:00", "17:00", "2026-03-10");
        db.adddataPlanif("Depozit", "08:00", "12:00", "2026-03-10");
        db.adddataPlanif("Magazin", "09:00", "11:00", "2026-03-09");
        Cursor azi = db.fetchPlanificari("2026-03-10");
        assertEquals(2, azi.getCount());
        // The 08:00 Depozit plan comes first even though Birou was added before it.
        assertEquals("Depozit", azi.getString(1));
        // removePlanifVechi takes out the 2026-03-09 plan, which is older than the date given;
        // removePlanifDataAzi then empties 2026-03-10.
        db.removePlanifVechi("2026-03-10");
        assertEquals(0, db.fetchPlanificari("2026-03-09").getCount());
        db.removePlanifDataAzi("2026-03-10");
        assertEquals(0, db.fetchPlanificari("2026-03-10").getCount());
    }
}
