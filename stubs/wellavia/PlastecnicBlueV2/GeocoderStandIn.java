/*
 * Stand-in for the device's geocoding service: a Robolectric shadow of android.location.Geocoder,
 * for the start and the tests. getFromLocation answers with the address lines that the run gives
 * in the system property "address" ("line|line|line"), nothing where none are given, and throws
 * IOException, as a device without the service does, when "geocoder" is "off", and null, as a
 * geocoder with no backend may, when it is "none".
 */
package wellavia.PlastecnicBlueV2;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn
{
    /**
     * This shadow ignores latitude, longitude and maxResults, unlike the real Geocoder, which
     * looks up addresses near the given point and returns at most maxResults of them.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException
    {
        if ("off".equals(System.getProperty("geocoder")))
            throw new IOException("Service not Available");
        if ("none".equals(System.getProperty("geocoder"))) return null;
        List<Address> found = new ArrayList<>();
        String lines = System.getProperty("address", "");
        if (lines.isEmpty()) return found;
        Address address = new Address(Locale.getDefault());
        String[] parts = lines.split("\\|");
        for (int i = 0; i < parts.length; i++) address.setAddressLine(i, parts[i]);
        found.add(address);
        return found;
    }
}
