/*
 * Checks DownloadHelper.unpackZip and the notifications permission helpers under Robolectric.
 * unpackZip reports its outcome later through onArchiveFileUnpacked, which EngineNatives records
 * as a string. The unpack helper therefore clears the record, runs the main looper until one call
 * appears, and reads success from that call. The tests build small zips in a temporary folder.
 * They cover a normal unpack, an entry that escapes the destination, a file that is not a zip, and
 * an entry that clashes with an existing folder, plus the POST_NOTIFICATIONS check and request.
 */
package com.selderio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.epicgames.ue4.EngineNatives;
import com.epicgames.ue4.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a zip whose entries are the given name and content pairs. */
    private File zip(String... namesAndContents) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments alternate name then content, so entries are written in the order given; an
            // odd count throws on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return zip;
    }

    private static boolean unpack(File zip, File dest) throws Exception {
        // Clearing here makes the one recorded call belong to this unpack, because Host.start
        // clears the record only at the start of a test.
        EngineNatives.calls.clear();
        DownloadHelper.unpackZip(zip.getPath(), dest.getPath(), zip.getName());
        assertTrue(Host.loopUntil(() -> !EngineNatives.calls.isEmpty(), 10_000));
        // Exactly one callback is expected per unpack; a second report would fail here.
        assertEquals(1, EngineNatives.calls.size());
        return EngineNatives.calls.get(0).equals("onArchiveFileUnpacked(true)");
    }

    @Test
    public void unpacksAnArchiveIntoTheFolder() throws Exception {
        Host.start();
        // The game folder is not created beforehand, so the successful unpack must create it along
        // with data/ under it.
        File game = new File(tmp.getRoot(), "game");

        assertTrue(unpack(zip("data/level1.pak", "level one", "readme.txt", "hello"), game));

        assertEquals("level one", Files.readString(new File(game, "data/level1.pak").toPath()));
        assertEquals("hello", Files.readString(new File(game, "readme.txt").toPath()));
    }

    @Test
    public void refusesAnEntryOutsideTheFolderAndABrokenArchive() throws Exception {
        Host.start();
        File game = new File(tmp.getRoot(), "game");

        // Written as given, ../evil.txt would land beside game, so the unpack must fail and leave
        // no file there.
        assertFalse(unpack(zip("../evil.txt", "evil"), game));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

        File broken = tmp.newFile();
        Files.writeString(broken.toPath(), "not a zip");
        assertFalse(unpack(broken, game));

        // An entry that cannot be written fails the unpack, and the archive is closed after it.
        new File(game, "data").mkdirs();
        // The entry "data" is a file, but game/data already exists as a folder, so writing it
        // fails.
        File clash = zip("data", "a file where a folder is");
        assertFalse(unpack(clash, game));
        // Lists this process's open file descriptors under Linux /proc and checks that none still
        // points at the archive after the failed unpack.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(clash.getCanonicalFile(), fd.getCanonicalFile());
        }
    }

    @Test
    public void tellsAndAsksForTheNotificationsPermission() throws Exception {
        GameActivity activity = Host.start();
        // Robolectric grants no permission by default, so the check starts false until the grant
        // below.
        assertFalse(DownloadHelper.hasNotificationsPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(DownloadHelper.hasNotificationsPermission());

        DownloadHelper.askPermissionNotifications();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The request code is 1, the same code GameModeTest expects for the microphone request.
        assertEquals(1, request.requestCode);
    }
}
