package com.selderio.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.epicgames.ue4.EngineNatives;
import com.epicgames.ue4.GameActivity;
import com.liulishuo.okdownload.OkDownloadProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The engine's part and Android's part around this code under Robolectric, shared by Example
 * and the tests.
 */
public class Host {

    /**
     * Starts the app as Android would (the manifest's providers, free disk space), then makes the
     * engine's activity and hands it to GameMode and DownloadHelper, as the engine does.
     */
    public static GameActivity start() throws ReflectiveOperationException {
        // Android starts each run in a new process; Robolectric keeps statics between tests.
        for (Class<?> c : new Class<?>[] {GameMode.class, DownloadHelper.class}) {
            Field isInit = c.getDeclaredField("isInit");
            isInit.setAccessible(true);
            isInit.setBoolean(null, false);
        }
        EngineNatives.calls.clear();
        // Robolectric starts none of the manifest's providers and reports no free disk space.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);

        GameActivity activity = Robolectric.buildActivity(GameActivity.class).get();
        GameMode.initialize(activity);
        DownloadHelper.initialize(activity);
        return activity;
    }

    /** Runs the main looper, its clock advancing, until done or until timeoutMs have passed. */
    public static boolean loopUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }
}
