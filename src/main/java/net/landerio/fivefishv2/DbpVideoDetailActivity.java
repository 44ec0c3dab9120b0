package net.landerio.fivefishv2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;
import net.landerio.fivefish.global.Utility;

public class DbpVideoDetailActivity extends ActivityBase
{
    private static final String LOG_TAG = "DbpVideoDetailActivity";

    private String mLanguageName = "...";
    private String mTitle = "...";
    private String mLanguageCode;
    private String mVersionCode;
    private String mProgramId;
    private String mDbpBibleId;
    private String mGrnLanguageId;
    private boolean mIsRunning;

    private ArrayList<BibleCommon.BibleVideoBook> mVideoBooks;
    private ArrayList<String> mVideoPassages;
    private HashMap<String, DbpV4API.DbpVideoPassage> mVideoPaths;
    private String mCopyrightKey;

    private ExpandableListView mExpandableListView;
    private ExpandableListAdapter mExpandableListAdapter;

    private int mSelectedGroup = -1;   // group of the highlighted passage
    private int mSelectedChild = -1;   // highlighted passage within that group
    private int mLastExpandedGroup = -1;
    private boolean mAllGroupsCollapsed = false;
    private boolean mDataIsLoaded;

    private LoadDataTask mLoadDataTask;

    /**
     * Matches on a trailing "V" only. A null programId throws NullPointerException.
     */
    public static boolean isDbpVideoProgramId(String programId) {
        return programId.endsWith("V");
    }    // end of isDbpVideoProgramId()

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreate");
        // disable the navigation drawer
        setLeftDrawerFeatureEnabled(false);
        super.onCreate(savedInstanceState);

        FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater inflater =
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_dbp_video_detail, frame);

        // prepare the Toolbar
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setSubtitle(mLanguageName);

        mExpandableListView = (ExpandableListView) findViewById(R.id.expandable_list_view);

        // display the not supported message and 'finish()' prior to API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, getString(R.string.notSupportedBeforeApi23), Toast.LENGTH_LONG).show();
            finish();
        }

        processExtraData();
    }    // end of onCreate()

    private void processExtraData()
    {
        mLanguageCode  = getIntent().getStringExtra("DbpLanguageId");
        mVersionCode = getIntent().getStringExtra("DbpVersionId");
        // Both extras are needed to build the ids. Otherwise mProgramId and mDbpBibleId stay null.
        if (mLanguageCode != null && mVersionCode != null) {
            mProgramId = DbpCommon.makeProgramId(mLanguageCode, mVersionCode, false, true);
            mDbpBibleId = DbpCommon.makeDbpBibleId(mLanguageCode, mVersionCode, false, true);
        }  // end if
        mGrnLanguageId  = getIntent().getStringExtra("GrnLanguageId");

        Log.d(LOG_TAG, "DbpLanguageId: " + mLanguageCode);
        Log.d(LOG_TAG, "DbpVersionId : " + mVersionCode);
        Log.d(LOG_TAG, "GRNLanguage: " + (mGrnLanguageId == null ? "null" : mGrnLanguageId));
    }    // end of processExtraData()

    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        mIsRunning = false;
    }    // end of onPause()

    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // onPostExecute applies loaded data only while this is true.
        mIsRunning = true;
        // The data is reloaded on every resume, and displayData rebuilds the list each time.
        startLoadDataTask();
    }    // end of onResume()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // restore the expanded/collapsed state of the expandable list
        mAllGroupsCollapsed = savedInstanceState.getBoolean("AllGroupsCollapsed", false);
        mLastExpandedGroup  = savedInstanceState.getInt("LastExpandedGroup", -1);
    }    // end of onRestoreInstanceState()

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);

        // save the expanded/collapsed state of the expandable list
        mAllGroupsCollapsed = true;
        if (mExpandableListAdapter != null && mExpandableListView != null) {
            int numGroups = mExpandableListAdapter.getGroupCount();
            for (int i = 0; i < numGroups; ++i) {
                if (mExpandableListView.isGroupExpanded(i)) {
                    mAllGroupsCollapsed = false;
                }    // end if
            }    // end for
        }    // end if
        savedInstanceState.putBoolean("AllGroupsCollapsed", mAllGroupsCollapsed);
        savedInstanceState.putInt("LastExpandedGroup", mLastExpandedGroup);
    }    // end of onSaveInstanceState()

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        onCreateOptionsMenuHelper(menu, R.menu.dbp_video_detail_options_menu);
        return true;
    }    // end of onCreateOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }    // end of onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_information:
                doShowInformation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }    // end switch
    }    // end of onOptionsItemSelected()

    private void doShowInformation() {
        Intent intent = new Intent(this, DbpInfoActivity.class);
        intent.putExtra("DbpLanguageId", mLanguageCode);
        intent.putExtra("DbpVersionId", mVersionCode);
        intent.putExtra("DbpIsDrama", false);
        intent.putExtra("DbpIsVideo", true);
        intent.putExtra("GrnLanguageId", mGrnLanguageId);
        startActivity(intent);
    }    // end of doShowInformation()

    private void displayData()
    {
        Log.d(LOG_TAG, "displayData");

        // (re)create the adapter and set it in the expandable list view
        mExpandableListAdapter = new MyExpandableListAdapter(this);
        mExpandableListView.setAdapter(mExpandableListAdapter);
        // Single choice mode is needed so that setItemChecked highlights exactly one row.
        mExpandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            public void onGroupExpand(int groupPosition)
            {
                // collapse the old group (if any) when a new section is expanded
                if ((mLastExpandedGroup != -1) && (groupPosition != mLastExpandedGroup)) {
                    mExpandableListView.collapseGroup(mLastExpandedGroup);
                }    // end if
                mLastExpandedGroup = groupPosition;

                // if the group that just got expanded is the one with an active selection, then
                // highlight that selection
                if (mSelectedGroup >= 0 && mSelectedChild >= 0 && mSelectedGroup == groupPosition) {
                    long packedPosition = ExpandableListView.getPackedPositionForChild(mSelectedGroup, mSelectedChild);
                    if (packedPosition != ExpandableListView.PACKED_POSITION_VALUE_NULL) {
                        int flatPosition = mExpandableListView.getFlatListPosition(packedPosition);
                        mExpandableListView.setItemChecked(flatPosition, true);
                    }    // end if
                }    // end if
                else {
                    mExpandableListView.clearChoices();
                }    // end else
            }    // end of onGroupExpand
        });

        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            public void onGroupCollapse(int groupPosition)
            {
            }   // end of onGroupCollapse()
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id)
            {
                BibleCommon.BibleVideoBook videoBook = mVideoBooks.get(groupPosition);

                // display the not supported message and return prior to API 23
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Toast.makeText(DbpVideoDetailActivity.this, getString(R.string.notSupportedBeforeApi23), Toast.LENGTH_LONG).show();
                    return false;
                }    // end if

                // in the US and Canada only the selected passage is played
                String countryOfIpAddress = UserPreferences.getInstance().getCountryOfIpAddress();
                // getCountryOfIpAddress() must not be null here. For US and CA the lists below
                // hold only the clicked passage.
                boolean playSinglePassageOnly = (countryOfIpAddress.equals("US") || countryOfIpAddress.equals("CA"));

                // use the default copyright key if none was provided
                String copyrightKey = "60";
                if (mCopyrightKey != null) {
                    copyrightKey = mCopyrightKey;
                }  // end if

                ArrayList<String> uriList = new ArrayList<>();
                ArrayList<String> titleList = new ArrayList<>();
                ArrayList<String> mediaIdList = new ArrayList<>();
                ArrayList<String> thumbList = new ArrayList<>();

                for (int index = 0; index < videoBook.getNumberOfPassages(); index++)
                {
                    // skip all passages except the selected one if single play is enabled
                    if (playSinglePassageOnly && (index != childPosition)) {
                        continue;
                    }    // end if

                    // A book's passages are contiguous in mVideoPassages, starting at
                    // getFirstPassageNumber(). With first passage 12, index 3 reads entry 15.
                    String passageKey = mVideoPassages.get(videoBook.getFirstPassageNumber() + index);
                    DbpV4API.DbpVideoPassage videoPassage = mVideoPaths.get(passageKey);

                    // append the key and version to each path; append thumbnail url
                    uriList.add(DbpV4API.appendKeyAndVersionToMediaPath(videoPassage.getPath()));
                    titleList.add(formatPassageTitle(DbpVideoDetailActivity.this,
                                                     mDbpBibleId, videoBook, videoPassage, index, videoBook.getNumberOfPassages()));
                    mediaIdList.add(makeMediaIdForLogging(mDbpBibleId, videoPassage));
                    thumbList.add(videoPassage.getThumbnail());
                }   // end for

                // retrieve an active saved position that matches the one clicked
                int initialPosition = 0;
                UserPreferencesV2.PlayedProgramDataType savedInfo =
                        UserPreferencesV2.getInstance().getRecentProgramInfo(mProgramId);
                int trackIndexOfFirstUri = videoBook.getFirstPassageNumber() + childPosition;
                // A saved position is resumed only when the saved track is the clicked passage's
                // global index (first passage of the book + child position).
                if ((savedInfo != null) && (savedInfo.getTrackId() == trackIndexOfFirstUri)) {
                    initialPosition = savedInfo.getPosition();
                }    // end if

                if (CastEventsReceiver.isCastingAvailable() && (CastEventsReceiver.getCastSession() != null)) {
                    final Context context = DbpVideoDetailActivity.this;

                    // build array of MediaQueueItems
                    MediaQueueItem[] mediaItems = new MediaQueueItem[uriList.size()];   // ok if empty
                    for (int index = 0; index < uriList.size(); ++index) {
                        String path = uriList.get(index);
                        String title = titleList.get(index);
                        String mediaId = mediaIdList.get(index);
                        String thumb = thumbList.get(index);
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mLanguageName);
                        movieMetadata.putString("GRN_ProgramId", mProgramId);
                        // This must equal the global track index of each queued item. In single
                        // mode the only index is 0, so the value is first passage + child.
                        // Otherwise it is first passage + index, e.g. 12 + 0 … 12 + 4.
                        movieMetadata.putInt("GRN_TrackId",
                                (playSinglePassageOnly ? trackIndexOfFirstUri : videoBook.getFirstPassageNumber()) + index);
                        movieMetadata.putString("GRN_MediaType", MediaTypes.DbpVideo.name());
                        movieMetadata.putString("GRN_MediaId", mediaId);
                        movieMetadata.putString("GRN_CopyrightKey", copyrightKey);
                        movieMetadata.addImage(new WebImage(Uri.parse(thumb)));

                        MediaInfo mediaInfo = new MediaInfo.Builder(path)
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("video/mp4")
                                .setMetadata(movieMetadata)
                                .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                                .build();
                        MediaQueueItem item = new MediaQueueItem.Builder(mediaInfo)
                                .setAutoplay(true).setPreloadTime(10.0)
                                .build();
                        mediaItems[index] = item;
                    }    // end for

                    // load the media
                    final RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
                    // This is checked only after the queue is built. Returning here skips
                    // recording the recent language and program.
                    if (remoteMediaClient == null) {
                        Toast.makeText(context, R.string.pleaseConnectToChromecastFirst, Toast.LENGTH_LONG).show();
                        return false;
                    }   // end if

                    // show the expanded controls once the receiver reports a status
                    remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
                        @Override
                        public void onStatusUpdated() {
                            Intent intent = new Intent(context, ExpandedMediaControlsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            remoteMediaClient.unregisterCallback(this);
                        }
                    });

                    // In single-passage mode the queue holds only the clicked passage, so playback
                    // starts at 0, not at childPosition.
                    int selectedIndex = (playSinglePassageOnly ? 0 : childPosition);
                    MediaQueueData queueData = new MediaQueueData.Builder()
                            .setItems(Arrays.asList(mediaItems)).setStartIndex(selectedIndex)
                            .build();

                    MediaLoadRequestData requestData = new MediaLoadRequestData.Builder()
                            .setQueueData(queueData).setAutoplay(true)
                            .setCurrentTime(initialPosition)
                            .build();
                    remoteMediaClient.load(requestData);
                }    // end if
                else {
                    // In both modes trackIndexOfFirstUri + uriIndex equals the clicked track. For
                    // example, with the book's first passage 12 and child 3, single mode passes 15
                    // + 0 and full mode passes 12 + 3.
                    int uriIndex = 0;
                    if (!playSinglePassageOnly) {
                        uriIndex = childPosition;
                        trackIndexOfFirstUri = videoBook.getFirstPassageNumber();
                    }  // end if

                    Intent intent = new Intent(DbpVideoDetailActivity.this, VideoExoPlayerActivity.class);
                    intent.putExtra("UriList", uriList);
                    intent.putExtra("TitleList", titleList);
                    intent.putExtra("MediaIdList", mediaIdList);
                    intent.putExtra("UriIndex", uriIndex);
                    intent.putExtra("StartPosition", initialPosition);
                    intent.putExtra("TrackIndexOfFirstUri", trackIndexOfFirstUri);
                    intent.putExtra("MediaType", MediaTypes.DbpVideo.name());
                    intent.putExtra("CopyrightKey", copyrightKey);
                    intent.putExtra("Agency",  UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                    intent.putExtra("ProgramId", mProgramId);
                    intent.putExtra("PauseAtEndOfMediaItems", false);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }   // end else

                // add language and program to list of recent categories
                if (mGrnLanguageId != null) {
                    UserPreferencesV2.getInstance().addToPinnedLanguages(mGrnLanguageId);
                    UserPreferencesV2.getInstance().addToRecentLanguages(mGrnLanguageId);
                    UserPreferencesV2.getInstance().addToRecentPrograms(mProgramId,
                            videoBook.getFirstPassageNumber() + childPosition, initialPosition);
                }    // end if

                return false;
            }   // end of onChildClick()
        });

        // remember the last-expanded group from before the recent track is highlighted
        int lastExpandedGroup = mLastExpandedGroup;

        // find the program/track to highlight
        UserPreferencesV2.PlayedProgramDataType savedInfo =
                UserPreferencesV2.getInstance().getRecentProgramInfo(mProgramId);
        if (savedInfo != null)
        {
            int trackId = savedInfo.getTrackId();
            // find the book containing the track and the passage index within that book
            for (int i = 0; i < mExpandableListAdapter.getGroupCount(); i++) {
                BibleCommon.BibleVideoBook videoBook = mVideoBooks.get(i);
                if ((trackId >= videoBook.getFirstPassageNumber()) &&
                        (trackId < (videoBook.getFirstPassageNumber() + videoBook.getNumberOfPassages()))) {
                    int selectedGroup = i;
                    int selectedChild = trackId - videoBook.getFirstPassageNumber();
                    mExpandableListView.setSelectedGroup(selectedGroup);
                    // expandGroup fires onGroupExpand, which can collapse the old group and clear
                    // choices because mSelectedGroup is not updated yet. The highlight is
                    // therefore checked only after the expansion, so it survives.
                    mExpandableListView.expandGroup(selectedGroup);
                    mExpandableListView.setSelectedChild(selectedGroup, selectedChild, true);
                    mSelectedGroup = selectedGroup;
                    mSelectedChild = selectedChild;
                    mLastExpandedGroup = selectedGroup;
                    long packedPosition = ExpandableListView.getPackedPositionForChild(selectedGroup, selectedChild);
                    if (packedPosition != ExpandableListView.PACKED_POSITION_VALUE_NULL) {
                        int flatPosition = mExpandableListView.getFlatListPosition(packedPosition);
                        mExpandableListView.setItemChecked(flatPosition, true);
                    }   // end if
                    break;
                }  // end if
            }   // end for
        }    // end if
        else if (mExpandableListAdapter.getGroupCount() == 1) {
            // automatically expand and select if only one group exists
            mExpandableListView.setSelectedGroup(0);
            mExpandableListView.expandGroup(0);
        }    // end else

        // expand the last-expanded section, or collapse all groups as necessary
        if (mAllGroupsCollapsed) {
            int numGroups = mExpandableListAdapter.getGroupCount();
            for (int i = 0; i < numGroups; ++i) {
                if (mExpandableListView.isGroupExpanded(i)) {
                    mExpandableListView.collapseGroup(i);
                }    // end if
            }    // end for
        }    // end if
        else if (lastExpandedGroup != -1) {
            mExpandableListView.expandGroup(lastExpandedGroup);
            // scroll the section into view
            if (lastExpandedGroup != mSelectedGroup) {
                mExpandableListView.setSelectedGroup(lastExpandedGroup);
            }   // end if
        }    // end else if
    }    // end of displayData()

    private class MyExpandableListAdapter extends BaseExpandableListAdapter
    {
        private Context mContext;

        public MyExpandableListAdapter(Context context)
        {
            mContext = context;
        }    // end of MyExpandableListAdapter()

        @Override
        public int getGroupCount() {
            return mVideoBooks.size();
        }    // end of getGroupCount()

        @Override
        public int getChildrenCount(int groupPosition) {
            return mVideoBooks.get(groupPosition).getNumberOfPassages();
        }    // end of getChildrenCount()

        @Override
        public Object getGroup(int groupPosition) {
            return mVideoBooks.get(groupPosition);
        }    // end of getGroup()

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            int passageNumberForBook = mVideoBooks.get(groupPosition).getFirstPassageNumber() + childPosition;
            String passageKeyForBook = mVideoPassages.get(passageNumberForBook);
            DbpV4API.DbpVideoPassage videoPassage = mVideoPaths.get(passageKeyForBook);
            return videoPassage;
        }    // end of getChild()

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }    // end of getGroupId

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are only positions within the group and repeat across groups, which is why
            // hasStableIds is false.
            return childPosition;
        }    // end of getChildId

        @Override
        public boolean hasStableIds() {
            return false;
        }    // end of hasStableIds

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final BibleCommon.BibleVideoBook videoBook = (BibleCommon.BibleVideoBook) getGroup(groupPosition);
            final String videoBookName = videoBook.getBookName();

            String sectionTitle = videoBookName;
            // format the section title to remove non-informative chunks from the title
            if (isLumoEasterOrChristmasFilm(mDbpBibleId)) {
                if (sectionTitle.endsWith(" ")) {
                    sectionTitle = sectionTitle.substring(0, sectionTitle.length() - 1);
                }    // end if
                if (sectionTitle.endsWith(" Part")) {
                    sectionTitle = sectionTitle.replace(" Part", " Film");
                }    // end if
            }    // end if

            // inflate the list item view that displays the book name
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_dbp_video_book, null);
            }    // end if

            // display the book name in boldface
            TextView textView = (TextView)convertView.findViewById(R.id.book_name);
            // Set on every bind, because convertView may be recycled.
            textView.setTypeface(null, Typeface.BOLD);
            textView.setText(sectionTitle);

            return convertView;
        }    // end of getGroupView()

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final BibleCommon.BibleVideoBook videoBook = (BibleCommon.BibleVideoBook) getGroup(groupPosition);
            final DbpV4API.DbpVideoPassage videoPassage = (DbpV4API.DbpVideoPassage) getChild(groupPosition, childPosition);
            final String passageTitle = formatPassageTitle(mContext, mDbpBibleId, videoBook, videoPassage, childPosition, getChildrenCount(groupPosition));

            // inflate the list item view that displays the passage title
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_dbp_video_passage, null);
            }    // end if

            TextView textView = (TextView)convertView.findViewById(R.id.program_name);
            textView.setText(passageTitle);

            // display the thumbnail image
            ImageView coverArtView = (ImageView)convertView.findViewById(R.id.program_cover_art);
            String thumb = videoPassage.getThumbnail();
            Utility.displayImageInImageViewUsingImageLoader(coverArtView, thumb, null);

            return convertView;
        }    // end of getChildView()

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }    // end of isChildSelectable()
    }    // end of MyExpandableListAdapter inner class

    /**
     * Example result: "<bibleId> / book = <bookId> / passage = 3:1 - 3:12".
     */
    private String makeMediaIdForLogging(String dbpBibleId, DbpV4API.DbpVideoPassage videoPassage) {
        return dbpBibleId + " / book = " + videoPassage.getBookId() + " / passage = " +
                formatPassageForMediaId(videoPassage);
    }    // end of makeMediaIdForLogging()

    private static String formatPassageForMediaId(DbpV4API.DbpVideoPassage videoPassage) {
        String result;

        int chapterStart = videoPassage.getChapterStart();
        int chapterEnd = videoPassage.getChapterEnd();
        // A chapter end of 0 means the passage stays in the start chapter. For example, chapter 3
        // verses 1 to 12 gives "3:1 - 3:12".
        if (chapterEnd == 0) {
            chapterEnd = chapterStart;
        }    // end if

        String startRef = chapterStart + ":" + videoPassage.getVerseStart();
        String endRef = chapterEnd + ":" + videoPassage.getVerseEnd();

        result = startRef + " - " + endRef;

        return result;
    }    // end of formatPassageForMediaId()

    private static boolean isLumoEasterOrChristmasFilm(String dbpBibleId) {
        // Matches on the id suffix only, and dbpBibleId must be non-null.
        return (dbpBibleId.endsWith("LEFV") || dbpBibleId.endsWith("LCFV"));
    }    // end of isLumoEasterOrChristmasFilm()

    private static String formatPassageTitle(Context context, String dbpBibleId,
            BibleCommon.BibleVideoBook videoBook,
            DbpV4API.DbpVideoPassage videoPassage,
            int passageIndex, int passageCount)
    {
        String shortTitle;

        if (isLumoEasterOrChristmasFilm(dbpBibleId)) {
            // e.g. "... Part" becomes "... Film Part 1"
            shortTitle = videoBook.getBookName().replace(" Part", " Film Part") + " " + (passageIndex + 1);
        }    // end if
        else {
            boolean isLastPassage = (passageIndex == passageCount - 1);

            String bookName = videoBook.getBookName();
            int chapterStart = videoPassage.getChapterStart();
            int chapterEnd = videoPassage.getChapterEnd();
            if (chapterEnd == 0) {
                chapterEnd = chapterStart;
            }    // end if

            String startRef = chapterStart + ":" + videoPassage.getVerseStart();
            String endRef = chapterEnd + ":" + videoPassage.getVerseEnd();

            // A last passage whose start and end references match is titled with the book name and
            // the ending marker instead of a reference. A zero passageCount never matches, because
            // the last index is then -1.
            if (isLastPassage && startRef.equals(endRef)) {
                // last passage with no range: show the book name with the ending marker instead of a reference
                String ENDING_REF_STRING = context.getString(R.string.mark_as_ending_reference);
                shortTitle = bookName + " " + ENDING_REF_STRING;
            }    // end if
            else {
                shortTitle = bookName + " " + startRef + " - " + endRef;
            }    // end else
        }    // end else

        // wrap the title in embedding characters matching the layout direction of the locale
        String strEmbed = "\u202a";  // LEFT_TO_RIGHT_EMBEDDING
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            strEmbed = "\u202b";  // RIGHT_TO_LEFT_EMBEDDING
        }    // end if

        // The embedding is opened at the start and closed with POP_DIRECTIONAL_FORMATTING at the
        // end. These titles also reach the Cast metadata and the local player.
        shortTitle = strEmbed + shortTitle + "\u202c";

        return shortTitle;
    }    // end of formatPassageTitle()

    private void startLoadDataTask() {
        // This replaces the reference to any earlier task, which makes that task's results stale.
        mLoadDataTask = new LoadDataTask(this, mLanguageCode, mVersionCode, mGrnLanguageId, mDbpBibleId);
        mLoadDataTask.executeConcurrently();
    }    // end of startLoadDataTask()

    private class LoadDataTask extends DbpLoadBibleMetadataTask
    {
        public LoadDataTask(Context context, String dbpLanguageId, String dbpVersionId, String grnLanguageId,
                String dbpBibleId) {
            super(context, true, dbpLanguageId, dbpVersionId, false, grnLanguageId, dbpBibleId, null);
        }   // end of LoadDataTask()

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showIndeterminateProgressIndicator(true);
        }   // end of onPreExecute()

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Without a network the base loader is never run. FALSE leads onPostExecute to show a
            // message and finish.
            if (NetworkConnectivity.networkIsConnected(getApplicationContext())) {
                return super.doInBackground(unused);
            }    // end if
            return Boolean.FALSE;
        }    // end of doInBackground()

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // ignore invocations that originate from a cancelled thread/task
            if (mLoadDataTask != this) {
                return;
            }    // end if
            Log.d(LOG_TAG, "LoadDataTask:onPostExecute: starts...");

            // If the activity was paused when the load finished, the data is not applied here;
            // onResume starts a new load that applies it.
            if (result && !mIsRunning) {
                Log.d(LOG_TAG, "LoadDataTask:onPostExecute: paused, data not applied");
            }    // end if
            else if (result) {
                final BibleCommon.BibleMetadata bibleMetadata = mLoadDataTask.getMetadata();
                mTitle = bibleMetadata.getTitle();
                mLanguageName = bibleMetadata.getLanguageName();
                getSupportActionBar().setTitle(mTitle);
                getSupportActionBar().setSubtitle(mLanguageName);
                mVideoBooks = bibleMetadata.getVideoBooks();
                mVideoPassages = bibleMetadata.getVideoPassages();
                mVideoPaths = bibleMetadata.getVideoPaths();
                mCopyrightKey = bibleMetadata.getVideoCopyrightKey();

                // get the book abbreviations / names
                String[] bookAbbreviations = getResources().getStringArray(R.array.bibleBookCodes);
                String[] bookAbbreviationsDbp = getResources().getStringArray(R.array.bibleBookCodesDbp);
                String[] longBookNames = getResources().getStringArray(R.array.bibleBookNames);

                // map both kinds of abbreviation to the long book name
                HashMap<String, String> bookMap = new HashMap<>();
                for (int i = 0; i < bookAbbreviations.length; ++i) {
                    String longBookName = longBookNames[i];
                    bookMap.put(bookAbbreviations[i], longBookName);
                    bookMap.put(bookAbbreviationsDbp[i], longBookName);
                }   // end for

                if (!DbpVideoDetailActivity.isLumoEasterOrChristmasFilm(DbpVideoDetailActivity.this.mDbpBibleId)) {
                    // append the long name of the book to the book name unless both are the same
                    for (BibleCommon.BibleVideoBook videoBook : DbpVideoDetailActivity.this.mVideoBooks) {
                        String videoBookName = videoBook.getBookName();
                        String longName = bookMap.get(videoBook.getBookId().toUpperCase());
                        // Appends the long name, e.g. "<name> (<long name>)", unless it equals the
                        // name ignoring case or the id is not in the map.
                        if ((longName != null) && !longName.equalsIgnoreCase(videoBookName)) {
                            videoBookName = videoBookName + " (" + longName + ")";
                        }    // end if
                        videoBook.setBookName(videoBookName);
                    }    // end for
                }   // end if

                // display the data
                displayData();

                // all data retrieved
                mDataIsLoaded = true;
                Log.d(LOG_TAG, "mDataIsLoaded = true");
            }    // end if
            else {
                if (!NetworkConnectivity.networkIsConnected(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.couldNotGetDbpProgramsMetadataWithoutNetwork), Toast.LENGTH_LONG).show();
                }    // end if
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.youMustBeConnectedToNetworkUpdateProgramsMetadata), Toast.LENGTH_LONG).show();
                }    // end else
                finish();
            }    // end else

            // hide the progress bar
            showIndeterminateProgressIndicator(false);

            // Clearing the reference marks that no load is pending. onCancelled does the same.
            mLoadDataTask = null;
        }    // end of onPostExecute()

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showIndeterminateProgressIndicator(false);
            if (mLoadDataTask == this)
                mLoadDataTask = null;
        }   // end of onCancelled
    }    // end of LoadDataTask class
}    // end of DbpVideoDetailActivity
