/*
 * Robolectric tests that run the settings menu screens against the StubServer from Host. The menu
 * activity's ListView is read back as titles and clicked, and each click is checked against the
 * activity it started. The settings switches are toggled and checked against the values stored in
 * Config and against the services started or stopped. The notice and FAQ expandable lists are read
 * after the server answers, the contact form is checked for what it refuses and what reaches the
 * server, and the about screen's texts are read. The fields server and cfg are set before every
 * test and shared by the test methods.
 */
package com.syvania.android.app.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.app.member.RegisterPolicyActivity;
import com.syvania.android.host.Host;
import com.syvania.android.service.LockerService;
import com.syvania.android.ui.NTHMenuItem;
import com.syvania.android.ui.SwitchButton;
import com.syvania.android.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Job 33: the settings menu by user kind, settings switches, notice, FAQ, contact, about. */
@RunWith(RobolectricTestRunner.class)
public class EtcMenuTest {
    /**
     * Read in the contact test to see which contact request, if any, reached the server.
     */
    private StubServer server;
    /**
     * Config over Host.app(). Tests write the member key and flags through it before building an
     * activity, and read stored switch values back with getEnt.
     */
    private Config cfg;

    /**
     * Runs before each test, so every test gets the Host server and a fresh Config.
     */
    @Before
    public void start() {
        server = Host.server();
        cfg = new Config(Host.app());
    }

