/*
 * Lists four context kinds, each bound to a fixed string that getValue returns through the Valued
 * interface.
 */
package app.context;

import org.jetbrains.annotations.NotNull;

enum ContextType implements Valued{

    CUSTOM_DATA("customData"),
    DEVICE("device"),
    CONVERSION("conversion"),
    GEOLOCATION("geolocation");

    @NotNull
    private final String value;

    ContextType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
