/*
 * Serializable record of one language: its name and id, flags for which kinds of content and
 * relations it has, a program count, and phonetic codes from Apache Commons Codec's
 * DoubleMetaphone. The shorter constructors set every flag they don't take to false, and the
 * twelve-flag constructor delegates to the full one with a program count of 0. Phonetic codes stay
 * null until createPhoneticCode is called; it encodes only the part of the name before the first
 * tab, in both primary and alternate form.
 */
package net.landerio.fivefishv2;

import java.io.Serializable;

import org.apache.commons.codec.language.DoubleMetaphone;

public class LanguageDataType implements Serializable {
    private String mLanguageName;
    private String mLanguageId;
    private boolean mHasAudioSample;
    private boolean mHasGrn;
    private boolean mHasJf;
    private boolean mHasDbp;
    private boolean mHasDbl;
    private boolean mHasChildren;
    private boolean mHasParent;
    private boolean mHasGrnAudio;
    private boolean mHasGrnVideo;
    private boolean mHasDbpVideo;

    private int mNumPrograms;

    /**
     * One static encoder is shared by every instance and by the static getPhoneticCode; being
     * static, it is not part of the serialized state.
     */
    private static final DoubleMetaphone DM_OBJECT = new DoubleMetaphone();
    /**
     * Primary and alternate Double Metaphone codes of the name; both are null until
     * createPhoneticCode runs.
     */
    private String mPhoneticCode1, mPhoneticCode2;
    /**
     * Within this class it is only assigned false, in each constructor.
     */
    private boolean mPhoneticMatch;

    // A language can be constructed with just the language name and the GRN language ID.
    // Here, hasAudioSample = false, hasChildren = false, hasDbl = false
    public LanguageDataType(String languageName, String languageId) {
        mLanguageName = languageName;
        mLanguageId = languageId;
        mHasAudioSample = false;
        mHasGrn = false;
        mHasJf = false;
        mHasDbp = false;
        mHasDbl = false;
        mHasChildren = false;
        mHasParent = false;
        mHasGrnAudio = false;
        mHasGrnVideo = false;
        mHasDbpVideo = false;
        mNumPrograms = 0;

        mPhoneticCode1 = null;
        mPhoneticCode2 = null;
        mPhoneticMatch = false;
    }

    /**
     * Sets only the audio-sample flag and program count from the arguments; every content and
     * relation flag stays false.
     */
    public LanguageDataType(String languageName, String languageId, boolean hasAudioSample, int numPrograms) {
        mLanguageName = languageName;
        mLanguageId = languageId;
        mHasAudioSample = hasAudioSample;
        mHasGrn = false;
        mHasJf = false;
        mHasDbp = false;
        mHasDbl = false;
        mHasChildren = false;
        mHasParent = false;
        mHasGrnAudio = false;
        mHasGrnVideo = false;
        mHasDbpVideo = false;
        mNumPrograms = numPrograms;

        mPhoneticCode1 = null;
        mPhoneticCode2 = null;
        mPhoneticMatch = false;
    }

    public LanguageDataType(String languageName,
                            String languageId,
                            boolean hasAudioSample,
                            boolean hasGrn,
                            boolean hasJf,
                            boolean hasDbp,
                            boolean hasDbl,
                            boolean hasChildren,
                            boolean hasParent,
                            boolean hasGrnAudio,
                            boolean hasGrnVideo,
                            boolean hasDbpVideo) {
        // Delegates with a program count of 0.
        this(languageName, languageId, hasAudioSample, hasGrn, hasJf, hasDbp, hasDbl, hasChildren, hasParent, hasGrnAudio, hasGrnVideo, hasDbpVideo, 0);
    }

