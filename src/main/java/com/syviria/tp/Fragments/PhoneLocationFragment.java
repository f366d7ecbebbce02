/*
 * Shows the user's saved weather locations in a list and lets them search for and add new cities.
 * onActivityCreated starts a LoadLocationsTask that copies the sorted locations from the data
 * manager into the locations field, and two registered data listeners reload that list whenever
 * new data arrives. A search goes through performSearch, which checks the input and then launches
 * a LocationSearchTask; that task polls for the data manager's callback and shows the matches in a
 * dialog backed by SearchResultAdapter. Picking a match sets the state to BUSY and swaps the
 * search listeners until onLoadFinished restores them. Long-pressing a saved location opens an
 * in-layout context menu for deleting it or making it the home location.
 */
package com.syviria.tp.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.app.callbacks.ActivityCallbacks;
import app.data.listeners.DataListener;
import base.app.callbacks.FragmentCallbacks;
import app.data.listeners.LocationActionListener;
import app.data.listeners.LocationSearchListener;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.AccessUtils;
import com.syviria.tp.Dialogs;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.models.City;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.device.BackgroundTask;

import java.util.ArrayList;

public class PhoneLocationFragment extends Fragment implements FragmentCallbacks {

	/**
	 * Minimum gap between two searches started from the editor key. A key event within 500 ms of
	 * the last accepted one is consumed without searching: a press at 1000 ms is accepted, one at
	 * 1300 ms is ignored, and one at 1600 ms (600 ms later) is accepted.
	 */
	private static final long 	DEBOUNCE_MS = 500;
	private static final boolean DEBUG = false;
	private static final String TAG = "PhoneLocationFragment";

	/**
	 * performSearch refuses to search when the pro state is not PRO and getLocationCount() is at
	 * least this value, so a count of 5 already blocks a new search and 4 still allows one.
	 */
	public static final int MAX_FREE_LOCATIONS = 5;

	/**
	 * Read by requiresRefresh to choose between searching and showing a hint; written only by the
	 * result click handler and locationLoadListener.onLoadFinished.
	 */
	private enum SearchState {
		ACCEPT_NEW,
		BUSY;
	}



	/**
	 * Set to BUSY by the result list while a chosen city is being added, and back to ACCEPT_NEW in
	 * onLoadFinished. While BUSY, the search key and the search controls only show a hint instead of
	 * starting a search.
	 */
	private volatile SearchState state = SearchState.ACCEPT_NEW;

	// SearchTask
	public class LocationSearchTask extends BackgroundTask<Void, Void, Void> {

		/**
		 * Set by searchListener when any callback for the current request arrives, failures
		 * included; doInBackground polls it to end its wait early.
		 */
		private boolean searchDone = false;
		ProgressDialog progressDialog;
		String query;

		/**
		 * Holds -1 until doInBackground gets an id from requestSearch, then -4 after a cancel or
		 * -2 after a timeout. Changing it means a late callback carrying the real id fails the
		 * check in onSearchResult, and onPostExecute reads -2 to show dialog 11.
		 */
		int requestId = -1;

		LocationSearchListener searchListener = new LocationSearchListener() {

			@Override
			public void onSearchResult(int requestId,
					ArrayList<City> results,
					final LocationSearchListener.SearchError error) {

				// Callbacks for any other request are dropped, so a stale listener cannot
				// overwrite the results of this search.
				if (requestId != LocationSearchTask.this.requestId) {
					return;
				}

				// Non-null results, possibly empty, are stored for onPostExecute to display; null
				// signals a failure, which is reported right away on the UI thread through
				// runOnUiThread.
				if (results != null) {
					searchResults = results;

				} else {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							trackNotFound(query);
							((ActivityCallbacks)getActivity()).hideKeyboard(searchEdit);


							// A NETWORK_ERROR shows dialog 11; every other error shows the plain
							// not-found alert.
							if((LocationSearchListener.SearchError.NETWORK_ERROR).equals(error)) {
								((ActivityCallbacks)getActivity()).dispatchDialog(11, null);
							}
							else {

								AlertDialog d = Dialogs.createDialogBuilder(getActivity()).create();
								d.setTitle("Wyszukiwanie miejscowości");
								d.setMessage("Nie znaleziono");
								d.show();
							}

						}
					});
				}

