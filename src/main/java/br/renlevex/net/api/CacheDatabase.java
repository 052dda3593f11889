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
     * Answers in the server's own shape. An "id" param gives that item alone; an "ids" list gives
     * those items in the listed order, or none when one is not cached, so the server is asked; a
     * "lastid" param gives the rows below that id, highest first, as the server pages; otherwise
     * every row of the table in the order saved.
     */
    public String getCachedData(String table, HashMap<String, String> params) throws Exception {
        String id = params.get("id");
        String ids = params.get("ids");
        String lastId = params.get("lastid");
        JSONArray data = new JSONArray();
        try {
            if (id != null && !id.isEmpty() && !id.equals("0")) {
                readRows(data, "SELECT data FROM cache WHERE table_name = ? AND item_id = ? ORDER BY row_id", table, id);
            } else if (ids != null && !ids.isEmpty()) {
                for (String listed : ids.split(",")) {
                    if (!readRows(data, "SELECT data FROM cache WHERE table_name = ? AND item_id = ?", table, listed)) {
                        data = new JSONArray();
                        break;
                    }
                }
            } else if (lastId != null && !lastId.isEmpty()) {
                readRows(data, "SELECT data FROM cache WHERE table_name = ? AND CAST(item_id AS INTEGER) < CAST(? AS INTEGER) "
                        + "ORDER BY CAST(item_id AS INTEGER) DESC", table, lastId);
            } else {
                readRows(data, "SELECT data FROM cache WHERE table_name = ? ORDER BY row_id", table);
            }
        } finally {
            close();
        }
        JSONObject reply = new JSONObject();
        reply.put("success", "1");
        reply.put("error", "");
        reply.put("data", data);
        return reply.toString();
    }

    /** Adds the rows the query finds to data; false when it finds none. */
    private boolean readRows(JSONArray data, String sql, String... args) throws Exception {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            boolean found = false;
            while (cursor.moveToNext()) {
                data.put(new JSONObject(cursor.getString(0)));
                found = true;
            }
            return found;
        } finally {
            cursor.close();
        }
    }
}
