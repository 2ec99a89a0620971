// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMBaseActivity, the base activity of screens that show the SDK's
// in-app messages (an AppCompatActivity, so a LifecycleOwner for the SDK's observers).
package com.melvarel.sdk;

import androidx.appcompat.app.AppCompatActivity;

public class SMBaseActivity extends AppCompatActivity {
}
