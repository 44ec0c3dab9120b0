/*
 * Supplies gallery items for a list of tracks, each showing one track picture sized to the owner
 * view and, optionally, the track's script rendered as HTML. getView picks the picture for the
 * current picture index and loads it with the program and category pictures as fallbacks. It
 * scales the picture either to fit or to fill the width, then sizes the ImageView with centring
 * padding. displayPictureForTrackWithId and updateTrackPicture redraw one visible item in place by
 * calling getView on its existing child view.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.landerio.fivefish.R;

public class PlayerDetailAdapter extends ArrayAdapter<TrackDataType> {

    private final static String LOG_TAG = PlayerDetailAdapter.class.getSimpleName();

    private boolean mDisplayScript = false;
    private String mCategoryPicture;
    private String mProgramPicture;

    private final ArrayList<TrackDataType> mTracks;
    private final Context mContext;
    /**
     * Holds one list of candidate pictures per track position, in the same order as mTracks. It
     * may be null, in which case getView builds a one-picture list from the track itself.
     */
    private final ArrayList<ArrayList<TrackPictureDataType>> mTrackPictures;
    /**
     * Indexes into each track's picture list; getView clamps it to the last picture of a track
     * that has fewer.
     */
    private int mCurrentTrackPictureIndex;
    /**
     * When true, images fit inside the target in both directions whatever the orientation.
     */
    private boolean mFullScreenMode;
    /**
     * Held weakly; it supplies the target size in getView and serves as the Gallery in the redraw
     * methods.
     */
    private WeakReference<View> mOwnerView;
    private int mImageHeight; // Height of displayed image
    private int mImageWidth; // Width of displayed image
    private int mImageHorizPadding; // Horiz. padding of displayed image
    private int mImageVertPadding; // Vert. padding of displayed image


    public PlayerDetailAdapter(Context context, int resource,
                               ArrayList<TrackDataType> tracks,
                               ArrayList<ArrayList<TrackPictureDataType>> trackPictures,
                               String categoryPicture,
                               String programPicture) {

        super(context, resource, tracks);
        this.mContext = context;
        this.mTracks = tracks;
        this.mTrackPictures = trackPictures;
        this.mCategoryPicture = categoryPicture;
        this.mProgramPicture = programPicture;
        this.mCurrentTrackPictureIndex = 0;
    }


    /**
     * Must be called before displayPictureForTrackWithId or updateTrackPicture. Those call
     * mOwnerView.get() directly and cast it to Gallery, so the view passed here must be a Gallery.
     */
    public void setOwnerView(View ownerView) {
        mOwnerView = new WeakReference<>(ownerView);
    }


    public void setFullScreenMode(boolean fullScreenMode) {
        mFullScreenMode = fullScreenMode;
    }


    public int getImageHeight() { return mImageHeight; }


    public int getImageWidth() { return mImageWidth; }


    public int getImageHorizPadding() { return mImageHorizPadding; }


    public int getImageVertPadding() { return mImageVertPadding; }


    /**
     * Affects only items built after the call; existing views keep their picture until getView
     * runs for them again.
     */
    public void setCurrentTrackPictureIndex(int currentTrackPictureIndex) {
        this.mCurrentTrackPictureIndex = currentTrackPictureIndex;
    }


    public boolean getDisplayScript() {
        return mDisplayScript;
    }


    public void setDisplayScript(boolean displayScript) {
        this.mDisplayScript = displayScript;
    }


    /**
     * Sums left and right padding, plus left and right margins when the layout params carry
     * margins, for v and each View ancestor up the parent chain. For example, padding 8+8 inside a
     * parent with margins 16+16 gives 48.
     */
    private int accumulateMarginAndPaddingForWidth( View v )
    {
        int w = 0;
        w += v.getPaddingLeft() + v.getPaddingRight();
        if( ViewGroup.MarginLayoutParams.class.isInstance(v.getLayoutParams()) ) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            w += margins.leftMargin + margins.rightMargin;
        }
        if( v.getParent() != null && View.class.isInstance(v.getParent()) )
        {
            w += accumulateMarginAndPaddingForWidth((View) v.getParent());
        }
        return w;
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder vh;

        TrackDataType currentTrack = mTracks.get(position);

        // Let's retrieve the picture for this track... or a default one in case
        // pictures weren't properly prepared
        ArrayList<TrackPictureDataType> pictures;
        // Without prepared pictures, a one-element list is built from the track's own picture file
        // name.
        if( mTrackPictures != null ) {
            pictures = mTrackPictures.get(position);
        } else {
            pictures = new ArrayList<>();
            pictures.add(new TrackPictureDataType(currentTrack.getTrackPictureFileName(), 100));
        }
        // We pick the track picture appropriate for the picture index
        int ix = Math.min(mCurrentTrackPictureIndex, pictures.size()-1);
        // Uses the clamped index; for example, index 3 on a track with two pictures uses
        // pictures.get(1).
        TrackPictureDataType picture = pictures.get(ix);

        // Reused views carry their ViewHolder as a tag; new views are inflated from
        // player_track_image and tagged here.
        if( convertView == null ) {
            LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.player_track_image, null, false);
            vh = new ViewHolder();
            vh.mImage = convertView.findViewById(R.id.detail_track_image);
            vh.mScript = convertView.findViewById(R.id.detail_track_script);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.mTrackId = currentTrack.getTrackId();
        vh.mPictureRequired = false;

        Bitmap bitmap = ProgramCommon.getProgramOrTrackImageBitmap(
                mContext, picture.getPictureFileName(), mProgramPicture, mCategoryPicture);
        // A missing bitmap is replaced by a 1x1 white bitmap so the scaling below still has a
        // source.
        if( bitmap == null ) {
            Log.e(LOG_TAG, "ProgramCommon.getProgramOrTrackImageBitmap: error retrieving bitmap");
            bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
            bitmap.setPixel(0,0, Color.WHITE);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Log.d(LOG_TAG, "Gallery img src: width=" + w + ", height=" + h);

        if( w <= 0 || h <= 0 ) {
            bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
            bitmap.setPixel(0,0, Color.WHITE);
        }

        // Keep the source size; w and h are reused below for the target size
        int srcWidth = w;
        int srcHeight = h;

        // The source aspect is width over height; for example, 800x600 gives 1.33.
        float src_aspect = ((float)w) / ((float)h);

        // Retrieve the target size for the image
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // For target aspect ratio, we need the metrics of width and height, including padding and margins
        h = 0;
        w = 0;
        // The target is the owner view's measured size minus its padding, which is zero before the
        // owner has been measured.
        if( this.mOwnerView != null && mOwnerView.get() != null ) {
            View root = mOwnerView.get();
            w = root.getMeasuredWidth() - root.getPaddingLeft() - root.getPaddingRight();
            h = root.getMeasuredHeight() - root.getPaddingBottom() - root.getPaddingTop();
            Log.d(LOG_TAG, "OwnerView : h=" + h + ", w=" + w);
        }
        // Falls back to the display size when the owner is absent or unmeasured. The width is
        // narrowed by the padding and margins of the owner and its ancestors.
        if( h == 0 || w == 0 ) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            w = metrics.widthPixels;
            h = metrics.heightPixels;
            if( this.mOwnerView != null && mOwnerView.get() != null ) {
                w = w - accumulateMarginAndPaddingForWidth(mOwnerView.get());
            }
            Log.d(LOG_TAG, "Fullscreen : h=" + h + ", w=" + w);
        }

        float trgt_aspect = ((float)w) / ((float)h);

        // Note that the target is the whole gallery area, not the gallery item area.

        float scale;
        int trgt_hpad;
        int trgt_vpad;

        // In full-screen mode or any non-portrait orientation, the image fits inside the target.
        // In portrait outside full-screen it fills the target width, and its height follows the
        // aspect ratio.
        if( mFullScreenMode || mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ) {

            // For example, an 800x600 source in a 1000x500 target gives min(1.25, 0.833) = 0.833,
            // so the image is about 667x500. Because 1.33 < 2.0, horizontal padding is used:
            // trgt_hpad = (1000 - 666.7) / 2 = 166.
            scale = Math.min( w / ((float)srcWidth), h / ((float)srcHeight) );

            if (src_aspect < trgt_aspect) {
                // The source is taller than the target, so we need to add horizontal padding around the image
                trgt_hpad = (int)((w - srcWidth * scale) / 2.0f);
                trgt_vpad = 0;
            } else {
                // The source is at least as wide as target, we need to add
                // vertical padding - note this cancels out if src has same aspect ratio
                trgt_vpad = (int)((h - srcHeight * scale) / 2.0f);
                trgt_hpad = 0;
            }

        } else {
            // Portrait example: 800x600 in a 400-wide target gives scale 0.5 and a 400x300 image
            // with no padding.
            scale = w / ((float)srcWidth);
            trgt_hpad = 0;
            trgt_vpad = 0;
        }

        Matrix m = new Matrix();
        m.postScale( scale, scale );

        // Scales by resampling into a new filtered bitmap, so the ImageView shows it at its own
        // pixel size.
        bitmap = Bitmap.createBitmap( bitmap, 0, 0, srcWidth, srcHeight, m, true );

        Log.d(LOG_TAG, "Image for Gallery: h=" + bitmap.getHeight() + ", w=" + bitmap.getWidth());
        Log.d(LOG_TAG, "-----------------------------------------------------");

        vh.mImage.setImageDrawable( new BitmapDrawable(bitmap) );

        //noinspection SuspiciousNameCombination
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vh.mImage.getLayoutParams();
        // The ImageView gets the scaled bitmap plus padding on both sides, so it spans the whole
        // target in the fitted direction. In the example above it is about 667 + 2*166 = 999 wide.
        params.width = bitmap.getWidth() + trgt_hpad*2;
        params.height = bitmap.getHeight() + trgt_vpad*2;
        vh.mImage.setLayoutParams(params);

        // These four fields are overwritten on every getView call, so the getters report the most
        // recently built item, not any given position.
        mImageHeight = params.height;
        mImageWidth = params.width;
        mImageHorizPadding = trgt_hpad;
        mImageVertPadding = trgt_vpad;

        // The script view shows only in script mode; an empty script is replaced by
        // det_no_script_is_available before HTML rendering.
        if( mDisplayScript ) {
            String scriptText = currentTrack.getTrackScriptTextForDisplayAsHTML();
            if( scriptText.length() == 0 ) {
                scriptText = mContext.getString(R.string.det_no_script_is_available);
            }
            vh.mScript.setText( Html.fromHtml(scriptText) );
            vh.mScript.setVisibility(View.VISIBLE);
        } else {
            vh.mScript.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Redraws the first visible item whose track id equals id, passing its current child view to
     * getView; tracks outside the visible range are not touched. The child index is the position
     * minus getFirstVisiblePosition, so positions 4 to 6 map to children 0 to 2.
     */
    public void displayPictureForTrackWithId(int id) {

        Gallery gallery = (Gallery) mOwnerView.get();
        if( gallery != null ) {

            // Iterate only through the children that match the currently
            // visible track positions.
            int firstVisibleTrackPosition = gallery.getFirstVisiblePosition();
            int lastVisibleTrackPosition = gallery.getLastVisiblePosition();
            for( int i = firstVisibleTrackPosition; i <= lastVisibleTrackPosition; i++ ) {

                int off = i - firstVisibleTrackPosition;

                View convertView = gallery.getChildAt(off);

                TrackDataType track = mTracks.get(i);

                if( track.getTrackId() == id ) {
                    getView(i, convertView, gallery);
                    break;
                }
            }
        }
    }


    /**
     * Does the same in-place redraw, but matches fileName against the track's own
     * getTrackPictureFileName rather than the entry chosen from mTrackPictures.
     */
    public void updateTrackPicture(String fileName) {

        Gallery gallery = (Gallery) mOwnerView.get();
        if( gallery != null ) {

            // Iterate only through the children that match the currently
            // visible track positions.
            //
            // Explanation of getChildAt:
            // getChildAt(i) aims to return the view displayed i times from the
            // top visible position. The top visible position index is retrieved via
            // getFirstVisiblePosition.
            int firstVisibleTrackPosition = gallery.getFirstVisiblePosition();
            int lastVisibleTrackPosition = gallery.getLastVisiblePosition();
            for( int i = firstVisibleTrackPosition; i <= lastVisibleTrackPosition; i++ ) {

                int off = i - firstVisibleTrackPosition;

                View convertView = gallery.getChildAt(off);
                ViewHolder vh = (ViewHolder) convertView.getTag();

                TrackDataType track = mTracks.get(i);

                if( track.getTrackPictureFileName().equals(fileName) ) {
                    Log.v(LOG_TAG, "updateTrackPicture: " + fileName + ", at pos="+i);
                    getView(i, convertView, gallery);
                    break;
                }
            }
        }
    }


    /**
     * Caches the image and script views of an inflated item. Equality and hash use only the owning
     * adapter and mTrackId, so the cached views play no part.
     */
    private class ViewHolder {
        private ImageView mImage;
        private TextView mScript;
        private int mTrackId;
        private boolean mPictureRequired;
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + mTrackId;
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ViewHolder other = (ViewHolder) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            return mTrackId == other.mTrackId;
        }
        private PlayerDetailAdapter getOuterType() {
            return PlayerDetailAdapter.this;
        }
    }
}
