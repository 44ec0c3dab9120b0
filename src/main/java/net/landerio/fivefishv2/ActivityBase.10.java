package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.global.Dimensions;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.SlidingDrawer;

public class ActivityBase extends AppCompatActivity implements
        SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener,
        SlidingDrawer.OnDrawerScrollListener, SeekBar.OnSeekBarChangeListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        Observer {

    private static final String LOG_TAG;
    String mCurrentProgramId;
    private String mCurrentProgramPictureFileName;
    private String mCurrentCategoryPictureFileName;
    PlayerTrackListAdapter mTrackListAdapter;
    private ArrayList<TrackDownloadStatus> mTrackStatusList;
    /**
     * When true, getView binds text only and skips all picture and status work.
     */
    private boolean mIsMeasuringListViewHeight = false;
    private ListView mTrackListView;
    private boolean mPlayPauseShowsPlay;
    /**
     * This cache is keyed by the path of the scaled file. It belongs to sProgramIdForBitmapCache
     * and is cleared when another program is shown.
     */
    private static HashMap<String, Bitmap> sBitmapCache;
    private static String sProgramIdForBitmapCache;

    /**
     * Track rows for the player. Pictures are tried in this order: the track's own picture, then
     * the program picture, then the category picture from assets, and finally a help icon.
     */
    private class PlayerTrackListAdapter extends ArrayAdapter<TrackDataType> {
        private ArrayList<TrackDataType> mRowList;
        private int mLayoutId;
        private int mRowThatIsPlaying;
        private String mProgramLanguageId;
        private int mNumLanguagesInProgram;

        @Override
        public int getCount() {
            return mRowList.size();
        }

        public PlayerTrackListAdapter(Context context, int resource,
                                      int textViewResourceId,
                                      ArrayList<TrackDataType> mRowList,
                                      String currentLanguageId,
                                      int numLanguagesInProgram) {
            super(context, resource, textViewResourceId);
            this.mLayoutId = resource;
            this.mRowList = mRowList;
            // -1 means no row is playing.
            mRowThatIsPlaying = -1;
            this.mProgramLanguageId = currentLanguageId;
            this.mNumLanguagesInProgram = numLanguagesInProgram;
        }

        public int getRowThatIsPlaying() {
            // An index left over from a longer list is reported as -1, meaning no row is playing.
            if (mRowThatIsPlaying < 0 || mRowThatIsPlaying >= mRowList.size())
                return -1;
            return mRowThatIsPlaying;
        }

        public void setRowThatIsPlaying(int newRowThatIsPlaying) {
            mRowThatIsPlaying = newRowThatIsPlaying;
        }

        @Override
        public TrackDataType getItem(int position) {
            return mRowList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(mLayoutId, null);
                viewHolder = new ViewHolder();
                viewHolder.mPictureImageView = (ImageView) convertView.findViewById(R.id.imagePicture);
                viewHolder.mPictureImageFaderView = (ImageView) convertView.findViewById(R.id.imagePictureFader);
                viewHolder.mButtonImageView = (ImageView) convertView.findViewById(R.id.imageButton);
                viewHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.textTitle);
                viewHolder.mLanguageNameView = (TextView) convertView.findViewById(R.id.textLanguageName);
                viewHolder.mDurationTextView = (TextView) convertView.findViewById(R.id.textDuration);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TrackDataType track = getItem(position);
            // The holder may come from a recycled row, so the track id, index and picture flags
            // are reset here before any picture logic runs.
            viewHolder.mTrackId = track.getTrackId();
            viewHolder.mTrackIndex = position;
            viewHolder.mTrackPictureRequired = false;
            viewHolder.mProgramPictureRequired = false;
            viewHolder.mTitleTextView.setText(track.getTrackTitle());

            String languageDisplayName = "";
            // A language name is shown only when the program has more than one language, the
            // track's language id is not "0", the name is not empty, and it differs from the
            // program language.
            if (mNumLanguagesInProgram > 1 && !track.getLanguageId().equals("0")
                    && track.getLanguageName().length() != 0
                    && !track.getLanguageId().equals(mProgramLanguageId)) {
                languageDisplayName = track.getLanguageName();
            }

            viewHolder.mLanguageNameView.setText(languageDisplayName);
            viewHolder.mLanguageNameView.setVisibility(languageDisplayName.length() == 0 ? View.GONE : View.VISIBLE);

            int durationInMilliseconds = track.getTrackDuration();
            viewHolder.mDurationTextView.setText(Utility.formatTrackDuration(getApplicationContext(), durationInMilliseconds));

            // While the list height is being measured, only the text fields are bound. No bitmaps
            // are loaded, no scaler requests are queued and no status is set.
            if (!mIsMeasuringListViewHeight) {
                Bitmap bmp = null;

                // Clear thumnail cache if new program
                if (mCurrentProgramId != null &&
                        !mCurrentProgramId.equals(sProgramIdForBitmapCache)) {
                    Log.d(LOG_TAG, "Resetting program thumbnail bitmap cache");
                    sBitmapCache.clear();
                    sProgramIdForBitmapCache = mCurrentProgramId;
                }

                // See if we have a track picture
                if (track.getTrackPictureFileName().trim().length() > 0) {
                    String pictureSourcePath = track.getTrackPictureFilePath();
                    if (new File(pictureSourcePath).exists()) {
                        String pictureSourceName = track.getTrackPictureFileName();
                        Dimensions pictureSourceDimensions = getBitmapBounds(pictureSourcePath);
                        if (pictureSourceDimensions != null) {
                            Dimensions targetPictureDimensions = getScaledDimensionsForBitMapForImageView(viewHolder.mPictureImageView, pictureSourceDimensions.getWidth(), pictureSourceDimensions.getHeight());
                            String pictureTargetPath = getFileNameWithDimensions(pictureSourcePath,
                                    targetPictureDimensions.getWidth(),
                                    targetPictureDimensions.getHeight(),
                                    "png");  // always scaled bitmaps as png

                            // A scaled copy that is already on disk is used at once. Otherwise a
                            // scaler request is queued and the row is flagged, so
                            // updateTrackPicture can rebind the row once the file exists.
                            if (new File(pictureTargetPath).exists()) {
                                bmp = loadBitmapFromFile(pictureTargetPath);
                                sBitmapCache.put(pictureTargetPath, bmp);
                            } else {
                                addBitmapScalerRequestToQueue(false, pictureSourcePath, pictureSourceName,
                                        targetPictureDimensions,
                                        pictureTargetPath);
                                viewHolder.mTrackPictureRequired = true;
                            }
                        }
                    }
                }

                // If the track picture isn't available yet then try using program picture
                if (bmp == null && track.getTrackPictureFileName().trim().length() > 0) {
                    String pictureSourcePath = FileLayoutCreator.createPicturePath() + mCurrentProgramPictureFileName;
                    // An empty program picture file counts as missing, so it is never measured or
                    // scaled.
                    if (new File(pictureSourcePath).exists() && new File(pictureSourcePath).length() > 0) {
                        String pictureSourceName = mCurrentProgramPictureFileName;
                        Dimensions pictureSourceDimensions = getBitmapBounds(pictureSourcePath);
                        if (pictureSourceDimensions != null) {
                            Dimensions targetPictureDimensions = getScaledDimensionsForBitMapForImageView(viewHolder.mPictureImageView, pictureSourceDimensions.getWidth(), pictureSourceDimensions.getHeight());
                            String pictureTargetPath = getFileNameWithDimensions(pictureSourcePath,
                                    targetPictureDimensions.getWidth(),
                                    targetPictureDimensions.getHeight(),
                                    "png");  // always scaled bitmaps as png

                            if (new File(pictureTargetPath).exists()) {
                                bmp = loadBitmapFromFile(pictureTargetPath);
                                sBitmapCache.put(pictureTargetPath, bmp);
                            } else {
                                addBitmapScalerRequestToQueue(false, pictureSourcePath, pictureSourceName,
                                        targetPictureDimensions,
                                        pictureTargetPath);
                                viewHolder.mProgramPictureRequired = true;
                            }
                        }
                    }
                }

                // If still no picture then try using the category picture
                if (bmp == null) {
                    String pictureSourcePath = FileLayoutCreator.createPicturePath() + mCurrentCategoryPictureFileName;
                    String pictureSourcePathInAssets = "program_pictures/" + mCurrentCategoryPictureFileName;
                    String pictureSourceName = mCurrentCategoryPictureFileName;
                    Dimensions pictureSourceDimensions = Utility.getBitmapBoundsFromAsset(pictureSourcePathInAssets);
                    if (pictureSourceDimensions != null) {
                        Dimensions targetPictureDimensions = getScaledDimensionsForBitMapForImageView(viewHolder.mPictureImageView, pictureSourceDimensions.getWidth(), pictureSourceDimensions.getHeight());
                        String pictureTargetPath = getFileNameWithDimensions(pictureSourcePath,
                                targetPictureDimensions.getWidth(),
                                targetPictureDimensions.getHeight(),
                                "png");  // always scaled bitmaps as png

                        if (new File(pictureTargetPath).exists()) {
                            bmp = loadBitmapFromFile(pictureTargetPath);
                            sBitmapCache.put(pictureTargetPath, bmp);
                        } else {
                            // The true flag marks the source as an asset path. The scaled copy is
                            // still written under the picture directory, beside the program
                            // pictures.
                            addBitmapScalerRequestToQueue(true, pictureSourcePathInAssets, pictureSourceName,
                                    targetPictureDimensions,
                                    pictureTargetPath);
                            viewHolder.mProgramPictureRequired = true;
                        }
                    }
                }

                if (bmp == null)
                    viewHolder.mPictureImageView.setImageResource(R.drawable.ic_action_help);
                else
                    viewHolder.mPictureImageView.setImageBitmap(bmp);

                updateDownloadStatusForViewHolder(viewHolder);
            } // mIsMeasuringListViewHeight

            return convertView;
        }

        private Bitmap loadBitmapFromFile(String pictureTargetPath) {
            // A cached entry is returned as it is, without checking the file again.
            if (sBitmapCache.containsKey(pictureTargetPath)) {
                return sBitmapCache.get(pictureTargetPath);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;  // no density scaling
            Bitmap bmp = BitmapFactory.decodeFile(pictureTargetPath, options);
            return bmp;
        }

        private String getFileNameWithDimensions(String srcPath, int targetWidth, int targetHeight, String targetExtension) {
            // Add a dot to the beginning of the file name
            int posLastForwardDash = srcPath.lastIndexOf("/");
            if (posLastForwardDash >= 0)
                srcPath = srcPath.substring(0, posLastForwardDash + 1) + "." + srcPath.substring(posLastForwardDash + 1);

            // The last four characters are dropped as the extension (for example ".jpg"), and a
            // dot is put before the file name. For example, "/p/pics/cat.jpg" at 120x90 becomes
            // "/p/pics/.cat_120x90.png".
            return srcPath.substring(0, srcPath.length() - 4) + String.format(Locale.US, "_%dx%d.%s", targetWidth, targetHeight, targetExtension);
        }

        /**
         * Fits the bitmap inside the view's fixed layout size while keeping its aspect ratio. For
         * example, a 200x100 view and an 800x200 bitmap (ratio 4.0) give 200x50, and a 400x400
         * bitmap (ratio 1.0) gives 100x100. The layout params must hold pixel sizes, not
         * MATCH_PARENT or WRAP_CONTENT.
         */
        private Dimensions getScaledDimensionsForBitMapForImageView(ImageView view, int originalWidth, int originalHeight) {
            int viewHeight = view.getLayoutParams().height;
            int viewWidth = view.getLayoutParams().width;
            double aspectRatioView = viewWidth / (double)viewHeight;
            double aspectRatioBitmap = originalWidth / (double)originalHeight;
            if (aspectRatioView < aspectRatioBitmap) {
                // Use max width
                viewHeight = (int) Math.round(viewWidth / aspectRatioBitmap);
            } else {
                // Use max height
                viewWidth = (int) Math.round(viewHeight * aspectRatioBitmap);
            }
            return new Dimensions(viewWidth, viewHeight);
        }

        private Dimensions getBitmapBounds(String pictureFilePath) {
            if (!new File(pictureFilePath).exists())
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is read, so no pixel memory is allocated. A zero height is
            // treated as unreadable and gives null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pictureFilePath, options);
            if (options.outHeight == 0)
                return null;
            return new Dimensions(options.outWidth, options.outHeight);
        }

        // Tag used to identify correct view for async callbacks
        private class ViewHolder {
            private ImageView mPictureImageView;
            private ImageView mPictureImageFaderView;
            private ImageView mButtonImageView;
            private TextView mTitleTextView;
            private TextView mDurationTextView;
            private TextView mLanguageNameView;
            private int mTrackIndex;
            private int mTrackId;
            private boolean mTrackPictureRequired;
            private boolean mProgramPictureRequired;

            @Override
            public int hashCode() {
                throw new UnsupportedOperationException();
            }

            /**
             * Equality looks only at the owning adapter and mTrackId, so a bare holder that
             * carries just a track id matches the tag of whichever row shows that track. The view,
             * index and picture-flag fields take no part in it.
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                ViewHolder other = (ViewHolder) obj;
                if (!getOuterType().equals(other.getOuterType())) {
                    return false;
                }
                if (this.mTrackId != other.mTrackId) {
                    return false;
                }
                return true;
            }

            private PlayerTrackListAdapter getOuterType() {
                return PlayerTrackListAdapter.this;
            }
        }

        private ViewHolder getViewHolderForTrackId(int trackId) {
            ViewHolder trackIdToFind = new ViewHolder();
            trackIdToFind.mTrackId = trackId;
            // findViewWithTag compares tags with equals, so this finds the row currently bound to
            // trackId. It returns null once that row has scrolled away or been recycled for
            // another track.
            View view = mTrackListView.findViewWithTag(trackIdToFind);
            if (view == null) {
                return null;
            } else {
                return (ViewHolder) view.getTag();
            }
        }

        public void updateTrackPicture(String pictureFileName) {
            int first = mTrackListView.getFirstVisiblePosition();
            int last = mTrackListView.getLastVisiblePosition();

            // Only visible positions have child views. The child index is counted from the first
            // visible position, so position i maps to child i - first.
            for (int i = first; i <= last; i++) {
                View view = mTrackListView.getChildAt(i - first);
                ViewHolder viewHolder = (ViewHolder)view.getTag();

                TrackDataType track = getItem(i);
                String trackPictureFileName = track.getTrackPictureFileName();
                if (trackPictureFileName.equals(pictureFileName)) {
                    getView(i, view, mTrackListView);
                    Log.d(LOG_TAG, "updateTrackPicture: OK: Track: " + pictureFileName);
                    // For a track picture, only the first visible row that uses that file is
                    // rebound.
                    break;
                } else if ((mCurrentProgramPictureFileName != null) && mCurrentProgramPictureFileName.equals(pictureFileName) ||
                        (mCurrentCategoryPictureFileName != null) && mCurrentCategoryPictureFileName.equals(pictureFileName)) {
                    Log.d(LOG_TAG, "updateTrackPicture: OK: Program: " + pictureFileName);
                    getView(i, view, mTrackListView);
                }
            }
        }


        public void updateDownloadStatusForTrackId(int trackId, TrackDownloadStatus status) {
            ViewHolder viewHolder = getViewHolderForTrackId(trackId);
            if (viewHolder == null)
                return; // track not visible
            updateDownloadStatusForViewHolder(viewHolder);
        }

        private void updateDownloadStatusForViewHolder(ViewHolder viewHolder) {
            // The status list must have one entry per track row. If the counts differ, the row
            // keeps its current button and fader.
            if (getCount() != mTrackStatusList.size()) {
                Log.w(LOG_TAG, "updateDownloadStatusForViewHolder: exit getCount()(" + getCount() + ") !=  mTrackStatusList.size()(" + mTrackStatusList.size() + ")");
                return;
            }

            // Update the button and fader to correspond to the download and playing status
            int nodePlaying = viewHolder.mTrackIndex;
            boolean isPlaying = (mTrackListAdapter.getRowThatIsPlaying() == nodePlaying);
            boolean isConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
            TrackDataType track = getItem(nodePlaying);
            viewHolder.mButtonImageView.clearAnimation();
            viewHolder.mTitleTextView.setTypeface(null, isPlaying ? Typeface.BOLD : Typeface.NORMAL);
            viewHolder.mPictureImageView.setVisibility(View.VISIBLE);

            // 0 means no button is shown. -1 means the track is not downloaded and there is no
            // network.
            int imageId = 0;
            if (track.isTrackDownloaded()) {
                // The playing row shows pause unless mPlayPauseShowsPlay is set, in which case it
                // shows play. Other rows show no button.
                imageId = isPlaying ? (!mPlayPauseShowsPlay ? R.drawable.exo_ic_pause_circle_filled : R.drawable.exo_ic_play_circle_filled) : 0;
            } else {
                if (!isConnected)
                    imageId = -1;
                else
                    imageId = isPlaying ? (!mPlayPauseShowsPlay ? R.drawable.exo_ic_pause_circle_filled : R.drawable.exo_ic_play_circle_filled) : 0;
            }

            if (imageId == -1) {
                // Not downloaded and no network (fade picture and clear the button)
                viewHolder.mButtonImageView.setVisibility(View.INVISIBLE);
                viewHolder.mPictureImageFaderView.setVisibility(View.VISIBLE);
            } else if (imageId != 0) {
                viewHolder.mButtonImageView.setImageResource(imageId);
                viewHolder.mButtonImageView.setVisibility(View.VISIBLE);
                viewHolder.mPictureImageFaderView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mPictureImageFaderView.setVisibility(View.INVISIBLE);
                viewHolder.mButtonImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }

    private class CastDeviceUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast service reports whether it is playing, and the playing row's button shows
            // the opposite action.
            boolean isPlaying = intent.getExtras()
                    .getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
            mPlayPauseShowsPlay = !isPlaying;
        }
    }

    private class NavDrawerAdapter extends ArrayAdapter<NavDrawerListRow> {
        private ArrayList<NavDrawerListRow> mRowList;

        public NavDrawerAdapter(Context context, int resource,
                                int textViewResourceId,
                                ArrayList<NavDrawerListRow> mRowList
        ) {
            super(context, resource, textViewResourceId);
            setRows(mRowList);
        }

        public void setRows(ArrayList<NavDrawerListRow> list) {
            // The list is copied (shallow), so adding or removing rows in the caller's list later
            // does not change the drawer.
            mRowList = (ArrayList<ActivityBase.NavDrawerListRow>) list.clone();
        }

        @Override
        public int getCount() {
            return mRowList.size();
        }

        @Override
        public int getItemViewType(int position) {
            NavDrawerListRow node = mRowList.get(position);

            // Type 1 rows use the layout with a separator. This must agree with getViewTypeCount,
            // so that recycled views come back with the right layout.
            if (node.getDrawSeparatorAfter())
                return 1;

            return 0;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout is chosen only at inflation. A recycled view already has the layout
                // for its type, because the type count keeps the two kinds apart.
                int resource = R.layout.list_item_nav_drawer_no_separator;

                if (getItemViewType(position) == 1)
                    resource = R.layout.list_item_nav_drawer_plus_separator;

                convertView = getLayoutInflater().inflate(resource, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);
            title.setText(mRowList.get(position).getTitle());

            ImageView iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            iconView.setImageDrawable(mRowList.get(position).getIcon());

            // Flip some icons
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                boolean icuIsRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
                if (icuIsRtl) {
                    int cmd = mRowList.get(position).getCmd();
                    boolean isFirst = cmd == R.id.action_this_program || cmd == R.id.action_whole_set;
                    // Commands other than these two are set back to 0 so that a recycled icon does
                    // not stay mirrored.
                    iconView.setRotationY(isFirst ? 180.0f : 0f);
                }
            }

            int cmd = mRowList.get(position).getCmd();
            Class<?> theClass = getActivityClassForCommand(cmd);

            // A background of 0 is transparent. Setting it on every bind clears any highlight left
            // on a recycled row.
            int background = 0;
            if (theClass != null) {
                // Highlight the row of the current activity
                String classNameCurr = theClass.getName();
                String classNameThis = ActivityBase.this.getClass().getName();
                // The row is highlighted when its command opens the activity that is showing the
                // drawer.
                if (classNameCurr.equals(classNameThis))
                    background = ContextCompat.getColor(getApplicationContext(), R.color.nav_menu_item_background_current);
            }

            convertView.setBackgroundColor(background);

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    private class NavDrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            selectNavDrawerListItem(position);
        }
    }

    private class NavDrawerListRow {
        private String mTitle;
        private Drawable mIcon;
        private boolean mDrawSeparatorAfter;
        private int mCmd;

        public NavDrawerListRow(String title, Drawable icon,
                                boolean drawSeparatorAfter, int cmd) {
            this.mTitle = title;
            this.mIcon = icon;
            this.mDrawSeparatorAfter = drawSeparatorAfter;
            this.mCmd = cmd;
        }

        public String getTitle() {
            return mTitle;
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public boolean getDrawSeparatorAfter() {
            return mDrawSeparatorAfter;
        }

        public int getCmd() {
            return mCmd;
        }
    }
}
