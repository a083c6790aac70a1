/*
 * Exercises NFC scans on the main screen in supervisor mode 1 and timekeeping modes 3 and 4, plus
 * the forms an unknown tag opens. porneste launches MainActivity for an IMEI and keeps its
 * controller and activity in the fields. scan then feeds a tag UID to that controller, lets the
 * answer through and waits a second. Forms are built from the Intent the main screen started, so
 * they see the same uidtag extra.
 */
package ro.allerex.nfcsupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** NFC scans on the main screen: supervisor visits, timekeeping, breaks, and the tag forms. */
public class ScanareTest extends Telefon {

    /**
     * Set by porneste, which every test calls first.
     */
    ActivityController<MainActivity> controller;
    MainActivity ecran;

    void porneste(String imei) {
        controller = lanseaza(imei);
        ecran = controller.get();
    }

    /** Scans a tag and lets its answer show. */
    void scan(String uid) {
        scaneaza(controller, uid);
        // The answer goes through the main screen's own client, so scan works only after porneste.
        raspuns(ecran.interogareServer.client);
        trece(1);
    }

    /** Lets the delayed toast show and the screen get ready for the next scan. */
    static void gata() {
        trece(4);
    }

    /** Opens the form the app started, writes the name and sends it. */
    static Activity trimite(Class<? extends Activity> formular, Intent deschis, String nume) {
        // Built from the started Intent so the form gets its extras, such as uidtag.
        Activity ecranFormular = Robolectric.buildActivity(formular, deschis).setup().get();
        scrie(ecranFormular, R.id.input_nume, nume);
        apasa(ecranFormular, "TRIMITE");
        return ecranFormular;
    }

    @Test
    public void supervisorulInregistreazaVizitaIarOfflineOPastreazaPeTelefon() {
        porneste("IMEI-M1");
        scan("A0000001");
        // A known location tag shows its name in capitals.
        assertEquals("DEPOZIT NORD", text(ecran, R.id.text_centru));
        gata();
        scan("A0000003");
        gata();
        // A0000003 is a tag the supervisor has not activated.
        assertEquals("Acest tag NFC nu este activat de catre Supervisor!", toast());

        offline();
        scan("A0000002");
        // Offline, the A0000002 scan is stored at status 0 with its location name; a single row
        // means the two online scans were not stored.
        Cursor scanari = new DatabaseHandler(app).fetchScanari();
        assertEquals(1, scanari.getCount());
        assertEquals("Magazin Centru", scanari.getString(2));
        assertEquals("0", scanari.getString(4));
        // The scan list icon switches to its info form while a stored scan waits.
        assertEquals(R.drawable.ic_scanari_info, imagine(ecran, R.id.icoanaScanari));
    }

    @Test
    public void locatiaNouaSeInregistreazaDupaScanareaUnuiTagNecunoscut() {
        porneste("IMEI-M1");
        // An unknown tag opens FormularLocatieNoua with its UID in uidtag. An empty name is
        // refused, and a named one saves and closes the form.
        scan("0BADC0DE");
        Intent deschis = urmatoarea(ecran);
        assertEquals("0BADC0DE", deschis.getStringExtra("uidtag"));
        Activity formular = trimite(FormularLocatieNoua.class, deschis, "");
        assertEquals("Introduceti date la Nume", toast());
        scrie(formular, R.id.input_nume, "Poarta Est");
        apasa(formular, "TRIMITE");
        asteapta(formular::isFinishing);
        assertEquals("Locatie inregistrata cu succes!", toast());
    }

    @Test
    public void oLocatieCareEsteDejaUnTagCunoscutEsteRefuzata() {
        porneste("IMEI-M1");
        scan("0BADC0D6");
        Intent deschis = urmatoarea(ecran);
        // The tag is first registered as an employee through FormularModPatru, so the location
        // form for the same UID then fails.
        Activity tag = trimite(FormularModPatru.class, deschis, "Ana Pop");
        asteapta(tag::isFinishing);
        Activity locatie = trimite(FormularLocatieNoua.class, deschis, "Poarta Vest");
        asteapta(() -> "Eroare in sistem! Va rugam reincercati!".equals(toast()));
        // Two toasts in all, and the location form stays open.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(locatie.isFinishing());
    }

    @Test
    public void pontajulModTreiSaluta() {
        porneste("IMEI-M3");
        ora(11, 9, 0);
        scan("E0000001");
        // Arrival in mode 3 shows the employee name in capitals with a greeting.
        assertEquals("ANA POP", text(ecran, R.id.text_centru));
        assertEquals("Salut", text(ecran, R.id.textms));
    }

