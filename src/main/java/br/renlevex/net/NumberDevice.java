/*
 * Shows account-confirmation instructions ending with the numbers from NetUtils.getConfirmNumbers,
 * and copies the device id to the clipboard when the view wired to copyNumberDevice is clicked.
 */
package br.renlevex.net;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.renlevex.net.api.NetUtils;

public class NumberDevice extends AppCompatActivity {
    public TextView phoneNumberText;
    public void copyToClipboard(Context c, String t) {
        // Before Honeycomb only the older text clipboard exists, so the text is set directly;
        // later versions wrap it in a labelled ClipData.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            @SuppressWarnings("deprecation") ClipboardManager cb = (ClipboardManager) c
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setText(t);
        } else {
            android.content.ClipboardManager cb = (android.content.ClipboardManager) c
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("تم النسخ", t);
            cb.setPrimaryClip(clip);
        }
    }
    public void copyNumberDevice(View view) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // The id comes from TelephonyManager. Any exception from the lookup or the copy is
            // caught and shown as a short error toast instead of the success one.
            String deviceId = telephonyManager.getDeviceId();
            copyToClipboard(this, deviceId);
            Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "خطأ!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_device);
        setTitle("تأكيد الحساب");
        phoneNumberText = (TextView) findViewById(R.id.txttosend);
        String accountNumber = NetUtils.getConfirmNumbers(this);
        // The confirm numbers are appended to the end of the fixed instruction text.
        String textToSend = "لتأكيد الحساب قم بنسخ رقم الجهاز بواسطة النقر على الزر التالي من ثم قم بارسال رقم الجهاز عن طريق الرسائل النصية من رقم التلفون المسجل لديك في بياناتك الشخصية الى رقم من الارقام التالية: " + accountNumber;
        phoneNumberText.setText(textToSend);
    }
}