    // Parameterised constructor
    public LanguageDataType(String languageName,
                            String languageId,
                            boolean hasAudioSample,
                            boolean hasGrn,
                            boolean hasJf,
                            boolean hasDbp,
                            boolean hasDbl,
                            boolean hasChildren,
                            boolean hasParent,
                            boolean hasGrnAudio,
                            boolean hasGrnVideo,
                            boolean hasDbpVideo,
                            int numPrograms) {
        mLanguageName = languageName;
        mLanguageId = languageId;
        mHasAudioSample = hasAudioSample;
        mHasGrn = hasGrn;
        mHasJf = hasJf;
        mHasDbp = hasDbp;
        mHasDbl = hasDbl;
        mHasChildren = hasChildren;
        mHasParent = hasParent;
        mHasGrnAudio = hasGrnAudio;
        mHasGrnVideo = hasGrnVideo;
        mHasDbpVideo = hasDbpVideo;
        mNumPrograms = numPrograms;

        mPhoneticCode1 = null;
        mPhoneticCode2 = null;
        mPhoneticMatch = false;
    }

    public String getLanguageName() {
        return mLanguageName;
    }

    @Override
    public String toString() {
        // Returns just the name, without the id, so list adapters and string concatenation show
        // the plain language name.
        return getLanguageName();
    }

    public String getLanguageNameWithId() {
        // The id is appended only when the preference is on and the id is non-empty: name "Name"
        // with id "123" gives "Name ( 123 )". A null id throws NullPointerException only when the
        // preference is on, because && short-circuits before length() otherwise.
        return (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds() && mLanguageId.length() > 0) ?
                mLanguageName + " ( " + mLanguageId +" )" : mLanguageName;
    }


    public String getLanguageId() {return mLanguageId;}

    public boolean getHasAudioSample() {
        return mHasAudioSample;
    }

    public boolean getHasGrn() {
        return mHasGrn;
    }

    public boolean getHasJf() {
        return mHasJf;
    }

    public void setHasJf(boolean hasJf) {
        mHasJf = hasJf;
    }

    public boolean getHasDbp() {
        return mHasDbp;
    }

    public void setHasDbp(boolean hasDbp) {
        mHasDbp = hasDbp;
    }

    public boolean getHasDbl() {
        return mHasDbl;
    }

    public void setHasDbl(boolean hasDbl) {
        mHasDbl = hasDbl;
    }

    //Returns true if this is a parent language and has languages under it
    public boolean getHasChildren() { return mHasChildren; }

    public boolean getHasGrnAudio() { return mHasGrnAudio; }

    public void setHasGrnAudio(boolean hasGrnAudio) { mHasGrnAudio = hasGrnAudio; }

    public boolean getHasGrnVideo() { return mHasGrnVideo; }

    public void setHasGrnVideo(boolean hasGrnVideo) { mHasGrnVideo = hasGrnVideo; }

    public boolean getHasDbpVideo() { return mHasDbpVideo; }

    public void setHasDbpVideo(boolean hasDbpVideo) { mHasDbpVideo = hasDbpVideo; }

    public int getNumPrograms() { return mNumPrograms; }

    public void setNumPrograms(int numPrograms) { mNumPrograms = numPrograms; }

    /**
     * Passing true returns the alternate encoding and false the primary one. The Boolean is
     * unboxed, so a null argument throws NullPointerException.
     */
    public static String getPhoneticCode(String actualString, Boolean alternate) {
       return DM_OBJECT.doubleMetaphone(actualString, alternate);
    }

    public void createPhoneticCode() {
        // Text after the first tab is ignored: "Name\tExtra" is encoded as "Name", and a name
        // without a tab is encoded whole.
        int firstTabIndex = mLanguageName.indexOf('\t');
        String language = (firstTabIndex < 0) ? mLanguageName : mLanguageName.substring(0, firstTabIndex);
        mPhoneticCode1 = getPhoneticCode(language, false);
        mPhoneticCode2 = getPhoneticCode(language, true);
    }

    public boolean getPhoneticMatch() {
        return mPhoneticMatch;
    }
}
