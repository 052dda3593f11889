/*
 * Runs a phone-number screen with two server actions, query and bill, plus a balance display and a
 * name lookup for the typed number. The buttons call query or bill, which validate the inputs and
 * call sendRequest; loadBalance and the text watcher set up in onCreate send their own requests,
 * and every reply arrives in onResponse keyed by its request id. A name lookup fires whenever the
 * trimmed number is exactly 8 characters long, and falls back to the phone's contacts when the
 * server gives no usable name. A button disabled before a send is re-enabled by any reply other
 * than a name lookup, whether it succeeded or failed.
 */
package br.renlevex.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.HashMap;

import org.json.JSONObject;

public class TelActivity extends AppCompatActivity implements ApiCallback {
    public TextView resultText;
    public EditText mobileInput;
    public EditText amountInput;
    public Button billButton;
    public Button queryButton;
    public TextView nameText;
    public TextView balanceText;
    /**
     * Request code that ties the contact picker started by selectContactNumber to its result in
     * onActivityResult.
     */
    public static int PICK_CONTACT_REQUEST = 409;
    private String[] callbackArgs;
    /**
     * Sent as isserver; "1" only for the balance request right after reload, because loadBalance
     * resets it.
     */
    private String isServer = "0";
    /**
     * Last name shown for the current number, taken from the server, from the contacts, or empty.
     */
    String resolvedName = "";

