package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact screen with sections for website, support email, Facebook, app-store rating and
 * trademark attribution.
 */
public class ContactActivity extends ActivityBase {

    private static final String LOG_TAG = ContactActivity.class.getSimpleName();

    private AppStoreInfo mAppStoreInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout parentLayout = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The contact layout goes inside the base activity's content_frame. It must be inflated
        // before the findViewById calls below.
        inflater.inflate(R.layout.activity_contact, parentLayout);

        mAppStoreInfo = FivefishV2Application.getInstance().getAppStoreInfo(CommonConstants.APP_STORE);

        TextView contactTextView = (TextView) findViewById(R.id.ContactText);
        TextView emailTextView = (TextView) findViewById(R.id.ContactEmailText);
        TextView rateAppTextView = (TextView) findViewById(R.id.ContactRateAppTextView);
        TextView attributionTextView = (TextView) findViewById(R.id.ContactAttributionTextView);
        TextView facebookTextView = (TextView) findViewById(R.id.ContactFacebook);

        String local_language = SystemInfoHelper.getLocaleAsInterfaceLanguage();
        String local_countrycode = SystemInfoHelper.getLocalCountryCode();
        Log.d(LOG_TAG, "localLanguage:" + local_language + ", localCountryCode:" + local_countrycode);

