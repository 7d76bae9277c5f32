/*
 * Lets the user pick phone contacts and invite them by SMS or email with a share link. The
 * activity hosts a one-page ViewPager whose InviteContactsFragment loads contacts through a
 * CursorLoader filtered by a search box and lists them in ContactsAdapter with checkboxes. When an
 * invite button is tapped, the adapter's selected ids go into the activity's selectedContactIds,
 * and one of four managed dialogs opens: a confirmation for the selected contacts (101 SMS, 102
 * email) or manual entry of one recipient (103 number, 104 email). SMS invites go to the dialer
 * GUI as a local broadcast, and email invites start an ACTION_SEND activity. The message is
 * sms_content with "name" replaced by the app name, followed by shareUrl or
 * ReferralActivity.referralUrl depending on ReferralActivity.useBranch.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ContactScrollListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Also listens for balance and registration updates on a local broadcast and shows them in an info
 * text and a status icon.
 */
public class InviteFriendsActivity extends FragmentActivity
{
	/**
	 * Registered in onCreate and unregistered in onDestroy. An intent with no extras is ignored.
	 * If both keys are present, only the balance update is applied because of the else-if.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
				return;
			
			 Bundle bundle = intent.getExtras();
             if (bundle == null)
                return;
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
            {
                String msg = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
                setInfoText(msg);
            }
            else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
            {
                boolean msg = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                setRegistrationStatus(msg);
            }
		}
	};
	
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	/**
	 * Static and read by the fragment when it builds its view: "sms" hides the email button,
	 * "email" hides the SMS button, and any other value, null included, keeps both.
	 */
	public static String inviteType;
	public static String shareChannel;
	private Handler handler;
	/**
	 * Filled by the fragment's onClick just before dialogs 101 or 102 open. It is the adapter's
	 * own selection list, not a copy, so later checkbox changes show up here.
	 */
	private ArrayList<Long> selectedContactIds;
	/**
	 * Both statics are set by the fragment (in setupViews and onCreateView) and read by
	 * ContactsAdapter.bindContact, so rows can only be bound after the fragment has set them.
	 */
	private static ContactScrollListener scrollListener;
	private static Context appContext;
	private String shareUrl = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_main_layout);
		
		setupViewPager();
		// The handler must exist before setInfoText and setRegistrationStatus below, because both
		// post through it.
		handler = new Handler();
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		// Seeds the views from the current static values, so they show the right state before any
		// update broadcast arrives.
		setInfoText(ITelMobileDialerGUI.balanceText);
		setRegistrationStatus(SIPProvider.registered);
		
		// INVISIBLE rather than GONE keeps the icon's space in the layout.
		if (!SIPProvider.getInstance().VOIP)
			this.findViewById(R.id.registration_status).setVisibility(
					View.INVISIBLE);
		
		Intent i = getIntent();
		shareUrl = i.getStringExtra("shareURL");
		System.out.println("@ InviteFriendsActivity received shareURL = " + shareUrl);
	}
	
	private void setupViewPager()
	{
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// A single page, always a new InviteContactsFragment.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
		{
			
			@Override
			public int getCount()
			{
				return 1;
			}
			
			@Override
			public Fragment getItem(int position)
			{
				return new InviteContactsFragment();
			}
		};
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
	}
	
	/**
	 * Every caller runs removeDialog before showDialog, so this runs again each time and reads the
	 * current selection and a fresh, empty input field.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// On confirmation the invites go out and the activity closes. Cancelling only
			// dismisses the dialog.
			case 101 :
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setMessage(getString(R.string.send_sms_confirmation))
						.setTitle(getString(R.string.send_sms_title))
						.setPositiveButton(
								getString(R.string.yes_button),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										sendSmsInvites(selectedContactIds);
										InviteFriendsActivity.this.finish();
									}
								}).setNegativeButton(
								getString(R.string.no_button), null).create();
				break;
			case 102 :
				ArrayList<String> emailArrayList = null;

				emailArrayList = new ArrayList<String>();
				// Resolves emails here only to check that at least one exists. sendEmailInvites
				// resolves them again when the user confirms.
				for (int i = 0; i < selectedContactIds.size(); i++)
				{
					String email = ContactLookup.getEmail(this,
							selectedContactIds.get(i));
					if (email != null)
						emailArrayList.add(email);
				}
				
				// If no selected contact has an email, a toast is shown and dialog stays null.
				if (emailArrayList.size() == 0)
				{
					Toast.makeText(this, getString(R.string.no_email_alert),
							2000).show();
					break;
				}
				
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setMessage(getString(R.string.send_email_confirmation))
						.setTitle(getString(R.string.send_email_title))
						.setPositiveButton(
								getString(R.string.yes_button),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										sendEmailInvites(selectedContactIds);
										InviteFriendsActivity.this.finish();
									}
								}).setNegativeButton(
								getString(R.string.no_button), null).create();
				break;
				
			case 103 :
				dialog = createNumberDialog(
						getString(R.string.enter_number_title),
						getString(R.string.enter_number_content));
				break;
				
			case 104 :
				dialog = createEmailDialog(
						getString(R.string.enter_email_title),
						getString(R.string.enter_email_content));
				break;
		}
		return dialog;
	}
	
	/**
	 * Contacts without an email are skipped. For example, ids [5, 9] where only 9 has an email
	 * give a one-address array. With no addresses it returns without starting anything.
	 */
	private void sendEmailInvites(ArrayList<Long> selectedContactIds2)
	{
		ArrayList<String> emailArrayList = null;
		
		emailArrayList = new ArrayList<String>();
		for (int i = 0; i < selectedContactIds2.size(); i++)
		{
			String email = ContactLookup.getEmail(this, selectedContactIds2.get(i));
			if (email != null)
				emailArrayList.add(email);
		}
		
		if (emailArrayList.size() == 0)
		{
			return;
		}
		
		String[] emailAddressArray = emailArrayList
				.toArray(new String[emailArrayList.size()]);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.email_subject));
		// The link appended to the body is shareUrl (from the launching intent) when
		// ReferralActivity.useBranch is set, otherwise ReferralActivity.referralUrl.
		if(ReferralActivity.useBranch)
			emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_content)
				.replaceAll("name",
						getString(com.karumi.dexter.R.string.app_name))+" "+shareUrl);
		else
			emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_content)
					.replaceAll("name",
							getString(com.karumi.dexter.R.string.app_name))+" "+ReferralActivity.referralUrl);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressArray);
		startActivity(emailIntent);
	}
	
	/**
	 * Builds two outputs: the raw numbers as the "to1" array, and a "referal_content" string of
	 * digits-only numbers joined by commas, then ";;" and ReferralInviteManager.smsReferralId. For
	 * example, "+1 (555) 010-2000" and "555-0300" give "15550102000,5550300;;" followed by the id.
	 */
	private void sendSmsInvites(ArrayList<Long> selectedContactIds2)
	{
		ArrayList<String> phoneNumberArrayList = null;
		String phones = "";
		
		phoneNumberArrayList = new ArrayList<String>();
		for (int i = 0; i < selectedContactIds2.size(); i++)
		{
			String phone = ContactLookup.getPhoneNumber(this,
					selectedContactIds2.get(i));
			if (phone != null)
			{
				phoneNumberArrayList.add(phone);
				// "\\D+" strips every non-digit run, so only the digits of each number reach the
				// referral string.
				phones += phone.replaceAll("\\D+","") + ",";
			}
		}
		// Drops the trailing comma left by the loop. The check keeps substring from failing when
		// no number was found.
		if (phones.length() > 0)
			phones = phones.substring(0, phones.length() - 1);
		System.out.println("ami58 "+phones);
		phones=phones+";;"+ReferralInviteManager.smsReferralId;
		
		// The ";;" suffix above is added even with no numbers, but this return makes sure nothing
		// is broadcast in that case.
		if (phoneNumberArrayList.size() == 0)
		{
			return;
		}
		
		String[] numberStringArray = phoneNumberArrayList
				.toArray(new String[phoneNumberArrayList.size()]);
		// The dialer GUI receives this local broadcast. "sendsms" is present with an empty value.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("sendsms", "");
		intent.putExtra("to1", numberStringArray);
		if(ReferralActivity.useBranch)
			intent.putExtra("compose", getString(R.string.sms_content)
				.replaceAll("name", getString(com.karumi.dexter.R.string.app_name))+" "+shareUrl);
		else
			intent.putExtra("compose", getString(R.string.sms_content)
					.replaceAll("name", getString(com.karumi.dexter.R.string.app_name))+" "+ReferralActivity.referralUrl);	
		intent.putExtra("referal_content", phones);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}
	
	/**
	 * Both items open the manual-entry dialogs. removeDialog first forces a new dialog, so the
	 * input field starts empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.send_email :
				removeDialog(104);
				showDialog(104);
				break;
			case R.id.send_sms :
				removeDialog(103);
				showDialog(103);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Number-only input. OK with non-empty text broadcasts a one-recipient SMS in the same format
	 * as sendSmsInvites but without "referal_content". Empty text does nothing.
	 */
	public Dialog createNumberDialog(String title, String editHint)
	{
		final EditText inputField;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(R.drawable.icon).setTitle(title);
		
		inputField = new EditText(this);
		inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputField.setHint(editHint);
		System.out.println("ami58 "+getString(R.string.sms_content) + " " + shareUrl);
		
		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String number = inputField.getText().toString();
						if (number.length() != 0)
						{
							String[] numberStringArray = { number };
							Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							intent.putExtra("sendsms", "");
							intent.putExtra("to1", numberStringArray);
							if(ReferralActivity.useBranch)
								intent.putExtra("compose", getString(R.string.sms_content)
									.replaceAll("name",
									getString(com.karumi.dexter.R.string.app_name)) + " " + shareUrl);
							else
								intent.putExtra("compose", getString(R.string.sms_content)
										.replaceAll("name",
										getString(com.karumi.dexter.R.string.app_name)) + " " + ReferralActivity.referralUrl);							
							LocalBroadcastManager.getInstance(InviteFriendsActivity.this).sendBroadcast(
									intent);
						}
					}
				});
		
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				
			}
		});
		
		AlertDialog dialog = dialogBuilder.create();
		// The view is set after create() with 10-pixel spacing on every side.
		dialog.setView(inputField, 10, 10, 10, 10);
		return dialog;
	}
	
	/**
	 * Same shape as createNumberDialog, but a non-empty address starts an ACTION_SEND email to
	 * that single recipient.
	 */
	public Dialog createEmailDialog(String title, String editHint)
	{
		final EditText inputField;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(R.drawable.icon).setTitle(title);
		
		inputField = new EditText(this);
		inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		inputField.setHint(editHint);
		
		String content = getString(R.string.sms_content).replaceAll("name",
				getString(com.karumi.dexter.R.string.app_name)) + " " + shareUrl;
		
		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String emailAddress = inputField.getText().toString();
						if (emailAddress.length() != 0)
						{
							String[] emailAddressArray = { emailAddress };
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(Intent.EXTRA_SUBJECT,
									getString(R.string.email_subject));
							if(ReferralActivity.useBranch)
								emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_content)
									.replaceAll("name",
									getString(com.karumi.dexter.R.string.app_name))+" "+shareUrl);
							else
								emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_content)
										.replaceAll("name",
										getString(com.karumi.dexter.R.string.app_name))+" "+ReferralActivity.referralUrl);
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									emailAddressArray);
							startActivity(emailIntent);
						}
					}
				});
		
		// Both the Cancel button and the cancel listener remove managed dialog 102.
		dialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						InviteFriendsActivity.this.removeDialog(102);
					}
				});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				InviteFriendsActivity.this.removeDialog(102);
			}
		});
		
		AlertDialog dialog = dialogBuilder.create();
		dialog.setView(inputField, 10, 10, 10, 10);
		return dialog;
	}
	
	/**
	 * Posts through the handler created in onCreate, so the view is updated on that handler's
	 * thread whatever thread called this.
	 */
	public void setInfoText(final String text)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				TextView info = (TextView) findViewById(com.karumi.dexter.R.id.info);
				info.setText(text);
			}
		});
	}
	
	public void setRegistrationStatus(boolean bOnline)
	{
		// The choice is made before posting, so the runnable only captures the resource id.
		final int iconId = bOnline ? R.drawable.active : R.drawable.inactive;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ImageView registrationStatus = (ImageView) findViewById(R.id.registration_status);
				registrationStatus.setBackgroundResource(iconId);
			}
		});
	}
	/**
	 * Static, so it reaches its host through getActivity() casts and must be hosted by
	 * InviteFriendsActivity.
	 */
	public static class InviteContactsFragment extends Fragment
			implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
	{
		private Bundle savedState;
		private ListView listView = null;
		private EditText searchText = null;
		ContactsAdapter contactsAdapter;
		private Handler handler = null;
		private ViewGroup rootView = null;
		/**
		 * These three columns are all that ContactsAdapter reads from each row.
		 */
		private String[] projection = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_ID };
		
		String searchQuery;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		{
			rootView = (ViewGroup) inflater.inflate(R.layout.invite_friends_layout, null);
			// The application context is stored statically so bindContact can open photo streams
			// without holding on to the activity.
			appContext = inflater.getContext().getApplicationContext();
			
			if ("sms".equals(inviteType))
			{
				rootView.findViewById(R.id.invite_by_email).setVisibility(
						View.GONE);
			}
			else if ("email".equals(inviteType))
			{
				rootView.findViewById(R.id.invite_by_sms)
						.setVisibility(View.GONE);
			}
			
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			savedState = savedInstanceState;
			
			setupViews();
			
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
		}
		
		/**
		 * The order matters: the handler must exist before startLoaderDeferred posts through it.
		 * ContactsAdapter is an inner class of the activity, so it is created through the host
		 * instance, starting with no cursor. The scroll listener wraps the adapter and is stored
		 * in the static field that bindContact checks.
		 */
		public void setupViews()
		{
			
			handler = new Handler();
			
			searchText = (EditText) rootView.findViewById(R.id.searchText);
			searchText.addTextChangedListener(new SearchTextWatcher());
			
			listView = (ListView) rootView.findViewById(android.R.id.list);
			contactsAdapter = ((InviteFriendsActivity) getActivity()).new ContactsAdapter(
					null);
			listView.setAdapter(contactsAdapter);
			
			scrollListener = new ContactScrollListener(contactsAdapter);
			listView.setOnScrollListener(scrollListener);
			
			rootView.findViewById(R.id.invite_by_sms).setOnClickListener(this);
			rootView.findViewById(R.id.invite_by_email).setOnClickListener(this);
			
			startLoaderDeferred();
		}
		
		@Override
		public void onClick(View v)
		{
			// Takes the adapter's list by reference for the activity's dialogs to use.
			Log.i("Button Pressed", "Button id: " + v.getId());
			((InviteFriendsActivity) getActivity()).selectedContactIds = ((ContactsAdapter) listView
					.getAdapter()).getSelectedIds();

			// With nothing checked, the buttons open the manual-entry dialogs (104 email, 103
			// SMS). Otherwise they open the confirmations for the checked contacts (102, 101).
			if (((InviteFriendsActivity) getActivity()).selectedContactIds.size() == 0)
			{
				switch (v.getId())
				{
					case R.id.invite_by_email :
						((InviteFriendsActivity) getActivity()).removeDialog(104);
						((InviteFriendsActivity) getActivity()).showDialog(104);
						break;
					case R.id.invite_by_sms :
						((InviteFriendsActivity) getActivity()).removeDialog(103);
						((InviteFriendsActivity) getActivity()).showDialog(103);
						break;
				}
			}
			else
			{
				switch (v.getId())
				{
					case R.id.invite_by_email :
						((InviteFriendsActivity) getActivity()).removeDialog(102);
						((InviteFriendsActivity) getActivity()).showDialog(102);
						break;
					case R.id.invite_by_sms :
						((InviteFriendsActivity) getActivity()).removeDialog(101);
						((InviteFriendsActivity) getActivity()).showDialog(101);
						break;
				}
			}
		}
		
		/**
		 * Treats empty text as null and restarts the loader only when the query really changed.
		 * For example, "" when searchQuery is already null returns at once, while "an" becoming
		 * "ann" reloads. It always returns true.
		 */
		public boolean onSearchQueryChanged(String query)
		{
			if (TextUtils.isEmpty(query))
			{
				query = null;
			}
			if (searchQuery == null && query == null)
				return true;
			if (searchQuery != null && searchQuery.equals(query))
				return true;
			
			searchQuery = query;
			
			getLoaderManager().restartLoader(0, null, this);
			
			return true;
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// Re-reads the field directly, so the loader always uses the latest text, even if
			// searchQuery was set earlier.
			if (searchText != null)
			{
				searchQuery = searchText.getText().toString();
			}
			
			Uri baseUri;
			// A non-empty query switches to the contacts filter URI with the URL-encoded query
			// appended. Otherwise all contacts are queried.
			if (searchQuery != null && !searchQuery.equals(""))
			{
				baseUri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_FILTER_URI,
						Uri.encode(searchQuery));
			}
			else
			{
				baseUri = ContactsContract.Contacts.CONTENT_URI;
			}
			
			// Keeps only contacts with a non-null, non-empty name and a phone number. The
			// non-empty name is what lets isSectionStart take substring(0, 1) safely.
			String filterExp = "((" + ContactsContract.Contacts.DISPLAY_NAME
					+ " NOTNULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER
					+ "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
			// The localized ascending sort by name places each first letter together, which the
			// section-start check relies on.
			String sortExp = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			return new CursorLoader(
					getActivity(), baseUri, projection, filterExp, null, sortExp);
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader,
				Cursor data)
		{
			// The loader manager owns the cursor, so the adapter only swaps it in and does not
			// close the old one.
			contactsAdapter.swapCursor(data);
		}
		
		/**
		 * Posting runs restartLoader on a later pass of the message queue instead of inside
		 * onActivityCreated.
		 */
		private void startLoaderDeferred()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					getLoaderManager().restartLoader(0, null,
							InviteContactsFragment.this);
				}
			});
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			// Drops the adapter's reference to a cursor the loader is about to release.
			contactsAdapter.swapCursor(null);
		}
		

		private class SearchTextWatcher implements TextWatcher
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Reads the field instead of s, which gives the same text, and reloads on every
				// keystroke that changes the query.
				onSearchQueryChanged(searchText.getText().toString());
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}
		}
	}
	
	/**
	 * An inner (non-static) class tied to the activity. Checked contact ids live in selectedIds
	 * rather than in row views, so the selection survives row recycling. The false argument turns
	 * off auto-requery.
	 */
	private class ContactsAdapter extends CursorAdapter
	{
		private ArrayList<Long> selectedIds = null;

		public ContactsAdapter(Cursor c)
		{
			super(InviteFriendsActivity.this, c, false);
			selectedIds = new ArrayList<Long>();
		}
		
		public ArrayList<Long> getSelectedIds()
		{
			return selectedIds;
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Checks if this item position is going to start a section of contacts
		 * i.e. comes after a new alphabet
		 */
		public boolean isSectionStart(Cursor cur)
		{
			// Looks at the previous row's name and then restores the cursor position. For example,
			// the previous name "alice" and the current name "Bob" compare "B" with "A" and return
			// true. On the first row moveToPosition(-1) fails, preName stays "", and the result is
			// true.
			int pos = cur.getPosition();
			String name = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			
			String preName = "";
			if (cur.moveToPosition(pos - 1))
			{
				String preNameUpper = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				preName = preNameUpper;
			}
			// The position must be restored because bindView and bindContact read the same cursor
			// row after this returns.
			cur.moveToPosition(pos);
			
			boolean isSectionStart = preName.equalsIgnoreCase("")
					|| !name.toUpperCase(Locale.ENGLISH).substring(0, 1)
							.equalsIgnoreCase(
									preName.toUpperCase()
											.substring(0, 1));
			
			return isSectionStart;
		}
		
		/**
		 * Fills a recycled or new row from the cursor's current position. The photo column is read
		 * with the Phone constant, which names the same photo_id column as the projection.
		 */
		private void bindContact(View view, Context context, Cursor cursor)
		{
			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			final long contactId = cursor.getLong(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			String photoId = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
			
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			// The holder's id is updated before the checkbox is touched, because the checkbox
			// listener reads the id from the holder.
			holder.contactId = contactId;
			holder.nameView.setText(name);
			
			// setChecked can fire the listener left from an earlier bind. Since holder.contactId
			// is already the new id and the state matches selectedIds, that listener changes
			// nothing.
			if (selectedIds.contains(contactId))
				holder.checkBox.setChecked(true);
			else
				holder.checkBox.setChecked(false);
			
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked)
						{
							// Finds the holder on the checkbox's grandparent, so it depends on the
							// row layout placing the checkbox two levels below the tagged row
							// view.
							View parent = (View) buttonView.getParent()
									.getParent();
							ContactViewHolder holder = (ContactViewHolder) parent
									.getTag();
							
							if (selectedIds.contains(holder.contactId)
									&& !isChecked)
							{
								// contactId is a long, so it is boxed and removed by value through
								// remove(Object), not removed by index.
								selectedIds.remove(holder.contactId);
							}
							else if (!selectedIds.contains(holder.contactId)
									&& isChecked)
							{
								selectedIds.add(holder.contactId);
							}
							
						}
					});
			
			// Contact Image (skipped while the list is flinging)
			if (scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{
				// Without a photo id the placeholder image is used. Otherwise the contact's photo
				// stream is decoded and then closed, and a close failure is ignored.
				if (photoId != null)
				{
					InputStream photo = ContactsContract.Contacts
							.openContactPhotoInputStream(
									appContext
											.getContentResolver(),
									ContentUris
											.withAppendedId(
													ContactsContract.Contacts.CONTENT_URI,
													contactId));
					holder.photoView.setImageBitmap(BitmapFactory
							.decodeStream(photo));
					try
					{
						if (photo != null)
							photo.close();
					}
					catch (IOException e)
					{
					}
				}
				else
				{
					holder.photoView
							.setImageResource(R.drawable.pic_phonebook_no_image);
				}
			}
			else
			{
				holder.photoView
						.setImageResource(R.drawable.pic_phonebook_no_image);
			}
		}
		
		/**
		 * The header flag is worked out again on every bind, since recycled rows move to new
		 * positions.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			if (cursor == null)
				return;
			boolean showHeader = isSectionStart(cursor);
			
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			holder.showHeader = showHeader;
			
			bindContact(view, context, cursor);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			
			// Inflated without a parent. The holder caches the row's child views, so binding does
			// not search for them again.
			View view = getLayoutInflater().inflate(R.layout.invite_friends_row,null);

			ContactViewHolder holder = new ContactViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.tvName);
			holder.checkBox = (CheckBox) view.findViewById(R.id.invite);
			holder.photoView = (ImageView) view.findViewById(R.id.contact_image);
			holder.rowView = view;
			holder.showHeader = isSectionStart(cursor);
			
			view.setTag(holder);
			return view;
		}
		
	}
	
	/**
	 * Attached as the row view's tag. contactId is always the id of the contact currently bound to
	 * that row.
	 */
	static class ContactViewHolder
	{
		TextView nameView;
		CheckBox checkBox;
		ImageView photoView;
		boolean showHeader;
		View rowView;
		long contactId;
	}
	
}
