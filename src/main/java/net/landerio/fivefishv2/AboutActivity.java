/*
 * Fills the About screen. onCreate inflates the about layout into the base activity's content
 * frame. It then gives each text view a string built from a format resource plus one or more HTML
 * anchors, converted to spans with HtmlCompat in legacy mode, scanned by Linkify for bare web
 * addresses and made tappable with LinkMovementMethod. The version line depends on store
 * information fetched first. A second routine, testDbp, reads every row of the DbpVersions table
 * under the database helper's lock and loads and logs metadata for each version.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.io.FileNotFoundException;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

import org.json.JSONException;

public class AboutActivity extends ActivityBase{

    // Variables
    @SuppressWarnings("unused")
    private static final String LOG_TAG = AboutActivity.class.getSimpleName();
    /**
     * Store details for CommonConstants.APP_STORE, fetched in onCreate before the version text is
     * built from them.
     */
    private AppStoreInfo mAppStoreInfo;

    @SuppressWarnings("UnusedParameters")
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Setup view
        super.onCreate(savedInstanceState);
        // super.onCreate must run first, since content_frame belongs to the base activity's
        // layout. Inflating into that frame attaches the about views, which is why the
        // findViewById calls below can find them.
        FrameLayout flContent = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_about, flContent);

        // Load app store information
        mAppStoreInfo = FivefishV2Application.getInstance().getAppStoreInfo(CommonConstants.APP_STORE);

        // Set copyright information
        int displayStartYear, thisYear;
        String encodeStartYearString = "2012";
        String encodeLastYearString = "2023";
        displayStartYear = Integer.parseInt(encodeStartYearString);
        thisYear = Integer.parseInt(encodeLastYearString);
        TextView txtCopyright = (TextView)findViewById(R.id.txtCopyright);
        String copyright=String.format(getString(R.string.copyrightFormat),
                String.format("%d", displayStartYear),
                String.format("%d", thisYear));
        // The network name from resources is appended after a single space, outside the format
        // string.
        txtCopyright.setText(copyright + " " + getString(R.string.landeRioNetwork));

        // Set version
        TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
        txtAppVersion.setText(Utility.getAppVersionText(getApplicationContext(), mAppStoreInfo));

        // Link to site
        TextView txtSite = (TextView)findViewById(R.id.txtSite);
        // website_link_format must hold one placeholder for the anchor; legacy-mode HTML parsing
        // turns the anchor into a link span on the visible label.
        txtSite.setText(
            HtmlCompat.fromHtml(String.format(getString(R.string.website_link_format), "<a href=\"https://audio-app.example?app=6\">audio-app.example</a>"),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Linkify marks bare web addresses in the text, and LinkMovementMethod lets link spans
        // react to taps; the same three calls follow every linked view below.
        Linkify.addLinks(txtSite, Linkify.WEB_URLS);
        txtSite.setMovementMethod(LinkMovementMethod.getInstance());

        // Link to text
        TextView txtText = (TextView)findViewById(R.id.txtText);
        // The link variable is reused for each single-link view that follows.
        String link = "<a href=\"http://org-site.example/en/pootle\">" + getString(R.string.landeRioText) + "</a>";
        txtText.setText(HtmlCompat.fromHtml(String.format(getString(R.string.text_link_format), link),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtText, Linkify.WEB_URLS);
        txtText.setMovementMethod(LinkMovementMethod.getInstance());

        // Link to Global Recordings Network
        TextView txtGRN = (TextView)findViewById(R.id.txtLandeRio);
        link = "<a href=\"http://org-site.example/\">" + getString(R.string.landeRioNetwork) + "</a>" ;
        txtGRN.setText(HtmlCompat.fromHtml(String.format(getString(R.string.visit_link_format), link),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtGRN, Linkify.WEB_URLS);
        txtGRN.setMovementMethod(LinkMovementMethod.getInstance());

        // To return to English GR website text
        TextView txtGRNExtra = (TextView)findViewById(R.id.txtLandeRioExtra);
        String visitGRFormat = getString(R.string.visit_link_format_extra1);
        String visitGRFormatAlt = getString(R.string.visit_link_format_extra1_alt);
        // Lower-casing lets the check below match the interface language code regardless of its
        // case.
        String language = SystemInfoHelper.getLocaleAsInterfaceLanguage().toLowerCase(Locale.getDefault());
        // The extra line is hidden only when both format strings are equal and the language is not
        // "en". For "fr" with identical strings it is GONE, while for "en" it is always shown.
        // When shown, the format is filled with the localized word for English first and the site
        // link second.
        if (visitGRFormat.equals(visitGRFormatAlt) && !language.equals("en")){
            // Alt string is the same as the default string and the locale is not English,
            // so hide this text
            txtGRNExtra.setVisibility(View.GONE);
        } else {
            link = "<a href=\""+ getString(R.string.gr_menu_url) + "\">" + getString(R.string.landeRioWebsite) + "</a>";
            txtGRNExtra.setText(HtmlCompat.fromHtml(String.format(visitGRFormat, getString(R.string.english), link),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
            Linkify.addLinks(txtGRNExtra, Linkify.WEB_URLS);
            txtGRNExtra.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Link to privacy policy
        TextView txtPrivacy = (TextView)findViewById(R.id.txtPrivacy);
        link = "<a href=\"http://org-site.example/privacy\">" + getString(R.string.privacyPolicy) + "</a>" ;
        txtPrivacy.setText(HtmlCompat.fromHtml(String.format(getString(R.string.visit_link_format_gr), link),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtPrivacy, Linkify.WEB_URLS);
        txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        // Links to other licenses
        TextView txtLicenses = (TextView)findViewById(R.id.txtLicenses);
        TextView txtLicenseMp3agic = (TextView)findViewById(R.id.txtLicenseMp3agic);
        TextView txtLicenseViewPagerIndicator = (TextView)findViewById(R.id.txtLicenseViewPagerIndicator);
        TextView txtLicenseApacheCommonsCodec = (TextView)findViewById(R.id.txtLicenseApacheCommonsCodec);
        // Each license format takes two anchors, the project link first and its license link
        // second; the Apache License anchor is shared by two of them.
        String linkMp3agicHomepage = "<a href=\"http://github.com/mpatric/mp3agic\">" + getString(R.string.mpatric_mp3agic_project_name) + "</a>";
        String linkMp3agicMitLicense = "<a href=\"https://raw.github.com/mpatric/mp3agic/master/mit-license.txt\">" + String.format(getString(R.string.mpatric_github_license), getString(R.string.mpatric_mp3agic_project_name)) + "</a>";
        String linkViewPagerIndicator = "<a href=\"http://viewpagerindicator.com\">" + getString(R.string.viewPagerProjectName) + "</a>";
        String linkApacheLicense20 = "<a href=\"http://www.apache.org/licenses/LICENSE-2.0\">" + getString(R.string.apache_license_2_0_name) +  "</a>";
        String linkApacheCommonsCodecProject = "<a href=\"https://commons.apache.org/proper/commons-codec/apidocs/org/apache/commons/codec/language/DoubleMetaphone.html\">" + getString(R.string.apache_commons_codec_project_name) + "</a>";
        String strLicenses = getString(R.string.thirdPartyLicenses);
        String strMp3AgicLicenseFormat = getString(R.string.mpatric_mp3agic_license_format);
        String strApacheCommonsCodecFormat = getString(R.string.apache_commons_codec_license_format);
        String strViewPagerFormat = getString(R.string.viewpager_project_license_format);
        String strMp3Agic = String.format(strMp3AgicLicenseFormat, linkMp3agicHomepage, linkMp3agicMitLicense);
        String strViewPager = String.format(strViewPagerFormat, linkViewPagerIndicator, linkApacheLicense20);
        String strApachecommonsCodec = String.format(strApacheCommonsCodecFormat, linkApacheCommonsCodecProject, linkApacheLicense20);

        // The heading string is parsed as HTML as it stands, with no format arguments.
        txtLicenses.setText(HtmlCompat.fromHtml(strLicenses,
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtLicenses, Linkify.WEB_URLS);
        txtLicenses.setMovementMethod(LinkMovementMethod.getInstance());

        txtLicenseMp3agic.setText(HtmlCompat.fromHtml(strMp3Agic,
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtLicenseMp3agic, Linkify.WEB_URLS);
        txtLicenseMp3agic.setMovementMethod(LinkMovementMethod.getInstance());

        txtLicenseViewPagerIndicator.setText(HtmlCompat.fromHtml(strViewPager,
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtLicenseViewPagerIndicator, Linkify.WEB_URLS);
        txtLicenseViewPagerIndicator.setMovementMethod(LinkMovementMethod.getInstance());

        txtLicenseApacheCommonsCodec.setText(HtmlCompat.fromHtml(strApachecommonsCodec,
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtLicenseApacheCommonsCodec, Linkify.WEB_URLS);
        txtLicenseApacheCommonsCodec.setMovementMethod(LinkMovementMethod.getInstance());

        // Only these four license views get locale-based gravity; the other views on the screen
        // are not passed to it.
        Utility.setGravityForLocale(txtLicenses);
        Utility.setGravityForLocale(txtLicenseMp3agic);
        Utility.setGravityForLocale(txtLicenseViewPagerIndicator);
        Utility.setGravityForLocale(txtLicenseApacheCommonsCodec);

        // Link to Creative Commons license
        TextView txtLicense = (TextView)findViewById(R.id.txtLicense);
        link = "<a href=\"http://creativecommons.org/licenses/by/4.0/legalcode\">" + getString(R.string.creativeLicense) + "</a>" ;
        txtLicense.setText(HtmlCompat.fromHtml(String.format(getString(R.string.license_link_format), link),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtLicense, Linkify.WEB_URLS);
        txtLicense.setMovementMethod(LinkMovementMethod.getInstance());

        // Link to Jesus Film Media
        TextView txtCopyright2 = (TextView)findViewById(R.id.txtCopyright2);
        link = "<a href=\"http://www.jesusfilm.org/content/jf/us/legal/copyright.html\">" + getString(R.string.jesusFilmMedia) + "</a>" ;
        txtCopyright2.setText(HtmlCompat.fromHtml(String.format(getString(R.string.copyright_link_format), link),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtCopyright2, Linkify.WEB_URLS);
        txtCopyright2.setMovementMethod(LinkMovementMethod.getInstance());

        // Links crediting the Bible version sources
        TextView txtCopyright4 = (TextView)findViewById(R.id.txtCopyright4);
        String linkBibleIs = "<a href=\"https://www.bible.is\">" + getString(R.string.biblePackageFromCopy) + "</a>";
        String linkDavar = "<a href=\"https://www.davarpartners.com\">" + getString(R.string.bible_copy_credit1) + "</a>";
        String linkBiblica = "<a href=\"https://www.biblica.com\">" + getString(R.string.bible_copy_credit3) + "</a>" ;
        // The format string takes three anchors in this order: the package source, then the two
        // credits.
        txtCopyright4.setText(HtmlCompat.fromHtml(String.format(getString(R.string.copyright_format_bible_versions),  linkBibleIs, linkDavar, linkBiblica),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtCopyright4, Linkify.WEB_URLS);
        txtCopyright4.setMovementMethod(LinkMovementMethod.getInstance());

        // Support links
        TextView txtCopyright3 = (TextView)findViewById(R.id.txtDeveloperSupport);
        // The support address comes from a string resource rather than a literal, so it can differ
        // per translation.
        String supportPage = getString(R.string.developerSupportPage);
        link = "<a href=\"" + supportPage + "\">" + getString(R.string.developerSupport) + "</a>" ;
        txtCopyright3.setText(HtmlCompat.fromHtml(String.format(getString(R.string.copyright_format_support), link),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        Linkify.addLinks(txtCopyright3, Linkify.WEB_URLS);
        txtCopyright3.setMovementMethod(LinkMovementMethod.getInstance());

        new Runnable(){
            @Override
            public void run(){
                try { testDbp(); }
                catch (JSONException e) { e.printStackTrace(); }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
    }
    /**
     * Reads every DbpVersions row in ORDER BY 1,2,3,4 order, meaning by the two version_id parts,
     * then the drama flag, then the name. For each row it builds a bible id, loads its stored
     * metadata and logs the title and version name. The whole read runs in a block synchronized on
     * the helper's lock object, so it excludes other code synchronized on that same object.
     */
    private void testDbp() throws JSONException, FileNotFoundException {
        FiveFishDatabaseHelper db = new FiveFishDatabaseHelper();
        synchronized(db.getDbLock()) {
            SQLiteDatabase database = db.getReadableDatabase();

            //+ Query all DbpVersions
            String sql = "SELECT SUBSTR(version_id, 1, 3), SUBSTR(version_id, 4), is_drama, version_name FROM DbpVersions ORDER BY 1,2,3,4";
            Cursor cursor = database.rawQuery(sql, new String[]{});
            //+ Loop over all DbpVersions
            if (cursor.moveToFirst()) {
                do {
                    String languageCode=cursor.getString(0);
                    String frontendVersionId=cursor.getString(1);
                    boolean isDrama=false;
                    // Only an is_drama value of exactly 1 counts as drama; any other number gives
                    // false and a drama digit of "0".
                    if (cursor.getInt(2)==1) isDrama=true;
                    String dramaText = "0";
                    if (isDrama) dramaText = "1";
                    String versionName = cursor.getString(3);
                    // SUBSTR is 1-based, so a version_id of "ABCDEF" with is_drama 1 gives
                    // languageCode "ABC", frontendVersionId "DEF" and bibleId "ABCDEF1".
                    String bibleId= languageCode + frontendVersionId + dramaText;
                    Log.d(LOG_TAG, "bibleId=" + bibleId + ", name=" + versionName);

                    //+ Load existing BibleMetaData
                    BibleCommon.BibleMetadata bibleMetadata = new BibleCommon.BibleMetadata(this, false, languageCode, frontendVersionId, isDrama, "100", bibleId, null);
                    bibleMetadata.loadMetadata(true, null, false);
                    Log.d(LOG_TAG, "title=" + bibleMetadata.getTitle() + ", versionName=" + bibleMetadata.getVersionName());
                } while (cursor.moveToNext());
            }
            // Cursor and database are closed while the lock is still held.
            cursor.close();
            database.close();
        }
    } // testDbp
}
