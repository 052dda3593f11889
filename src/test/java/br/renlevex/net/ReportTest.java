/*
 * Checks the report screen: the detail listing for a chosen date range, the incoming and outgoing
 * totals, and the prompt shown when a date is missing. Results are read back from the views the
 * screen fills. These are a LinearLayout of date headers and entry rows, and two total labels.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class ReportTest extends AppHarness {

    /**
     * Entry rows hold several labels, so this reads the TextView with the given id inside the
     * child at index; date headers are children that are TextViews themselves and are read
     * directly.
     */
    private static String row(LinearLayout rows, int index, int id) {
        return ((TextView) rows.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void detailListsTheHistoryGroupedByDate() throws Exception {
        logIn("ali", "1234");
        ReportActivity screen = start(ReportActivity.class);
        assertEquals("التقارير", screen.getTitle().toString());
        ((TextView) screen.findViewById(R.id.datefrom)).setText("2026-11-01");
        ((TextView) screen.findViewById(R.id.dateto)).setText("2026-11-30");
        // report is called directly with a null view, as a click handler would be, once both date
        // fields are set.
        screen.report(null);
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linrptdetail);
        waitUntil(() -> rows.getChildCount() > 0);

        // November is expected to give five children: a header for 2026-11-25 with two entries
        // under it, then a header for 2026-11-27 with one entry. Incoming amounts carry a plus
        // sign and the up triangle, outgoing ones a minus and the down triangle.
        assertEquals(5, rows.getChildCount());
        assertEquals("2026-11-25", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("ايداع نقدي", row(rows, 1, R.id.txtrightreport));
        assertEquals("+50000", row(rows, 1, R.id.txtleftreport));
        assertEquals("▲", row(rows, 1, R.id.txtsing));
        assertEquals("-1000", row(rows, 2, R.id.txtleftreport));
        assertEquals("▼", row(rows, 2, R.id.txtsing));
        assertEquals("2026-11-27", ((TextView) rows.getChildAt(3)).getText().toString());
        assertEquals("-2000", row(rows, 4, R.id.txtleftreport));
    }

    @Test
    public void totalsSumInAndOut() throws Exception {
        logIn("ali", "1234");
        ReportActivity screen = start(ReportActivity.class);
        // endReport and getReport are called in this order, and the test waits for the paid total.
        // The expected figures agree with the detail rows: 50000 in, and 1000 plus 2000 makes 3000
        // out.
        screen.endReport(null);
        screen.getReport(null);
        waitUntil(() -> screen.paidSumView.getText().length() > 0);
        assertEquals("اجمالي الوارد: 50000 ريال", screen.mustSumView.getText().toString());
        assertEquals("اجمالي المدفوع: 3000 ريال", screen.paidSumView.getText().toString());
        // The loader is expected to be hidden once the totals have arrived.
        assertEquals(View.GONE, screen.loaderView.getVisibility());
    }

    @Test
    public void missingDateIsAskedForBeforeSending() throws Exception {
        logIn("ali", "1234");
        ReportActivity screen = start(ReportActivity.class);
        ((TextView) screen.findViewById(R.id.datefrom)).setText("");
        screen.report(null);
        assertEquals("من فضلك اختر التأريخ من والتأريخ الى", dialogMessage());
    }
}
