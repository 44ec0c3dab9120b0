/*
 * Shows each track's script for one program as swipeable pages, starting at the track index passed
 * in the launching intent. onCreate loads the program named by the intent's ProgramId and then its
 * track list. It attaches a PagerAdapter that builds one read-only page per track and wires the
 * previous and next buttons to move the pager. onPageSelected keeps mTrackIndex, the title and the
 * button states in step with the visible page, and the copy command reads mTrackIndex to put the
 * current track's text on the clipboard.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.landerio.fivefish.R;

public class TrackScriptActivity extends ActivityBase implements ViewPager.OnPageChangeListener {

	private static final String LOG_TAG = TrackScriptActivity.class.getSimpleName();

	private ProgramDataType mProgram;
	private ArrayList<TrackDataType> mTrackList;
	private int mTrackIndex;
	private ViewPager mTrackScriptViewPager;
	private TextView mTitleTextView;
	private ImageView mPrevItemButton;
	private ImageView mNextItemButton;
	private TrackScriptPagerAdapter mPagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");

		setLeftDrawerFeatureEnabled(false);

		super.onCreate(savedInstanceState);
		
		// The screen layout is inflated into the base class's content frame instead of being set
		// with setContentView.
		FrameLayout contentFrameLayout = (FrameLayout)findViewById(R.id.content_frame);
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.activity_track_script, contentFrameLayout);
		
		mTrackScriptViewPager = (ViewPager)findViewById(R.id.trackscript_view_pager);
		mTitleTextView = (TextView)findViewById(R.id.title);
		mPrevItemButton = (ImageView)findViewById(R.id.prev_item_button);
		mNextItemButton = (ImageView)findViewById(R.id.next_item_button);
		
		mProgram = ProgramDataType.loadFromDatabase(this, getIntent().getStringExtra("ProgramId"));
		if (mProgram == null) { finish(); return; }  // doesn't make sense to show this activity if there is no program
		
		// Defaults to the first track when the extra is absent.
		mTrackIndex = getIntent().getIntExtra("TrackIndex", 0);
		
		// Get track list for the program
		mTrackList = TrackUtils.getTrackListForProgram(this, mProgram.getProgramId(), true);
		
		mPagerAdapter = new TrackScriptPagerAdapter(this);
		mTrackScriptViewPager.setAdapter(mPagerAdapter);
		// The activity receives page changes itself, so that onPageSelected can update the title
		// and buttons.
		mTrackScriptViewPager.setOnPageChangeListener(this);

		// Set up previous item button
		mPrevItemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager clamps the index to the valid range, and onPageSelected hides and
				// disables the button at each end.
				mTrackScriptViewPager.setCurrentItem(mTrackScriptViewPager.getCurrentItem() - 1);
			}
		});
		
		// Set up next item button
		mNextItemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackScriptViewPager.setCurrentItem(mTrackScriptViewPager.getCurrentItem() + 1);
			}
		});

		// Select track
		mTrackScriptViewPager.setCurrentItem(mTrackIndex);
		// Called directly so that mTrackIndex, the title and the buttons reflect the starting
		// track whether or not the pager reports the initial selection.
		onPageSelected(mTrackIndex);
	}
	
    @Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();

		// Set program data
		getSupportActionBar().setTitle(mProgram.getProgramName(this));
		getSupportActionBar().setSubtitle(mProgram.getLanguageName());
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(LOG_TAG, "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu);

		onCreateOptionsMenuHelper(menu, R.menu.track_script_options_menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.copy_to_clipboard:
				doCmdCopyScriptText();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	private void doCmdCopyScriptText() {
		// Uses the track on the page last reported by onPageSelected.
		TrackDataType track = mTrackList.get(mTrackIndex);
		
		String trackBibleRef = track.getTrackBibleRef();
		String trackScript = track.getTrackScript();

		if (trackBibleRef == null) {
			trackBibleRef = "";
		}

		if (trackScript == null) {
			trackScript = "";
		}

		String clipboardString = "";  // must initialize to this
		// This is the plain-text form of the display format. The reference and script go on
		// separate lines joined by CRLF, with no italics or escaping, and the result is an empty
		// string when both are empty.
		trackBibleRef = trackBibleRef.trim();
		trackScript = trackScript.trim();
		if (trackBibleRef.length() > 0) {
			clipboardString = clipboardString + trackBibleRef;
		}
		if (trackScript.length() > 0) {
			if (clipboardString.length() > 0) {
				clipboardString = clipboardString + "\r\n";
			}
			clipboardString = clipboardString + trackScript;
		}

		// Put text into the clipboard
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The label only describes the clip; the copied content is clipboardString.
		ClipData clip = ClipData.newPlainText("URL", clipboardString);
		clipboard.setPrimaryClip(clip);

		// Tell user that it has been copied
		Toast.makeText(this, R.string.toast_tracksscript_copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds pages on demand from mTrackList; the context argument is not used.
	 */
	private class TrackScriptPagerAdapter extends PagerAdapter {
		@SuppressWarnings("unused")
		TrackScriptPagerAdapter(Context context) {
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem returned as the page object.
			container.removeView((View)object);
		}

		@Override
		@SuppressLint("InflateParams")
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(R.layout.view_track_script_page, null);

			String scriptText = mTrackList.get(position).getTrackScriptTextForDisplayAsHTML();
			// An empty result means the track has neither a reference nor a script, so a localized
			// HTML message is shown instead.
			if (scriptText.length() == 0) {
				scriptText = getString(R.string.html_tracks_script_not_available);
			}
			
			EditText scriptEditText = (EditText)view.findViewById(R.id.trackscript_edittext);
			// Clearing the key listener and focus makes the EditText non-editable.
			scriptEditText.setKeyListener(null);
			scriptEditText.setFocusable(false);
			// Html.fromHtml turns the italic and break tags into styled text.
			scriptEditText.setText(Html.fromHtml(scriptText));

			// The pager finds pages through isViewFromObject, not through child order, so adding
			// at index 0 is enough.
			container.addView(view, 0);

			return view;
		}

		@Override
		public int getCount() {
			return mTrackList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the inflated view itself, so an identity comparison matches it.
			return view == object;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Also called directly from onCreate. The previous button shows only after the first track
		// and the next button only before the last. E.g. with 3 tracks at position 2, only
		// previous is visible.
		mTrackIndex = position;
		
		// Set title
		mTitleTextView.setText(mTrackList.get(position).getTrackTitle());
		// Selecting the TextView lets a long title scroll as a marquee, if the layout enables one.
		mTitleTextView.setSelected(true);
		
		// Previous item button
		mPrevItemButton.setVisibility(mTrackIndex > 0 ? View.VISIBLE : View.INVISIBLE);
		mPrevItemButton.setEnabled(mTrackIndex > 0);
		
		// Next item button
		mNextItemButton.setVisibility(mTrackIndex + 1 < mTrackList.size() ? View.VISIBLE : View.INVISIBLE);
		mNextItemButton.setEnabled(mTrackIndex + 1 < mTrackList.size());
	}
	
	/**
	 * Scroll events need no handling; only selection changes update the screen.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
	}

}
