/*
 * Tests the purchase availability checks of AimingLinkPurchase: the setting check against a user
 * restriction and the server's purchase switch, and the age check that drives the birth-date
 * dialog, the agree alert and the child confirmation alerts. Every age callback appends to the
 * ages field, so each test asserts the whole ordered list of answers. The helpers turn callback
 * APIs into blocking calls: setting and birthDate keep the first answer in an AtomicReference and
 * wait for it, while birthDialog and nextAlert wait until a dialog is showing. pick and
 * enterBirthDate then drive the dialog's widgets.
 */
package com.norlanex.link.purchase;

import static com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultAge.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.os.UserManager;
import android.widget.NumberPicker;

import com.norlanex.Host;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultAge;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultSetting;
import com.norlanex.link.purchase.dialog.BirthDateDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test,
     * and list positions match callback order.
     */
    private final List<AvailableResultAge> ages = new ArrayList<>();

    // Job 16: a restricted profile answers at once, without the server; otherwise the server switch decides.
    @Test
    public void settingFollowsRestrictionAndSwitch() throws Exception {
        MainActivity activity = Host.startGame();
        UserManager users = (UserManager) activity.getSystemService(Context.USER_SERVICE);
        // Setting DISALLOW_MODIFY_ACCOUNTS on the current user through the Robolectric UserManager
        // shadow is what makes the profile count as restricted here.
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        List<AvailableResultSetting> restricted = new ArrayList<>();
        AimingLinkPurchase.checkAvailableBySetting(activity, restricted::add);
        // Compared with no wait before it, so the restricted answer has to be delivered during
        // checkAvailableBySetting itself.
        assertEquals(Arrays.asList(AvailableResultSetting.UNAVAILABLE_RESTRICTED_PROFILE), restricted);
        // Clearing the restriction lets the following checks reach the server switch.
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, false);

        // With no restriction and the server switch on, the answer is AVAILABLE.
        assertEquals(AvailableResultSetting.AVAILABLE, setting(activity));
        Host.server.setPurchaseEnabled(false);
        try {
            assertEquals(AvailableResultSetting.UNAVAILABLE_SERVER_SETTING, setting(activity));
        } finally {
            // Runs even when the assert fails, so Host.server is not left with purchases off.
            Host.server.setPurchaseEnabled(true);
        }
        assertEquals(1, restricted.size()); // a server call from the restricted check would have answered by now
    }

    // Job 16: no birth date (400) -> birth dialog; blank year or month refused; adult date stored -> AVAILABLE; inputAge REGISTERED; requestBirthDate.
    @Test
    public void birthDateAskedThenAdultAvailable() throws Exception {
        MainActivity activity = Host.startGame();
        // The age calls need a link token; without one they throw IllegalStateException, as
        // PurchaseTest checks.
        Host.requestToken(activity);
        // No birth date is stored yet, so this check opens the birth dialog rather than answering.
        AimingLinkPurchase.checkAvailableByAge(activity, ages::add);
        Dialog birth = birthDialog();
        for (String year : new String[] {" ", "1990"}) { // blank year, then blank month
            pick(birth, year, 0);
            // Each refusal is an alert with the invalid title; dismissing it means the next pass
            // reads a new latest alert.
            assertEquals(activity.getString(R.string.linklib_birth_invalid_title), title(Host.latestAlert()));
            Host.latestAlert().dismiss();
        }
        // Refused input does not end the check: no age answer has been delivered.
        assertTrue(ages.isEmpty());
        // A 1990 date with month 5 is accepted, and the agree alert that follows is confirmed
        // inside enterBirthDate.
        enterBirthDate(activity, birth, "1990", 5);
        Host.idleUntil(() -> !ages.isEmpty());
        AimingLinkPurchase.inputAge(activity, ages::add);
        // inputAge with a date already stored answers REGISTERED, the second entry after
        // AVAILABLE.
        Host.idleUntil(() -> ages.size() == 2);
        assertEquals(Arrays.asList(AVAILABLE, REGISTERED), ages);
        // birthDate formats the answer as year, slash, month with no padding, so May 1990 reads
        // 1990/5.
        assertEquals("1990/5", birthDate(activity));
    }

    // Job 16: closing the birth dialog -> UNAVAILABLE_CANCELED; inputAge stores a child's date (REGISTERED); child confirm:
    // yes -> AVAILABLE, no -> alert, closed -> UNAVAILABLE_CHILD_WITHOUT_PARENT; requestBirthDate not registered / unknown user.
    @Test
    public void childConfirmAndCancel() throws Exception {
        MainActivity activity = Host.startGame();
        Host.requestToken(activity);
        // Before any date is stored, requestBirthDate fails and birthDate returns the enum name.
        assertEquals("ERROR_NOT_REGISTERED", birthDate(activity));
        AimingLinkPurchase.checkAvailableByAge(activity, ages::add);
        birthDialog().findViewById(R.id.linklib_fragment_dialog_birth_close_button).performClick();
        // Waiting for the static instance to become null makes sure the fragment is gone before
        // the list is checked.
        Host.idleUntil(() -> BirthDateDialogFragment.instance == null);
        assertEquals(Arrays.asList(UNAVAILABLE_CANCELED), ages);

        // The current year minus five with month 1 gives a child's birth date.
        String year = "" + (Calendar.getInstance().get(Calendar.YEAR) - 5);
        // inputAge opens the birth dialog itself, and storing the date adds REGISTERED as the
        // second entry.
        AimingLinkPurchase.inputAge(activity, ages::add);
        enterBirthDate(activity, birthDialog(), year, 1);
        Host.idleUntil(() -> ages.size() == 2);
        assertEquals(year + "/1", birthDate(activity));

        AimingLinkPurchase.checkAvailableByAge(activity, ages::add);
        // With a child's date stored, the age check shows a confirm alert instead of the birth
        // dialog.
        AlertDialog confirm = nextAlert(Host.latestAlert());
        assertEquals(activity.getString(R.string.linklib_age_confirm_title), title(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes on the confirm alert answers AVAILABLE, the third entry.
        Host.idleUntil(() -> ages.size() == 3);

        AimingLinkPurchase.checkAvailableByAge(activity, ages::add);
        confirm = nextAlert(confirm);
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // No on the confirm alert opens a refusal alert whose message is formatted with the
        // currency name Gems.
        AlertDialog refused = nextAlert(confirm);
        assertEquals(activity.getString(R.string.linklib_age_can_not_purchase, "Gems"), shadowOf(refused).getMessage().toString());
        // The refusal alert alone delivers nothing; the answer only comes once it is closed.
        assertEquals(3, ages.size());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on the refusal alert answers UNAVAILABLE_CHILD_WITHOUT_PARENT.
        Host.idleUntil(() -> ages.size() == 4);
        assertEquals(Arrays.asList(UNAVAILABLE_CANCELED, REGISTERED, AVAILABLE, UNAVAILABLE_CHILD_WITHOUT_PARENT), ages);

        AimingLinkAuth.setLinkAuthToken(activity, "unknown");
        // A token the server does not know makes requestBirthDate fail with
        // ERROR_LINK_USER_NOT_FOUND.
        assertEquals("ERROR_LINK_USER_NOT_FOUND", birthDate(activity));
    }

    private static AvailableResultSetting setting(Activity activity) throws InterruptedException {
        AtomicReference<AvailableResultSetting> result = new AtomicReference<>();
        AimingLinkPurchase.checkAvailableBySetting(activity, result::set);
        Host.idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static String birthDate(Activity activity) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        AimingLinkPurchase.requestBirthDate(activity, new AimingLinkPurchase.RequestBirthDateListener() {
            // The failure message is ignored; only the status name is kept, so success and failure
            // both yield one string.
            public void onSuccess(int year, int month) { result.set(year + "/" + month); }
            public void onFailure(AimingLinkPurchase.RequestBirthDateResult s, String m) { result.set(s.name()); }
        });
        Host.idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static Dialog birthDialog() throws InterruptedException {
        // Both the instance and its dialog are checked, because the fragment can exist before its
        // dialog is created and shown.
        Host.idleUntil(() -> BirthDateDialogFragment.instance != null && BirthDateDialogFragment.instance.getDialog() != null
                && BirthDateDialogFragment.instance.getDialog().isShowing());
        return BirthDateDialogFragment.instance.getDialog();
    }

    /** Sets the pickers to the year's entry and month (0 = blank) and presses OK. */
    private static void pick(Dialog birth, String year, int month) {
        NumberPicker years = birth.findViewById(R.id.linklib_fragment_dialog_birth_year_picker);
        // The year picker's value is the index of the given text among its displayed values, so
        // the blank entry is picked by passing a single space.
        years.setValue(Arrays.asList(years.getDisplayedValues()).indexOf(year));
        ((NumberPicker) birth.findViewById(R.id.linklib_fragment_dialog_birth_month_picker)).setValue(month);
        birth.findViewById(R.id.linklib_fragment_dialog_birth_ok_button).performClick();
    }

    private static void enterBirthDate(Activity activity, Dialog birth, String year, int month) {
        pick(birth, year, month);
        // A valid date first opens an agree alert, and only its positive button stores the date.
        AlertDialog agree = Host.latestAlert();
        assertEquals(activity.getString(R.string.linklib_age_confirm_agree_title), title(agree));
        agree.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog nextAlert(AlertDialog previous) throws InterruptedException {
        // Comparing by identity with the previous alert makes sure a newly opened alert is
        // returned, not the one just answered.
        Host.idleUntil(() -> Host.latestAlert() != previous && Host.latestAlert().isShowing());
        return Host.latestAlert();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
