/*
 * Screen listing stored scans, each with a status icon, plus the list of locations; onResume
 * reloads both from DatabaseHandler. The sync button starts a spinning icon and calls
 * uploadScanari, which sends one pending scan at a time through InterogareServer. Each reply
 * arrives in interogareCompleta, which sets that scan's status, refreshes both lists and calls
 * uploadScanari again. The chain runs until countRowsAvailable reaches zero. Status codes in
 * column 4 are "0" stored on the phone, "1" saved on the server, "2" location not active and "3"
 * location not registered.
 */
package ro.allerex.nfcsupervisor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class Scanari extends Activity implements InterogareCompleta {

    private DatabaseHandler db;
    /**
     * Each adapter owns its cursor; every refresh closes the old cursor before the adapter is
     * replaced.
     */
    private SimpleCursorAdapter dataAdapter, dataAdapterlc;
    ImageView icoanaSync, icoanaStatus, icoanaDelete;
    TextView afisareTimp;
    ListView listaScanari, listaLocati;
    TelephonyManager telephonyManager;
    InterogareServer interogareServer;
    //animatie
    RotateAnimation rotireSync;
    SharedPreferences salvareParametrii;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afisare_scanari);
        interogareServer = new InterogareServer(this, this);
        //set imei device
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        icoanaSync = (ImageView) findViewById(R.id.icoanaSync);
        icoanaDelete = (ImageView) findViewById(R.id.icoanaDelete);
        listaScanari = (ListView) findViewById(R.id.listaScanarii);
        listaLocati = (ListView) findViewById(R.id.listaLocatii);
        db = new DatabaseHandler(this);
        icoanaStatus = (ImageView)findViewById(R.id.status);
        afisareTimp = (TextView) findViewById(R.id.timpScanare);
        salvareParametrii = getApplicationContext().getSharedPreferences("SalvariParametrii",MODE_PRIVATE);
        animatiesync();
    }

    /**
     * Runs after onCreate and again each time the screen returns to the foreground, so both lists
     * show the current table contents.
     */
    @Override
    protected void onResume() {
        super.onResume();
        afisareScanari();
        afisareLocatii();
    }

    @Override
    public void interogareCompleta(String raspuns) {
        procesareRaspunsInregistrare(raspuns);
    }

    /**
     * Maps cursor columns 2, 3 and 4 to the name, time and status views; the binder below replaces
     * the default text binding for the last two.
     */
    private void afisareScanari() {
        //afisare cursor scanari
        if (dataAdapter != null) dataAdapter.getCursor().close();
        final Cursor cursorsc = db.fetchScanari();
        String[] columns = new String[] {
                cursorsc.getColumnName(2),
                cursorsc.getColumnName(3),
                cursorsc.getColumnName(4)
        };
        dataAdapter = new SimpleCursorAdapter(
                this, R.layout.rand_scanari,
                cursorsc,
                columns,
                new int[] {
                        R.id.numeScanare,
                        R.id.timpScanare,
                        R.id.status
                }, 0);
        dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnindex) {
                // Comparing with the index looked up from column 4's name picks out the status
                // column; returning true stops the adapter from also setting text on it. Any value
                // other than 0, 2 or 3 shows the done icon.
                if (columnindex == cursor.getColumnIndex(cursor.getColumnName(4))) {
                    if (cursor.getString(4).equalsIgnoreCase("0")) {
                        icoanaStatus = (ImageView) view;
                        icoanaStatus.setImageDrawable(getDrawable(R.drawable.ic_cloud_queue));
                    } else if (cursor.getString(4).equalsIgnoreCase("2")) {
                        icoanaStatus = (ImageView) view;
                        icoanaStatus.setImageDrawable(getDrawable(R.drawable.ic_cloud_orange));
                    } else if (cursor.getString(4).equalsIgnoreCase("3")) {
                        icoanaStatus = (ImageView) view;
                        icoanaStatus.setImageDrawable(getDrawable(R.drawable.ic_cloud_off));
                    } else {
                        icoanaStatus = (ImageView) view;
                        icoanaStatus.setImageDrawable(getDrawable(R.drawable.ic_cloud_done));
                    }
                    return true;
                } else if (columnindex == cursor.getColumnIndex(cursor.getColumnName(3))) {
                    afisareTimp = (TextView) view;
                    // Column 3 holds seconds since the epoch; e.g. 90 becomes 90000 ms before it
                    // is formatted in the default time zone.
                    int timp = Integer.valueOf(cursor.getString(3));
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
                    String display = sdf.format(TimeUnit.SECONDS.toMillis(timp));
                    afisareTimp.setText(display);
                    return true;
                }
                // The name column falls back to the adapter's default text binding.
                return false;
            }
        });
        listaScanari.setAdapter(dataAdapter);
        listaScanari.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Scanari.this);
                dialogBuilder.setTitle("Stergere SCANARE");
                dialogBuilder.setMessage("Doriti sa stergeti aceasta SCANARE?");
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        db.removeScanare((int)id);
                        // Refresh list
                        afisareScanari();
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton("ANULARE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog b = dialogBuilder.create();
                b.show();
                return true;
            }
        });
        listaScanari.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // status of the clicked row, not of the last bound row
                cursorsc.moveToPosition(position);
                String str = cursorsc.getString(4);
                if (str.equalsIgnoreCase("2")) {
                    Toast.makeText(getApplicationContext(),"Locatie este inregistrata in baza de date dar nu este activata!",Toast.LENGTH_LONG).show();
                } else if (str.equalsIgnoreCase("3")) {
                    Toast.makeText(getApplicationContext(),"Locatia nu este inregistrata in baza de date!",Toast.LENGTH_LONG).show();
                } else if (str.equalsIgnoreCase("0")) {
                    Toast.makeText(getApplicationContext(),"Scanare salvata cu succes pe telefon!\nPentru trimitere pe server, activati conexiunea la internet si apasati butonul de sincronizare!",Toast.LENGTH_LONG).show();
                } else if (str.equalsIgnoreCase("1")) {
                    Toast.makeText(getApplicationContext(),"Scanare salvata cu succes pe server!",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows cursor columns 1 and 2 as the location uid and name.
     */
    private void afisareLocatii() {
        //afisare cursor locatii
        if (dataAdapterlc != null) dataAdapterlc.getCursor().close();
        Cursor cursorlc = db.fetchLocatii();
        String[] columns = new String[] {
                cursorlc.getColumnName(1),
                cursorlc.getColumnName(2)
        };
        dataAdapterlc = new SimpleCursorAdapter(
                this, R.layout.rand_locatii,
                cursorlc,
                columns,
                new int[] {
                        R.id.uidLocatie,
                        R.id.numeLocatie
                }, 0);
        listaLocati.setAdapter(dataAdapterlc);
    }

    /**
     * Only when countRowsAvailable is positive, sends the row chosen by selectareScanare, with
     * index 0 as uid and index 1 as time. When nothing is left, the sync icon spins 2 s more and
     * then stops; offline, the method does nothing.
     */
    private void uploadScanari() {
        //selectare randuri scari/locatii din baza de date telefon
        //upload scanare cu informatia din baza de date
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) {
            int randuri = db.countRowsAvailable();
            if (randuri > 0) {
                interogareServer.executaInterogareServer(telephonyManager.getDeviceId(),db.selectareScanare()[0],db.selectareScanare()[1],"uploadscanari","0","https://www.app-server.example/app/verif_inreg_scanare.php","verificareImeiUid");
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        icoanaSync.clearAnimation();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Reply 4, 3 or 6 sets status 2, 3 or 1 on the scan found again by selectareScanare()[1], so
     * that selection must still point at the scan just sent. Calling uploadScanari after each
     * update sends the next pending scan; any other reply stops the chain.
     */
    private void procesareRaspunsInregistrare(String raspuns) {
        if (raspuns.equalsIgnoreCase("4")) {
            //locatia nu este activa
            db.modificaStatus(db.selectareScanare()[1],"2");
            afisareScanari();
            afisareLocatii();
            uploadScanari();
        } else if (raspuns.equalsIgnoreCase("3")) {
            //locatie neinregistrata
            db.modificaStatus(db.selectareScanare()[1],"3");
            afisareScanari();
            afisareLocatii();
            uploadScanari();
        } else if (raspuns.equalsIgnoreCase("6")) {
            //raspuns inregistrare ok
            db.modificaStatus(db.selectareScanare()[1],"1");
            afisareScanari();
            afisareLocatii();
            uploadScanari();
        }
    }

    /**
     * Sync button handler; only uploadScanari stops the spinning icon, once no rows remain.
     */
    public void refreshListView(View v) {
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) {
            icoanaSync.startAnimation(rotireSync);
            uploadScanari();
        } else {
            Toast.makeText(getApplicationContext(),"Activati conexiunea la internet!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Delete-all button handler; it does nothing when countAllRowsAvailable is zero, otherwise
     * asks before calling deleteScanari and refreshes only the scan list.
     */
    public void deleteScanari(View v) {
        int randuri = db.countAllRowsAvailable();
        if (randuri > 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Stergere completa SCANARI");
            dialogBuilder.setMessage("Doriti sa stergeti intreaga lista de SCANARI?");
            dialogBuilder.setPositiveButton("STERGERE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    db.deleteScanari();
                    // Refresh list
                    afisareScanari();
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton("ANULARE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog b = dialogBuilder.create();
            b.show();
        }
    }

    /**
     * Built once in onCreate and reused: one full turn from 360 to 0 degrees around the icon's
     * centre every 2 s, repeating until clearAnimation is called.
     */
    private void animatiesync() {
        //animatie icoana sincronizare
        rotireSync = new RotateAnimation(360,0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotireSync.setDuration(2000);
        rotireSync.setInterpolator(new LinearInterpolator());
        rotireSync.setRepeatCount(Animation.INFINITE);
    }

}