    @Test
    public void oZiDeLucruCuPauzaSiPlecareMaiDevreme() {
        porneste("IMEI-M3");
        // Arrival is recorded on the first scan. The next scan comes before the pause window,
        // whose opening hour the toast names.
        ora(12, 9, 0);
        scan("E0000002");
        gata();
        ora(12, 10, 0);
        scan("E0000002");
        gata();
        assertTrue(toast().endsWith("Pauza se poate efectua dupa ora 12:00"));

        // At the later time a scan offers START PAUZA, which is pressed and confirmed by the
        // server.
        ora(12, 12, 30);
        scan("E0000002");
        assertEquals("START PAUZA", text(ecran, R.id.bttPauza));
        apasa(ecran, R.id.bttPauza);
        raspuns(ecran.interogareServer.client);
        trece(3);
        assertEquals("Inceput pauza!", toast());
        ora(12, 12, 46);
        // A scan during the pause shows STOP PAUZA with the elapsed time.
        scan("E0000002");
        assertEquals("STOP PAUZA", text(ecran, R.id.bttPauza));
        assertEquals("00:15", text(ecran, R.id.durataPauza));
        apasa(ecran, R.id.bttPauza);
        raspuns(ecran.interogareServer.client);
        trece(3);
        assertEquals("Sfarsit pauza!", toast());
        // After the pause, a scan with IN selected only says arrival is already recorded.
        scan("E0000002");
        gata();
        assertEquals("Esti deja pontat de SOSIRE!", toast());

        // With OUT selected before the program ends at 16:00, the scan asks for confirmation;
        // accepting records departure with a goodbye.
        apasa(ecran, R.id.bttOUT);
        ora(12, 13, 0);
        scan("E0000002");
        AlertDialog intrebare = dialog();
        assertTrue(mesaj(intrebare).startsWith("Programul de lucru se termina la ora 16:00."));
        buton(intrebare, AlertDialog.BUTTON_POSITIVE);
        raspuns(ecran.interogareServer.client);
        trece(1);
        assertEquals("BOGDAN IONESCU", text(ecran, R.id.text_centru));
        assertEquals("La revedere", text(ecran, R.id.textms));
        gata();
        // A repeated departure scan is refused, and switching back to IN does not allow arrival
        // after departure.
        scan("E0000002");
        gata();
        assertEquals("Esti deja pontat de PLECARE!", toast());
        apasa(ecran, R.id.bttIN);
        scan("E0000002");
        gata();
        assertTrue(toast().startsWith("Exista deja pontaj de PLECARE."));
    }

    @Test
    public void pauzaPornesteDinPanoulCareSeAscundeSingur() {
        porneste("IMEI-M3");
        ora(13, 9, 0);
        scan("E0000004");
        gata();
        ora(13, 12, 30);
        scan("E0000004");
        // The pause panel appears with the employee's name, and after 10 seconds its button no
        // longer responds; scanning again brings it back.
        assertEquals(1f, ecran.findViewById(R.id.parametriiPauza).getAlpha(), 0);
        assertEquals("Dan Marin", text(ecran, R.id.numeAngajat));
        trece(10);
        assertFalse(ecran.findViewById(R.id.bttPauza).isClickable());
        scan("E0000004");
        apasa(ecran, R.id.bttPauza);
        raspuns(ecran.interogareServer.client);
        trece(3);
        assertEquals("Inceput pauza!", toast());
    }

    @Test
    public void refuzurileDePontaj() {
        porneste("IMEI-M3");
        ora(14, 9, 0);
        // Each UID with its expected refusal: on leave, tag not activated, outside the arrival
        // window.
        String[][] cazuri = {
                {"E0000005", "Esti in CONCEDIU! Nu te poti ponta!"},
                {"E0000006", "Acest tag NFC nu este activat de catre Supervisor!"},
                {"E0000007", "Nu va incadrati in programul de SOSIRE!"},
        };
        for (String[] caz : cazuri) {
            scan(caz[0]);
            gata();
            assertEquals(caz[1], toast());
        }
        // With OUT chosen, E0000004 falls outside its departure window.
        apasa(ecran, R.id.bttOUT);
        scan("E0000004");
        gata();
        assertEquals("Nu va incadrati in programul de PLECARE!", toast());
    }

    @Test
    public void pontajulModPatruFolosesteAdresaLuiSiFormularulLui() {
        porneste("IMEI-M4");
        ora(15, 9, 0);
        // Mode 4 checks in E0000003 and shows the name.
        scan("E0000003");
        assertEquals("CARMEN RADU", text(ecran, R.id.text_centru));
        gata();
        // An unknown tag in mode 4 asks first, then opens FormularModPatru for the new employee.
        scan("0BADC0D4");
        buton(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent deschis = urmatoarea(ecran);
        assertEquals(FormularModPatru.class.getName(), deschis.getComponent().getClassName());
        Activity formular = trimite(FormularModPatru.class, deschis, "Victor Dinu");
        asteapta(formular::isFinishing);
        assertEquals("Angajat inregistrat cu succes!", toast());
    }

    @Test
    public void tagulNouSeInregistreazaODataDinFormularulModTrei() {
        porneste("IMEI-M3");
        // In mode 3 an unknown tag prompts Tag nou!, then opens FormularModTrei with its uidtag.
        scan("0BADC0D3");
        AlertDialog intrebare = dialog();
        assertEquals("Tag nou!", shadowOf(intrebare).getTitle().toString());
        buton(intrebare, AlertDialog.BUTTON_POSITIVE);
        Intent deschis = urmatoarea(ecran);
        assertEquals("0BADC0D3", deschis.getStringExtra("uidtag"));
        Activity formular = trimite(FormularModTrei.class, deschis, "");
        assertEquals("Introduceti date la Nume", toast());
        scrie(formular, R.id.input_nume, "Marius Vasile");
        apasa(formular, "TRIMITE");
        asteapta(formular::isFinishing);

        // Registering the same tag a second time fails, and the form stays open.
        Activity dinNou = trimite(FormularModTrei.class, deschis, "Marius Vasile");
        asteapta(() -> "Eroare de inregistrare! Va rugam reincercati!".equals(toast()));
        assertFalse(dinNou.isFinishing());
    }
}
