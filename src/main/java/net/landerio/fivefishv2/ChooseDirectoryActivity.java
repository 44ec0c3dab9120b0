/*
 * Lets the user walk the device's directory tree and hand one folder back to the caller. The start
 * folder comes from the launching intent's "searchPath" extra, or from saved state after
 * recreation; if neither has one, it is external storage when mounted, else "/". mSearchPath is
 * the single piece of shared state. Each click changes it and calls showFilesInSearchPath again,
 * which rebuilds the list. The button returns it as the "path" extra with RESULT_OK, except at
 * "/", which shows a toast.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Comparator;

import net.landerio.fivefish.R;

public class ChooseDirectoryActivity extends ActivityBase {
	
	private ArrayAdapter<String> mListAdapter;
	private String mSearchPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLeftDrawerFeatureEnabled(false);
		super.onCreate(savedInstanceState);
		
		FrameLayout contentFrame = (FrameLayout)findViewById(R.id.content_frame);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_choose_directory, contentFrame);
		
		// The launching intent must carry extras, because "activityTitle" is read from them on
		// every creation. The intent's "searchPath" is used only on a fresh start.
		Bundle extras = this.getIntent().getExtras();
		setTitle(extras.getString("activityTitle"));
        
        // Saved state wins over the intent, so the folder the user navigated to survives rotation
        // instead of resetting to the start path.
        if (savedInstanceState == null) {
			mSearchPath = extras.getString("searchPath");
		} else {
			mSearchPath = savedInstanceState.getString("searchPath");
		}
		
		if (mSearchPath == null) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				mSearchPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				mSearchPath = "/";
			}
		}
		
		showFilesInSearchPath();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("searchPath", mSearchPath);
	}	

	private void setChosenDirLabelTitle() {
		((TextView)findViewById(R.id.ChooseDirectoryTextViewChosenDir)).setText(mSearchPath);
	}
	
	private void showFilesInSearchPath() {
		setChosenDirLabelTitle();
		ListView dirList = (ListView)findViewById(R.id.ChooseDirectoryListViewDir);
		// A fresh adapter is built on every listing. The click listener reads the mListAdapter
		// field, so it always resolves positions against the current list.
		mListAdapter = new DirectoryEntryAdapter(this, R.layout.list_item_choose_directory,
				R.id.ListItemChooseDirectoryName);
		// listFiles returns null when the path is not a readable directory; the list then holds
		// only "..".
		File[] dirToSearchInside = new File(mSearchPath).listFiles();
		// ".." is always present so the user can go up even from an empty or unreadable folder.
		mListAdapter.add("..");
		if (dirToSearchInside != null) {
			for (File file : dirToSearchInside) {
				if (file.isDirectory()) {
					String fileName = file.getName();
					// Names starting with "." are hidden, which also keeps a real ".." out of the
					// list.
					if (!fileName.startsWith(".")) {
						mListAdapter.add(fileName);
					}
				}
			}
		}
		// Sorting ignores case, so "..", "Music", "alarms" becomes "..", "alarms", "Music". ".."
		// sorts ahead of any name starting with a letter or digit because '.' precedes them.
		mListAdapter.sort(new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
		});
		dirList.setAdapter(mListAdapter);
		dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = mListAdapter.getItem(position);
				File file = new File(mSearchPath);
				File newPath;
				// At "/" getParentFile returns null, so the click does nothing; e.g.
				// "/storage/emulated/0" goes to "/storage/emulated".
				if (item.equals("..")) {
					newPath = file.getParentFile();
				} else {
					newPath = new File(mSearchPath, item);
				}
				if (newPath != null) {
					mSearchPath = newPath.getAbsolutePath();
					showFilesInSearchPath();
				}
			}
		});
		final Button buttonChooseDir = (Button)findViewById(R.id.ChooseDirectoryButtonUseDir);
		buttonChooseDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing the filesystem root is refused, and the activity stays open.
				if (!mSearchPath.equalsIgnoreCase("/")) {
					Intent intent = new Intent();
					intent.putExtra("path", mSearchPath);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.text_no_permission_to_write_over_entire_contents_of_entire_device_message,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Draws the ".." row as a go-to-parent icon and every other row as its name text.
	 */
	private class DirectoryEntryAdapter extends ArrayAdapter<String> {

		public DirectoryEntryAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View v, ViewGroup parent) {
				
			// Rows are recycled. A reused view may have shown the other kind of row, which is why
			// both visibilities are set on every call below.
			if (v == null) {
		        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.list_item_choose_directory, null);
			}
		        
			TextView dirName = (TextView)v.findViewById(R.id.ListItemChooseDirectoryName);
			ImageView goToParent = (ImageView)v.findViewById(R.id.ListItemChooseDirectoryGoToParent);
			
			String item = getItem(position);
			dirName.setText(item);
			
			boolean isParentItem = item.equals("..");
	
			if (isParentItem) {
				goToParent.setImageResource(R.drawable.ic_action_collapse);
			}
			dirName.setVisibility(isParentItem ? View.GONE : View.VISIBLE);
			goToParent.setVisibility(isParentItem ? View.VISIBLE : View.GONE);
			
			return v;
		}
	}
}
