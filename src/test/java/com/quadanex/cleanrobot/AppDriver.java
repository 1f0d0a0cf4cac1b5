/*
 * Keeps its own back stack of Robolectric activity controllers and moves it the way the system
 * would. open() applies the single-top and clear-top flags of each started intent. step() idles
 * the main looper, replays every intent the app started in start order, and tears down activities
 * that are finishing. The await methods repeat step() with short real sleeps until a condition
 * holds, so replies from other threads have time to arrive. Finding, clicking and describing all
 * work on current(), the top of that stack, and search a showing dialog before the activity.
 */
package com.quadanex.cleanrobot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.standin.DeviceKeyStore;
import com.quadanex.cleanrobot.standin.VendorHttpServer;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric as the system would: starts the manifest's launcher, follows
 * every activity the app starts and drops the ones it finishes; the stand-ins answer on their
 * own threads, so waiting idles the main looper until the screen shows what is awaited.
 */
public final class AppDriver {
    /**
     * Index 0 is the bottom and the last entry is current(). Opening an entry over another pauses
     * and stops the one below, and an entry leaves the list only through pause, stop and destroy.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    /** The seeded account of the cloud stand-in, owning one robot. */
    public static final String DEMO_ACCOUNT = "demo@quadanex.example";
    public static final String DEMO_PASSWORD = "demo1234";

    /** Starts the app from its launcher with the stand-ins in their seeded state. */
    public static AppDriver start() throws java.io.IOException {
        NativeCaller.reset();
        return restart();
    }

    /** Starts the app from its launcher again, keeping what the stand-ins and the app saved. */
    public static AppDriver restart() throws java.io.IOException {
        VendorHttpServer.start();
        DeviceKeyStore.install();
        // Each call makes a driver with an empty stack. Activities that an earlier driver followed
        // stay alive and can still be reached through that driver.
        AppDriver driver = new AppDriver();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        driver.open(launcher);
        return driver;
    }

    /** Starts the app and logs in through the login screen; the caller awaits where it leads. */
    public static AppDriver login(String account, String password) throws java.io.IOException {
        AppDriver app = start();
        app.logIn(account, password);
        return app;
    }

    /** Waits for the login screen, fills it in, accepts the agreement and presses log in. */
    public void logIn(String account, String password) {
        await(ActivityLogin.class);
        type(R.id.login_account_edit, account);
        type(R.id.login_password_edit, password);
        ((CheckBox) current().findViewById(R.id.cb_login_read_agreement)).setChecked(true);
        click(R.id.login_login_btn);
    }

    private void open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            int found = -1;
            // The match is on the exact class, and the loop keeps the highest index, so with two
            // instances on the stack the upper one is the target.
            for (int i = 0; i < mStack.size(); i++) {
                if (mStack.get(i).get().getClass() == cls) {
                    found = i;
                }
            }
            // Clear-top pops only when the match lies below the top. For example, with [Splash,
            // Login, Main] and Login found at 1, Main is destroyed and found stays 1, which is now
            // the top.
            boolean cleared = found >= 0 && found < mStack.size() - 1
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (cleared) {
                while (mStack.size() > found + 1) {
                    mStack.remove(mStack.size() - 1).pause().stop().destroy();
                }
                found = mStack.size() - 1;
            }
            // A matched top with single-top gets onNewIntent instead of a new instance. If
            // clear-top uncovered it, it was stopped when something opened over it, so it is
            // started and resumed again. With clear-top alone, the match is destroyed and replaced
            // by a fresh instance.
            if (found >= 0 && found == mStack.size() - 1
                    && (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
                ActivityController<? extends Activity> top = mStack.get(found);
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    top.newIntent(intent);
                    if (cleared) {
                        top.start().resume();
                    }
                    return;
                }
                mStack.remove(found).pause().stop().destroy();
            } else if (!mStack.isEmpty()) {
                mStack.get(mStack.size() - 1).pause().stop();
            }
            mStack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper, follows started activities in the order they were started and drops finished ones. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        Intent next;
        while (true) {
            // Each batch is inserted at one fixed index, which reverses Robolectric's newest-first
            // order. If the app started A then B, they come out as B, A and are stored as [A, B],
            // behind intents left over from earlier batches.
            int end = started.size();
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(end, next); // Robolectric hands out the newest first
            }
            if (started.isEmpty()) {
                break;
            }
            next = started.remove(0);
            // An intent with no component is consumed and not followed.
            if (next.getComponent() != null) {
                open(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean dropped = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().isFinishing()) {
                mStack.remove(i).pause().stop().destroy();
                dropped = true;
            }
        }
        // The new top was stopped when the dropped activity opened over it, so it is started and
        // resumed only after a drop.
        if (dropped && !mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).start().resume();
        }
    }

    /** How many of the followed activities are of the given class. */
    public long count(Class<? extends Activity> cls) {
        return mStack.stream().filter(c -> cls.isInstance(c.get())).count();
    }

    public Activity current() {
        return mStack.get(mStack.size() - 1).get();
    }

    /** Steps until the condition holds (10 s at most), then a little more so replies settle. */
    public void await(String what, Callable<Boolean> condition) {
        // The deadline uses wall-clock time because replies come from other threads. The condition
        // is tested before each step, so a condition that is already true costs no step, only the
        // settle.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, which is an Error, so the catch below does not
                    // wrap it. Only exceptions from the condition or the sleep get wrapped.
                    fail("waited for " + what + ", screen: " + describe());
                }
                step();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle();
    }

    public <T extends Activity> T await(final Class<T> cls) {
        await(cls.getSimpleName(), () -> cls.isInstance(current()));
        return cls.cast(current());
    }

    public void awaitText(String text) {
        await("text " + text, () -> findText(text) != null);
    }

    public void settle() {
        // Twenty rounds of a step plus a 10 ms sleep give other threads at least about 200 ms of
        // real time, with main-looper work run after each round.
        for (int i = 0; i < 20; i++) {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Only the most recently created dialog is checked, and only while it shows. It goes first
        // so that its texts win over the activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /** The shown view whose text is the given one, in the dialog on top first. */
    public View findText(String text) {
        for (View root : roots()) {
            View view = find(root, text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The search is depth-first in child order. A view that is not shown cuts off its whole
     * subtree. contentEquals compares characters, so spanned text matches a plain string.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String text) {
        View view = findText(text);
        if (view == null) {
            fail("no '" + text + "' on " + describe());
        }
        click(view);
    }

    public void click(int id) {
        click(current().findViewById(id));
    }

    public void click(View view) {
        // The matched view may be a label inside a clickable parent, so the walk climbs to the
        // nearest ancestor that has a click listener. At the window root, whose parent is not a
        // View, it clicks there anyway.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        step();
    }

    public void type(int id, String text) {
        ((TextView) current().findViewById(id)).setText(text);
    }

    public String describe() {
        // The output is the activity's simple name, then " / " and each visible fragment, then
        // each non-empty shown text on its own indented line, dialog first. StartTest matches the
        // beginning of this string.
        StringBuilder out = new StringBuilder(current().getClass().getSimpleName());
        if (current() instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    out.append(" / ").append(fragment.getClass().getSimpleName());
                }
            }
        }
        for (View root : roots()) {
            texts(root, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        // createBitmap rejects a zero size, so a view that has not been laid out still yields a 1
        // by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
