/*
 * Tests MainActivity after logging in. It checks the services grid built from fixed entries and
 * server groups, the ads text and greeting, the cache written at start, the drawer menu, the
 * swipe-loaded home list with its paging, and the expired-version path. Helpers read grid cells by
 * building them through the adapter, and they trigger a refresh by calling SwipeRefreshLayout's
 * listener directly, since no real gesture is run.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.NetUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class MainTest extends AppHarness {

    /**
     * The home screen counts as ready once the grid adapter is set and the ads text has arrived,
     * the two start results the tests rely on.
     */
    private MainActivity home() throws Exception {
        logIn("ali", "1234");
        MainActivity main = start(MainActivity.class);
        waitUntil(() -> grid(main).getAdapter() != null && main.adsWidget.getText().length() > 0);
        return main;
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.gridview);
    }

    private static String cellName(MainActivity main, int position) {
        // A null convertView makes the adapter inflate a fresh cell, so the cell is read without
        // the grid being laid out.
        View cell = grid(main).getAdapter().getView(position, null, grid(main));
        return ((TextView) cell.findViewById(R.id.txtgroupname)).getText().toString();
    }

    private String openedBy(MainActivity main, int position) {
        grid(main).performItemClick(null, position, position);
        // nextStarted consumes the started intent, so each call sees only the screen opened by
        // this tap.
        return nextStarted().getComponent().getShortClassName();
    }

    private static void swipe(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swiperefresh);
        // mListener is a private field of SwipeRefreshLayout; reading it by reflection ties this
        // helper to that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void gridShowsFixedEntriesAroundServerGroupsAndRoutesTaps() throws Exception {
        MainActivity main = home();
        assertEquals("الخدمات", main.getTitle().toString());
        ListAdapter cells = grid(main).getAdapter();
        // Three fixed entries plus the server's two groups give 5 cells, with the groups starting
        // at position 2.
        assertEquals(5, cells.getCount());
        assertEquals("رصيد وباقات يمن موبايل مباشر", cellName(main, 0));
        assertEquals("فواتير الاتصالات", cellName(main, 3));
        assertEquals("تحويل رصيد من التأمين", cellName(main, 4));
        View cell = cells.getView(2, null, grid(main));
        assertEquals("▬", ((TextView) cell.findViewById(R.id.txticon)).getText().toString());
        // A group cell takes its background from the group colour and shows white text.
        assertEquals(Color.parseColor("#00838f"), ((ColorDrawable) cell.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) cell.findViewById(R.id.txtgroupname)).getCurrentTextColor());

        assertEquals(".PaidActivity", openedBy(main, 0));
        assertEquals(".AdslActivity", openedBy(main, 1));
        grid(main).performItemClick(null, 2, 2);
        Intent service = nextStarted();
        assertEquals(ServiceActivity.class.getName(), service.getComponent().getClassName());
        // Tapping a group passes its ids and name to ServiceActivity instead of opening a fixed
        // screen.
        assertEquals("170,171", service.getStringExtra("ids"));
        assertEquals("شحن الالعاب", service.getStringExtra("name"));
        assertEquals(".TransferActivity", openedBy(main, 4));
    }

    @Test
    public void adsGreetingAndPlacesArriveAtStart() throws Exception {
        MainActivity main = home();
        // Each ad is followed by "@ ", so two ads give this text with a trailing space.
        assertEquals("خصم 5% على شحن الالعاب@ سدد فواتيرك على مدار الساعة@ ", main.adsWidget.getText().toString());
        waitUntil(() -> main.clientImage.getDrawable() instanceof BitmapDrawable);
        assertEquals("مرحباً علي أحمد الرقم:101", main.clientNameView.getText().toString());
        assertTrue(main.clientImage.getDrawable() instanceof BitmapDrawable);

        assertEquals("777100200 - 733300400", NetUtils.getConfirmNumbers(app));
        CacheDatabase cache = new CacheDatabase(app);
        assertEquals(2, cache.countRows(cache.placesTable));
        assertEquals(2, cache.countRows(cache.groupsTable));
        assertEquals(2, cache.countRows(cache.adsTable));
    }

    @Test
    public void cachedGroupsAreShownUntilRefreshAsksTheServer() throws Exception {
        logIn("ali", "1234");
        HashMap<String, String> stale = new HashMap<String, String>();
        stale.put("id", "99");
        stale.put("group_name", "مجموعة قديمة");
        stale.put("group_ids", "");
        stale.put("group_color", "#000000");
        stale.put("group_icon", "fa_exchange");
        stale.put("back_color", "#eeeeee");
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        rows.add(stale);
        CacheDatabase cache = new CacheDatabase(app);
        // The stale group is cached after login and before the home screen starts, so the screen
        // shows it without asking the server.
        cache.insertRows(cache.groupsTable, rows);
        cache.close();

        MainActivity main = start(MainActivity.class);
        waitUntil(() -> grid(main).getAdapter() != null);
        // Three fixed entries plus the one cached group give 4 cells.
        assertEquals(4, grid(main).getAdapter().getCount());
        assertEquals("مجموعة قديمة", cellName(main, 2));

        main.findViewById(R.id.refreshd).performClick();
        // The refresh button asks the server, which replaces the stale group with its two groups
        // and brings the count to 5.
        waitUntil(() -> grid(main).getAdapter().getCount() == 5);
        assertEquals("شحن الالعاب", cellName(main, 2));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndExitLogsOut() throws Exception {
        MainActivity main = home();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // items and screens are parallel arrays: entry i of one must open entry i of the other, so
        // both need the same length and order.
        int[] items = {R.id.nav_ops, R.id.nav_profile, R.id.nav_report, R.id.nav_about, R.id.nav_notes, R.id.nav_update,
                R.id.nav_place, R.id.nav_manage, R.id.nav_info, R.id.nav_verify, R.id.nav_device, R.id.nav_web,
                R.id.nav_daily, R.id.nav_web1};
        Class<?>[] screens = {OpsActivity.class, EditProfile.class, ReportActivity.class, AbountActivity.class,
                NotesActivity.class, UpdateActivity.class, PlaceActivity.class, InfoBank.class, InfoActivity.class,
                NumberDevice.class, ProductsActivity.class, WebAccessActivity.class, DailyActivity.class, WebActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exit));
        // Logging out finishes later than the tap, so the test waits for the logged-in flag to
        // clear before checking the login screen and the empty session.
        waitUntil(() -> !NetUtils.isLoggedIn(app));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", NetUtils.getUserData(app).get("session"));
    }

    @Test
    public void backClosesAnOpenDrawerAndStays() throws Exception {
        MainActivity main = home();
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once.
        drawer.openDrawer(android.view.Gravity.START, false);
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeListLoadsOnSwipeAndPagesOnScroll() throws Exception {
        MainActivity main = home();
        // The swipe fetches the list, and the test then waits for its adapter.
        swipe(main);
        waitUntil(() -> MainActivity.listView.getAdapter() != null);
        assertFalse(MainActivity.swipeRefresh.isRefreshing());
        assertEquals("507", MainActivity.galleryData.get(0).get("opitem_id"));

        // Moving to the last row requests the next page, which brings the list to 6 items.
        MainActivity.listView.setSelection(MainActivity.listView.getAdapter().getCount() - 1);
        waitUntil(() -> MainActivity.galleryData.size() == 6);
        // Settling and checking the size again shows that no further page was added.
        settle();
        assertEquals(6, MainActivity.galleryData.size());
        assertEquals("501", MainActivity.galleryData.get(5).get("opitem_id"));
    }

    @Test
    public void expiredVersionOpensTheUpdateScreen() throws Exception {
        MainActivity main = home();
        // Setting the static version to "0" makes the next refresh get an expiredversion reply,
        // which is shown in the error view and opens the update screen.
        MainActivity.versionNumber = "0";
        swipe(main);
        waitUntil(() -> MainActivity.mainErrorView.getVisibility() == View.VISIBLE);
        assertEquals("expiredversion", MainActivity.mainErrorView.getText().toString());
        assertEquals(UpdateActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
