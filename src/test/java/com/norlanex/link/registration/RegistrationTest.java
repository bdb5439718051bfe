/*
 * Tests the e-mail backup and restore-code flows of AimingLinkAuth against the link server, and
 * the mapping of HTTP errors to RegistrationError values. The UI tests find the dialog fragment
 * under the tag "dialog", press its buttons, answer yes on the confirm alert and read the message
 * of the alert that follows. They compare what is shown with what the server holds, which call()
 * reads over plain HttpURLConnection. registeredAccount makes a second server account with an
 * e-mail registered, which gives the other tests a code and a token from another device.
 */
package com.norlanex.link.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norlanex.Host;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.request.ErrorResponse;
import com.norlanex.link.registration.AimingLinkRegistrationErrors.RegistrationError;
import com.norlanex.link.registration.restorecode.RegenerateDialogFragment;
import com.norlanex.link.registration.restorecode.RegistrationDialogFragment;
import com.norlanex.link.registration.restorecode.RestoreDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    // Job 14: register an e-mail (confirm, code shown), then regenerate and deregister it.
    @Test
    public void backupRegistersRegeneratesAndDeregisters() throws Exception {
        MainActivity activity = Host.startGame();
        String token = Host.requestToken(activity);
        AtomicInteger ended = new AtomicInteger();
        // With no e-mail registered, backup opens the registration dialog; ended counts how many
        // times the listener is called.
        AimingLinkAuth.backupLinkAccount(activity, ended::incrementAndGet);
        Dialog reg = dialogOf(activity, RegistrationDialogFragment.class);
        ((EditText) reg.findViewById(R.id.linklib_dialog_register_mail_edit)).setText(" job14@example.com ");
        AlertDialog confirm = click(reg, R.id.linklib_dialog_register_button);
        // The confirm alert shows the address without the spaces around it, so the input is
        // trimmed first.
        assertEquals(activity.getString(R.string.linklib_registration_confirm, "job14@example.com"), message(confirm));
        String shownCode = confirmAndAwait(confirm);
        String code = serverCode(token);
        // The success alert shows the restore code that the server now holds for this token.
        assertEquals(activity.getString(R.string.linklib_registration_success, code), shownCode);
        assertFalse(reg.isShowing());
        // Registering closes the dialog and calls the listener once.
        assertEquals(1, ended.get());

        AimingLinkAuth.backupLinkAccount(activity, ended::incrementAndGet);
        // With an e-mail registered, backup opens the regenerate dialog instead, showing the
        // registered address.
        Dialog regen = dialogOf(activity, RegenerateDialogFragment.class);
        assertEquals("job14@example.com", ((TextView) regen.findViewById(R.id.linklib_regenerate_email_textView)).getText().toString());
        String shown = confirmAndAwait(click(regen, R.id.linklib_dialog_regenerate_button));
        String newCode = serverCode(token);
        // Regenerating replaces the server's code with a different one.
        assertNotEquals(code, newCode);
        assertEquals(activity.getString(R.string.linklib_registration_success, newCode), shown);
        // The regenerate dialog stays open after a new code, but closes after deregistration.
        assertTrue(regen.isShowing());
        assertEquals(activity.getString(R.string.linklib_deregistration_success),
                confirmAndAwait(click(regen, R.id.linklib_dialog_deregistration_button)));
        assertFalse(regen.isShowing());
        assertEquals(2, ended.get());
        // After deregistration, isEmailRegistered answers with an empty address.
        assertEquals("", registeredEmail(activity));
    }

    // Job 14 rules: an empty field sends nothing; server refusals are shown with their own text.
    @Test
    public void registrationRefusesEmptyFieldAndShowsServerErrors() throws Exception {
        MainActivity activity = Host.startGame();
        // The address is registered to another account first, so registering it here must be
        // refused.
        registeredAccount("taken@example.com");
        Host.requestToken(activity);
        AimingLinkAuth.backupLinkAccount(activity, () -> { });
        Dialog reg = dialogOf(activity, RegistrationDialogFragment.class);
        EditText mail = (EditText) reg.findViewById(R.id.linklib_dialog_register_mail_edit);
        AlertDialog before = Host.latestAlert();
        // An empty field opens no alert: the latest alert is still the same object.
        assertSame(before, click(reg, R.id.linklib_dialog_register_button));
        mail.setText("no-at-sign");
        assertEquals(activity.getString(R.string.linklib_registration_invalid_email_format),
                confirmAndAwait(click(reg, R.id.linklib_dialog_register_button)));
        mail.setText("TAKEN@example.com");
        // The upper-case form of the taken address is still reported as already used.
        assertEquals(activity.getString(R.string.linklib_registration_email_already_used),
                confirmAndAwait(click(reg, R.id.linklib_dialog_register_button)));
        // Refusals keep the registration dialog open for another try.
        assertTrue(reg.isShowing());
        reg.findViewById(R.id.linklib_register_dialog_cancel_button).performClick();
    }

    // Job 15: restore on another device with e-mail + code; wrong code, empty fields, cancel.
    @Test
    public void restoreStoresTheRestoredAccountsToken() throws Exception {
        MainActivity activity = Host.startGame();
        JsonObject saved = registeredAccount("job15@example.com");
        String restoredToken = saved.get("token").getAsString();
        // The restored account's token differs from this device's, so the later check shows the
        // stored token was replaced.
        assertNotEquals(restoredToken, Host.requestToken(activity));
        List<String> results = new ArrayList<>();
        AimingLinkAuth.restoreLinkAccount(activity, (result, t) -> results.add(result + " " + t));
        Dialog dialog = dialogOf(activity, RestoreDialogFragment.class);
        EditText mail = (EditText) dialog.findViewById(R.id.linklib_dialog_restore_email_text);
        EditText code = (EditText) dialog.findViewById(R.id.linklib_dialog_restore_passcode_text);
        AlertDialog before = Host.latestAlert();
        // With both fields empty, and then with only the e-mail filled in, no alert opens.
        assertSame(before, click(dialog, R.id.linklib_restore_dialog_migrate_button));
        mail.setText("job15@example.com");
        assertSame(before, click(dialog, R.id.linklib_restore_dialog_migrate_button));
        code.setText("wrong");
        assertEquals(activity.getString(R.string.linklib_registration_restore_authentication_failed),
                confirmAndAwait(click(dialog, R.id.linklib_restore_dialog_migrate_button)));
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());
        code.setText(saved.get("code").getAsString());
        // With the right code, yes is pressed directly, because success is reported through the
        // listener, not read from an alert.
        click(dialog, R.id.linklib_restore_dialog_migrate_button).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> !results.isEmpty());
        assertEquals("SUCCESS " + restoredToken, results.get(0));
        assertEquals(restoredToken, AimingLinkAuth.getLinkAuthToken(activity));
        // The restored account's registered e-mail now answers for this device's stored token.
        assertEquals("job15@example.com", registeredEmail(activity));

        AimingLinkAuth.restoreLinkAccount(activity, (result, t) -> results.add(result + " " + t));
        dialogOf(activity, RestoreDialogFragment.class).findViewById(R.id.linklib_restore_dialog_cancel_button).performClick();
        Host.idleUntil(() -> results.size() == 2);
        // Cancel reports CANCELED with the token currently stored, which is the restored one.
        assertEquals("CANCELED " + restoredToken, results.get(1));
    }

    // Error rules: each path + status + error code maps to its entry; unparseable bodies go by the most specific path.
    @Test
    public void registrationErrorsMapByPathAndCode() {
        String base = "http://127.0.0.1/auth/registration";
        assertEquals(RegistrationError.ALREADY_CODE_GENERATED, map(base, 409, "{\"error\":\"auth/already_code_generated\"}"));
        assertEquals(RegistrationError.NOT_FOUND_ON_REGENERATE, map(base + "/regenerate", 404, "{\"error\":\"not_found\"}"));
        assertEquals(RegistrationError.NOT_FOUND_ON_DELETE, map(base + "/delete", 404, "{\"error\":\"not_found\"}"));
        assertEquals(RegistrationError.AUTHENTICATION_FAILED, map(base + "/restore", 400, "{\"error\":\"auth/authentication_failed\"}"));
        // An HTML body cannot be read as JSON, so the entry is chosen by path alone, checking
        // restore, delete and regenerate before the base path.
        assertEquals(RegistrationError.UNKNOWN_ON_RESTORE, map(base + "/restore", 500, "<html>"));
        assertEquals(RegistrationError.UNKNOWN_ON_DELETE, map(base + "/delete", 500, "<html>"));
        assertEquals(RegistrationError.UNKNOWN_ON_REGENERATE, map(base + "/regenerate", 500, "<html>"));
        assertEquals(RegistrationError.UNKNOWN_ON_REGISTER, map(base, 500, "<html>"));
        assertEquals(RegistrationError.NETWORK_ERROR, map(base, 400, "{\"error\":\"\"}")); // a failure, never NOERROR's OK
        // A network error with no HTTP response maps to NETWORK_ERROR.
        assertEquals(RegistrationError.NETWORK_ERROR,
                RegistrationError.fromRetrofitError(RetrofitError.networkError(base, new IOException())));
    }

    private static RegistrationError map(String url, int status, String body) {
        // The Response carries the URL, status and body that fromRetrofitError reads; the header
        // list is empty.
        Response response = new Response(url, status, "reason", Collections.emptyList(), new TypedString(body));
        // The GsonConverter lets fromRetrofitError read the body as an ErrorResponse.
        return RegistrationError.fromRetrofitError(
                RetrofitError.httpError(url, response, new GsonConverter(new Gson()), ErrorResponse.class));
    }

    /** The dialog of the shown fragment of that type. */
    private static Dialog dialogOf(Activity activity, Class<? extends DialogFragment> type) throws InterruptedException {
        AtomicReference<Dialog> dialog = new AtomicReference<>();
        Host.idleUntil(() -> {
            // The lookup runs on every poll, so the dialog counts only once the fragment is of the
            // given type and its dialog is showing.
            Fragment f = activity.getFragmentManager().findFragmentByTag("dialog");
            dialog.set(type.isInstance(f) ? ((DialogFragment) f).getDialog() : null);
            return dialog.get() != null && dialog.get().isShowing();
        });
        return dialog.get();
    }

    /** Clicks a button of the dialog and returns the latest alert (the confirm dialog, if one opened). */
    private static AlertDialog click(Dialog dialog, int id) throws InterruptedException {
        dialog.findViewById(id).performClick();
        Host.idleUntil(() -> true);
        // If the click opened no alert, this returns the same alert as before, which callers check
        // with assertSame.
        return Host.latestAlert();
    }

    /** Answers yes on the confirm dialog and returns the message of the alert that follows. */
    private static String confirmAndAwait(AlertDialog confirm) throws InterruptedException {
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A ProgressDialog is an AlertDialog, so it is skipped while the request runs and the
        // result alert is waited for.
        Host.idleUntil(() -> Host.latestAlert() != confirm && !(Host.latestAlert() instanceof ProgressDialog));
        return message(Host.latestAlert());
    }

    private static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    private static String registeredEmail(Activity activity) throws InterruptedException {
        AtomicReference<String> email = new AtomicReference<>();
        AimingLinkAuth.isEmailRegistered(activity, new AimingLinkAuth.IsEmailRegisteredListener() {
            public void onSuccess(String e) { email.set(e); }
            // The failure cause gets a prefix so it cannot be mistaken for an address.
            public void onFailure(String cause) { email.set("failure " + cause); }
        });
        Host.idleUntil(() -> email.get() != null);
        return email.get();
    }

    /** The restore code the link server holds for the account. */
    private static String serverCode(String token) throws IOException {
        // The token goes in the query string, and the code field of the JSON reply is returned.
        return call("GET", "/auth/registration?link_auth_token=" + token, null).get("code").getAsString();
    }

    /** Another device's account with the e-mail registered: {email, code, token}. */
    private static JsonObject registeredAccount(String email) throws IOException {
        // Posting an empty JSON object creates a new account, whose link_auth_token is read from
        // the reply.
        String token = call("POST", "/auth/accounts", new JsonObject()).get("link_auth_token").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("link_auth_token", token);
        body.addProperty("email", email);
        JsonObject registration = call("POST", "/auth/registration", body);
        // The registration reply supplies the code; the token is added so callers can compare it
        // with the one a restore stores.
        registration.addProperty("token", token);
        return registration;
    }

    private static JsonObject call(String method, String path, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(AimingLinkGlobal.getInstance().getLinkBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Only requests with a body write one; GET passes null and sends none.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // HttpURLConnection throws IOException here for an error status, so any server refusal
        // fails the test.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }
}
