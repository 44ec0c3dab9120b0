/*
 * Wraps one BibleCommon.BibleMetadata, built from the constructor's arguments, and loads it off
 * the main thread. The Boolean result reports whether the load succeeded, and callers read the
 * loaded data through getMetadata.
 */
package net.landerio.fivefishv2;

import android.content.Context;

import net.landerio.fivefish.common.ConcurrentAsyncTask;

public class DbpLoadBibleMetadataTask extends ConcurrentAsyncTask<Void,Void,Boolean>
{

    private BibleCommon.BibleMetadata mMetadata;

    public DbpLoadBibleMetadataTask(
            Context context,
            boolean isVideoProgram,
            String languageCode,
            String versionCode,
            boolean isDramatized,
            String grnLanguageId,
            String dbpBibleId,
            String dblBibleId)
    {
        mMetadata = new BibleCommon.BibleMetadata(
                context,
                isVideoProgram,
                languageCode,
                versionCode,
                isDramatized,
                grnLanguageId,
                dbpBibleId,
                dblBibleId);
    }

    public BibleCommon.BibleMetadata getMetadata()
    {
        return mMetadata;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Passes the task itself to loadMetadata along with both flags, and returns its success
        // result unchanged.
        return mMetadata.loadMetadata(true, this, false);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

};
