// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): DeviceManager, what the SDK asks about the device.
package com.melvarel.sdk;

import android.os.Build;

class DeviceManager {
    int getSdkVersion() { return Build.VERSION.SDK_INT; }

    Class<?> loadClass(String name) throws ClassNotFoundException { return Class.forName(name); }
}
