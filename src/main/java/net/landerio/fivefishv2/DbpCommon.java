/*
 * Static helpers convert between two id forms. A bible id is a three-character language id, then
 * the version id, then one flag character. A program id has the form
 * "DBP#<lang>#<version>#<flag>". In both forms the flag is "V" for video, "1" for drama and "0"
 * for audio, and video takes precedence over drama. Other helpers build a cover image URL, display
 * version names, and an SQL expression that yields program ids inside queries.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.global.Utility;

public class DbpCommon {

    // DBP program ids look like: DBP#<lang_id>#<version_id>#<flag>
    public static boolean isDbpProgramId(String programId) {
        // Only the prefix is checked; the rest of the id is not validated.
        return programId.startsWith("DBP#");
    }

    // makeProgramIdFromBibleId(bibleId) = DBP#<lang_id>#<version_id>#<flag>
    // where bibleId = <lang_id>|<version_id>|<flag>
    public static String makeProgramIdFromBibleId(String bibleId) {
        // bibleId = <lang_id>|<version_id>|<flag>
        int flagIndexFromLeft = bibleId.length() - 1;
        // The language id is always the first three characters and the version id is everything up
        // to the final flag character, e.g. "ABCXYZ1" gives "DBP#ABC#XYZ#1".
        int languageIdLen = 3;
        // lang_id
        String languageId = bibleId.substring(0, languageIdLen);
        // version_id
        String versionId = bibleId.substring(languageIdLen, flagIndexFromLeft);
        // flag (Audio/Drama/Video)
        boolean isDrama = (bibleId.substring(flagIndexFromLeft, flagIndexFromLeft + 1).equals("1"))?true:false;
        // A flag that is neither "1" nor "V" leaves both false, which makeProgramId writes as "0".
        boolean isVideo = (bibleId.substring(flagIndexFromLeft, flagIndexFromLeft + 1).equals("V"))?true:false;

        return makeProgramId(languageId, versionId, isDrama, isVideo);
    }

    /**
     * When both flags are true, video wins, giving "V".
     */
    public static String makeProgramId(String languageId, String versionId, boolean isDrama, boolean isVideo) {
        // programId = "DBP#<lang_id>#<version_id>#<flag>"
        return "DBP#" + languageId + "#" + versionId + "#" + (isVideo?"V":(isDrama?"1":"0"));
    }

    public static String getDbpLanguageIdFromBibleId(String bibleId) {
        // Ids that are null or shorter than seven characters give null from this and the three
        // getters below.
        if ((bibleId == null) || (bibleId.length() < 7))
            return null;

        return bibleId.substring(0, 3);
    }

    public static String getDbpVersionIdFromBibleId(String bibleId) {
        if ((bibleId == null) || (bibleId.length() < 7))
            return null;

        // Drops the three-character language id and the trailing flag character.
        return bibleId.substring(3, bibleId.length() - 1);
    }

    public static Boolean getDbpIsDramaFromBibleId(String bibleId) {
        if ((bibleId == null) || (bibleId.length() < 7))
            return null;

        return (bibleId.substring(bibleId.length() - 1, bibleId.length()).equals("1"))?true:false;
    }

    public static Boolean getDbpIsVideoFromBibleId(String bibleId) {
        if ((bibleId == null) || (bibleId.length() < 7))
            return null;

        return (bibleId.substring(bibleId.length() - 1, bibleId.length()).equals("V"))?true:false;
    }

    public static String getDbpLanguageIdFromProgramId(String programId) {
        // programId = DBP#<lang_id>#<version_id>#<flag>
        String[] idParts = programId.substring(4).split("#");
        if (idParts.length != 3)
            return null;
        else if (idParts[0].length() == 0)
            return null;
        else if (idParts[1].length() == 0)
            return null;
        else if (idParts[2].length() == 0)
            return null;
        else
            return idParts[0];
    }

    public static String getDbpVersionIdFromProgramId(String programId) {
        // programId = DBP#<lang_id>#<version_id>#<flag>
        String[] idParts = programId.substring(4).split("#");
        if (idParts.length != 3)
            return null;
        else if (idParts[0].length() == 0)
            return null;
        else if (idParts[1].length() == 0)
            return null;
        else if (idParts[2].length() == 0)
            return null;
        else
            return idParts[1];
    }

    public static Boolean getDbpIsDramaFromProgramId(String programId) {
        // programId = DBP#<lang_id>#<version_id>#<flag>
        String[] idParts = programId.substring(4).split("#");
        if (idParts.length != 3)
            return null;
        else if (idParts[0].length() == 0)
            return null;
        else if (idParts[1].length() == 0)
            return null;
        else if (idParts[2].length() == 0)
            return null;
        else
            return (idParts[2].equals("1"))?true:false;
    }

    public static Boolean getDbpIsVideoFromProgramId(String programId) {
        // programId = DBP#<lang_id>#<version_id>#<flag>
        String[] idParts = programId.substring(4).split("#");
        if (idParts.length != 3)
            return null;
        else if (idParts[0].length() == 0)
            return null;
        else if (idParts[1].length() == 0)
            return null;
        else if (idParts[2].length() == 0)
            return null;
        else
            return (idParts[2].equals("V"))?true:false;
    }

    // bibleId = <lang_id><version_id><flag>
    // maps Audio = 0, Video = V, Drama = 1
    public static String makeDbpBibleId(String languageId, String versionId, boolean isDrama, boolean isVideo) {
        // Inverse of the bible id getters, e.g. "ABC", "XYZ", drama, not video gives "ABCXYZ1".
        return languageId + versionId + (isVideo?"V":(isDrama?"1":"0"));
    }

    public static String getDbpBibleIdFromProgramId(String programId) {
        // Joins the four program id getters, so "DBP#ABC#XYZ#1" becomes "ABCXYZ1".
        return makeDbpBibleId(getDbpLanguageIdFromProgramId(programId), getDbpVersionIdFromProgramId(programId), getDbpIsDramaFromProgramId(programId), getDbpIsVideoFromProgramId(programId));
    }

    public static String getDbpImageUrl(String languageId, String versionId) {
        final String rootUrl;
        // The language id and version id together fill the %1$s slot of the URL pattern.
        String volumeId = languageId + versionId;

        // SDK versions below 20 get the pattern passed through Utility.forceHttp.
        if (Build.VERSION.SDK_INT < 20)
            // older Android versions get the "http" equivalent of this url
            rootUrl = Utility.forceHttp("https://cloud.faithcomesbyhearing.com/volumeart/125x125/%1$s.jpg");
        else
            rootUrl = "https://cloud.faithcomesbyhearing.com/volumeart/125x125/%1$s.jpg";
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, rootUrl, volumeId);
    }

    // strips "Drama"/"Non Drama" from the version name, then appends the movie type,
    // or the drama/audio type when showType is set
    public static String formatVersionName(Context context, String versionName, boolean isDrama, boolean showType, boolean isVideo) {
        // "Non Drama " is removed before "Drama "; in the reverse order "Non Drama NT" would
        // become "Non NT" rather than "NT".
        String result = versionName.replace("Non Drama ", "").replace("Drama ", "");
        // The movie suffix is added even when showType is false, and in that case no drama or
        // audio suffix follows.
        if (isVideo)
            result += (" " + context.getString(R.string.movie));
        else if (showType)
            result += (" " + (isDrama?context.getString(R.string.drama):context.getString(R.string.audio)));
        return result;
    }

    public static String makeProgramIdForSql() {
        // SQL expression building DBP#<first 3 chars of version_id>#<rest of version_id>#<flag>
        // where flag is V = Movie, 0 = Audio, 1 = Drama
        return "'DBP#'|| SUBSTR(V.version_id, 1, 3) || '#'|| SUBSTR(V.version_id, 4) || '#'|| CASE V.has_video WHEN 1 THEN 'V' ELSE (CASE V.is_drama WHEN 0 THEN '0' ELSE '1' END) END";
    }
}
