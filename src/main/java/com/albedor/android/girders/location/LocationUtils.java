package com.albedor.android.girders.location;

import android.location.Location;

/**
 * Location utilities.
 * 
 */
public final class LocationUtils {
    
    /**
     * Age window in milliseconds: 1000 * 60 * 2 = 120000.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private LocationUtils() {
        // Utility class, do nothing.
    }

	/**
	 * Determine whether one location reading is better than the current location fix.
	 * 
	 * @param newLocation
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 */
    public static boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        // Returns true when currentBestLocation is null, even if newLocation is null too.
        boolean ret = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret = true;
        }
        else if (newLocation == null) {
            // A null location is never better than any other
            ret = false;
        }
        else {
            // Check whether the new location fix is newer or older
            long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
            // The bounds are strict: a delta of exactly 120000 ms falls through to the accuracy
            // checks.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                ret = true;
                // If the new location is more than two minutes older, it must be worse
            }
            else if (isSignificantlyOlder) {
                ret = false;
            }
            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // For example, 350 m against 100 m gives a delta of 250, so the fix is rejected
                // even when it is newer and from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation
                        .getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    ret = true;
                }
                else {
                    if (isNewer && !isLessAccurate) {
                        ret = true;
                    }
                    else {
                        // Newer but slightly less accurate, within 200 m, is accepted only from
                        // the same provider. Anything older is rejected here.
                        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                            ret = true;
                        }
                    }
                }
            }
        }

        return ret;
    }
    
    /**
     * Translate from WGS84 coordinates to CH 1903 coordinates (swiss grid system).
     * 
     * @param latitude WGS84 lat.
     * @param longitude WGS84 lon.
     * 
     * @return The Swiss grid coordinates. At index 0 is the "Hochwert" (north-south-value)
     * and at index 1 is the "Rechtswert" (west-east-value).
     * Always compute the distance by using the function: {@link LocationUtils#calculateDistanceCh1903(double, double, double, double)}.
     */
    public static double[] wgs84ToCh1903(final double latitude, final double longitude) {
    	// Latitude is converted to arcseconds, then to an auxiliary value in units of 10000
    	// arcseconds relative to a fixed origin. The polynomial below works on these values.
    	final double phi1 = (3600 * latitude - 169028.66) / 10000;
    	final double phi1Square = phi1 * phi1;
    	final double phi1Cube = phi1Square * phi1;
    	final double lambda1 = (3600 * longitude - 26782.5) / 10000;
    	final double lambda1Square = lambda1 * lambda1;
    	final double lambda1Cube = lambda1Square * lambda1;
    	// Northing in meters; polynomial constants are kept as written.
    	final double ch1903X = 200147.07 + 308807.95 * phi1 + 3745.25 * lambda1Square + 76.63 * phi1Square - 194.56 * phi1 * lambda1Square + 119.79 * phi1Cube;
    	final double ch1903Y = 600072.37 + 211455.93 * lambda1 - 10938.51 * phi1 * lambda1 - 0.36 * phi1Square * lambda1 - 44.54 * lambda1Cube;
        return new double[]{ch1903X, ch1903Y};
    }
    
    /**
     * Translate from CH 1903 coordinates (swiss grid system) to WGS84 coordinates.
     * 
     * @param northing The "Hochwert" (north-south-value) of the Swiss grid coordinates.
     * @param easting The "Rechtswert" (west-east-value) of the Swiss grid coordinates.
     * 
     * @return The coordinate in the WGS84 system as list.
     * At index 0 is the latitude and at index 1 is the longitude.
     */
    public static double[] ch1903ToWgs84(final double northing, final double easting) {
    	// Shifts the grid coordinates to the origin and scales them to units of 1000 km, which the
    	// polynomial expects.
    	final double x = (northing - 200000) / 1000000;
    	final double xSquare = x * x;
    	final double xCube = xSquare * x;
    	final double y = (easting - 600000) / 1000000;
    	final double ySquare = y * y;
    	final double yCube = ySquare * y;
    	final double phi = 16.9023892 + 3.238272 * x - 0.270978 * ySquare - 0.002528 * xSquare - 0.0447 * ySquare * x - 0.0140 * xCube;
    	final double lambda = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * xSquare - 0.0436 * yCube;
    	// phi and lambda come out in units of 10000 arcseconds; times 100/36 gives degrees.
    	final double latitude = 100 * phi / 36;
    	final double longitude = 100 * lambda / 36;
    	return new double[]{latitude, longitude};
    }
    
    /**
     * Plain Euclidean distance in grid meters, truncated to int. Only valid for CH1903 inputs.
     */
    public static int calculateDistanceCh1903(final double point1X, final double point1Y, final double point2X, final double point2Y) {
    	final double dist = (point2X - point1X) * (point2X - point1X) + (point2Y - point1Y) * (point2Y - point1Y);
    	return (int) Math.sqrt(dist);
    }
    
    /**
     * The longitude comes before the latitude in each pair, unlike midPoint. Result in meters,
     * truncated.
     */
    public static int calculateDistanceWgs84(
            final double lon1,
            final double lat1,
            final double lon2,
    		final double lat2)  {
    	// Earth radius in miles; the result is converted to meters with 1609 per mile below.
    	final double earthRadius = 3958.75;
		final double dLat = Math.toRadians(lat2-lat1);
		final double dLng = Math.toRadians(lon2-lon1);
		final double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		        Math.sin(dLng/2) * Math.sin(dLng/2);
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		final double dist = earthRadius * c;
		
		// Miles to meters
		final int meterConversion = 1609;
		
		return (int)(dist * meterConversion);
	}
    
    /**
     * Calculates the mid point on the great circle.
     * @param latGps1 latitude 1
     * @param lonGps1 longitude 1
     * @param latGps2 latitude 2
     * @param lonGps2 longitude 2
     * @return point of latitude|longitude in degrees
     */
    public static double [] midPoint (
    		final double latGps1,
    		final double lonGps1,
    		final double latGps2,
    		final double lonGps2) {
        double latRadiantM;
        double lonRadiantM;
        
        double phi1 = Math.toRadians(latGps1);
        double lambda1 = Math.toRadians(lonGps1);
        double phi2 = Math.toRadians(latGps2);
        double dLambda = Math.toRadians(lonGps2 - lonGps1);

        double Bx = Math.cos(phi2) * Math.cos(dLambda);
        double By = Math.cos(phi2) * Math.sin(dLambda);
        latRadiantM = Math.atan2(Math.sin(phi1) + Math.sin(phi2), Math
                .sqrt((Math.cos(phi1) + Bx) * (Math.cos(phi1) + Bx) + By * By));
        // The longitude is not normalized, so it can leave the range of -180 to 180 degrees.
        lonRadiantM = lambda1 + Math.atan2(By, Math.cos(phi1) + Bx);

        return new double[]{Math.toDegrees(latRadiantM), Math.toDegrees(lonRadiantM)};
    }
    
    /**
     * Two null providers count as the same.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }        
        return provider1.equals(provider2);
    }
}
