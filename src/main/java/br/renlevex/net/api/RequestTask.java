/*
 * Runs one request to the app's API off the UI thread and routes the reply to whichever screen or
 * helper started it. onPreExecute puts the screen into a busy state, and doInBackground hands off
 * to runRequest, which either answers from CacheDatabase or calls sendRequest to reach the server.
 * onPostExecute then passes the text to handleResponse. handleResponse decrypts server replies and
 * dispatches on the simple class name of the context and on the action string, either to the
 * ApiCallback or to static views and methods of the activities. The fields result, errorMessage,
 * usedCache and positionDel carry state from the background step to the UI step, so they are
 * written before handleResponse reads them.
 */
package br.renlevex.net.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.renlevex.net.AlarmReceiver;
import br.renlevex.net.ChatActivity;
import br.renlevex.net.DetailActivity;
import br.renlevex.net.EditProfile;
import br.renlevex.net.LoginActivity;
import br.renlevex.net.MainActivity;
import br.renlevex.net.OperationActivity;
import br.renlevex.net.OpsActivity;
import br.renlevex.net.registerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared with the raw AsyncTask type, so parameters, progress and result are all Object, and
 * doInBackground and onPostExecute cast them to String[] and String. As with any AsyncTask, an
 * instance can be executed only once, so each request needs a new RequestTask.
 */
public class RequestTask extends AsyncTask {

    /**
     * The calling screen. Its simple class name picks the button labels and the reply routing. For
     * the login action, and for deleteitem from DetailActivity, it is cast to Activity, so it must
     * be one there.
     */
    private Context context;

    /**
     * The caller's own map, not a copy, and sendRequest writes the common request fields into it.
     * The control keys read here are baseUrl, isserver, section, isopsdata, id and position_del.
     */
    private HashMap<String, String> params;
    private String payload = "";
    /**
     * Reply text. In baseUrl mode sendRequest appends to it with +=, and in multipart mode it is
     * replaced.
     */
    private String result = "";
    /**
     * Empty means no failure so far, and any step may set it. handleResponse parses the reply only
     * while it is empty and runs its error block when it is not.
     */
    private String errorMessage = "";
    private String successMessage = "";
    private File[] uploadFiles = null;
    private Button button = null;
    private ProgressBar progressBar;
    private String action = "";
    public Crypto crypto;
    /**
     * Receives onResponse for the screens and actions routed to it in handleResponse. It must be
     * set before execute for those, since it is called without a null check.
     */
    public ApiCallback resultHandler = null;
    /**
     * One cache per task, opened in the constructor. handleResponse closes it after writing ads or
     * operation rows.
     */
    public CacheDatabase database;
    /**
     * Row position to remove from OpsActivity after a delete. It stays empty unless sendRequest
     * copies position_del into it.
     */
    public String positionDel = "";

    /**
     * Public so the caller can set it. This class only reads it, and only the value nointernet
     * changes anything.
     */
    public String networkStatus = "";

    // true when the result was served from the local cache instead of the server
    private boolean usedCache = false;

    /**
     * Only stores the arguments and builds a Crypto and a CacheDatabase; no request starts until
     * execute. uploadFiles and button may be null.
     */
    public RequestTask(Context context,
                       HashMap<String, String> payloadMap,
                       File[] uploadFiles,
                       Button button,
                       String action) {


        this.context = context;
        this.params = payloadMap;
        this.uploadFiles = uploadFiles;
        this.button = button;
        this.action = action;

        this.crypto = new Crypto();
        this.database = new CacheDatabase(this.context);

    }

    /**
     * Returns the busy label in slot 0 and the idle label in slot 1 for the form button. Checks
     * run in order and later matches overwrite earlier ones, so action addeditop or updatepass
     * wins over the activity-based labels. If nothing matches, both slots stay null.
     */
    private String[] getStatusLabels() {
        String[] labels = new String[2];
        if (context.getClass().getSimpleName().equals("registerActivity")) {
            // In registerActivity the same screen serves both sign-up and profile update, so the
            // login state picks which label pair is shown.
            if (NetUtils.isLoggedIn(context)) {
                labels[0] = "جاري التحديث... ";
                labels[1] = "تحديث";
            } else {
                labels[0] = "جاري التسجيل... ";
                labels[1] = "تسجيل";
            }
        }
        if (context.getClass().getSimpleName().equals("LoginActivity")) {
            labels[0] = "جاري الدخول...";
            labels[1] = "دخول";
        }

        if (action.equals("addeditop")) {
            labels[0] = "جاري التقديم";
            labels[1] = "تقديم";
        }
        if (action.equals("updatepass")) {
            labels[0] = "جاري التحديث";
            labels[1] = "تحديث";
        }
        return labels;
    }

