// Stand-in for the Unity engine's side of the game, not part of it: run by Robolectric, it launches
// the app as Android does and then makes the calls that the game's C# scripts make by name, given in
// the system property "calls", e.g.
//   mvn -q test -Dtest=UnityHost -Dcalls="AndroidTools.Init;AndroidTools.GetBundleId;LuckyPawActivity.CopyText(hello)"
// Each call is Class.method(arg,arg); a Context parameter gets the activity; press(Yes) taps that
// button of the dialog on screen. After each call it prints the result and what the call showed or
// started. A call that ends the process ends the run.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Button;

import com.dorrinex.bi.NetworkMonitor;
import com.plugin.melons.LuckyPawActivity;
import com.ralraro.AndroidTools;
import com.ralraro.GameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private LuckyPawActivity activity;
    private AndroidTools tools;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(LuckyPawActivity.class)
                .create().start().resume().visible().windowFocusChanged(true).get();
        tools = new AndroidTools();
        System.out.println("launched " + activity.getClass().getName());

        ExitTrap.ExitException exit = ExitTrap.run(() -> {
            for (String call : System.getProperty("calls", "").split(";")) {
                if (!call.trim().isEmpty()) {
                    perform(call.trim());
                }
            }
        });
        if (exit != null) {
            System.out.println("  the process ends with " + exit.getMessage() + "; so does this run");
        }
    }

    private void perform(String call) {
        System.out.println("> " + call);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Integer> posted = new HashSet<>();
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            posted.add(n.getId());
        }
        Dialog dialogBefore = ShadowDialog.getLatestDialog();
        int toastsBefore = ShadowToast.shownToastCount();

        int open = call.indexOf('(');
        String name = open < 0 ? call : call.substring(0, open);
        String argText = open < 0 ? "" : call.substring(open + 1, call.lastIndexOf(')'));
        String[] args = argText.isEmpty() ? new String[0] : argText.split(",", -1);
        try {
            if (name.equals("press")) {
                press(args[0]);
            } else {
                invoke(name, args);
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof ExitTrap.ExitException) {
                throw (ExitTrap.ExitException) e.getCause();
            }
            System.out.println("  threw " + e.getCause());
        } catch (ExitTrap.ExitException e) {
            throw e;
        } catch (Exception e) {
            System.out.println("  cannot call: " + e);
        }
        settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && dialog != dialogBefore) {
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() > toastsBefore) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  started: " + started.toUri(0));
        }
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (!posted.contains(n.getId())) {
                System.out.println("  notification " + n.getId() + ": "
                        + n.getNotification().extras.getCharSequence("android.title") + " / "
                        + n.getNotification().extras.getCharSequence("android.text"));
            }
        }
    }

    private void invoke(String name, String[] args) throws Exception {
        int dot = name.lastIndexOf('.');
        String className = name.substring(0, dot);
        String methodName = name.substring(dot + 1);
        Object target;
        Class<?> type;
        switch (className) {
            case "LuckyPawActivity":
                target = activity;
                type = LuckyPawActivity.class;
                break;
            case "AndroidTools":
                target = tools;
                type = AndroidTools.class;
                break;
            case "GameUtils":
                target = null;
                type = GameUtils.class;
                break;
            case "NetworkMonitor":
                target = null;
                type = NetworkMonitor.class;
                break;
            default:
                throw new IllegalArgumentException("no class " + className);
        }
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(methodName) || givenCount(params) != args.length) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> param : params) {
                values.add(Context.class.isAssignableFrom(param) ? activity : convert(param, args[next++].trim()));
            }
            // Unity makes such calls from its own engine thread; here they run on the test thread,
            // which Robolectric makes the main thread.
            Object result = method.invoke(target, values.toArray());
            if (method.getReturnType() != void.class) {
                System.out.println("  = " + (result instanceof String[] ? Arrays.toString((String[]) result) : result));
            }
            return;
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    private static int givenCount(Class<?>[] params) {
        int count = 0;
        for (Class<?> param : params) {
            if (!Context.class.isAssignableFrom(param)) {
                count++;
            }
        }
        return count;
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == long.class) {
            return Long.parseLong(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    /** Taps the button with this text on the dialog on screen, as the player would. */
    private static void press(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && dialog.isShowing() && text.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalStateException("no button " + text + " on screen");
    }

    /** Lets the main thread and background tasks run, a few seconds at most. */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 3000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idle();
        }
    }
}
