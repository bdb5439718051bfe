/*
 * Robolectric tests for the token side of AimingLink and AimingLinkAuth. They cover debug log
 * listeners, systemInfo, fetching, reading and replacing the stored link auth token, moving legacy
 * token files in from external storage, and deleteAccount with its preconditions. Each test starts
 * the game through Host.startGame, so calls reach the link server on the manifest's base URL, and
 * asynchronous answers are awaited on the main looper. Debug logging is a global switch, so each
 * test that turns it on turns it off again before it ends.
 */
package com.norlanex.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.facebook.FacebookSdk;
import com.norlanex.Host;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.twitter.sdk.android.Twitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LinkAuthTokenTest {

    @Test // job 8: log listeners get lines only while debug is on and while registered
    public void logListenerOnlyWhileDebug() throws Exception {
        MainActivity activity = Host.startGame();
        List<String> lines = new ArrayList<>();
        // Keeps only the log text; the level is ignored.
        AimingLink.LogListener listener = (level, data) -> lines.add(data);
        AimingLink.registerLogListener(listener);
        AimingLink.setDebugLogEnable(false);
        // With debug off, a call must add no lines even though a listener is registered.
        AimingLinkAuth.getLinkAuthToken(activity);
        assertTrue(lines.isEmpty());
        AimingLink.setDebugLogEnable(true);
        AimingLinkAuth.getLinkAuthToken(activity);
        // Entry lines take the form "===> class::method". The list is also the failure message, so
        // a mismatch shows what was logged.
        assertTrue(lines.toString(), lines.contains("===> com.norlanex.link.auth.AimingLinkAuth::getLinkAuthToken"));
        AimingLink.unregisterLogListener(listener);
        lines.clear();
        // Debug is still on here, so the empty list shows that unregistering, not the switch,
        // stopped the lines.
        AimingLinkAuth.getLinkAuthToken(activity);
        AimingLink.setDebugLogEnable(false);
        assertTrue(lines.isEmpty());
    }

    @Test // jobs 8 and 13: systemInfo's keys; linklib version is getLinkSDKVersion; google = manifest's gms version
    public void systemInfo() throws Exception {
        Map<String, String> info = AimingLinkAuth.systemInfo(Host.startGame());
        // Compared as a list, so the map's key order matters as well as its keys.
        assertEquals(List.of("android release", "device model", "linklib version", "facebook sdk version",
                "twitter sdk version", "google sdk version"), new ArrayList<>(info.keySet()));
        assertEquals(AimingLink.getLinkSDKVersion(), info.get("linklib version"));
        assertEquals(FacebookSdk.getSdkVersion(), info.get("facebook sdk version"));
        assertEquals(Twitter.getInstance().getVersion(), info.get("twitter sdk version"));
        assertEquals("8487000", info.get("google sdk version"));
    }

    @Test // job 9: a token is fetched and stored once, then answered from storage; setLinkAuthToken replaces it
    public void requestGetSetToken() throws Exception {
        MainActivity activity = Host.startGame();
        String token = Host.requestToken(activity);
        // A fetched token is 64 characters long.
        assertEquals(64, token.length());
        assertEquals(token, AimingLinkAuth.getLinkAuthToken(activity));
        // A second request is answered from storage and returns the same token.
        assertEquals(token, Host.requestToken(activity));
        AimingLinkAuth.setLinkAuthToken(activity, "set-by-game");
        assertEquals("set-by-game", AimingLinkAuth.getLinkAuthToken(activity));
    }

    @Test // job 9: legacy external token files are migrated only with the storage permission; internal token wins
    public void legacyTokenMigration() throws Exception {
        MainActivity activity = Host.startGame();
        // Legacy files live in a folder named after the package on external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        assertTrue(dir.mkdirs());
        // The manifest's access token names both the per-token file "<name>.dat" and the internal
        // file that deleteFile(name) removes below.
        String name = AimingLinkGlobal.getInstance().getLinkAccessToken();
        File dat = new File(dir, name + ".dat"), fallback = new File(dir, "link.dat");
        // Two different 32-character tokens, so each assertion shows which file was read.
        String t1 = "11111111222222223333333344444444", t2 = "aaaaaaaabbbbbbbbccccccccdddddddd";

        writeLegacy(dat, t1);
        assertNull(AimingLinkAuth.getLinkAuthToken(activity)); // declared but not granted
        assertTrue(dat.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeLegacy(fallback, t2);
        // With both legacy files present, the per-token file is used, and both files are deleted
        // once its token is stored internally.
        assertEquals(t1, AimingLinkAuth.getLinkAuthToken(activity)); // per-token file first
        assertFalse(dat.exists() || fallback.exists());

        // Deleting the internal copy forces a new migration, and this time only link.dat is
        // present.
        activity.deleteFile(name);
        writeLegacy(fallback, t2);
        assertEquals(t2, AimingLinkAuth.getLinkAuthToken(activity)); // fallback link.dat
        assertFalse(fallback.exists());

        writeLegacy(dat, t1);
        // The internal copy already exists, so t1 is not used, yet the legacy file is still
        // removed.
        assertEquals(t2, AimingLinkAuth.getLinkAuthToken(activity)); // internal token wins
        assertFalse(dat.exists());

        // The internal file can't be written: saving throws, and the legacy file stays until it is copied
        activity.deleteFile(name);
        File blocked = activity.getFileStreamPath(name);
        // A directory at the internal file's path makes writing that file fail.
        assertTrue(blocked.mkdir());
        assertThrows(IOException.class, () -> AimingLinkAuth.setLinkAuthToken(activity, t2));
        writeLegacy(dat, t1);
        // The migration cannot save, so there is no token and the legacy file is kept for a later
        // try.
        assertNull(AimingLinkAuth.getLinkAuthToken(activity));
        assertTrue(dat.exists());
        assertTrue(blocked.delete());
        // Once the directory is gone, the same legacy file is copied and then deleted.
        assertEquals(t1, AimingLinkAuth.getLinkAuthToken(activity));
        assertFalse(dat.exists());
    }

    @Test // jobs 10 and 13: token and debug-mode preconditions throw IllegalStateException
    public void preconditions() throws Exception {
        MainActivity activity = Host.startGame();
        AimingLink.setDebugLogEnable(true);
        // No token has been fetched yet, so both calls must refuse, even in debug mode.
        assertThrows(IllegalStateException.class, () -> AimingLinkAuth.connectLinkAuthToken(activity, () -> { }));
        assertThrows(IllegalStateException.class, () -> AimingLinkAuth.deleteAccount(activity, deleted(new AtomicReference<>())));
        String token = Host.requestToken(activity);
        AimingLink.setDebugLogEnable(false);
        // A token is present now but debug is off, so deleteAccount still refuses and the token
        // remains.
        assertThrows(IllegalStateException.class, () -> AimingLinkAuth.deleteAccount(activity, deleted(new AtomicReference<>())));
        assertEquals(token, AimingLinkAuth.getLinkAuthToken(activity));
    }

    @Test // job 10: deleteAccount in debug mode clears the stored token; a 404 counts as deleted
    public void deleteAccount() throws Exception {
        MainActivity activity = Host.startGame();
        AimingLink.setDebugLogEnable(true);
        // Two rounds: a token the server issued, and one it does not know. Both must report
        // deleted and clear the stored token.
        for (String token : new String[] {Host.requestToken(activity), "unknown-token"}) {
            AimingLinkAuth.setLinkAuthToken(activity, token);
            AtomicReference<String> result = new AtomicReference<>();
            AimingLinkAuth.deleteAccount(activity, deleted(result));
            Host.idleUntil(() -> result.get() != null);
            // The token is the assertion message, which names the failing round.
            assertEquals(token, "deleted", result.get());
            assertNull(AimingLinkAuth.getLinkAuthToken(activity));
        }
        AimingLink.setDebugLogEnable(false);
    }

    /**
     * Stores "deleted", or the error and cause joined by a space, so a failure shows its reason.
     */
    private static AimingLinkAuth.DeleteAccountListener deleted(AtomicReference<String> result) {
        return new AimingLinkAuth.DeleteAccountListener() {
            public void onSuccess() { result.set("deleted"); }
            public void onFailure(AimingLinkAuth.DeleteAccountError error, String cause) { result.set(error + " " + cause); }
        };
    }

    private static void writeLegacy(File file, String token) throws Exception {
        // Each file holds the token after "link_auth_token : ", then ",legacy" and a second line.
        // The tests expect only the token part back.
        Files.writeString(file.toPath(), "link_auth_token : " + token + ",legacy\nsecond line\n");
    }
}
