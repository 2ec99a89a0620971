/*
 * Defines string constants for property keys, grouped by name prefix (TCA, TCPAGE, TCE, TCP, TCL,
 * TCD, TCN, TCI) and by the region markers around them. The class has only static final fields and
 * no methods. Several constants share a value, such as "name" in TCA_NAME, TCP_NAME, TCD_NAME and
 * TCD_OS_NAME. Because of this, looking up one constant from a key string is ambiguous, and only
 * the Java name tells the groups apart.
 */
package com.zentatix.lib.serverside.schemas;

public class TCEventPropertiesNames {

    //region TCA native tcserverside properties names
    public static final String TCA_NAME          = "name";
    public static final String TCA_COREVERSION  = "core_version";
    public static final String TCA_SERVERSIDEVERSION   = "serverside_version";
    public static final String TCA_BUILD = "build";
    public static final String TCA_NAMESPACE = "namespace";
    public static final String TCA_APP         = "app";
    /**
     * Same value "version" as TCD_OS_VERSION in the device group.
     */
    public static final String TCA_VERSION = "version";

    //region TCC  ZentaTix Customizable properties
    //region TCPAGE Page
    public static final String TCPAGE_NAME = "page_name";
    public static final String TCPAGE_TYPE = "page_type";
    //endregion

    //region TCE Event properties
    public static final String TCE_EVENT  = "event_name";
    public static final String TCE_METHOD = "method";
    public static final String TCE_CONTEXT = "context";


    public static final String TCE_PATH = "path";
    /**
     * TC_ID and, further down, TC_EVENTTIMESTAMP use the plain TC prefix although they sit in the
     * event region.
     */
    public static final String TC_ID = "id";
    public static final String TCE_URL = "url";
    /**
     * This value and the next end with an underscore, so joined with a suffix such as "id" this
     * one forms "tc_product_id".
     */
    public static final String TC_FIREBASE_PRODUCT_PREFIX = "tc_product_";
    public static final String TC_FIREBASE_ITEM_PREFIX = "tc_item_";
    /**
     * Shares the value "type" with TCD_TYPE near the end of the class.
     */
    public static final String TCE_TYPE = "type";
    public static final String TCE_SEARCHTERM = "search_term";
    public static final String TCE_VALUE = "value";
    public static final String TCE_PAYMENTMETHOD = "payment_method";
    public static final String TCE_STATUS = "status";
    public static final String TCE_TITLE = "title";
    public static final String TC_EVENTTIMESTAMP = "event_timestamp";
    public static final String TCE_TAXAMOUNT = "tax_amount";
    public static final String TCE_COUPON = "coupon";
    public static final String TCE_SHIPPINGAMOUNT = "shipping_amount";
    public static final String TCE_SHIPPINGTIER = "shipping_tier";
    public static final String TCE_REVENUE = "revenue";
    public static final String TCE_CONTENTTYPE = "content_type";
    public static final String TCE_ITEMID = "item_id";
    public static final String TCE_CURRENCY = "currency";
    public static final String TCE_USER = "user";
    public static final String TCE_EVENTID = "event_id";
    public static final String TCE_REFERRER = "referrer";
    public static final String TCE_ITEMLISTNAME = "item_list_name";
    public static final String TCE_ITEMS = "items";
    //endregion TCE

    //region TCP product properties
    public static final String TCP_NAME  = "name";
    public static final String TCP_BRAND = "brand";
    public static final String TCP_COLORS = "colors";
    public static final String TCP_SIZE = "size";
    /**
     * Ends with an underscore, so joined with a level number such as 1 it forms "category_1".
     */
    public static final String TCP_CATEGORY_N = "category_";
    public static final String TCP_PRICE = "price";
    //endregion TCP

    //region TCL library properties
    public static final String TCL_FIRST_VISIT = "first_visit";
    public static final String TCL_LAST_CALL = "last_call";
    public static final String TCL_LAST_VISIT = "last_visit";
    /**
     * Distinct from TCL_FIRST_VISIT above: "is_first_visit" and "first_visit" are separate keys,
     * so swapping the constants writes a different property.
     */
    public static final String TCL_IS_FIRST_VISIT = "is_first_visit";
    public static final String TCL_CUR_VER_FIRST_VISIT = "current_version_first_visit";
    public static final String TCL_LAST_SESSION_START = "last_session_start";
    public static final String TCL_LAST_SESSION_LAST_HIT = "last_session_last_hit";
    public static final String TCL_VISIT_NUMBER = "visit_number";
    public static final String TCL_SESSION_NUMBER = "session_number";
    public static final String TCL_NEW_SESSION = "new_session";
    public static final String TCL_CURRENT_VISIT = "current_visit";
    public static final String TCL_CURRENT_SESSION = "current_session";
    public static final String TCL_FOREGROUND_TRANSITIONS = "foreground_transitions";
    public static final String TCL_FOREGROUND_TIME = "foreground_time";
    public static final String TCL_BACKGROUND_TIME = "background_time";
    public static final String TCL_SESSION_DURATION = "session_duration";
    public static final String TCL_SESSION_ID = "session_id";
    public static final String TCL_FIRST_EXECUTE = "first_execute";
    public static final String TCL_LIFECYCLE = "lifecycle";
    //endregion

    //region TCD device properties
    public static final String TCD_DEVICE = "device";
    public static final String TCD_SDK_ID = "sdk_id";
    public static final String TCD_NAME = "name";
    public static final String TCD_MANUFACTURER = "manufacturer";
    public static final String TCD_MODEL = "model";
    /**
     * TCD_SCREEN_WIDTH, TCD_SCREEN_HEIGHT and TCD_SCREEN_DENSITY hold bare words, so their values
     * carry no screen prefix.
     */
    public static final String TCD_SCREEN = "screen";
    public static final String TCD_SCREEN_WIDTH = "width";
    public static final String TCD_SCREEN_HEIGHT = "height";
    public static final String TCD_SCREEN_DENSITY = "density";
    public static final String TCD_OS = "os";
    /**
     * TCD_OS_NAME and TCD_OS_VERSION repeat "name" and "version" from the TCA keys.
     */
    public static final String TCD_OS_NAME = "name";
    public static final String TCD_OS_VERSION = "version";
    /**
     * The Java name TCD_IDFA differs from its value "advertising_id", so search by value when
     * matching payload keys.
     */
    public static final String TCD_IDFA = "advertising_id";
    public static final String TCD_ADTRACKING = "ad_tracking_enabled";
    public static final String TCD_LANGUAGE = "language";
    /**
     * Sits in the device region but uses the TCI prefix shared with the item keys near the end.
     */
    public static final String TCI_PRODUCT = "product";
    //endregion

    //region TCD network properties
    public static final String TCN_NETWORK = "network";
    //endregion

    public static final String TCI_VARIANT = "variant"; //variant
    public static final String TCI_DISCOUNT = "discount"; //discount
    public static final String TCI_LISTPOSITION = "list_position"; // list_position
    public static final String TCI_AFFILIATION = "affiliation";
    public static final String TCD_TYPE = "type"; // type
    public static final String TCD_USER_AGENT = "user_agent"; // user agent
    public static final String TCD_REGION = "region";
    public static final String TCD_TIMEZONE = "timezone";
    public static final String TCI_QUANTITY = "quantity"; //quantity
}
