/*
 * Lets an object expose decimal coordinates and hold a geocoded Address.
 */
package app.media2;

import android.location.Address;

public interface GeoLocated {

    double[] getCoordinates();

    void setAddress(Address a);

    Address getAddress();
}
