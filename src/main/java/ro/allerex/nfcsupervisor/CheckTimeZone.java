/*
 * Returns true only when the standard offset of the device's default time zone equals that of
 * GMT+2, and false otherwise.
 */
package ro.allerex.nfcsupervisor;

import java.util.Calendar;
import java.util.TimeZone;

public class CheckTimeZone {

    static boolean nuExistaDiferentaTimeZone(){
        boolean timp = true;
            Calendar cdoi = Calendar.getInstance();
            cdoi.setTimeZone(TimeZone.getDefault());
            Calendar ctrei = Calendar.getInstance();
            ctrei.setTimeZone(TimeZone.getTimeZone("GMT+2"));
            // ZONE_OFFSET leaves out daylight saving, so only standard offsets, in milliseconds,
            // are compared.
            int difTimeZone = ctrei.get(Calendar.ZONE_OFFSET) - cdoi.get(Calendar.ZONE_OFFSET);
            if (difTimeZone != 0){
                timp = false;
            }
            else {
                timp = true;
            }
        return timp;
    }
}
