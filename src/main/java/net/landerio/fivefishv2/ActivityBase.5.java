package net.landerio.fivefishv2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import java.util.ArrayList;
import java.util.Observer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.HackyDrawerLayout;
import net.landerio.fivefishv2.widget.NoFlingGallery;
import net.landerio.fivefishv2.widget.ResponsiveScrollView;
import net.landerio.fivefishv2.widget.SlidingDrawer;

/**
 * Base activity for screens that host the left navigation drawer and the bottom player drawer. It
 * handles back and media-key navigation, track list and picture gallery selection, and the player
 * options menu.
 */
public class ActivityBase extends AppCompatActivity implements
        SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener,
        SlidingDrawer.OnDrawerScrollListener,
        SeekBar.OnSeekBarChangeListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        Observer

{
    private static final String LOG_TAG;

    private HackyDrawerLayout mLeftDrawerLayout;
    private ListView mLeftDrawerList;
    private ImageButton mPlayerOptionsMenuButton;

    private ClickableSlidingDrawer mBottomDrawer;
    private ListView mTrackListView;
    private NoFlingGallery mTrackPictureGallery;
    private PlayerDetailAdapter mTrackPictureGalleryAdapter;
    private ResponsiveScrollView mPlayerContentScrollView;
    private RelativeLayout mPlayerContentLayout;

    // Track variables
    private int mCurrentTrackInProgram;
    /**
     * True while the play/pause control offers "play". When false the player counts as playing, so
     * a toggle only pauses and is allowed without network or a downloaded track.
     */
    private boolean mPlayPauseShowsPlay;
    private Playable mCurrentPlayable;

    // Program variables
    String mCurrentProgramId;
    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    /**
     * One inner list of pictures per track, passed with the track list to the gallery adapter.
     */
    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
    private String mCurrentProgramPrefix;
    private String mCurrentProgramPictureFileName;
    private String mCurrentCategoryPictureFileName;

    PlayerTrackListAdapter mTrackListAdapter;
    /**
     * One status per track, in track order, so an index into either list refers to the same track.
     */
    private ArrayList<TrackDownloadStatus> mTrackStatusList;

    private int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        // Uses the theme's actionBarSize when it resolves. Otherwise the height falls back to 48
        // dp converted to pixels.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        else {
            actionBarHeight = (int) PixelUtils.convertDpToPixel(48);
        }

        return actionBarHeight;
    }

    /**
     * With no program or an empty track list, the player content is hidden and no adapter is
     * built.
     */
    private void populateTrackListView(ProgramDataType programData) {
        if (mCurrentProgramId == null || mCurrentProgramTracksList == null || mCurrentProgramTracksList.size() == 0) {
            if (mPlayerContentLayout != null) {
                mPlayerContentLayout.setVisibility(View.INVISIBLE);
            }
            return;
        }

        Log.d(LOG_TAG, "populateTrackListView START");

        mTrackListAdapter = new PlayerTrackListAdapter(
                this,
                R.layout.list_item_player_track_list_row,
                R.id.player_track_list_text_primary,
                mCurrentProgramTracksList,
                programData.getLanguageId(),
                programData.getNumLanguages());

        mTrackListView.setAdapter(mTrackListAdapter);
        mTrackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                TrackDataType item = mTrackListAdapter.getItem(position);
                boolean isAvailableOffline = item.isTrackDownloaded();

                // Tapping the row already current toggles play/pause rather than restarting it.
                // Starting playback still requires network or a downloaded track.
                if (position == mCurrentTrackInProgram) { // i.e. Tapped on track in list that is currently playing
                    if (isNetworkConnected ||
                            !mPlayPauseShowsPlay ||
                            isAvailableOffline) {
                        toggleBetweenPlayAndPause();
                    }
                }
                else {
                    // Moving to another row is only allowed if that row's track can be played,
                    // either online or from a download.
                    if (isNetworkConnected ||
                            isAvailableOffline) {
                        skipToTrack(position, true);
                    }
                }
            }
        });

        if (mPlayerContentLayout != null) {
            mPlayerContentLayout.setVisibility(View.VISIBLE);
        }

        resizeTrackListView();

        Log.d(LOG_TAG, "populateTrackListView END");
    }

    /**
     * The adapter is set before the selection and owner view. Listeners are attached only after
     * the gallery has its adapter and initial selection.
     */
    private void initTrackPictureGallery() {
        if (mCurrentProgramId == null) {
            return;
        }

        Log.d(LOG_TAG, "initTrackPictureGallery START");

        mTrackPictureGalleryAdapter = new PlayerDetailAdapter(
                this,
                0,
                mCurrentProgramTracksList,
                mCurrentProgramTrackPictureList,
                mCurrentCategoryPictureFileName,
                mCurrentProgramPictureFileName);

        mTrackPictureGallery.setAdapter(mTrackPictureGalleryAdapter);
        mTrackPictureGallery.setSelection(0);
        mTrackPictureGalleryAdapter.setOwnerView(mTrackPictureGallery);

        attachTrackPictureGalleryListeners();

        boolean displayScript = shouldDisplayScriptInGallery();
        mTrackPictureGalleryAdapter.setDisplayScript(displayScript);

        Log.d(LOG_TAG, "initTrackPictureGallery END");
    }

    private void attachTrackPictureGalleryListeners() {
        mTrackPictureGallery.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(LOG_TAG,"mTrackPictureGallery.onItemSelected");

                        // Selecting the track that is already current does nothing. This prevents
                        // a redundant skip when the gallery position already matches playback.
                        if (position == mCurrentTrackInProgram) {
                            Log.d(LOG_TAG, "mTrackPictureGallery.onItemSelected - IGNORED: " + position);
                            return;
                        }

                        // Force a relayout on API 19+ when the script is shown in the gallery
                        if (shouldDisplayScriptInGallery()) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                mTrackPictureGallery.forceLayout();
                            }
                        }

                        boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                        boolean isAvailableOffline = false;
                        if (mTrackListAdapter != null) {
                            TrackDataType item = mTrackListAdapter.getItem(position);
                            isAvailableOffline = item.isTrackDownloaded();
                        }

                        // While playing and the target is reachable, the gallery moves exactly one
                        // track toward the selected position rather than jumping to it. A status
                        // request follows.
                        if (!mPlayPauseShowsPlay &&
                                (isNetworkConnected ||
                                        isAvailableOffline))
                        {
                            if (position < mCurrentTrackInProgram) {
                                skipToPreviousTrack(true);
                            }
                            else {
                                skipToNextTrack();
                            }
                            sendPlayerStatusRequest();
                        }
                        else {
                            // When paused or the target is unreachable, the gallery selection is
                            // applied directly with the second argument false.
                            if (mCurrentProgramTracksList != null) {
                                skipToTrack(position, false);
                            }
                        }

                        if (shouldHideControls()) {
                            showControlsAndRestartTimer(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // Tapping a gallery item toggles between play and pause while the controls are shown
        mTrackPictureGallery.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Taps only act while the player controls are visible.
                        if (playerControlsAreShown()) {
                            boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                            boolean isAvailableOffline = false;

                            if (mTrackListAdapter != null) {
                                if (mTrackStatusList != null) {
                                    // The offline check uses the row that is playing, not the
                                    // tapped item. A row index below 0 means nothing is playing,
                                    // so offline availability stays false.
                                    int trackIndexThatIsCurrentlyPlaying = mTrackListAdapter.getRowThatIsPlaying();
                                    if (trackIndexThatIsCurrentlyPlaying >= 0) {
                                        TrackDataType item = mTrackListAdapter.getItem(trackIndexThatIsCurrentlyPlaying);
                                        isAvailableOffline = item.isTrackDownloaded();
                                    }
                                }
                            }

                            if (isNetworkConnected ||
                                    !mPlayPauseShowsPlay ||
                                    isAvailableOffline)
                            {
                                toggleBetweenPlayAndPause();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Clears both gallery listeners so later selection changes do not trigger skips or toggles.
     */
    private void detachTrackPictureGalleryListeners() {
        mTrackPictureGallery.setOnItemSelectedListener(null);
        mTrackPictureGallery.setOnItemClickListener(null);
    }


    /**
     * Returns 0 both when the id is not found and when the list is null. A missing id is therefore
     * indistinguishable from the first track.
     */
    private int getTrackIndexFromId(int trackId) {
        int trackIndex = 0;

        if (mCurrentProgramTracksList != null) {
            for (TrackDataType track : mCurrentProgramTracksList) {
                if (track.getTrackId() == trackId) {
                    return trackIndex;
                }
                ++trackIndex;
            }
        }

        return 0;
    }

    /**
     * Returns null when no row matches or the picture column is NULL. Because of the INNER JOIN, a
     * program whose type has no ProgramType row also yields null.
     */
    private String getPictureFileNameForProgram(String programId) {
        String pictureFileName = null;
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        // The cursor read and the database close both happen under the helper's lock, so no other
        // holder of that lock can reach the database in between.
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            String[] getPictureFileNameByProgramIdArgs = new String[] {
                    programId
            };

            // Query for the picture file name of a given program identifier
            String getPictureFileNameByProgramIdQuery =
                    "SELECT P.picture_file_name FROM Programs P INNER JOIN " +
                            "ProgramType PT ON PT.program_type_id=P.grn_program_type_id " +
                            "WHERE P.grn_program_id=?";
            final Cursor cursor = database.rawQuery(getPictureFileNameByProgramIdQuery, getPictureFileNameByProgramIdArgs);
            if (cursor.moveToFirst()) {
                if (cursor.isNull(0) == false) {
                    pictureFileName = cursor.getString(0);
                }
            }

            cursor.close();
            database.close();
        }

        return pictureFileName;
    }

    /**
     * Same join as the program picture lookup, but reads the category picture from ProgramType.
     * Returns null when no row matches.
     */
    private String getPictureFileNameForProgramCategory(String programId) {
        String pictureFileName = null;
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            String[] getPictureFileNameByProgramIdArgs = new String[] {
                    programId
            };

            // Query for the category picture name of a given program identifier
            String getPictureFileNameByProgramIdQuery =
                    "SELECT PT.picture_name FROM Programs P INNER JOIN " +
                            "ProgramType PT ON PT.program_type_id=P.grn_program_type_id " +
                            "WHERE P.grn_program_id=?";
            final Cursor cursor = database.rawQuery(getPictureFileNameByProgramIdQuery, getPictureFileNameByProgramIdArgs);
            if (cursor.moveToFirst()) {
                pictureFileName = cursor.getString(0);
            }

            cursor.close();
            database.close();
        }

        return pictureFileName;
    }

    /**
     * Builds a fresh list parallel to mCurrentProgramTracksList, which must be non-null.
     * Downloaded tracks start at Success/100 and all others at None/0.
     */
    private ArrayList<TrackDownloadStatus> getTrackStatusListFromTracksList() {
        ArrayList<TrackDownloadStatus> trackDownloadStatusList = new ArrayList<TrackDownloadStatus>();
        for (TrackDataType track : mCurrentProgramTracksList) {
            TrackDownloadStatus status = new TrackDownloadStatus();
            if (track.isTrackDownloaded()) {
                status.setStatus(Downloadable.Status.Success);
                status.setPercentage(100);
            }
            else {
                status.setStatus(Downloadable.Status.None);
                status.setPercentage(0);
            }
            trackDownloadStatusList.add(status);
        }
        return trackDownloadStatusList;
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open nav drawer closes first, then an open player. Only when neither
        // was open does back leave the activity.
        if (closeNavDrawerIfOpen()) {
            return;
        }

        if (closePlayerIfOpen()) {
            return;
        }

        // As the last activity in the task, this opens LaunchActivity before finishing, so back
        // returns there instead of closing the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
        else {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The cast receiver sees every key event first. Anything it consumes never reaches this
        // activity's normal key handling.
        return CastEventsReceiver.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isMediaKey = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        // Media keys are handled only with a current playable and an in-range track index.
        // Otherwise the event goes to the superclass.
        if (isMediaKey && (mCurrentPlayable != null) &&
                (mCurrentTrackInProgram >= 0) &&
                (mCurrentTrackInProgram < mCurrentProgramTracksList.size()))
        {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                    boolean isAvailableOffline = false;

                    if (mTrackListAdapter != null) {
                        if (mTrackStatusList != null) {
                            int trackIndexThatIsCurrentlyPlaying = mTrackListAdapter.getRowThatIsPlaying();
                            if (trackIndexThatIsCurrentlyPlaying >= 0) {
                                TrackDataType item = mTrackListAdapter.getItem(trackIndexThatIsCurrentlyPlaying);
                                isAvailableOffline = item.isTrackDownloaded();
                            }
                        }
                    }

                    // Toggling is allowed when online, when currently playing (pausing needs no
                    // network), or when the playing row's track is downloaded.
                    if (isNetworkConnected ||
                            !mPlayPauseShowsPlay ||
                            isAvailableOffline)
                    {
                        toggleBetweenPlayAndPause();
                    }
                }
                break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    if (isMediaKey && (mCurrentPlayable != null)) {
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            skipToNextTrack();
                        }
                        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            skipToPreviousTrack(false);
                        }
                    }
                }
                break;
            }

            // Returns true for every media key that passed the guard above.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public boolean isNavDrawerOpen() {
        return mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList);
    }

    public boolean closeNavDrawerIfOpen() {
        if (mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
            mLeftDrawerLayout.closeDrawer(mLeftDrawerList);
            return true;
        }
        return false;
    }

    public boolean openNavDrawerIfClosed() {
        if (!mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
            mLeftDrawerLayout.openDrawer(mLeftDrawerList);
            return true;
        }
        return false;
    }

    public boolean closePlayerIfOpen() {
        if (mBottomDrawer.isOpened()) {
            mBottomDrawer.close();
            return true;
        }
        return false;
    }

    /**
     * Determine if the device is a tablet
     * @param context Context
     * @return True if a tablet; false if a handset
     */
    public static boolean isTablet(Context context) {
        // Both LARGE and XLARGE screen sizes count as tablets because of the >= comparison.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    ///////////////////////////////
    // Onscreen player variables //
    ///////////////////////////////

    private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;

    private void setNewPlayerDisplayMode(UserPreferencesV2.PlayerDisplayMode newMode) {
        // Does nothing when no program is loaded, so the mode is not changed without tracks.
        if (mCurrentProgramTracksList == null) {
            return;
        }

        // When switching to a new display mode scroll the player's top edge back down to be fully visible
        mPlayerDisplayMode = newMode;
        // Scrolling to the top keeps the player's top edge fully visible after the layout changes.
        mPlayerContentScrollView.scrollTo(0, 0);

        layoutPlayerBasedOnDisplayMode();
    }

    private void onDisplayPlayerOptionsMenu() {
        final ArrayList<String> recentProgramIds = UserPreferencesV2.getInstance().getRecentProgramIds();
        // JF video program ids are excluded from the name lookup.
        ArrayList<String> nonJfIds = new ArrayList<>();
        for (String programId : recentProgramIds) {
            if (JFVideoDetailActivity.isJfVideoProgramId(programId)) {
                continue; // skip over JF video programs
            }
            nonJfIds.add(programId);
        }

        boolean areCached = StringCache.areProgramWithLanguageNamesCached(nonJfIds);
        // If any name is missing from the cache, a background fetch starts and this call returns
        // without showing the menu.
        if (!areCached) {
            fetchProgramWithLanguageNameInBackground(nonJfIds);
            return;
        }

        final MenuBuilder menuBuilder = new MenuBuilder(this);
        final MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.player_options_menu, menuBuilder);
        final MenuPopupHelper menuPopup = new MenuPopupHelper(this, menuBuilder, mPlayerOptionsMenuButton);
        menuPopup.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // These values are read when an item is chosen, not when the menu is built, so
                // they reflect the player state at selection time.
                String programName = (mCurrentPlayable == null) ? null : mCurrentPlayable.getProgramName();
                String language = (mCurrentPlayable == null) ? null : mCurrentPlayable.getLanguageName();
                String categoryPicture = mCurrentCategoryPictureFileName;
                String programPicture = mCurrentProgramPictureFileName;
                String originalLanguageName = mCurrentProgramPrefix;

                switch (item.getItemId()) {
                    case R.id.main_menu_item_show_details:
                        doCmdShowProgramDetail(mCurrentProgramId);
                        break;

                    case R.id.main_menu_item_download:
                        doCmdDownloadProgram(mCurrentProgramId);
                        break;

                    case R.id.main_menu_item_delete_program:
                        doCmdDeleteProgram(mCurrentProgramId, programName);
                        break;

                    case R.id.main_menu_item_add_to_favorites:
                        doCmdAddToFavorites(mCurrentProgramId);
                        break;

                    case R.id.main_menu_item_remove_from_favorites:
                        doCmdRemoveFromFavorites(mCurrentProgramId);
                        break;

                    case R.id.main_menu_item_recent_1:
                        // Recent program entries pass a 1-based position, 1 through 5.
                        doCmdRecentProgram(1);
                        break;

                    case R.id.main_menu_item_recent_2:
                        doCmdRecentProgram(2);
                        break;

                    case R.id.main_menu_item_recent_3:
                        doCmdRecentProgram(3);
                        break;

                    case R.id.main_menu_item_recent_4:
                        doCmdRecentProgram(4);
                        break;

                    case R.id.main_menu_item_recent_5:
                        doCmdRecentProgram(5);
                        break;

                    case R.id.main_menu_item_clear_player:
                        doCmdClearPlayer();
                        break;

                    case R.id.main_menu_item_copy_script_text:
                        doCmdCopyScriptText();
                        break;

                    // Sharing options
                    case R.id.main_menu_item_share_as_files:
                        doCmdShareProgramAsFiles(ActivityBase.this, mCurrentProgramId, programName, language);
                        break;

                    case R.id.main_menu_item_share_as_link:
                        doCmdShareProgramAsLink(mCurrentProgramId, programName, language, originalLanguageName);
                        break;

                    case R.id.main_menu_item_copy_link:
                        doCmdShareProgramAsCopyLink(mCurrentProgramId, programName, language, originalLanguageName);
                        break;

                    case R.id.main_menu_item_share_as_3gp_file:
                        doCmdShareProgramAs3gpFile(mCurrentProgramId, programName, language);
                        break;

                    case R.id.main_menu_item_share_as_mp3_file:
                        doCmdShareProgramAsMp3File(mCurrentProgramId, programName, language, categoryPicture, programPicture);
                        break;

                    case R.id.main_menu_item_share_as_zip_file:
                        doCmdShareProgramAsZipFile(mCurrentProgramId, programName, language);
                        break;

                    case R.id.main_menu_item_share_as_qr_code:
                        doCmdShareProgramAsQrCode(mCurrentProgramId, programName, language, originalLanguageName);
                        break;

                    // Player display options
                    case R.id.player_menu_item_display_pic_and_tracks:
                        setNewPlayerDisplayMode(UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList);
                        break;

                    case R.id.player_menu_item_display_pic_and_script:
                        setNewPlayerDisplayMode(UserPreferencesV2.PlayerDisplayMode.PictureWithScript);
                        break;

                    // Returning false lets unhandled item ids fall through to other handling.
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) { }
        });

        // Every top-level item and each of its direct sub-items goes through showMenuItem before
        // the popup is shown. Deeper levels are not visited.
        for (int i=0; i < menuBuilder.size(); ++i) {
            MenuItem menuItem = menuBuilder.getItem(i);
            showMenuItem(menuItem);

            final Menu subMenu = menuItem.getSubMenu();
            if ((subMenu != null) && (subMenu.size() > 0)) {
                // Show all sub-items
                for (int j=0; j<subMenu.size(); ++j) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    showMenuItem(subMenuItem);
                }
            }
        }

        menuPopup.show();
    }
}
