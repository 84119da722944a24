// Stand-in for the engine's activity (Unreal Engine's GameActivity, not served): a plain
// NativeActivity. The engine hands it to GameMode, DownloadHelper and PrFirebaseAnalytics.
package com.epicgames.ue4;

import android.app.NativeActivity;

public class GameActivity extends NativeActivity {
}
