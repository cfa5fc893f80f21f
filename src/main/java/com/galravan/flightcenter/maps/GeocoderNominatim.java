/*
 * Sends geocoding queries to the app's server and turns the replies into raw text or Android
 * Address objects. Each query carries the caller's email, device id and app version. Every lookup
 * builds an OkHttp URL, logs it with the key parameter removed, and fetches it through
 * requestStringWithOkHttp, which returns null on a failed response; every caller turns that null
 * into an IOException. The name searches and the three-argument reverse lookup parse the reply
 * with Gson and pass each JSON object to buildAndroidAddress, while the two-argument
 * getFromLocation returns the reply text unparsed. The key and both base URLs are instance state
 * that the setters change and each call reads.
 */
package com.galravan.flightcenter.maps;

import android.location.Address;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightcenter.Configuration;
import com.galravan.flightcenter.client.ClientUtils;

import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

/**
 * Geocoder that resolves addresses and locations through a Nominatim-style search service.
 */
public class GeocoderNominatim {
    private static final String TAG = "Geocoder";
    /**
     * Default forward-search endpoint; the three-argument reverse lookup appends "reverse" to
     * whatever address URL is currently set.
     */
    public static final String NOMINATIM_SERVICE_URL = Configuration.SERVER_BASE + "addressSearch";
    private static final String LOCATION_SERVICE_URL = Configuration.SERVER_BASE + "locationSearch";
    /**
     * Optional service key; while it is null, no key parameter is added to any request.
     */
    private String serviceKey;
    private String addressSearchUrl = NOMINATIM_SERVICE_URL;
    private String locationSearchUrl = LOCATION_SERVICE_URL;
    private String email;
    private String deviceId;
    private int appVersion;

    /**
     * Locale given to every Address that buildAndroidAddress creates; the reverse lookup also
     * sends its language code as accept-language.
     */
    private Locale mLocale;

    /**
     * Always reports the geocoder as available without checking anything.
     */
    public static boolean isPresent() {
        return true;
    }

    /**
     * Falls back to the device's default locale.
     */
    public GeocoderNominatim(String email, String deviceId, int appVersion) {
        this(Locale.getDefault(), email, deviceId, appVersion);
    }

    public GeocoderNominatim(Locale locale, String email, String deviceId, int appVersion) {
        super();
        this.mLocale = locale;
        this.email = email;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
    }

    /**
     * Reverse lookup against the location search endpoint that returns the server's decoded reply
     * text without parsing it.
     */
    @SneakyThrows
    public String getFromLocation(double latitude, double longitude) throws IOException {
        String result;
        HttpUrl.Builder urlb = HttpUrl.parse(locationSearchUrl).newBuilder()
                .addQueryParameter("email", email)
                .addQueryParameter("deviceId", deviceId)
                .addQueryParameter("appVersion", Integer.toString(appVersion))
                .addQueryParameter("lat", Double.toString(latitude))
                .addQueryParameter("lng", Double.toString(longitude));
        if (serviceKey != null) {
            urlb.addQueryParameter("key", serviceKey);
        }
        HttpUrl end = urlb.build();
        // Builds a copy of the URL without the key parameter, so the key never reaches the debug
        // log.
        Log.d(TAG, "GeocoderNominatim::getFromLocation:" + end.newBuilder().removeAllQueryParameters("key").build().toString());
        result = requestStringWithOkHttp(end);
        // A null result means the request was not successful.
        if (result == null) {
            throw new IOException();
        }
        Log.i(TAG, "Search result " + result);
        return result;
    }

