package br.renlevex.net.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local copy of server replies. Every cached row lives in one table, tagged with the name RequestTask
 * looks it up by: the action (plus its "section"), which is what each table field below holds.
 * Rows keep the order they were saved in, which the "lastid" cursor pages by.
 */
public class CacheDatabase extends SQLiteOpenHelper {

    public String groupsTable = "getgroups";
    public String placesTable = "getplaces";
    public String adsTable = "getads";
    public String notesTable = "getdatanotes";
    public String reportTable = "reportdetail";
    public String sabaTable = "getsaba";
    public String tableName = "getops";
    /** Single operation items, whatever action fetched them (the "isopsdata" requests). */
    public String opsTable = "opsdata";

    /** The keys that name a row, most specific first: an item row also carries its operation_id. */
    private static final String[] ID_KEYS = {"opitem_id", "notes_id", "saba_id", "customer_id", "operation_id", "ad_id", "id"};

    public CacheDatabase(Context context) {
        super(context, "renlevex_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache (row_id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT NOT NULL, item_id TEXT, data TEXT NOT NULL)");
        db.execSQL("CREATE INDEX cache_table ON cache (table_name, item_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cache");
        onCreate(db);
    }

    private static String itemId(HashMap<String, String> row) {
        for (String key : ID_KEYS) {
            if (row.containsKey(key)) {
                return row.get(key);
            }
        }
        return "";
    }

    /**
     * Saves each row under the table name; a row whose id is already there is updated in its place,
     * so a reload does not list it twice.
     */
    public void insertRows(String table, ArrayList<HashMap<String, String>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (HashMap<String, String> row : rows) {
                String id = itemId(row);
                ContentValues values = new ContentValues();
                values.put("table_name", table);
                values.put("item_id", id);
                values.put("data", new JSONObject(row).toString());
                if (id.isEmpty() || db.update("cache", values, "table_name = ? AND item_id = ?", new String[]{table, id}) == 0) {
                    db.insert("cache", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The read methods close the database when done: RequestTask opens one per request. */
    public long countRows(String table) {
        try {
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), "cache", "table_name = ?", new String[]{table});
        } finally {
            close();
        }
    }

    public boolean hasTable(String table) {
        return countRows(table) > 0;
    }

    public boolean hasItem(String id, String table) {
        try {
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), "cache", "table_name = ? AND item_id = ?", new String[]{table, id}) > 0;
        } finally {
            close();
        }
    }

    /**
     * Answers in the server's own shape. An "id" param gives that item alone; a "lastid" param gives
     * the rows saved after that row; otherwise every row of the table.
     */
    public String getCachedData(String table, HashMap<String, String> params) throws Exception {
        Cursor cursor;
        String id = params.get("id");
        String lastId = params.get("lastid");
        if (id != null && !id.isEmpty() && !id.equals("0")) {
            cursor = getReadableDatabase().rawQuery("SELECT data FROM cache WHERE table_name = ? AND item_id = ? ORDER BY row_id", new String[]{table, id});
        } else if (lastId != null && !lastId.isEmpty()) {
            cursor = getReadableDatabase().rawQuery("SELECT data FROM cache WHERE table_name = ? AND row_id > "
                    + "(SELECT MAX(row_id) FROM cache WHERE table_name = ? AND item_id = ?) ORDER BY row_id", new String[]{table, table, lastId});
        } else {
            cursor = getReadableDatabase().rawQuery("SELECT data FROM cache WHERE table_name = ? ORDER BY row_id", new String[]{table});
        }
        JSONArray data = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                data.put(new JSONObject(cursor.getString(0)));
            }
        } finally {
            cursor.close();
            close();
        }
        JSONObject reply = new JSONObject();
        reply.put("success", "1");
        reply.put("error", "");
        reply.put("data", data);
        return reply.toString();
    }
}
