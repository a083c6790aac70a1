/*
 * Shows a form for a new location tied to the tag uid passed in the launching intent's "uidtag"
 * extra. The validation handler requires a non-empty name; trimitereFormular then packs the
 * fields, the uid and the device id into JSON and posts them asynchronously. procesareRaspuns
 * handles the server's reply: it closes the activity on "lda" and shows an error on "lnu". Network
 * failures are reported as toasts chosen by HTTP status.
 */
package ro.allerex.nfcsupervisor;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FormularLocatieNoua extends AppCompatActivity {
    //Variabile
    Bundle extras;
    EditText nume, companie;
    EditText oras, adresa;
    EditText numar_telefon;
    String uidtag;
    TelephonyManager telephonyManager;
    View layout;
    TextView toastTextView;
    ShowToast toast;
    TextInputLayout tnume,tcompanie,toras,tadresa,tnumar_telefon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formular_locatie_noua);
        // trimitereFormular reads "uidtag" from these extras later; an intent started without
        // extras leaves this null.
        extras = getIntent().getExtras();
        nume = (EditText) findViewById(R.id.input_nume);
        companie = (EditText) findViewById(R.id.input_companie);
        oras = (EditText) findViewById(R.id.input_oras);
        adresa = (EditText) findViewById(R.id.input_adresa);
        numar_telefon = (EditText) findViewById(R.id.input_numar_telefon);
        tnume= (TextInputLayout) findViewById(R.id.nume);
        tcompanie= (TextInputLayout) findViewById(R.id.companie);
        toras= (TextInputLayout) findViewById(R.id.oras);
        tadresa= (TextInputLayout) findViewById(R.id.adresa);
        tnumar_telefon= (TextInputLayout) findViewById(R.id.numar_telefon);
        toast = new ShowToast();
    }
    private void requestFocus(View view) {
        // The soft keyboard is forced visible for this window only when the view actually takes
        // focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    public void verificareFormularSpatiiGoale(View view) {
        // Only the name is checked; the other fields may be empty and are sent as empty strings.
        if (TextUtils.isEmpty(nume.getText().toString())) {
            Toast.makeText(getApplicationContext(), "Introduceti date la Nume", Toast.LENGTH_LONG).show();
            requestFocus(tnume);
            tnume.setGravity(33);
        } else {
            trimitereFormular();
        }
    }
    public void trimitereFormular() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final AsyncHttpClient client = new AsyncHttpClient(); // crearea clientului de android
        final RequestParams params = new RequestParams();     // crearea parametrilor standard de http
        // The payload is a JSON array holding one object with the keys nume, companie, oras,
        // adresa, telefon, taguid and tfimei; the key order inside it follows HashMap iteration,
        // not insertion order.
        ArrayList<HashMap<String, String>> userList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("nume", nume.getText().toString());
        map.put("companie", companie.getText().toString());
        map.put("oras", oras.getText().toString());
        map.put("adresa", adresa.getText().toString());
        map.put("telefon", numar_telefon.getText().toString());
        map.put("taguid", extras.getString("uidtag"));
        map.put("tfimei", telephonyManager.getDeviceId());
        userList.add(map);
        // Both the parameter name formularModTrei and the endpoint are the same ones
        // FormularModTrei uses.
        params.put("formularModTrei", new GsonBuilder().create().toJson(userList));
        client.post("https://www.tag-server.example/pontaj/android/inreg_tag_mod_trei.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                procesareRaspuns(new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // 404 and 500 get their own messages; any other status is shown as its number
                // followed by the generic connectivity message.
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), R.string.requestedresourcenotfound,
                            Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), R.string.somethingwrongatserverside,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            statusCode + getString(R.string.unexpectederrornotconnecttointernet),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    private void procesareRaspuns(String raspuns) {
        // The whole body is compared ignoring case, so "LDA" also succeeds, but a body with extra
        // whitespace matches neither branch and nothing is shown.
        if(raspuns.equalsIgnoreCase("lda")){
            toast.showToast(getApplicationContext(),"Locatie inregistrata cu succes!");
            // Because the activity finishes only on success, the form stays open with its input
            // for a retry after "lnu" or a failure.
            this.finish();
        }
        else if(raspuns.equalsIgnoreCase("lnu")){
            Toast.makeText(getApplicationContext(), "Eroare in sistem! Va rugam reincercati!", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Closes the form without sending anything.
     */
    public void inchideFereastra(View view) {
        this.finish();
    }
}
