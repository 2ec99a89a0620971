// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): LiveEvent, a LiveData for events: an observer registered with
// sticky=false gets only values posted after it registered; with sticky=true also the last one.
package com.melvarel.sdk;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

class LiveEvent<T> extends MutableLiveData<T> {
    private int version = 0;

    void observe(LifecycleOwner owner, final Observer<T> observer, boolean sticky) {
        final int[] seen = {sticky ? version - 1 : version};
        super.observe(owner, value -> {
            if (version > seen[0]) {
                seen[0] = version;
                observer.onChanged(value);
            }
        });
    }

    void post(final T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            version++;
            setValue(value);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> post(value));
        }
    }
}
