/*
 * Tests three screens for a signed-in member: AccountActivity's details and their saving, the
 * phone number change confirmed by an SMS code, and the password change. @Before gives each test a
 * fresh stub server and a signed-in member; the class-level hooks switch Robolectric to real
 * spinner selection for this class only. Each action clicks a button, waits on Host.answered and
 * reads the latest alert's message through dialogMessage. Results are checked both in the server's
 * member record and, for the account screen, by opening it again.
 */
package com.syvania.android.app.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;
import com.syvania.android.util.Area;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 33: account details and their save, the phone number change by SMS code, the password change. */
@RunWith(RobolectricTestRunner.class)
public class EtcAccountTest {
    private StubServer server;

    // The host's ShadowAbsSpinner otherwise calls onItemSelected straight from setSelection(int) and
    // again after layout; the second call resets the city the first one selected. A device calls it once.
    @BeforeClass
    public static void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinnerSelection() {
        // The property is global to the JVM, so it is cleared once the class is done to leave
        // other test classes with the default spinner shadow.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void signIn() {
        server = Host.server();
        Host.signIn("13800138000", "test1234");
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the screen, laid out before the account arrives, as on a phone. */
    private static AccountActivity openAccount() {
        // The monitor on the server's gate is held across setup() and released before
        // Host.answered, so the screen is built first and the reply handled afterwards.
        AccountActivity account;
        synchronized (StubServer.get().gate) {
            account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        }
        Host.answered(account);
        return account;
    }

    private static boolean checked(AccountActivity a, int id) {
        return ((RadioButton) a.findViewById(id)).isChecked();
    }

    private static String selected(AccountActivity a, int id) {
        // String.valueOf turns a missing selection into "null" instead of throwing.
        return String.valueOf(((Spinner) a.findViewById(id)).getSelectedItem());
    }

    @Test
    public void accountShowsTheMembersDetailsAndSavesChangesASecondOpeningShows() throws Exception {
        AccountActivity account = openAccount();
        assertEquals("13800138000", Host.text(account, R.id.txtNewId));
        assertEquals("1990-05-01", Host.text(account, R.id.txtBirthday));
        assertTrue(checked(account, R.id.genderMale) && checked(account, R.id.married));
        assertEquals("广东", selected(account, R.id.provinces));
        assertEquals("广州", selected(account, R.id.city));
        assertEquals("zhangwei@example.com", Host.text(account, R.id.txtAlipayId));

        account.findViewById(R.id.txtBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        // DatePicker months are zero-based, so 11 is December and the stored birthday becomes
        // "1985-12-24".
        picker.updateDate(1985, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((RadioButton) account.findViewById(R.id.genderFemale)).setChecked(true);
        ((RadioButton) account.findViewById(R.id.notMarried)).setChecked(true);
        Spinner province = account.findViewById(R.id.provinces);
        // The province index comes from Area's list; indexOf returns -1 if the name is absent.
        province.setSelection(Arrays.asList(new Area(account).getProSet()).indexOf("江苏"));
        // Settling after the province change lets the city list refill before index 1 is chosen,
        // which is the city the server later reports.
        Host.settle(50);
        ((Spinner) account.findViewById(R.id.city)).setSelection(1);
        Host.settle(50);
        ((EditText) account.findViewById(R.id.txtRecvName)).setText("Li Na");
        account.findViewById(R.id.btnUpdateAccount).performClick();
        Host.answered(account);
        assertEquals("Your account has been saved.", dialogMessage());

        JSONObject m = server.state.member("13800138000");
        assertEquals("1985-12-24", m.getString("birthYear"));
        assertEquals("江苏", m.getString("recvArea1"));
        assertEquals("无锡", m.getString("recvArea2"));
        // Opening the screen a second time shows that the saved values come back from the server,
        // not from the first screen's views.
        AccountActivity again = openAccount();
        assertEquals("1985-12-24", Host.text(again, R.id.txtBirthday));
        assertTrue(checked(again, R.id.genderFemale) && checked(again, R.id.notMarried));
        assertEquals("江苏", selected(again, R.id.provinces));
        assertEquals("无锡", selected(again, R.id.city));
        assertEquals("Li Na", Host.text(again, R.id.txtRecvName));
    }

    @Test
    public void phoneNumberChangesWithTheSmsCodeAndSignsInWithTheNewOne() throws Exception {
        ChangePhoneNoActivity change = Robolectric.buildActivity(ChangePhoneNoActivity.class).setup().get();
        Host.answered(change);
        assertEquals("13800138000", Host.text(change, R.id.txtNowPhoneNo));

        ((EditText) change.findViewById(R.id.txtPhoneNo)).setText("13700137000");
        change.findViewById(R.id.btnSendAuthCode).performClick();
        Host.answered(change);
        // The code is read from the server's state, so the test does not depend on how it is
        // generated.
        String code = server.state.smsCode("13700137000");
        assertFalse(change.findViewById(R.id.btnSendAuthCode).isEnabled());

        EditText authCode = change.findViewById(R.id.txtAuthCode);
        // The wrong code is chosen to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        authCode.setText(code.equals("000000") ? "111111" : "000000");
        change.findViewById(R.id.btnChangePhoneNo).performClick();
        Host.answered(change);
        assertEquals("The SMS code is wrong.", dialogMessage());

        authCode.setText(code);
        change.findViewById(R.id.btnChangePhoneNo).performClick();
        Host.answered(change);
        assertEquals("Your phone number is now 13700137000.", dialogMessage());
        // Signing in with the new number must succeed, and the old number no longer has a member
        // record.
        Host.signIn("13700137000", "test1234");
        assertEquals(null, server.state.member("13800138000"));
    }

    @Test
    public void passwordChangeRefusesAWrongCurrentPasswordAndTakesARightOne() throws Exception {
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // The new password is typed twice and matches; only the current-password field changes
        // between the two attempts.
        EditText now = password.findViewById(R.id.txtNowPass);
        ((EditText) password.findViewById(R.id.txtNewPass)).setText("newpass9");
        ((EditText) password.findViewById(R.id.txtNewRePass)).setText("newpass9");
        now.setText("wrong");
        password.findViewById(R.id.btnPasswordUpdate).performClick();
        Host.answered(password);
        assertEquals("The current password is wrong.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After a refused change, confirming the dialog leaves the screen open; after a successful
        // one, the same confirmation finishes it.
        Host.settle(0);
        assertFalse(password.isFinishing());

        now.setText("test1234");
        password.findViewById(R.id.btnPasswordUpdate).performClick();
        Host.answered(password);
        assertEquals("Your password has been changed.", dialogMessage());
        assertEquals("newpass9", server.state.member("13800138000").getString("password"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(0);
        assertTrue(password.isFinishing());
    }
}
