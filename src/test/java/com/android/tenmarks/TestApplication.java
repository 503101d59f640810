package com.android.tenmarks;

import android.support.v4.content.LocalBroadcastManager;

import com.android.tenmarks.tracking.TrackingService;
import com.android.tenmarks.ui.ModalProgress;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.MediaPlayerHelper;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's Application as each test starts it. Robolectric keeps one class loader for many tests, so what
 * a new process would start without (the tracker's one-time init, the in-memory login, the file cache, the
 * singletons that hold the last test's receivers, players and dialog) is cleared before the app's own
 * onCreate runs. The backend stand-in is started first, as the app reads its
 * host once. When a test ends, its requests are cancelled and its queue stopped, so no late reply reaches
 * the next test.
 */
public class TestApplication extends TenMarksApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        try {
            TestSupport.startBackend();
            Field instance = TrackingService.class.getDeclaredField("trackingService");
            instance.setAccessible(true);
            Field hasInit = TrackingService.class.getDeclaredField("hasInit");
            hasInit.setAccessible(true);
            hasInit.set(instance.get(null), false);
            clear(LocalBroadcastManager.class, "mInstance");
            clear(MediaPlayerHelper.class, "SINGLETON");
            clear(ModalProgress.class, "sDialog");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LoginUtils.logoutLocally(this);
        AssetUtils.clearFileContentsCache();
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        getRequestQueue().cancelAll(request -> true);
        getRequestQueue().stop();
    }
}
