/*
 * Checks GameMode's static helpers. zipFolder is tested on a folder tree, on a missing or
 * non-folder source, and on a folder holding an unreadable entry. shareImage is tested on a file
 * inside the app's files directory and on one outside it. The install-source check and the
 * microphone permission check and request are tested too. The zipFolder tests run without
 * Host.start(); the others first call it, which hands a fresh activity to GameMode.initialize.
 */
package com.selderio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.epicgames.ue4.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameModeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAFolderWithEntriesRelativeToIt() throws Exception {
        File save = tmp.newFolder("save");
        // The nested slot1 folder should appear as the entry prefix "slot1/", relative to save and
        // without a leading "save/".
        new File(save, "slot1").mkdir();
        Files.write(new File(save, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(save, "slot1/b.txt").toPath(), "beta".getBytes());
        File zip = new File(tmp.getRoot(), "save.zip");

        GameMode.zipFolder(save.getPath(), zip.getPath());

        try (ZipFile zipFile = new ZipFile(zip)) {
            // Names are sorted so the check does not depend on the order in which zipFolder wrote
            // entries.
            List<String> names = Collections.list(zipFile.entries()).stream().map(e -> e.getName()).sorted().toList();
            // The exact list also shows that zipFolder adds no entry for the slot1 folder itself.
            assertEquals(List.of("a.txt", "slot1/b.txt"), names);
            assertEquals("beta", new String(zipFile.getInputStream(zipFile.getEntry("slot1/b.txt")).readAllBytes()));
        }
    }

    @Test
    public void zipFolderLeavesTheZipAloneWithoutASourceFolder() throws Exception {
        File zip = tmp.newFile("save.zip");
        // The existing content "old" lets the test tell whether either call below touched the zip.
        Files.write(zip.toPath(), "old".getBytes());

        GameMode.zipFolder(new File(tmp.getRoot(), "missing").getPath(), zip.getPath());
        // The second source exists but is a file, not a folder.
        GameMode.zipFolder(tmp.newFile("file.txt").getPath(), zip.getPath());

        assertArrayEquals("old".getBytes(), Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void zipFolderLeavesNoZipWhenAFileCannotBeRead() throws Exception {
        File save = tmp.newFolder("save");
        Files.write(new File(save, "a.txt").toPath(), "alpha".getBytes());
        // A link to a target that does not exist is listed in the folder, but opening it for
        // reading fails.
        Files.createSymbolicLink(new File(save, "gone").toPath(), new File(tmp.getRoot(), "missing").toPath());
        File zip = new File(tmp.getRoot(), "save.zip");

        GameMode.zipFolder(save.getPath(), zip.getPath());

        // The failure must leave no zip behind, not even a partial one.
        assertFalse(zip.exists());
    }

    @Test
    public void sharesAnImageInTheAppsFilesAndNothingOutsideThem() throws Exception {
        GameActivity activity = Host.start();
        File image = new File(activity.getFilesDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});

        GameMode.shareImage(image.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The image is shared as a content URI from the app's file provider, not as a file path,
        // and the read grant lets the receiving app open it.
        assertEquals("content", stream.getScheme());
        assertEquals("com.selderio.game.fileprovider", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The temporary folder lies outside getFilesDir, so this share must be refused.
        GameMode.shareImage(tmp.newFile("outside.png").getPath());

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal starts no activity and is logged under the tag GameMode with a message that
        // starts "shareImage ERROR".
        assertTrue(ShadowLog.getLogsForTag("GameMode").stream().anyMatch(l -> l.msg.startsWith("shareImage ERROR")));
    }

    @Test
    public void tellsGooglePlayFromOtherInstallSources() throws Exception {
        GameActivity activity = Host.start();
        // With no install source recorded, the check is false.
        assertFalse(GameMode.isInstalledFromGooglePlay());

        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        assertTrue(GameMode.isInstalledFromGooglePlay());

        // Another store's installer package must not count as Google Play.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.amazon.venezia");
        assertFalse(GameMode.isInstalledFromGooglePlay());
    }

    @Test
    public void tellsAndAsksForTheMicrophonePermission() throws Exception {
        GameActivity activity = Host.start();
        assertFalse(GameMode.HasPermissionMicrophone());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(GameMode.HasPermissionMicrophone());

        GameMode.AskPermissionMicrophone();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The request uses code 1, the same code the notifications permission request uses.
        assertEquals(1, request.requestCode);
    }
}
