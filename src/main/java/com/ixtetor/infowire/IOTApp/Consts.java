/*
 * Holds fixed settings shared across the app as public static constants: the service endpoint and
 * host, timeouts, preference key strings, file and directory names, and numeric limits.
 */
package com.ixtetor.infowire.IOTApp;

public class Consts {
    /**
     * This timeout is a float with no unit in its name, unlike the millisecond read timeout below.
     */
    public static final float CONNECTIONTIMEOUT = 10;

    public static final boolean DEBUG = true;
    public static final String MainUrl = "https://www.webservice-host.example/infourlws/MobileV4.asmx";

    public static final String MainHost = "www.service-host.example";
    /**
     * The value is in milliseconds, so 60000 means 60 seconds.
     */
    public static final int socketReadTimeoutMS=60000;

    public static final boolean SIMULATION = false;
    /**
     * These preference key strings are the same as their constant names.
     */
    public static final String PREFCURRENTOBJENV="PREFCURRENTOBJENV";
    public static final String PREFCURRENTPHONEID="PREFCURRENTPHONEID";
    public static final String PREFCURRENTUSERID = "PREFCURRENTUSERID";
    public static final String PREFCURRENTLANGUAGEID = "PREFCURRENTLANGUAGEID";
    public static final String PREFGPSACTIVE = "PREFGPSACTIVE";
    public final static String pictureFileName = "tempinfowire.jpg";
    public final static String PREFPICTURERESOLUTION = "PREFPICTURERESOLUTION";

    public static final String StringTableFileName = "stringtable.xml";
    public static final String VisitFileName = "visit.dat";

    public static final int MAX_BARCODE_PICTURES = 20;

    public static final int LOCATION_MINIMUM_ACCURACY_IN_METERS = 30;
    public static final int LOCATION_MAXIMUM_TIME_TO_CHECK = 90;
    public static  final String DATA_DIRECTORY = "data";



    public static final int LIST_LIMIT=201;




}
