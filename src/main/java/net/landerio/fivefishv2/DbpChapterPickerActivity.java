/*
 * Runs one of two list screens, chosen by the "mode" extra. In "Books" mode it lists book names,
 * and tapping one starts this same activity again in chapter mode for that book. In chapter mode
 * it lists chapter titles and returns the tapped position. The books instance then turns that book
 * and chapter pair back into one flat chapter index and returns it to its own caller, so both
 * screens close together. Flat indexes are mapped to book and chapter positions, and back, by
 * summing the per-book chapter counts. An analytics session runs from onStart to onStop.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.global.Utility;

public class DbpChapterPickerActivity extends Activity {
	/**
	 * Tag used by every Log call in this class.
	 */
	private static final String LOG_TAG = DbpChapterPickerActivity.class.getSimpleName();
	private String mFontName;
	private TextView mActivityTitle;
	
	/**
	 * Parallel lists indexed by book position, filled from the intent only in "Books" mode; the
	 * entry at the same index in each list describes the same book.
	 */
	private ArrayList<String> mBookNames;
	private ArrayList<String> mBookIds;
	private ArrayList<Integer> mNumberOfChaptersInBook;
	/**
	 * Each entry is that book's chapter numbers as one comma-separated string, later split by
	 * chapterNumbersFromString.
	 */
	private ArrayList<String> mChapterNumbers;
	/**
	 * These three cache the chapter count, chapter numbers and name of the book at mBookIndex, and
	 * are passed as extras to the chapter screen.
	 */
	private String mNameOfThisBook;
	private int mNumberOfChaptersInThisBook;
	private String mChapterNumbersInThisBook;

	/**
	 * Zero-based position of the selected book in the book list.
	 */
	private int mBookIndex;
	/**
	 * Zero-based position within the selected book, not a chapter number; it is also the row
	 * highlighted on the chapter screen.
	 */
	private int mChapterInThisBookIndex;
	private ArrayAdapter<String> mBookListAdapter;
	private ListView mBookListView;
	
	/**
	 * "Books" selects the book screen; any other value gives the chapter screen.
	 */
	private String mMode;

	// FBA analytics
	private EventLoggingInfo loggingInfo;

	@Override
	protected void onStart() {
		super.onStart();
		final Activity activity = this;
		// The returned info is kept so onStop can pass it back to endSession.
		loggingInfo = FBATrackingHelper.getInstance().startSession(getClass().getSimpleName(), activity);
	};

	@Override
	protected void onStop() {
		super.onStop();
		final Activity activity = this;
		// Closes the session opened in onStart, using the info stored there.
		FBATrackingHelper.getInstance().endSession(getClass().getSimpleName(), activity, loggingInfo);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");

		UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
		
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mMode = intent.getStringExtra("mode");
		
		if (mMode.equals("Books")) {

			// get parameters from calling activity
			mFontName = intent.getStringExtra("fontName");
			mBookNames = intent.getStringArrayListExtra("bookNames");
			mBookIds = intent.getStringArrayListExtra("bookIds");
			mNumberOfChaptersInBook = intent.getIntegerArrayListExtra("chapters");
			mChapterNumbers = intent.getStringArrayListExtra("chapterNumbers");
			// With no books there is nothing to show, so the activity closes without a result and
			// the caller sees RESULT_CANCELED.
			if (mBookIds.size() == 0) {
				finish();
				return;
			}
			// Flat index across all books; the default of 0 is the first chapter of the first
			// book.
			int chapterIndex = intent.getIntExtra("chapterIndex", 0);

			// figure other variables
			mBookIndex = bookIndexFromChapterIndex(chapterIndex);
			mChapterInThisBookIndex = chapterInBookIndexFromChapterIndex(chapterIndex);
			// These lookups need mBookIndex, so they must come after it is computed.
			mNumberOfChaptersInThisBook = mNumberOfChaptersInBook.get(mBookIndex);
			mChapterNumbersInThisBook = mChapterNumbers.get(mBookIndex);
			mNameOfThisBook = mBookNames.get(mBookIndex);
			
			setContentView(R.layout.activity_dbp_book_picker);
			mActivityTitle = (TextView) findViewById(R.id.activity_title);
			mActivityTitle.setText(R.string.pick_a_book);

			// build the book list with class having function getView() that
			// displays the book names in font
			mBookListView = (ListView) findViewById(R.id.book_list_view);
			// Rows show the book names in the typeface for mFontName.
			mBookListAdapter = new BookAndChapterAdapter(this,
					R.layout.list_item_bible_book, R.id.book_name,
					mBookNames, mFontName);
			mBookListView.setAdapter(mBookListAdapter);
			
			// set onclick event to handle events for book picked
			mBookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(LOG_TAG, "click at "+ mBookNames.get(position));
					// Tapping the book that is already selected keeps its chapter position, so
					// that chapter is highlighted on the next screen.
					if (position != mBookIndex) {
						mBookIndex = position;
						// set to 0 when user picks a different book than the one
						// earlier selected.
						mChapterInThisBookIndex = 0;
					}
					
					// set other stuff also as done in onCreate
					mNumberOfChaptersInThisBook = mNumberOfChaptersInBook.get(mBookIndex);
					mChapterNumbersInThisBook = mChapterNumbers.get(mBookIndex);
					mNameOfThisBook = mBookNames.get(mBookIndex);
					
					// launch chapter picker with this book selected
					Intent chapterPickerInt = new Intent(
							DbpChapterPickerActivity.this,
							DbpChapterPickerActivity.class);
					chapterPickerInt.putExtra("mode", "Chapters");
					chapterPickerInt.putExtra(
							"numberOfChaptersInThisBook",
							mNumberOfChaptersInThisBook);
					chapterPickerInt.putExtra("chapterInThisBookIndex",
							mChapterInThisBookIndex);
					chapterPickerInt.putExtra("chapterNumbersInThisBook", mChapterNumbersInThisBook);
					chapterPickerInt.putExtra("nameOfThisBook", mNameOfThisBook);
					if (mFontName != null)
						chapterPickerInt.putExtra("fontName", mFontName);
					// mBookIndex is already set to the tapped book, and onActivityResult depends
					// on that when it combines the returned chapter with it.
					startActivityForResult(chapterPickerInt, 1);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			// highlight the selected book and set cursor to that
			mBookListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mBookListView.setSelection(mBookIndex);
			mBookListView.setItemChecked(mBookIndex, true);
		}
		else {
			// get parameters from calling activity
			mFontName = intent.getStringExtra("fontName");
			mNameOfThisBook = intent.getStringExtra("nameOfThisBook");
			mNumberOfChaptersInThisBook = intent.getIntExtra(
					"numberOfChaptersInThisBook", 0);
			mChapterNumbersInThisBook = intent.getStringExtra("chapterNumbersInThisBook");
			// Defaults to row 0 when the extra is missing.
			mChapterInThisBookIndex = intent.getIntExtra("chapterInThisBookIndex", 0);

			setContentView(R.layout.activity_dbp_book_picker);
			mActivityTitle = (TextView) findViewById(R.id.activity_title);
			mActivityTitle.setText(R.string.pick_a_chapter);

			mBookListView = (ListView) findViewById(R.id.book_list_view);
			// The comma-separated chapter numbers become display titles, one row per number.
			mBookListAdapter = new BookAndChapterAdapter(this,
					R.layout.list_item_bible_book, R.id.book_name,
					chapterNumbersFromString(mChapterNumbersInThisBook, mNameOfThisBook), mFontName);
			mBookListView.setAdapter(mBookListAdapter);
			mBookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(LOG_TAG, "click at chapter "+ (position + 1));

					Intent retData = new Intent();
					// Returns the row position, not the chapter number: with numbers "5,6,7",
					// tapping the "7" row returns 2.
					retData.putExtra("chapterInThisBookIndex", position);
					setResult(Activity.RESULT_OK, retData);
	
					finish();
				}
			});
			mBookListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Scrolls to the chapter passed in and highlights it.
			mBookListView.setSelection(mChapterInThisBookIndex);
			mBookListView.setItemChecked(mChapterInThisBookIndex, true);
		}
		
    	// set Gravity based on display locale setting
    	Utility.setGravityForLocale(mActivityTitle);
	}
	

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		
		super.onPause();
	}
	
	// restore state maintained to recreate when Android wipes out activity from memory to save space
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restores the fields saved in onSaveInstanceState. The book lists are not stored here;
		// onCreate reads them from the intent again.
		if (savedInstanceState != null) {
			mBookIndex = savedInstanceState.getInt("BookIndex", 0);
			mChapterInThisBookIndex = savedInstanceState.getInt("ChapterInThisBookIndex", 0);
			mNumberOfChaptersInThisBook = savedInstanceState.getInt("NumberOfChaptersInThisBook", 0);
			mChapterNumbersInThisBook = savedInstanceState.getString("ChapterNumbersInThisBook");			
			mNameOfThisBook = savedInstanceState.getString("NameOfThisBook");
			mFontName = savedInstanceState.getString("FontName");
		}
	}

	// save state to recreate when Android wipes out activity from memory to save space
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(LOG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		
		// Keys must match those read in onRestoreInstanceState.
		outState.putInt("BookIndex", mBookIndex);
		outState.putInt("ChapterInThisBookIndex", mChapterInThisBookIndex);
		outState.putInt("NumberOfChaptersInThisBook", mNumberOfChaptersInThisBook);
		outState.putString("ChapterNumbersInThisBook", mChapterNumbersInThisBook);
		outState.putString("NameOfThisBook", mNameOfThisBook);
		outState.putString("FontName", mFontName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult");
		// Activity.RESULT_CANCELED happens when user taps back without selecting anything
		if (resultCode == Activity.RESULT_CANCELED)
			return;
		else if (resultCode == Activity.RESULT_OK && data != null) {
			Bundle res = data.getExtras();

			int chapterInThisBookIndex = res
					.getInt("chapterInThisBookIndex");

			// Uses the book chosen before the chapter screen was started, e.g. book 1 plus in-book
			// 10 with counts [50, 40, 27] gives 60.
			int chapterIndex = chapterIndexFromBookAndChapterIndexes(mBookIndex, chapterInThisBookIndex);
			// send data to calling class
			Intent retData = new Intent();
			retData.putExtra("chapterIndex", chapterIndex);

			setResult(Activity.RESULT_OK, retData);

			// Closing here as well returns the flat index to whoever opened the book picker.
			finish();
		}
	}
	
	// back button click handler
	public void onClickBack(View v) {
		// Finishing without setResult gives the caller RESULT_CANCELED.
		finish();
	}
	
    // refresh screen when locale changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, "onConfigurationChanged");

		// redraw the screen in the new language based on the updated configuration.
		UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Cast key handling runs first; the normal dispatch runs only if it does not consume the
		// event.
		return CastEventsReceiver.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	/**
	 * Returns the first book whose running chapter total exceeds chapterIndex: with counts [50,
	 * 40, 27], index 49 gives 0 and index 50 gives 1.
	 */
	private int bookIndexFromChapterIndex(int chapterIndex) {
		int sum = 0;
		for (int i = 0; i < mNumberOfChaptersInBook.size(); i++) {
			int numberOfChaptersInBook = mNumberOfChaptersInBook.get(i);
			sum += numberOfChaptersInBook;
			if (chapterIndex < sum)
				return i;
		}
		
		// Indexes past the last chapter, such as 117 with the counts above, fall back to book 0.
		Log.e(LOG_TAG, "Input out of range in bookIndexFromChapterIndex");
		return 0;
	}
	
	/**
	 * Subtracts the total of the earlier books: with counts [50, 40, 27], index 95 lies in book 2
	 * (90 to 116), so the result is 95 - 90 = 5.
	 */
	private int chapterInBookIndexFromChapterIndex(int chapterIndex) {
		int lastSum = 0;
		for (int i = 0; i < mNumberOfChaptersInBook.size(); i++) {
			int numberOfChaptersInBook = mNumberOfChaptersInBook.get(i);
			int sum = lastSum + numberOfChaptersInBook;
			
			if (chapterIndex < sum)
				return chapterIndex - lastSum;
			
			lastSum = sum;
		}
		
		Log.e(LOG_TAG, "Input out of range in chapterInBookIndexFromChapterIndex");
		return 0;
	}
	
	/**
	 * Adds the chapter counts of all books before bookIndex: book 2 and in-book 5 with counts [50,
	 * 40, 27] give 90 + 5 = 95. A bookIndex past the end falls through to 0.
	 */
	private int chapterIndexFromBookAndChapterIndexes(int bookIndex, int chapterInBookIndex) {
		int sum = 0;
		for (int i = 0; i < mNumberOfChaptersInBook.size(); i++) {
			int numberOfChaptersInBook = mNumberOfChaptersInBook.get(i);
			if (i == bookIndex)
				return sum + chapterInBookIndex;
			else
				sum += numberOfChaptersInBook;
		}

		Log.e(LOG_TAG, "Input out of range in chapterIndexFromBookAndChapterIndexes");
		return 0;
	}

	private ArrayList<String> chapterNumbersFromString(String chapterNumbersString, String nameOfCurrentDbpBook) {
		ArrayList<String> chapterList = new ArrayList<String>();
		
		// An empty string yields an empty list, so no blank entry reaches Integer.parseInt.
		if (chapterNumbersString.length() > 0) {
			String [] chapterNumbers = chapterNumbersString.split(",");
			for (int i = 0; i < chapterNumbers.length; i++)
				chapterList.add(BibleCommon.getChapterTitle(this, nameOfCurrentDbpBook, Integer.parseInt(chapterNumbers[i])));
		}
		return chapterList;
	}	
	
	/**
	 * Shows each string in the typeface for the given font, with gravity set by locale, for both
	 * the book list and the chapter list.
	 */
	private class BookAndChapterAdapter extends ArrayAdapter<String> {
		private int mLayoutResourceId;
		private int mTextViewResourceId;
		
		// use a single typeface for all languages for a given font.
		private Typeface mTypeFace;

		public BookAndChapterAdapter(Context context, int resource, int textViewResourceId,
				ArrayList<String> objects, String fontName) {
			// The list is not handed to super; the items are copied in with add(), one by one.
			super(context, resource, textViewResourceId);
			mLayoutResourceId = resource;
			mTextViewResourceId = textViewResourceId;
			 
			for (String object : objects)
				add(object);

			// based on font name set the typeface
			mTypeFace = Utility.getTypeFaceForFont(fontName);
		}

		// this is used to display the book names in different font than currently 
		// being used to display the UI
		@SuppressLint("InflateParams") //suppress warning since the listView that will hold this isn't determined until runtime.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list passes one in; otherwise inflates a new one.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(mLayoutResourceId, null);
			}

			TextView textView = (TextView) convertView.findViewById(mTextViewResourceId);
			textView.setText(getItem(position));
			// explicitly set text font, otherwise the list is displayed in
			// the current font instead of the font defined in this object
			if (mTypeFace != null)
				textView.setTypeface(mTypeFace);
				
			// set Gravity based on display locale language setting
        	Utility.setGravityForLocale(textView);
			
			return convertView;
		}
	}
}
