/*
 * Handles a bill-payment screen. The user enters a phone number and an amount, can query or pay
 * through the "android/saba" endpoint, sees the account balance, and gets the number's owner name
 * filled in automatically. Every network call is a RequestTask that reports back to onResponse.
 * That method handles "getnametel" on its own (a name lookup that falls back to device contacts)
 * and treats every other type through the shared success/error envelope. Query and bill disable
 * their buttons before sending, and any non-name response re-enables both. Unit lists are cached
 * when the callback's first argument is "0" and then shown as radio buttons.
 */
package br.renlevex.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as resultHandler on each task it creates, so all results come back through
 * onResponse.
 */
public class SabaActivity extends AppCompatActivity implements ApiCallback{
	
	public EditText  phoneInput, amountInput;
	public TextView resultView, balanceView ,nameView;
	public Button queryButton,billButton;
	private RadioGroup unitsGroup;
	private String[] responseArgs;
	private CacheDatabase database;
	/**
	 * The request code onActivityResult matches to recognise the contact-picker result.
	 */
	public static int CONTACT_PICK_REQUEST = 409;
	/**
	 * A value of "1" asks for a server-side balance. loadBalance sends the flag and then resets it
	 * to "0", so only the first load after refreshBalance carries "1".
	 */
	private String serverFlag= "0";
	/**
	 * The last owner name that was resolved, kept in step with nameView.
	 */
	String resolvedName="";
	
