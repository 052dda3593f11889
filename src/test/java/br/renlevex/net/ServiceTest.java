/*
 * Tests the service screen, which is built from an intent carrying a comma-separated list of
 * operation ids and a title. It lists one grid item per id and routes each click by the clicked
 * item's id. A second test opens two groups one after the other.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;

public class ServiceTest extends AppHarness {

    @Test
    public void groupOperationsAreListedAndRoutedById() throws Exception {
        logIn("ali", "1234");
        // The ids 163, 166 and 170 are expected to give three items in that order, and the name
        // extra becomes the title.
        Intent intent = new Intent(app, ServiceActivity.class).putExtra("ids", "163,166,170").putExtra("name", "فواتير");
        ServiceActivity screen = start(ServiceActivity.class, intent);
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals("فواتير", screen.getTitle().toString());
        assertEquals(3, grid.getAdapter().getCount());

        // Clicks are made by position: 163 opens TelActivity, 166 opens SabaActivity, and 170
        // opens OperationActivity with its id, name and field list as extras.
        grid.performItemClick(null, 0, 0);
        assertEquals(TelActivity.class.getName(), nextStarted().getComponent().getClassName());
        grid.performItemClick(null, 1, 1);
        assertEquals(SabaActivity.class.getName(), nextStarted().getComponent().getClassName());
        grid.performItemClick(null, 2, 2);
        Intent other = nextStarted();
        assertEquals(OperationActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("170", other.getStringExtra("op_id"));
        assertEquals("شدات ببجي", other.getStringExtra("op_name"));
        assertEquals("player_id,amount", other.getStringExtra("op_fields"));
    }

    @Test
    public void eachGroupShowsItsOwnOperationsAfterAnotherWasCached() throws Exception {
        logIn("sara", "5678");
        ServiceActivity games = start(ServiceActivity.class, new Intent(app, ServiceActivity.class).putExtra("ids", "170,171").putExtra("name", "شحن الالعاب"));
        waitUntil(() -> games.gridView.getAdapter() != null);
        assertEquals("شدات ببجي جواهر فري فاير", String.join(" ", games.operationNames));

        // This group is opened after the games group has loaded, and it must list only its own two
        // operations, not names carried over from the earlier group.
        ServiceActivity bills = start(ServiceActivity.class, new Intent(app, ServiceActivity.class).putExtra("ids", "163,166").putExtra("name", "فواتير الاتصالات"));
        waitUntil(() -> bills.gridView.getAdapter() != null);
        assertEquals("تيليمن سبأفون", String.join(" ", bills.operationNames));
    }
}
