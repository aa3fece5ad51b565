/*
 * The app's start, not a test (surefire's patterns leave it out of `mvn test`): runs the app in its
 * host, Robolectric, the way Android does, and lets a user drive it with steps, e.g.
 *
 *   mvn -q test -Dtest=AppLauncher -Dsteps="type 1 127.0.0.1:9006; tap Verifica; tap Salva"
 *
 * It starts the manifest's launcher activity, then after every step lets the app's worker threads
 * finish, runs the main looper and follows what the app started, and prints the screen, a toast
 * or dialog that was shown, and each placed widget. Steps, separated by ';': type N TEXT, tap
 * TEXT, pick N TEXT, widget, widget-tap TEXT, wait.
 */
package com.telrinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, the screen last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> widgetIds = new ArrayList<>();
    private final Set<Thread> hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private int toastsSeen;
    private AlertDialog dialogSeen;

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launch.setClassName(app, app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
        start(launch);
        settle();
        print();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("\n> " + step.trim());
            perform(step.trim().split(" ", 3));
            settle();
            print();
        }
    }

    private void perform(String[] step) throws Exception {
        View screen = stack.get(stack.size() - 1).get().getWindow().getDecorView();
        switch (step[0]) {
            case "type":
                nth(screen, EditText.class, Integer.parseInt(step[1])).setText(step.length > 2 ? step[2] : "");
                break;
            case "tap": {
                String text = step.length > 2 ? step[1] + " " + step[2] : step[1];
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()) {
                    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                        Button b = dialog.getButton(which);
                        if (b != null && b.getText().toString().contains(text)) { b.performClick(); return; }
                    }
                }
                click(screen, text);
                break;
            }
            case "pick": {
                Spinner spinner = nth(screen, Spinner.class, Integer.parseInt(step[1]));
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (String.valueOf(spinner.getItemAtPosition(i)).contains(step[2])) spinner.setSelection(i);
                }
                break;
            }
            case "widget": {
                // The home screen places the widget, then opens the configure activity that the
                // appwidget-provider XML names.
                ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
                int id = widgets.createWidget(TelriNixWidgetProvider.class, R.layout.widget_telrinix);
                widgetIds.add(id);
                int xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, TelriNixWidgetProvider.class),
                        PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
                XmlResourceParser parser = app.getResources().getXml(xml);
                while (parser.next() != XmlResourceParser.START_TAG) { }
                String configure = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
                start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
                break;
            }
            case "widget-tap": {
                String text = step.length > 2 ? step[1] + " " + step[2] : step[1];
                int id = widgetIds.get(widgetIds.size() - 1);
                click(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), text);
                break;
            }
            case "wait":
                break;
            default:
                System.out.println("unknown step: " + step[0]);
        }
    }

    /**
     * Clicks the first visible view under root that shows the text, or the nearest of its parents
     * that takes clicks, as a finger would.
     */
    private static void click(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (View target : views) {
            if (!((TextView) target).getText().toString().contains(text)) continue;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            return;
        }
        System.out.println("nothing to tap: " + text);
    }

    private static <T extends View> T nth(View root, Class<T> type, int n) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(n - 1);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    /** Opens an activity of the app as Android does, honouring CLEAR_TOP and SINGLE_TOP. */
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!type.isInstance(stack.get(i).get())) continue;
                while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).newIntent(intent).resume();
                    return;
                }
                stack.remove(i).pause().stop().destroy();
                break;
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Lets the app's worker threads (its unnamed new Thread()s) finish, 10 s at most, runs the main
     * looper, opens what the app started and drops the activities that finished, until nothing
     * more happens.
     */
    private void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        boolean changed = true;
        while (changed) {
            changed = false;
            while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.isAlive() && t.getName().startsWith("Thread-") && !hostThreads.contains(t))) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                    start(started);
                } else {
                    System.out.println("opened: " + started.getAction() + " " + started.getDataString());
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().isFinishing()) continue;
                changed = true;
                boolean top = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                if (top && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("(the app is closed)");
        } else {
            Activity screen = stack.get(stack.size() - 1).get();
            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            int[] counts = new int[2];
            for (String line : lines(screen.findViewById(android.R.id.content), counts)) System.out.println(line);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && dialog != dialogSeen) {
            dialogSeen = dialog;
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage()
                    + "  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
        for (int id : widgetIds) {
            System.out.println("-- widget " + id + " --");
            for (String line : lines(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), new int[2])) {
                System.out.println("  " + line.replace("\n", "\n  "));
            }
        }
    }

    /** The visible views as text lines; a horizontal row's views share one line. */
    private static List<String> lines(View v, int[] counts) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof WebView) {
            out.add("web: " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof Spinner) {
            out.add("<" + ++counts[1] + ": " + ((Spinner) v).getSelectedItem() + " ▾>");
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.add("{" + ++counts[0] + ": " + (e.getText().length() > 0 ? e.getText() : "(" + e.getHint() + ")") + "}");
        } else if (v instanceof Switch) {
            out.add(((Switch) v).isChecked() ? "(on)" : "(off)");
        } else if (v instanceof Button) {
            out.add("[" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView) {
            if (((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(lines(((ViewGroup) v).getChildAt(i), counts));
            if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL && !out.isEmpty()) {
                return List.of(String.join("  ", out));
            }
        }
        return out;
    }
}
