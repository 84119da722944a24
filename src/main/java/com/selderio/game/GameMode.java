/*
 * Static helpers tied to the one NativeActivity passed to initialize. They check the app's install
 * source, request and check microphone permission, share an image through a FileProvider URI and
 * zip a folder into a single archive. Only the install-source methods check for a missing
 * activity; the permission and share helpers use it directly, so initialize must run first.
 */
package com.selderio.game;

import android.Manifest;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class GameMode {
    private static NativeActivity activity;
    private static boolean isInit = false;

    //region Install from
    @Nullable
    private static String getInstallerPackageName() {
        if(activity == null) {
            Log.e("GameMode", "NULL #2");
            return null;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo sourceInfo = activity.getPackageManager().getInstallSourceInfo(activity.getPackageName());
                return sourceInfo.getInstallingPackageName();
            } else {
                return activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            }
        } catch (Exception ex) {
            Log.e("GameMode", "NULL #1");
            // не удалось получить информацию об источнике установки
        }
        return null;
    }

    /**
     * Keeps the first activity only; later calls change nothing.
     */
    public static void initialize(NativeActivity activity) {
        if(!isInit) {
            GameMode.activity = activity;
            isInit = true;
        }
    }

    /**
     * False when not initialized, when the installer is unknown, or when it is anything other than
     * the Play Store package.
     */
    public static boolean isInstalledFromGooglePlay() {
        if(activity == null) {
            Log.e("GameMode", "NULL #3");
            return false;
        }

        String installerPackageName = getInstallerPackageName();
        Log.i("GameMode", "Referer: " + installerPackageName);
        if(installerPackageName == null) {
            return false;
        }
        return "com.android.vending".equals(installerPackageName);
    }
    //endregion

    public static void AskPermissionMicrophone() {
        // Request code 1 is also used by DownloadHelper's notification request, so the two results
        // cannot be told apart by code.
        int REQUEST_CODE = 1;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
    }

    public static boolean HasPermissionMicrophone() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void shareImage(String imagePath) {
        try {
            File imageFile = new File(imagePath);

            Log.i("GameMode", "shareImage /" + imageFile.toString() + imageFile.exists());

            // The authority must match a FileProvider declared for the app, and the file must lie
            // under one of its configured paths; otherwise this throws, and the catch below only
            // logs it.
            Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imageFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // Without the read grant, the receiving app could not open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(shareIntent, "Share Screenshot"));
        } catch (Exception e) {
            Log.i("GameMode", "shareImage ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stores only regular files, under names relative to the source folder, so /a/b/logs/x.txt
     * becomes "logs/x.txt" and empty folders are not recorded. A missing path or a non-directory
     * returns without touching the zip.
     */
    public static void zipFolder(String sourceFolderPath, String zipFilePath) {
        try {
            Path sourceFolder = Paths.get(sourceFolderPath);
            Path zipPath = Paths.get(zipFilePath);

            if (!Files.exists(sourceFolder))
                return;

            if (!Files.isDirectory(sourceFolder))
                return;

            // Удаляем .zip файл, если он уже существует
            Files.deleteIfExists(zipPath);

            // Both the output stream and the walk stream are closed by try-with-resources,
            // including when an entry fails.
            try (ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(new BufferedOutputStream(Files.newOutputStream(zipPath)));
                 Stream<Path> paths = Files.walk(sourceFolder)) {

                paths
                        .filter(path -> !Files.isDirectory(path)) // исключаем папки
                        .forEach(path -> {
                            try {
                                String entryName = sourceFolder.relativize(path).toString();
                                zipOut.putArchiveEntry(new ZipArchiveEntry(path.toFile(), entryName));
                                Files.copy(path, zipOut);
                                zipOut.closeArchiveEntry();
                            } catch (IOException e) {
                                // Wrapped because the forEach lambda cannot throw a checked
                                // exception; the outer catch handles both kinds.
                                throw new UncheckedIOException(e);
                            }
                        });
            }

        } catch (IOException | UncheckedIOException e) {
            e.printStackTrace();
            // A file that could not be walked, read or written fails the whole archive, and the
            // broken zip is removed, so the caller never finds one.
            new File(zipFilePath).delete();
        }
    }
}
