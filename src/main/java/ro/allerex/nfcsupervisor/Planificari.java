/*
 * Screen that lists the schedule entries stored for one day, starting with today. dataCal holds
 * that day as yyyy-MM-dd, and every database call and server query uses it. When online,
 * uploadPlanif clears the day's local rows and queries the server. The reply comes back through
 * interogareCompleta, updatePlanif parses it into new rows, and afisarePlanif shows them. When
 * offline, the stored rows are shown directly.
 */
package ro.allerex.nfcsupervisor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Planificari extends Activity implements InterogareCompleta {

    private DatabaseHandler db;
    private SimpleCursorAdapter dataAdapterpl;
    TextView dataTitlu;
    ListView listaPlanif;
    ProgressBar spinner;
    InterogareServer interogareServer;
    TelephonyManager telephonyManager;
    String dataCal;

    /**
     * Last picked date, used to open the picker on it; the month is zero-based as in Calendar.
     */
    private int mYear, mMonth, mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interogareServer = new InterogareServer(this, this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        setContentView(R.layout.afisare_planificari);
        db = new DatabaseHandler(this);
        listaPlanif = (ListView) findViewById(R.id.listaPlanif);
        dataTitlu = (TextView) findViewById(R.id.dataTitlu);
        spinner = (ProgressBar) findViewById(R.id.progressBar);
        //Evidentiere data de azi din planificari
        Calendar c1 = Calendar.getInstance();
        mYear = c1.get(Calendar.YEAR);
        mMonth = c1.get(Calendar.MONTH);
        mDay = c1.get(Calendar.DAY_OF_MONTH);
        // Title uses the default locale's short weekday and month names, while dataCal below uses
        // digits only, for the database and server.
        dataTitlu.setText(String.format("%1$ta, %1$te %1$tb", c1));
        dataCal = String.format("%1$tY-%1$tm-%1$td",c1);
        //stergere planif vechi
        db.removePlanifVechi(dataCal);
        // comparare planificari de pe server si telefon
        uploadPlanif();
    }

    @Override
    public void interogareCompleta(String raspuns) {
        procesareRaspunsInregistrare(raspuns);
    }

    /**
     * Layout click handler. On a pick it empties the list and rebuilds dataCal before reloading;
     * e.g. picking the third month gives monthOfYear 2 and a middle part of 03.
     */
    public void afisareCalendar(View v){

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        listaPlanif.setAdapter(null);
                        dataCal = String.format("%04d-%02d-%02d",year,monthOfYear + 1,dayOfMonth);
                        Calendar c2 = Calendar.getInstance();
                        // Zeroes every field first, because the six-argument set leaves
                        // milliseconds untouched.
                        c2.setTimeInMillis(0);
                        c2.set(year,monthOfYear, dayOfMonth,0,0,0);
                        Date SelectedDate = c2.getTime();
                        String dataSelectata = new SimpleDateFormat("EEE, dd MMM").format(SelectedDate);
                        dataTitlu.setText(dataSelectata);
                        uploadPlanif();
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * The spinner is shown only on the server path, and either afisarePlanif or the reply branch
     * that stores nothing hides it. Deleting the day's rows before the query leaves only the rows
     * from this reply stored for that day.
     */
    private void uploadPlanif() {
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) {
            spinner.setVisibility(View.VISIBLE);
            db.removePlanifDataAzi(dataCal);
            interogareServer.executaInterogareServer(telephonyManager.getDeviceId(),"farauid",dataCal,"faraupload","0","https://www.app-server.example/app/verif_planif.php","verifPlanif");
        } else {
            afisarePlanif();
        }
    }

    /**
     * Only replies starting with 9 are handled. After splitting on ddd, part 1 is the day and part
     * 2 the JSON array of entries, e.g. 9ddd<day>ddd[...]. When part 1 equals 9je, nothing is
     * stored and the spinner is just hidden.
     */
    private void procesareRaspunsInregistrare(String raspuns) {
        if (raspuns.startsWith("9")) {
            String[] descompunereRaspuns = raspuns.split("ddd");
            if (!descompunereRaspuns[1].equalsIgnoreCase("9je")) {
                updatePlanif(descompunereRaspuns[1],descompunereRaspuns[2]);
                afisarePlanif();
            } else {
                spinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each object must carry plocatie, porastart and poraend; times are cut to their first five
     * characters, e.g. 08:30:00 becomes 08:30. A JSON error is logged, and rows added before it
     * stay stored.
     */
    private void updatePlanif(String data, String raspunsJson) {
        try {
            final JSONArray arr = new JSONArray(raspunsJson);
            if (arr.length() != 0) {
                for (int i = 0; i < arr.length(); i++){
                    JSONObject obj = (JSONObject)arr.get(i);
                    db.adddataPlanif(obj.get("plocatie").toString(),obj.get("porastart").toString().substring(0,5),obj.get("poraend").toString().substring(0,5),data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the previous adapter's cursor before opening a new one for dataCal, then maps its
     * columns 1 to 3 to the location, start and end views.
     */
    private void afisarePlanif() {
        //afisare cursor planificari
        if (dataAdapterpl != null) dataAdapterpl.getCursor().close();
        Cursor cursorpl = db.fetchPlanificari(dataCal);
        String[] columns = new String[] {
                cursorpl.getColumnName(1),
                cursorpl.getColumnName(2),
                cursorpl.getColumnName(3)
        };
        dataAdapterpl = new SimpleCursorAdapter(
                this, R.layout.rand_planif,
                cursorpl,
                columns,
                new int[] {
                        R.id.plLocatie,
                        R.id.plOraStart,
                        R.id.plOraEnd
                }, 0);
        listaPlanif.setAdapter(dataAdapterpl);
        spinner.setVisibility(View.GONE);
    }


}
