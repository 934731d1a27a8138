/*
 * Holds camera and GPS fields that populate reads from one TIFF directory. It also turns the GPS
 * degree-minute-second rationals and their hemisphere letters into signed decimal coordinates,
 * exposed through GeoLocated. Static helpers format a pixel size as megapixels and convert a
 * three-part angle to degrees.
 */
package app.media2;

import app.media.ImageFileDirectory;
import app.media.ImageSize;
import app.media.Rational;
import app.media.TiffTags;

import android.app.Application;
import android.location.Address;

import com.lanmebex.nexususb.viewer.R;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;

public final class ImageMetadata implements MetadataResult, GeoLocated {

    /**
     * One decimal place with halves rounded up, so 12.25 prints as 12.3.
     */
    public static final DecimalFormat EXPOSURE_FORMAT;

    static {
        DateFormat.getDateTimeInstance();
        EXPOSURE_FORMAT = new DecimalFormat("0.0");
        EXPOSURE_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
    }

    public Rational cfaPattern;
    public Rational sensor;
    public Rational rawData;
    public Short dng;
    public Short cfa;
    public Short mpf;
    public String longitudeRef;
    public String make;
    public String model;
    public String latitudeRef;
    public Rational[] latitude;
    public Rational[] longitude;
    public double[] coordinates;
    public Address address;
    public byte rating;
    public byte orientation;
    public Short whiteBalance;
    public Rational gpsAltitude;

    /**
     * Multiplies width by height and divides by one million. For example, 4000 x 3000 gives
     * "12.0", then the localized megapixels string, then the size in parentheses. A null or
     * invalid size gives null.
     */
    public static String formatResolution(ImageSize size, Application application) {
        if (size != null && size.isValid()) {
            // Pixel count in millions
            double megapixels = size.width * size.height / 1E06;
            return EXPOSURE_FORMAT.format(megapixels) + " " + application.getString(R.string.megapixels) + " (" + size.toString() + ")";
        }
        return null;
    }

    /**
     * Expects degrees, minutes and seconds in the first three parts. For example, 40, 26, 46 gives
     * 40 + 0.4333 + 0.0128 = 40.4461.
     */
    public static double dmsToDegrees(Rational[] point) {
        double degrees = point[0].doubleValue();
        degrees += point[1].doubleValue() / 60.0d;
        return degrees + (point[2].doubleValue() / 3600.0d);
    }

    @Override
    public final double[] getCoordinates() {
        return this.coordinates;
    }

    @Override
    public final void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public final Address getAddress() {
        return this.address;
    }

    public static void readIntPair(ImageFileDirectory entry, Short motion, Short shift) {
        Number motionNumber = entry.getNumber(motion);
        Number shiftNumber = entry.getNumber(shift);
        if (motionNumber != null && shiftNumber != null) {
            int motionValue = motionNumber.intValue();
            int shiftValue = shiftNumber.intValue();
        }
    }

    public final void populate(ImageFileDirectory entry) {
        Short restartTag = TiffTags.jpegRestartTag;
        String dateTime = entry.getString(restartTag);
        long time = entry.getTimestamp(restartTag);
        this.sensor = entry.getRational(TiffTags.sensorTag);
        entry.getShort(TiffTags.iccProfileTag);
        this.rawData = entry.getRational(TiffTags.rawDataTag);
        this.dng = entry.getShort(TiffTags.dngTag);
        this.cfa = entry.getShort(TiffTags.cfaTag);
        this.mpf = entry.getShort(TiffTags.mpfTag);
        this.cfaPattern = entry.getRational(TiffTags.cfaPatternTag);
        this.make = entry.getString(TiffTags.makeTag);
        this.model = entry.getString(TiffTags.modelTag);
        this.orientation = entry.getByte(TiffTags.orientationTag);
        this.whiteBalance = entry.getShort(TiffTags.shadowTag);
        this.gpsAltitude = entry.getRational(TiffTags.stripTag);
        entry.getBytes(TiffTags.lengthTag);
        this.latitude = (Rational[]) entry.getRationals(TiffTags.fileFormatTag);
        this.latitudeRef = entry.getString(TiffTags.startTag);
        this.longitude = (Rational[]) entry.getRationals(TiffTags.pageTag);
        this.longitudeRef = entry.getString(TiffTags.imageTypeTag);
        String mpfVersion = entry.getString(TiffTags.exifVersionTag);
        Rational[] focalLength = (Rational[]) entry.getRationals(TiffTags.tileTag);
        entry.getBytes(TiffTags.sortOrderTag);
        // Coordinates are set only when both hemisphere letters are non-empty and both arrays have
        // exactly three parts. Otherwise coordinates keeps its previous value.
        if (!(this.latitudeRef == null || this.latitudeRef.length() <= 0 || this.latitude == null || this.latitude.length != 3)) {
            if (this.longitudeRef != null && this.longitudeRef.length() > 0 && this.longitude != null && this.longitude.length == 3) {
                // An 'S' latitude or 'W' longitude negates that axis; any other first letter
                // leaves it positive.
                double d = this.latitudeRef.charAt(0) == 'S' ? -1.0d : 1.0d;
                this.coordinates = new double[]{dmsToDegrees(this.latitude) * d, dmsToDegrees(this.longitude) * ((double) (this.longitudeRef.charAt(0) == 'W' ? -1 : 1))};
            }
        }
        // A missing rating tag gives 0.
        this.rating = (byte) entry.getInt(TiffTags.ratingTag, 0);
    }
}
