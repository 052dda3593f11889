/*
 * Drives the TeleYemen screen (TelActivity) and the SabaFon screen (SabaActivity) against the
 * PaymentServer that AppHarness starts for each test, and every test logs in first. The tests
 * cover the balance shown on opening, the query result, the order of the bill button's checks and
 * the confirm dialog before paying. They also cover the owner name, which comes from the server
 * or, when the server has none, from the phone's contacts through the Contacts provider below.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** TeleYemen and SabaFon: balance, query, bill with its checks, and the owner-name look-up. */
public class BillTest extends AppHarness {

    /** The phone's contacts, holding one entry. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // Only 05123456 matches; any other looked-up number gets an empty cursor and so no
            // contact name.
            if (uri.getLastPathSegment().equals("05123456")) {
                cursor.addRow(new Object[]{"خالد من الاسماء"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void telYemenQueriesAndPaysFromTheBalance() throws Exception {
        logIn("ali", "1234");
        TelActivity screen = start(TelActivity.class);
        // The balance is fetched when the screen opens, so the test waits for the text before
        // reading it.
        waitUntil(() -> screen.balanceText.getText().length() > 0);
        assertEquals("50000", screen.balanceText.getText().toString());

        screen.mobileInput.setText("01234567");
        screen.query(null);
        // Waits for both the query reply and the owner-name look-up, since they arrive separately.
        waitUntil(() -> screen.queryButton.isEnabled() && screen.resolvedName.length() > 0);
        assertEquals("المبلغ المستحق على الرقم 01234567: 3500 ريال", screen.resultText.getText().toString());
        assertEquals("مؤسسة النور", screen.nameText.getText().toString());

        screen.amountInput.setText("1500");
        screen.bill(null);
        confirmDialog();
        // Worked numbers: with 3500 due and a 50000 balance, paying 1500 leaves 48500, and the
        // next query shows 2000 due.
        waitUntil(() -> screen.billButton.isEnabled());
        assertEquals("تم تسديد مبلغ 1500 ريال للرقم 01234567", screen.resultText.getText().toString());
        assertEquals("48500", screen.balanceText.getText().toString());
        screen.query(null);
        waitUntil(() -> screen.queryButton.isEnabled());
        assertEquals("المبلغ المستحق على الرقم 01234567: 2000 ريال", screen.resultText.getText().toString());
    }

    @Test
    public void telYemenBillChecksAmountThenNumber() throws Exception {
        logIn("ali", "1234");
        TelActivity screen = start(TelActivity.class);
        screen.bill(null);
        assertEquals("من فضلك اكتب المبلغ !", dialogMessage());
        // "1.234" is refused as an amount, so a non-empty field alone does not pass.
        screen.amountInput.setText("1.234");
        screen.bill(null);
        assertEquals("المبلغ غير صحيح!", dialogMessage());
        screen.amountInput.setText("100");
        screen.bill(null);
        assertEquals("اكتب رقم الهاتف من فضلك!", dialogMessage());
        screen.query(null);
        assertEquals("اكتب رقم الهاتف من فضلك!", dialogMessage());
    }

    @Test
    public void unknownNameFallsBackToTheContacts() throws Exception {
        // The provider is registered before the screen starts so that the screen's look-up reaches
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        logIn("ali", "1234");
        TelActivity screen = start(TelActivity.class);
        screen.mobileInput.setText("05123456");
        // Typing the number is enough to start the look-up, with no query call. The server has no
        // name for 05123456, so the contacts entry is shown.
        waitUntil(() -> screen.resolvedName.length() > 0);
        assertEquals("خالد من الاسماء", screen.nameText.getText().toString());

        screen.mobileInput.setText("09999999");
        // For a number known to neither source, the resolved name and the label both go back to
        // empty.
        waitUntil(() -> screen.resolvedName.isEmpty());
        assertEquals("", screen.nameText.getText().toString());
    }

    @Test
    public void sabaFonShowsUnitsAndPays() throws Exception {
        logIn("ali", "1234");
        SabaActivity screen = start(SabaActivity.class);
        RadioGroup units = (RadioGroup) screen.findViewById(R.id.radiounits);
        waitUntil(() -> units.getChildCount() == 2 && screen.balanceView.getText().length() > 0);
        assertEquals("باقة 100 دقيقة-1000YER", ((RadioButton) units.getChildAt(0)).getText().toString());
        // Each unit button carries the unit's price as its tag; the second button has id 2.
        assertEquals("2500YER", units.findViewById(2).getTag());

        screen.bill(null);
        assertEquals("من فضلك اكتب المبلغ  !", dialogMessage());
        screen.amountInput.setText("2000");
        screen.bill(null);
        assertEquals("اكتب رقم الهاتف من فضلك!", dialogMessage());

        screen.phoneInput.setText("71234567");
        screen.bill(null);
        confirmDialog();
        waitUntil(() -> screen.billButton.isEnabled());
        assertEquals("تم تسديد مبلغ 2000 ريال للرقم 71234567", screen.resultView.getText().toString());
        // Paying 2000 from the starting 50000 leaves 48000.
        assertEquals("48000", screen.balanceView.getText().toString());

        screen.phoneInput.setText("77123456");
        waitUntil(() -> screen.resolvedName.equals("محمد علي"));
        assertEquals("محمد علي", screen.nameView.getText().toString());
        screen.query(null);
        waitUntil(() -> screen.queryButton.isEnabled());
        // The name look-up knows 77123456 while the bill query reports it missing, so the two come
        // from separate replies.
        assertEquals("الرقم 77123456 غير موجود", screen.resultView.getText().toString());
    }
}
