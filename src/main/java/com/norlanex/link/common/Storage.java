/*
 * Keeps the link auth token in an app-private internal file named after the link access token, and
 * migrates any token left in older files on external storage. loadLinkAuthToken runs the migration
 * first, which needs the external-storage permission both declared and granted, then reads the
 * first line of the internal file. saveLinkAuthToken overwrites that file. Every path calls
 * AimingLinkGlobal.getInstance(), so initialize must run before any method here is used.
 */
package com.norlanex.link.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Storage {
    private final Activity activity;
    private String logTag = "LinkLib";

    public Storage(Activity activity) {
        this.activity = activity;
    }

    public void saveLinkAuthToken(String linkAuthToken) throws IOException {
        writeToFile(linkAuthToken);
    }

    public String loadLinkAuthToken() {

        migrateLegacyFiles();

        String linkAuthToken = readInternalToken();

        // Missing and whitespace-only tokens both come back as null, so callers only need to check
        // for null.
        return TextHelper.isBlank(linkAuthToken) ? null : linkAuthToken;
    }

    /**
     * The file name is the link access token itself, so changing that token points load and save
     * at a different file.
     */
    private String getAccessTokenFileName() {
        return AimingLinkGlobal.getInstance().getLinkAccessToken();
    }

    /**
     * MODE_PRIVATE overwrites the whole file. A file that can't be opened or written throws
     * IOException; other failures, such as a null token that leaves the file empty, are only
     * logged.
     */
    private void writeToFile(String linkAuthToken) throws IOException {
        try (FileOutputStream out = activity.openFileOutput(
                getAccessTokenFileName(),
                activity.MODE_PRIVATE
        )) {
            out.write(linkAuthToken.getBytes());
        } catch (IOException e) {
            AimingLinkLogger.error(logTag, e.getMessage(),e);
            throw e;
        } catch (Exception e) {
            AimingLinkLogger.error(logTag, e.getMessage(),e);
        }
    }

    /**
     * Reads only the first line. A missing file is logged and gives null.
     */
    private String readInternalToken() {
        String token = null;
        try {
            FileInputStream in = activity.openFileInput(getAccessTokenFileName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            // linkAuthToken
            token = reader.readLine();

            in.close();
        } catch (Exception e) {
            AimingLinkLogger.error(logTag, e.getMessage(), e);
        }

        return token;
    }


    // --- 権限チェック: AndroidManifest.xmlに外部ストレージの記述があるか ---
    private boolean hasStoragePermissionInManifest() {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            AimingLinkLogger.error(logTag, e.getMessage(), e);
            return false;
        }
        return Arrays.asList(info.requestedPermissions).contains(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // --- 権限チェック: ユーザから外部ストレージの許可が得られているか ---
    private boolean isStoragePermissionGranted() {
        return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void migrateLegacyFiles() {

        // Unless the manifest entry and the runtime grant are both present, the legacy files are
        // neither read nor touched.
        if (!hasStoragePermissionInManifest() || !isStoragePermissionGranted()) {
            return;
        }

        // An existing internal token wins over the legacy one. External files are deleted once a
        // token has been found there, unless copying it failed.
        if(hasExternalToken()) {
            if(!hasInternalToken()) {
                try {
                    copyExternalToInternal();
                } catch (IOException e) {
                    // If the copy fails, the external files are kept, so the next load retries the
                    // migration.
                    return;
                }
            }
            deleteExternalFiles();
        }

    }

    /**
     * May read both external files; copyExternalToInternal then reads them again.
     */
    private boolean hasExternalToken() {
        return TextHelper.isNotBlank(readExternalToken());
    }

    private boolean hasInternalToken() {
        return TextHelper.isNotBlank(readInternalToken());
    }

    private void copyExternalToInternal() throws IOException {
        String token = readExternalToken();
        if (TextHelper.isNotBlank(token)) {
            writeToFile(token);
            AimingLinkLogger.info(logTag, "copy from external storage");
        }
    }

    private void deleteExternalFiles() {
        deleteFile(AimingLinkGlobal.getInstance().getLinkAccessToken() + ".dat");
        deleteFile("link.dat");
    }

    private String readExternalToken() {
        // The file named after the access token is tried first, and link.dat is read only if that
        // gives a blank result.
        String token = readTokenFile(AimingLinkGlobal.getInstance().getLinkAccessToken() + ".dat");
        if( TextHelper.isBlank(token) ) {
            token =  readTokenFile("link.dat");
        }

        return token;
    }

    // -- read token from specified filename
    private String readTokenFile(String filename) {

        String linkAuthToken = null;

        File sdFile = getExternalFile(filename);

        if (sdFile.exists()) {
            try (FileInputStream in = new FileInputStream(sdFile)) {
                // Only characters 18 through 49 (32 characters) of the first line are kept. A line
                // shorter than 50 characters throws; the error is logged and the result stays
                // null. An empty file gives a null line, which fails the same way.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                // linkAuthToken
                String line = reader.readLine();

                // 認証トークンのみを後のプロセスに渡す
                linkAuthToken = line.substring(18, 50);
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                AimingLinkLogger.error(logTag, e.getMessage(), e);
            }
        }

        return linkAuthToken;
    }

    /**
     * Files that don't exist are skipped without logging; only an existing file is deleted and
     * logged.
     */
    private void deleteFile(String filename)
    {
        File sdFile = getExternalFile(filename);
        if (sdFile.exists()) {
            sdFile.delete();
            AimingLinkLogger.info(logTag, "removed: " + filename);
        }
    }

    /**
     * Resolves to the external storage root, then a folder named after the app's package, then
     * filename, for example …/<package>/link.dat.
     */
    private File getExternalFile(String filename) {
        return new File(Environment.getExternalStorageDirectory().getPath()
                + "/"
                + activity.getApplicationContext().getPackageName()
                + "/"
                + filename
        );
    }
}
