/*
 * Drives the transfer screen: loading the balance, looking up the receiving client by id, and
 * confirming and sending a transfer. It also covers the errors returned by the server and the
 * input checks made before any request.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TransferTest extends AppHarness {

    /**
     * Logs in, opens the screen and returns only once the balance text is filled, so each test
     * starts from the loaded balance of 50000.
     */
    private TransferActivity open() throws Exception {
        logIn("ali", "1234");
        TransferActivity screen = start(TransferActivity.class);
        waitUntil(() -> screen.balanceText.getText().length() > 0);
        return screen;
    }

    @Test
    public void transferMovesTheBalanceToTheNamedClient() throws Exception {
        TransferActivity screen = open();
        assertEquals("50000", screen.balanceText.getText().toString());
        assertEquals("50000", screen.balanceInput.getText().toString());

        screen.clientIdInput.setText("102");
        screen.clientIdInput.requestFocus();
        // Focus moving from the client id field to the amount is expected to start the name lookup
        // for client 102, so the test waits for clientName.
        screen.amountInput.requestFocus();
        waitUntil(() -> screen.clientName.length() > 0);
        assertEquals("سارة محمد", screen.clientNameText.getText().toString());

        screen.amountInput.setText("1000");
        // The confirmation is expected to name the amount and the client that was looked up. The
        // re-enabled button marks the reply's arrival, and the balance drops from 50000 by 1000 to
        // 49000.
        screen.transferButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("سيتم تحويل من رصيدك مبلغ وقدره:1000 الى حساب العميل: سارة محمد.\n هل توافق؟", shadowOf(confirm).getMessage().toString());
        confirmDialog();
        waitUntil(() -> screen.transferButton.isEnabled());

        assertEquals("تم تحويل مبلغ 1000 الى سارة محمد", screen.resultText.getText().toString());
        assertEquals("49000", screen.balanceText.getText().toString());
    }

    @Test
    public void unknownClientAndShortBalanceAreTheServersErrors() throws Exception {
        TransferActivity screen = open();
        // lookupClient and sendTransfer are called directly, skipping the dialogs. Id 999 matches
        // no client, and 60000 exceeds the 50000 balance, so both messages come from the server.
        screen.lookupClient("999");
        waitUntil(() -> screen.clientNameText.getText().length() > 0);
        assertEquals("رقم العميل غير موجود", screen.clientNameText.getText().toString());

        screen.sendTransfer("102", "60000");
        waitUntil(() -> screen.transferButton.isEnabled());
        assertEquals("رصيدك غير كاف", screen.resultText.getText().toString());
    }

    @Test
    public void inputChecksComeInOrderAndTheClientIsLookedUpBeforeConfirming() throws Exception {
        TransferActivity screen = open();
        // Each call shows one dialog for the first failing check: the client id first, then an
        // empty amount, then a non-positive amount such as -5. Once the inputs are valid, the
        // client is looked up before the confirmation appears.
        screen.transfer(null);
        assertEquals("من فضلك اكتب رقم العميل!", dialogMessage());
        screen.clientIdInput.setText("102");
        screen.transfer(null);
        assertEquals("من فضلك اكتب المبلغ المراد تحويله!", dialogMessage());
        screen.amountInput.setText("-5");
        screen.transfer(null);
        assertEquals("المبلغ غير صحيح!", dialogMessage());
        screen.amountInput.setText("1000");
        screen.transfer(null);
        waitUntil(() -> screen.clientName.length() > 0);
        assertEquals("سيتم تحويل من رصيدك مبلغ وقدره:1000 الى حساب العميل: سارة محمد.\n هل توافق؟", dialogMessage());
    }
}
