package com.android.tenmarks;

import com.android.tenmarks.tracking.TrackingService;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.LoginUtils;

import java.lang.reflect.Field;

/**
 * The app's Application as each test starts it. Robolectric keeps one class loader for many tests, so what
 * a new process would start without (the tracker's one-time init, the in-memory login, the file cache) is
 * cleared before the app's own onCreate runs.
 */
public class TestApplication extends TenMarksApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = TrackingService.class.getDeclaredField("trackingService");
            instance.setAccessible(true);
            Field hasInit = TrackingService.class.getDeclaredField("hasInit");
            hasInit.setAccessible(true);
            hasInit.set(instance.get(null), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LoginUtils.logoutLocally(this);
        AssetUtils.clearFileContentsCache();
        super.onCreate();
    }
}
