/*
 * Shows a client's account report on two tabs: a totals view filled by a "getreport" request, and
 * a detail view listing transfers between two chosen dates, filled by a "reportdetail" request.
 * Both requests run as RequestTask instances on AsyncTask's serial executor and return through
 * onResponse, which parses the shared success/error JSON envelope and routes on the request type.
 * Detail rows are grouped under a date header whenever the date changes. When the callback's first
 * argument is "0", the rows are also written to the CacheDatabase report table. onCreate must bind
 * the views and seed the date range first, because the loaders read those fields directly.
 */
package br.renlevex.net;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The activity sets itself as the resultHandler of every task it starts, so all network results
 * arrive in onResponse.
 */
public class ReportActivity extends AppCompatActivity implements ApiCallback{
public TextView paidSumView ,mustSumView,loaderView ,errorView,absSumView;
/**
 * Both fields are overwritten by each response and read after parsing to decide whether the error
 * view and toast appear.
 */
public String errorMessage = "",successStatus = "";
private Button detailButton ,endButton;
private TextView dateToView , dateFromView;
private LinearLayout detailLayout ,endLayout;
/**
 * Holds the extra arguments of the latest callback; showRows treats a first element of "0" as the
 * signal to cache the rows.
 */
private String[] responseArgs;
private CacheDatabase database;
private Typeface iconFont;
private LinearLayout detailContainer;
/**
 * The two icon names also serve as direction markers: addDetailRow compares its type argument with
 * upIconName to choose both the sign and the colour.
 */
private String upIconName = "fa_chevron_up";
private String downIconName = "fa_chevron_down";
private String reportMode = "0";




/**
 * Adds a plain header with the line background. showRows calls it once at the start of each run of
 * rows that share a date.
 */
private void addSectionTitle(String title){
	TextView header = new TextView(this);	
	header.setText(title);
	header.setBackgroundResource(R.drawable.txtlines);
	header.setPadding(10, 25, 10, 25);
	detailContainer.addView(header);
}

/** This method add detail transfer report*/
private void addDetailRow(String title , String balance , String type){
	View row = this.getLayoutInflater().inflate(R.layout.item_report_detail, null);
	TextView titleView= (TextView) row.findViewById(R.id.txtrightreport); 
	TextView balanceView = (TextView) row.findViewById(R.id.txtleftreport);
	TextView iconView = (TextView) row.findViewById(R.id.txtsing);
	titleView.setText(title);
	
	// Incoming rows always get "+". Outgoing rows get "-" only when the balance holds no minus
	// already, so "250" becomes "-250" while "-250" stays as it is instead of turning into
	// "--250".
	if(type.equals(upIconName))
		balanceView.setText("+" + balance);
	else if(!balance.contains("-"))
		balanceView.setText("-" + balance);
	else
		balanceView.setText(balance);
	
	// The text from getIconText shows as an icon only because iconFont is applied to this view
	// further down.
	iconView.setText(NetUtils.getIconText(this, type));	
	
	if(type.equals(upIconName)){
		iconView.setTextColor(Color.parseColor("#4f69f5"));	
		balanceView.setTextColor(Color.parseColor("#4f69f5"));	
	}
	else{
		iconView.setTextColor(Color.parseColor("#f9430b"));	
		balanceView.setTextColor(Color.parseColor("#f9430b"));	
	}
	iconView.setTextSize(12);
	iconView.setTypeface(iconFont);
	detailContainer.addView(row);
}

/** This method to show recent rows in database OR loaded from server */
private void showRows(ArrayList<HashMap<String, String>> rows){
	
	// An empty or null list shows a toast and returns before removeAllViews, so the rows already
	// on screen stay visible.
	if(rows == null || rows.size() <= 0){			
		Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
		 return;
		}
		
	detailContainer.removeAllViews();
	
	// The database is closed right after the insert, so each cache write opens and finishes its
	// own use of it.
	if(responseArgs != null && responseArgs[0].equals("0")){
		database.insertRows(database.reportTable, rows);
		database.close();
	}	

	HashMap<String, String> map;
	String lastDate = "";
	
	// Headers rely on the rows arriving sorted by date. Dates A, A, B produce header A, two rows,
	// header B, one row. If the input were A, B, A instead, header A would appear twice.
	for(int i = 0 ; i < rows.size(); i++){
  
		 map = rows.get(i);
		 String date = map.get("date").trim();		
		 
		 if(!date.equals(lastDate)){
			 addSectionTitle(date);
			 lastDate = date;
		 }
		 
		 String title = map.get("payan");
		 String balance = map.get("balance");
		 String toto = map.get("toto");
		 
		 // A "toto" of "1" marks an incoming transfer; any other value is treated as outgoing.
		 if(toto.equals("1"))
			 addDetailRow(title, balance, upIconName);
		 else
			 addDetailRow(title, balance, downIconName);
	
	}
	

}

@Override
public void onResponse(String response, String requestType,String... args) {
	// Stored before parsing so that showRows, which is called from inside this method, sees the
	// arguments of this response.
	responseArgs = args;

	try {       
         JSONObject jsonResult = new JSONObject(response);         
         // getString throws when either key is missing. The catch then replaces errorMessage with
         // the generic read-error text.
         successStatus = jsonResult.getString("success");
         errorMessage = jsonResult.getString("error");
         
         // Payload data is used only when success is non-empty and error is empty.
         if(!successStatus.equals("")  && errorMessage.equals("") ){
		 if(requestType.equals("getreport")){
			  JSONObject totals = jsonResult.getJSONObject("data");			 
		      String mustSum = totals.getString("summust");
		      String paidSum = totals.getString("sumpaids");
		      // The totals arrive as HTML fragments and are rendered through Html.fromHtml.
		      mustSumView.setText(Html.fromHtml(mustSum));
		      paidSumView.setText(Html.fromHtml(paidSum));
		 }
		 if(requestType.equals("reportdetail")){	
			
			 ArrayList<HashMap<String, String>> rows = NetUtils.jsonToList(jsonResult);
			 showRows(rows);
	
			 
		 }
         }
        } catch(Exception e) {
       	 errorMessage = "خطأ اثناء قراءة البيانات";
        } 
		 
		 // The loader is hidden on every path, including parse failures, because this line sits
		 // outside the try.
		 loaderView.setVisibility(View.GONE);		
		 
		 if(!errorMessage.equals("")){
	        	errorView.setText(errorMessage);	        	
	        	errorView.setVisibility(View.VISIBLE);	        	
	        }
	
			 if(!errorMessage.equals(""))
				 Toast.makeText(this, ""+errorMessage, Toast.LENGTH_SHORT).show();
		

	}
/**
 * Switches to the detail tab, disables its own button and tints it as the selected one; endReport
 * mirrors this. onCreate calls it with null, which works because the View argument is never read.
 */
public void detailReport(View v){
	endLayout.setVisibility(View.GONE);
	detailLayout.setVisibility(View.VISIBLE);
	endButton.setEnabled(true);
	detailButton.setEnabled(false);
	detailButton.setBackgroundColor(Color.parseColor("#a2bfca"));
	endButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
}

public void endReport(View v){
	endLayout.setVisibility(View.VISIBLE);
	detailLayout.setVisibility(View.GONE);
	endButton.setEnabled(false);
	detailButton.setEnabled(true);	
	endButton.setBackgroundColor(Color.parseColor("#a2bfca"));
	detailButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
}


