package com.norvirel.Helpers.Sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.DisplayUtils;
import com.norvirel.Helpers.MapObjects.Model.Field;
import com.norvirel.Helpers.MapObjects.Model.Marker;
import com.norvirel.Helpers.MapObjects.Model.Section;
import com.norvirel.Helpers.Offline.DatabaseCorruptErrorHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * To use the singleton it is: PointsOfInterestManager.INSTANCE.
 *
 */
public enum PointsOfInterestManager
{
	INSTANCE;

	/**
	 * The database is opened read-only, without localized collators, on every call. The finally
	 * block closes it again.
	 */
	public static final int DATABASE_FLAGS = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
	public static final String DATABASE_NAME = "sync.db";

	/**
	 * Used to retrieve all pois for a map overlay marker.
	 *
	 * @param latlngBounds
	 * @param zoomlevel
	 * @param context
	 * @return
	 *
	 */
	public List<SymbolOptions> GetPointsOfInterestOverlay(LatLngBounds latlngBounds, double zoomlevel, Context context, Style style)
	{
		// While points of interest are syncing, nothing is read from sync.db and no overlay is
		// produced.
		if(Constants.IsSyncingPointsOfInterests)
		{
			return null;
		}

		// The overlay appears from zoom 12, while GetMapObject answers taps from zoom 11.
		if(zoomlevel < 12)
		{
			return null;
		}

		Cursor cursor = null;
		SQLiteDatabase database = null;

		try
		{
			List<SymbolOptions> markers = new ArrayList<>();

			// Create the SQLiteDatabase.
			DatabaseCorruptErrorHandler databaseCorruptErrorHandler = new DatabaseCorruptErrorHandler();
			// A fresh corruption handler is passed in, so corruption is handled by
			// DatabaseCorruptErrorHandler and not by the default one.
			database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, DATABASE_FLAGS, databaseCorruptErrorHandler);

			// Query.
			String query =
				"SELECT " +
					"   [PointsOfInterests].[id], " +
					"   [PointsOfInterests].[lat], " +
					"   [PointsOfInterests].[lon], " +
					"   [PointsOfInterests].[from], " +
					"   [PointsOfInterests].[until], " +
					"   [PointsOfInterests].[deleted], " +
					"   [PointsOfInterests].[icon], " +
					"   [Icons].[blob]" +
					" FROM " +
					"   [PointsOfInterests], " +
					"   [Icons]" +
					" WHERE " +
					"   [PointsOfInterests].[Icon] = [Icons].[name] AND " +
					"   [deleted] != 1 AND " +
					"   CAST( [PointsOfInterests].[lat] * " + 10000 + " as INTEGER ) > CAST( " + 10000 * latlngBounds.getLatSouth() + " AS INTEGER)" +
					"AND " +
					"   CAST( [PointsOfInterests].[lat] * " + 10000 + " as INTEGER ) < CAST( " + 10000 * latlngBounds.getLatNorth() + " AS INTEGER)" +
					"AND " +
					"   CAST( [PointsOfInterests].[lon] * " + 10000 + " as INTEGER ) > CAST( " + 10000 * latlngBounds.getLonWest() + " AS INTEGER)" +
					"AND " +
					"   CAST( [PointsOfInterests].[lon] * " + 10000 + " as INTEGER ) < CAST( " + 10000 * latlngBounds.getLonEast() + " AS INTEGER)" +
					"AND " +
					"   CAST( [PointsOfInterests].[from] as INTEGER ) < CAST( " + System.currentTimeMillis() / 1000 + " AS INTEGER)" +
					"AND " +
					"   CAST( [PointsOfInterests].[until] as INTEGER ) > CAST( " + System.currentTimeMillis() / 1000 + " AS INTEGER)";

			String[] parameters = { };
			cursor = database.rawQuery(query, parameters);

			// An empty result returns null, not an empty list. Callers must treat null as "nothing
			// to draw", the same as the sync, zoom and error cases.
			if(cursor.getCount() == 0)
			{
				return null;
			}

			// Collect the pois.
			while (cursor.moveToNext())
			{
				// Convert the blob(byte array) to bitmap.
				Bitmap icon = BitmapFactory.decodeStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("blob"))));

				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), icon);

				// Add the image.
				if (style.getImage(cursor.getString(cursor.getColumnIndex("id"))) == null)
				{
					style.addImage(cursor.getString(cursor.getColumnIndex("id")), drawable);
				}

				// Create the marker.
				SymbolOptions symbolOptions = new SymbolOptions()
					.withLatLng(new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon"))))
					.withIconImage(cursor.getString(cursor.getColumnIndex("id")))
					.withIconSize(2.6f);

				// Collect the marker.
				markers.add(symbolOptions);
			}

			// Return the markers.
			return markers;
		}
		catch(SQLiteDatabaseLockedException exception)
		{
			// The database is in use, skip without reporting.
			return null;
		}
		catch(Exception exception)
		{
			// Any other failure is reported to App Center and yields no overlay.
			Crashes.trackError(exception);
			return null;
		}
		finally
		{
			// Cleanup.
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			// Cleanup runs on every return path, including the early returns inside the try.
			if(database != null && database.isOpen())
			{
				database.close();
			}
		}

	}

	/**
	 * Used to get the data for a marker on the map.
	 *
	 * @param latitude
	 * @param longitude
	 *
	 * @return
	 *
	 */
	public Marker GetMapObject(double latitude, double longitude, int zoomLevel, Context context)
	{
		// Cache the current marker.
		Marker marker = new Marker();

		// Check if we are syncing the pois.
		if(Constants.IsSyncingPointsOfInterests)
		{
			// An untouched Marker is returned, so the caller sees its default flags.
			return marker;
		}

		// Check if we are at the correct zoom level.
		if(zoomLevel < 11)
		{
			return marker;
		}

		// Cache the shortest distance.
		double shortestDistance = 1000000000000d;
		Cursor cursor = null;
		SQLiteDatabase database = null;

		try
		{
			// Create the SQLiteDatabase.
			DatabaseCorruptErrorHandler databaseCorruptErrorHandler = new DatabaseCorruptErrorHandler();
			database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, DATABASE_FLAGS, databaseCorruptErrorHandler);

			// Get the points of interests from the database.
			cursor = database.rawQuery(GetSelectStatementForNearbyMapObjects(latitude, longitude, zoomLevel), new String[0]);

			// Check if any marker is found.
			if(cursor.getCount() == 0)
			{
				return marker;
			}

			// Find the marker with the shortest distance to the current touched location.
			while (cursor.moveToNext())
			{
				// Get the lat and lon for the current marker.
				double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
				double lon = cursor.getDouble(cursor.getColumnIndex("lon"));

				// Calculate the location of the two points.
				Location locationA = new Location("point A");
				locationA.setLatitude(latitude);
				locationA.setLongitude(longitude);

				Location locationB = new Location("point B");
				locationB.setLatitude(lat);
				locationB.setLongitude(lon);

				// Get the distance between the current clicked point and the current point of interest.
				double distance = locationA.distanceTo(locationB);

				// Check if this distance is the shortest distance for the touched location. If so, we use this point of interest.
				if(distance < shortestDistance)
				{
					// Set the distance again.
					shortestDistance = distance;

					// Create the marker.
					marker = new Marker();

					marker.Id = cursor.getString(cursor.getColumnIndex("id"));
					marker.Lat = lat;
					marker.Lon = lon;

					// Get the data for this point of interest.
					String query =
						"SELECT [id], [name], [value]" +
						" FROM [Properties]" +
						" WHERE [deleted] != 1 AND [pid] = " + cursor.getString(cursor.getColumnIndex("id")) +
						" ORDER BY [order]";
					String[] parameters = {};
					// Properties are loaded only when a row becomes the new nearest one. Each
					// property becomes its own Section holding a single unnamed Field, in [order]
					// sequence.
					Cursor propertyCursor = database.rawQuery(query, parameters);

					// Collect the properties.
					while (propertyCursor.moveToNext())
					{
						// Create the section.
						Section section = new Section();

						section.Name = propertyCursor.getString(propertyCursor.getColumnIndex("name"));
						section.Description = "";

						// Create a field.
						Field field = new Field();

						field.Name = "";
						field.Value = propertyCursor.getString(propertyCursor.getColumnIndex("value"));

						// Add the field.
						section.Fields.add(field);

						// Add the section.
						marker.Sections.add(section);
					}

					// Set the data.
					marker.IsSucces = true;
					marker.IsEmpty = false;
					marker.IsPointOfInterest = true;
					marker.IsShowDataAction = true;
					marker.IsNavigateUrlAction = false;

					// Cleanup.
					propertyCursor.close();
				}
			}

			// Return the marker.
			return marker;
		}
		catch(Exception exception)
		{
			// Any failure, including in the property query, returns the current marker with
			// IsSucces false. Nothing is reported.
			marker.IsSucces = false;
			return marker;
		}
		finally
		{
			// Cleanup.
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if(database != null && database.isOpen())
			{
				database.close();
			}
		}
	}

	/**
	 * Creates the query to retrieve the points of interest within a range around the given location,
	 * where the range depends on the zoom level.
	 * <p>
	 * PI = circumference (2 * PI * R) / diameter (2R)
	 * <p>
	 * Circumference = 2 * PI * R
	 * And the earth is an oblate spheroid, or more precisely an oblate ellipsoid.
	 * We approximate the earth with the WGS84 ellipsoid which has an Equatorial Radius (equatorial semimajor axis) Re of 6378137.0m.
	 * <p>
	 * So when calculating the circumference, depending on the latitude: "Cos(latitude)" * 2 * PI * R.
	 *
	 * @param latitude
	 * @param longitude
	 * @param zoomLevel
	 *
	 * @return
	 */
	public String GetSelectStatementForNearbyMapObjects(double latitude, double longitude, int zoomLevel)
	{
		// Define the earth radius.
		final int EarthRadiusInMeters = 6378137;

		// Cache the lat and lon references.
		double referenceLatNorth = 0.0;
		double referenceLatSouth = 0.0;
		double referenceLonEast = 0.0;
		double referenceLonWest = 0.0;

		// Fetch a square/rectangular range beyond the display range (prevents labels popping in and out of view).
		int pixels = 31;

		// Calculate the circumference factor depending of the latitude.
		double circumference = 2 * Math.PI * Math.cos(latitude * Math.PI / 180.0);

		// Get the resolution depending on the zoom level.
		double resolution = circumference * EarthRadiusInMeters / (256 << zoomLevel);

		// Calculate the range in meters.
		double diameterInMeters = resolution * pixels;

		// Loop through all the quadrants.
		for(int quadrant = 1; quadrant <= 4; quadrant++)
		{
			// Azimuths 0, 90, 180 and 270 give the north, east, south and west edge points. Each
			// quadrant stores only the coordinate that bounds that side.
			double degrees = 0;

			// Azimuth clockwise, starting north.
			switch(quadrant)
			{
				case 1:
				{
					degrees = 0;
					break;
				}

				case 2:
				{
					degrees = 90;
					break;
				}

				case 3:
				{
					degrees = 180;
					break;
				}

				case 4:
				{
					degrees = 270;
					break;
				}
			}

			// Cache the reference inbetween lat and lon.
			double referenceLat;
			double referenceLon;

			// The full "diameter" is used as the distance from the centre to each edge. The
			// resulting box is therefore twice that size on each side.
			double distanceInMeters = diameterInMeters;

			double lat1 = latitude / 180 * Math.PI;
			double lon1 = longitude / 180 * Math.PI;
			double distanceRadiant = distanceInMeters / EarthRadiusInMeters;
			double azimuthRadiant = degrees / 180 * Math.PI;

			// Calc the lat and lon of the reference point.
			referenceLat = Math.asin(Math.sin(lat1) * Math.cos(distanceRadiant) + Math.cos(lat1) * Math.sin(distanceRadiant) * Math.cos(azimuthRadiant));
			// Adding PI, taking the remainder of 2*PI and subtracting PI brings the longitude back
			// into [-PI, PI). This holds for sums from -PI up to 3*PI, so a point pushed past the
			// 180° meridian reappears near -180°.
			referenceLon = ((lon1 + Math.atan2(Math.sin(azimuthRadiant) * Math.sin(distanceRadiant) * Math.cos(lat1), Math.cos(distanceRadiant) - Math.sin(lat1) * Math.sin(referenceLat)) + Math.PI) % (2 * Math.PI)) - Math.PI;

			// Cast back to degrees.
			referenceLat = referenceLat * (180 / Math.PI);
			referenceLon = referenceLon * (180 / Math.PI);

			// Cache the reference lat/lon for the current quadrant.
			switch(quadrant)
			{
				case 1:
				{
					referenceLatNorth = referenceLat;
					break;
				}

				case 2:
				{
					referenceLonEast = referenceLon;
					break;
				}

				case 3:
				{
					referenceLatSouth = referenceLat;
					break;
				}

				case 4:
				{
					referenceLonWest = referenceLon;
					break;
				}
			}
		}

		// Create the query.
		String query =
			"SELECT " +
			"   [id], " +
			"   [lat], " +
			"   [lon], " +
			"   [from], " +
			"   [until], " +
			"   [deleted], " +
			"   [icon]" +
			" FROM " +
			"   [PointsOfInterests]" +
			" WHERE " +
			"   CAST( [lat] * " + 10000000 + " as INTEGER ) > CAST( " + 10000000 * referenceLatSouth + " AS INTEGER)" +
			"AND " +
			"   CAST( [lat] * " + 10000000 + " as INTEGER ) < CAST( " + 10000000 * referenceLatNorth + " AS INTEGER)" +
			"AND " +
			"   CAST( [lon] * " + 10000000 + " as INTEGER ) > CAST( " + 10000000 * referenceLonWest + " AS INTEGER)" +
			"AND " +
			"   CAST( [lon] * " + 10000000 + " as INTEGER ) < CAST( " + 10000000 * referenceLonEast + " AS INTEGER)" +
			"AND " +
			"   CAST( [PointsOfInterests].[from] as INTEGER ) < CAST( " + System.currentTimeMillis() / 1000 + " AS INTEGER)" +
			"AND " +
			"   CAST( [PointsOfInterests].[until] as INTEGER ) > CAST( " + System.currentTimeMillis() / 1000 + " AS INTEGER)" +
			"AND " +
			"   [deleted] != 1";

		// Return the query.
		return query;
	}

	/**
	 *
	 * Get the ratio for resizing a drawable, based on the mapZoom.
	 *
	 * @param max
	 * The maximum ratio to be displayed on the map.
	 * @param min
	 * The minimum ratio to be displayed on the map.
	 * @param mapZoom
	 * The current zoom level of the map.
	 *
	 * @return
	 * The ratio based on the mapZoom.
	 */
	private double GetScale(double min, double max, int mapZoom, Context context)
	{
		// Cache the normalization needed for normalize the max value.
		double normalization = DisplayUtils.INSTANCE.GetScale(context);

		// Simple linear way to normalize the density based on the zoom level of the map.
		double simpleLinearNormalization = 0;

		switch(mapZoom)
		{
			case 11:
			{
				// Zoom 11 to 17 moves linearly from min to max in sixths. With min 0.4, max 1.0
				// and zoom 14 this gives 0.4 + 0.3 = 0.7, times the display scale.
				simpleLinearNormalization = (max - min) / 6 * 0;
				break;
			}

			case 12:
			{
				simpleLinearNormalization = (max - min) / 6 * 1;
				break;
			}

			case 13:
			{
				simpleLinearNormalization = (max - min) / 6 * 2;
				break;
			}

			case 14:
			{
				simpleLinearNormalization = (max - min) / 6 * 3;
				break;
			}

			case 15:
			{
				simpleLinearNormalization = (max - min) / 6 * 4;
				break;
			}

			case 16:
			{
				simpleLinearNormalization = (max - min) / 6 * 5;
				break;
			}

			case 17:
			{
				simpleLinearNormalization = (max - min) / 6 * 6;
				break;
			}

			default:
			{
				// Outside 11 to 17 only the display scale is returned, without the min/max factor.
				return normalization;
			}
		}

		// Normalize based on the zoom level.
		normalization = normalization * (min + simpleLinearNormalization);

		// Return the normalization.
		return normalization;
	}

	/**
	 *
	 * Convert drawable to bitmap drawable.
	 *
	 * @param drawable
	 * The drawable which needs to be visualized on the map.
	 * @param mapZoom
	 * The zoom level of the map.
	 * @param context
	 *
	 * @return
	 * The drawable created from the contents of the bitmap.
	 */
	private Drawable toBitmapDrawable(Drawable drawable, int mapZoom, Context context)
	{
		// Make sure to have the correct density for this icon.
		double normalization = GetScale(0.4, 1.0, mapZoom, context);

		// Set the intrinsic size.
		int width = (int) (drawable.getIntrinsicWidth() * normalization);
		// The size is truncated to whole pixels. A result of 0 makes Bitmap.createBitmap throw for
		// a very small icon or scale.
		int height = (int) (drawable.getIntrinsicHeight() * normalization);

		// Create the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// Set the bounds of the drawable.
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		// Create the bitmap drawable.
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
