/*
 * Sends one JSON-encoded request to a given URL and hands the text reply to the InterogareCompleta
 * listener passed at construction. Planificari and Scanari each pass themselves as the listener,
 * so replies reach their interogareCompleta. Failures never reach the listener; they only show a
 * toast.
 */
package ro.allerex.nfcsupervisor;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class InterogareServer {

    Context context;
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    SharedPreferences salvareParametrii;
    DatabaseHandler db;
    InterogareCompleta loopjListener;

    public InterogareServer (Context context, InterogareCompleta listener) {
        this.db = new DatabaseHandler(context);
        this.context = context;
        this.loopjListener = listener;
    }

    /**
     * Wraps the five values in a single map inside a list, so the server gets a JSON array with
     * one object, posted under the form field named by continut. url and continut pick the
     * endpoint and the field; the other arguments become tfimei, tfuid, tftimp, tfupload and
     * parametru.
     */
    public void executaInterogareServer(String imei, String uid, String timp, String upload, String parametru, String url, String continut) {
        ArrayList<HashMap<String, String>> userList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tfimei",imei);
        map.put("tfuid",uid);
        map.put("tftimp",timp);
        map.put("tfupload",upload);
        map.put("parametru",parametru);
        userList.add(map);
        Gson gson = new GsonBuilder().create();
        params.put(continut,gson.toJson(userList));
        client.post(url,params ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String raspuns = new String(responseBody);
                // The listener receives the raw reply and alone decides what it means.
                loopjListener.interogareCompleta (raspuns);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // When Http response code is '404'
                if(statusCode == 404) {
                    Toast.makeText(context, R.string.requestedresourcenotfound, Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if(statusCode == 500) {
                    Toast.makeText(context, R.string.somethingwrongatserverside, Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(context, statusCode +context.getString(R.string.unexpectederrornotconnecttointernet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
