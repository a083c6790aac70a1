/*
 * Lets a user swap one assigned work program for another. The screen has an old-program slot and a
 * new-program slot, each filled by picking from a list the server sends, and the chosen pair is
 * then sent back to the server. The saved statusMod preference picks the flow: with 3, or with 2
 * and supervisorToogle 1, selection is shown at once. With 4, the user must first scan an NFC tag,
 * and its UID in hex goes with the requests. Requests go through InterogareServer, and its replies
 * come back through interogareCompleta. There they are sorted by text into list loading, messages
 * or closing the screen. mapListV and mapListN keep the last loaded lists, which the dialog click
 * handlers read by position.
 */
package ro.allerex.nfcsupervisor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that acts as the InterogareCompleta listener for its own InterogareServer, so every
 * server reply for this screen arrives in interogareCompleta.
 */
public class SchimbTura extends Activity implements InterogareCompleta
{

    // id tag
    String numarformathexUid;

    // preferintele salvate pe device
    SharedPreferences salvareParametrii;

    /**
     * Supplies getDeviceId as the first request argument in every request except the mode-4 swap
     * in schimbaTura.
     */
    TelephonyManager telephonyManager;

    // interogare server
    InterogareServer interogareServer;

    // toast
    ShowToast toast;

    // flag update nfc
    boolean asteaptaScanareTag;

    // texviews, layouts
    LinearLayout afisareSelectareProgram;

    LinearLayout programVechi;

    LinearLayout programNou;

    /**
     * Scan prompt, shown exactly while afisareSelectareProgram is hidden; afisareDupaMod and
     * onNewIntent always switch the two together.
     */
    TextView afisareScanareTag;

    /**
     * The text "Selecteaza..." marks an empty slot; schimbaTura tests its prefix and refuses to
     * send while it is still there.
     */
    TextView vnumeProgram;

    TextView vinterval;

    /**
     * Shows no text from the row, only a background color chosen from the row status.
     */
    TextView vstatus;

    /**
     * Holds the id of the chosen old program, which schimbaTura sends as the old-program argument.
     */
    TextView vidProgram;

    TextView nnumeProgram;

    TextView ninterval;

    TextView nstatus;

    /**
     * Holds the id of the chosen new program, which schimbaTura sends after the old id.
     */
    TextView nidProgram;

    // progrese de bara
    ProgressBar spinner;

    /**
     * Rebuilt every time the old-program dialog opens, always over mapListV.
     */
    CustomAdapter adapterV;

    CustomAdapter adapterN;

    /**
     * Rows parsed from a 3q-2w reply, keyed nume, interval, status and idprogram; the dialog click
     * handler indexes it by list position.
     */
    List<HashMap<String, String>> mapListV;

    /**
     * Rows parsed from a 4q-2w reply, same keys as mapListV, cleared before each new-program
     * request.
     */
    List<HashMap<String, String>> mapListN;