				// Set on failures too, so the polling loop in doInBackground stops instead of
				// running out its full wait.
				searchDone = true;
			}
		};



		@Override
		protected void onPreExecute() {

			progressDialog = Dialogs.createProgressDialog(getActivity());
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if(progressDialog != null) progressDialog.dismiss();
					progressDialog = null;
					try {
						// requestId is changed before the listener is removed, so a callback
						// already on its way fails the id check.
						requestId = -4;
						PogodaProcess.dataManager.removeSearchListener(searchListener);
						LocationSearchTask.this.cancel(true);
					}
					catch(Exception e) {

					}
				}
			});
			progressDialog.setMessage(getActivity().getString(R.string.lokacje_szukanie));
			progressDialog.show();

			// The query is read on the UI thread before the background work starts; trimming
			// matches the length check in performSearch.
			query = searchEdit.getText().toString().trim();
			// Cleared so that if this search fails or times out, onPostExecute does not show the
			// results of an earlier search.
			searchResults = null;

			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... units) {

			// The returned id is what onSearchResult compares against to accept a callback.
			requestId = PogodaProcess.dataManager.requestSearch(query, searchListener);

			// Wait up to 15 seconds for the search callback
			for (int counter = 0; !searchDone && counter < 150; counter++) {

				try {
					Thread.sleep(100);
				}
				catch(InterruptedException e) {
				}
			}

			// After 150 sleeps of 100 ms without a callback the request is marked as timed out; -2
			// also makes any later callback for it ignored.
			if(!searchDone) {
				requestId = -2;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {


			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			((ActivityCallbacks)getActivity()).hideKeyboard(searchEdit);

			if(requestId == -2) {
				((ActivityCallbacks)getActivity()).dispatchDialog(11, null);
			}

			// searchResults stays null after a failure or timeout because onPreExecute cleared it,
			// so no result dialog opens then.
			if (searchResults != null) {
				// An empty result list is tracked and reported as not found, the same as the
				// failure path in the listener.
				if (searchResults.size() == 0) {
					trackNotFound(query);

					AlertDialog d = Dialogs.createDialogBuilder(getActivity()).create();
					d.setTitle("Wyszukiwanie miejscowości");
					d.setCanceledOnTouchOutside(true);
					d.setMessage("Nie znaleziono");
					d.show();

				} else {
					// A new full-screen translucent dialog is built for each non-empty result set.
					final Dialog searchDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
					searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					searchDialog.setContentView(R.layout.phone_location_search_dialog);
					searchDialog.setCancelable(true);
					searchDialog.setCanceledOnTouchOutside(true);
					searchDialog.show();


					// Any result dialog still showing is dismissed before the new one replaces it,
					// so the fragment holds at most one, which the click handlers dismiss.
					if (PhoneLocationFragment.this.searchDialog != null && PhoneLocationFragment.this.searchDialog.isShowing()) {
						PhoneLocationFragment.this.searchDialog.dismiss();
					}

					PhoneLocationFragment.this.searchDialog = searchDialog;

					searchResultList = (ListView) searchDialog.findViewById(R.id.Lokacje_SearchResult_ListView);


					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchResultList.getLayoutParams();
					// The list is pushed down by getDialogTopOffset so it starts just below the
					// search field on screen.
					lp.setMargins(0, getDialogTopOffset(), 0, 0);


					// The adapter reads the searchResults field directly, so it shows whatever
					// list that field holds when it draws.
					SearchResultAdapter adapter = new SearchResultAdapter();
					searchResultList.setOnItemClickListener(adapter);
					searchResultList.setAdapter(adapter);

					RelativeLayout root = (RelativeLayout) searchDialog.findViewById(R.id.Lokacje_SearchResult_RelativeLayout);
					// Tapping the dialog's background outside the list dismisses it and clears the
					// fragment's reference.
					root.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (PhoneLocationFragment.this.searchDialog != null) {
								try {
									PhoneLocationFragment.this.searchDialog.dismiss();
								}
								catch(Exception e) {
								}
								PhoneLocationFragment.this.searchDialog = null;
							}
						}
					});

				}

			}
			// The listener is removed after every run, whether or not results arrived.
			PogodaProcess.dataManager.removeSearchListener(searchListener);

			super.onPostExecute(result);
		}
	}


	/**
	 * Backs the result dialog and handles picking a city; getItem returns null for positions past
	 * the end or when there are no results.
	 */
	public class SearchResultAdapter extends BaseAdapter implements OnItemClickListener {

		@Override
		public int getCount() {
			return searchResults != null ? searchResults.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return searchResults != null && searchResults.size() > position ?
					searchResults.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; onItemClick works from the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.phone_location_search_dialog_list_item, null);
				holder = new ViewHolder();
				holder.contentRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.Lokacje_SearchItem_Content_RelativeLayout);
				holder.defaultBackground = holder.contentRelativeLayout.getBackground();
				holder.cityText = (TextView) convertView.findViewById(R.id.Lokacje_SearchItem_Left_City_TextView);
				holder.countryText = (TextView) convertView.findViewById(R.id.Lokacje_SearchItem_Left_Country_TextView);

				// The country line is hidden because the country is written into the city line
				// below.
				holder.countryText.setVisibility(View.GONE);

				holder.cityText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Even rows have no background; odd rows get the background from the layout.
			if (position % 2 == 0) {
				holder.contentRelativeLayout.setBackgroundDrawable(null);
			} else {
				holder.contentRelativeLayout.setBackgroundDrawable(holder.defaultBackground);
			}

			City city = (City) getItem(position);
			if (city != null) {
				String activeLabel = "";
				// The active city gets a suffix marking it as the current location.
				if (city.isActive()) {
					activeLabel = " (bieżąca lokalizacja)";
				}

				// Entries whose country equals "polska", ignoring case, also show the state. For
				// example name X, state Y, country Polska renders as X in bold followed by ", Y,
				// Polska".
				if (city.getCountry().equalsIgnoreCase("polska")) {
					holder.cityText.setText(Html.fromHtml( "<b>" + city.getName() + "</b>, " + city.getState() + ", " + city.getCountry() + activeLabel));
				}
				else {
					holder.cityText.setText(Html.fromHtml("<b>" + city.getName() + "</b>, " + city.getCountry() + activeLabel));
				}
				holder.cityText.setTextSize(19);
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The search text is cleared first, even when the pick is then rejected as a
			// duplicate.
			searchEdit.setText("");

			City selectedCity = (City) getItem(position);
			if(selectedCity != null) {
				if(locations != null) {
					boolean locationExists = false;

					for (int i = 0; i < locations.size(); i++) {
						// A pick counts as a duplicate when a saved location has the same id and
						// the picked city is not active. For saved id 7, an inactive pick with id
						// 7 shows the alert and returns with the result dialog still open, while
						// an active pick with id 7 goes on to be added.
						if (locations.get(i).getId().equals(selectedCity.getId()) && !selectedCity.isActive()) {
							locationExists = true;
							break;
						}
					}

					if(locationExists) {

						AlertDialog d = Dialogs.createDialogBuilder(getActivity()).create();
						d.setCanceledOnTouchOutside(true);
						d.setTitle("Wyszukiwanie miejscowości");
						d.setMessage("Lokacja znajduje się już na liście");
						d.show();
						return;
					}
				}
			}

			// The result dialog is dismissed only after the duplicate check, so a rejected pick
			// leaves the results on screen.
			if (searchDialog != null) {
				searchDialog.dismiss();
				searchDialog = null;
			}


			if (selectedCity != null) {
				try {
					if(AccessUtils.hasAccess())
					{
						// Until onLoadFinished runs, the search buttons and the editor show a hint
						// instead of searching. onLoadFinished restores the search buttons and the
						// editor.
						state = SearchState.BUSY;
						searchButton.setOnClickListener(busyClickListener);
						searchImageButton.setOnClickListener(busyClickListener);
						searchEdit.setOnEditorActionListener(busyEditorActionListener);
						PogodaProcess.dataManager.addLocationWithCallback(selectedCity, null, true);
					}
					else
					{
						// Without access the progress bar is hidden and dialog 2 is shown; no add
						// is started and the state stays ACCEPT_NEW.
						if (progressBar != null)
							progressBar.setVisibility(View.INVISIBLE);

						((ActivityCallbacks)getActivity()).dispatchDialog(2, null);
					}
				} catch (Exception e) {

				}
			}

		}

	}

	// LoadLocationsTask
	public class LoadLocationsTask extends BackgroundTask<Void, Void, ArrayList<Location>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Location> doInBackground(Void... units) {
			// The sorted locations are copied into a new list on the background thread, so the
			// adapter holds its own list object separate from the data manager's.
			return new ArrayList<Location>(PogodaProcess.dataManager.getSortedLocations());
		}

		@Override
		protected void onPostExecute(ArrayList<Location> result) {
			// Each load replaces the list and builds a new adapter, which also resets
			// selectedPosition to -1.
			locations = result;

			locationAdapter = new LocationListAdapter();

			locationsList.setAdapter(locationAdapter);
			locationsList.setOnItemClickListener(locationAdapter);
			locationsList.setOnItemLongClickListener(locationAdapter);

			super.onPostExecute(result);
		}
	}

	private class LocationListAdapter extends BaseAdapter implements OnItemClickListener, OnItemLongClickListener {

		/**
		 * -1 means no row is chosen; set by a long press and reset to -1 after a delete or a
		 * set-as-home.
		 */
		private int selectedPosition = -1;

		@Override
		public int getCount() {
			return locations == null ? 0 : locations.size();
		}

		@Override
		public Object getItem(int position) {
			return locations != null && position < locations.size() ? locations.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The location's id as an int; onItemClick passes it on for navigation.
			return locations.get(position).getId().intValue();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.phone_location_listview_item, null);
				holder = new ViewHolder();
				holder.contentRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.Lokacje_Item_Content_RelativeLayout);
				holder.defaultBackground = holder.contentRelativeLayout.getBackground();
				holder.celsiusText = (TextView) convertView.findViewById(R.id.Lokacje_Item_Right_Celciusz_TextView);
				holder.cityText = (TextView) convertView.findViewById(R.id.Lokacje_Item_Left_City_TextView);
				holder.homeIcon = (ImageView) convertView.findViewById(R.id.Lokacje_Item_Left_Home_ImageView);
				holder.weatherIcon = (ImageView) convertView.findViewById(R.id.Lokacje_Item_Right_Icon_ImageView);
				holder.tempText = (TextView) convertView.findViewById(R.id.Lokacje_Item_Right_Temp_TextView);
				holder.geoIcon = (ImageView) convertView.findViewById(R.id.Lokacje_Item_Left_Geo_ImageView);

				holder.cityText.setTypeface(((ActivityCallbacks)getActivity()).getBookTypeface());

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both branches set a background because recycled row views keep the previous row's
			// background; odd rows restore the one captured from the layout at inflation.
			if (position % 2 == 0) {
				holder.contentRelativeLayout.setBackgroundResource(R.drawable.belka_miejscowosc_sztuczna);
			} else {
				holder.contentRelativeLayout.setBackgroundDrawable(holder.defaultBackground);
			}

			Location location = (Location) getItem(position);
			if (location != null) {
				holder.cityText.setText(Html.fromHtml("<b>" + location.getName() + "</b>" + ", " + location.getCode()));



				Integer temp = null;

				try {
					// The temperature is parsed from getCountry(). A numeric value such as "12"
					// shows the number, degree label and icon; anything unparsable leaves temp
					// null and hides all three.
					temp = new Integer(location.getCountry());

				}
				catch(Exception e) {

				}
				if(temp != null) {
					String tempTxt = String.valueOf(temp);
					holder.tempText.setText(tempTxt);
					holder.celsiusText.setVisibility(View.VISIBLE);
					holder.weatherIcon.setVisibility(View.VISIBLE);
				}
				else {
					holder.tempText.setText("");
					holder.celsiusText.setVisibility(View.INVISIBLE);
					holder.weatherIcon.setVisibility(View.INVISIBLE);
				}

				// The home icon marks the selected location and the geo icon marks the pinned one;
				// each is set both ways because rows are recycled.
				if (location.getSelected()) {
					holder.homeIcon.setVisibility(View.VISIBLE);
				} else {
					holder.homeIcon.setVisibility(View.GONE);
				}

				if (location.getPinned()) {
					holder.geoIcon.setVisibility(View.VISIBLE);
				} else {
					holder.geoIcon.setVisibility(View.GONE);
				}

				// The drawable is looked up by a name built from getState() plus "_small".
				holder.weatherIcon.setImageResource(getActivity().getResources().getIdentifier(
						"com.syviria.tp:drawable/" + location.getState() + "_small", null, null));
			}

			return convertView;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			// Returning true consumes the long press, so the normal click does not fire as well.
			selectedPosition = position;
			showContextMenu();

			return true;
		}



		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if( searchEdit != null && searchEdit.isInputMethodTarget())
				((ActivityCallbacks)getActivity()).hideKeyboard(searchEdit);

			// The navigation item carries the row's location id and 0; a second item is sent right
			// after it.
			Object[] areaData = new Object[2];
			int tmpId = (int)getItemId(position);
			areaData[0] = new Integer(tmpId);
			areaData[1] = 0;
			TypedItem areaNavigationItem = new TypedItem(2, areaData);
			((ActivityCallbacks)getActivity()).showWeather(areaNavigationItem);

			((ActivityCallbacks)getActivity()).showWeather(new TypedItem(51, true));
		}

		/**
		 * The listeners are rebound on each show, and they read selectedPosition and locations
		 * when clicked rather than when bound.
		 */
		private void showContextMenu() {
			if (selectedPosition != -1) {
				contextMenu.setVisibility(View.VISIBLE);

				// A pinned location gets a different label on the delete button than an ordinary
				// one.
				if (locations.get(selectedPosition).getPinned()) {
					deleteButton.setText("Wyłącz");
				}
				else {
					deleteButton.setText("Usuń");
				}

				deleteButton.setPressed(false);
				setAsHomeButton.setPressed(false);

				// Tapping the menu's own background hides the menu and clears both pressed states.
				contextMenu.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						contextMenu.setVisibility(View.GONE);
						deleteButton.setPressed(false);
						setAsHomeButton.setPressed(false);
					}
				});

				deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						contextMenu.setVisibility(View.GONE);
						setAsHomeButton.setPressed(false);

						PogodaProcess.dataManager.deleteLocation(locations.get(selectedPosition));

						// Deleting the pinned location also turns the geolocation setting off in
						// LocationPrefs.
						if (locations.get(selectedPosition).getPinned()) {
							LocationPrefs.setGeolocationSettingsActive(false);
						}

						selectedPosition = -1;
					}
				});

				deleteButton.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_UP) {
							homeTouched = false;
						} else {
							homeTouched = true;
						}
						return deleteTouched;
					}
				});

				// Set-as-home is hidden for the location that is already selected.
				if (locations.get(selectedPosition).getSelected()) {

					setAsHomeButton.setVisibility(View.GONE);
				} else {
					setAsHomeButton.setVisibility(View.VISIBLE);
					setAsHomeButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							contextMenu.setVisibility(View.GONE);

							deleteButton.setPressed(false);

							// Once the data manager finishes selecting the location, the list is
							// reloaded so the home icon moves.
							PogodaProcess.dataManager.selectLocation(locations.get(selectedPosition), new LocationActionListener() {

								@Override
								public void onComplete() {
									loadLocations();
								}
							});
							selectedPosition = -1;
						}
					});

					setAsHomeButton.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_UP) {
								deleteTouched = false;
							} else {
								deleteTouched = true;
							}
							return homeTouched;
						}
					});
				}
			}
		}
	}

	/**
	 * Shared by both adapters; the search adapter fills only the background, city and country
	 * fields.
	 */
	private class ViewHolder {
		protected RelativeLayout contentRelativeLayout;
		protected LinearLayout contentLayout;
		protected TextView cityText;
		protected TextView countryText;
		protected ImageView homeIcon;
		protected ImageView geoIcon;
		protected ImageView weatherIcon;
		protected TextView tempText;
		protected TextView celsiusText;
		protected Drawable defaultBackground;
	}

	private Button deleteButton;
	private Button setAsHomeButton;
	private RelativeLayout contextMenu;

	private ListView locationsList;

	/**
	 * Replaced as a whole by each LoadLocationsTask and null before the first load finishes; the
	 * count and getItem methods treat null as empty.
	 */
	private ArrayList<Location> locations;

	private LocationListAdapter locationAdapter;

	private LayoutInflater inflater;

	// Obsługa wyszukiwania miejscowości
	private Button searchButton;
	private ProgressBar progressBar;
	private EditText searchEdit;
	private ImageButton searchImageButton;
	/**
	 * Written by the search listener and by LocationSearchTask.onPreExecute, read by
	 * SearchResultAdapter.
	 */
	private ArrayList<City> searchResults;
	private TextView searchTitle;
	private TextView searchHelp;
	private ListView searchResultList;
	/**
	 * The one result dialog currently held; set to null when it is dismissed by a background tap
	 * or a city pick.
	 */
	private Dialog searchDialog;
	private TextView iconText;
	// eof Obsługa wyszukiwania miejscowości
	private TextView titleText;
	private TextView valueText;

	private RelativeLayout rootLayout;

	/**
	 * Lets loadLocations skip starting a load while the previous one is still running.
	 */
	private LoadLocationsTask loadTask;



	private volatile boolean homeTouched = false;
	private volatile boolean deleteTouched = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootLayout = (View) inflater.inflate(R.layout.phone_location, null);
		this.rootLayout = (RelativeLayout) rootLayout;

		searchTitle = (TextView) this.rootLayout.findViewById(R.id.Lokacje_TopSearch_Title_TextView);
		searchHelp = (TextView) this.rootLayout.findViewById(R.id.Lokacje_TopSearch_Title_Help_TextView);
		searchEdit = (EditText) this.rootLayout.findViewById(R.id.Lokacje_TopSearch_Edit_EditText);
		searchEdit.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
		searchImageButton = (ImageButton) this.rootLayout.findViewById(R.id.Lokacje_TopSearch_Search_ImageButton);
		searchImageButton.setOnClickListener(clickListener);
		locationsList = (ListView) this.rootLayout.findViewById(R.id.Lokacje_Items_ListView);

		titleText = (TextView) this.rootLayout.findViewById(R.id.Lokacje_TopText_Title_TextView);
		valueText = (TextView) this.rootLayout.findViewById(R.id.Lokacje_TopText_Value_TextView);

		titleText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());
		valueText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

		iconText = (TextView) this.rootLayout.findViewById(R.id.Lokacje_LokacjeIkon_Text_TextView);
		iconText.setTypeface(((ActivityCallbacks) getActivity()).getBookTypeface());

		titleText.setText(R.string.lokacje_tutaj_jestes);
		valueText.setText("Lokacje");


		// The inflater from the process instance, not the method argument, creates the row views
		// of both adapters.
		this.inflater = LayoutInflater.from(PogodaProcess.getInstance());


		contextMenu = (RelativeLayout) this.rootLayout.findViewById(R.id.Lokacje_Context_RelativeLayout);
		deleteButton = (Button) this.rootLayout.findViewById(R.id.Lokacje_Context_Delete_Button);
		setAsHomeButton = (Button) this.rootLayout.findViewById(R.id.Lokacje_Context_SetAsHome_Button);


		// Obsługa wyszukiwania miejscowości
		searchButton = (Button) this.rootLayout.findViewById(R.id.button1);
		// This button and the image button share the listener that calls performSearch.
		searchButton.setOnClickListener(clickListener);
		progressBar = (ProgressBar) rootLayout.findViewById(R.id.Lokacje_TopText_ProgressBar);

		searchEdit.setOnEditorActionListener(editorActionListener);
		searchEdit.setOnFocusChangeListener(focusListener);

		return rootLayout;
	}

	@Override
	public void onDestroyView() {
		// Removes the two listeners that onActivityCreated() registers.
		PogodaProcess.dataManager.removeWeatherCallback(locationLoadListener);
		PogodaProcess.dataManager.removeWarningCallback(locationLoadNoopListener);
		super.onDestroyView();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The first load starts before the listeners are registered; onDestroyView removes both
		// listeners again.
		loadLocations();
		PogodaProcess.dataManager.addWeatherCallback(locationLoadListener);
		PogodaProcess.dataManager.addWarningCallback(locationLoadNoopListener);

		// The tracker flag looked up by name becomes the dimension index of the event sent by
		// trackEvent.
		int googleTracker = PogodaProcess.statisticsManager.getFlags("GemiusAudience");
		trackEvent(googleTracker);

		super.onActivityCreated(savedInstanceState);
	}

	private void trackEvent(int ampTracker) {

		// Nothing is sent until there is a current location id; the event carries that id as a
		// string for dimension 1 with the section name "Lokacje".
		if (PogodaProcess.dataManager.getCurrentLocationId() > -1) {
			TrackingEvent event =
					TrackingEvent.dimensionEvent(1, new Integer(
							PogodaProcess.dataManager.getCurrentLocationId()).toString(), "Lokacje");
			event.setDimensionIndex(ampTracker);

			PogodaProcess.statisticsManager.dispatch(event);
		}
	}

	private void trackNotFound(String query) {

		// A null query sends nothing; otherwise the query is the event label with a value of 1.
		if (query != null) {
			TrackingEvent event = TrackingEvent.actionEvent("Lokacje", "Nie znaleziono", query, 1L);
			PogodaProcess.statisticsManager.dispatch(event);
		}
	}

	@Override
	public void onResume() {

		// A second tracker flag is used here, so each resume sends one more dimension event.
		int googleTracker = PogodaProcess.statisticsManager.getFlags("GoogleAnalyticsImpl");
		trackEvent(googleTracker);

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean consumesBackPress() {
		boolean originalContextMenuState = false;
		// Back first closes an open context menu; true is returned only when the menu was visible,
		// so the next back press is not consumed.
		if (contextMenu.getVisibility() == View.VISIBLE) {
			originalContextMenuState = true;
			contextMenu.setVisibility(View.GONE);
		}
		return originalContextMenuState;
	}

	@Override
	public boolean requiresRefresh() {
		// The search key is always consumed. It starts a search unless an add is still pending.
		switch(state) {
		case ACCEPT_NEW:
			performSearch();
			break;
		case BUSY:
			showSearchHint();
			break;
		default:
		}
		return true;
	}

	private DataListener locationLoadListener = new DataListener() {

		@Override
		public void onLoadStarted() {

			// getActivity() is null once the fragment is detached, and then the update is skipped.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(progressBar != null) {
							progressBar.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}

		@Override
		public void onLoadFinished(boolean success) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The search listeners and state are restored inside the progressBar null
						// check, so they come back only when that view exists.
						if(progressBar != null) {
							progressBar.setVisibility(View.INVISIBLE);
							searchButton.setOnClickListener(clickListener);
							searchImageButton.setOnClickListener(clickListener);
							searchEdit.setOnEditorActionListener(editorActionListener);
							state = SearchState.ACCEPT_NEW;
						}

					}
				});
			}
		}

		@Override
		public void onDataLoaded(TypedItem parameter) {

			// Any loaded weather data triggers a reload of the saved list.
			loadLocations();
		}
	};

	/**
	 * Registered for warnings; only onDataLoaded acts, reloading the list.
	 */
	private DataListener locationLoadNoopListener = new DataListener() {

		@Override
		public void onLoadStarted() {

		}

		@Override
		public void onLoadFinished(boolean success) {

		}

		@Override
		public void onDataLoaded(TypedItem parameter) {

			loadLocations();
		}
	};

	public void loadLocations() {

		// A new load starts only when there is no task yet or the last one has finished, compared
		// by status name ignoring case; calls made while a load runs are dropped, not queued.
		if (loadTask == null
				|| BackgroundTask.TaskStatus.FINISHED
				.name().equalsIgnoreCase(loadTask.getStatus().name())) {

			if (getActivity() != null && !getActivity().isFinishing()) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The current adapter is refreshed right away, before the new list arrives
						// from the task.
						if (locationAdapter != null) {
							locationAdapter.notifyDataSetChanged();
						}
					}
				});
			}

			loadTask = new LoadLocationsTask();
			loadTask.executeOn(BackgroundTask.EXECUTOR);
		}
	}


	@Override
	public boolean handleParameter(FragmentActivity context, TypedItem event) {
		// Every parameter is accepted and ignored.
		return true;
	}



	// Wyszukiwarka
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		private long lastSearchTime = 0;
		@Override
		public boolean onEditorAction(TextView view, int actionId,
				KeyEvent event) {

			// Handles key-down events and also the null event that an IME action delivers; both
			// paths share lastSearchTime for the debounce. True is returned in every case, so
			// debounced presses and key-up events are consumed as well.
			if( event != null && event.getAction() == KeyEvent.ACTION_DOWN ) {
				long currentTime = System.currentTimeMillis();

				// Discourage excessive key-press listener calls
				if ((currentTime - lastSearchTime) > DEBOUNCE_MS) {
					lastSearchTime = currentTime;
					return performSearch();
				}
			}
			else if( event == null ) {
				long currentTime = System.currentTimeMillis();

				// Discourage excessive key-press listener calls
				if ((currentTime - lastSearchTime) > DEBOUNCE_MS) {
					lastSearchTime = currentTime;
					return performSearch();
				}
			}

			return true;
		}
	};

	private TextView.OnEditorActionListener busyEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView view, int actionId,
				KeyEvent event) {

			// Only key-down events show the hint; IME actions with a null event are consumed
			// without any feedback.
			if( event != null && event.getAction() == KeyEvent.ACTION_DOWN ) {
				showSearchHint();
			}

			return true;
		}
	};

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			performSearch();
		}
	};

	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// The keyboard is shown whenever the search field gains focus.
			if (hasFocus) {
				((ActivityCallbacks) getActivity()).showKeyboard(null);
			}
		}
	};

	private OnClickListener busyClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showSearchHint();
		}
	};

	private void showSearchHint() {
		// The toast uses the same text as the search progress dialog.
		Toast.makeText(getActivity(), getActivity().getString(R.string.lokacje_szukanie), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in order: empty input does nothing; fewer than 3 trimmed characters shows a hint.
	 * Without PRO, 5 or more saved locations opens the city-limit dialog. Offline shows dialog 2.
	 * For example, " ab " trims to "ab" and only gets the hint, while "abc" starts a search.
	 */
	private boolean performSearch() {
		if(searchEdit != null && getActivity() != null)
			searchEdit.requestFocus();
		// Empty or whitespace-only input returns without any message.
		if(searchEdit.getText() == null || searchEdit.getText().toString().trim().length() <= 0)
			return true;

		if (searchEdit.getText().toString().trim().length() > 2) {
			if(!PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO) && PogodaProcess.dataManager.getLocationCount() >= MAX_FREE_LOCATIONS) {
				((ActivityCallbacks) getActivity()).dispatchDialog(5, null);
				return true;
			}

			if (!AccessUtils.hasAccess()) {
				((ActivityCallbacks) getActivity()).dispatchDialog(2, null);
				return true;
			}

			// The task reads the query from the edit text itself in onPreExecute, so the keyboard
			// is hidden only after the task has been launched.
			new LocationSearchTask().executeOn(BackgroundTask.EXECUTOR);
			if(searchEdit != null && getActivity() != null)
				((ActivityCallbacks)getActivity()).hideKeyboard(searchEdit);
		}

		else {
				AlertDialog d = Dialogs.createDialogBuilder(getActivity()).create();
				d.setTitle("Wyszukiwanie miejscowości");
				d.setCanceledOnTouchOutside(true);
				d.setMessage("Wpisz minimum 3 znaki, aby wyszukać lokację.");
				d.show();
		}
		return true;
	}

	// eof Wyszukiwarka

	private int getDialogTopOffset() {
		// 21 dp is converted to pixels and added to the search field's on-screen y position. For a
		// density of 2.0 that is 42 px, so a field at y 300 gives a top margin of 342.
		int pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics()));

		int[] location = {0, 0};
		searchEdit.getLocationOnScreen(location);
		pixels += location[1];
		return pixels;

	}

}