    /**
     * Casts each adapter item to NTHMenuItem and keeps list order, so comparing the result with
     * assertEquals checks the entries' order as well as their titles. Any item of another type
     * throws ClassCastException.
     */
    private static List<String> titles(ListView list) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            t.add(((NTHMenuItem) list.getItemAtPosition(i)).getTitle());
        return t;
    }

    /**
     * Reads the latest AlertDialog shown, so it only means something right after an action that
     * shows a dialog.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void menuShowsEntriesByUserKindAndEachOpensItsScreen() {
        // The member key and is_temp_user "1" are written before the activity is built, so the
        // menu is created for a temporary user: seven entries, led by sign-up.
        cfg.setMemberKey("c0ffee11d2e34f5a6b7c8d9e0f1a2b3c");
        cfg.set("is_temp_user", "1");
        ListView temp = Robolectric.buildActivity(TabEtcActivity.class).setup().get().findViewById(R.id.etcMenu);
        assertEquals(Arrays.asList("Sign up as a member", "My account", "Settings", "Notices", "FAQ", "Contact us",
                "About"), titles(temp));
        // Position 0 of the temporary user's menu is sign-up, which must start
        // RegisterPolicyActivity.
        temp.performItemClick(null, 0, 0);
        assertEquals(RegisterPolicyActivity.class.getName(), Host.started().getComponent().getClassName());

        // Signs in for real and clears the temp flag, then builds a new activity so the menu is
        // rebuilt for a full member with eight entries.
        Host.signIn("13800138000", "test1234");
        cfg.set("is_temp_user", "0");
        ListView menu = Robolectric.buildActivity(TabEtcActivity.class).setup().get().findViewById(R.id.etcMenu);
        // Index-aligned with the expected titles below, so a click on position i must start
        // screens.get(i). For example, position 3 ("Settings") must start SettingActivity.
        List<Class<?>> screens = Arrays.asList(AccountActivity.class, ChangePhoneNoActivity.class,
                PasswordActivity.class, SettingActivity.class, NoticeActivity.class, FaqActivity.class,
                ContactActivity.class, AboutActivity.class);
        assertEquals(Arrays.asList("My account", "Change mobile number", "Change password", "Settings", "Notices",
                "FAQ", "Contact us", "About"), titles(menu));
        for (int i = 0; i < screens.size(); i++) {
            // Host.started() is read after every click, so each click is matched to the one
            // activity it started.
            menu.performItemClick(null, i, i);
            assertEquals(screens.get(i).getName(), Host.started().getComponent().getClassName());
        }
    }

    @Test
    public void eachSwitchStoresItsValueAndLockScreenStartsAndStopsTheAdService() {
        Host.signIn("13800138000", "test1234");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Application app = (Application) Host.app();
        // Each pair holds a Config key and its switch's view id, kept as a string and parsed back.
        // The asserts expect "1" after the first click and "0" after the second, so both switches
        // must start off.
        String[][] switches = {{"use_push", "" + R.id.swhPush}, {"use_data_network", "" + R.id.swhDataNetwork}};
        for (String[] s : switches) {
            SwitchButton sw = setting.findViewById(Integer.parseInt(s[1]));
            sw.performClick();
            assertEquals("1", cfg.getEnt(s[0]));
            sw.performClick();
            assertEquals("0", cfg.getEnt(s[0]));
        }

        // Besides storing use_lock, turning the lock switch on must start LockerService and
        // turning it off must stop it. This is checked through the shadow application's queues of
        // started and stopped services.
        SwitchButton lock = setting.findViewById(R.id.swhLockScreen);
        lock.performClick();
        assertEquals("1", cfg.getEnt("use_lock"));
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        lock.performClick();
        assertEquals("0", cfg.getEnt("use_lock"));
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a second opening shows the stored values without starting anything
        cfg.set("use_lock", "1");
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((SwitchButton) again.findViewById(R.id.swhLockScreen)).isChecked());
        // use_push is still "0" from the loop above, so its switch must come up unchecked.
        assertFalse(((SwitchButton) again.findViewById(R.id.swhPush)).isChecked());
        // The earlier start was already taken from the queue, so null here means that building the
        // second activity started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noticeAndFaqListTheServersEntriesAndExpandThem() {
        Host.signIn("13800138000", "test1234");
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        // The list is read only after Host.answered(notice), so the adapter already holds the
        // server's three notices.
        Host.answered(notice);
        ExpandableListView list = notice.findViewById(R.id.noticeList);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        assertEquals(3, a.getGroupCount());
        // isExpanded false renders the collapsed group row, which holds both the title and the
        // date.
        View group = a.getGroupView(0, false, null, list);
        assertEquals("Store opens on weekends", ((TextView) group.findViewById(R.id.txtNoticeTitle)).getText().toString());
        assertEquals("2024-04-20", ((TextView) group.findViewById(R.id.txtNoticeDate)).getText().toString());
        // After the click expands group 0, rendering it with isExpanded true must give a bold
        // title, so the adapter styles the title by expansion state.
        list.performItemClick(group, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        TextView expanded = a.getGroupView(0, true, null, list).findViewById(R.id.txtNoticeTitle);
        assertEquals(Typeface.BOLD, expanded.getTypeface().getStyle());
        // The child row reuses the txtNoticeTitle id for the notice body and hides its date view.
        // The text is trimmed before comparing, because it may carry surrounding whitespace.
        View child = a.getChildView(0, 0, true, null, list);
        assertEquals("The point store now ships orders on Saturday and Sunday too.",
                ((TextView) child.findViewById(R.id.txtNoticeTitle)).getText().toString().trim());
        assertEquals(View.GONE, child.findViewById(R.id.txtNoticeDate).getVisibility());

        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        Host.answered(faq);
        ExpandableListView faqList = faq.findViewById(R.id.faqList);
        ExpandableListAdapter f = faqList.getExpandableListAdapter();
        assertEquals(3, f.getGroupCount());
        // Group 1 checks that expansion works at a position other than 0. The answer is its single
        // child at index 0, which reuses txtFaqTitle.
        View q = f.getGroupView(1, false, null, faqList);
        assertEquals("How do I spend points?", ((TextView) q.findViewById(R.id.txtFaqTitle)).getText().toString());
        faqList.performItemClick(q, 1, 1);
        assertTrue(faqList.isGroupExpanded(1));
        assertEquals("Open the store, choose a product and purchase it with your points.",
                ((TextView) f.getChildView(1, 0, true, null, faqList).findViewById(R.id.txtFaqTitle)).getText().toString());
    }

    @Test
    public void contactRefusesAnEmptyEmailOrMessageAndSendsAFilledOne() throws Exception {
        Host.signIn("13800138000", "test1234");
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        TextView email = contact.findViewById(R.id.txtEmail), message = contact.findViewById(R.id.txtMessage);
        View send = contact.findViewById(R.id.btnContact);
        // First case: the message is filled and the email is empty, so the email prompt must
        // appear. Second case: the email is filled and the message is only spaces, so a blank
        // message counts as empty.
        message.setText("Where is my order?");
        send.performClick();
        assertEquals("Please enter your email address.", dialogMessage());
        email.setText("zhang@example.com");
        message.setText("   ");
        send.performClick();
        assertEquals("Please enter your message.", dialogMessage());
        // Null proves that neither refused attempt sent anything to the server.
        assertNull(server.state.lastContact());

        // The padded message must arrive trimmed. The email goes under the "subject" key, and the
        // signed-in phone goes under "phone".
        message.setText(" Where is my order? ");
        send.performClick();
        Host.answered(contact);
        JSONObject sent = server.state.lastContact();
        assertEquals("zhang@example.com", sent.getString("subject"));
        assertEquals("Where is my order?", sent.getString("message"));
        assertEquals("13800138000", sent.getString("phone"));
        assertEquals("Thank you, your message has been sent.", dialogMessage());
        // After a successful send the email field is emptied.
        assertEquals("", email.getText().toString());
    }

    @Test
    public void aboutShowsTheManifestsVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is built from the manifest's version name with a "Version : " prefix.
        assertEquals("Version : 1.0.10", Host.text(about, R.id.txtVersion));
        assertTrue(Host.text(about, R.id.txtDescription).contains("Unlock your phone, see an ad and earn points."));
    }
}
