/*
 * Logs the id and title of each item in the current Cast session's media queue, one item at a
 * time. The Cast MediaQueue returns null for an item that is not cached yet, requests it, and
 * later reports it through itemsUpdatedAtIndexes. The walk stops at the first null item, registers
 * a callback for that index, and runs again 5 ms after the index is updated. The item count, the
 * ids and the current index persist in fields across passes and across pause and resume, so each
 * pass continues where the last one stopped. The callback is removed on pause, once the walk is
 * done, and on any error.
 */
package net.landerio.fivefishv2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastQueueViewerActivity extends FragmentActivity {

    private static final String LOG_TAG = net.landerio.fivefishv2.CastQueueViewerActivity.class
            .getSimpleName();

    private MediaQueue.Callback mCallback;
    private MediaQueue mMediaQueue;
    private int mItemCount;
    private int[] mItemIds;
    /**
     * Index of the next item to log. The callback waits for this index, and the walk resumes from
     * it on the next pass.
     */
    private int mIndexOfItemBeingFetched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        unregisterQueueCallback();
        super.onPause();
    }

    private void unregisterQueueCallback() {
        if (mMediaQueue != null && mCallback != null) {
            mMediaQueue.unregisterCallback(mCallback);
        }
        // The field is cleared even when nothing was registered, so a later pass always starts
        // without a stale callback.
        mCallback = null;
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        loadDataOnMainThreadOneByOne();
    }

    private static SessionManager getSessionManager() {
        CastContext castContext = CastContext.getSharedInstance(FivefishV2Application.getInstance().getApplicationContext());
        return castContext.getSessionManager();
    }

    private static CastSession getCastSession() {
        final SessionManager sessionManager = getSessionManager();
        if(sessionManager == null) {
            return null;
        }
        return sessionManager.getCurrentCastSession();
    }

    private void loadDataOnMainThreadOneByOne() {
        // Any callback left from an earlier pass is removed before a new one is registered, so
        // only one is active at a time.
        unregisterQueueCallback();

        CastSession castSession = getCastSession();
        if(castSession == null) {
            Log.e(LOG_TAG, "castSession is null");
            return;
        }

        try {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                Log.e(LOG_TAG, "remoteMediaClient is null");
                return;
            }

            final MediaQueue mediaQueue = remoteMediaClient.getMediaQueue();
            if (mediaQueue == null) {
                Log.e(LOG_TAG, "mediaQueue is null");
                return;
            }

            mCallback = new MediaQueue.Callback() {
                @Override
                public void itemsUpdatedAtIndexes(int[] indexes) {
                    super.itemsUpdatedAtIndexes(indexes);

                    boolean itemBeingFetchedFound = false;
                    for (int i = 0; i < indexes.length; i++) {
                        // Only the index being waited for counts. Updates that list other indexes
                        // are ignored and leave the callback registered.
                        if (indexes[i] == mIndexOfItemBeingFetched) {
                            itemBeingFetchedFound = true;
                        }
                    }

                    if (itemBeingFetchedFound) {

                        if (mCallback != null) {
                            mediaQueue.unregisterCallback(this);
                        }

                        // Make this recursive inside the UI thread
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadDataOnMainThreadOneByOne();
                            }
                        }, 5L);
                    }
                }
            };
            mMediaQueue = mediaQueue;
            mediaQueue.registerCallback(mCallback);

            // Do this once on first pass
            if (mItemCount == 0) {
                mItemCount = mediaQueue.getItemCount();
                Log.d(LOG_TAG, "itemCount = " + mItemCount);

                // Item ids for the whole queue
                mItemIds = mediaQueue.getItemIds();

                // Start from the first item
                mIndexOfItemBeingFetched = 0;
            }

            // Example: in a queue of three items with only the first two cached, items 0 and 1 are
            // logged. At index 2 the pass returns with the callback registered. When index 2 is
            // updated, the next pass logs it, reaches 3 and finishes.
            for ( ; mIndexOfItemBeingFetched < mItemCount; mIndexOfItemBeingFetched++) {

                MediaQueueItem item = mediaQueue.getItemAtIndex(mIndexOfItemBeingFetched);
                if (item == null) {
                    return;
                }

                String title = item.getMedia().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE");
                Log.d(LOG_TAG, "item " + mIndexOfItemBeingFetched + " id=" + mItemIds[mIndexOfItemBeingFetched ] + " title = " + title);
            }

            Log.d(LOG_TAG, "*** DONE ***");
            // The whole queue has been logged, so the callback is no longer needed.
            unregisterQueueCallback();

        } catch(Exception e) {
            // On any exception the walk ends with the callback removed. The message is logged only
            // when there is one.
            unregisterQueueCallback();
            if(e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }
}
