/*
 * Drives the main screen: after a permission check and a login check it builds the navigation
 * drawer, and asks the server for operation groups, places and ads through RequestTask. Group and
 * place replies come back through onResponse, which turns each JSON array into string maps. Groups
 * fill a grid padded with three fixed entries, and places are saved through NetUtils and can also
 * be cached in CacheDatabase. A separate static path (loadData, setGalleryData, appendGalleryData)
 * feeds a paged list view through shared static fields, so other classes can drive it without an
 * instance. The isServerFlag field is read and then reset by each load call, which fixes the order
 * of steps in refreshMyData.
 */
package br.renlevex.net;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.renlevex.net.images.ImageLoader;
import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.DataGalleryAdapter;
import br.renlevex.net.api.GroupAdapter;
import br.renlevex.net.api.LoadMoreListener;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ApiCallback {

    /**
     * Created in initViews; onResponse and showGroups use it to cache group and place rows, and
     * close it after each insert.
     */
    private CacheDatabase dbHelper;
    /**
     * Set to this activity in onCreate once the views are bound; stays null when permissions are
     * missing, because onCreate then finishes before reaching that step.
     */
    public static Context appContext=null;
    public static TextView adsWidget;
    // Main data view
    public static ListView listView;
    /**
     * Backing list of galleryAdapter; appendGalleryData adds to this same object, so it must be
     * the list that was passed to setGalleryData.
     */
    public static ArrayList<HashMap<String, String>> galleryData;
    public static DataGalleryAdapter galleryAdapter;
    public static SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton refreshButton;
    public static TextView mainErrorView;

    public static TextView runBackView;
    public static TextView loadMoreView;



    /**
     * Sent as "lastid" by loadData; the swipe-refresh handler clears it before reloading.
     */
    public static String lastId = "";
    /**
     * These filter values, together with dateFrom and dateTo, are copied into every loadData
     * request under the keys used there; empty strings are sent as they are.
     */
    public static String operationId = "";
    public static String isActive = "";
    public static String isSeen = "";
    public static String operationType = "";
    /**
     * Sent as "numberversion"; stays "0" until onCreate reads the package versionCode for a
     * logged-in user, and also stays "0" if that lookup throws.
     */
    public static String versionNumber = "0";

    /**
     * True between onStart and onStop, so other code can check whether this screen is showing.
     */
    public static boolean visible = false;

    public static String dateFrom = "";
    public static String dateTo = "";
    public String extraValueOne = "";
    public String extraValueTwo = "";

    public ImageView clientImage;
    public TextView clientNameView;


    /**
     * Static so callers holding any Context, without an instance of this activity, can open
     * UpdateActivity.
     */
    public static void openUpdate(Context _context){
        Intent intent = new Intent();
        intent.setClass(_context, UpdateActivity.class);
        _context.startActivity(intent);
    }


    /**
     * Posts the client id, the static filter fields, the API key and the app version to
     * android/getData. _id tags the request ("load" from swipe refresh, "loadmore" from scrolling)
     * so the two kinds of result can be told apart. No resultHandler is set on the task here.
     */
    public static void loadData(Context _context, String _id)
    {
        HashMap<String, String> postData = new HashMap<String, String> ();
        HashMap<String, String> clientMap = NetUtils.getUserData(_context);
        postData.put("client_id", clientMap.get("client_id"));
        postData.put("lastid", lastId);
        postData.put("isactive", isActive);
        postData.put("isseen", isSeen);
        postData.put("operation_id", operationId);
        postData.put("typeoperation", operationType);
        postData.put("key", NetUtils.apiKey);
        postData.put("numberversion", versionNumber);
        postData.put("datefrom", dateFrom);
        postData.put("dateto", dateTo);

        String[] apiPath = NetUtils.buildRequest("android/getData", "POST");
        // executeOnExecutor exists only from Honeycomb on; the serial executor runs queued
        // requests one at a time in the order they were sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            (new RequestTask(_context, postData, null, null, _id)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, apiPath);
        }
        else
        {
            (new RequestTask(_context, postData, null, null, _id)).execute(apiPath);
        }
    }

    /**
     * Replaces the list contents: a new adapter wraps _data, the pull-to-refresh spinner stops,
     * and a new LoadMoreListener calls loadData with "loadmore" whenever it asks for more rows.
     */
    public static void setGalleryData(Context _context, ArrayList<HashMap<String, String>> _data)
    {
        galleryAdapter = new DataGalleryAdapter(_context, R.layout.item_data_gallery, _data);
        galleryData = _data;
        listView.setAdapter(galleryAdapter);
        swipeRefresh.setRefreshing(false);
        // Captured so the listener's later page requests use the same Context.
        final Context ctx = _context;

        listView.setOnScrollListener(new LoadMoreListener()
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                loadData(ctx, "loadmore");
            }
        });
    }


    /**
     * Adds a page to the existing list. setGalleryData must have run first so galleryData and
     * galleryAdapter exist; the adapter sees the new rows because it holds the same list object.
     */
    public static void appendGalleryData(Context _context, ArrayList<HashMap<String, String>> _data)
    {
        galleryData.addAll(_data);
        galleryAdapter.notifyDataSetChanged();
        final Context ctx = _context;

        // Installs a new LoadMoreListener in place of the previous one; it keeps requesting
        // "loadmore" pages through loadData.
        listView.setOnScrollListener(new LoadMoreListener()
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                loadData(ctx, "loadmore");
            }
        });
    }

    public ImageLoader imageLoader;

    /**
     * Binds the main views and their handlers. It must run before any load call, because the
     * replies write into errorNotes and gridView.
     */
    private void initViews()
    {
        refreshButton = (FloatingActionButton) findViewById(R.id.refreshd);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // refreshMyData does not read its view argument, so null is passed.
                refreshMyData(null);
            }
        });


        dbHelper = new CacheDatabase(this);
        errorNotes = (TextView) findViewById(R.id.txt_error_notes);
        errorNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error text retries the groups request.
                loadGroups();
            }
        });
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                Intent intent = new Intent();
                // groupIds and groupNames are indexed by grid position, as filled by showGroups.
                intent.putExtra("ids", groupIds[position]);
                intent.putExtra("name", groupNames[position]);
                // Routes a tap by the group's type. Index 0 ("0") opens PaidActivity, index 1
                // ("10000") opens AdslActivity, and the last fixed entry ("1000") opens
                // TransferActivity. Server groups carry their "id" as type, so they open
                // ServiceActivity unless that id equals one of these three values.
                if(groupTypes[position].equals("0")){
                    intent.setClass(MainActivity.this, PaidActivity.class);
                } else if(groupTypes[position].equals("1000")) {
                    intent.setClass(MainActivity.this, TransferActivity.class);
                } else if(groupTypes[position].equals("10000")) {
                    intent.setClass(MainActivity.this, AdslActivity.class);
                } else {
                    intent.setClass(MainActivity.this, ServiceActivity.class);
                }
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.listview);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh clears lastId, then reloads with the "load" tag.
                lastId = "";
                loadData(MainActivity.this, "load");
            }
        });

        mainErrorView = (TextView) findViewById(R.id.txt_main_error);
        runBackView = (TextView) findViewById(R.id.txtrunback);
        loadMoreView = (TextView) findViewById(R.id.txtloadmore);

        // Used by onCreateOptionsMenu to show the client photo in the drawer header.
        imageLoader = new ImageLoader(this);
    }



    /**
     * Checks seven permissions and asks for every one not yet granted in a single request with
     * code 1. It returns false when any was missing; onCreate then shows a notice and finishes, so
     * the user must reopen the app after granting them.
     */
    private boolean checkPermissions() {
        int SDPermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int CameraPermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        int PhoneStatePermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        int InternetPermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);
        int WifiStatePermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE);
        int NetworkStatePermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);
        int ContactsPermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS);

        List<String> listPermissionsNeeded = new ArrayList<>();


        if (CameraPermissionResult != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA);

        if (SDPermissionResult != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (InternetPermissionResult != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.INTERNET);

        if (PhoneStatePermissionResult != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

        if (WifiStatePermissionResult != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);

        if (NetworkStatePermissionResult != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);

        if (ContactsPermissionResult != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded
                            .size()]), 1);
            return false;
        }
        return true;
    }



    /**
     * Parallel arrays indexed by grid position and rebuilt by showGroups; the grid click handler
     * reads ids, names and types, and GroupAdapter gets names, colors, icons and back colors.
     */
    String[] groupIds;
    String[] groupNames;
    String[] groupTypes;
    String[] groupColors;
    String[] groupIcons;
    String[] groupBackColors;

    public GridView gridView;
    public TextView errorNotes;

    /**
     * An empty string hides the view and any other text shows it; loadGroups also uses this for
     * its status text.
     */
    public void showError(String notes){
        errorNotes.setText(notes);
        if (notes.isEmpty()) {
            errorNotes.setVisibility(View.GONE);
        } else{
            errorNotes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Kept from the latest onResponse so showGroups can decide whether to cache its rows.
     */
    private String[] responseArgs;
    /**
     * Handles replies for tasks whose resultHandler is this activity. The reply must contain both
     * "success" and "error" keys, and it counts as successful only when success is non-empty and
     * error is empty. Any exception while parsing or handling sets a fixed error text. The final
     * step shows a non-empty error, or clears the view otherwise.
     */
    @Override
    public void onResponse(String data, String type, String... args)
    {
        String error = "";
        String success = "";
        JSONObject json;
        responseArgs = args;
        try{
            json = new JSONObject(data);
            success = json.getString("success");
            error = json.getString("error");
            // Example: {"success":"1","error":""} with type "getgroups" fills the grid, while
            // {"success":"","error":""} changes nothing except clearing the error view.
            if(!success.equals("") && error.equals("")) {

                if (type.equals("getgroups")) {
                    JSONArray resArray = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> filData = new ArrayList<HashMap<String, String>>();
                    // Each JSON object becomes a map from its keys to toString() values, so
                    // numbers and nested values are stored as text.
                    for (int i = 0; i < resArray.length(); i++) {
                        JSONObject fil = resArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> keysIt = fil.keys();
                        while (keysIt.hasNext()) {
                            String currentKey = keysIt.next();
                            String currentVal;
                            try {
                                currentVal = fil.get(currentKey).toString();
                                map.put(currentKey, currentVal);
                            } catch (JSONException ex) {}
                        }
                        filData.add(map);
                    }
                    showGroups(filData);
                }

                if (type.equals("getplaces")) {
                    JSONArray resArray = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> filData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < resArray.length(); i++) {
                        JSONObject fil = resArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> keysIt = fil.keys();
                        while (keysIt.hasNext()) {
                            String currentKey = keysIt.next();
                            String currentVal;
                            try {
                                currentVal = fil.get(currentKey).toString();
                                map.put(currentKey, currentVal);
                            } catch (JSONException ex) {}
                        }
                        filData.add(map);
                        // getString throws when any of these customer fields is missing. That
                        // sends the whole reply to the fixed error, while places handled earlier
                        // in the loop stay saved.
                        String cID = fil.getString("customer_id");
                        String cName = fil.getString("customer_name");
                        String cEName = fil.getString("customer_ename");
                        String cAddress = fil.getString("customer_address");
                        String cTel = fil.getString("customer_tel");
                        String cNote = fil.getString("customer_note");
                        String cInfo = fil.getString("customer_info");
                        String cTerms = fil.getString("customer_terms");
                        String cBank = fil.getString("customer_bank");
                        // The second argument joins the name, address, ename and tel values with
                        // spaces into one text.
                        NetUtils.savePlace(this, cID, cName + " " + cAddress + " " + cEName + " " + cTel, cName, cTel, cAddress, cNote, cEName, cInfo, cTerms, cBank);
                    }
                    // Rows go to the places table only when the list is non-empty and the first
                    // extra argument of the reply is "0".
                    if(filData.size()>0){
                        if(responseArgs!=null){
                            if(responseArgs[0].equals("0")){
                                dbHelper.insertRows(dbHelper.placesTable, filData);
                                dbHelper.close();
                            }
                        }
                    }
                }

            }
        } catch (Exception ex){
            // This fixed text replaces any error the server sent.
            error = "خطأ اثناء قراءة البيانات";
        }
        if(!error.equals("")){
            this.showError(error);
        } else {
            this.showError("");
        }
    }

/**
 * Fills the grid from n server groups. The arrays get size n+3: the first two slots and the last
 * slot hold fixed entries, and the server groups sit at 2..n+1. Example: 4 groups give 7 slots,
 * with groups at 2–5 and the third fixed entry at 6. An empty list leaves the grid untouched. Rows
 * are cached only when the first reply argument is "0".
 */
public void showGroups(ArrayList<HashMap<String, String>> filData){
    if(filData.size()>0) {
        if(responseArgs!=null){
            if(responseArgs[0].equals("0")){
                dbHelper.insertRows(dbHelper.groupsTable, filData);
                dbHelper.close();
            }
        }

        // The color resources are read as strings so they fit the same String arrays as the
        // server's colors.
        String bvColor = getResources().getString(R.color.backs);
        String caColor = getResources().getString(R.color.backs2);
        String steColor = getResources().getString(R.color.backs3);

        groupNames = new String[filData.size()+3];
        groupTypes = new String[filData.size()+3];
        groupIds = new String[filData.size()+3];
        groupColors = new String[filData.size()+3];
        groupIcons = new String[filData.size()+3];
        groupBackColors = new String[filData.size()+3];

        groupNames[0] = "رصيد وباقات يمن موبايل مباشر";
        groupTypes[0] = "0";
        groupIds[0] = "";
        groupColors[0] = "#ffffff";
        groupIcons[0] = "fa_credit_card";
        groupBackColors[0] = bvColor;

        groupNames[1] = "الهاتف الثابت والنت الارضي مباشر";
        groupTypes[1] = "10000";
        groupIds[1] = "";
        groupColors[1] = "#ffffff";
        groupIcons[1] = "fa_phone_square";
        groupBackColors[1] = caColor;

        // Server groups start right after the two leading fixed entries.
        int i = 2;
        for (HashMap<String, String> obj : filData) {

            groupNames[i] = obj.get("group_name");
            groupTypes[i] = obj.get("id");
            groupIds[i] = obj.get("group_ids");
            groupColors[i] = obj.get("group_color");
            groupIcons[i] = obj.get("group_icon");
            groupBackColors[i] = obj.get("back_color");
            i++;
        }

        // Using length-1 puts this entry after the last server group, whatever n is.
        groupNames[groupNames.length-1] = "تحويل رصيد من التأمين";
        groupTypes[groupTypes.length-1] = "1000";
        groupIds[groupIds.length-1] = "";
        groupColors[groupColors.length-1] = "#ffffff";
        groupIcons[groupIcons.length-1] = "fa_exchange";
        groupBackColors[groupBackColors.length-1] = steColor;



        // The adapter counts the padded names array, so the 3 fixed entries show beside the server
        // groups.
        GroupAdapter groupAdapter = new GroupAdapter(this, R.layout.item_group_new, groupNames, groupColors, groupIcons, groupBackColors, filData);
        gridView.setAdapter(groupAdapter);
    }
}

    // for navigation layout
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer item opens its screen, except nav_exit, which logs out through NetUtils; an
        // id not listed here does nothing.
        if (id == R.id.nav_ops) {
            Intent intent = new Intent();
            intent.setClass(this, OpsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_profile) {
            Intent intent = new Intent();
            intent.setClass(this, EditProfile.class);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            NetUtils.logout(this);

        } else if (id == R.id.nav_report) {
            Intent intent = new Intent();
            intent.setClass(this, ReportActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(this, AbountActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_notes) {
            Intent intent = new Intent();
            intent.setClass(this, NotesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_update) {

            Intent intent = new Intent();
            intent.setClass(this, UpdateActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_place) {
            Intent intent = new Intent();
            intent.setClass(this, PlaceActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_manage) {
            Intent intent = new Intent();
            intent.setClass(this, InfoBank.class);
            startActivity(intent);
        }  else if (id == R.id.nav_info) {
            Intent intent = new Intent();
            intent.setClass(this, InfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_verify) {
            Intent intent = new Intent();
            intent.setClass(this, NumberDevice.class);
            startActivity(intent);
        } else if (id == R.id.nav_device) {
            Intent intent = new Intent();
            intent.setClass(this, ProductsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_web) {
            Intent intent = new Intent();
            intent.setClass(this, WebAccessActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_daily) {
            Intent intent = new Intent();
            intent.setClass(this, DailyActivity.class);
            startActivity(intent);
        }  else if (id == R.id.nav_web1) {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            startActivity(intent);
        }
        // The drawer closes after every selection, and returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }
// end nav layout

    @Override
    public void onBackPressed() {
        // An open drawer is only closed; otherwise back leaves this activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }

    }

/**
 * Posts the client id, the session and isServerFlag to android/getAds with the tag "getads". No
 * resultHandler is set here, and onResponse has no "getads" branch.
 */
public void loadAds(final Context _context){
    HashMap<String, String> postData = new HashMap<String, String>();
    postData.put("client_id", NetUtils.getUserData(_context).get("client_id"));
    postData.put("session", NetUtils.getUserData(_context).get("session"));
    postData.put("isserver", isServerFlag);
    // The flag is reset right after it is copied, so only a request made just after refreshMyData
    // sets it sends "1".
    isServerFlag = "0";
    String[] adsUrl = NetUtils.buildRequest("android/getAds", "POST");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        (new RequestTask(_context, postData, null, null, "getads")).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, adsUrl);
    }
    else{
        (new RequestTask(_context, postData, null, null, "getads")).execute(adsUrl);
    }
}


/**
 * Requests places with the API key; setting resultHandler routes the reply to onResponse's
 * "getplaces" branch.
 */
public void loadPlaces(){
    HashMap<String, String> postData = new HashMap<String, String> ();
    postData.put("key", NetUtils.apiKey);
    postData.put("isserver", isServerFlag);
    isServerFlag = "0";
    String[] apiPath = NetUtils.buildRequest("android/getPlaces", "POST");
    RequestTask task = new RequestTask(MainActivity.this, postData, null, null, "getplaces");
    task.resultHandler = this;
    task.execute(apiPath);
}

    /**
     * Shows a status text in the error view, then requests the groups; onResponse later replaces
     * or clears that text.
     */
    public void loadGroups(){
        showError("جاري التحميل...");
    HashMap<String, String> postData = new HashMap<String, String> ();
    postData.put("isserver", isServerFlag);
    isServerFlag = "0";
    String[] apiPath = NetUtils.buildRequest("android/getOpsGroup", "POST");
    RequestTask task = new RequestTask(MainActivity.this, postData, null, null, "getgroups");
    task.resultHandler = this;
    task.execute(apiPath);
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When permissions are missing, the activity shows a notice and finishes, and nothing is
        // loaded.
        if(!checkPermissions()){
            NetUtils.showDialog(this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            this.finish();
        } else {
            try {

                initViews();
                // loadPlaces runs before the login check, so places are requested even when the
                // login screen follows.
                loadPlaces();
                adsWidget = (TextView) findViewById(R.id.adswidget);
                adsWidget.setSelected(true);
                appContext = this;

                Bundle bundle = getIntent().getExtras();
                Boolean isClose = false;
                if(bundle!=null){
                    if(bundle.containsKey("isclose")){
                        String closeT = (String) bundle.get("isclose");
                        // An "isclose" extra of "okis" finishes the activity at once, skipping the
                        // login check and the group and ad loads.
                        if(closeT.equals("okis")){
                            isClose = true;
                            this.finish();
                        }
                    }
                }
                if(isClose==false){

                    // Without a login the login screen is brought to the front. The drawer, the
                    // header views and the group and ad loads are set up only for a logged-in
                    // user, which is why onCreateOptionsMenu null-checks clientNameView and
                    // clientImage.
                    if (!NetUtils.isLoggedIn(this)) {
                        Intent intent = new Intent();
                        intent.setClass(this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else{
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            versionNumber = String.valueOf(pInfo.versionCode);
                        } catch (Exception ex){
                        }
                        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(toolbar);
                        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, GroupsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        });
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                        // Syncing after attaching makes the toolbar's drawer icon match the
                        // drawer's current state.
                        drawer.setDrawerListener(toggle);
                        toggle.syncState();
                        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                        View navView = navigationView.getHeaderView(0);

                        clientImage = (ImageView) navView.findViewById(R.id.imgclient);
                        clientNameView = (TextView) navView.findViewById(R.id.lbltoDisplayNameClient);
                        navigationView.setNavigationItemSelectedListener(this);
                        this.setTitle("الخدمات");

                        loadGroups();
                        loadAds(this);
                    }
                }
            } catch (Exception ex){
            }
        }
    }


    public HashMap<String, String> userInfo;

    /**
     * Besides inflating the menu, fills the drawer header with the client's name and id and loads
     * the client image. Any exception is swallowed, so the menu still appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        try {

            userInfo = NetUtils.getUserData(this);
            String clientName = "";
            String clientID = "";

            if(userInfo.containsKey("client_name") && userInfo.get("client_name")!=null && !userInfo.get("client_name").equals("")){

                if(userInfo.get("client_name")!=null){
                    clientName = userInfo.get("client_name");

                }
            }

            if(userInfo.containsKey("client_id") && userInfo.get("client_id")!=null && !userInfo.get("client_id").equals("")){

                if(userInfo.get("client_id")!=null){
                    clientID = userInfo.get("client_id");

                }
            }
            if(clientNameView!=null){
                clientNameView.setText("مرحباً "+ clientName + " الرقم:" + clientID);
            }
            if(userInfo.containsKey("path_img") && !userInfo.get("path_img").equals("") && userInfo.get("path_img")!=null){
                String[] afterPath = userInfo.get("path_img").split("@");
                String imagePath = "";
                for (String filename: afterPath) {
                    if(!filename.equals("")){
                        imagePath = filename;
                        break;
                    }
                }
                if(!imagePath.equals("")){
                    String path = NetUtils.baseUrl + imagePath;
                    if(clientImage!=null){
                        this.imageLoader.displayImage(path, clientImage);
                    }
                }
            } else {
                // With no "path_img" key the header shows the app logo.
                if(clientImage!=null){
                    clientImage.setImageResource(R.drawable.logo);
                }
            }
        } catch (Exception ex){
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings and search are consumed without any action; other items go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        visible = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        visible = false;
    }

    /**
     * Sent as "isserver" by loadGroups, loadPlaces and loadAds; each one copies the value, then
     * resets it to "0".
     */
    private String isServerFlag = "0";

    /**
     * Asks for groups, places and ads with the flag at "1". It is set again before each load
     * because the previous load has reset it; without the later assignments only loadGroups would
     * send "1".
     */
    public void refreshMyData(View view){
    isServerFlag = "1";
        loadGroups();
    isServerFlag = "1";
        loadPlaces();
    isServerFlag = "1";
        loadAds(this);
}
}
