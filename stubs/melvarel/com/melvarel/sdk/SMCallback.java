// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMCallback, the result of a call to the SDK's web service.
package com.melvarel.sdk;

public interface SMCallback {
    void onSuccess(String result);

    void onError(int responseCode, Exception exception);
}
