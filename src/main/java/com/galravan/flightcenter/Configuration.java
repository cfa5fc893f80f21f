package com.galravan.flightcenter;

/**
 * Application level configuration constants
 */
public class Configuration {
    /**
     * Base URL for all server requests: the system property flightcenter.server when it is set.
     */
    public static final String SERVER_BASE = System.getProperty("flightcenter.server", "https://flight-service.example/api/");
    /*
    Filenames for internally cached data
     */
    public static final String MEDIA_LIST_FILE = "media_list.dat";
    public static final String SUMMARY_LIST_FILE = "summary_list.dat";

}
