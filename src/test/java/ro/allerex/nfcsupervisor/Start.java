/*
 * Starts the main screen on a phone with the device id from the "imei" system property and lets
 * its clock run. It then prints the title, the centre text, which buttons are visible, the latest
 * toast and any dialog message. Last, it draws the whole window into a PNG.
 */
package ro.allerex.nfcsupervisor;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (mvn test -Dtest=Start [-Dimei=...]), prints what its main
 * screen shows and saves a picture of it as target/ecran.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Telefon {

    @Test
    public void start() throws Exception {
        MainActivity activitate = lanseaza(System.getProperty("imei", "IMEI-M3")).get();
        // Lets delayed handlers run for three more seconds so the screen settles before it is
        // read.
        trece(3);
        System.out.println("titlu:   " + text(activitate, R.id.titlu));
        System.out.println("centru:  " + text(activitate, R.id.text_centru).replace('\n', ' '));
        // Both arrays are matched by index, so they must keep the same length and order.
        int[] butoane = {R.id.bttScanari, R.id.bttPlanificari, R.id.textIN, R.id.textOUT, R.id.bttSupervisor, R.id.bttPontaj};
        String[] nume = {"Scanari", "Planificari", "IN", "OUT", "SUPERVISOR", "PONTAJ"};
        for (int i = 0; i < butoane.length; i++) {
            // isShown is true only when the view and all its ancestors are visible.
            if (activitate.findViewById(butoane[i]).isShown()) {
                System.out.println("buton:   " + nume[i]);
            }
        }
        System.out.println("toast:   " + toast());
        AlertDialog dialog = dialog();
        // With no dialog shown, this prints "null".
        System.out.println("dialog:  " + (dialog == null ? null : mesaj(dialog)));
        View ecran = activitate.getWindow().getDecorView();
        // Needs a laid-out window, because createBitmap throws on a zero width or height.
        Bitmap imagine = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
        ecran.draw(new Canvas(imagine));
        // The target directory must already exist, or opening the file fails.
        try (FileOutputStream fisier = new FileOutputStream("target/ecran.png")) {
            imagine.compress(Bitmap.CompressFormat.PNG, 100, fisier);
        }
    }
}