    public void getReport(View v){  	
     loadReport();     
    }

	public void showDetailReport(){
       // Sets reportMode to "1" before requesting the detail list.
       reportMode = "1";
       loadReportDetail();
      }
     
     /**
      * Clears any earlier error, shows the loader, and posts the client id from
      * NetUtils.getUserData together with the API key.
      */
     public void loadReport(){
    	errorView.setVisibility(View.GONE); 

    	loaderView.setVisibility(View.VISIBLE);    		
	    HashMap<String, String>  userInfo = NetUtils.getUserData(this);

	  	 HashMap<String, String> requestParams= new HashMap<String, String>();
	  	 requestParams.put("client_id", userInfo.get("client_id"));
	  	 requestParams.put("key", NetUtils.apiKey);
	  	 
	  	 
	  	 String[] jsonUrl = NetUtils.buildRequest("android/getReport", "POST");
	  	 RequestTask requestReport= new RequestTask(this, requestParams,null,null,"getreport");
	  	 requestReport.resultHandler = this;
	  	 
	  	// On API 11 and above the serial executor makes report tasks run one after another; older
	  	// versions fall back to execute().
	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	  		  requestReport.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, jsonUrl);
	  		  else
	  			  requestReport.execute(jsonUrl);		      
	        
     }
     
     public void loadReportDetail(){
    	 
    	
    	 HashMap<String, String> requestParams= new HashMap<String, String>();

         String dFrom = dateFromView.getText().toString();
         String dTo = dateToView.getText().toString();

         // Both dates are required. If either is empty, an alert is shown and no request is sent.
         if(dFrom.equals("") || dTo.equals("")){
        	 NetUtils.showDialog(ReportActivity.this, "", "من فضلك اختر التأريخ من والتأريخ الى");
            return;
         }
	       errorView.setVisibility(View.GONE);
	      
	       HashMap<String, String>  userInfo = NetUtils.getUserData(this);
	       requestParams.put("client_id", userInfo.get("client_id"));
	     
	       requestParams.put("datefrom",dFrom);
	       requestParams.put("dateto",dTo);
	       requestParams.put("isreport", "1");
	       requestParams.put("isserver", "1");

	       String[] jsonUrl = NetUtils.buildRequest("android/getReportDetail", "POST");
	       RequestTask requestReportDetail= new RequestTask(this, requestParams,null,null,"reportdetail");
	       requestReportDetail.resultHandler = this;

	      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 	  		  
	      		requestReportDetail.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, jsonUrl);
	      	else
	      		requestReportDetail.execute(jsonUrl);
	      
     }
     	 
     @Override
	  public void onBackPressed() {
		     super.onBackPressed();
	         finish();
			}	
     
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_report);
	database = new CacheDatabase(this);
	
	NetUtils.setupHeader(this, "التقارير", "");
	paidSumView = (TextView) findViewById(R.id.lblsumforclient);
	mustSumView = (TextView)findViewById(R.id.lblsummustclient);
	loaderView = (TextView)findViewById(R.id.loadergifreport);
	errorView= (TextView)findViewById(R.id.txterrorreport);
	absSumView= (TextView)findViewById(R.id.lblsumabs);
	detailLayout = (LinearLayout)findViewById(R.id.lindetail);
	endLayout = (LinearLayout)findViewById(R.id.linend);
	detailButton = (Button)findViewById(R.id.btndetail);
	endButton = (Button)findViewById(R.id.btnend);	
	
	dateFromView = (TextView)findViewById(R.id.datefrom);
	dateToView = (TextView)findViewById(R.id.dateto);
	// The to-date is today's formatted date and the from-date uses an offset of -3 from it, both
	// in yyyy-MM-dd form.
	dateToView.setText(NetUtils.formatDate("yyyy-MM-dd",0));
	dateFromView.setText(NetUtils.formatDate("yyyy-MM-dd",-3));
	// The icon font is loaded once here and reused for every detail row.
	iconFont = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");	
	detailContainer =  (LinearLayout)findViewById(R.id.linrptdetail);
	
	// The detail tab is the default on start.
	detailReport(null);
	}


    public  void report(View v){

      loadReportDetail();

    }
	public void selectDate(View v) {
		// The clicked view is the date field itself, and the picked date is written back into it,
		// so one handler serves both the from and to fields.
		final TextView date = (TextView) v;

		Calendar mCalendar = Calendar.getInstance();
		int mYear = mCalendar.get(Calendar.YEAR);
		int mMonth = mCalendar.get(Calendar.MONTH);
		int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		
			DatePickerDialog d = new DatePickerDialog(ReportActivity.this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {				
				
				// monthOfYear is zero-based, so one is added before padding. For example, month
				// index 2 and day 5 become "03" and "05", matching the yyyy-MM-dd form of the
				// defaults.
				String m = "" + (monthOfYear + 1);			
				if ((monthOfYear + 1) < 10)
					m = "0" + (monthOfYear + 1);
				String d = "" + dayOfMonth;
				if (dayOfMonth < 10)
					d = "0" + dayOfMonth;					

				date.setText(year + "-" + m + "-" + d);	
			}
		}, mYear, mMonth, mDay);
		
		d.show();
	}


	
}
