/*
 * Keeps a local SQLite store with three tables: tag scans, schedules per location and date, and
 * locations that map a tag uid to a name. Inserting a scan looks up its name in the locations
 * table, so a scan stores a real name only if its location was loaded first; otherwise it stores
 * "Necunoscut". Scan rows carry a text status that modificaStatus changes and that the select and
 * count helpers test for "0", "2" and "3". Each public data method opens its own database handle
 * and closes it before returning.
 */
package ro.allerex.nfcsupervisor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DBTelefon";
    private static final String TABEL_SCANARI = "DBScanari";
    private static final String S_ID = "_id";
    private static final String S_UID = "uid";
    private static final String S_NUME = "numeuid";
    private static final String S_TIMP = "timp";
    private static final String S_STATUS = "status";
    private static final String TABEL_PLANIFICARI = "DBPlanificari";
    private static final String P_ID = "_id";
    private static final String P_LOCATIE = "locatie";
    private static final String P_ORASTART = "orastart";
    private static final String P_ORAEND = "oraend";
    /**
     * The column names "dataplanificare" and "orastart" are also written literally in
     * fetchPlanificari, so renaming P_DATA or P_ORASTART means changing those strings too.
     */
    private static final String P_DATA = "dataplanificare";
    private static final String TABEL_LOCATII = "DBLocatii";
    private static final String L_ID = "_id";
    private static final String L_UID = "uidserver";
    private static final String L_NAME = "numeserver";

    public DatabaseHandler(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Status is stored as TEXT, so the lookups that bind "0", "2" or "3" compare strings, not
        // numbers.
        String CREATE_SCANARI_TABEL = "CREATE TABLE " + TABEL_SCANARI + "(" + S_ID + " INTEGER PRIMARY KEY," + S_UID + " TEXT," + S_NUME + " TEXT," + S_TIMP + " TEXT," + S_STATUS + " TEXT" + ")";
        String CREATE_PLANIFICARI_TABEL = "CREATE TABLE " + TABEL_PLANIFICARI + "(" + P_ID + " INTEGER PRIMARY KEY," + P_LOCATIE + " TEXT," + P_ORASTART + " TEXT," + P_ORAEND + " TEXT," + P_DATA + " TEXT" + ")";
        // The columns are created as _id, uidserver, numeserver; adddataScanari relies on
        // numeserver being at index 2 of SELECT *.
        String CREATE_LOCATII_TABEL = "CREATE TABLE " + TABEL_LOCATII + "(" + L_ID + " INTEGER PRIMARY KEY," + L_UID + " TEXT," + L_NAME + " TEXT" + ")";
        db.execSQL(CREATE_SCANARI_TABEL);
        db.execSQL(CREATE_PLANIFICARI_TABEL);
        db.execSQL(CREATE_LOCATII_TABEL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping all three tables before onCreate loses every scan, schedule and location on a
        // version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABEL_SCANARI);
        db.execSQL("DROP TABLE IF EXISTS " + TABEL_PLANIFICARI);
        db.execSQL("DROP TABLE IF EXISTS " + TABEL_LOCATII);
        onCreate(db);
    }

    /**
     * **************************************INSERARE DATE VIA SCANARI TAG-URI***************************************************
     */
    public void adddataScanari(String uid, String timp, String status) {
        // The scan's name comes from the first location row whose uidserver equals uid, or is
        // "Necunoscut" when none matches. If several location rows share a uid, LIMIT 1 takes
        // whichever row SQLite returns first.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuerylc = "SELECT  * FROM " + TABEL_LOCATII + " WHERE " + L_UID + " = ? LIMIT 1"; //VERIFICARE DACA UID APARE IN BAZA DE DATE
        Cursor cursorsc = db.rawQuery(selectQuerylc, new String[]{uid});
        if (cursorsc.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put(S_UID, uid);
            values.put(S_NUME, cursorsc.getString(2));
            values.put(S_TIMP, timp);
            values.put(S_STATUS, status);
            db.insert(TABEL_SCANARI, null, values);
            cursorsc.close();
            db.close();
        } else {
            ContentValues values = new ContentValues();
            values.put(S_UID, uid);
            values.put(S_NUME, "Necunoscut");
            values.put(S_TIMP, timp);
            values.put(S_STATUS, status);
            db.insert(TABEL_SCANARI, null, values);
            cursorsc.close();
            db.close();
        }
    }

    /**
     * *****************************************INSERARE DATE VIA LOCATII SERVER********************************************************
     */
    public void adddataLocatii(String name, String uid) {
        // Rows are appended without a uniqueness check, so adding the same uid twice gives two
        // rows, and adddataScanari then picks one of them.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(L_NAME, name);
        values.put(L_UID, uid);
        db.insert(TABEL_LOCATII, null, values);
        db.close();
    }

    /**
     * *****************************************INSERARE DATE VIA PLANIFICARI********************************************************
     */
    public void adddataPlanif(String locatie, String orastart, String oraend, String data) {
        // Later lookups compare this value with SQLite's date() result, so the date must be stored
        // in YYYY-MM-DD form for fetchPlanificari and the remove methods to find it.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(P_LOCATIE, locatie);
        values.put(P_ORASTART, orastart);
        values.put(P_ORAEND, oraend);
        values.put(P_DATA, data);
        db.insert(TABEL_PLANIFICARI, null, values);
        db.close();
    }

    //<---------------------------------------------MODIFICA STATUS
    public void modificaStatus(String timp, String status) {
        // The scan time acts as the key here: every scan row whose timp equals the argument gets
        // the new status, and nothing changes when no row matches.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put(S_STATUS, status);
        db.update(TABEL_SCANARI, args, S_TIMP + " = ?", new String[]{timp});
        db.close();
    }

    //****************************************************TOATE LOCATIILE CONFIGURATE***********************************************************
    public Cursor fetchLocatii() {
        // The cursor comes back already on its first row, or past the end on an empty table, so
        // callers must read the current row before calling moveToNext.
        SQLiteDatabase db = getReadableDatabase();
        Cursor mCursor = db.query(TABEL_LOCATII, new String[]{L_ID, L_UID, L_NAME},
                null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        db.close();
        return mCursor;
    }

    //****************************************************PLANIFICARILE DIN DATA CERUTA***********************************************************
    public Cursor fetchPlanificari(String dataCal) {
        SQLiteDatabase db = getReadableDatabase();
        // Date(?) reduces the argument to YYYY-MM-DD before the text comparison, so a value that
        // includes a time still matches that day's rows. Rows are sorted by start time as text,
        // e.g. "09:00" before "10:30".
        Cursor mCursorpl = db.query(TABEL_PLANIFICARI, new String[]{P_ID, P_LOCATIE, P_ORASTART, P_ORAEND, P_DATA},
                "dataplanificare = Date(?)", new String[]{dataCal}, null, null, "orastart ASC");
        if (mCursorpl != null) {
            mCursorpl.moveToFirst();
        }
        db.close();
        return mCursorpl;
    }

    //****************************************************PREIA TOATE SCANARIILE***********************************************************
    public Cursor fetchScanari() {
        SQLiteDatabase db = getReadableDatabase();
        // A null column list selects every column; rows are ordered by timp as text, in descending
        // order.
        Cursor mCursorsc = db.query(TABEL_SCANARI, null, null,
                null, null, null, S_TIMP + " DESC");
        if (mCursorsc != null) {
            mCursorsc.moveToFirst();
        }
        db.close();
        return mCursorsc;
    }

    //********************************************************DELETE LOCATII****************************************************
    public void removeLocatii() {
        String deleteQuery = "DELETE FROM " + TABEL_LOCATII;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    //********************************************************DELETE PLANIFICARI AZI****************************************************
    public void removePlanifDataAzi(String data) {
        // Deletes only rows whose date text equals date(data); an argument SQLite cannot parse
        // gives NULL and deletes nothing.
        String deleteQuery = "DELETE FROM " + TABEL_PLANIFICARI + " WHERE " + P_DATA + " = Date(?)";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery, new Object[]{data});
        db.close();
    }

    //********************************************************DELETE PLANIFICARI VECHI****************************************************
    public void removePlanifVechi(String dataCal) {
        // YYYY-MM-DD strings sort as text in calendar order, so < removes every schedule from days
        // before dataCal's day and keeps that day itself.
        String deleteQuery = "DELETE FROM " + TABEL_PLANIFICARI + " WHERE " + P_DATA + " < Date(?)";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery, new Object[]{dataCal});
        db.close();
    }

    //********************************************************DELETE TOATE SCANARILE****************************************************
    public void deleteScanari() {
        String deleteQuery = "DELETE FROM " + TABEL_SCANARI;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    //********************************************************DELETE ID LIST VIEW*********************************************
    public void removeScanare(Integer idListView) {
        // The id is concatenated into the SQL text; a null idListView produces "_id = null", which
        // matches no row.
        String deleteQuery = "DELETE FROM " + TABEL_SCANARI + " WHERE " + S_ID + " = " + idListView;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    //**********************************************************IS THERE ANY TAG IN THE DATABASE???*********************************
    public String[] selectareScanare() {
        // Both entries stay null when no scan has status "0", so callers always get a two-element
        // array and must test its entries for null.
        String uid = null;
        String timp = null;
        String selectQuery = "SELECT  * FROM " + TABEL_SCANARI + " WHERE " + S_STATUS + " = ? LIMIT 1"; //PRIMA SCANARE CU STATUS 0
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"0"});
        if (cursor.moveToFirst()) {
            // With no ORDER BY, SQLite decides which status-0 row comes first; index 1 is uid and
            // index 3 is timp, following the column order in onCreate.
            uid = cursor.getString(1);
            timp = cursor.getString(3);
        }
        cursor.close();
        db.close();
        return new String[]{uid, timp};
    }

    //********************************************************COUNT ALL ROWS****************************************************************
    public int countAllRowsAvailable() {
        // Counts by loading the whole table into a cursor rather than by using COUNT(*).
        String countQuery = "SELECT  * FROM " + TABEL_SCANARI;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int numberRows = cursor.getCount();
        cursor.close();
        db.close();
        return numberRows;
    }

    //********************************************************COUNT ROWS STATUS 0 (MAX 1)****************************************************************
    public int countRowsAvailable() {
        // LIMIT 1 caps the result at one row, so this tests whether any scan has status "0" and
        // returns 0 or 1.
        String countQuery = "SELECT  * FROM " + TABEL_SCANARI + " WHERE " + S_STATUS + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{"0"});
        int numberRows = cursor.getCount();
        cursor.close();
        db.close();
        return numberRows;
    }

    //********************************************************COUNT ROWS STATUS 2 (MAX 1)****************************************************************
    public int countRowsAvailableDoi() {
        // The same existence test for status "2": returns 1 if any such scan exists, else 0.
        String countQuery = "SELECT  * FROM " + TABEL_SCANARI + " WHERE " + S_STATUS + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{"2"});
        int numberRows = cursor.getCount();
        cursor.close();
        db.close();
        return numberRows;
    }

    //********************************************************COUNT ROWS STATUS 3 (MAX 1)****************************************************************
    public int countRowsAvailableTrei() {
        // The existence test for status "3", again returning only 0 or 1 because of LIMIT 1.
        String countQuery = "SELECT  * FROM " + TABEL_SCANARI + " WHERE " + S_STATUS + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{"3"});
        int numberRows = cursor.getCount();
        cursor.close();
        db.close();
        return numberRows;
    }
}
