// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): GlobalCallback, called with what FileReader read (null on failure).
package com.melvarel.sdk;

interface GlobalCallback {
    void onAfterProcess(Object result);
}