    private String getActivityName() {
        return this.context.getClass().getSimpleName();
    }

    /**
     * Derives a per-request token from the request time plus the stored token and session.
     * Example: time "1614" becomes "AA6AA4" after the first replace, "AASSAA4" after the second
     * and "AASSAALV" after the third. The stored token, the raw time and the session are then
     * appended, and the whole string goes through NetUtils.hash. The server must see the same
     * time, which is why sendRequest sends it next to the token.
     */
    private String buildToken(String time) {
        String token = NetUtils.getUserData(context).get("token");
        String session = NetUtils.getUserData(context).get("session");
        String val = time;
        val = val.replace("1", "AA");
        val = val.replace("6", "SS");
        val = val.replace("4", "LV");
        val = val + token + time + session;
        val = NetUtils.hash(val);
        return val;
    }

    /**
     * Picks one of two modes from params. With baseUrl it reads that URL as plain text; otherwise
     * it posts an encrypted multipart form to the App/action endpoint. method[0] is the server
     * method name. Any exception leaves the current result and sets errorMessage, so the caller
     * always gets a string back.
     */
    private String sendRequest(String... method) {
        String methodName = method[0];
        try {
            if (params.containsKey("baseUrl")) {
                URL url = new URL(params.get("baseUrl"));
                // Lines are joined without separators, so line breaks in the reply are lost. The
                // same holds for the multipart reply below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                try {
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        this.result += line;
                    }
                } finally {
                    reader.close();
                }
            }
            else {
                MultipartRequest multipartRequest = new MultipartRequest(NetUtils.baseUrl+"App/action", "UTF-8");


                // These puts overwrite any caller values under the same keys, and they stay in the
                // caller's map after the call.
                params.put("customer_id", NetUtils.getCustomerId(context));
                params.put("devicenumber", NetUtils.hash(NetUtils.getDeviceNumber(context)));
                params.put("session", NetUtils.getUserData(context).get("session"));
                params.put("client_id", NetUtils.getUserData(context).get("client_id"));
                params.put("yemenmobile", "2");
                params.put("key", NetUtils.apiKey);
                params.put("dta", NetUtils.getDeviceData(context));
                params.put("app", "android");
                params.put("device_number", NetUtils.getDeviceNumber(context));

                // Time in milliseconds since the epoch, used both as the token input and as the
                // sent time field, so both must come from this one value.
                String time = String.valueOf(System.currentTimeMillis());
                String token = buildToken(time);

                params.put("token", token );
                params.put("time", time );

                // After the puts above the map is never empty, so this block runs for every
                // multipart request.
                if (params.size()>0) {
                    // Builds method=NAME followed by &&&key=value for each entry, e.g.
                    // method=getops&&&a=1&&&b=2. HashMap iteration order is unspecified, so the
                    // order of the pairs can vary. Values are not escaped, so a value holding &&&
                    // or = would change how the text splits.
                    String onlyParams  = "method="+methodName;
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        onlyParams += "&&&"+entry.getKey() + "=" +entry.getValue();
                    }

                    // Only the encrypted text travels as a form field, so the server reads every
                    // parameter, including method and token, from it.
                    multipartRequest.addFormField("text", crypto.encrypt(onlyParams));

                    // This remembers which list row to drop once a delete from OpsActivity
                    // succeeds.
                    if (action.equals("deleteitem") && getActivityName().equals("OpsActivity") && params.containsKey("position_del")) {
                        positionDel = params.get("position_del");
                    }
                }
                // Each file is sent under the same array-style field name, so the server receives
                // them as one list.
                if (uploadFiles!=null && uploadFiles.length>0) {
                    for (int i = 0; i < uploadFiles.length; i++) {
                        multipartRequest.addFilePart("uploaded_file[]", uploadFiles[i]);
                    }
                }