	/**
	 * Reads both inputs at send time, so the request carries whatever the fields hold when it is
	 * called; num is passed through unchanged. The thread-pool executor lets this task run
	 * alongside other tasks.
	 */
	public void sendRequest(String action ,String num){
		
		String amount = amountInput.getText().toString();
		String phone = phoneInput.getText().toString();
		HashMap<String, String> params= new HashMap<String, String>();
		
		params.put("action", action);
	    params.put("mobile", phone);
	    params.put("amount", amount);
	    params.put("num", num);
  	      
  		String[] jsonUrl =  NetUtils.buildRequest("android/saba", "POST");
        RequestTask request= new RequestTask(this, params,null,null,"saba");
        request.resultHandler = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
      		  request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
      	else
      		request.execute(jsonUrl);
		
	}
	@Override
	public void onResponse(String response, String requestType,String... args) {
		this.responseArgs = args;
		// Name-lookup replies use their own format with a "Name" key and no success/error
		// envelope, and they never re-enable the buttons.
		if(requestType.equals("getnametel")){
			try {
				JSONObject jsonResult = new JSONObject(response);
				String name = jsonResult.getString("Name");
				
				// A name containing "!" counts as not found. The code then looks up the trimmed
				// phone number in the device contacts and clears the name if nothing matches.
				if(!name.contains("!")){
					nameView.setText(name);
			        resolvedName = name;
				}else{
				 name = NetUtils.resolveContactName(phoneInput.getText().toString().trim(), this);
					if(!name.isEmpty()){ 			
				   nameView.setText(name);
				   resolvedName = name;	
				   }
					else
					{
						nameView.setText(""); 		
					    resolvedName = "";
					}
					
				}
			} catch (Exception e) {

				 // Any failure while parsing the lookup reply takes the same contacts fallback as
				 // a "!" name.
				 String name = NetUtils.resolveContactName(phoneInput.getText().toString().trim(), this);
					if(!name.isEmpty()){ 			
				   nameView.setText(name);
				   resolvedName = name;	
				   }
					else
					{
						nameView.setText(""); 		
					    resolvedName = "";
					}
				
			}           
		}
		else{
		 // These are local to each response, so an error from an earlier response cannot carry
		 // over into this one.
		 String errorMessage = "";
		 String successStatus = "";	

		try {
		    JSONObject jsonResult = new JSONObject(response);         
		    successStatus = jsonResult.getString("success");         
		    errorMessage = jsonResult.getString("error");    
			
		    // Payload handling runs only when the error string is empty.
		    if(errorMessage.isEmpty()){
		    	 if (requestType.equals("saba")){
				    resultView.setText(successStatus);
				 // userbalance is optional. When it is present and non-empty, updateBalance
				 // refreshes the balance display after a query or bill.
				 if(jsonResult.has("userbalance")){
		              String userbalance = jsonResult.getString("userbalance");	
		              if(!userbalance.equals(""))
		          	        NetUtils.updateBalance(SabaActivity.this, userbalance, balanceView);
				 }
		    	 }

			     if(requestType.equals("getsaba")){
			       JSONArray jsonArray = jsonResult.getJSONArray("data");
				   ArrayList<HashMap<String, String>> units = new ArrayList<HashMap<String, String>>();
					
				  // Flattens each array element into a string map through toString. A key whose
				  // read throws is skipped, and the rest of the object is kept.
				  for (int i=0; i < jsonArray.length();i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);       
				 	HashMap<String, String> map = new HashMap<String, String>();							
					Iterator<String> iter = jsonObject.keys();
				 	while (iter.hasNext()) {
				 		String key = iter.next(); 
				 		try { 			  		
				 			map.put(key, jsonObject.get(key).toString());										  				  		
				 		} catch (JSONException e) {							
				 			// Something went wrong!
				 		}   
				 	}
				 	units.add(map);	
				   }	
                  showUnits(units);
			     }	
			     
			     if(requestType.equals("getbalance")){
			    	 balanceView.setText(successStatus);
			    	 // Caches the raw balance response only when the callback's first argument is
			    	 // "0".
			    	 if(responseArgs != null && responseArgs[0].equals("0"))
			          NetUtils.saveCache(SabaActivity.this,requestType,response);
			     }	
		    }
				
			} catch (Exception e) {
			// A parse failure replaces any message with the generic read-error text, which is then
			// shown in resultView.
			errorMessage = "خطأ اثناء قراءة البيانات";		
		}	
		
		if(!errorMessage.isEmpty())
		resultView.setText(errorMessage);
		
		// Both buttons are re-enabled after every non-name response, whether it succeeded or
		// failed, including balance responses.
		billButton.setEnabled(true);
		queryButton.setEnabled(true);
		
		}
		 
	}
	
	/**
	 * Only a non-empty list is cached, but the group is cleared in every case, so an empty list
	 * leaves no units on screen.
	 */
	public void showUnits(ArrayList<HashMap<String, String>> units){
		if(units.size() > 0){
		 if(responseArgs != null && responseArgs[0].equals("0")){
			 database.insertRows(database.sabaTable, units);
			 database.close();
		 }
		}
		
		unitsGroup.removeAllViews();
		
		String id,unit,price;
		HashMap<String, String> map;
		
		for(Iterator<HashMap<String, String>> iterator = units.iterator(); iterator.hasNext();) {
		    map = iterator.next();	
			id = map.get("saba_id");
			unit = map.get("saba_unit");
			// The price with the "YER" suffix becomes both the label's tail and the tag. saba_id
			// is parsed as the radio id, so it must be numeric or Integer.parseInt throws.
			price = map.get("saba_price")+"YER";					
		
		RadioButton unitButton = new RadioButton(this);
		unitButton.setText(unit+"-"+price);
		unitButton.setTag(price);
		unitButton.setId(Integer.parseInt(id));
		unitsGroup.addView(unitButton);

	    }
		

		
	}

	
	/**
	 * Amount is checked before phone, so only one alert shows at a time. Only the positive button
	 * of the confirmation disables billButton and sends "bill"; the negative button does nothing.
	 */
	public void bill(View v){
		final String amount = amountInput.getText().toString();
		final String phone = phoneInput.getText().toString();
		
	if(amount.equals("")){
		NetUtils.showDialog(this, "خطأ", "من فضلك اكتب المبلغ  !"); 
		return;
	}
	else  if(phone.isEmpty()){
		NetUtils.showDialog(this, "خطأ", "اكتب رقم الهاتف من فضلك!"); 
		return;				
	}
			   new AlertDialog.Builder(this)
			    .setTitle("تسديد سبأفون")
			    .setMessage("سيتم تسديد مبلغ: " + amount + " ريال من رصيدك! هل توافق؟" )
			    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
				    @Override
			        public void onClick(DialogInterface dialog, int which) { 
		                 	billButton.setEnabled(false);
		                 	resultView.setText("جاري التنفيذ...");
		                    sendRequest("bill","");
		                         
				    }
				 })
			    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert).show(); 

			}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    // When an EditText has focus and an up or move event lands outside it, the keyboard is
	    // hidden. The event is always passed on to super.
	    View v = getCurrentFocus();
	         // hide the keyboard when touching outside the focused text field
	         if (v instanceof EditText && ( (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_MOVE))
	        		 && !v.getClass().getName().startsWith("android.webkit.")) {
	         	int scrcoords[] = new int[2];
	         	v.getLocationOnScreen(scrcoords);
	             // Converts the raw screen point into the field's parent coordinates. For example,
	             // a field whose left edge is 40 and whose screen x is also 40, touched at raw x
	             // 10, gives x = 10, which is less than 40, so the touch counts as outside and the
	             // keyboard is hidden.
	             float x = event.getRawX() + v.getLeft() - scrcoords[0];
	             float y = event.getRawY() + v.getTop() - scrcoords[1];
	             if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
	            	 NetUtils.hideKeyboard(this);
	         }     
	         return super.dispatchTouchEvent(event);
	  }

     public void refreshBalance(){
    	 serverFlag= "1";
    	 loadBalance();
    	 
     }
	public void loadBalance(){
	    HashMap<String, String> params= new HashMap<String, String>();     
 	    params.put("isserver",serverFlag);
 	    serverFlag= "0";
	    String[] jsonUrl =  NetUtils.buildRequest("android/getBalance","POST");
	    RequestTask request= new RequestTask(this, params,null,null,"getbalance");
	    request.resultHandler = this;

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	  		  request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
	  	else
	  		request.execute(jsonUrl);			    
    }
  @Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (resultCode == RESULT_OK && reqCode == CONTACT_PICK_REQUEST) {
				// Reads the NUMBER column from the first row of the picked phone entry.
				Cursor cursor = managedQuery(data.getData(), null, null, null, null);
				cursor.moveToFirst();
				String number;
				int phoneIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
		

				number = cursor.getString(phoneIndex);
				// Strips dashes, brackets, spaces and both forms of the +967/00967 prefix. Each
				// replace acts on every occurrence, wherever it appears in the string.
				number = number.replace("-", "");
				number = number.replace(")", "");
				number = number.replace("(", "");
				number = number.replace("+967","");
				number = number.replace("00967", "");
				number = number.replace(" ", "");
				// Setting the text fires the TextWatcher, so an 8-character result also starts the
				// online name lookup.
				phoneInput.setText(number);
				// The contacts name is shown directly, even when it is empty.
				String name = NetUtils.resolveContactName(number, this);
				
				nameView.setText(name);
				resolvedName = name;
		}

	}
	
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saba);
		database = new CacheDatabase(this);
		this.setTitle("سبأفون");
		NetUtils.setupHeader(this, "سبأفون", "saba");
		resultView = (TextView) findViewById(R.id.txtresult);
		phoneInput = (EditText) findViewById(R.id.numbertel);
		amountInput = (EditText) findViewById(R.id.amount);
		queryButton = (Button) findViewById(R.id.btnquery);
		billButton = (Button) findViewById(R.id.btnbill);
		balanceView = (TextView) findViewById(R.id.txtbalance);
		unitsGroup = (RadioGroup) findViewById(R.id.radiounits);
		nameView = (TextView) findViewById(R.id.txtnametel);

				
		phoneInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The lookup runs whenever an edit leaves exactly 8 characters after trimming. It
				// uses plain execute(), not the thread-pool executor used for the other requests.
				String num = phoneInput.getText().toString().trim();
				if(num.length() == 8)
				{
					HashMap<String,String> params = new HashMap<String ,String>();
				    params.put("baseUrl",NetUtils.nameLookupUrl + num);		
					String[] jsonUrl =  NetUtils.buildRequest("android/test", "GET");
				    RequestTask request= new RequestTask(SabaActivity.this, params,null,null,"getnametel");
				    request.resultHandler = SabaActivity.this;
				    request.execute(jsonUrl);
					
				
				}
				
				}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// The first balance load sends serverFlag as "0".
		loadBalance();

		// The unit list comes back as "getsaba" and is shown by showUnits.
		String[] unitsUrl =  NetUtils.buildRequest("android/getSaba","POST");
		RequestTask requestUnits= new RequestTask(this, new HashMap<String, String>(),null,null,"getsaba");
		requestUnits.resultHandler = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			requestUnits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unitsUrl);
		else
			requestUnits.execute(unitsUrl);
  }
	
	/**
	 * A query needs only a phone number; the amount is read and sent but not validated here.
	 */
	public void query(View v){
		
		String phone = phoneInput.getText().toString();
		
		if(phone.isEmpty()) {		
		NetUtils.showDialog(this, "خطأ", "اكتب رقم الهاتف من فضلك!"); 	
		return;
		}
		
		queryButton.setEnabled(false);
		resultView.setText("جاري التنفيذ...");
		sendRequest("query","");
	}
	
	public void selectContactNumber(View v){
		  // Picking from phone entries means the returned row has the NUMBER column that
		  // onActivityResult reads.
		  Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
	      startActivityForResult(intent, CONTACT_PICK_REQUEST);
		
	}
}
