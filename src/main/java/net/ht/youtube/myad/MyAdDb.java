/*
 * Stores the ad list and common codes in SQLite. updateAd merges a JSON array from the server into
 * Ad_Info and records the fetch hour in Common_Code. It skips ads whose serial and update_date are
 * already stored, and rewrites new or changed ones with ad_change '0'. downloadComplete later
 * points logo at the saved image file and sets ad_change to '1'. queryDb uses the db field, which
 * only open assigns, so open has to run first.
 */
package net.ht.youtube.myad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 광고 목록(Ad_Info)과 공통 코드(Common_Code)를 담는 SQLite DB.
 * ad_change 가 '1' 인 광고만 이미지가 준비된 광고이다.
 */
class MyAdDb extends SQLiteOpenHelper {
    /**
     * Copied from the JSON under the same names. A key the server omits is stored as optString's
     * empty string, not null.
     */
    private static final String[] AD_COLUMNS = {"title", "desc", "start_date", "end_date", "update_date", "logo", "link", "etc"};
    private SQLiteDatabase db;

    MyAdDb(Context context) {
        super(context, "myad.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // adinfo_srno is the primary key, so the replace in updateAd overwrites an existing ad
        // rather than adding a second row.
        db.execSQL("CREATE TABLE Ad_Info (adinfo_srno INTEGER PRIMARY KEY, title TEXT, desc TEXT, start_date TEXT, end_date TEXT," +
                " update_date TEXT, logo TEXT, link TEXT, etc TEXT, ad_change TEXT)");
        db.execSQL("CREATE TABLE Common_Code (code_group TEXT, code TEXT, value TEXT, PRIMARY KEY (code_group, code))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void open() {
        db = getWritableDatabase();
    }

    Cursor queryDb(String sql) {
        return db.rawQuery(sql, null);
    }

    String getCommonCode(String group, String code) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM Common_Code WHERE code_group = ? AND code = ?",
                new String[]{group, code});
        // When no row matches, the empty string is returned instead of null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    /*
     * 서버의 광고 목록을 저장한다. 새 광고나 update_date 가 바뀐 광고는 이미지를 받을 때까지 ad_change '0'.
     */
    void updateAd(JSONArray data) throws JSONException {
        SQLiteDatabase wdb = getWritableDatabase();
        for (int i = 0; i < data.length(); i++) {
            JSONObject ad = data.getJSONObject(i);
            String srno = ad.getString("adinfo_srno");
            // Both serial and update_date must match to skip an ad. Example: stored (7, "A") and
            // incoming (7, "B") finds no row, so ad 7 is rewritten and its image fetched again.
            Cursor cursor = wdb.rawQuery("SELECT adinfo_srno FROM Ad_Info WHERE adinfo_srno = ? AND update_date = ?",
                    new String[]{srno, ad.optString("update_date")});
            boolean unchanged = cursor.moveToFirst();
            cursor.close();
            if (unchanged) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("adinfo_srno", srno);
            for (String column : AD_COLUMNS) {
                values.put(column, ad.optString(column));
            }
            // replace rewrites the whole row, so logo again holds the server's value until
            // downloadComplete stores the local file path.
            values.put("ad_change", "0");
            wdb.replace("Ad_Info", null, values);
        }
        ContentValues getDate = new ContentValues();
        getDate.put("code_group", "AD");
        getDate.put("code", "GET_DATE");
        // Hour-level stamp in 24-hour time, for example ten digits ending in 14 for 2 pm.
        getDate.put("value", new SimpleDateFormat("yyyyMMddHH").format(new Date()));
        // Written on every call, even when the array was empty or every ad was unchanged.
        wdb.replace("Common_Code", null, getDate);
    }

    void deleteAd() {
        getWritableDatabase().delete("Ad_Info", null, null);
    }

    void downloadComplete(int srno, String filePath) {
        ContentValues values = new ContentValues();
        values.put("logo", filePath);
        values.put("ad_change", "1");
        getWritableDatabase().update("Ad_Info", values, "adinfo_srno = ?", new String[]{String.valueOf(srno)});
    }
}