    @SneakyThrows
    private List<Address> getFromLocationName(String locationName,
                                              int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                              double upperRightLatitude, double upperRightLongitude, boolean bounded) {
        HttpUrl.Builder urlb = HttpUrl.parse(addressSearchUrl).newBuilder()
                .addQueryParameter("results", Integer.toString(maxResults))
                .addQueryParameter("address", locationName)
                .addQueryParameter("email", email)
                .addQueryParameter("deviceId", deviceId)
                .addQueryParameter("appVersion", Integer.toString(appVersion));
        if (serviceKey != null) {
            urlb.addQueryParameter("key", serviceKey);
        }
        // A box is sent only when both latitudes are non-zero, so the two-argument overload, which
        // passes zeros, searches without a box, and a corner lying exactly on the equator also
        // means no box. The order is lowerLeftLng,upperRightLat,upperRightLng,lowerLeftLat; for
        // example, lower-left (10, 20) and upper-right (30, 40) give "20.0,30.0,40.0,10.0".
        if ((lowerLeftLatitude != 0.0) && (upperRightLatitude != 0.0)) {
            urlb.addQueryParameter("viewbox", lowerLeftLongitude + "," + upperRightLatitude + "," +
                    upperRightLongitude + "," + lowerLeftLatitude)
                    .addQueryParameter("bounded", bounded ? "1" : "0");
        }
        HttpUrl end = urlb.build();
        Log.d(TAG, "GeocoderNominatim::getFromLocationName:" + end.newBuilder().removeAllQueryParameters("key").build().toString());
        String result = requestStringWithOkHttp(end);
        if (result == null) {
            throw new IOException();
        }
        try {
            Log.i(TAG, "Search result " + result);
            JsonParser jsonParser = new JsonParser();
            // The reply text must hold a JSON array of result objects; a JsonParseException from
            // parsing is rethrown below as IOException.
            JsonArray jsonArray = jsonParser.parse(result).getAsJsonArray();
            List<Address> addresses = new ArrayList<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                Address address = buildAndroidAddress(jsonArray.get(i).getAsJsonObject());
                // Entries without lat, lon or address come back null and are dropped, so the list
                // can be shorter than the array, or empty.
                if (address != null) {
                    addresses.add(address);
                }
            }
            return addresses;
        } catch (JsonParseException e) {
            throw new IOException();
        }
    }

    /**
     * Searches with results restricted to the given box (bounded=1), provided both latitudes are
     * non-zero.
     */
    public List<Address> getFromLocationName(String locationName,
                                             int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                             double upperRightLatitude, double upperRightLongitude) {
        return getFromLocationName(locationName, maxResults, lowerLeftLatitude, lowerLeftLongitude,
                upperRightLatitude, upperRightLongitude, true);
    }

    /**
     * Passing zero corners means no viewbox is sent, so this search is unbounded.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return getFromLocationName(locationName, maxResults, 0, 0, 0, 0, false);
    }

    /**
     * Performs a GET request for JSON and decodes the body as a JSON string value.
     * Returns null when the request is not successful.
     */
    @SneakyThrows
    private String requestStringWithOkHttp(HttpUrl url) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .get()
                .build();

        OkHttpClient client = ClientUtils.getClient(null);
        ObjectMapper objectMapper = new ObjectMapper();

        String result = null;
        // execute() is synchronous and blocks the calling thread until the reply arrives.
        Response response = client.newCall(request).execute();
        if (response.isSuccessful() && response.body() != null){
            // The body must itself be a JSON string literal: Jackson unwraps it, and callers then
            // parse the inner text as JSON a second time.
            result = objectMapper.readValue(response.body().string(), String.class);
        } else {
            // A non-2xx status or a missing body leaves result null, which each caller converts
            // into IOException.
            Log.w(TAG, "Failed to get response, code " + response.code());
        }
        return result;
    }

    protected Address buildAndroidAddress(JsonObject json) {
        Address address = new Address(mLocale);

        // Check if we received a valid address
        if (!json.has("lat") || !json.has("lon")
                || !json.has("address"))
            return null;

        address.setLatitude(json.get("lat").getAsDouble());
        address.setLongitude(json.get("lon").getAsDouble());

        // The address member must also be a JSON object; otherwise only the coordinates and extras
        // are filled in.
        if (json.has("address")
                && json.get("address").isJsonObject()) {
            JsonObject addressObject = json.get("address").getAsJsonObject();

            int addressIndex = 0;

            if (addressObject.has("road")) {
                address.setAddressLine(addressIndex++,
                        addressObject.get("road").getAsString());
                address.setThoroughfare(addressObject.get("road").getAsString());
            }

            if (addressObject.has("suburb")) {
                address.setSubLocality(addressObject.get("suburb").getAsString());
            }

            if (addressObject.has("postcode")) {
                address.setAddressLine(addressIndex++,
                        addressObject.get("postcode").getAsString());
                address.setPostalCode(addressObject.get("postcode").getAsString());
            }

            // Locality takes city first, then town, then village, so at most one of them becomes
            // an address line.
            if (addressObject.has("city")) {
                address.setAddressLine(addressIndex++,
                        addressObject.get("city").getAsString());
                address.setLocality(addressObject.get("city").getAsString());
            } else if (addressObject.has("town")) {
                address.setAddressLine(addressIndex++,
                        addressObject.get("town").getAsString());
                address.setLocality(addressObject
                        .get("town").getAsString());
            } else if (addressObject.has("village")) {
                address.setAddressLine(addressIndex++,
                        addressObject.get("village").getAsString());
                address.setLocality(addressObject
                        .get("village").getAsString());
            }

            if (addressObject.has("county")) {
                address.setSubAdminArea(addressObject.get("county")
                        .getAsString());
            }

            if (addressObject.has("state")) {
                address.setAdminArea(addressObject.get("state").getAsString());
            }

            if (addressObject.has("country")) {
                address.setAddressLine(addressIndex++,
                        addressObject.get("country").getAsString());
                address.setCountryName(addressObject.get("country").getAsString());
            }

            if (addressObject.has("country_code")) {
                address.setCountryCode(addressObject.get("country_code")
                        .getAsString());
            }
        }

        // Extras carries data that has no Address field of its own: outline points, bounding box,
        // osm id and type, and display name.
        Bundle extras = new Bundle();

        if (json.has("polygonpoints")) {
            JsonArray polygonpoints = json.get("polygonpoints").getAsJsonArray();
            List<GeoPoint> polygonPointsAsLatLng = new ArrayList<GeoPoint>(
                    polygonpoints.size());
            for (int polygonPointIndex = 0; polygonPointIndex < polygonpoints
                    .size(); polygonPointIndex++) {
                JsonArray point = polygonpoints.get(polygonPointIndex)
                        .getAsJsonArray();
                double lat = point.get(0).getAsDouble();
                double lon = point.get(1).getAsDouble();

                polygonPointsAsLatLng.add(new GeoPoint(lon, lat));
            }
            extras.putParcelableArrayList(
                    "polygonpoints",
                    new ArrayList<GeoPoint>(
                            polygonPointsAsLatLng));
        }

        if (json.has("boundingbox")) {
            JsonArray boundingBox = json.get("boundingbox").getAsJsonArray();
            BoundingBox boundsAsParcalable = new BoundingBox(
                    boundingBox.get(1).getAsDouble(),
                    boundingBox.get(2).getAsDouble(),
                    boundingBox.get(0).getAsDouble(),
                    boundingBox.get(3).getAsDouble());
            extras.putParcelable("boundingbox", boundsAsParcalable);
        }

        if (json.has("osm_id")) {
            extras.putLong("osm_id", json.get("osm_id").getAsLong());
        }

        if (json.has("osm_type")) {
            extras.putString("osm_type", json.get("osm_type").getAsString());
        }

        if (json.has("display_name")) {
            extras.putString("display_name", json.get("display_name").getAsString());
        }

        address.setExtras(extras);

        return address;
    }

    /**
     * Reverse lookup through the address URL plus "reverse", requesting format=json in the
     * locale's language. The reply must be a single JSON object, so the returned list holds at
     * most one Address.
     */
    @SneakyThrows
    public List<Address> getFromLocation(double latitude, double longitude,
                                         int maxResults) {
        HttpUrl.Builder urlb = HttpUrl.parse(addressSearchUrl + "reverse").newBuilder()
                .addQueryParameter("format", "json")
                .addQueryParameter("accept-language", mLocale.getLanguage())
                .addQueryParameter("lat", Double.toString(latitude))
                .addQueryParameter("lon", Double.toString(longitude));
        if (serviceKey != null) {
            urlb.addQueryParameter("key", serviceKey);
        }
        HttpUrl end = urlb.build();
        Log.d(TAG, "GeocoderNominatim::getFromLocation:" + end.newBuilder().removeAllQueryParameters("key").build().toString());
        String result = requestStringWithOkHttp(end);

        if (result == null) {
            throw new IOException();
        }

        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonAddress = jsonParser.parse(result).getAsJsonObject();

            Address address = buildAndroidAddress(jsonAddress);

            // Empty when the object lacks lat, lon or address.
            List<Address> addresses = new ArrayList<Address>(1);
            if (address != null)
                addresses.add(address);

            return addresses;
        } catch (JsonParseException e) {
            throw new IOException();
        }
    }

    /**
     * Takes effect on the next forward or reverse search, because each call reads this URL when it
     * builds its request.
     */
    public void setAddressSearchUrl(String addressSearchUrl) {
        this.addressSearchUrl = addressSearchUrl;
    }

    /**
     * Once set, the key is added to every request URL; setting null stops it being sent.
     */
    public void setKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    /**
     * Used only by the two-argument getFromLocation, starting with its next call.
     */
    public void setLocationSearchUrl(String locationSearchUrl) {
        this.locationSearchUrl = locationSearchUrl;
    }
}
