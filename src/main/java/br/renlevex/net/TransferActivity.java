/*
 * Runs a screen that moves an amount from the user's balance to another client chosen by id.
 * onCreate loads the balance and looks up the client's name whenever the id field loses focus;
 * transfer validates the inputs and confirms with that name before sendTransfer posts the
 * transfer. Replies for "getclient", "daily" and "getbalance" all come back through onResponse,
 * which updates the matching views and re-enables the transfer button. clientNameId, lookupId and
 * confirmAfterLookup tie the confirmation to the name looked up for the id currently typed,
 * looking it up first when it has not been.
 */
package br.renlevex.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.HashMap;

import org.json.JSONObject;

public class TransferActivity extends AppCompatActivity implements ApiCallback {
    public TextView clientNameText;
    public TextView resultText;
    public EditText clientIdInput;
    public EditText amountInput;
    public Button transferButton;
    /**
     * Name from the last successful lookup; emptied by a failed one.
     */
    public String clientName = "";
    /** The client id that clientName was looked up for, and the one the last lookup asks for. */
    private String clientNameId = "", lookupId = "";
    /** Set when a transfer waits for its client's lookup before asking to confirm. */
    private boolean confirmAfterLookup = false;
    public TextView balanceText;
    /**
     * Static reference to the last created transfer screen, set at the end of onCreate and cleared
     * when that screen is destroyed.
     */
    public static Context activeContext;
    /**
     * Editable field that receives the balance, or the balance error text.
     */
    public EditText balanceInput;
    private String[] callbackArgs;
    /**
     * Sent as isserver; "1" only for the balance request right after reload, because loadBalance
     * resets it.
     */
    private String isServer = "0";

