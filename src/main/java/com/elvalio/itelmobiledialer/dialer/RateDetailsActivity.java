/*
 * Shows the calling and SMS rates for one country, fetched from a billing endpoint using the
 * stored username and the country name passed in the launching intent. onCreate builds the request
 * URL and starts RateFetchTask. That task downloads the text off the main thread, splits it into
 * call and SMS records, and then fills the two RecyclerViews on the main thread. Call rates are
 * held in full in allRates but shown in windows of batchSize rows copied into loadedRates, the
 * list the adapter reads, and the scroll listener appends the next window when the last row comes
 * into view. Balance and registration broadcasts update the header while the screen is open, and
 * tab clicks finish the activity with a result naming the chosen tab.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.data.RateEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RateDetailsActivity extends Activity
{
	TextView countryNameView;
	LinearLayout smsRateDetails;
	LinearLayout smsTableTitle;
	SmsRateAdapter smsAdapter;
	RateAdapter rateAdapter;
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	private Handler handler;
	private ListView ratesList;
	private ListView smsRatesList;
	private RecyclerView smsRecyclerView;
	private RecyclerView ratesRecyclerView;
	/**
	 * Every call-rate record parsed from the response, in response order; only parseResponse fills
	 * it, and loadNextRates reads it in windows.
	 */
	private ArrayList<RateEntry> allRates;
	public String rateUrl = "";
	ArrayList<String> extraNames = new ArrayList<String>();
	ArrayList<String> extraCodes = new ArrayList<String>();
	ArrayList<String> extraRates = new ArrayList<String>();
	/**
	 * Parallel lists for SMS records: the same index in smsCountries, smsCodes and smsRates
	 * describes one record, and SmsRateAdapter reads all three by row position, so they must grow
	 * together.
	 */
	ArrayList<String> smsCountries = new ArrayList<String>();
	ArrayList<String> smsCodes = new ArrayList<String>();
	ArrayList<String> smsRates = new ArrayList<String>();
	/**
	 * Marks SMS records: a record whose first field starts with this goes to the SMS lists, and
	 * both adapters strip it from displayed codes.
	 */
	String smsPrefix = "SMS";
	/**
	 * Receives local broadcasts under the dialpad filter registered in onCreate; when an intent
	 * carries both keys, only the balance is applied, because the registration key is checked in
	 * the else branch.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();

			if(b!=null) {
				if(b.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					updateBalance(b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if(b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					setRegistrationStatus(b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};
	private String username = "";
	private TextView emptyListText = null;
	private TextView emptySmsText = null;
	/**
	 * The rows the call-rate adapter actually displays: a prefix of allRates that grows one window
	 * at a time.
	 */
	private ArrayList<RateEntry> loadedRates;
	private LinearLayoutManager layoutManager;

	/**
	 * Number of allRates entries already copied into loadedRates, and so the start of the next
	 * window.
	 */
	private int startIndex = 0;
	private int batchSize = 100;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_details_activity_new_update);
		allRates = new ArrayList<>();
		loadedRates = new ArrayList<>();
		prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = prefs.getString("username","");
		// The handler must exist before the two calls below, which post their view updates through
		// it.
		handler = new Handler();

		updateBalance(ITelMobileDialerGUI.balanceText);
		setRegistrationStatus(SIPProvider.registered);

		// Registered here and unregistered in onDestroy, so header updates arrive only while this
		// activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		emptyListText = (TextView) findViewById(R.id.emptyListText);
		emptySmsText = (TextView) findViewById(R.id.emptyListTextSMS);
		emptyListText.setVisibility(View.GONE);
		emptySmsText.setVisibility(View.GONE);
		ratesList = (ListView) findViewById(R.id.rates_list);
		smsRatesList = (ListView) findViewById(R.id.rates_list_sms);
		smsRateDetails = (LinearLayout) findViewById(R.id.smsRateDetails);
		smsTableTitle = (LinearLayout) findViewById(R.id.tableTitleSMS);
		Intent myintent=this.getIntent();
		String countryName=myintent.getStringExtra("countryName");
		countryNameView =(TextView) findViewById(R.id.country_name);
		countryNameView.setText(countryName);
		// Long names get a smaller font; the threshold counts characters, not measured width.
		if(countryName.length()>24)
		{
			countryNameView.setTextSize(18);
		}
		// The country name is encoded for the query string, all but the right single quotation
		// mark, which the next lines send as \%27.
		String encodedCountry = Uri.encode(countryName, "\u2019");
		rateUrl = "https://billing.example/api/checkRate.jsp?username="+Uri.encode(username)+"&country="+encodedCountry;
		String regex = "\u2019";
		rateUrl = rateUrl.replaceAll(regex,"\\\\%27");
		System.out.println(rateUrl);
		ratesRecyclerView = (RecyclerView) findViewById(R.id.rates);
		smsRecyclerView = (RecyclerView) findViewById(R.id.rates_sms);
		layoutManager = new LinearLayoutManager(getApplicationContext());
		ratesRecyclerView.setLayoutManager(layoutManager);
		ratesRecyclerView.addOnScrollListener(scrollListener);
		smsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		ratesRecyclerView.setNestedScrollingEnabled(false);
		smsRecyclerView.setNestedScrollingEnabled(false);
		// Both adapters hold the same list objects that parseResponse and loadNextRates later
		// fill, so those lists are only added to, never replaced, and each change is followed by a
		// notify call.
		rateAdapter = new RateAdapter(loadedRates);
		ratesRecyclerView.setAdapter(rateAdapter);
		smsAdapter = new SmsRateAdapter(smsCountries,smsCodes,smsRates);
		smsRecyclerView.setAdapter(smsAdapter);
		// The fetch starts once per creation of the activity; nothing here retries it after a
		// failure.
		new RateFetchTask().execute();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		// Closes the progress dialog if the fetch has not finished yet.
		hideProgressDialog();

		super.onDestroy();
	}

	public void updateBalance(String b) {
		final CharSequence text = b;

		// Posting defers the view update to the main thread, where onCreate built the handler, so
		// both the receiver and onCreate can call this.
		handler.post(new Runnable(){
			@Override
			public void run() {
				((TextView) findViewById(com.karumi.dexter.R.id.info)).setText(text);
			}
		});
	}

	public void setRegistrationStatus(boolean regStatus) {

		// The icon is chosen at once; only the view update is deferred to the handler.
		final int imageResource = (regStatus?R.drawable.active:R.drawable.inactive);

		handler.post(new Runnable(){
			@Override
			public void run() {
				((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(imageResource);
			}
		});
	}

	private void hideProgressDialog()
	{
		// The null check makes this harmless to call twice, as onDestroy does after showResult has
		// already dismissed the dialog.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showProgressDialog()
	{
		progressDialog = ProgressDialog.show(this, "", "Wating for rate", true);
		// Cancelling only closes the dialog; the fetch keeps running and showResult still fills
		// the lists.
		progressDialog.setCancelable(true);
	}

	/**
	 * Each tab button ends this screen with RESULT_OK and a "switch" extra naming the tab, leaving
	 * the actual switch to the activity that started it; any other view id does nothing.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tab_more:
				Intent intent = new Intent();
				intent.putExtra("switch", "more");
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.tab_contact:
				Intent intent0 = new Intent();
				intent0.putExtra("switch", "contact");
				setResult(Activity.RESULT_OK, intent0);
				finish();
				break;
			case R.id.tab_history:
				Intent intent1 = new Intent();
				intent1.putExtra("switch", "recent");
				setResult(Activity.RESULT_OK, intent1);
				finish();
				break;
			case R.id.tab_dialpad:
				Intent intent2 = new Intent();
				intent2.putExtra("switch", "dialpad");
				setResult(Activity.RESULT_OK, intent2);
				finish();
				break;
			case R.id.tab_rate:
				Intent intent3 = new Intent();
				intent3.putExtra("switch", "rate");
				setResult(Activity.RESULT_OK, intent3);
				finish();
				break;
		}
	}

	private void loadNextRates() {

		Log.d("RateDetailsActivity", "callRateStartingIndex: "+startIndex);
		Log.d("RateDetailsActivity", "callRatePerSize: "+batchSize);
		Log.d("RateDetailsActivity", "allRates.size(): "+allRates.size());

		// Copies the next window from allRates. With 250 rates and batchSize 100, the first call
		// copies 0 to 100 and sets startIndex to 100, and the second copies 100 to 200. The third
		// finds 300 not below 250, so it copies the last 50 rows through the else branch.
		if (startIndex + batchSize < allRates.size()) {
			loadedRates.addAll(allRates.subList(startIndex,startIndex + batchSize));
			rateAdapter.notifyItemRangeInserted(startIndex,startIndex + batchSize);
			startIndex += batchSize;
		} else {
			loadedRates.addAll(allRates.subList(startIndex,allRates.size()));
			rateAdapter.notifyItemRangeInserted(startIndex,loadedRates.size());
			// Here startIndex reaches allRates.size(), so any later call copies an empty sublist.
			startIndex = loadedRates.size();
		}

	}

	/**
	 * Runs one fetch: the dialog opens before the request, the network read and parsing run on a
	 * background thread, and the result is shown on the main thread.
	 */
	class RateFetchTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				// A null result from here, or from any exception during the connection or read,
				// makes showResult show both empty messages.
				if (rateUrl != null) {
					URL url = new URL(rateUrl);

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					try {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						StringBuilder stringBuilder = new StringBuilder();
						String line;
						// Lines are joined without separators, so record boundaries rely only on
						// the </br> markers in the body.
						while ((line = bufferedReader.readLine()) != null) {
							Log.i("RateDetailsActivity","line ="+line);
							stringBuilder.append(line);
						}
						bufferedReader.close();
						// Parsing runs in the background, before onPostExecute notifies the
						// adapters about the lists it filled.
						parseResponse(stringBuilder.toString());
						return "success";
					} finally {
						urlConnection.disconnect();
					}
				}
			} catch (Exception e) {
				Log.v("ERROR at doInBackground", e.getMessage(), e);
			}
			return null;
		}

		private void parseResponse(String response) {
			Log.i("RateDetailsActivity","response = "+response);
			// Each </br>-separated record holds comma-separated code, country and rate. For
			// example, "SMS44,United Kingdom,0.05</br>44,United Kingdom,0.02" adds United Kingdom,
			// SMS44 and 0.05 to the SMS lists, and adds a RateEntry built from United Kingdom, 44
			// and 0.02 to allRates.
			String[] responseLines = response.split("</br>");
			// One try wraps the whole loop, so a record with fewer than three fields stops parsing
			// there; records added before it are kept and the fetch still returns success.
			try
			{
				for (String str : responseLines)
				{
					Log.i("RateDetailsActivity","str = "+str);
					String[] data = str.split(",");
					// SMS records keep the prefix on the stored code; the adapter removes it at
					// display time.
					if (data[0].startsWith(smsPrefix)) {
						smsCountries.add(data[1]);
						smsCodes.add(data[0]);
						smsRates.add(data[2]);
					}
					else {
						RateEntry entry = new RateEntry(data[1],data[0],data[2]);
						allRates.add(entry);
					}
				}
				Log.d("RateSize", "parseResponse: "+extraNames.size());
			}
			catch (Exception e)
			{
				System.out.println("xcption At response processing "+e.toString());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		/**
		 * A non-empty result means the request completed. Empty call or SMS data then shows its
		 * own empty message, and the SMS header and table are hidden when there are no SMS rates.
		 */
		protected void showResult(String result) {
			if(result!=null && result.length()!=0)
			{
				if (allRates.size() == 0)
				{
					emptyListText.setVisibility(View.VISIBLE);
				}
				else
				{
					// Only the first window is shown now; later windows come from the scroll
					// listener.
					loadNextRates();
				}
				if (smsRates.size() == 0) {
					smsRateDetails.setVisibility(View.GONE);
					smsTableTitle.setVisibility(View.GONE);
					emptySmsText.setVisibility(View.VISIBLE);
				}
				else {
					smsAdapter.notifyDataSetChanged();
				}
				hideProgressDialog();
			}
			else
			{
				emptyListText.setVisibility(View.VISIBLE);
				emptySmsText.setVisibility(View.VISIBLE);
				hideProgressDialog();
			}
		}
	}

	/**
	 * Shared by both adapters, which inflate the same row layout and fill its three text views.
	 */
	private static class RateViewHolder extends RecyclerView.ViewHolder {

		public TextView countryNameView;
		public TextView countryCodeView;
		public TextView callRateView;

		public RateViewHolder(View itemView) {
			super(itemView);
			countryNameView = (TextView) itemView.findViewById(R.id.country_name);
			countryCodeView = (TextView) itemView.findViewById(R.id.country_code);
			callRateView = (TextView) itemView.findViewById(R.id.call_rate);
		}
	}

	/**
	 * Reads the three parallel SMS lists by position; its row count comes from the country list
	 * alone.
	 */
	private class SmsRateAdapter extends RecyclerView.Adapter<RateViewHolder> {

		ArrayList<String> countries;
		ArrayList<String> codes;
		ArrayList<String> rates;

		public SmsRateAdapter(ArrayList<String> countries, ArrayList<String> codes, ArrayList<String> rates) {
			this.countries = countries;
			this.codes = codes;
			this.rates = rates;
		}

		@Override
		public RateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = getLayoutInflater().inflate(R.layout.rate_country_row_smart,parent,false);
			return new RateViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RateViewHolder holder, int position) {
			String countryName = countries.get(position);
			holder.countryNameView.setText(countryName);
			String code = codes.get(position);
			// replace removes every occurrence of the prefix, so SMS44 is shown as 44.
			holder.countryCodeView.setText(code.replace(smsPrefix,""));
			String callRate = rates.get(position);
			holder.callRateView.setText(callRate);
		}

		@Override
		public int getItemCount() {
			return countries.size();
		}
	}

	/**
	 * Wraps loadedRates, not allRates, so its item count is the number of rows paged in so far.
	 */
	private class RateAdapter extends RecyclerView.Adapter<RateViewHolder> {

		private ArrayList<RateEntry> entries;

		public RateAdapter(ArrayList<RateEntry> countries) {
			this.entries = countries;
		}

		@Override
		public RateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = getLayoutInflater().inflate(R.layout.rate_country_row_smart,parent,false);
			return new RateViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RateViewHolder holder, int position) {
			RateEntry entry = entries.get(position);
			String countryName = entry.getCountryName();
			holder.countryNameView.setText(countryName);
			String code = entry.getCode();
			holder.countryCodeView.setText(code.replace(smsPrefix,""));
			String callRate = entry.getRate();
			holder.callRateView.setText(callRate);
		}

		@Override
		public int getItemCount() {
			return entries.size();
		}
	}

	RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			Log.d("RateDetailsActivity", "onScrolled: ");
			final int visibleItemCount = layoutManager.getChildCount();
			final int totalItemCount = layoutManager.getItemCount();
			final int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
			Log.d("RateDetailsActivity", "onScrolled: visibleItemCount "+visibleItemCount);
			Log.d("RateDetailsActivity", "onScrolled: pastVisiblesItems  "+pastVisiblesItems);
			Log.d("RateDetailsActivity", "onScrolled: totalItemCount  "+totalItemCount);

			// The sum of visible rows and the first visible position reaches the total when the
			// last loaded row is on screen: with 100 rows, the first visible at 92 and 8 visible,
			// 100 >= 100. Requiring a first position above 0 means nothing is appended while the
			// list is still unscrolled.
			if ((visibleItemCount + pastVisiblesItems >= totalItemCount) & (pastVisiblesItems > 0)) {
				Log.v("...", "Last Item Wow !");

				//Do pagination.. i.e. fetch new data
				Handler handler = new Handler();
				Runnable r = new Runnable() {
					public void run() {

						// Once the layout holds as many rows as allRates, there is nothing left to
						// append; once a window was added after this event, it was for this event.
						if (totalItemCount == allRates.size() || totalItemCount != loadedRates.size()) {
							return;
						}
						loadNextRates();
					}
				};

				handler.postDelayed(r, 200);

			}
		}
	};
}