    /**
     * Reads both fields when it runs, so the values sent are whatever the fields hold at that
     * moment, not the copies bill put in its dialog text.
     */
    public void sendRequest(String action, String numberType) {
        String amount = this.amountInput.getText().toString();
        String number = this.mobileInput.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("mobile", number);
        params.put("amount", amount);
        params.put("numtype", numberType);
        String[] endpoints = NetUtils.buildRequest("android/telyemen", "POST");
        RequestTask task = new RequestTask(TelActivity.this, params, null, null, "telyemen");
        task.resultHandler = TelActivity.this;
        // From Honeycomb on, plain execute runs tasks one at a time; the thread pool lets this
        // request run alongside a pending balance or name request.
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
        // Name lookup replies are handled apart: they never touch the result text or the buttons.
        if (requestId.equals("getnametel")) {
            try {
                JSONObject obj = new JSONObject(result);
                String name = obj.getString("Name");
                // A name containing "!" counts as no result, as does any parse failure in the
                // catch below; both fall back to a contact saved under the typed number.
                if (!name.contains("!")) {
                    nameText.setText(name);
                    resolvedName = name;
                } else {
                    String contactName = NetUtils.resolveContactName(mobileInput.getText().toString().trim(), TelActivity.this);
                    if (!contactName.isEmpty()) {
                        nameText.setText(contactName);
                        resolvedName = contactName;
                    } else {
                        // With no name anywhere the label is cleared, so a name from an earlier
                        // number does not stay on screen.
                        nameText.setText("");
                        resolvedName = "";
                    }
                }
            } catch (Exception e) {
                String contactName = NetUtils.resolveContactName(mobileInput.getText().toString().trim(), TelActivity.this);
                if (!contactName.isEmpty()) {
                    nameText.setText(contactName);
                    resolvedName = contactName;
                } else {
                    nameText.setText("");
                    resolvedName = "";
                }
            }
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                String data = obj.getString("success");
                error = obj.getString("error");
                // Only an empty error counts as success; a non-empty error is shown in the result
                // text after the try.
                if (error.isEmpty()) {
                    if (requestId.equals("telyemen")) {
                        resultText.setText(data);
                        // The balance label is updated only when the reply carries a non-empty
                        // userbalance.
                        if (obj.has("userbalance")) {
                            String balance = obj.getString("userbalance");
                            if (!balance.equals("")) {
                                NetUtils.updateBalance(TelActivity.this, balance, balanceText);
                            }
                        }
                    }
                    if (requestId.equals("getbalance")) {
                        balanceText.setText(data);
                        // The balance reply is cached only when its first extra argument is "0".
                        if (callbackArgs != null && callbackArgs[0].equals("0")) {
                            NetUtils.saveCache(TelActivity.this, requestId, result);
                        }
                    }
                }
            } catch (Exception e) {
                // A missing success or error key, or text that is not JSON, ends here with a fixed
                // local message.
                error = "خطأ اثناء قراءة البيانات";
            }
            if (!error.isEmpty()) {
                resultText.setText(error);
            }
            // Both buttons come back on after every non-name reply, whichever of them was disabled
            // and whether the request failed or not.
            billButton.setEnabled(true);
            queryButton.setEnabled(true);
        }
    }


    public void bill(View view) {
        final String amount = amountInput.getText().toString();
        final String number = mobileInput.getText().toString();
        // Checks stop at the first failure, in this order: amount present, amount accepted by
        // NetUtils.isValidAmount, number present.
        if (amount.isEmpty()) {
            NetUtils.showDialog(TelActivity.this, "خطأ", "من فضلك اكتب المبلغ !");
        } else if (!NetUtils.isValidAmount(amount)) {
            NetUtils.showDialog(TelActivity.this, "خطأ", "المبلغ غير صحيح!");
        } else if (number.isEmpty()) {
            NetUtils.showDialog(TelActivity.this, "خطأ", "اكتب رقم الهاتف من فضلك!");
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("تسديد تيليمن")
                    .setMessage("سيتم تسديد مبلغ: " + amount + " ريال من رصيدك! هل توافق؟")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Only the bill button is disabled; it stays off until onResponse
                            // handles the reply.
                            billButton.setEnabled(false);
                            resultText.setText("جاري التنفيذ...");
                            sendRequest("bill", "");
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View thisView = getCurrentFocus();
        // Acts only on a finger lift or move while a plain EditText, not a web view input, has
        // focus.
        if (thisView != null && (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_MOVE)
                && thisView instanceof EditText
                && !thisView.getClass().getName().startsWith("android.webkit.")) {
            int scr[] = new int[2];
            thisView.getLocationOnScreen(scr);
            // Maps the raw screen point into the view's parent coordinates: with the view at left
            // 20 drawn at screen x 50, a touch at raw x 40 gives 40 + 20 - 50 = 10, left of 20, so
            // the keyboard is hidden.
            float x = ev.getRawX() + thisView.getLeft() - scr[0];
            float y = ev.getRawY() + thisView.getTop() - scr[1];
            if (x < thisView.getLeft() || x > thisView.getRight() || y < thisView.getTop() || y > thisView.getBottom()) {
                NetUtils.hideKeyboard(TelActivity.this);
            }
        }
        // The event is always passed on, so touches outside the field still reach their targets.
        return super.dispatchTouchEvent(ev);
    }


    public void reload() {
        isServer = "1";
        loadBalance();
    }

    public void loadBalance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isServer);
        // Reset right after use so a flag set by reload applies to this one request only.
        isServer = "0";

        String[] endpoints = NetUtils.buildRequest("android/getBalance", "POST");
        RequestTask task = new RequestTask(TelActivity.this, params, null, null, "getbalance");
        task.resultHandler = TelActivity.this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
        } else {
            task.execute(endpoints);
        }
    }


    public void query(View view) {
        String number = mobileInput.getText().toString();
        if (number.isEmpty()) {
            NetUtils.showDialog(TelActivity.this, "خطأ", "اكتب رقم الهاتف من فضلك!");
        } else {
            // Only the query button is disabled until the reply re-enables it.
            queryButton.setEnabled(false);
            resultText.setText("جاري التنفيذ...");
            sendRequest("query", "");
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // A cancelled pick changes nothing.
        if (resultCode == RESULT_OK && reqCode == PICK_CONTACT_REQUEST) {
            // The first row of the picked phone entry supplies the number; getColumnIndexOrThrow
            // throws if the number column is absent.
            Uri contactUri = data.getData();
            Cursor cursor = managedQuery(contactUri, null, null, null, null);
            cursor.moveToFirst();
            int column = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = cursor.getString(column);
            // Strips dashes, parentheses, spaces and the two listed prefixes, for example "+967
            // (12) 3-4" becomes "1234".
            number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
            // Setting the text fires the text watcher, so a cleaned number of exactly 8 characters
            // also starts a server name lookup whose reply may replace the contact name set below.
            mobileInput.setText(number);
            String name = NetUtils.resolveContactName(number, TelActivity.this);
            nameText.setText(name);
            resolvedName = name;
        }
    }

    public void selectContactNumber(View view) {
        // Opens the phone-number picker; the chosen entry comes back to onActivityResult under
        // PICK_CONTACT_REQUEST.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel);
        setTitle("تيليمن");
        NetUtils.setupHeader(this, "تيليمن", "tel");
        resultText = (TextView) findViewById(R.id.txtresult);
        mobileInput = (EditText) findViewById(R.id.numbertel);
        amountInput = (EditText) findViewById(R.id.amount);
        queryButton = (Button) findViewById(R.id.btnquery);
        billButton = (Button) findViewById(R.id.btnbill);
        balanceText = (TextView) findViewById(R.id.txtbalance);
        nameText = (TextView) findViewById(R.id.txtnametel);
        mobileInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String number = TelActivity.this.mobileInput.getText().toString().trim();
                // Only exactly 8 trimmed characters triggers a lookup; each edit that lands on 8
                // sends another one, and shorter or longer numbers send none.
                if (number.length() == 8) {
                    HashMap<String, String> params = new HashMap<>();
                    // The lookup address is NetUtils.nameLookupUrl with the number appended,
                    // passed as the baseUrl parameter.
                    params.put("baseUrl", NetUtils.nameLookupUrl + number);
                    String[] endpoints = NetUtils.buildRequest("android/test", "GET");
                    RequestTask task = new RequestTask(TelActivity.this, params, null, null, "getnametel");
                    task.resultHandler = TelActivity.this;
                    // Unlike the other requests here this uses plain execute, so on Honeycomb and
                    // later it waits its turn on the serial executor.
                    task.execute(endpoints);
                }
            }
        });
        // The balance is loaded once on creation; reload asks for it again with isserver "1".
        loadBalance();


    }

}
