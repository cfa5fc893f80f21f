/*
 * Checks how GeocoderNominatim turns the answers it gets after ServiceStandIn.forApp() into
 * android.location.Address objects. It covers a forward search by name, the result cap, an empty
 * answer, a search URL that fails, and a reverse search by coordinates. buildAndroidAddress is
 * also called directly on hand-written JSON to show which keys become address lines, which fill
 * only their fields, and that an entry with no address object yields null.
 */
package com.galravan.flightcenter.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Address;

import com.galravan.flightcenter.Configuration;
import com.galravan.stubs.ServiceStandIn;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The address search's reading of the search service's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class GeocoderNominatimTest {
    private GeocoderNominatim geocoder;

    @Before
    public void setUp() throws Exception {
        ServiceStandIn.forApp();
        // A new geocoder is built for each test, because the search test repoints it at another
        // URL with setAddressSearchUrl.
        geocoder = new GeocoderNominatim(Locale.UK, "pilot@example.com", "device-1", 1);
    }

    @Test
    public void resultsAndEmptyAnswer() throws Exception {
        List<Address> found = geocoder.getFromLocationName("PARK", 10);
        assertEquals(2, found.size());
        // Index 1 is the second of the two results. Its three address lines match the three
        // comma-separated parts of its display_name.
        Address hyde = found.get(1);
        assertEquals(51.5073, hyde.getLatitude(), 1e-9);
        assertEquals(-0.1657, hyde.getLongitude(), 1e-9);
        assertEquals("Hyde Park", hyde.getThoroughfare());
        assertEquals("London", hyde.getLocality());
        assertEquals("gb", hyde.getCountryCode());
        assertEquals("Hyde Park, London, United Kingdom", hyde.getExtras().getString("display_name"));
        assertEquals(2, hyde.getMaxAddressLineIndex());
        assertEquals("United Kingdom", hyde.getAddressLine(2));
        // The second argument caps the result count, so the same search with a maximum of 1
        // returns a single Address.
        assertEquals(1, geocoder.getFromLocationName("park", 1).size());

        assertTrue(geocoder.getFromLocationName("Atlantis", 10).isEmpty());
        // Pointing the search at another path on the same server base makes the lookup throw
        // IOException, unlike the empty list returned for Atlantis.
        geocoder.setAddressSearchUrl(Configuration.SERVER_BASE + "noSuchSearch");
        try {
            geocoder.getFromLocationName("park", 10);
            fail();
        } catch (IOException expected) {
        }
        // The reverse search gives the nearest place's name.
        assertEquals("Parc de Sceaux, Sceaux", geocoder.getFromLocation(48.8, 2.3));
    }

    @Test
    public void addressLinesInOrder() {
        // Latitude and longitude arrive as JSON strings here. Of the address keys, village sets
        // the locality, county the sub-admin area and suburb the sub-locality.
        Address address = geocoder.buildAndroidAddress(JsonParser.parseString("{\"lat\": \"53.07\", \"lon\": \"-4.08\","
                + " \"address\": {\"village\": \"Llanberis\", \"county\": \"Gwynedd\", \"postcode\": \"LL55\","
                + " \"country\": \"Wales\", \"suburb\": \"Nant\"}, \"osm_id\": 42}").getAsJsonObject());
        // Postcode, then place, then country; the others fill their fields only.
        assertEquals("LL55", address.getAddressLine(0));
        assertEquals("Llanberis", address.getAddressLine(1));
        assertEquals("Wales", address.getAddressLine(2));
        assertEquals("Llanberis", address.getLocality());
        assertEquals("Gwynedd", address.getSubAdminArea());
        assertEquals("Nant", address.getSubLocality());
        // None of the given keys sets a thoroughfare, so it stays null. display_name is absent
        // from the extras because this entry has none.
        assertNull(address.getThoroughfare());
        assertEquals(42, address.getExtras().getLong("osm_id"));
        assertFalse(address.getExtras().containsKey("display_name"));
        // An entry without its address is left out.
        assertNull(geocoder.buildAndroidAddress(JsonParser.parseString("{\"lat\": 1, \"lon\": 2}").getAsJsonObject()));
    }
}
