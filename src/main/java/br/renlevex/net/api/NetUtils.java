package br.renlevex.net.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import br.renlevex.net.MainActivity;
import br.renlevex.net.NotesActivity;
import br.renlevex.net.OpsActivity;
import br.renlevex.net.R;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers of the screens: the server's address and key, the saved login and places (all in
 * the "name_shared" preferences), dialogs, notifications and the small conversions the replies need.
 */
public class NetUtils {

    public static String baseUrl = "https://renlevex.net/";
    public static String siteUrl = "https://renlevex.net";
    /** Where a typed phone number's owner name is looked up; the number is appended. */
    public static String nameLookupUrl = "https://yemenphone.org/ajax.php?n=";
    public static String apiKey = "rnlvx-android-2019";
    public static SharedPreferences preferences;

    private static SharedPreferences open(Context context) {
        preferences = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Index 0 is the method name the server dispatches on, index 1 the HTTP method.
     */
    public static String[] buildRequest(String path, String method) {
        return new String[]{path, method};
    }

    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("موافق", null)
                .show();
    }

    public static HashMap<String, String> getUserData(Context context) {
        SharedPreferences prefs = open(context);
        HashMap<String, String> user = new HashMap<String, String>();
        for (String key : new String[]{"client_id", "client_name", "path_img", "session", "isbagat", "token"}) {
            user.put(key, prefs.getString(key, ""));
        }
        return user;
    }

    public static void saveLogin(Context context, String clientId, String name, String imagePath, String session, String isbagat, String token) {
        open(context).edit()
                .putString("client_id", clientId)
                .putString("client_name", name)
                .putString("path_img", imagePath)
                .putString("session", session)
                .putString("isbagat", isbagat)
                .putString("token", token)
                .apply();
    }

    public static boolean isLoggedIn(Context context) {
        return !open(context).getString("client_id", "").equals("");
    }

    /**
     * Ends the session on the server; RequestTask's "logout" handling then clears the saved data and
     * opens the login screen.
     */
    public static void logout(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", apiKey);
        new RequestTask(context, params, null, null, "logout").execute(buildRequest("android/logout", "POST"));
    }

    /** SHA-256 of the text, as lower-case hex. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The telephony device id, the number NumberDevice copies for the user to confirm; "" when it
     * can't be read, so requests still go out.
     */
    public static String getDeviceNumber(Context context) {
        try {
            String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceData(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** The customer (the first sale place the server listed) that this app's requests go to. */
    public static String getCustomerId(Context context) {
        try {
            Iterator<String> ids = new JSONObject(open(context).getString("places", "{}")).keys();
            return ids.hasNext() ? ids.next() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    /** A positive number with at most two decimals. */
    public static boolean isValidAmount(String amount) {
        return amount.matches("\\d+(\\.\\d{1,2})?") && Double.parseDouble(amount) > 0;
    }

    public static void updateBalance(Context context, String balance, TextView balanceView) {
        balanceView.setText(balance);
    }

    public static void saveCache(Context context, String key, String value) {
        open(context).edit().putString("cache_" + key, value).apply();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The phone contacts' name for the number, or "" when none matches or contacts can't be read. */
    public static String resolveContactName(String number, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static void savePlace(Context context, String id, String tailText, String name, String tel, String address,
                                 String note, String englishName, String info, String terms, String bank) {
        try {
            JSONObject places = new JSONObject(open(context).getString("places", "{}"));
            JSONObject place = new JSONObject();
            place.put("customer_id", id);
            place.put("tail_text", tailText);
            place.put("customer_name", name);
            place.put("customer_tel", tel);
            place.put("customer_address", address);
            place.put("customer_note", note);
            place.put("customer_ename", englishName);
            place.put("customer_info", info);
            place.put("customer_terms", terms);
            place.put("customer_bank", bank);
            places.put(id, place);
            preferences.edit().putString("places", places.toString()).apply();
        } catch (Exception e) {
        }
    }

    /** The phone numbers of the saved places, joined by " - ". */
    public static String getConfirmNumbers(Context context) {
        StringBuilder numbers = new StringBuilder();
        try {
            JSONObject places = new JSONObject(open(context).getString("places", "{}"));
            Iterator<String> ids = places.keys();
            while (ids.hasNext()) {
                numbers.append(numbers.length() > 0 ? " - " : "").append(places.getJSONObject(ids.next()).getString("customer_tel"));
            }
        } catch (Exception e) {
        }
        return numbers.toString();
    }

    /** The reply's "data" rows, each value as its string form. */
    public static ArrayList<HashMap<String, String>> jsonToList(JSONObject reply) throws Exception {
        JSONArray data = reply.getJSONArray("data");
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.getJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, row.get(key).toString());
            }
            rows.add(map);
        }
        return rows;
    }

    /** Today moved by dayOffset days, in the given pattern. */
    public static String formatDate(String pattern, int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /** The glyph string resource of that name, such as fa_chevron_up, or "" when there is none. */
    public static String getIconText(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Tapping the notification opens the screen named: "notes" the notes, "ops" the operations, any
     * other the home screen; extra is handed to it as the "extra" string.
     */
    public static void showNotification(Context context, int id, String title, String message, String extra, String screen) {
        Intent intent = new Intent();
        if (screen.equals("notes")) {
            intent.setClass(context, NotesActivity.class);
        } else if (screen.equals("ops")) {
            intent.setClass(context, OpsActivity.class);
        } else {
            intent.setClass(context, MainActivity.class);
        }
        intent.putExtra("extra", extra);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("renlevex", "الاشعارات", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "renlevex")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(id, builder.build());
    }

    /** A random number of exactly that many digits. */
    public static int generateId(int digits) {
        int low = (int) Math.pow(10, digits - 1);
        return low + new Random().nextInt(9 * low);
    }

    public static void setupHeader(Activity activity, String title, String screen) {
        activity.setTitle(title);
    }
}
