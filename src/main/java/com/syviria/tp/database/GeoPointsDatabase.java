/*
 * Finds the nearest place record to a latitude/longitude pair by reading the cities table of a
 * SQLite database that the constructor opens once. getNearestArea widens a search radius step by
 * step. For each radius, getAreasInCircle2 asks SQLite for rows inside a bounding box built with
 * offsetPoint, then keeps only the rows whose haversine distance from distanceMeters falls within
 * the radius. The survivors are sorted by distance and the nearest is copied into a City. Points
 * travel as PointF with latitude in x and longitude in y, both narrowed to float.
 */
package com.syviria.tp.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.City;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class GeoPointsDatabase {
    /**
     * Opened once in the constructor and used by every query; it stays null if opening failed.
     */
    private SQLiteDatabase database;
    private CitiesDbHelper helper;
    private boolean opened = false;
    /**
     * Set true only after the database has opened. isReady also checks opened, so a failed
     * constructor reports not ready.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    public static final String TABLE_CITIES = "cities";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KIND = "kind";
    public static final String COLUMN_REGION = "region";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";

    private final static String LOG_TAG = "GeoPointsDatabase";
    private static boolean DEBUG = false;
    /**
     * The order matters: getAreasInCircle2 reads columns by index 0 to 5 in exactly this sequence.
     */
    private static final String[] COLUMNS = {
            COLUMN_ID,
    		COLUMN_KIND,
            COLUMN_REGION,
    		COLUMN_NAME,
    		COLUMN_LATITUDE,
            COLUMN_LONGITUDE};

    /**
     * Base radius increment for getNearestArea; it is multiplied by five once the loop passes ten
     * steps.
     */
    private static final double SEARCH_STEP_METERS = 10000;

    /**
     * One candidate row together with its great-circle distance from the search point. Its natural
     * order is ascending distance, so Collections.sort puts the nearest first.
     */
    private class NearbyArea implements Comparable{	
    	
    	int id;
    	PointF location;
    	String name;
    	String kind;
    	String region;
    	double distance;

    	@Override
    	public int compareTo(Object another) {
    		return this.compareByDistance((NearbyArea)another);
    	}
    	
    	public NearbyArea(int idIn, String kindIn, String regionIn, String nameIn, PointF
                locationIn, double distanceIn){
    		id = idIn;
    		name = nameIn;
    		kind = kindIn;
    		region = regionIn;
    		location = locationIn;
    		distance = distanceIn;
    	}

    	/**
    	 * Double.compare gives a total order, so equal distances compare as 0 and the stable sort
    	 * keeps their query order.
    	 */
    	public int compareByDistance(NearbyArea another) {
            return Double.compare(this.distance, another.distance);
    	}   	
    }

    /**
     * Returns false when the constructor could not open the database. In that case every query
     * fails inside getAreasInCircle2, and getNearestArea ends by returning null.
     */
    public boolean isReady(){

        if(!opened)
            return false;

        return ready.get();
    }

    public GeoPointsDatabase() {

        try{
            // Any exception from creating the helper or opening the database leaves opened false
            // instead of escaping the constructor.
            helper = new CitiesDbHelper(PogodaProcess.getInstance());
            database = helper.getWritableDatabase();
            opened = true;
            ready.set(true);
        }catch(Exception ex){
            opened = false;
            if(DEBUG) Log.d(LOG_TAG, "Błąd podczas tworzenia bazy danych", ex);
        }
    }

    /**
     * Spherical destination-point formula: moves point by distance metres along bearing degrees,
     * measured clockwise from north. Example: 10000 m is 10000/6371000 ≈ 0.00157 rad, so a bearing
     * of 0 from latitude 52 gives about latitude 52.09 with the longitude unchanged.
     */
    private static PointF offsetPoint(
            final PointF point, double distance, double bearing){

        final double R = 6371000; //Earth's radius, in meters

        final double lat1 = Math.toRadians(point.x);
        final double lng1 = Math.toRadians(point.y);

        final double distOverRadius = distance / R;
        final double bearingRad = Math.toRadians(bearing);

        final double lat2 = Math.asin(
                Math.sin(lat1) * Math.cos(distOverRadius) +
                        Math.cos(lat1) * Math.sin(distOverRadius) * Math.cos(bearingRad));

        final double lng2 = lng1 + Math.atan2(
                Math.sin(bearingRad) * Math.sin(distOverRadius) * Math.cos(lat1),
                Math.cos(distOverRadius) - Math.sin(lat1) * Math.sin(lat2));

        final double llng2 =
                (lng2 + Math.PI) % (2 * Math.PI) - Math.PI;//normalize to -180 - +180 degrees

        final double latDec = Math.toDegrees(lat2);
        final double lngDec = Math.toDegrees(llng2);

        // Narrowed to float to fit PointF, with latitude in x and longitude in y as in the input.
        return new PointF((float)latDec, (float)lngDec);
    }

    /**
     * Returns the rows lying within distance metres of point. The SQL box built from the four
     * compass offsets is only a cheap prefilter; isWithinDistance then discards the box corners
     * that lie outside the circle. Query or parsing errors are logged and end the loop, and
     * whatever was collected so far is returned, possibly an empty list.
     */
    private ArrayList<NearbyArea> getAreasInCircle2(PointF point, double distance){

        try{
            PointF locNorth = offsetPoint(point, distance, 0);
            PointF locEast = offsetPoint(point, distance, 90);
            PointF locSouth = offsetPoint(point, distance, 180);
            PointF locWest = offsetPoint(point, distance, 270);

            // prostokat ograniczajacy okrag wyszukiwania
            String why = COLUMN_LATITUDE + " > " + locSouth.x + " AND "
                    + COLUMN_LATITUDE + " < " + locNorth.x + " AND "
                    + COLUMN_LONGITUDE + " < " + locEast.y + " AND "
                    + COLUMN_LONGITUDE + " > " + locWest.y;

            ArrayList<NearbyArea> areasInCircle = new ArrayList<NearbyArea>();

            Cursor cursor = null;
            try{

                // No ordering is requested here; ordering by distance happens later in
                // getNearestArea.
                cursor = database.query(TABLE_CITIES, COLUMNS, why, null, null, null, null);

                int total = cursor.getCount();
                cursor.moveToFirst();

                for(int i = 0; i < total; i ++)
                {
                    // Columns are read as strings and then parsed, so a non-numeric id or
                    // coordinate throws and stops the reading of the remaining rows.
                    int id =  Integer.valueOf(cursor.getString(0));
                    String kind = cursor.getString(1);
                    String region = cursor.getString(2);
                    String name = cursor.getString(3);

                    double lat = Double.parseDouble(cursor.getString(4));
                    double lng = Double.parseDouble(cursor.getString(5));
                    PointF point2 = new PointF((float)lat, (float)lng);

                    // Exact haversine test. The distance is stored with the row so that sorting
                    // needs no recomputation.
                    if(this.isWithinDistance(point2, point, distance)){
                        areasInCircle.add(new NearbyArea(id, kind, region, name, point2,
                                this.distanceMeters(point, point2)));
                        if(DEBUG) Log.d(LOG_TAG, "IN CIRCLE: true, getAreasInCircle id: " + id + ", city: " + name +
                                            ", lat: " + lat + ", lng: " + lng + ", distance: " + this.distanceMeters(point, point2));
                    }
                    else{
                        if(DEBUG) Log.d(LOG_TAG, "IN CIRCLE: false, getAreasInCircle id: " + id + ", city: " + name +
                                    ", lat: " + lat + ", lng: " + lng + ", distance: " + this.distanceMeters(point, point2));
                    }
                    cursor.moveToNext();
                }
            }
                catch (Exception ex){
                if(DEBUG) Log.d(LOG_TAG, "getAreasInCircle() exception: ", ex);
            }
            finally {
                try{
                    cursor.close();
                }
                catch (Exception ex){
                    if(DEBUG) Log.d(LOG_TAG, "getAreasInCircle() -> vrlCursor.close() exception: ", ex);
                }
            }
            return areasInCircle;
        }
        catch(Exception ex){
            throw ex;
        }
    }

    // Szuka 'najbliższego' Area do pozycji (vrpLatitude, vrpLongitude), stopniowo poszerzajac
    // promien wyszukiwania. Jezeli znaleziono ktores Area, zwraca je jako City.
    // W przeciwnym wypadku zwraca null
    public synchronized City getNearestArea(double vrpLatitude, double vrpLongitude) {

        if(DEBUG) Log.d(LOG_TAG, "getNearestArea, vrpLatitude: " + vrpLatitude + ", vrpLongitude: " + vrpLongitude);
        PointF base = new PointF((float)vrpLatitude, (float)vrpLongitude);
        ArrayList<NearbyArea> areas = null;

        int i;
        // Up to 100 widening passes. The radius is i*10 km for i from 1 to 10 (10 to 100 km), then
        // i*50 km from i=11 (550 km) to i=100 (5000 km). The loop stops at the first radius that
        // yields any row, so afterwards i holds the pass count shown in the debug log.
        for (i = 1; i <= 100; i ++) {

            double step = SEARCH_STEP_METERS * (i > 10 ? 5 : 1);
            areas = getAreasInCircle2(base, i * step);

            if(areas != null && areas.size() > 0)
                break;
        }

        City city = null;
        if(areas != null && areas.size() > 0) {

            // Sorting is needed because the first non-empty radius can hold several rows at
            // different distances.
            Collections.sort(areas);

            // on jest ok, zwracamy to co najblizej (posortowane przez collections.sort)
            if(DEBUG){
                for(NearbyArea item : areas){
                    Log.d(LOG_TAG, "after " + i + " steps, posortowane id: " + item.id +", city: " + item.name +
                            ", distance: " + item.distance);
                }
            }
            NearbyArea area = areas.get(0);
            city= new City();
            city.setId(area.id);
            // The country gets the upper-cased kind and the state gets the region. A kind equal to
            // SWIAT, ignoring case, is replaced below by the upper-cased region.
            city.setCountry(area.kind.toUpperCase());
            city.setState(area.region);
            city.setName(area.name);
            city.setActive(true);
            if(city.getCountry().equalsIgnoreCase("SWIAT"))
                city.setCountry(city.getState().toUpperCase());
        }

        return city;
    }

    private static boolean isWithinDistance(PointF vrpPoint1, PointF vrpPoint2, double vrpDistanceMeters) {
        if(distanceMeters(vrpPoint1, vrpPoint2) <= vrpDistanceMeters)
            return true;

        return false;
    }

    /**
     * Haversine distance in metres on a sphere of radius 6371 km, treating x as latitude and y as
     * longitude. Example: two points one degree of latitude apart give about 111.2 km.
     */
    private static double distanceMeters(PointF point1, PointF point2) {
            double r = 6371000; // average radius of the earth in meters
            double lat = Math.toRadians(point2.x - point1.x);
            double lon = Math.toRadians(point2.y - point1.y);
            double a =
                    Math.sin(lat / 2) * Math.sin(lat / 2) + Math.sin(lon / 2) * Math.sin(lon / 2)
                            * Math.cos(Math.toRadians(point1.x)) * Math.cos(Math.toRadians(point2.x));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = r * c;

        return d;
    }
}
