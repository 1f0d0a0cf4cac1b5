/*
 * Walks the help, user-manual and voice-assistant screens of the app under Robolectric and checks
 * that they show the right resource text or PDF. clickRow() finds a row by its string resource and
 * clicks it through its ListView. profile() logs in and opens the profile tab, which most tests
 * start from. The PDF tests check that the manual was loaded and that a cached copy with the
 * language in its name exists.
 */
package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.fragment.BaseFragment;
import com.quadanex.cleanrobot.ui.fragment.UserManualsFragment;
import com.quadanex.cleanrobot.ui.login.ActivityHelp;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /**
     * Reads a string array from the app's resources under the current test qualifiers.
     */
    private static String[] array(int id) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
    }

    /**
     * Finds the row's text, climbs to the view that is a direct child of the ListView and clicks
     * it with the adapter's own item id. The assert message carries the screen description, so a
     * missing row shows where the driver was.
     */
    private static void clickRow(AppDriver app, int textId) {
        View row = app.findText(app.current().getString(textId));
        assertNotNull(app.describe(), row);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        app.step();
    }

    private static AppDriver profile() throws Exception {
        AppDriver app = AppDriver.login(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD);
        app.await(ActivityMain.class);
        app.click(R.id.main_profile_layout);
        return app;
    }

    @Test
    public void helpQuestionOpensItsAnswer() throws Exception {
        AppDriver app = profile();
        app.click(R.id.profile_help_layout);
        clickRow(app, R.string.help_problem_title_3);
        String[] qa = array(R.array.help_problem_content_3);
        // The answer array's first two entries are expected on the answer screen; waiting for the
        // first one makes sure the screen has loaded before the second is checked.
        app.awaitText(qa[0]);
        assertNotNull(app.describe(), app.findText(qa[1]));
    }

    @Test
    @Config(qualifiers = "fr")
    public void manualOpensThePdfOfTheDeviceLanguage() throws Exception {
        AppDriver app = AppDriver.start();
        app.await(ActivityLogin.class);
        // Starts from the login screen, without logging in, to check that help can be reached
        // there.
        app.click(R.id.login_help_image);
        app.await(ActivityHelp.class);
        clickRow(app, R.string.help_problem_title_5);
        PDFView pdf = app.current().findViewById(R.id.user_manual_pdf_view);
        app.await("the manual", () -> pdf.getPageCount() > 0);
        assertEquals(1, pdf.getPageCount());
        // The cache file's name carries the language code of the manual that was opened.
        assertTrue(new File(app.current().getCacheDir(), "user_manual_fr.pdf-pdfview.pdf").exists());
    }

    @Test
    public void manualsListOpensThePdfOfTheChosenLanguage() throws Exception {
        AppDriver app = profile();
        ActivityMain main = (ActivityMain) app.current();
        for (Fragment shown : main.getSupportFragmentManager().getFragments()) {
            // Starts the manuals list from each visible fragment of the main activity, so it opens
            // over the profile tab.
            if (shown.isVisible()) main.startFragment((BaseFragment) shown, new UserManualsFragment());
        }
        app.step();
        clickRow(app, R.string.help_user_manuals_de);
        PDFView pdf = app.current().findViewById(R.id.user_manual_pdf_view);
        app.await("the manual", () -> pdf.getPageCount() > 0);
        assertTrue(new File(app.current().getCacheDir(), "user_manual_de.pdf-pdfview.pdf").exists());
    }

    @Test
    public void helpKeepsOneListWhenRecreated() throws Exception {
        // The app is started and brought to the login screen first, so the help activity built
        // below starts with the app already running.
        AppDriver.start().await(ActivityLogin.class);
        ActivityController<ActivityHelp> help = Robolectric.buildActivity(ActivityHelp.class).setup();
        // After recreation, exactly one fragment must be present; a second list added on recreate
        // would make the count 2.
        help.recreate();
        assertEquals(1, help.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void assistantCommandsAreListed() throws Exception {
        AppDriver app = profile();
        app.click(R.id.profile_assistant_layout);
        app.click(app.current().getString(R.string.setting_alexa));
        String[] commands = array(R.array.setting_alexa_command);
        app.awaitText(commands[0]);
        ListView list = app.current().findViewById(R.id.assistants_tv_listview);
        // The command array holds ask and response pairs, so the list has half as many rows, e.g.
        // 8 strings give 4 rows.
        assertEquals(commands.length / 2, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // Builds every row from the adapter with no recycled view, so rows outside the visible
            // area are checked too.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(commands[2 * i], ((TextView) row.findViewById(R.id.assistants_tv_ask)).getText().toString());
            assertEquals(commands[2 * i + 1], ((TextView) row.findViewById(R.id.assistants_tv_response)).getText().toString());
        }
    }
}
