/*
 * Registration form screen that collects name, company, city, address and phone number and sends
 * them to the server together with the device's IMEI. The layout's button handler
 * verificareFormularSpatiiGoale checks the five fields in order. Only when none is empty does it
 * call trimitereFormular, which posts the values as JSON. declarareParametrii must run from
 * onCreate before either handler, since it binds every view field. The server's text reply decides
 * whether the screen closes.
 */
package ro.allerex.nfcsupervisor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FormularUtilizatorNou extends AppCompatActivity {

    /**
     * Input fields read at send time; each has a matching TextInputLayout below that receives
     * focus when its field is empty.
     */
    EditText nume, companie, oras, adresa, numar_telefon;
    TelephonyManager telephonyManager;
    TextInputLayout tnume, tcompanie, toras, tadresa, tnumar_telefon;
    SharedPreferences salvareParametrii;
    ShowToast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formular_utilizator_nou);
        declarareParametrii();
    }

    /**
     * Gives focus to the view and, only if the view accepted it, asks the window to keep the soft
     * keyboard visible so the user can type into the empty field at once.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Click handler from the layout. Only the first empty field in the order name, company, city,
     * address, phone is reported; e.g. with name filled and company empty, the company toast shows
     * and nothing is sent.
     */
    public void verificareFormularSpatiiGoale(View v) {
        if (TextUtils.isEmpty(nume.getText().toString())) {
            Toast.makeText(getApplicationContext(),"Introduceti date la Nume",Toast.LENGTH_LONG).show();
            requestFocus(tnume);
            tnume.setGravity(33);
        } else if (TextUtils.isEmpty(companie.getText().toString())) {
            Toast.makeText(getApplicationContext(),"Introduceti date la Companie",Toast.LENGTH_LONG).show();
            requestFocus(tcompanie);
        } else if (TextUtils.isEmpty(oras.getText().toString())) {
            Toast.makeText(getApplicationContext(),"Introduceti date la Oras",Toast.LENGTH_LONG).show();
            requestFocus(toras);
        } else if (TextUtils.isEmpty(adresa.getText().toString())) {
            Toast.makeText(getApplicationContext(),"Introduceti date la Adresa",Toast.LENGTH_LONG).show();
            requestFocus(tadresa);
        } else if (TextUtils.isEmpty(numar_telefon.getText().toString())) {
            Toast.makeText(getApplicationContext(),"Introduceti date la Numar telefon",Toast.LENGTH_LONG).show();
            requestFocus(tnumar_telefon);
        } else {
            trimitereFormular();
        }
    }

    /**
     * Must run after setContentView, since findViewById looks views up in the inflated layout;
     * otherwise the fields stay null and the handlers fail.
     */
    private void declarareParametrii(){
        nume = (EditText) findViewById(R.id.input_nume);
        companie = (EditText) findViewById(R.id.input_companie);
        oras = (EditText) findViewById(R.id.input_oras);
        adresa = (EditText) findViewById(R.id.input_adresa);
        numar_telefon = (EditText) findViewById(R.id.input_numar_telefon);
        tnume = (TextInputLayout) findViewById(R.id.nume);
        tcompanie = (TextInputLayout) findViewById(R.id.companie);
        toras = (TextInputLayout) findViewById(R.id.oras);
        tadresa = (TextInputLayout) findViewById(R.id.adresa);
        tnumar_telefon = (TextInputLayout) findViewById(R.id.numar_telefon);
        salvareParametrii = getApplicationContext().getSharedPreferences("SalvariParametrii", MODE_PRIVATE);
        toast = new ShowToast();
    }

    /**
     * Builds a one-element list holding a single map of six keys and sends it as a JSON array
     * string under the form field formularInregTf, e.g. [{"tfnume":"...",...}]. The post is
     * asynchronous, so this returns at once and the reply arrives later in procesareRaspuns or
     * onFailure.
     */
    public void trimitereFormular() {
        //set imei device
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //inceput preluare info si upload
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        ArrayList<HashMap<String, String>> userList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tfnume",nume.getText().toString());
        map.put("tfcompanie",companie.getText().toString());
        map.put("tforas",oras.getText().toString());
        map.put("tfadresa",adresa.getText().toString());
        map.put("tfnumartf",numar_telefon.getText().toString());
        // getDeviceId needs the READ_PHONE_STATE permission; its value identifies the phone to the
        // server as tfimei.
        map.put("tfimei",telephonyManager.getDeviceId());
        userList.add(map);
        params.put("formularInregTf",new GsonBuilder().create().toJson(userList));
        client.post("https://www.app-server.example/android/inreg_telefon.php",params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset before it is matched against
                // the expected codes.
                String raspuns = new String(responseBody);
                procesareRaspuns(raspuns);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // When Http response code is '404' 
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), R.string.requestedresourcenotfound, Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), R.string.somethingwrongatserverside, Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(getApplicationContext(), statusCode + getString(R.string.unexpectederrornotconnecttointernet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reply "1" confirms the registration and closes the screen; "0" shows an error and keeps it
     * open; any other text, including a code with surrounding whitespace, matches neither branch.
     */
    private void procesareRaspuns(String raspuns) {
        if (raspuns.equalsIgnoreCase("1")) {
            toast.showToast(getApplicationContext(),"Date de inregistrare trimise cu succes! Asteptati activarea telefonului!");
            finish();
        } else if (raspuns.equalsIgnoreCase("0")) {
            Toast.makeText(getApplicationContext(),"Eroare in sistem! Va rugam reincercati!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Button handler that closes the form without sending anything.
     */
    public void back_main_activity(View v) {
        finish();
    }
}