        // This stays empty when package info cannot be read, so the subject then ends without a
        // version.
        String versionName = "";
        try {
            PackageInfo pInfo = Utility.getPackageInfo(this);
            // Spaces become &#160; to match the entity-joined words of the support mailto subject
            // it is inserted into.
            versionName = String.format(getString(R.string.contact_version_name),
                    pInfo.versionName).replace(" ", "&#160;");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String contactURL = "";
        String contactEmailURL = "";

        try {
            String json = UserPreferences.getInstance().getContactsFeedAsJsonString();
            // json is null until the contacts feed has been fetched. The default office is then
            // used.
            Properties contactProperties = refreshLocationProperties(getBaseContext(), local_countrycode, local_language, json);

            contactURL = "<a href=\"" + contactProperties.getProperty("url") + "\">" + getString(R.string.visit_website) + "</a>";

            contactEmailURL = "<a href=\"" + contactProperties.getProperty("mailurl") + "\">" + getString(R.string.email_us) + "</a>";

            contactTextView.setText(Html.fromHtml(String.format(getString(R.string.contact_body), contactURL, contactEmailURL)));
        } catch (IOException e) {
            // On this path contactTextView keeps whatever text the layout gave it.
            Log.d(LOG_TAG, "error");
        }

        Linkify.addLinks(contactTextView, Linkify.WEB_URLS);
        contactTextView.setMovementMethod(LinkMovementMethod.getInstance());

        //app support
        String emailURL = "<a href=\"mailto:support@ministry.example?subject=5fish&#160;App&#160;Support&#160;%app_version\">" + getString(R.string.app_support) + "</a>";
        //e-mail for app support
        emailURL = emailURL.replace("%app_version", versionName);

        emailTextView.setText(Html.fromHtml(String.format(getString(R.string.contact_emailbody), emailURL)));
        Linkify.addLinks(emailTextView, Linkify.WEB_URLS);
        emailTextView.setMovementMethod(LinkMovementMethod.getInstance());

        //contact facebook
        String website = "https://www.facebook.com/sample.app.page";
        String link = "<a href=\"" + website + "\">" + getString(R.string.website) + "</a>";
        facebookTextView.setText(Html.fromHtml(String.format(getString(R.string.contact_facebook), link)));
        Linkify.addLinks(facebookTextView, Linkify.WEB_URLS);
        facebookTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // This may be null when there is no store info, which leaves the view empty.
        rateAppTextView.setText(buildRateAppText());

        Linkify.addLinks(rateAppTextView, Linkify.WEB_URLS);
        rateAppTextView.setMovementMethod(LinkMovementMethod.getInstance());

        attributionTextView.setText(buildAttributionText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(LOG_TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        onCreateOptionsMenuHelper(menu, R.menu.contact);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mi_storage_diagnostics) {
            Utility.sendStorageDiagnostics(this, R.string.app_storage_diagnostics_email_title);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Builds the Text for Rate My App Section
    private Spanned buildRateAppText() {
        // There is no store info for CommonConstants.APP_STORE, so the rate section shows nothing.
        if (mAppStoreInfo == null) {
            return null;
        }

        String appListing = mAppStoreInfo.getAppListingURL();

        String app_name = mAppStoreInfo.getTrademarkedName();
        String link = "<a href=\"" + appListing + "\">" + app_name + "</a>";
        String html_text = String.format(getString(R.string.contact_shareapp), link);
        Spanned ss = Html.fromHtml(html_text);

        return ss;
    }

    // Build the legal trademark attribution text via string substitution.
    private Spanned buildAttributionText() {
        // Attribution is shown only for trademarked names.
        if (mAppStoreInfo == null || ! mAppStoreInfo.isTrademark()) {
            return null;
        }
        String trademark_name = mAppStoreInfo.getName();
        trademark_name = "<i>" + trademark_name + "</i>";

        String attribution_text = mAppStoreInfo.getAttribution();
        String html_text = String.format(getString(R.string.contact_attribution), trademark_name, attribution_text);
        Spanned ss = Html.fromHtml(html_text);

        return ss;
    }

    /**
     * Always returns a Properties with url and mailurl set, from the feed when it parses, else the
     * default office. localCountryCode and userLanguage must be non-null, because Properties
     * rejects null values.
     */
    private Properties refreshLocationProperties(Context context, String localCountryCode, String userLanguage, String contactFeedAsJson)
            throws IOException {
        Properties properties = null;
        String contactURL = "";
        String contactLocation = "";
        String contactEmailURL = "";
        String contactEmailLocation = "";
        boolean contactFound = false;

        // Get values for contactURL and contactLocation
        properties = new Properties();
        if (contactFeedAsJson != null) {
            CountryLookupResult result;
            try {
                result = doCountryLookup(localCountryCode, userLanguage, contactFeedAsJson);
                contactURL = "https://ministry.example/" + result.language + "/" + result.contactCountry;
                contactEmailURL = "https://ministry.example/" + result.language + "/email/" + result.contactCountry + "?allowselect=1";
                contactLocation = "<a href = \"" + contactURL + "\">" + result.orgName
                        + "</a>";
                contactEmailLocation = "EMAIL TO <a href = \"" + contactEmailURL + "\">" + result.orgName
                        + "</a>";
                contactFound = true;
            } catch (JSONException e) {
                Log.d(LOG_TAG, "error parsing json for Contacts feed");
            }
        }
        else {
            Log.d(LOG_TAG, "contact info not retrieved from server yet");
        }

        // If no country specific contact info was found, return the Australian Offices
        // as the default.
        if (!contactFound) {
            contactURL = "https://ministry.example/offices";
            contactLocation = "<a href = \"" + contactURL + "\">" + "MINISTRY AUSTRALIA"
                    + "</a>";
            contactEmailURL = "https://ministry.example/email/au?allowselect=1";
            contactEmailLocation = "EMAIL TO <a href = \"" + contactEmailURL + "\">" + "MINISTRY AUSTRALIA"
                    + "</a>";

        }

        properties.setProperty("countrycode", localCountryCode);
        properties.setProperty("language", userLanguage);
        properties.setProperty("url", contactURL);
        properties.setProperty("mailurl", contactEmailURL);
        properties.setProperty("location", contactLocation);
        properties.setProperty("email", contactEmailLocation);
        Log.d(LOG_TAG, "Parsed Contacts feed for country: " + properties.getProperty("countrycode"));

        return properties;
    }

    @SuppressLint("DefaultLocale")
    private String getContinentFromCountryCode(String country_code) {
        // Returned unchanged when the country code is not in Location, the chain ends early, or
        // any query fails.
        String continent = "oceania";

        FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
        // db is closed in finally while this lock is still held, so other holders of the same lock
        // never see it closed mid-query.
        synchronized (databaseHelper.getDbLock())
        {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            // Locale.US keeps uppercasing independent of the device locale, so "au" becomes "AU"
            // everywhere.
            String[] args = {country_code.toUpperCase(Locale.US)};

            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT parent_location_id FROM Location WHERE country_code=?", args);

                int parent_id = 0;

                if (cursor.moveToFirst()) {
                    parent_id = cursor.isNull(0) ? 0 : cursor.getInt(0);

                    cursor.close();
                    cursor = null;

                    // Walks up the parent chain until a row has no parent (0 or NULL). The
                    // continent is taken only when that top row has location_type 1. A missing
                    // parent row ends the walk early.
                    while (parent_id != 0) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        cursor = db.rawQuery("SELECT parent_location_id, location_type, default_location_name FROM Location WHERE grn_location_id=?",
                                new String[]{Integer.toString(parent_id)});
                        if (cursor.moveToFirst()) {
                            parent_id = cursor.isNull(0) ? 0 : cursor.getInt(0);

                            int location_type = cursor.getInt(1);
                            if (parent_id == 0 && location_type == 1) {
                                // This is a continent and has no parent; the default location name will be the the continent
                                continent = cursor.getString(2).toLowerCase();

                                // Convert "the americas" to just "americas" to match our continent names for our contact page
                                if (continent.equals("the americas")) {
                                    continent = "americas";
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
                // Ignore this exception; the continent found so far (default "oceania") is returned
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
        return continent;
    }

    /**
     * Throws JSONException when "contacts" or "centers" is absent or an entry lacks a key it
     * reads. language and orgName stay null when no center entry has the chosen contact country.
     */
    private CountryLookupResult doCountryLookup(String localCountryCode, String language, String contactFeedAsJson) throws JSONException {

        // *** The "contact" entries map a country code (or a continent) to a contact
        // *** country. If the user's local country code matches a "contact" entry, its
        // *** contact country is used. If not found, the user's continent is matched
        // *** against the "contact" entries. If even that fails we default the
        // *** contactCountry to "au". The "center" entries then give the language and
        // *** organization name for that contact country.

        CountryLookupResult result = new CountryLookupResult();

        JSONObject mainNode = new JSONObject(contactFeedAsJson);
        // Get the Contacts array
        JSONObject contactNode = mainNode.getJSONObject("contacts");
        JSONArray contactNodeArray = contactNode.getJSONArray("contact");

        // See if we can match an exact contact entry
        for (int i = 0; i < contactNodeArray.length(); i++) {
            JSONObject childNode = contactNodeArray.getJSONObject(i);
            // The match is case-sensitive against the feed's "country" value, and the first
            // matching entry wins.
            if (localCountryCode.equals(childNode.getString("country"))) {
                // We found an exact contact entry match; so this gives us our contactCountry
                // Note: We will search the "center" entries below
                result.contactCountry = childNode.getString("contact");
                break;
            }
        }

        // If we couldn't find an exact contactCountry above, default to continent
        if (result.contactCountry == null) {
            // The database is queried only when no exact country entry exists.
            final String continent = getContinentFromCountryCode(localCountryCode);

            // now lookup the contact country based on continent in the list of contact entries
            for (int i = 0; i < contactNodeArray.length(); i++) {
                JSONObject childNode = contactNodeArray.getJSONObject(i);
                // Continent names come back lowercased, such as "americas", so feed entries keyed
                // by continent must be lowercase too.
                if (continent.equals(childNode.getString("country"))) {
                    // We found a contact entry matching the continent; so this uses the user's continent as the contactCountry
                    // Note: We will search the "center" entries below
                    result.contactCountry = childNode.getString("contact");
                    break;
                }
            }

            // Default to au as a fallback
            if (result.contactCountry == null) {
                result.contactCountry = "au";
            }

        }

        // Using the contact country found above, then find the corresponding "center" value
        JSONObject centersNode = mainNode.getJSONObject("centers");
        JSONArray centerNodeArray = centersNode.getJSONArray("center");

        // Try and match by the preferred language given and use it along with the contactCountry selected above
        for (int i = 0; i < centerNodeArray.length(); i++) {
            JSONObject centerChildNode = centerNodeArray.getJSONObject(i);
            // An exact language match wins and stops the scan. Otherwise the last center for the
            // contact country is kept. For example, centers "en" then "fr" for "au" with language
            // "de" give "fr".
            if (result.contactCountry.equals(centerChildNode.getString("contact"))) {
                if (language.equals(centerChildNode.getString("language"))) {
                    // We have a match!
                    result.language = centerChildNode.getString("language");
                    result.orgName = centerChildNode.getString("name");
                    break;
                }

                // We found a contact country or continent above, but not yet have found the
                // preferred language; so until we do, we'll default to this language
                result.language = centerChildNode.getString("language");
                result.orgName = centerChildNode.getString("name");
            }
        }

        Log.d(LOG_TAG, "Contact Country = " + result.contactCountry);
        Log.d(LOG_TAG, "Language = " + result.language);
        Log.d(LOG_TAG, "Organization Name = " + result.orgName);

        return result;
    }

    /**
     * Fields stay null until doCountryLookup assigns them.
     */
    private class CountryLookupResult {
        private String contactCountry;
        private String language;
        private String orgName;
    }
}
