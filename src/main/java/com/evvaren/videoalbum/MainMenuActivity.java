/*
 * Main screen of the album app: it lists saved playlists read from the app's files directory, and
 * lets the user create, open, rename, hide or show, and delete them. The static list is filled by
 * reloadEntries and handed to the row adapter. mCurrentEntryList is set by a row tap or by
 * creating an album, and is then read by the row menus, the dialogs and onActivityResult. Hint
 * popups are driven by SharedPreferences flags: onWindowFocusChanged shows them, and a layout
 * listener keeps them placed. The same preferences store the password, the secret-mode switch and
 * the purchase flag that turns off both ad types.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainMenuActivity extends Activity {
	/**
	 * Static, so every instance of this activity shares it and it outlives any one instance.
	 * reloadEntries clears and refills it. createPlaylist and the delete dialog change it in
	 * place, and each change is followed by notifyDataSetChanged on the adapter built over it.
	 */
	private static ArrayList<ConcatenatedVideoEntry> list = new ArrayList<ConcatenatedVideoEntry>();
	private ConcatenatedVideoEntryAdapter mEntryAdapter;
	private ListView mListView;
	private ImageButton mAddButton;
	private ImageButton mMoreButton;
	private ImageButton mHomeButton;
	/**
	 * Playlist the user is acting on: the one just created, or the one whose row edit button was
	 * tapped. The row menu, the rename and delete dialogs and the password result all read it, so
	 * it must not change between opening a menu and handling its result.
	 */
	private ConcatenatedVideoEntry mCurrentEntryList;
	private PopupWindow mCreateAlbumPopup;
	private PopupWindow mSecretShowPopup;
	private PopupWindow mSecretHidePopup;
	// AdMob
	private AdView mAdView;
	private AdMobIntertitial mAdMobIntertitial;
	/**
	 * Only compared and reset here, in onStart; once it reaches 3, an interstitial may be shown
	 * and it goes back to 0.
	 */
	public static int intertitialCounter = 0;
	private static final int REQUEST_CODE_VIDEO_PLAYER = 2;
	private static final int REQUEST_CODE_PASSWORD_ACTIVITY = 3;
	public static final String SHARED_PREFERENCES = "shared_preferences";
	public static final String PASSWORD_KEY = "password";
	private static final String IS_SHOW_SECRET_SHOW_POPUP = "is_show_secret_show_popup";
	private static final String IS_SHOW_SECRET_HIDE_POPUP = "is_show_secret_hide_popup";
	private static final String IS_TUTORIAL_SEEN = "is_tutorial_seen";
	private static final String IS_SHOW_SECRET_VIDEOS = "is_show_secret_videos";
	/**
	 * Chooses what a successful password result toggles: true means the secret flag of
	 * mCurrentEntryList, false means the global show-secret-videos mode.
	 */
	private boolean mIsShowSecretRowsBeingSet = false;
	public static final String IS_PURCHASED = "is_purchased";
	private static final int REQUEST_CODE_BILLING = 20;

	/**
	 * Rebuilds the shared list from disk. Names are sorted ascending, then each match is inserted
	 * at index 0, so the list ends up in descending name order: "1_a" and "2_b" give [2_b, 1_a].
	 * The sort is by string, so "10_x" comes before "2_y" and is therefore listed after it.
	 */
	public static void reloadEntries(Context context) {
		list.clear();
		File savedPlaylistsDirectory = new File(context.getFilesDir().getPath());
		String[] playlists = savedPlaylistsDirectory.list();
		Arrays.sort(playlists);
		String regExp = "(\\d+)_(.*)";
		Pattern pattern = Pattern.compile(regExp);
		for (String playlistString : playlists) {
			File playlistDirectory = new File(savedPlaylistsDirectory
					+ File.separator + playlistString);
			// find() runs on the whole path, not just the entry name, so a digits-underscore run
			// anywhere in the path is enough to match.
			Matcher matcher = pattern.matcher(playlistDirectory.getPath());
			if (playlistDirectory.isDirectory() && matcher.find()) {
				ArrayList<VideoEntry> videoEntries = VideoEntry
						.createEntryListFromDirectory(playlistDirectory
								.getPath());
				String playlistPath = playlistDirectory.getPath()
						+ File.separator + "playlist.xml";
				File playlistFile = new File(playlistPath);
				// A directory without playlist.xml is skipped, even when it matches the pattern
				// and holds videos.
				if (playlistFile.exists()) {
					ConcatenatedVideoEntry playlist = new ConcatenatedVideoEntry(
							playlistPath, videoEntries);
					list.add(0, playlist);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		mAddButton = (ImageButton) findViewById(R.id.main_menu_add_button);
		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GoogleAnalyticsTracker.trackEvent(MainMenuActivity.this,
						"Playlists", "Create", "");
				// The new album is added to the list and saved before the player opens, with isNew
				// set to true.
				mCurrentEntryList = createPlaylist();
				startVideoPlayerActivity(mCurrentEntryList, true);
			}
		});

		reloadEntries(this);
		mEntryAdapter = new ConcatenatedVideoEntryAdapter(list, this,
				new ConcatenatedVideoEntryAdapter.OnRowClickListener() {
					@Override
					public void onRowClicked(int row, View view) {
						// The row index is used directly as an index into list, then the tapped
						// child view's id decides the action; only the edit button does anything
						// here.
						mCurrentEntryList = list.get(row);
						switch (view.getId()) {
						case R.id.main_row_edit_button:
							showPlaylistMenu(view);
							break;
						}
					}
				});
		mEntryAdapter.setIsShowSecretRows(isShowSecretVideos());
		mListView = (ListView) findViewById(R.id.main_menu_list_view);
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While the hide hint is still pending, tapping a row does not open the player, so
				// the user is steered to the row's edit button.
				if (!isShowSecretHidePopup()) {
					startVideoPlayerActivity(list.get(position), false);
				}
			}
		};
		mListView.setOnItemClickListener(itemClickListener);

		mListView.setAdapter(mEntryAdapter);

		mMoreButton = (ImageButton) findViewById(R.id.main_menu_more_button);
		mMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isShowSecretShowPopup()) {
					// the secret show hint is only shown until the button is
					// used for the first time
					setIsShowSecretShowPopup(false);
					// Undoes disableButtons, which onWindowFocusChanged calls while the hide hint
					// is showing.
					enableButtons();
				}
				showSecretMenu(v);
			}
		});
		mHomeButton = (ImageButton) findViewById(R.id.main_menu_home_button);
		mHomeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHomeMenu(v);
			}
		});
		mAdView = (AdView) findViewById(R.id.adView);
		// Without a purchase, the banner is loaded and an interstitial helper is made; otherwise
		// the banner is hidden and mAdMobIntertitial stays null, which onStart checks for.
		if (!isPurchased()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdMobIntertitial = new AdMobIntertitial(this);
		} else {
			mAdView.setVisibility(View.GONE);
		}
		// The popups are placed from their anchors' on-screen coordinates, so each time the list
		// lays out again, every popup still showing is moved to follow its anchor.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mCreateAlbumPopup != null
								&& mCreateAlbumPopup.isShowing()) {
							locateCreateAlbumPopup(mAddButton);
						}
						if (mSecretHidePopup != null
								&& mSecretHidePopup.isShowing()) {
							View firstRow = mListView.getChildAt(0);
							// No child exists while the list is empty or not yet laid out, so
							// there is no edit button to anchor to.
							if (firstRow != null) {
								locateSecretHidePopup(firstRow
										.findViewById(R.id.main_row_edit_button));
							}
						}
						if (mSecretShowPopup != null
								&& mSecretShowPopup.isShowing()) {
							locateSecretShowPopup(mMoreButton);
						}
					}
				});

		// The flag is written before the tutorial starts, so the tutorial appears automatically
		// only on the first creation of this screen.
		if (!isTutorialSeen()) {
			setIsTutorialSeen(true);
			startTutorialActivity();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsTracker.trackScreen(this, getPackageName() + "."
				+ "Playlists");
		// AdMobIntertitial
		if (intertitialCounter >= 3) {
			if (!isPurchased() && mAdMobIntertitial != null) {
				mAdMobIntertitial.show();
			}
			intertitialCounter = 0;
		}
	}

	@Override
	protected void onPause() {
		// The create-album popup is also set to null, so the next showCreateAlbumPopup builds a
		// fresh one.
		if (mCreateAlbumPopup != null) {
			mCreateAlbumPopup.dismiss();
			mCreateAlbumPopup = null;
		}
		// The hide and show hints are only dismissed; onWindowFocusChanged shows them again.
		dismissPopup(mSecretHidePopup);
		dismissPopup(mSecretShowPopup);
		super.onPause();
	}

	/*
	 * onWindowFocusChanged : shows or dismisses the hint popups depending on
	 * whether there are playlists and which hints are still pending
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both gaining and losing focus, since hasFocus is not read. With no playlists,
		// only the create-album hint applies; a pending hide hint is dropped and the buttons are
		// re-enabled, because there is no row to point at.
		if (list.size() == 0) {
			showCreateAlbumPopup(mAddButton);
			if (isShowSecretHidePopup()) {
				dismissPopup(mSecretHidePopup);
				enableButtons();
				// The highlight stays only if the secret-show hint is still pending.
				if (!isShowSecretShowPopup()) {
					hideHighlightingView();
				}
			}
		} else {
			dismissPopup(mCreateAlbumPopup);
			if (isShowSecretHidePopup()) {
				// The hide hint points at the first visible row's edit button, and the other
				// buttons are disabled while it is up, so that button is the way forward.
				View firstRow = mListView.getChildAt(0);
				if (firstRow != null) {
					showSecretHidePopup(firstRow
							.findViewById(R.id.main_row_edit_button));
					disableButtons();
				}
			} else {
				dismissPopup(mSecretHidePopup);
			}
			if (isShowSecretShowPopup()) {
				showSecretShowPopup(mMoreButton);
			} else {
				dismissPopup(mSecretShowPopup);
				// The highlight is removed only when neither hint is pending.
				if (!isShowSecretHidePopup()) {
					hideHighlightingView();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_VIDEO_PLAYER) {
			// Any return from the player, whatever its result code, rereads the albums from disk,
			// since the player may have added, changed or saved one.
			reloadEntries(this);
			mEntryAdapter.notifyDataSetChanged();
		} else if (requestCode == REQUEST_CODE_PASSWORD_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				// mCurrentEntryList must still be the playlist chosen in the row menu.
				if (mIsShowSecretRowsBeingSet) {
					mCurrentEntryList
							.setIsSecret(!mCurrentEntryList.getIsSecret());
					mCurrentEntryList.save(this);
				} else {
					setIsShowSecretVideos(!isShowSecretVideos());
				}
				// The adapter is refreshed for either toggle, because a changed secret flag or
				// mode changes which rows appear.
				mEntryAdapter.notifyDataSetChanged();
			}
			// Cleared on any result, so a later password result toggles secret mode again.
			mIsShowSecretRowsBeingSet = false;
		} else if (requestCode == REQUEST_CODE_BILLING) {
			// The result code is not checked; the stored purchase flag decides whether ads are
			// removed.
			if (isPurchased()) {
				removeAds();
			}
		}
	}

	private ConcatenatedVideoEntry createPlaylist() {
		ConcatenatedVideoEntry concatenatedVideoEntry;
		concatenatedVideoEntry = new ConcatenatedVideoEntry();
		concatenatedVideoEntry.setTitle(getResources().getString(
				R.string.main_menu_row_new_album));
		// Inserted at index 0 to match the newest-first order that reloadEntries builds.
		list.add(0, concatenatedVideoEntry);
		concatenatedVideoEntry.save(this);
		return concatenatedVideoEntry;
	}

	private boolean isShowSecretHidePopup() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		// Defaults to true, so the hide hint is pending until the first hide or show action in
		// showPlaylistMenu clears it.
		return sharedPreferences.getBoolean(IS_SHOW_SECRET_HIDE_POPUP, true);
	}

	private void setIsShowSecretHidePopup(boolean isShow) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(IS_SHOW_SECRET_HIDE_POPUP, isShow)
				.apply();
	}

	private boolean isShowSecretShowPopup() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		// Defaults to false; showPlaylistMenu turns it on only when the hide hint is used, and the
		// more button turns it off again.
		return sharedPreferences.getBoolean(IS_SHOW_SECRET_SHOW_POPUP, false);
	}

	private void setIsShowSecretShowPopup(boolean isShow) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(IS_SHOW_SECRET_SHOW_POPUP, isShow)
				.apply();
	}

	/*
	 * locateCreateAlbumPopup : locates the createAlbumPopupWindow at the right
	 * place
	 */
	private void locateCreateAlbumPopup(View view) {
		// The popup's left edge is the anchor's screen x minus this offset, and its top is the
		// anchor's bottom. For example, an anchor at (600, 100) with height 48 and offset 200 puts
		// it at (400, 148); the -1 values keep the current size.
		int offsetX = getResources().getDimensionPixelSize(
				R.dimen.main_view_activity_create_album_popup_offset_x);
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		mCreateAlbumPopup.update(loc[0] - offsetX,
				view.getHeight() + loc[1], -1, -1);
	}

	/*
	 * showCreateAlbumPopup : creates the PopupWindow with no background on
	 * first use, shows it and puts it into the right position
	 */
	private void showCreateAlbumPopup(View view) {
		if (mCreateAlbumPopup == null) {
			createCreateAlbumPopup();
		}
		// The popup is first shown at 0,0, then moved by locateCreateAlbumPopup, because its place
		// depends on the anchor's screen location.
		mCreateAlbumPopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
		locateCreateAlbumPopup(view);
	}

	private void showHighlightingView(float x, float y) {
		// The highlight layer is a view in the activity layout; its point is set before it is made
		// visible.
		HighlightingView v = (HighlightingView) findViewById(R.id.main_menu_highlight_layout);
		v.setHighlightingPoint(x, y);
		v.setVisibility(View.VISIBLE);
	}

	private void hideHighlightingView() {
		HighlightingView v = (HighlightingView) findViewById(R.id.main_menu_highlight_layout);
		v.setVisibility(View.GONE);
	}

	/*
	 * locateSecretHidePopup : locates the secret hide PopupWindow at the right
	 * place
	 */

	private void locateSecretHidePopup(View view) {
		// The highlight x is the button's x within its row plus an offset, while y is a fixed
		// offset alone. This fits a button in the first row, which is the one passed here.
		int offsetX = getResources().getDimensionPixelSize(
				R.dimen.main_view_activity_secret_hide_popup_offset_x);

		showHighlightingView(
				view.getX()
						+ getResources()
								.getDimensionPixelSize(
										R.dimen.main_view_activity_hightlighting_view_row_menu_button_offset_x),
				getResources()
						.getDimensionPixelSize(
								R.dimen.main_view_activity_hightlighting_view_row_menu_button_offset_y));

		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		// Placed like the create-album popup: the anchor's screen x minus its own offset, at the
		// anchor's bottom edge, size unchanged.
		mSecretHidePopup.update(loc[0] - offsetX, view.getHeight() + loc[1], -1,
				-1);
	}

	private void showSecretHidePopup(View view) {
		// Created lazily and reused; unlike the create-album popup it is only dismissed in onPause.
		if (mSecretHidePopup == null) {
			createSecretHidePopup();
		}
		mSecretHidePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
		locateSecretHidePopup(view);
	}

	/*
	 * locateSecretShowPopup : locates the secret show PopupWindow at the right
	 * place
	 */
	private void locateSecretShowPopup(View view) {
		int offsetX = getResources().getDimensionPixelSize(
				R.dimen.main_view_activity_secret_show_popup_offset_x);

		// Unlike the hide hint, both highlight coordinates here are the button's own x and y plus
		// offsets.
		showHighlightingView(
				view.getX()
						+ getResources()
								.getDimensionPixelSize(
										R.dimen.main_view_activity_hightlighting_view_secret_menu_button_offset_x),
				view.getY()
						+ getResources()
								.getDimensionPixelSize(
										R.dimen.main_view_activity_hightlighting_view_secret_menu_button_offset_y));

		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		mSecretShowPopup.update(loc[0] - offsetX, view.getHeight() + loc[1], -1,
				-1);
	}

	private void showSecretShowPopup(View view) {
		if (mSecretShowPopup == null) {
			createSecretShowPopup();
		}
		mSecretShowPopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
		// Positioning and highlighting happen in locateSecretShowPopup, which the layout listener
		// also calls to keep the hint in place.
		locateSecretShowPopup(view);
	}

	private void createSecretHidePopup() {
		// With a non-null root, inflate attaches the layout to that container and returns the
		// container itself, so popupLayout is the view found by this id.
		RelativeLayout popupWindowLayout = (RelativeLayout) findViewById(R.id.main_menu_secret_hide_popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupLayout = layoutInflater.inflate(
				R.layout.main_menu_secret_hide_popup_layout, popupWindowLayout);
		popupLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mSecretHidePopup = new PopupWindow(this);
		mSecretHidePopup.setContentView(popupLayout);
		// A null background means the popup draws only its inflated layout.
		mSecretHidePopup.setBackgroundDrawable(null);
		mSecretHidePopup
				.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSecretHidePopup
				.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Clipping keeps this hint inside the screen bounds.
		mSecretHidePopup.setClippingEnabled(true);
	}

	private void createSecretShowPopup() {
		RelativeLayout popupWindowLayout = (RelativeLayout) findViewById(R.id.main_menu_secret_show_popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupLayout = layoutInflater.inflate(
				R.layout.main_menu_secret_show_popup_layout, popupWindowLayout);
		popupLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mSecretShowPopup = new PopupWindow(this);
		mSecretShowPopup.setContentView(popupLayout);
		mSecretShowPopup.setBackgroundDrawable(null);
		mSecretShowPopup
				.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSecretShowPopup
				.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSecretShowPopup.setClippingEnabled(true);
	}

	private void createCreateAlbumPopup() {
		RelativeLayout popupWindowLayout = (RelativeLayout) findViewById(R.id.main_menu_create_album_popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupLayout = layoutInflater.inflate(
				R.layout.main_menu_create_album_popup_layout, popupWindowLayout);
		popupLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mCreateAlbumPopup = new PopupWindow(this);
		mCreateAlbumPopup.setContentView(popupLayout);
		mCreateAlbumPopup.setBackgroundDrawable(null);
		mCreateAlbumPopup
				.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
		mCreateAlbumPopup
				.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Clipping is off for this hint only, so it may be placed partly beyond the screen edge
		// when the offset pushes it there.
		mCreateAlbumPopup.setClippingEnabled(false);
	}

	/**
	 * Null-safe because the hint popups are created lazily and may not exist yet.
	 */
	private void dismissPopup(PopupWindow popup) {
		if (popup != null) {
			popup.dismiss();
		}
	}

	/*
	 * disableButtons : disables buttons 
	 */
	private void disableButtons() {
		// The ad banner is included, so taps on it are blocked while the hide hint is up.
		View[] buttons = new View[] { mHomeButton, mAddButton, mMoreButton,
				mAdView };
		for (View v : buttons) {
			v.setClickable(false);
		}
	}

	/*
	 * enableButtons : enables buttons 
	 */
	private void enableButtons() {
		View[] buttons = new View[] { mHomeButton, mAddButton, mMoreButton,
				mAdView };
		for (View v : buttons) {
			v.setClickable(true);
		}
	}

	private boolean isPurchased() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean(IS_PURCHASED, false);
	}

	/**
	 * Dropping the interstitial helper makes the null check in onStart skip the interstitial.
	 */
	private void removeAds() {
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
		mAdMobIntertitial = null;
	}

	private boolean isTutorialSeen() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean(IS_TUTORIAL_SEEN, false);
	}

	private void setIsTutorialSeen(boolean isTutorialSeen) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		sharedPreferences
				.edit()
				.putBoolean(MainMenuActivity.IS_TUTORIAL_SEEN,
						isTutorialSeen).apply();
	}

	private boolean isPasswordSet() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		// A missing key reads as the default, so the password counts as unset until a non-empty
		// value is stored.
		return (!sharedPreferences.getString(PASSWORD_KEY, "").equals(""));
	}

	private boolean isShowSecretVideos() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		return sharedPreferences.getBoolean(IS_SHOW_SECRET_VIDEOS, false);
	}

	private void setIsShowSecretVideos(boolean isShowSecretVideos) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES, MODE_PRIVATE);
		sharedPreferences.edit()
				.putBoolean(IS_SHOW_SECRET_VIDEOS, isShowSecretVideos)
				.apply();
		mEntryAdapter.setIsShowSecretRows(isShowSecretVideos);
		mEntryAdapter.notifyDataSetChanged();
	}

	private void showHomeMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo), view);
		popupMenu.getMenu().add(
				getResources().getString(
						R.string.main_menu_activity_tutorial));
		popupMenu.getMenu().add(
				getResources().getString(
						R.string.main_menu_activity_set_passcode));
		popupMenu.getMenu().add(
				getResources().getString(
						R.string.main_menu_activity_information));
		popupMenu.getMenu().add(
				getResources().getString(
						R.string.main_menu_activity_remove_ads));
		// Index 1 is the set-passcode item, in the order the items were added above; it is enabled
		// only once a password exists.
		popupMenu.getMenu().getItem(1).setEnabled(isPasswordSet());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String title = item.getTitle().toString();

				// Items are told apart by comparing titles with the string resources, so this
				// works only while the four titles stay distinct.
				if (title.equals(getResources().getString(
						R.string.main_menu_activity_tutorial))) {
					startTutorialActivity();
				} else if (title.equals(getResources().getString(
						R.string.main_menu_activity_set_passcode))) {
					// Change-passcode mode starts the password screen without a result, so nothing
					// happens here when it returns.
					startPasswordActivity(false, true);
				} else if (title.equals(getResources().getString(
						R.string.main_menu_activity_information))) {
					startInformationActivity();
				} else if (title.equals(getResources().getString(
						R.string.main_menu_activity_remove_ads))) {
					GoogleAnalyticsTracker.trackEvent(
							MainMenuActivity.this, "Purchases",
							"Request", "");
					startBillingActivity();
				}
				return true;
			}
		});
		popupMenu.show();
	}

	private void showSecretMenu(View view) {
		// A new popup is built on every tap of the more button, and it is not kept in a field.
		RelativeLayout popupWindowLayout = (RelativeLayout) findViewById(R.id.main_menu_secret_row_popup);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupLayout = layoutInflater.inflate(
				R.layout.main_menu_secret_menu_layout, popupWindowLayout);
		popupLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		final PopupWindow secretPopupWindow = new PopupWindow(this);
		secretPopupWindow.setContentView(popupLayout);
		secretPopupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
		secretPopupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		secretPopupWindow.setClippingEnabled(true);
		// A focusable popup takes key and touch focus, so it can be dismissed with back or by
		// tapping outside it.
		secretPopupWindow.setFocusable(true);
		SwitchCompat secretButton = (SwitchCompat) popupLayout
				.findViewById(R.id.main_menu_secret_button);
		secretButton.setChecked(isShowSecretVideos());
		secretButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning secret mode off needs no password. Turning it on goes through
						// the password screen, and only a RESULT_OK there flips the stored mode,
						// with mIsShowSecretRowsBeingSet left false.
						if (isShowSecretVideos()) {
							GoogleAnalyticsTracker.trackEvent(
									MainMenuActivity.this, "Playlists",
									"SecretModeOff", "");
							setIsShowSecretVideos(!isShowSecretVideos());
						} else {
							GoogleAnalyticsTracker.trackEvent(
									MainMenuActivity.this, "Playlists",
									"SecretModeOn", "");
							startPasswordActivity(true, false);
						}
						secretPopupWindow.dismiss();
					}
				});
		// With no albums the switch is disabled, so secret mode can't be changed.
		secretButton.setEnabled(list.size() > 0);

		secretPopupWindow.showAsDropDown(view);
	}

	/*
	 * view is the pushed button to get this menu
	 */
	private void showPlaylistMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo), view);
		popupMenu.getMenu().add(
				getResources().getString(R.string.main_menu_row_change_title));
		// The second item offers the opposite of the album's current secret state.
		if (mCurrentEntryList.getIsSecret()) {
			popupMenu.getMenu().add(
					getResources().getString(
							R.string.main_menu_row_show_album));
		} else {
			popupMenu.getMenu().add(
					getResources().getString(
							R.string.main_menu_row_hide_album));
		}
		popupMenu.getMenu().add(
				getResources().getString(R.string.main_menu_row_delete_album));
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						String title = item.getTitle().toString();
						if (title.equals(getResources().getString(
								R.string.main_menu_row_change_title))) {
							showRenameMenu();
						} else if (title
								.equals(getResources()
										.getString(
												R.string.main_menu_row_hide_album))
								|| title.equals(getResources().getString(
										R.string.main_menu_row_show_album))) {
							if (title
									.equals(getResources()
											.getString(
													R.string.main_menu_row_hide_album))) {
								GoogleAnalyticsTracker.trackEvent(
										MainMenuActivity.this, "Playlists",
										"MakeHidden", mCurrentEntryList
												.getTitle());
							} else {
								GoogleAnalyticsTracker.trackEvent(
										MainMenuActivity.this, "Playlists",
										"MakeVisible", mCurrentEntryList
												.getTitle());
							}
							// The first hide or show action uses up the hide hint and makes the
							// show hint pending. Only the more button is made clickable again; the
							// others wait for enableButtons when that button is pressed.
							if (isShowSecretHidePopup()) {
								setIsShowSecretHidePopup(false);
								setIsShowSecretShowPopup(true);
								mMoreButton.setClickable(true);
							}
							// A password is needed only when secret albums are hidden and no show
							// hint is pending. On the very first hide, the show hint has just been
							// turned on, so the album is toggled directly without a password.
							if (!isShowSecretVideos()
									&& !isShowSecretShowPopup()) {
								// The toggle is deferred to onActivityResult, which applies it to
								// mCurrentEntryList after a RESULT_OK.
								mIsShowSecretRowsBeingSet = true;
								startPasswordActivity(true, false);
							} else {
								mCurrentEntryList
										.setIsSecret(!mCurrentEntryList.getIsSecret());
								mCurrentEntryList.save(MainMenuActivity.this);
								mEntryAdapter.notifyDataSetChanged();
							}
						} else if (title
								.equals(getResources()
										.getString(
												R.string.main_menu_row_delete_album))) {
							showDeleteMenu();
						}
						return true;
					}
				});
		popupMenu.show();
	}

	private void showDeleteMenu() {
		new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo))
				.setPositiveButton(
						getResources().getString(R.string.main_menu_row_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences sharedPreferences = getSharedPreferences(
										SHARED_PREFERENCES, MODE_PRIVATE);
								// The saved playback position is keyed by the album's directory
								// path, so it is removed before the album is deleted.
								sharedPreferences
										.edit()
										.remove("video_player_video_position"
												+ mCurrentEntryList
														.getDirPath())
										.apply();
								GoogleAnalyticsTracker.trackEvent(
										MainMenuActivity.this, "Playlists",
										"Delete", mCurrentEntryList
												.getTitle());
								mCurrentEntryList.delete();
								// The album is taken out of the shared list found by indexOf, and
								// the adapter is then refreshed.
								list.remove(list
										.indexOf(mCurrentEntryList));
								mEntryAdapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.main_menu_row_cancel),
						null)
				.setMessage(
						getResources().getString(
								R.string.main_menu_row_delete_album_confirmation))
				.show();
	}

	private void showRenameMenu() {
		final EditText editText = new EditText(new ContextThemeWrapper(
				this, android.R.style.Theme_Holo));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		editText.setLayoutParams(lp);
		editText.setText(mCurrentEntryList.getTitle());
		// The cursor is put at the end of the current title.
		editText.setSelection(editText.getText().length());
		final String oldTitle = mCurrentEntryList.getTitle();
		new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo))
				.setPositiveButton(
						getResources().getString(R.string.main_menu_row_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The old directory path is read before changeTitle, which may
								// change it, because it is the key of the saved playback position.
								String oldKey = mCurrentEntryList.getDirPath();
								// The adapter refresh, the position move and the tracking event
								// run only when changeTitle returns true.
								if (mCurrentEntryList.changeTitle(
										editText.getText().toString(),
										getApplicationContext())) {
									mEntryAdapter.notifyDataSetChanged();
									SharedPreferences sharedPreferences = getSharedPreferences(
											SHARED_PREFERENCES, MODE_PRIVATE);
									int videoPosition = sharedPreferences
											.getInt("video_player_video_position"
													+ oldKey, 0);
									// The position is copied to the new path's key and the old key
									// is removed. It defaults to 0 when nothing was saved.
									sharedPreferences
											.edit()
											.putInt("video_player_video_position"
													+ mCurrentEntryList
															.getDirPath(),
													videoPosition).apply();
									sharedPreferences
											.edit()
											.remove("video_player_video_position"
													+ oldKey).apply();
									GoogleAnalyticsTracker.trackEvent(
											MainMenuActivity.this,
											"Playlists",
											"Rename",
											"old "
													+ oldTitle
													+ ":new "
													+ mCurrentEntryList
															.getTitle());
								}
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.main_menu_row_cancel),
						null).setView(editText).show();
	}

	private void startVideoPlayerActivity(ConcatenatedVideoEntry videoEntry,
			boolean isNew) {
		Intent intent = new Intent(getApplication(),
				VideoPlayerActivity.class);
		// Receives either a new album or one from list. Whatever the player returns,
		// onActivityResult reloads the list from disk.
		intent.putExtra("video", videoEntry);
		intent.putExtra("new", isNew);
		startActivityForResult(intent, REQUEST_CODE_VIDEO_PLAYER);
	}

	private void startPasswordActivity(boolean isSetShowSecretVideos, boolean isChangePasscodeMode) {
		Intent intent = new Intent(getApplication(),
				PasswordActivity.class);
		intent.putExtra("secret", isSetShowSecretVideos);
		intent.putExtra("change_password", isChangePasscodeMode);
		// Only the secret-mode flows wait for a result, and that result is handled under
		// REQUEST_CODE_PASSWORD_ACTIVITY.
		if (isSetShowSecretVideos) {
			startActivityForResult(intent, REQUEST_CODE_PASSWORD_ACTIVITY);
		} else {
			startActivity(intent);
		}
	}

	private void startTutorialActivity() {
		Intent intent = new Intent(getApplication(), TutorialActivity.class);
		startActivity(intent);
	}

	private void startInformationActivity() {
		Intent intent = new Intent(getApplication(), InformationActivity.class);
		startActivity(intent);
	}

	private void startBillingActivity() {
		Intent intent = new Intent(getApplication(), BillingActivity.class);
		// Started for a result so that, on return, onActivityResult can check the purchase flag
		// and hide the ads.
		startActivityForResult(intent, REQUEST_CODE_BILLING);
	}
}
