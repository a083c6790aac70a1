/*
 * Answers two yes-or-no device checks from system services, treating no active network or no NFC
 * hardware as false.
 */
package ro.allerex.nfcsupervisor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;

/**
 * Tells whether the phone is online and whether its NFC adapter is on.
 */
public class CheckEnabledStatus {

    static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo retea = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so null counts as offline.
        return retea != null && retea.isConnected();
    }

    static boolean isAdapterEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // getDefaultAdapter gives null on a phone without NFC, which reads as disabled.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }
}
