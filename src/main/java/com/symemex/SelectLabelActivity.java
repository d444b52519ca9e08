/*
 * Shows the available provider labels in a list and lets the user open a label's info page or
 * start registering with it. The provider list is fetched from UserControl and cached. While no
 * list is available, a wait dialog is shown, and the list is filled once a provider-list broadcast
 * reports it as received. Tapping an entry opens a quick-action popup whose register action starts
 * the registration screen as a child of the tab group; a RESULT_OK from that screen closes this
 * one too. CLock is held around each access to the cache, on both the resume path and the
 * broadcast path.
 */
package com.symemex;

import GarleLin.CLock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;
import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class SelectLabelActivity extends MobileApplicationActivity {
	private ProgressDialog progressBarWaitLabels;
	private ListView mListViewLabels;
	/**
	 * Provider list from the last successful fetch. It is null until UserControl returns one, and
	 * that null is what makes onResume show the wait dialog.
	 */
	private ArrayList<UserControl.CProvider> cacheProviderList = null;

	/**
	 * Request code that routes the registration screen's result back to onActivityResult.
	 */
	public static final int ACTIVITY_REQUEST_REGISTRATION_RESULT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreate - Start");
		super.onCreate(savedInstanceState);

		final LayoutInflater vi = LayoutInflater.from(this.getParent());
		final View viewToLoad = vi.inflate(R.layout.layout_selectlabel, null);
		this.setContentView(viewToLoad);

		// Find components
		this.mListViewLabels = (ListView) this.findViewById(R.id.ListViewSelectLabel);
		this.mListViewLabels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
				// Provider at the tapped position. Both popup actions capture it, so each popup
				// acts on the provider that opened it.
				UserControl.CProvider provider = (UserControl.CProvider) SelectLabelActivity.this.mLabelAdapter.getItem(position);
				// setup the action items
				ActionItem visitAction = new ActionItem();
				visitAction.setIcon(SelectLabelActivity.this.getResources().getDrawable(R.drawable.save_money));
				visitAction.setTitle(SelectLabelActivity.this.getResources().getString(R.string.SelectLabel_QuickAction_Visit));

				ActionItem registerAction = new ActionItem();
				registerAction.setIcon(SelectLabelActivity.this.getResources().getDrawable(R.drawable.setting_icons_android_new_user));
				registerAction.setTitle(SelectLabelActivity.this.getResources().getString(R.string.SelectLabel_QuickAction_Register));

				// create quick action
				QuickAction quickAction = new QuickAction(v);
				visitAction.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Uri url;
						// Four descriptions are matched case-insensitively to fixed addresses. Any
						// other description becomes a .com address built from the description with
						// its spaces removed.
						if (provider.sDescription.compareToIgnoreCase("voipcheapcom") == 0)
							url = Uri.parse("http://www.label-one.example/mobile_info/");
						else if (provider.sDescription.compareToIgnoreCase("voipcheapuk") == 0)
							url = Uri.parse("http://www.label-two.example/mobile_info/");
						else if (provider.sDescription.compareToIgnoreCase("sparvoip") == 0)
							url = Uri.parse(String.format("http://www.%s.de/mobile_info/",provider.sDescription.replace(" ", "")));
						else if (provider.sDescription.compareToIgnoreCase("nonoh") == 0)
							url = Uri.parse(String.format("http://www.%s.net/mobile_info/",provider.sDescription.replace(" ", "")));
						else
							url = Uri.parse(String.format("http://www.%s.com/mobile_info/",provider.sDescription.replace(" ", "")));
						
						SelectLabelActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, url));
						quickAction.dismiss();
					}
				});
				quickAction.addActionItem(visitAction);

				registerAction.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Start registration in separate screen
						Intent rIntent = new Intent(SelectLabelActivity.this.getParent(), RegistrationActivity.class);
						// The extras carry the provider's brand and product codes plus its
						// description, which the registration screen reads as its label.
						rIntent.putExtra("Brand", provider.iBrand);
						rIntent.putExtra("Product", provider.iProduct);
						rIntent.putExtra("WxxProduct", provider.iWxxProduct);
						rIntent.putExtra("Label", provider.sDescription);
						((TabGroupActivity) SelectLabelActivity.this.getParent()).startChildActivityForResult("RegistrationActivity", rIntent,
								ACTIVITY_REQUEST_REGISTRATION_RESULT);
						quickAction.dismiss();
					}
				});

				quickAction.addActionItem(registerAction);

				quickAction.show();

			}
		});
		Debug.Trace(this, "onCreate - Einde");
	}

	/**
	 * A single adapter instance is kept and refilled by each FillView call.
	 */
	LabelAdapter mLabelAdapter = new LabelAdapter(this.getParent());

	public class LabelAdapter extends BaseAdapter {
		/**
		 * Rows keep insertion order, so the letter grouping in getView depends on the order in
		 * which the provider list arrives.
		 */
		private final ArrayList<UserControl.CProvider> mProviderArrayList = new ArrayList<UserControl.CProvider>();

		public LabelAdapter(Context context) {
			super();
		}

		public void clear() {
			this.mProviderArrayList.clear();
		}

		public void addProvider(final UserControl.CProvider provider) {
			this.mProviderArrayList.add(provider);
		}

		public int getCount() {
			return this.mProviderArrayList.size();
		}

		public Object getItem(final int index) {
			return this.mProviderArrayList.get(index);
		}

		public long getItemId(final int index) {
			// The position doubles as the id, so ids change when the list is refilled in a
			// different order.
			return index;
		}

		/**
		 * Reused rows keep their earlier visibility, so both branches below set it. The first
		 * letter is shown only when it differs, ignoring case, from the previous row's first
		 * letter: for 'Alpha', 'apex', 'Beta' the rows show A, nothing, B. An empty description
		 * gives an empty letter, and a row that follows an empty description always shows its
		 * letter.
		 */
		public View getView(final int index, final View old, final ViewGroup parent) {
			View v = old;
			if (v == null) {
				final LayoutInflater inflater = (LayoutInflater) SelectLabelActivity.this.getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_item_provider, null);
			}
			final UserControl.CProvider provider = (UserControl.CProvider) this.getItem(index);
			final TextView tvName = (TextView) v.findViewById(R.id.TextViewProviderName);
			final TextView tvLetter = (TextView) v.findViewById(R.id.TextViewIndexLetter);
			tvName.setText(provider.sDescription);

			String providerLetter = (provider.sDescription.length() > 0) ? provider.sDescription.substring(0, 1) : "";
			// The index letter is shown only on the first provider of each letter group
			String previousLetter = null;
			if (index > 0) {
				final String previousDescription = ((UserControl.CProvider) this.getItem(index - 1)).sDescription;
				if (previousDescription.length() > 0) {
					previousLetter = previousDescription.substring(0, 1);
				}
			}
			if ((previousLetter != null) && (previousLetter.compareToIgnoreCase(providerLetter) == 0)) {
				tvLetter.setVisibility(View.GONE);
			}
			else {
				tvLetter.setVisibility(View.VISIBLE);
				tvLetter.setText(providerLetter);
			}

			return v;
		}
	}

	/**
	 * Only the registration request is handled. A RESULT_OK closes this screen too, while a
	 * cancelled or failed registration leaves the list in place.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_REQUEST_REGISTRATION_RESULT:
				if (resultCode == Activity.RESULT_OK) {
					this.clearProgress();
					this.finish();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lock CLock for main thread
		CLock.getInstance().myLock();
		// Fetches only while nothing is cached, so returning to the screen reuses the list that
		// the broadcast last stored.
		if (this.cacheProviderList == null) {
			this.cacheProviderList = this.getRunningApp().mUserControl.getAllProviders();
		}
		if (this.cacheProviderList != null) {
			this.FillView(this.cacheProviderList);
		}
		else {
			this.showProgress();
		}
		CLock.getInstance().myUnlock();
	}

	private void clearProgress() {
		if (this.progressBarWaitLabels != null) {
			if (this.progressBarWaitLabels.isShowing()) {
				this.progressBarWaitLabels.dismiss();
			}
			this.progressBarWaitLabels = null;
		}
	}

	/**
	 * Builds the dialog once on the parent activity and reuses it afterwards; clearProgress sets
	 * it to null so that the next call builds a fresh one.
	 */
	private void showProgress() {
		if (this.progressBarWaitLabels == null) {
			this.progressBarWaitLabels = ProgressDialog.show(this.getParent(), this.getResources().getString(R.string.hello), this.getResources().getString(
					R.string.SelectLabelActivity_ShowProgressLoadingMessage), true, true);
		}
		if (!this.progressBarWaitLabels.isShowing()) {
			this.progressBarWaitLabels.show();
		}
		this.progressBarWaitLabels.setMessage(this.getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
	}

	/**
	 * Refills the shared adapter, then sets it on the list again so the view redraws with the new
	 * rows.
	 */
	private void FillView(final ArrayList<UserControl.CProvider> providerList) {
		// Clear view
		this.mLabelAdapter.clear();
		for (final UserControl.CProvider Provider : providerList) {
			this.mLabelAdapter.addProvider(Provider);
		}
		this.mListViewLabels.setAdapter(this.mLabelAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void saveVisibleState(Bundle bundle) {
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
	}

	@Override
	protected void onSetupReceivers(final BroadcastSubscription broadcastSubscription) {
		broadcastSubscription.Add("com.symemex.BroadCastId.PROVIDER_LIST_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(final Intent intent) {
				CLock.getInstance().myLock();
				// When the state extra is missing, parse receives -1.
				final UserControl.EProviderListState eProviderListState = UserControl.EProviderListState.parse(intent.getIntExtra("com.symemex.Value.PROVIDER_LIST_STATE", -1));
				// Idle and Received close the wait dialog, and Receiving shows it. Received also
				// fetches the list again even when one is cached, so the view shows the newest
				// providers.
				switch (eProviderListState) {
					case Idle:
						SelectLabelActivity.this.clearProgress();
						break;
					case Receiving:
						SelectLabelActivity.this.showProgress();
						break;
					case Received:
						SelectLabelActivity.this.clearProgress();
						SelectLabelActivity.this.cacheProviderList = SelectLabelActivity.this.getRunningApp().mUserControl.getAllProviders();
						if (SelectLabelActivity.this.cacheProviderList != null) {
							SelectLabelActivity.this.FillView(SelectLabelActivity.this.cacheProviderList);
						}
						break;
				}
				CLock.getInstance().myUnlock();
			}
		});

	}
}
