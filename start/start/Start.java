/*
 * Drives the app by hand inside a single Robolectric test. main turns its paired arguments into
 * system properties and runs this class through JUnit, because the runner, not main, builds the
 * Start instance. run then sets the storage permission, network type, charging state, a media
 * provider over a folder and the stored login, and opens one screen. After that it reads commands
 * from standard input until quit or end of input. Taps, texts and shots all look at the showing
 * dialog if there is one, else the screen, through root.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalvono.moments.photobackup.PBStatusActivity;
import com.zalvono.moments.view.LoginInfoActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import media.MediaStoreStandIn;

/**
 * The start: runs the app in Robolectric, its host. It stores the login, serves a folder as the
 * phone's storage through the media store stand-in, creates App and opens the backup status
 * screen (or the login info screen), then takes typed commands:
 *
 *   tap NAME     taps the showing view whose id name, or whose text, is NAME, or else presses
 *                the posted notification's button titled NAME
 *   wait SECONDS lets the app run
 *   texts        prints the texts on the screen and the posted notifications
 *   shot FILE    saves a screenshot PNG
 *   quit
 *
 * Settings: --nas ADDRESS --account NAME --password PASSWORD --phone FOLDER
 *           [--screen status|login] [--wifi on|off] [--charging on|off]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Each pair such as "--phone /tmp/phone" becomes the property start.phone, which setting
        // reads back. substring(2) drops the first two characters whatever they are, and the i + 1
        // bound skips a last argument that has no value.
        for (int i = 0; i + 1 < args.length; i += 2) {
            System.setProperty("start." + args[i].substring(2), args[i + 1]);
        }
        // Exit status is 0 only when the test finished without throwing.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Gives the value passed through main, or byDefault when none was given: setting("screen",
     * "status") gives "status" unless --screen was passed.
     */
    private static String setting(String name, String byDefault) {
        return System.getProperty("start." + name, byDefault);
    }

    /**
     * Every wait goes through this object, and destroyAll is called on it both on quit and at end
     * of input.
     */
    private Host mHost;
    /**
     * The activity opened at start. Commands keep acting on it even after it finishes; the loop
     * only reports that it closed.
     */
    private Activity mActivity;
    /**
     * Text of the toast that texts printed last, so the same toast is not printed twice in a row.
     */
    private String mLastToast;

    /**
     * The whole session is this one test, so an exception anywhere in it fails the run and main
     * exits with 1.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // --wifi off still reports a connected network, only of mobile type, so the app stays
        // online either way.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                "on".equals(setting("wifi", "on")) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED));
        // Sent sticky, so a later registerReceiver with a null receiver still returns this intent.
        // plugged is AC for --charging on and 0 (unplugged) for anything else.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED,
                "on".equals(setting("charging", "on")) ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        // Registered before the screen is built, so media store queries from then on list the
        // files under --phone (default ./phone, made absolute).
        MediaStoreStandIn.register(new File(setting("phone", "phone")).getAbsoluteFile());
        Host.storeLogin(app, setting("nas", "127.0.0.1:5000"), setting("account", "alice"), setting("password", ""));
        mHost = new Host(app);

        // Any --screen value other than login opens the status screen.
        Class<? extends Activity> screen = "login".equals(setting("screen", "status"))
                ? LoginInfoActivity.class : PBStatusActivity.class;
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before the first command.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        mActivity = controller.get();
        mHost.run(Duration.ofMillis(200));
        System.out.println("Opened " + screen.getSimpleName() + ". Commands: tap NAME, wait SECONDS, texts, shot FILE, quit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // Splits only at the first whitespace run, so "tap Back up now" gives command tap and
            // argument "Back up now". A blank line gives the empty command.
            String[] command = line.trim().split("\\s+", 2);
            String argument = command.length > 1 ? command[1] : "";
            switch (command[0]) {
                case "tap":
                    // Notification buttons are tried only when the view path reports false.
                    // performClick also reports false for a view that has no click listener, so
                    // "no view" can print for a view that exists.
                    System.out.println(tap(argument) || pressNotificationButton(argument)
                            ? "tapped " + argument : "no view " + argument);
                    mHost.run(Duration.ofMillis(300));
                    break;
                case "wait":
                    // Seconds may be fractional: "wait 1.5" runs 1500 ms. A missing or non-numeric
                    // argument throws NumberFormatException out of run, which ends the session
                    // with exit status 1.
                    mHost.run(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
                    break;
                case "texts":
                    printTexts();
                    break;
                case "shot":
                    // An empty or unwritable path makes FileOutputStream throw, which likewise
                    // ends the session.
                    shot(new File(argument));
                    System.out.println("saved " + argument);
                    break;
                case "quit":
                    mHost.destroyAll();
                    return;
                case "":
                    break;
                default:
                    System.out.println("unknown command " + command[0]);
            }
            // Checked after every command, so a closed screen is reported again after each later
            // command.
            if (mActivity.isFinishing()) {
                System.out.println(mActivity.getClass().getSimpleName() + " closed");
            }
        }
        // End of input tears down the same way quit does.
        mHost.destroyAll();
    }

    /** The showing dialog's window, or else the screen's. */
    private View root() {
        // The latest dialog may already be dismissed, so isShowing decides whether it still counts
        // as the top window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : mActivity.getWindow().getDecorView();
    }

    private boolean tap(String name) {
        View root = root();
        View view = null;
        // The app's ids are tried before the framework's, and the view == null test keeps the
        // first view found. So "button1" reaches an alert dialog's framework button when the app's
        // own button1 is not in this window.
        for (String pkg : new String[]{mActivity.getPackageName(), "android"}) {
            int id = mActivity.getResources().getIdentifier(name, "id", pkg);
            if (id != 0 && view == null) {
                view = root.findViewById(id);
            }
        }
        // A view found by id but hidden, itself or through an ancestor, is dropped so that a
        // visible view with that text can win.
        if (view != null && !view.isShown()) {
            view = null;
        }
        if (view == null) {
            view = findText(root, name);
        }
        // Climbs from the found view until something takes the tap. A child of a list gets an item
        // click at its position; otherwise the nearest clickable view gets performClick. For
        // example, a label inside a list row fires that row's item click, not a click on the
        // label. Returns false when nothing was found or nothing up the chain is clickable.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            // Checked before clickability, so a clickable row inside a list still fires the list's
            // item click.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.isClickable()) {
                return v.performClick();
            }
            v = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /** Presses the posted notification's button titled name, as the notification shade does. */
    private boolean pressNotificationButton(String name) throws PendingIntent.CanceledException {
        // The first action whose title equals name wins, across notifications in the order the
        // shadow lists them. A canceled PendingIntent throws out of run.
        for (Notification notification : notifications()) {
            for (Notification.Action action : actions(notification)) {
                if (name.contentEquals(action.title)) {
                    action.actionIntent.send();
                    return true;
                }
            }
        }
        return false;
    }

    private static Notification.Action[] actions(Notification notification) {
        // A notification built without buttons has null actions; the empty array lets callers loop
        // without a check.
        return notification.actions == null ? new Notification.Action[0] : notification.actions;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static View findText(View view, String text) {
        // A view that is invisible or gone hides its whole subtree, so nothing beneath it matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first in child order, and the first equal text wins. Buttons match too, since they
        // are TextViews.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void printTexts() {
        System.out.println("-- " + mActivity.getTitle());
        // The screen's texts print even while a dialog shows; the dialog's texts follow under
        // their own heading.
        printTexts(mActivity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // getTextOfLatestToast keeps returning the last toast, so only a change of text is
        // printed.
        if (toast != null && !toast.equals(mLastToast)) {
            System.out.println("-- toast: " + toast);
            mLastToast = toast;
        }
        for (Notification notification : notifications()) {
            // The expanded text is printed when present, else the short text. The bracketed button
            // titles that follow are the names tap accepts.
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            System.out.println("-- notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println(text != null ? text : notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : actions(notification)) {
                System.out.println("[" + action.title + "]");
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty labels are skipped, but every check box or switch prints with [x] or [ ] even
        // without text, so its state shows. CompoundButton is a TextView, so the cast below holds
        // for both cases.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof CompoundButton) {
            String check = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(check + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void shot(File file) throws Exception {
        View screen = mActivity.getWindow().getDecorView();
        // Sized to the laid-out decor view; createBitmap throws if the view has no width or height
        // yet.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        View top = root();
        // A showing dialog is drawn centred on top: a 400 by 300 dialog over a 480 by 800 screen
        // is shifted by (40, 250). Real pixels come from the native graphics mode set on the
        // class.
        if (top != screen) {
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