                // finish sends the request and returns the reply as lines. handleResponse decrypts
                // the joined text later, on the UI thread.
                List<String> response = multipartRequest.finish();
                String resultText = "";
                for (String line : response) {
                    resultText += line;
                }
                this.result = resultText;

            }

        } catch (Exception e) {
            // The message here and the others below are shown to the user. handleResponse only
            // checks whether errorMessage is empty, except for the value expiredversion.
            this.errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
        }
        return this.result;
    }

    /**
     * Disables the button so the form cannot be sent twice while the request runs. hideLoading
     * enables it again with the idle label.
     */
    private void showLoading() {
        if (this.button != null) {
            this.button.setEnabled(false);
            this.button.setText(getStatusLabels()[0]);
        }

        if (this.action.equals("loadmore")) {

        }
    }

    private void hideLoading() {
        if (this.button != null) {
            this.button.setEnabled(true);
            this.button.setText(getStatusLabels()[1]);
        }
    }


    /**
     * Decides between cache and server and returns the text that handleResponse will get. The
     * order is: isserver=1 always goes to the server; then the cache key is built; getbalance
     * always goes to the server; offline requests use the cache or fail; online requests use the
     * cache only when it can answer; everything else goes to the server at the end.
     */
    protected String runRequest(String... method) {

        try {
            // The value must be exactly "1". Any other value, or a missing key, continues to the
            // cache checks.
            if (params.containsKey("isserver") &&
                    params.get("isserver") != null &&
                    params.get("isserver").equals("1")) {
                this.result = sendRequest(method);
                return this.result;
            }


            // The cache key is the action plus a non-empty section. For example, action getops
            // with section 3 gives table getops3, and without a section it is just getops.
            String lastAction = this.action;
            if (params.containsKey("section")) {
                if (!params.get("section").equals("")) {
                    lastAction += params.get("section");
                }
            }


            // getbalance skips the cache even when offline, so each balance request goes to the
            // server.
            if (this.action.equals("getbalance")) {
                this.result = sendRequest(method);
                return this.result;
            }

            // Only the presence of isopsdata counts, not its value. Such requests share the
            // operations table that handleResponse fills from loaddetail and getDataItem replies.
            if (params.containsKey("isopsdata")) {
                lastAction = this.database.opsTable;
            }
            // Offline, a table for the key is served as is. Without one, the error text itself is
            // returned as the result and usedCache stays false.
            if (!NetUtils.isConnected(this.context)) {
                if (this.database.hasTable(lastAction)) {
                    this.result = this.database.getCachedData(lastAction, params);
                    this.usedCache = true;
                    return this.result;
                }
                this.errorMessage = "يجب الاتصال بالانترنت";
                return this.errorMessage;
            }

            // With a table present, a request for one positive numeric id uses the cache only if
            // that item is stored. A list request uses it only if the cached reply has a non-empty
            // data array.
            if (this.database.hasTable(lastAction)) {

                // An id of "", "0" or a non-numeric value takes the list branch below instead.
                if (params.containsKey("id")&&!params.get("id").equals("") && !params.get("id").equals("0") && NetUtils.isNumeric(params.get("id"))) {
                    String id = params.get("id");
                    if (this.database.hasItem(id, lastAction)) {
                        this.result = this.database.getCachedData(lastAction, params);
                        this.usedCache = true;
                        return this.result;
                    }
                }
                else
                {
                    // An empty table, cached text that is not JSON, or a JSON object without a
                    // non-empty data array falls through to the server call below. The parse error
                    // is swallowed for that reason.
                    long totalRows =  this.database.countRows(lastAction);
                    if (totalRows<=0) {
                    } else {
                        this.result = this.database.getCachedData(lastAction, params);
                        try {
                            JSONObject jsonObject = new JSONObject(this.result);
                            JSONArray dataJson = jsonObject.getJSONArray("data");
                            if (dataJson.length() > 0) {
                                this.usedCache = true;
                                return this.result;
                            }
                        }
                        catch (Exception ex) {}
                    }
                }

            }

        } catch (Exception e) {
            // Failures in the cache logic are not fatal; control still reaches the server call
            // below.
            this.errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
        }
        // Reached when no cache rule answered. usedCache stays false, which tells handleResponse
        // to decrypt.
        this.result = sendRequest(method);
        return this.result;
    }

    /**
     * Runs on the UI thread with the text from runRequest. It decrypts server replies, then
     * dispatches them: a few actions go to AlarmReceiver, many screens go straight to
     * resultHandler, and all remaining cases go through the generic JSON handler, which reads
     * success and error and updates static views. Several checks are separate ifs, so one reply
     * can reach more than one target.
     */
    protected void handleResponse(String result) {
        super.onPostExecute(result);

        // Only multipart server replies are encrypted. baseUrl text and cached text are plain
        // JSON, so they skip decrypt, and an empty reply is also left as is.
        if (!params.containsKey("baseUrl") && ! result.isEmpty() && !this.usedCache) {
            result = this.crypto.decrypt(result);
        }

        // The callback gets the cache flag as a one-element array holding "1" for cached and "0"
        // for fresh. The getads, loaddetail and getDataItem branches below read it so they do not
        // write cached data back into the cache.
        String[] usedCacheText = new String[1];

        if (this.usedCache) {
            usedCacheText[0] = "1";
        } else {
            usedCacheText[0] = "0";
        }

        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }

        // Hidden here, before any routing, so the detail spinner goes away on success and on
        // failure alike.
        if (action.equals("loaddetail")) {
            DetailActivity.loadingView.setVisibility(View.GONE);
        }
        // These AlarmReceiver calls depend only on the action, not on the calling screen.
        if (action.equals("notemsg")) {
            AlarmReceiver.handleNoteMessage(result, action);
        }
        if (action.equals("notisops")) {
            AlarmReceiver.handleOpsNotification(result, action);
        }


        // For ReportActivity every reply goes only to the callback, with none of the handling
        // below.
        if(getActivityName().equals("ReportActivity")) {
            resultHandler.onResponse(result, action, usedCacheText);
        }
        else {

            if (action.equals("checknotify")) {
                AlarmReceiver.handleCheckNotify(result, action);
            }
            if (action.equals("getsimnumbers")) {
                resultHandler.onResponse(result, action, usedCacheText);
            }
            // These four checks are separate ifs, not part of the chain below. A screen matched
            // here still goes through the chain and may reach the generic handler too.
            if (getActivityName().equals("NotesActivity")) {
                resultHandler.onResponse(result, action, usedCacheText);
            }

            if (getActivityName().equals("PlaceActivity") && !action.equals("logout")) {
                resultHandler.onResponse(result, action, usedCacheText);
            }
            if (getActivityName().equals("OperationActivity")) {
                resultHandler.onResponse(result, action, usedCacheText);
            }
            // From here a single else-if chain picks one route. Screens not listed, plus
            // OpsActivity deletes and MainActivity actions other than getgroups and getplaces, end
            // in the generic handler.
            if (getActivityName().equals("ContactsActivity")) {
                resultHandler.onResponse(result, action, usedCacheText);
            }
            else if (getActivityName().equals("TelActivity")) {
                resultHandler.onResponse(result, action, usedCacheText);
            }
            else if(getActivityName().equals("SabaActivity")) {
                resultHandler.onResponse(result, action, usedCacheText);
            }
            else {
                if(getActivityName().equals("BagatActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("PaidActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("WebAccessActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("GroupsActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("ServiceActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("AdslActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("TransferActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("DailyActivity")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("OpsActivity") && !action.equals("deleteitem")) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else if (getActivityName().equals("MainActivity") && (action.equals("getgroups") || action.equals("getplaces"))) {
                    resultHandler.onResponse(result, action, usedCacheText);
                }
                else {

                    // OperationActivity and NotesActivity replies are not parsed here, since they
                    // were already handed to the callback above. Parsing is also skipped if an
                    // earlier step set errorMessage.
                    if (this.errorMessage.equals("") && !getActivityName().equals("OperationActivity") && !getActivityName().equals("NotesActivity")) {
                        try {
                            // Both the success and error keys are required; if either is missing,
                            // getString throws and the catch below sets a read-error message.
                            // After this line errorMessage holds the server's error text, so an
                            // empty error means success.
                            JSONObject obj = new JSONObject(result);
                            String success = obj.getString("success");
                            String error = obj.getString("error");
                            this.successMessage = success;
                            this.errorMessage = error;

                            // Success branch: the success text is non-empty and the error text is
                            // empty. Each action below is a separate if, and any of them may still
                            // set errorMessage, which the error block after this try then handles.
                            if (!this.successMessage.equals("") && this.errorMessage.equals("")) {

                                if (this.action.equals("delmsg")) {
                                    Toast.makeText(context, this.successMessage + " ", Toast.LENGTH_LONG).show();
                                }

                                if (this.action.equals("getopsmain")) {
                                    resultHandler.onResponse(result, action, usedCacheText);
                                }

                                if (this.action.equals("sendmsg") ) {
                                    resultHandler.onResponse(result, action, usedCacheText);
                                }

                                if (this.action.equals("getmsgs") || this.action.equals("getmoremsgs") || this.action.equals("getmsgst") || this.action.equals("getmoremsgst") ) {
                                    resultHandler.onResponse(result, action, usedCacheText);
                                }

                                if (this.action.equals("addeditop")) {
                                    OperationActivity.resultView.setText(this.successMessage);
                                }
                                if (this.action.equals("register")) {
                                    registerActivity.showResult(this.successMessage);
                                }
                                if (this.action.equals("updateregister")) {
                                    EditProfile.showResult(this.successMessage);
                                }
                                if (this.action.equals("updatepass")) {
                                    EditProfile.passwordResultView.setText(this.successMessage);
                                }
                                // Logout clears every key in the name_shared preferences, then
                                // opens LoginActivity. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
                                // existing LoginActivity in the task to the front instead of
                                // creating a new one.
                                if (this.action.equals("logout")) {
                                    Toast.makeText(this.context, this.successMessage + " ", Toast.LENGTH_LONG).show();

                                    NetUtils.preferences = context.getSharedPreferences(
                                            "name_shared",
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = NetUtils.preferences.edit();
                                    editor.clear();
                                    editor.apply();

                                    Intent login = new Intent();
                                    login.setClass(context, LoginActivity.class);
                                    login.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    context.startActivity(login);
                                }

                                // Reads the user from the data object. client_id must be an int,
                                // and name and path_img must exist, or the catch below sets the
                                // read-error message. When absent, isbagat defaults to "0" and
                                // session and token to empty strings.
                                if (this.action.equals("login")) {
                                    LoginActivity.showResult(this.successMessage);

                                    JSONObject jsonObj = obj.getJSONObject("data");

                                    String userid = String.valueOf(jsonObj.getInt("client_id"));
                                    String name = jsonObj.getString("name");
                                    String imagename = jsonObj.getString("path_img");
                                    String isbagat = "0";
                                    String session = "";
                                    String token = "";

                                    if (jsonObj.has("isbagat")) {
                                        isbagat = jsonObj.getString("isbagat");
                                    }
                                    if (jsonObj.has("session")) {
                                        session = jsonObj.getString("session");
                                    }
                                    if (jsonObj.has("token")) {
                                        token = jsonObj.getString("token");
                                    }

                                    // The login is saved before MainActivity starts, and the login
                                    // screen is finished so Back does not return to it.
                                    NetUtils.saveLogin(context, userid, name, imagename, session, isbagat, token);
                                    Intent main = new Intent();
                                    main.setClass(context, MainActivity.class);
                                    this.context.startActivity(main);

                                    Activity activity = (Activity) this.context;
                                    activity.finish();
                                }

                                // A getsession reply whose data is "no" or empty logs the user out
                                // and returns at once, skipping the error block and the loading
                                // resets below.
                                if (action.equals("getsession")) {
                                    String sessionState = obj.getString("data");
                                    if (sessionState.equals("no") || sessionState.equals("")) {
                                        Toast.makeText(context," يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                        NetUtils.logout(context);
                                        return;
                                    }
                                }

                                // Joins every ad_text with "@ " after each one; for example, ads
                                // "A" and "B" give "A@ B@ ". setSelected(true) is the usual way to
                                // let a marquee TextView scroll.
                                if(this.action.equals("getads")) {
                                    String adsText = "";
                                    String adText;

                                    JSONArray jsonArr = obj.getJSONArray("data");

                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                                        adText = jsonObj.getString("ad_text");
                                        adsText += adText + "@ ";

                                    }

                                    MainActivity.adsWidget.setText(adsText);
                                    MainActivity.adsWidget.setSelected(true);

                                    // Only fresh replies are written to the ads table, so cached
                                    // ads are never stored again.
                                    if (usedCacheText[0].equals("0")) {
                                        this.database.insertRows(this.database.adsTable, NetUtils.jsonToList(obj));
                                        this.database.close();
                                    }
                                }

                                // MainActivity getplaces replies go to the callback above, so this
                                // branch runs only for other screens that reach the generic
                                // handler. Each place is saved with a search text of name,
                                // address, English name and phone joined by spaces.
                                if(this.action.equals("getplaces")) {
                                    JSONArray jsonArr = obj.getJSONArray("data");
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                                        String customerId = jsonObj.getString("customer_id");
                                        String customerName = jsonObj.getString("customer_name");
                                        String customerEName = jsonObj.getString("customer_ename");
                                        String customerAddress = jsonObj.getString("customer_address");
                                        String customerTel = jsonObj.getString("customer_tel");
                                        String customerNote = jsonObj.getString("customer_note");
                                        String customerInfo = jsonObj.getString("customer_info");
                                        String customerTerms = jsonObj.getString("customer_terms");
                                        String customerBank = jsonObj.getString("customer_bank");
                                        String customerTailText = customerName+" "+customerAddress+" "+customerEName+" "+customerTel;
                                        NetUtils.savePlace(context, customerId, customerTailText,customerName,customerTel,customerAddress,customerNote, customerEName,customerInfo, customerTerms, customerBank);
                                    }
                                }

                                // Appends on paging and replaces on the first page.
                                // MainActivity.lastId being empty means first page. The id of the
                                // last row becomes the next paging cursor. An empty reply keeps
                                // the cursor, so the next load-more asks below the same row.
                                if (this.action.equals("load") || this.action.equals("loadmore")) {
                                    // Every field of each row is turned into a string with
                                    // toString, so numbers and nested JSON arrive as text, and a
                                    // key whose get fails is skipped. Example: three rows with
                                    // opitem_id 91, 88 and 57 give the cursor "57".
                                    JSONArray jsonArr = obj.getJSONArray("data");
                                    ArrayList<HashMap<String, String>> listRecentOps = new ArrayList<HashMap<String, String>>();

                                    String ids = "";

                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                                        Map<String, String> eachOp = new HashMap<String, String>();

                                        String opitemId = jsonObj.getString("opitem_id");

                                        Iterator<String> keys = jsonObj.keys();

                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            try {
                                                eachOp.put(key, jsonObj.get(key).toString());
                                            } catch (JSONException e) {
                                            }
                                        }

                                        listRecentOps.add((HashMap<String, String>) eachOp);
                                        if (i == (jsonArr.length() - 1)) {
                                            ids = opitemId;
                                        }
                                    }

                                    if (MainActivity.lastId .equals("")) {
                                        MainActivity.setGalleryData(context, listRecentOps);
                                    } else {
                                        MainActivity.appendGalleryData(context, listRecentOps);
                                    }
                                    if (jsonArr.length() > 0) {
                                        MainActivity.lastId = ids;
                                    }

                                }

                                // The single row is written to the operations table only when it
                                // is fresh, which feeds later isopsdata requests in runRequest.
                                // With no row, errorMessage is set and the error block below shows
                                // it; for loaddetail that is in DetailActivity.errorView.
                                if (this.action.equals("loaddetail") || this.action.equals("getDataItem")) {
                                    JSONArray jsonArr = obj.getJSONArray("data");
                                    ArrayList<HashMap<String, String>> listRecentOps = new ArrayList<HashMap<String, String>>();

                                    // only the first item is used
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                                        Map<String, String> eachOp = new HashMap<String, String>();

                                        String opitemId = jsonObj.getString("opitem_id");
                                        Iterator<String> keys = jsonObj.keys();

                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            try {
                                                eachOp.put(key, jsonObj.get(key).toString());
                                            } catch (JSONException e) {
                                            }
                                        }
                                        listRecentOps.add((HashMap<String, String>) eachOp);
                                        break;
                                    }

                                    if (listRecentOps.size()>0) {
                                        if(usedCacheText[0].equals("0"))
                                        {
                                            this.database.insertRows(this.database.opsTable, listRecentOps);
                                            this.database.close();
                                        }


                                    }

                                    if (listRecentOps.size()>0) {

                                        if (this.action.equals("loaddetail")) {
                                            DetailActivity.showDetail(this.context, listRecentOps.get(0));
                                            DetailActivity.contentView.setVisibility(View.VISIBLE);
                                        }

                                        // The row is stored in OperationActivity.currentItem and
                                        // passed to setItemData on a newly built OperationActivity
                                        // object.
                                        if (this.action.equals("getDataItem")) {
                                            OperationActivity.currentItem = listRecentOps.get(0);
                                            new OperationActivity().setItemData(listRecentOps.get(0));
                                        }
                                    } else {
                                        this.errorMessage = "لا توجد بيانات مطابقة" ;
                                    }

                                }

                                // From DetailActivity the detail screen closes. The operations
                                // list is then either reset through lastId, when it is active, or
                                // started anew.
                                if (this.action.equals("deleteitem")) {
                                    Toast.makeText(this.context, this.successMessage + " ", Toast.LENGTH_LONG).show();

                                    if (getActivityName().equals("DetailActivity")) {
                                        Activity activity = (Activity) this.context;
                                        activity.finish();

                                        if (OpsActivity.isActive) {
                                            OpsActivity.lastId = "";
                                        } else {
                                            Intent ops = new Intent();
                                            ops.setClass(this.context, OpsActivity.class);
                                            this.context.startActivity(ops);
                                        }
                                    }
                                    // positionDel is filled for OpsActivity in sendRequest from
                                    // the request's "position_del".
                                    if (getActivityName().equals("OpsActivity")){
                                        OpsActivity.removeItem(this.context, this.positionDel);
                                    }

                                }

                                // The data object is copied into a string map. A missing client_id
                                // makes get return null and toString throw, and the catch below
                                // turns that into the read-error message.
                                if (this.action.equals("getdataclient")) {
                                    JSONObject jsonObj = obj.getJSONObject("data");

                                    Map<String, String> eachOp = new HashMap<String, String>();
                                    Iterator<String> keys = jsonObj.keys();

                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        try {
                                            eachOp.put(key, jsonObj.get(key).toString());
                                        } catch (JSONException e) {
                                        }
                                    }

                                    if (eachOp.size()>0) {
                                        EditProfile.clientId = eachOp.get("client_id").toString();
                                        EditProfile.fillProfile(context, (HashMap<String, String>) eachOp);
                                    } else {
                                        this.errorMessage ="لا توجد بيانات مطابقة";
                                    }

                                }

                            } else {
                                // In the failure branch getsession still checks data, so a
                                // rejected session logs out even when the server reports an error.
                                if (action.equals("getsession")) {
                                    String sessionState = obj.getString("data");
                                    if (sessionState.equals("no") || sessionState.equals("")) {
                                        Toast.makeText(this.context," يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                        NetUtils.logout(this.context);
                                        return;
                                    }
                                }
                                if (this.action.equals("updatepass")) {
                                    EditProfile.passwordResultView.setText(this.errorMessage);
                                }
                            }
                        } catch (Exception e) {
                            // Covers malformed JSON, missing keys and any exception thrown by the
                            // branches above. The message is then shown by the error block below.
                            this.errorMessage = "خطأ! اثناء قراءة البيانات";
                        }
                    }

                    // Runs for every error source: a network failure, offline without cache, a
                    // server error text, a parse failure or an empty result set. Each action shows
                    // the message in its own place.
                    if (!errorMessage.equals("")) {

                        if (this.action.equals("register")) {
                            registerActivity.showResult(this.errorMessage);
                        }
                        if (this.action.equals("updateregister")) {
                            EditProfile.showResult(this.errorMessage);
                        }
                        if (this.action.equals("login")) {
                            LoginActivity.showResult(this.errorMessage);
                        }
                        if (getActivityName().equals("MainActivity") && (this.action.equals("load") || this.action.equals("loadmore"))) {
                            Toast.makeText(this.context, "" + this.errorMessage, Toast.LENGTH_SHORT).show();
                            MainActivity.mainErrorView.setVisibility(View.VISIBLE);
                            MainActivity.mainErrorView.setText(this.errorMessage);
                            // A failed first load empties the list, while a failed load-more keeps
                            // the rows already shown.
                            if (this.action.equals("load"))
                                MainActivity.listView.setAdapter(null);
                        }

                        if (this.action.equals("loaddetail")) {
                            DetailActivity.errorView.setText(this.errorMessage);
                            DetailActivity.errorView.setVisibility(View.VISIBLE);
                        }

                        if (this.action.equals("getfieldsop")) {
                            Toast.makeText(this.context, this.errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (this.action.equals("addeditop")) {

                            OperationActivity.resultView.setText(this.errorMessage);
                        }
                        if (this.action.equals("deleteitem")) {

                            Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();
                        }
                        if (this.action.equals("getdataclient")) {
                            Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();
                        }

                        // These callback actions get the reply on failure too, so their screens
                        // must check the error themselves.
                        if (this.action.equals("getopsmain")) {
                            resultHandler.onResponse(result, action, usedCacheText);
                        }

                        if (this.action.equals("getmsgs") || this.action.equals("getmoremsgs") || this.action.equals("getmsgst") || this.action.equals("getmoremsgst") ) {
                            resultHandler.onResponse(result, action, usedCacheText);
                        }
                        if (this.action.equals("sendmsg") ) {
                            resultHandler.onResponse(result, action, usedCacheText);
                        }

                        if (this.action.equals("delmsg")) {
                            Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();
                        }

                        if(this.networkStatus.equals("nointernet") && (this.action.equals("getmsgs") || this.action.equals("getmoremsgs"))) {
                            resultHandler.onConnectionError("nointernet", action);
                        }

                        // expiredversion is compared with the server's raw error text, and it
                        // opens the update screen from any screen that reaches this block.
                        if (this.errorMessage.equals("expiredversion")) {
                            MainActivity.openUpdate(this.context);
                        }
                        if (this.action.equals("updatepass")) {
                            EditProfile.passwordResultView.setText(this.errorMessage);
                        }
                        // Logout clears the stored login and opens the login screen even when the
                        // server reports an error.
                        if (this.action.equals("logout")) {
                            Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();

                            NetUtils.preferences = this.context.getSharedPreferences(
                                    "name_shared",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = NetUtils.preferences.edit();
                            editor.clear();
                            editor.apply();

                            Intent login = new Intent();
                            login.setClass(this.context, LoginActivity.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            this.context.startActivity(login);
                        }

                    }

                    // These are the same five actions that call showLoading in onPreExecute, so
                    // the button returns to its idle state for them unless getsession returned
                    // early.
                    if (this.action.equals("register") ||
                            this.action.equals("login") ||
                            this.action.equals("addeditop") ||
                            this.action.equals("updatepass") ||
                            this.action.equals("updateregister")) {
                        hideLoading();
                    }
                    // Matches the four actions that show OperationActivity.loadingView in
                    // onPreExecute.
                    if (this.action.equals("addeditop") ||
                            this.action.equals("getDataItem") ||
                            this.action.equals("getoperations") ||
                            this.action.equals("getfieldsop")) {
                        OperationActivity.loadingView.setVisibility(View.GONE);
                    }

                    // OperationActivity also got onResponse above, so on this path it is called a
                    // second time, after the loading view is hidden.
                    if (getActivityName().equals("OperationActivity")) {
                        resultHandler.onResponse(result, action, usedCacheText);
                    }
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The execute arguments are passed on as a String array whose first element is the server
        // method name.
        return runRequest((String[])objects);
    }
    @Override
    protected void onPostExecute(Object result) {
        // onPostExecute runs on the UI thread, which is why handleResponse can update views
        // directly.
        handleResponse((String)result);
    }
    /**
     * Runs on the UI thread before doInBackground and sets busy states per action and screen. Some
     * of them are reset in handleResponse; others are passed on through the callback.
     */
    @Override
    protected void onPreExecute()  {
        super.onPreExecute();

        if (!params.containsKey("baseUrl")) {
            if(!params.containsKey("ispercent")){

            }
        }

        if (this.action.equals("addeditop") ||
                this.action.equals("getDataItem") ||
                this.action.equals("getoperations") ||
                this.action.equals("getfieldsop")) {

            OperationActivity.loadingView.setVisibility(View.VISIBLE);

        }
        if (this.action.equals("getDataItem") ||
                this.action.equals("getoperations") ||
                this.action.equals("getfieldsop")) {

            OperationActivity.contentView.setVisibility(View.GONE);

        }
        if (this.action.equals("register") ||
                this.action.equals("login") ||
                this.action.equals("addeditop") ||
                this.action.equals("updatepass") ||
                this.action.equals("updateregister")) {
            showLoading();
        }

        // Clears any earlier error before each load so a stale message does not stay visible.
        if (getActivityName().equals("MainActivity") && (this.action.equals("load") || this.action.equals("loadmore"))) {
            MainActivity.mainErrorView.setVisibility(View.GONE);
            MainActivity.mainErrorView.setText("");
        }

        if (getActivityName().equals("MainActivity") && this.action.equals("load")) {
            MainActivity.runBackView.setVisibility(View.VISIBLE);
        }
        if (getActivityName().equals("MainActivity") && this.action.equals("loadmore")) {
            MainActivity.loadMoreView.setVisibility(View.VISIBLE);
        }
        if (this.action.equals("loaddetail")) {
            DetailActivity.loadingView.setVisibility(View.VISIBLE);
        }

        if (this.action.equals("getopsmain")) {
        }
        // Chat views switch to loading here. When the reply reaches the generic handler, getmsgs
        // and getmoremsgs go to the callback on both success and failure.
        if (this.action.equals("getmsgs")) {
            ChatActivity.loadingView.setVisibility(View.VISIBLE);
            ChatActivity.emptyView.setVisibility(View.GONE);
        }
        if (this.action.equals("getmoremsgs")) {
            ChatActivity.loadMoreView.setVisibility(View.VISIBLE);

            ChatActivity.emptyView.setVisibility(View.GONE);
        }
        // The send button is disabled here. handleResponse does not enable it again itself; it
        // forwards the sendmsg reply to the callback.
        if (this.action.equals("sendmsg") ) {
            ChatActivity.sendButton.setClickable(false);
            ChatActivity.sendButton.setEnabled(false);
        }


    }

}
