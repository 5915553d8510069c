/*
 * Holds the string keys that activities use to pass extras to one another through Intents, so
 * sender and receiver read the same name. The values are plain identifiers, and each one equals
 * its constant's name. For example, TASK_MODE carries the boolean that ActivityUploadPictures
 * reads with a false default, and TITLE carries its window title. CHECK carries a serializable
 * Check from the check list to the check detail screen.
 */
package com.ixtetor.infowire.IOTApp.activities;

// Constants intended for use as Intent extra keys.
public class IntentConsts {

    public static final String INTERVALS = "INTERVALS";
    public static final String COORDINATOR = "COORDINATOR";
    public static final String COORDINATOR_ID = "COORDINATOR_ID";
    public static final String CHECK = "CHECK";
    public static final String ALERT = "ALERT";
    public static final String ROUTER = "ROUTER";
    public static final String ROUTER_ID = "ROUTER_ID";
    public static final String OPTIONS = "OPTIONS";

    public static final String BARCODE = "BARCODE";
    public static final String SITE = "SITE";
    public static final String CLIENT = "CLIENT";
    public static final String SENSOR_TYPE = "SENSOR_TYPE";
    public static final String TITLE = "TITLE";
    public static final String HAS_NONE = "HAS_NONE";
    public static final String SELECTED_ID = "SELECTED_ID";
    public static final String ALLOW_SCAN = "ALLOW_SCAN";
    public static final String BARCODE_IMAGE = "BARCODE_IMAGE";
    public static final String VISIT_ID_FOR_CREATE_TASK = "VISIT_ID_FOR_CREATE_TASK";
    public static final String PICTURE = "PICTURE";
    public static final String CLIENT_NAME = "CLIENT_NAME";
    public static final String TASK_MODE = "TASK_MODE";
    public static final String PICTURE_INDEX = "PICTURE_INDEX";
    public static final String IMAGE_BYTES = "IMAGE_BYTES";
    public static final String SIGNATURE_BYTES = "SIGNATURE_BYTES";

    public static final String MANUAL_POPUP = "MANUAL_POPUP";
    public static final String MAC = "MAC";
    public static final String MANUAL_LETTER = "MANUAL_LETTER";
    public static final String PICTURE_SINGLE_MODE = "PICTURE_SINGLE_MODE";
    public static final String MAX_NUMBER_PICTURES = "MAX_NUMBER_PICTURES";

    public static final String NOTIFICATION_PAYLOAD = "NOTIFICATION_PAYLOAD";

    /**
     * Protected keys can only be used by classes in this package or by subclasses, not by the
     * installation screens in their own subpackage.
     */
    protected static final String BARCODE_USED = "BARCODE_USED";
    protected static final String NAME = "NAME";
    protected static final String TASK_ID = "TASK_ID";

    /**
     * These two are not final, so unlike the constants above they can be reassigned at runtime.
     */
    public static String CHECKPOINT = "CHECKPOINT";
    public static String CHECKPOINT_ID = "CHECKPOINT_ID";
}
