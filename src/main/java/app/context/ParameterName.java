/*
 * Maps each parameter constant to a fixed camel-case string that getValue returns through the
 * Valued interface; the enum has no access modifier, so only code in the app.context package can
 * refer to it.
 */
package app.context;

import org.jetbrains.annotations.NotNull;

enum ParameterName implements Valued{

    SITE_CODE("siteCode"),
    VISITOR_CODE("visitorCode"),
    CLIENT_ID("clientId"),
    CLIENT_SECRET("clientSecret"),
    REFRESH_INTERVAL_MINUTES("refreshIntervalMinutes"),
    DATA_EXPIRATION_INTERVAL_MINUTES("dataExpirationIntervalMinutes"),
    DEFAULT_TIMEOUT_MILLISECONDS("defaultTimeoutMilliseconds"),
    ENVIRONMENT("environment"),
    IS_UNIQUE_IDENTIFIER("isUniqueIdentifier"),
    FEATURE_KEY("featureKey"),
    VARIATION_KEY("variationKey"),
    VARIABLE_KEY("variableKey"),
    DATA_LIST("dataList"),
    DATA_TYPE("dataType"),
    ID("id"),
    VALUES("values"),
    DEVICE("device"),
    TIMEOUT("timeout"),
    GOAL_ID("goalId"),
    REVENUE("revenue"),
    NEGATIVE("negative"),
    KEY("key"),
    SET("set"),
    READY("ready"),
    CONSENT("consent"),
    CUSTOM_DATA_INDEX("customDataIndex"),
    WAREHOUSE_KEY("warehouseKey"),
    FILTER("filter"),
    ADD_DATA("addData"),
    TS("ts"),
    COUNTRY("country"),
    REGION("region"),
    CITY("city"),
    POSTAL_CODE("postalCode"),
    LATITUDE("latitude"),
    LONGITUDE("longitude");

    @NotNull
    private final String value;

    ParameterName(String value) {
        this.value = value;
    }

    /**
     * Narrows the Object return type declared by Valued to String, so callers holding a
     * ParameterName need no cast.
     */
    @Override
    public String getValue() {
        return this.value;
    }
}