    public void lookupClient(String clientId) {
        // Recorded before sending so the successful reply can credit its name to this id.
        lookupId = clientId;
        HashMap<String, String> params = new HashMap<>();
        params.put("tocid", clientId);
        String[] endpoints = NetUtils.buildRequest("android/getClient", "POST");
        RequestTask task = new RequestTask(TransferActivity.this, params, null, null, "getclient");
        task.resultHandler = TransferActivity.this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
        } else {
            task.execute(endpoints);
        }

    }


    public void sendTransfer(String toClientId, String amount) {
        // The button stays disabled until onResponse handles the reply, so a second tap cannot
        // send the transfer again meanwhile.
        resultText.setText("جاري التنفيذ...");
        transferButton.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("tocid", toClientId);
        params.put("amount", amount);
        String[] endpoints = NetUtils.buildRequest("android/daily", "POST");
        RequestTask task = new RequestTask(TransferActivity.this, params, null, null, "daily");
        task.resultHandler = TransferActivity.this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
        } else {
            task.execute(endpoints);
        }
    }

    @Override
    public void onResponse(String result, String requestId, String... args) {
        this.callbackArgs = args;
        String error = "";
        // With no connection the reply is not parsed at all; the fixed message below is shown and
        // the button re-enabled.
        if (NetUtils.isConnected(this)) {
            try {
                JSONObject obj = new JSONObject(result);
                // getString throws when success or error is missing, which lands in the catch with
                // a fixed local message.
                String data = obj.getString("success");
                error = obj.getString("error");
                if (error.isEmpty()) {
                    // Each handled request id returns early; only parse failures, no connection,
                    // or an unknown id reach the shared tail at the end.
                    if (requestId.equals("daily")) {
                        resultText.setText(data);
                        // Success re-enables the button, then updates the balance label if the
                        // reply carries a non-empty userbalance.
                        transferButton.setEnabled(true);
                        if (obj.has("userbalance")) {
                            String balance = obj.getString("userbalance");
                            if (!balance.equals("")) {
                                NetUtils.updateBalance(TransferActivity.this, balance, balanceText);
                            }
                        }
                        return;
                    } else if (requestId.equals("getclient")) {
                        clientNameText.setText(data);
                        clientName = data;
                        // The name now belongs to the id the last lookup asked for, which lets
                        // transfer skip a new lookup for that id.
                        clientNameId = lookupId;
                        // The flag is cleared before resuming, so transfer(null) rechecks the
                        // fields and reaches the confirmation if the id is unchanged, or starts
                        // one more lookup if it changed.
                        if (confirmAfterLookup) {
                            confirmAfterLookup = false;
                            transfer(null);
                        }
                        return;
                    } else if (requestId.equals("getbalance")) {
                        // A successful balance goes to both the editable field and the label.
                        balanceInput.setText(data);
                        transferButton.setEnabled(true);
                        balanceText.setText(data);
                        // The balance reply is cached only when its first extra argument is "0".
                        if (callbackArgs != null && callbackArgs[0].equals("0")) {
                            NetUtils.saveCache(TransferActivity.this, requestId, result);
                        }
                        return;
                    }
                } else if (requestId.equals("getclient")) {
                    clientNameText.setText(error);
                    clientName = "";
                    clientNameId = "";
                    confirmAfterLookup = false;
                    transferButton.setEnabled(true);
                    return;
                } else if (requestId.equals("daily")) {
                    resultText.setText(error);
                    transferButton.setEnabled(true);
                    return;
                } else if (requestId.equals("getbalance")) {
                    // A balance error is written to the balance field, not to the result text.
                    balanceInput.setText(error);
                    transferButton.setEnabled(true);
                    return;
                }
            } catch (Exception e) {
                error = "خطأ اثناء قراءة البيانات";
            }
        } else {
            error = "لا يوجد اتصال بالانترنت";
        }
        if (!error.isEmpty()) {
            resultText.setText(error);
        }
        // Reached only without a connection, on a parse failure, or for an unknown id, and the
        // button is re-enabled in each of those cases.
        transferButton.setEnabled(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View thisView = getCurrentFocus();
        if (thisView != null && (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_MOVE)
                && thisView instanceof EditText
                && !thisView.getClass().getName().startsWith("android.webkit.")) {
            int scr[] = new int[2];
            thisView.getLocationOnScreen(scr);
            // Maps the raw touch point into the field's parent coordinates (raw x plus left minus
            // screen x) and compares it with the field's bounds; a touch outside them hides the
            // keyboard.
            float x = ev.getRawX() + thisView.getLeft() - scr[0];
            float y = ev.getRawY() + thisView.getTop() - scr[1];
            if (x < thisView.getLeft() || x > thisView.getRight()
                    || y < thisView.getTop() || y > thisView.getBottom()) {
                NetUtils.hideKeyboard(TransferActivity.this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void gotoContacts(View view) {
        Intent intent = new Intent();
        // The screen's own class travels as an extra under transferClass.
        intent.putExtra("transferClass", TransferActivity.class);
        intent.setClass(this, ContactsActivity.class);
        startActivity(intent);
    }


    public void reload() {
        // Marks the next balance request with isserver "1", then reloads it.
        isServer = "1";
        loadBalance();
    }

    /**
     * Replaces the action bar title with a white, bold, centred 24 dp text view.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Zero elevation removes the bar's shadow under the custom title.
            actionBar.setElevation(0.0f);
            TextView titleView = new TextView(getApplicationContext());
            titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            titleView.setTextColor(Color.parseColor("#ffffff"));
            titleView.setGravity(Gravity.CENTER);
            titleView.setText("الحوالات");
            titleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f);
            // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the other options, so the
            // default title is hidden and only the custom view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(titleView);
        }
    }

    public void loadBalance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isServer);
        // Reset right after use so a flag set by reload applies to this one request only.
        isServer = "0";

        String[] endpoints = NetUtils.buildRequest("android/getBalance", "POST");
        RequestTask task = new RequestTask(TransferActivity.this, params, null, null, "getbalance");
        task.resultHandler = TransferActivity.this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
        } else {
            task.execute(endpoints);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        setTitle("الحوالات");
        NetUtils.setupHeader(this, "تحويل الى حساب", "transfer");
        clientNameText = (TextView) findViewById(R.id.txtname);
        resultText = (TextView) findViewById(R.id.txtresult);
        transferButton = (Button) findViewById(R.id.btntransfer);
        clientIdInput = (EditText) findViewById(R.id.toclient_id);
        amountInput = (EditText) findViewById(R.id.amount);
        balanceInput = (EditText) findViewById(R.id.balance);
        balanceText = (TextView) findViewById(R.id.txtbalance);
        setupActionBar();
        loadBalance();
        // Losing focus with a non-empty id starts a name lookup, so the name is usually known
        // before transfer is tapped.
        clientIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String clientId = clientIdInput.getText().toString();
                    if (!clientId.isEmpty()) {
                        lookupClient(clientId);
                    }
                }
            }
        });
        // Set only after every view is bound and the first requests are sent.
        activeContext = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points at this screen, so destroying an older screen does
        // not erase the reference to a newer one.
        if (activeContext == this) {
            activeContext = null;
        }
    }


    /**
     * Checks the client id, then that the amount is present, then that it is valid, before showing
     * the confirmation with the looked-up client name. An id whose name was not looked up yet, as
     * when the field still has focus, is looked up first and the confirmation follows its reply.
     */
    public void transfer(View view) {
        final String clientId = clientIdInput.getText().toString();
        final String amount = amountInput.getText().toString();
        if (clientId.isEmpty()) {
            NetUtils.showDialog(TransferActivity.this, "خطأ", "من فضلك اكتب رقم العميل!");
        } else if (amount.isEmpty()) {
            NetUtils.showDialog(TransferActivity.this, "خطأ", "من فضلك اكتب المبلغ المراد تحويله!");
        } else if (!NetUtils.isValidAmount(amount)) {
            NetUtils.showDialog(TransferActivity.this, "خطأ", "المبلغ غير صحيح!");
        } else if (!clientId.equals(clientNameId)) {
            confirmAfterLookup = true;
            lookupClient(clientId);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("تحويل رصيد")
                    .setMessage("سيتم تحويل من رصيدك مبلغ وقدره:" + amount + " الى حساب العميل: " + clientName + ".\n هل توافق؟")
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // sendTransfer shows the progress text and disables the button before
                            // posting the captured id and amount.
                            sendTransfer(clientId, amount);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