    /**
     * A single inner array, so by Android's tech-list matching a tag fits ACTION_TECH_DISCOVERED
     * only if it supports all eight listed techs; the TAG_DISCOVERED action in asteptareNfcTag
     * still catches other tags.
     */
    private final String[][] techList = new String[][]
            {{NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(),  NfcV.class.getName(), IsoDep.class.getName(),MifareClassic.class.getName(), MifareUltralight.class.getName(), Ndef.class.getName()}};



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.afisare_schimb_tura);

        // Must follow setContentView because findViewById only finds views of the inflated layout,
        // and must precede afisareDupaMod, which uses those views and the preferences.
        declarareParametrii();
        afisareDupaMod();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Foreground dispatch is turned on at each resume and off in onPause, since Android allows
        // it only while the activity is in front.
        asteptareNfcTag();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Pairs with asteptareNfcTag; dispatch has to be disabled before the activity leaves the
        // foreground.
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only ACTION_TAG_DISCOVERED is handled; intents with the NDEF or TECH actions also
        // registered in asteptareNfcTag pass through without effect.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))
        {
            // Set only in mode 4 before a scan, so taps in other modes or after the first scan are
            // ignored.
            if (asteaptaScanareTag)
            {
                    // preluare uid
                    byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                    // Example: UID bytes {0x04, 0xA1} become "04A1", the string later sent as the
                    // tag id in mode-4 requests.
                    numarformathexUid = ByteArrayToHexString(uid);

                    // Cleared so a later tap cannot replace the stored UID while programs are
                    // being picked.
                    asteaptaScanareTag = false;

                    //buton schimb
                    afisareSelectareProgram.setVisibility(View.VISIBLE);

                    //tag
                    afisareScanareTag.setVisibility(View.INVISIBLE);

                    //reseteaza progrmele afisate
                    vnumeProgram.setText("Selecteaza...");
                    // Both slots go back to the placeholder, so schimbaTura blocks sending until a
                    // program is picked again on each side.
                    nnumeProgram.setText("Selecteaza...");

            }
        }

    }

    private void afisareDupaMod()
    {
        // Java binds && tighter than ||, so this holds for statusMod 3, or for statusMod 2 with
        // supervisorToogle 1; the click handlers repeat the same test. Any mode other than these
        // and 4 leaves the layout's own visibilities and asteaptaScanareTag at false.
        if (salvareParametrii.getInt("statusMod", 0) == 3 || salvareParametrii.getInt("statusMod", 0) == 2 && salvareParametrii.getInt("supervisorToogle", 0) == 1)
        {   //buton schimb
            asteaptaScanareTag = false;
            afisareSelectareProgram.setVisibility(View.VISIBLE);

            //tag
            afisareScanareTag.setVisibility(View.INVISIBLE);

            //reseteaza progrmele afisate
            vnumeProgram.setText("Selecteaza...");
            nnumeProgram.setText("Selecteaza...");
        }
        else
        {
            if (salvareParametrii.getInt("statusMod", 0) == 4)
            {
                // Mode 4 starts by waiting for a tag; onNewIntent later swaps the prompt for the
                // selection view.
                asteaptaScanareTag = true;

                afisareSelectareProgram.setVisibility(View.INVISIBLE);

                //tag
                afisareScanareTag.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Replies starting with 3q-2w or 4q-2w carry a JSON array after their first five characters
     * and fill the old or new list. The exact replies 2q-2w, 1q-2w and S, with case ignored, map
     * to fixed messages, and S also closes the screen. Any other reply is shown as it is.
     */
    private void procesareRaspunsInregistrare(String raspuns )
    {

        if (raspuns.startsWith("3q-2w"))
        {
            // Also stops tag handling once an old-program list has arrived.
            asteaptaScanareTag = false;

            JSONArray arr;

            try
            {
                // substring(5) drops the five-character prefix; for "3q-2w[{...}]" the parser gets
                // "[{...}]".
                arr = new JSONArray(raspuns.substring(5));

                if (arr.length() != 0)
                {


                    for (int i = 0; i < arr.length(); i++)
                    {
                        // Each element needs numeProgram, oraStartStop, activInactiv and
                        // idProgram. A missing key throws JSONException, which ends the loop but
                        // keeps the rows already added.
                        JSONObject obj = (JSONObject) arr.get(i);

                        HashMap<String, String> mapV = new HashMap<String, String>();

                        mapV.put("nume", obj.get("numeProgram").toString());
                        mapV.put("interval", obj.get("oraStartStop").toString());
                        mapV.put("status", obj.get("activInactiv").toString());
                        mapV.put("idprogram", obj.get("idProgram").toString());

                        mapListV.add(mapV);
                    }

                }
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            // Opens even after a parse failure or an empty array, listing whatever mapListV holds
            // at that point.
            loadAlertDialog("V");

        }
        else
        {
            if (raspuns.startsWith("4q-2w"))
            {
                JSONArray arr;

                try
                {
                    // Same parsing as the old-program branch, filling mapListN instead.
                    arr = new JSONArray(raspuns.substring(5));

                    if (arr.length() != 0)
                    {
                        for (int i = 0; i < arr.length(); i++)
                        {
                            JSONObject obj = (JSONObject) arr.get(i);

                            HashMap<String, String> mapN = new HashMap<String, String>();

                            mapN.put("nume", obj.get("numeProgram").toString());
                            mapN.put("interval", obj.get("oraStartStop").toString());
                            mapN.put("status", obj.get("activInactiv").toString());
                            mapN.put("idprogram", obj.get("idProgram").toString());

                            mapListN.add(mapN);
                        }

                    }
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                loadAlertDialog("N");
            }
            else
            {
                    // Exact matches, unlike the prefix tests above, so these replies carry no
                    // payload.
                    if (raspuns.equalsIgnoreCase("2q-2w"))
                    {
                        Toast.makeText(getApplicationContext(), "Nu exista programe disponibile!", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (raspuns.equalsIgnoreCase("1q-2w"))
                        {
                            Toast.makeText(getApplicationContext(), "Nu aveti alocat un program flexibil sau sunteti deja pontat de checkin!", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if(raspuns.equalsIgnoreCase("S"))
                            {
                                toast.showToast(getApplicationContext(), "Tura schimbata cu succes!") ;
                                // A successful swap closes this activity, and the user sees no
                                // further state here.
                                finish();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), raspuns, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
            }
        }


    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xff turns
     * (byte)0xA1 = -95 into 161, so (161>>4)&0x0f = 10 gives "A" and 161&0x0f = 1 gives "1". An
     * empty array gives an empty string.
     */
    private String ByteArrayToHexString(byte [] inarray)
    {
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out = "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * Replies from every button on this screen land here and share one parser, so the reply text
     * alone decides what happens.
     */
    @Override
    public void interogareCompleta(String raspuns)
    {
        procesareRaspunsInregistrare(raspuns);
    }

    /**
     * Creates the helpers and loads the SalvariParametrii preferences that every mode check reads.
     * It also binds the views and creates the two empty row lists that the reply parser appends
     * to.
     */
    private void declarareParametrii()
    {
        //toast
        toast  = new ShowToast();

        // preluare informatii de pe device
        interogareServer = new InterogareServer(this, this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        //preferintele pe device
        salvareParametrii = this.getApplicationContext()
                .getSharedPreferences("SalvariParametrii", MODE_PRIVATE);

        //layout lui selectare programe
        afisareSelectareProgram = (LinearLayout) findViewById(R.id.afisareSelectarePrograme);
        //Layout lui programvechi
        programVechi = (LinearLayout) findViewById(R.id.programvechi);
        //Layout lui programnou
        programNou = (LinearLayout) findViewById(R.id.programnou);
        //text afisare tag
        afisareScanareTag = (TextView) findViewById(R.id.afisareScanareTag);

        //textview-urile lui vschimb
        vnumeProgram = (TextView) findViewById(R.id.vnumeProgram);
        vinterval = (TextView) findViewById(R.id.voraStartStop);
        vstatus = (TextView) findViewById(R.id.vactivInActiv);
        vidProgram = (TextView) findViewById(R.id.vidProgram);
        //textview-urile lui nschimb
        nnumeProgram = (TextView) findViewById(R.id.numeProgram);
        ninterval = (TextView) findViewById(R.id.oraStartStop);
        nstatus= (TextView) findViewById(R.id.activInActiv);
        nidProgram= (TextView) findViewById(R.id.idProgram);



        //mapListV - Map List pentru programul vechi
        mapListV = new ArrayList<HashMap<String,String>>();
        //mapListN - Map List pentru programul nou
        mapListN = new ArrayList<HashMap<String,String>>();
    }

    /**
     * Builds a new adapter over the matching list and shows it in a dialog. Picking a row closes
     * the dialog and copies that row's name, interval, id and status color into the slot. "V"
     * selects the old list; any other argument selects the new one.
     */
    private void loadAlertDialog(String tipLista)
    {
        if(tipLista=="V")
        {
            adapterV = new CustomAdapter(this, mapListV, R.layout.rand_schimb_tura, new String[] { "nume", "interval","status","idprogram" }, new int[] { R.id.numeProgram, R.id.oraStartStop, R.id.activInActiv, R.id.idProgram });

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SchimbTura.this);
            View convertView = getLayoutInflater().inflate(R.layout.custom, null);

            alertDialog.setView(convertView);
            alertDialog.setTitle("Programele mele");
            ListView lv = (ListView) convertView.findViewById(R.id.listView1);
            lv.setAdapter(adapterV);

            final AlertDialog b = alertDialog.create();
            b.show();


            // The clicked position indexes mapListV directly, which matches the adapter as long as
            // the list is not cleared while the dialog is open.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    b.cancel();
                    HashMap<String, String> map = mapListV.get(position);

                    vnumeProgram.setText(map.get("nume"));
                    vinterval.setText(map.get("interval"));

                    // Status Y in any case gets R.color.verde; every other value gets R.color.gri.
                    if(map.get("status").equalsIgnoreCase("Y"))
                    {
                        vstatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.verde));
                    }
                    else
                    {
                        vstatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gri));
                    }
                    // The id text is what schimbaTura sends, so it has to be set together with the
                    // visible name.
                    vidProgram.setText(map.get("idprogram"));
                }
            });

        }
        else
        {
            // Mirror of the branch above for mapListN and the new-program slot, titled for the
            // available programs.
            adapterN = new CustomAdapter(this, mapListN, R.layout.rand_schimb_tura, new String[] { "nume", "interval","status","idprogram" }, new int[] { R.id.numeProgram, R.id.oraStartStop, R.id.activInActiv, R.id.idProgram });

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SchimbTura.this);
            View convertView = getLayoutInflater().inflate(R.layout.custom, null);

            alertDialog.setView(convertView);
            alertDialog.setTitle("Programe disponibile");
            ListView lv = (ListView) convertView.findViewById(R.id.listView1);
            lv.setAdapter(adapterN);

            final AlertDialog b = alertDialog.create();
            b.show();


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    b.cancel();
                    // Reads mapListN at the clicked position; the filled slot is the one
                    // schimbaTura checks second.
                    HashMap<String, String> map = mapListN.get(position);

                    nnumeProgram.setText(map.get("nume"));
                    ninterval.setText(map.get("interval"));

                    if(map.get("status").equalsIgnoreCase("Y"))
                    {
                        nstatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.verde));
                    }
                    else
                    {
                        nstatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gri));
                    }
                    nidProgram.setText(map.get("idprogram"));
                }
            });

        }



    }

    // onClick pentu buton close - schimb tura
    public void inchideFereastraST(View view)
    {
        // Closes without sending anything to the server.
        finish();
    }

    // onClick pentu buton program vechi
    public void clickProgramVechi(View view)
    {
        // Without connectivity, as reported by CheckEnabledStatus, only a toast appears and no
        // request is sent.
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) // conectare internet
        {
            if (salvareParametrii.getInt("statusMod", 0) == 3 || salvareParametrii.getInt("statusMod", 0) == 2 && salvareParametrii.getInt("supervisorToogle", 0) == 1) //verificare mod sesizoare
            {
                // Cleared before the request so the reply refills the list instead of adding to an
                // earlier one.
                mapListV.clear();

                // Sends the device id, the literals "0" and "0", list type V and request code 3.
                interogareServer
                        .executaInterogareServer(
                                telephonyManager.getDeviceId(),
                                "0",
                                "0",
                                "V",
                                "3",
                                "https://www.pontaj-server.example/pontaj/android/schimb_tura.php", "schimbTura");

            }
            else
            {
                // In mode 4 the tag UID takes the second position and the request code is 4; in
                // any other mode the click does nothing.
                if (salvareParametrii.getInt("statusMod", 0) == 4) //verificare mod pontaj nfc
                {
                    mapListV.clear();

                    interogareServer
                            .executaInterogareServer(
                                    telephonyManager.getDeviceId(),
                                    numarformathexUid,// id tag nfc
                                    "0",
                                    "V",
                                    "4",
                                    "https://www.pontaj-server.example/pontaj/android/schimb_tura.php", "schimbTura");
                }
            }
        }
        else // nu exista conexiunea la internet
        {
            toast.showToast(getApplicationContext(), "Activati conexiunea la internet!") ;
        }
    }

    // onClick pentu buton program nou
    public void clickProgramNou(View view)
    {
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) // conectare internet
        {
            if (salvareParametrii.getInt("statusMod", 0) == 3 || salvareParametrii.getInt("statusMod", 0) == 2 && salvareParametrii.getInt("supervisorToogle", 0) == 1) //verificare mod sesizoare
            {
                // Same pattern as clickProgramVechi, with list type N so the reply arrives with
                // the 4q-2w prefix.
                mapListN.clear();

                interogareServer
                        .executaInterogareServer(
                                telephonyManager.getDeviceId(),
                                "0",
                                "0",
                                "N",
                                "3",
                                "https://www.pontaj-server.example/pontaj/android/schimb_tura.php", "schimbTura");
            }
            else
            {
                if (salvareParametrii.getInt("statusMod", 0) == 4) //verificare mod pontaj nfc
                {
                    mapListN.clear();

                    interogareServer
                            .executaInterogareServer(
                                    telephonyManager.getDeviceId(),
                                    numarformathexUid,// id tag nfc
                                    "0",
                                    "N",
                                    "4",
                                    "https://www.pontaj-server.example/pontaj/android/schimb_tura.php", "schimbTura");

                }
            }
        }
        else // nu exista conexiunea la internet
        {
            toast.showToast(getApplicationContext(), "Activati conexiunea la internet!") ;
        }
    }


    // onClick pentu buton schimba tura
    public void schimbaTura(View view)
    {
        if (CheckEnabledStatus.isInternetConnected(getApplicationContext())) // conectare internet
        {
            if (salvareParametrii.getInt("statusMod", 0) == 3 || salvareParametrii.getInt("statusMod", 0) == 2 && salvareParametrii.getInt("supervisorToogle", 0) == 1) //verificare mod sesizoare
            {
                // A slot still starting with Selecteaza has not been picked; the old slot is
                // checked first, then the new one.
                if(vnumeProgram.getText().toString().startsWith("Selecteaza"))
                {
                    Toast.makeText(getApplicationContext(),"Selecteaza programul pe care vrei sa il inlocuiesti!",Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (nnumeProgram.getText().toString().startsWith("Selecteaza"))
                    {
                        Toast.makeText(getApplicationContext(), "Selecteaza programul nou!", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Sends the device id, the new program name, the old id, the new id and
                        // request code 1; a reply of S then closes the screen.
                        interogareServer
                                .executaInterogareServer(
                                        telephonyManager.getDeviceId(),
                                        nnumeProgram.getText().toString(),
                                        vidProgram.getText().toString(),
                                        nidProgram.getText().toString(),
                                        "1",
                                        "https://www.pontaj-server.example/pontaj/android/schimb_tura.php", "schimbTura");
                    }
                }
            }
            else
            {
                if (salvareParametrii.getInt("statusMod", 0) == 4) //verificare mod pontaj nfc
                {
                    if(vnumeProgram.getText().toString().startsWith("Selecteaza"))
                    {
                        Toast.makeText(getApplicationContext(),"Selecteaza programul pe care vrei sa il inlocuiesti!",Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (nnumeProgram.getText().toString().startsWith("Selecteaza"))
                        {
                            Toast.makeText(getApplicationContext(), "Selecteaza programul nou!", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The mode-4 swap sends the new program name, the tag UID, the old id,
                            // the new id and request code 2.
                            interogareServer
                                    .executaInterogareServer(
                                            nnumeProgram.getText().toString(),
                                            numarformathexUid,// id tag nfc
                                            vidProgram.getText().toString(),
                                            nidProgram.getText().toString(),
                                            "2",
                                            "https://www.pontaj-server.example/pontaj/android/schimb_tura.php", "schimbTura");
                        }
                    }
                }
            }
        }
        else // nu exista conexiunea la internet
        {
            // The same connectivity message as the list buttons.
            toast.showToast(getApplicationContext(), "Activati conexiunea la internet!") ;
        }

    }

    private void asteptareNfcTag()
    {
        // Targets this class with FLAG_ACTIVITY_SINGLE_TOP, so the running instance gets the tag
        // in onNewIntent instead of a new copy being started.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Runs on every resume whatever the mode, so tags are routed here even when
        // asteaptaScanareTag is false, and onNewIntent then ignores them.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{filter}, techList);
    }


}
