/*
 * Gives JavaScript control over the host activity's window and lifecycle. It exports window-flag
 * constants that can be passed back to setWindowFlag, removes a native splash view by keeping only
 * the React root inside its parent, and restarts the app process. Every UI change runs on the main
 * thread, and each method does nothing when no activity is current.
 */
package com.valrolia.story.react.module;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.Map;

public class AppContext extends ReactContextBaseJavaModule {

    public AppContext(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    @Override
    public String getName() {
        // Resolves to AppContext, so renaming the class changes the JavaScript module name.
        return this.getClass().getSimpleName();
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object>  constants = new HashMap<String, Object>();
        constants.put("FLAGS_CHANGED", WindowManager.LayoutParams.FLAGS_CHANGED);
        constants.put("FLAG_ALLOW_LOCK_WHILE_SCREEN_ON", WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        constants.put("FLAG_ALT_FOCUSABLE_IM", WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        constants.put("FLAG_DIM_BEHIND", WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        constants.put("FLAG_DISMISS_KEYGUARD", WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        constants.put("FLAG_DITHER", WindowManager.LayoutParams.FLAG_DITHER);
        constants.put("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS", WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        constants.put("FLAG_FORCE_NOT_FULLSCREEN", WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        constants.put("FLAG_FULLSCREEN", WindowManager.LayoutParams.FLAG_FULLSCREEN);
        constants.put("FLAG_HARDWARE_ACCELERATED", WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        constants.put("FLAG_IGNORE_CHEEK_PRESSES", WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        constants.put("FLAG_KEEP_SCREEN_ON", WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        constants.put("FLAG_LAYOUT_ATTACHED_IN_DECOR", WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        constants.put("FLAG_LAYOUT_INSET_DECOR", WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        constants.put("FLAG_LAYOUT_IN_OVERSCAN", WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
        constants.put("FLAG_LAYOUT_IN_SCREEN", WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        constants.put("FLAG_LAYOUT_NO_LIMITS", WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        constants.put("FLAG_LOCAL_FOCUS_MODE", WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE);
        constants.put("FLAG_NOT_FOCUSABLE", WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        constants.put("FLAG_NOT_TOUCHABLE", WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        constants.put("FLAG_NOT_TOUCH_MODAL", WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        constants.put("FLAG_SCALED", WindowManager.LayoutParams.FLAG_SCALED);
        constants.put("FLAG_SECURE", WindowManager.LayoutParams.FLAG_SECURE);
        constants.put("FLAG_SHOW_WALLPAPER", WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        constants.put("FLAG_SHOW_WHEN_LOCKED", WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        constants.put("FLAG_SPLIT_TOUCH", WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        constants.put("FLAG_TOUCHABLE_WHEN_WAKING", WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
        constants.put("FLAG_TRANSLUCENT_NAVIGATION", WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        constants.put("FLAG_TRANSLUCENT_STATUS", WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        constants.put("FLAG_TURN_SCREEN_ON", WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        constants.put("FLAG_WATCH_OUTSIDE_TOUCH", WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        return constants;
    }

    @ReactMethod
    public void setWindowFlag(int flag, boolean on) {
        // Window flags may be changed only on the UI thread. The activity is read inside the
        // runnable, so it is the one current when the runnable runs.
        UiThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    return;
                }

                if (on) {
                    activity.getWindow().addFlags(flag);
                } else {
                    activity.getWindow().clearFlags(flag);
                }
            }
        });
    }

    @ReactMethod
    public void hideSplashScreen() {
        // A splash view is found by walking from the decor view to the first ReactRootView and
        // then removing every sibling it has in its parent.
        final Activity activity = getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReactRootView root = findReactRootView(activity.getWindow().getDecorView());
                if (root != null) {
                    removeSplashScreen(root);
                }
            }
        });
    }

    @ReactMethod
    public void restart() {
        Activity activity = getCurrentActivity();
        if (activity == null) return;

        Context context = activity.getApplicationContext();

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so each
        // restart schedules only a fresh launch of the current activity class.
        PendingIntent restartIntent = PendingIntent.getActivity(
                context,
                123456, new Intent(context, activity.getClass()),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms later on wall-clock time. That gives System.exit time to end this
        // process, and the alarm then launches the activity in a new one.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 100毫秒钟
        System.exit(0);
    }

    /**
     * Depth-first, in child order. It returns the first ReactRootView found, or null when the tree
     * holds none.
     */
    private ReactRootView findReactRootView(View view) {
        if (view instanceof ReactRootView) {
            return (ReactRootView)view;
        }

        if (!(view instanceof ViewGroup)) {
            return null;
        }

        ViewGroup viewGroup = (ViewGroup)view;
        int  count = viewGroup.getChildCount();
        for(int i = 0; i < count; i++) {
            ReactRootView found = findReactRootView(viewGroup.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void removeSplashScreen(ReactRootView root) {
        // Assumes the root's parent is a ViewGroup. Example: children [splash, root, overlay]
        // leave just [root].
        ViewGroup parent = (ViewGroup) root.getParent();
        int count = parent.getChildCount();

        // Backwards, so removing a child shifts none that are still to be visited.
        for(int i = count - 1; i >= 0; i--) {
            View view = parent.getChildAt(i);
            if (root != view) {
                parent.removeView(view);
            }
        }
    }
}
