package com.galravan.flightcenter;

/**
 * Application level configuration constants
 */
public class Configuration {
    /**
     * Base URL for all server requests.
     */
    public static final String SERVER_BASE = "https://flight-service.example/api/";
    /*
    Filenames for internally cached data
     */
    public static final String MEDIA_LIST_FILE = "media_list.dat";
    public static final String SUMMARY_LIST_FILE = "summary_list.dat";

}
