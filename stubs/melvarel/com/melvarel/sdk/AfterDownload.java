// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): AfterDownload, called with the image that DownloadImage fetched.
package com.melvarel.sdk;

import android.graphics.Bitmap;

interface AfterDownload {
    void onAfterDownload(Bitmap result);
}
