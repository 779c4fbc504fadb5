package com.norvirel;

/**
 * App-wide settings. BaseUrl and ServiceUrl end in "/" and are not final, so a start or a test can point
 * them at another server.
 */
public class Constants {

    // Milliseconds the splash screen shows; half of it when the splash hands over early.
    public static Integer SplashDuration = 3000;

    public static String Email = "support@norvirel.example";

    // Free users can zoom up to here (following the location zooms to 14); the points of interest show from zoom 12.
    public static final int MaxZoomFree = 14;

    // Set while MapActivity's chained sync runs.
    public static boolean IsSyncingPointsOfInterests = false;

    /**
     * Request paths are appended without a leading slash, e.g. BaseUrl + "api/file/url/" + name,
     * so the value must keep its trailing "/".
     */
    public static String BaseUrl = "https://api.norvirel.example/";

    public static String ServiceUrl = "https://service.norvirel.example/";

    public static String TermsUrl = "https://www.norvirel.example/voorwaarden/";

    public static String MapObjectsCountryFolder = "nl";
}
