/*
 * Lets the user pick phone contacts and invite them by SMS or email, or type one number or address
 * by hand. A one-page ViewPager hosts ContactsFragment, which loads contacts through a
 * CursorLoader filtered by the search box and lists them with ContactsAdapter; ticking a row adds
 * its contact ID to the adapter's list. The invite buttons copy that list into the activity's
 * selectedIds and open one of four numbered dialogs, whose OK handlers either broadcast an SMS
 * request to the dialer or start an email send intent. The fragment and adapter share the static
 * appContext, photoLoader and inviteType fields, and a local broadcast receiver keeps the balance
 * text and registration icon current.
 */
package com.elvalio.itelmobiledialer.referral;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.invite.ReferralActivity;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ContactScrollListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class InviteFriendsActivity extends FragmentActivity {

	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	/**
	 * Read by ContactsFragment when its view is built: "sms" hides the email button, "email" hides
	 * the SMS button, and any other value, null included, leaves both visible.
	 */
	public static String inviteType;
	private Handler handler;
	/**
	 * Static so the static ContactsFragment can create it and the adapter can read its scroll
	 * state; set in initViews before the first load, so it exists before any row is bound.
	 */
	private static ContactScrollListener photoLoader;
	/**
	 * Holds the same list object the adapter fills, assigned by ContactsFragment.onClick, so the
	 * dialogs and send methods see the ticks made up to that click.
	 */
	private ArrayList<Long> selectedIds;
	private static Context appContext;
	/**
	 * Comes from the "shareURL" extra of the starting intent and is appended to the invitation
	 * text when ReferralActivity.useBranch is set.
	 */
	private String shareUrl = "";

    /**
     * If an intent carries both keys, only the balance text is applied, because the registration
     * key is checked in the else branch.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setInfoText(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationIcon(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_main_layout);
		setupViewPager();
		// The handler is created before the receiver is registered, so any broadcast that arrives
		// can already post its UI update through setInfoText or setRegistrationIcon.
		handler = new Handler();

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Seeds the header from the values current at creation; later changes arrive through
        // messageReceiver.
        setInfoText(ITelMobileDialerGUI.balanceText);
        setRegistrationIcon(SIPProvider.registered);

        if (!SIPProvider.getInstance().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }

		shareUrl = getIntent().getStringExtra("shareURL");
		System.out.println("@ InviteFriendsActivity received shareURL = " + shareUrl);
	}

	private void setupViewPager() {
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Exactly one page, always a new ContactsFragment, so the pager serves only as a container
		// for the contact list.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return new ContactsFragment();
			}

			@Override
			public int getCount() {
				return 1;
			}
		};
		
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		switch (id) {
		case 101:
			alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setMessage(getString(R.string.send_sms_confirmation)).setTitle(getString(R.string.send_sms_title))
					.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							sendSms(selectedIds);
							finish();

						}
					}).setNegativeButton(getString(R.string.no_button), null).create();
			break;

		case 102:
			// Looks up the emails up front only to decide whether a confirmation makes sense;
			// sendEmail repeats the lookup when the user agrees.
			ArrayList<String> emailList = new ArrayList<>();
			for (int i = 0; i < selectedIds.size(); i++) {
				String email = ContactLookup.getEmail(this, selectedIds.get(i));
				if (email != null) {
					emailList.add(email);
				}

			}
			if (emailList.size() == 0) {
				// When no ticked contact has an email, a toast is shown and null is returned, so
				// no dialog appears for ID 102.
				Toast.makeText(InviteFriendsActivity.this, getString(R.string.no_email_alert), 2000).show();
			} else {

				alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setMessage(getString(R.string.send_email_confirmation))
						.setTitle(getString(R.string.send_email_title))
						.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								sendEmail(selectedIds);
								finish();

							}
						}).setNegativeButton(getString(R.string.no_button), null).create();
			}
			break;
		case 103:
			alertDialog = (AlertDialog) createSmsDialog(getString(R.string.enter_number_title),
					getString(R.string.enter_number_content));
			break;

		case 104:
			alertDialog = (AlertDialog) createEmailDialog(getString(R.string.enter_email_title),
					getString(R.string.enter_email_content));
			break;
		}

		return alertDialog;
	}

	/**
	 * Builds a single ACTION_SEND intent addressed to every ticked contact that has an email;
	 * contacts without one are dropped, and nothing is started when none remain.
	 */
	private void sendEmail(ArrayList<Long> selectedIds) {

		ArrayList<String> emailList = new ArrayList<>();
		for (int i = 0; i < selectedIds.size(); i++) {
			String email = ContactLookup.getEmail(this, selectedIds.get(i));
			if (email != null) {
				emailList.add(email);
			}

		}

		if (emailList.size() != 0) {
			String[] emails = new String[emailList.size()];
			emails = emailList.toArray(emails);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			if (ReferralActivity.useBranch) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " " + shareUrl);				
			} else {
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " "
				+ ReferralActivity.referralUrl);
			}
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
			InviteFriendsActivity.this.startActivity(intent);
		}
	}

	/**
	 * Sends the invitation by broadcasting a local intent with the dialer's action; "to1" holds
	 * the numbers, "compose" the message text and "referal_content" the referral string built
	 * below.
	 */
	private void sendSms(ArrayList<Long> selectedIds) {

		ArrayList<String> phoneList = new ArrayList<>();
		// digits of every number, comma separated, followed by the referral id
		String referralID = "";
		for (int i = 0; i < selectedIds.size(); i++) {
			String phone = ContactLookup.getPhoneNumber(this, selectedIds.get(i));
			if (phone != null) {
				phoneList.add(phone);
				// Strips every non-digit, so "+1 (555) 010-0001" adds "15550100001,".
				referralID = referralID + (phone.replaceAll("\\D+", "") + ",");
			}
		}
		// Drops the trailing comma; with two numbers and smsReferralId "R7" the final value
		// becomes "15550100001,15550100002;;R7".
		referralID = referralID.substring(0, referralID.length() - 1);
		System.out.println("ami58 " + referralID);
		referralID = referralID + ";;" + ReferralInviteManager.smsReferralId;

		if (phoneList.size() != 0) {
			String[] numbers = new String[phoneList.size()];
			numbers = phoneList.toArray(numbers);
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("sendsms", "");
			intent.putExtra("to1", numbers);
			if (ReferralActivity.useBranch) {
				intent.putExtra("compose",
						getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " " + shareUrl);
			} else {
				intent.putExtra("compose",
						getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " "
				+ ReferralActivity.referralUrl);
			}
			intent.putExtra("referal_content", referralID);
			LocalBroadcastManager.getInstance(InviteFriendsActivity.this).sendBroadcast(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.send_sms:
			// Removing first makes onCreateDialog build a fresh dialog instead of reusing the
			// cached one.
			removeDialog(103);
			showDialog(103);
			break;
		case R.id.send_email:
			removeDialog(104);
			showDialog(104);
			break;
		}


		return super.onOptionsItemSelected(item);
	}

    /**
     * Builds the manual-number dialog (ID 103); OK with an empty field does nothing, otherwise it
     * broadcasts the same SMS request as sendSms for that one number but without a referral extra.
     */
    public Dialog createSmsDialog(String title, String hintText) {

		final EditText input;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon).setTitle(title);

		input = new EditText(this);
		// Numeric input keeps the field to digits, matching a phone number entry.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint(hintText);
		System.out.println("ami58 " + getString(R.string.sms_content) + " " + shareUrl);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				String phoneNo = input.getText().toString();

				if (phoneNo.length() != 0) {

					String[] numbers = { phoneNo };
					Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					intent.putExtra("sendsms", "");
					intent.putExtra("to1", numbers);
					if (ReferralActivity.useBranch) {
						intent.putExtra("compose", getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name))
								+ " " + shareUrl);
					} else {
						intent.putExtra("compose", getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name))
								+ " " + ReferralActivity.referralUrl);
					}

					LocalBroadcastManager.getInstance(InviteFriendsActivity.this).sendBroadcast(intent);
				}
			}

		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {

			}
		});

		AlertDialog alert = builder.create();

		// The input view is attached after create() with 10-pixel spacing on each side.
		alert.setView(input, 10, 10, 10, 10);
		return alert;
	}

	/**
	 * Builds the manual-address dialog (ID 104); OK with an empty field does nothing, otherwise it
	 * starts an email send intent to the typed address with the same subject and body as
	 * sendEmail.
	 */
	public Dialog createEmailDialog(String title, String hintText) {

		final EditText input;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon).setTitle(title);

		input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setHint(hintText);

		String content = getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " " + shareUrl;

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String phoneNo = input.getText().toString();

				if (phoneNo.length() != 0) {

					String[] emails = { phoneNo };
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
					if (ReferralActivity.useBranch) {
						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " " + shareUrl);				
					} else {
						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " "
						+ ReferralActivity.referralUrl);
					}
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
					InviteFriendsActivity.this.startActivity(intent);
				}
			}

		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeDialog(102);
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				removeDialog(102);
			}
		});

		AlertDialog alert = builder.create();

		alert.setView(input, 10, 10, 10, 10);
		return alert;
	}

	/**
	 * Cached in each row's tag by newView so bindView and the checkbox listener can reach the
	 * row's views and current contact ID without new lookups.
	 */
	static class ContactViewHolder {
		long contactId;
		TextView nameView;
		CheckBox inviteBox;
		ImageView photoView;
		boolean showHeader;
		View rowView;
	}

    /**
     * An inner class because it needs the activity's layout inflater; it keeps the ticked contact
     * IDs across row recycling so a reused row shows the right check state.
     */
    private class ContactsAdapter extends CursorAdapter {

		private ArrayList<Long> selectedIds = null;

		public ContactsAdapter(Cursor cursor) {
			super(InviteFriendsActivity.this, cursor, false);
			selectedIds = new ArrayList<Long>();
		}

		public ArrayList<Long> getSelectedIds() {
			return selectedIds;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		// true when the row's first letter differs from the previous row's
		public boolean isSectionStart(Cursor cursor) {
			int position = cursor.getPosition();
			String currentName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			String previousName = "";
			if (cursor.moveToPosition(position - 1))
				previousName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			cursor.moveToPosition(position);
			return previousName.equalsIgnoreCase("")
					|| !currentName.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(previousName.toUpperCase().substring(0, 1));
		}

		private void bindContact(ContactViewHolder holder, Cursor cursor) {
			final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			final long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
			String photoId = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID));
			// The ID is stored before setChecked, so if the old listener fires it reads the new ID
			// and a check state that already matches the selection, and neither branch changes the
			// list.
			holder.contactId = id;
			holder.nameView.setText(name);
			if (selectedIds.contains(id)) {
				holder.inviteBox.setChecked(true);
			} else {
				holder.inviteBox.setChecked(false);
			}
			holder.inviteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// The holder is reached through the checkbox's grandparent, so this depends on
					// the checkbox sitting two levels below the tagged row view in
					// invite_friends_row.
					ContactViewHolder viewHolder = (ContactViewHolder) ((View) buttonView.getParent().getParent()).getTag();
					if (selectedIds.contains(viewHolder.contactId) && !isChecked) {
						// contactId is a long, so it is boxed and removed by value, not treated as
						// an index.
						selectedIds.remove(viewHolder.contactId);

					} else if (!selectedIds.contains(viewHolder.contactId) && isChecked) {
						selectedIds.add(viewHolder.contactId);

					}

				}
			});
			// While the list is flinging, photos are not decoded and the placeholder is shown.
			if (photoLoader.getScrollState() != ContactScrollListener.SCROLL_STATE_FLING ) {
				if ( photoId != null ) {
					// The photo is read from the contact's content URI with the application
					// context saved by ContactsFragment, then the stream is closed; a failure on
					// close is ignored.
					InputStream photo = Contacts.openContactPhotoInputStream(appContext.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
					Bitmap bitmap = BitmapFactory.decodeStream(photo);
					try {
						if (photo != null) photo.close();
					} catch (IOException e) {
					}
	                holder.photoView.setImageBitmap(bitmap);
				} else {
					holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
				}
			} else {
				holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
			}

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null) {
				return;
			}
			// The header flag is recomputed on every bind because a recycled row can land on a
			// different position.
			boolean showHeader = isSectionStart(cursor);
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			holder.showHeader =  showHeader;
			bindContact(holder, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parentViews) {
			// Inflated without a parent; the holder is stored as the row's tag for bindView and
			// the checkbox listener.
			final View rowView = getLayoutInflater().inflate(R.layout.invite_friends_row, null);
			final ContactViewHolder holder = new ContactViewHolder();
			holder.nameView = (TextView) rowView.findViewById(R.id.tvName);
			holder.inviteBox = (CheckBox) rowView.findViewById(R.id.invite);
			holder.photoView = (ImageView) rowView.findViewById(R.id.contact_image);
			holder.rowView = rowView;
			holder.showHeader = isSectionStart(cursor);
			rowView.setTag(holder);
			return rowView;
		}
	}
    /**
     * Static fragment that reaches the activity only through getActivity() and the shared static
     * fields; it drives the contact loader, the search box and the two invite buttons.
     */
    public static class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
            View.OnClickListener {

		String searchQuery;				
		private ListView listView = null;
		private EditText searchField = null;
		private Handler handler = null;
		private ViewGroup rootView = null;
		private String[] projection = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
		ContactsAdapter contactsAdapter;
		private Bundle savedState;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = (ViewGroup) inflater.inflate(R.layout.invite_friends_layout, null);
			// Sets the static context that bindContact uses to open contact photos.
			appContext = inflater.getContext().getApplicationContext();
			if ( "sms".equals(inviteType) ) {
				rootView.findViewById(R.id.invite_by_email).setVisibility(View.GONE);
			} else if ( "email".equals(inviteType) ) {
				rootView.findViewById(R.id.invite_by_sms).setVisibility(View.GONE);
			}
			return rootView;
		}
		
		/**
		 * initViews runs here rather than in onCreateView because it needs the hosting activity to
		 * create the inner ContactsAdapter.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			this.savedState = savedInstanceState;
			initViews();

		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		public void initViews() {
			handler =  new Handler();
			searchField = (EditText) rootView.findViewById(R.id.searchText);
			searchField.addTextChangedListener(new SearchTextWatcher());
			listView = (ListView) rootView.findViewById(android.R.id.list);
            // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the
            // loaded one.
            contactsAdapter = ((InviteFriendsActivity)getActivity()).new ContactsAdapter(null);
			listView.setAdapter(contactsAdapter);
			// The scroll listener is created and attached before reloadContacts, so it exists
			// before any row is bound.
			photoLoader = new ContactScrollListener(contactsAdapter);
			listView.setOnScrollListener(photoLoader);
			rootView.findViewById(R.id.invite_by_sms).setOnClickListener(this);
			rootView.findViewById(R.id.invite_by_email).setOnClickListener(this);
			reloadContacts();
		}
		

		
		public void onClick(View v) {
			Log.i("Button Pressed", "Button id: " + v.getId());
			((InviteFriendsActivity) getActivity()).selectedIds =  ((ContactsAdapter)listView.getAdapter()).getSelectedIds();
			// With nothing ticked the buttons open the manual-entry dialogs (103, 104); otherwise
			// they open the confirmations for the ticked contacts (101, 102).
			if (((InviteFriendsActivity) getActivity()).selectedIds.size() == 0) {
				switch (v.getId()) {
				case R.id.invite_by_sms:
					((InviteFriendsActivity) getActivity()).removeDialog(103);
					((InviteFriendsActivity) getActivity()).showDialog(103);
					break;

				case R.id.invite_by_email:
					((InviteFriendsActivity) getActivity()).removeDialog(104);
					((InviteFriendsActivity) getActivity()).showDialog(104);
					break;
				}
			}else{
				switch (v.getId()) {
				case R.id.invite_by_sms:
					((InviteFriendsActivity) getActivity()).removeDialog(101);
					((InviteFriendsActivity) getActivity()).showDialog(101);
					break;

				case R.id.invite_by_email:
					((InviteFriendsActivity) getActivity()).removeDialog(102);
					((InviteFriendsActivity) getActivity()).showDialog(102);
					break;
				}
			}
		}


        /**
         * Empty text is treated as null, and the loader restarts only when the query differs from
         * the last one; the return value is always true.
         */
        public boolean filterContacts(String text) {
			String query = text;
			query = TextUtils.isEmpty(query) ? null : query;
			if ( searchQuery == null && query == null ) {
				return true;
			}

			// reload only when the query actually changed
			if ( searchQuery == null || !searchQuery.equals(query) ) {
				searchQuery = query;
				getLoaderManager().restartLoader(0, null, this);
				return true;
			}
			return true;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			if ( searchField != null ) {
				// The query is read again from the search field, so the loader always filters by
				// what is on screen, and an empty field gives "".
				searchQuery = searchField.getText().toString();
			}
			Uri baseUri;
			if ( searchQuery != null && !searchQuery.equals("") ) {
				// A non-empty query such as "an" is encoded and appended to CONTENT_FILTER_URI so
				// the provider does the matching.
				baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			} else {
				baseUri = Contacts.CONTENT_URI;
			}
			// Keeps only contacts that have a phone number and a non-empty display name, so
			// isSectionStart always has a first letter to compare.
			final String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
					+ Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))";

			return new CursorLoader(getActivity(), baseUri,
					projection, select, null,
					Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			contactsAdapter.swapCursor(cursor);
		}
		
		private void reloadContacts() {
			// The restart is posted instead of run at once, so it happens after initViews and
			// onActivityCreated have returned.
			handler.post(new Runnable() {

                @Override
				public void run() {
					getLoaderManager().restartLoader(0, null, ContactsFragment.this);
				}
			});
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Releasing the cursor when the loader resets keeps the adapter from reading a closed
			// cursor.
			contactsAdapter.swapCursor(null);

		}

        private class SearchTextWatcher implements TextWatcher {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke passes the whole field text to filterContacts, which decides
				// whether a new query is needed.
				filterContacts(searchField.getText().toString());
			}
		}
	}


	/**
	 * Posted through the handler so callers such as the broadcast receiver update the TextView on
	 * the handler's thread; the handler must already exist, which onCreate ensures.
	 */
	public void setInfoText(final String info) {
		handler.post(new Runnable() {
			public void run() {
				((TextView) findViewById(R.id.info)).setText(info);
			}
		});
	}

    public void setRegistrationIcon(final boolean registration) {
        // The drawable is chosen on the caller's thread, and only the view update is posted.
        final int icon = registration ? R.drawable.active : R.drawable.inactive;

        handler.post(new Runnable() {
            public void run() {
                ((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(icon);
            }
        });
    }
}
