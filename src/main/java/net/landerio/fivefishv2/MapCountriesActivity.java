/*
 * Shows a Google map with one marker per country that has languages in the local database, and
 * returns the chosen country's location id to the caller when a marker's info window is tapped.
 * onCreate inflates the map layout and, if Play Services are available, requests the map
 * asynchronously. onMapReady then reads language counts from SQLite, joins them with country
 * coordinates from a bundled CSV, adds the markers and fills three lookup maps keyed by marker id
 * or country code. GetLocationTask, started once from onResume, finds the device's last known
 * location and its country code, which the my-location button uses to frame that country's marker
 * together with the user. The camera position is kept across recreation through the saved instance
 * state.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.FlagUtils;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;

public class MapCountriesActivity extends ActivityBase implements
        OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.InfoWindowAdapter
{
    private static final String LOG_TAG = "MapCountriesActivity";

    /**
     * Set only at the end of onMapReady, so it stays null until the markers exist;
     * onSaveInstanceState checks for that.
     */
    private GoogleMap mMapView;
    /**
     * Marker id to country code, used by getInfoContents to pick the flag.
     */
    private HashMap<String, String> mCountryCodesForMarkers;
    /**
     * Marker id to location id, handed back to the caller from onInfoWindowClick.
     */
    private HashMap<String, String> mLocationIdsForMarkers;
    /**
     * Country code to marker, so the device's country code can be turned into a marker in
     * onMyLocationButtonClick; if a country code appears twice in the list, the marker added last
     * is kept.
     */
    private HashMap<String, Marker> mMarkersForCountryCodes;
    /**
     * Camera position read from saved state; onMapReady applies it once and clears it, and
     * onSaveInstanceState overwrites it.
     */
    private CameraPosition mCameraPosition;
    /**
     * Country code and location of the device, copied in by GetLocationTask on success; while
     * either is null the my-location button falls back to the map's default handling.
     */
    private String mCurrentCountryCode;
    private Location mCurrentLocation;
    /**
     * Makes onResume start the location lookup once per activity instance, even if the lookup
     * fails or its result is dropped.
     */
    private boolean mLocationRequested;
    /**
     * True between onResume and onPause; GetLocationTask publishes its result only while this
     * holds.
     */
    private boolean mIsRunning;

    /**
     * Per-country totals from the database: how many languages there are, how many of them are
     * flagged indigenous, and the location id they belong to.
     */
    private class CountryData
    {
        private int mLanguageCount;
        private String mLocationId;
        private int mIndigenousLanguageCount;
        public CountryData(int languageCount, int indigenousLanguageCount, String locationId)
        {
            mLanguageCount = languageCount;
            mIndigenousLanguageCount = indigenousLanguageCount;
            mLocationId = locationId;
        }

        public int getLanguageCount()
        {
            return mLanguageCount;
        }
        public int getIndigenousLanguageCount()
        {
            return mIndigenousLanguageCount;
        }
        public String getLocationId()
        {
            return mLocationId;
        }
    }

    /**
     * Three parallel lists from getCountryList: the entry at index i of each list describes the
     * same country, and onMapReady relies on that to link each added marker to its code and
     * location id.
     */
    private class CountryListResult
    {
        private ArrayList<MarkerOptions> mMarkerOptions;
        private ArrayList<String> mLocationIds;
        private ArrayList<String> mCountryCodes;

        public CountryListResult(
                ArrayList<MarkerOptions> markerOptions,
                ArrayList<String> locationIds,
                ArrayList<String> countryCodes)
        {
            mMarkerOptions = markerOptions;
            mLocationIds = locationIds;
            mCountryCodes = countryCodes;
        }

        public ArrayList<MarkerOptions> getMarkerOptions()
        {
            return mMarkerOptions;
        }
        public ArrayList<String> getLocationIds()
        {
            return mLocationIds;
        }
        public ArrayList<String> getCountryCodes()
        {
            return mCountryCodes;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreate");

        setLeftDrawerFeatureEnabled(false);
        super.onCreate(savedInstanceState);

        FrameLayout contentLayout = findViewById(R.id.content);

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the map layout into the base activity's content frame and attaches it directly.
        inflater.inflate(
                R.layout.activity_map,
                contentLayout,
                true);

        int check = FivefishV2Application.isGooglePlayServicesAvailable();

        // Without Play Services the map is never requested, so onMapReady never runs, no markers
        // are added and the dialog lets the user leave.
        if (check != ConnectionResult.SUCCESS)
        {
            Log.i(LOG_TAG, "This device is not supported.");
            showNotSupportedDialog();
        }
        else
        {
            // A missing network only produces a warning; the map is still requested.
            if (!NetworkConnectivity.networkIsConnected(this.getApplicationContext()))
            {
                Toast.makeText(this.getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
            // onMapReady is called back on this activity once the map is ready.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        mIsRunning = false;
    }

    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        mIsRunning = true;
        super.onResume();

        // The flag is set before the task starts, so later resumes do not start a second lookup.
        if (!mLocationRequested)
        {
            mLocationRequested = true;
            new GetLocationTask().executeConcurrently();
        }
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        Log.d(LOG_TAG, "onMapReady");

        // A restored camera position is used once and then cleared; otherwise the camera starts
        // centred on latitude 0, longitude 0 at zoom 0, the widest view.
        if (mCameraPosition != null)
        {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
            mCameraPosition = null;
        }
        else
        {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0));
        }

        // The blue location dot is turned on only when location permission is granted; the
        // my-location button is enabled either way.
        if (Utility.checkForLocationPermission(this))
        {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        // This activity supplies the info window content, handles taps on it and handles the
        // my-location button.
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(this);
        map.setOnMyLocationButtonClickListener(this);

        // getCountryList queries the database and reads an asset file on the calling thread before
        // any marker is added.
        CountryListResult result = getCountryList();
        mCountryCodesForMarkers = new HashMap<>();
        mLocationIdsForMarkers = new HashMap<>();
        mMarkersForCountryCodes = new HashMap<>();
        // index walks the parallel lists in step with the marker options, and each marker's
        // generated id becomes the key for the two id maps.
        int index = 0;
        for (MarkerOptions markerOptions : result.getMarkerOptions())
        {
            Marker marker = map.addMarker(markerOptions);
            String markerId = marker.getId();
            mCountryCodesForMarkers.put(markerId, result.getCountryCodes().get(index));
            mLocationIdsForMarkers.put(markerId, result.getLocationIds().get(index));
            mMarkersForCountryCodes.put(result.getCountryCodes().get(index), marker);
            index++;
        }

        mMapView = map;
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        Log.d(LOG_TAG, "onInfoWindowClick: " + marker.getTitle());

        // Looks up the location id recorded for this marker in onMapReady, returns it as the
        // LocationId extra with RESULT_OK, and closes the map.
        String locationId = mLocationIdsForMarkers.get(marker.getId());

        Intent returnIntent = new Intent();
        returnIntent.putExtra("LocationId", locationId);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onMyLocationButtonClick()
    {
        // Only when GetLocationTask has supplied both a country code and a location can the view
        // be framed around the user's country; otherwise, and also when that country has no
        // marker, returning false lets the map run its default my-location behaviour.
        if ((mCurrentCountryCode != null) && (mCurrentLocation != null))
        {
            Marker marker = mMarkersForCountryCodes.get(mCurrentCountryCode);
            if (marker == null)
            {
                return false;
            }

            LatLng markerLatlng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
            final LatLng currLocnLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            // The bounds hold the country's marker and the device position; the camera fits both
            // with 20 dp of padding, converted to pixels.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(markerLatlng);
            builder.include(currLocnLatLng);
            CameraUpdate cameraUpdate =
                    CameraUpdateFactory.newLatLngBounds(
                            builder.build(),
                            (int) PixelUtils.convertDpToPixel(20.0f));

            // When the fit animation settles, the listener removes itself so it fires only once,
            // then zooms out one level and centres on the device. For example, if the fit ends at
            // zoom 6.4, the camera moves to the device at zoom 5.4; Math.max keeps the result from
            // going below 0.
            mMapView.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    Log.d(LOG_TAG, "onCameraIdle: zoom=" + mMapView.getCameraPosition().zoom);
                    mMapView.setOnCameraIdleListener(null);
                    float newzoom = (float) Math.max(0, mMapView.getCameraPosition().zoom - 1);
                    Log.d(LOG_TAG, "onCameraIdle: newzoom=" + newzoom);
                    CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(currLocnLatLng, newzoom);
                    mMapView.animateCamera(camUpdate);
                }
            });
            mMapView.animateCamera(cameraUpdate);
            // Returning true consumes the click, so the map does not also run its own my-location
            // camera move.
            return true;
        }

        // With location services off, a toast explains why only the default handling happens.
        if (!Utility.isLocationEnabled(this))
        {
            Toast.makeText(this.getApplicationContext(), R.string.no_location_service, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // Kept for onMapReady, which applies it if the map becomes ready after this point.
        mCameraPosition = savedInstanceState.getParcelable("CameraPosition");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Before the map is ready there is no camera to save, so nothing is written and any
        // restored position is not carried forward.
        if (mMapView != null)
        {
            mCameraPosition = mMapView.getCameraPosition();
            outState.putParcelable("CameraPosition", mCameraPosition);
        }
    }

    @Nullable
    @Override
    public View getInfoWindow(Marker marker)
    {
        // Returning null keeps the map's default window frame and makes the map ask
        // getInfoContents for the inner view.
        return null;
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View getInfoContents(Marker marker)
    {
        // A new view is inflated with no parent root on each call.
        LayoutInflater mInflater = ((LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
        View mWindow = mInflater.inflate(R.layout.map_info_window, null);
        TextView titleTextView = mWindow.findViewById(R.id.title);
        titleTextView.setText(marker.getTitle());
        TextView snippetTextView = mWindow.findViewById(R.id.snippet);
        snippetTextView.setText(marker.getSnippet());

        String markerId = marker.getId();
        // The country code comes from the map filled in onMapReady; when no bitmap is found, the
        // flag view is left as the layout defines it.
        String countryCode = mCountryCodesForMarkers.get(markerId);

        ImageView flag = mWindow.findViewById(R.id.flag_icon);
        Bitmap flagBitmap = FlagUtils.getBitmapForFlagFromLocation(this, "", countryCode);
        if (flagBitmap != null)
        {
            flag.setImageBitmap(flagBitmap);
        }

        ImageView goButton = mWindow.findViewById(R.id.go_button);
        // getLayoutDirectionFromLocale exists from API 17 onward. Below that level, and in
        // left-to-right locales, the forward arrow is shown; right-to-left locales get the
        // mirrored icon.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL))
        {
            goButton.setImageResource(R.drawable.ic_action_previous_item);
        }
        else
        {
            goButton.setImageResource(R.drawable.ic_action_next_item);
        }

        Utility.setGravityForLocale(titleTextView);
        Utility.setGravityForLocale(snippetTextView);

        return mWindow;
    }

    /**
     * Builds a map from country code to CountryData by counting, per location, its
     * LocationLanguages rows and summing their indigenous flags, with null counted as 0. For
     * example, a location with three rows whose indigenous values are 1, null and 1 gives 3
     * languages and 2 indigenous. Locations without a country code are left out, and if two
     * locations share a country code, the row read later replaces the earlier one.
     */
    private HashMap<String, CountryData> getCountriesWithLanguages()
    {
        HashMap<String, CountryData> result = new HashMap<>();

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        // The query, the cursor and the closing of the database are all handled while holding the
        // helper's lock.
        synchronized (dbHelper.getDbLock())
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT " +
                    "   grn_location_id," +
                    "   country_code," +
                    "   COUNT(*)," +
                    "   SUM(IFNULL(LL.indigenous, 0)) " +
                    "FROM LocationLanguages LL " +
                    "INNER JOIN Location L ON L.grn_location_id=LL.location_id " +
                    "WHERE country_code IS NOT NULL " +
                    "GROUP BY grn_location_id, country_code",
                    null);

            // moveToFirst is false for an empty result, which leaves the map empty.
            if (cursor.moveToFirst())
            {
                do
                {
                    String locationid = cursor.getString(0);
                    String countrycode = cursor.getString(1);
                    int languageCount = cursor.getInt(2);
                    int indigenousLanguageCount = cursor.getInt(3);
                    result.put(countrycode, new CountryData(languageCount, indigenousLanguageCount, locationid));
                }
                while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Reads the bundled country CSV, skips its first line as a header and treats the columns as
     * code, latitude, longitude and name id. It keeps only countries found in the database that
     * have both coordinates filled in. Each kept row adds a marker option titled with the
     * localized name, and puts its location id and code at the same index of the other two lists.
     * An IOException is printed and whatever was collected so far is returned, which is an empty
     * result if the asset could not be opened.
     */
    private CountryListResult getCountryList()
    {
        ArrayList<MarkerOptions> markerOptionsList = new ArrayList<>();
        ArrayList<String> locationIds = new ArrayList<>();
        ArrayList<String> countryCodes = new ArrayList<>();

        HashMap<String, CountryData> code_CountryInfo = getCountriesWithLanguages();

        InputStreamReader in = null;
        try
        {
            in = new InputStreamReader(getAssets().open("google_canonical_countries.csv"));
            Scanner scanner = new Scanner(in);
            scanner.nextLine();
            while (scanner.hasNext())
            {
                String line = scanner.nextLine();
                String[] lineDetails = line.split(",");
                // Lines with a single field, such as blank lines, are skipped.
                if (lineDetails.length > 1)
                {
                    String code = lineDetails[0];
                    String latitude = lineDetails[1];
                    String longitude = lineDetails[2];
                    String nameId = lineDetails[3];

                    // If we know the country and there are languages and there is location information (latitude and longitude)
                    if (code_CountryInfo.containsKey(code) && (latitude.length() > 0) && (longitude.length() > 0))
                    {
                        CountryData countryData = code_CountryInfo.get(code);
                        final String locationId = countryData.getLocationId();
                        String title = LocalizationUtils.getLocalizedNameForLocation(this, nameId, locationId);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title(title);
                        // The snippet has two lines, for example the first label with 12 and the
                        // second with 3 for 12 languages of which 3 are indigenous; the labels are
                        // string resources and the numbers use the default locale.
                        String format = getString(R.string.map_locations) + ": %d\n" + getString(R.string.map_indigenous_locations) + ": %d";
                        markerOptions.snippet(String.format(Locale.getDefault(), format, countryData.getLanguageCount(), countryData.getIndigenousLanguageCount()));
                        markerOptions.position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)));
                        markerOptionsList.add(markerOptions);
                        locationIds.add(locationId);
                        countryCodes.add(code);
                    }
                }
            }
            scanner.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The reader is closed in finally, so an error while reading does not leave the asset
            // stream open.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return new CountryListResult(markerOptionsList, locationIds, countryCodes);
    }

    /**
     * Looks up the device's last known location and its country code off the main thread. The
     * results go into the task's own fields, which shadow the activity's fields. onPostExecute
     * copies them onto the activity only on success and only while the activity is running.
     */
    private class GetLocationTask extends ConcurrentAsyncTask<Void, Void, Boolean>
    {
        private String mCurrentCountryCode;
        private Location mCurrentLocation;

        @SuppressLint("MissingPermission")
        @Override
        protected Boolean doInBackground(Void... args)
        {
            Log.d(LOG_TAG, "GetLocationTask: Start");

            // Get the name of the best provider
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Each missing piece (no location service, no enabled provider, no cached fix, a
            // geocoder error or no address) ends the task with false and leaves the activity's
            // fields unchanged.
            if (locationManager == null)
            {
                return false;
            }

            // true limits the choice to enabled providers; an empty Criteria places no other
            // requirements.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider == null)
            {
                return false;
            }
            // Only a cached fix is used; no new location update is requested.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null)
            {
                return false;
            }
            mCurrentLocation = location;

            // The geocoder is asked for one address, and only its country code is kept.
            Geocoder gcd = new Geocoder(MapCountriesActivity.this);
            List<Address> addresses;
            try
            {
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            }
            catch (IOException e)
            {
                return false;
            }
            if ((addresses == null) || (addresses.size() < 1))
            {
                return false;
            }

            mCurrentCountryCode = addresses.get(0).getCountryCode();

            Log.d(LOG_TAG, "GetLocationTask: End: CountryCode=" + mCurrentCountryCode);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Runs on the main thread. A result that arrives after onPause is dropped and, because
            // mLocationRequested stays true, is not fetched again.
            if (success && mIsRunning)
            {
                MapCountriesActivity.this.mCurrentCountryCode = mCurrentCountryCode;
                MapCountriesActivity.this.mCurrentLocation = mCurrentLocation;
            }
        }
    }

    /**
     * Tapping OK closes both the dialog and the activity; because the dialog is cancelable, Back
     * dismisses only the dialog and leaves the activity open without a map.
     */
    private void showNotSupportedDialog()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.missing_google_play_services)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        dialog.dismiss();
                        MapCountriesActivity.this.finish();
                    }
                })
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create()
                .show();
    }
}
