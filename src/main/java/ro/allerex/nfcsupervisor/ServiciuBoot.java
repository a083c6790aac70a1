package ro.allerex.nfcsupervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Marks a reboot: the next start-up check in MainActivity syncs the clock with the server (or
 * GPS) before anything else, and setareOraServer puts statusBootare back to 0.
 */
public class ServiciuBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("SalvariParametrii", Context.MODE_PRIVATE).edit();
            editor.putInt("statusBootare", 1);
            editor.apply();
        }
    }
}
