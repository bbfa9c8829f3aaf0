/*
 * Reports tracked views to a listener once they are visible on screen. track attaches a Tracker to
 * the view's ViewTreeObserver; the tracker schedules its view at once, on its first global layout
 * when visible, and on each scroll or window attach. Scheduling only adds the view to
 * mScheduledViews. When the main thread goes idle, queueIdle checks each scheduled view and
 * untracks the visible ones. It then passes them to the listener in one batch and clears the
 * schedule. Views not yet visible stay tracked and are checked after their next event.
 */
package com.valrolia.story.tools;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UserVisibilityTracker implements MessageQueue.IdleHandler {

    private static String TAG = UserVisibilityTracker.class.getName();

    private OnUserVisibleListener mOnUserVisibleListener;
    /**
     * Weak keys let a view be collected without untrack; the Tracker holds its view only weakly,
     * so this map keeps no view alive.
     */
    private WeakHashMap<View, Tracker> mTrackers = new WeakHashMap<>();
    /**
     * Used as a weak set of views waiting for the next idle check; the Boolean value carries no
     * meaning.
     */
    private WeakHashMap<View, Boolean> mScheduledViews = new WeakHashMap<>();
    /**
     * The queue holds this handler, which reaches the tracker only weakly, so a dropped tracker can
     * be finalized; the handler then returns false and leaves the queue.
     */
    private final MessageQueue.IdleHandler mIdleHandler;

    public UserVisibilityTracker(OnUserVisibleListener onUserVisibleListener) {
        mOnUserVisibleListener = onUserVisibleListener;
        WeakReference<UserVisibilityTracker> tracker = new WeakReference<>(this);
        mIdleHandler = () -> {
            UserVisibilityTracker live = tracker.get();
            return live != null && live.queueIdle();
        };

        // Looper.getQueue exists only from API 23; before that, registration is posted to the
        // front of the main queue so that Looper.myQueue() runs on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Looper.getMainLooper().getQueue().addIdleHandler(mIdleHandler);
        } else {
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                Looper.myQueue().addIdleHandler(mIdleHandler);
            });
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Removal follows the same API-level split as registration in the constructor.
            Looper.getMainLooper().getQueue().removeIdleHandler(mIdleHandler);
        } else {
            MessageQueue.IdleHandler idleHandler = mIdleHandler;
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                Looper.myQueue().removeIdleHandler(idleHandler);
            });
        }

        for (Map.Entry<View, Tracker> entry : mTrackers.entrySet()) {
            View key = entry.getKey();
            if (key != null) {
                untrack(key);
            }
        }
        super.finalize();
    }

    public void track(View view) {
        // A view tracked again drops its earlier tracker and that tracker's listeners.
        untrack(view);
        Tracker tracker = new Tracker(this, view);
        mTrackers.put(view, tracker);
    }

    public void track(View... views) {
        for (View view : views) track(view);
    }

    public void track(List<View> views) {
        for (View view : views)  track(view);
    }

    public void untrack(View view) {
        // A view that is not tracked is ignored, so untracking twice does nothing.
        if (!mTrackers.containsKey(view)) {
            return;
        }
        Tracker tracker = mTrackers.remove(view);
        tracker.dispose();
    }

    public void untrack(View... views) {
        for (View view : views)  untrack(view);
    }

    public void untrack(List<View> views) {
        for (View view : views) untrack(view);
    }

    @Override
    public boolean queueIdle() {
        try {
            dispatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true keeps the handler registered for every main-thread idle; exceptions from
        // dispatch are printed and swallowed so they cannot end it.
        return true;
    }

    public interface OnUserVisibleListener {
        /**
         * Receives all views found visible in one idle pass; each is untracked on delivery, so it
         * comes again only after another track call.
         */
        void onUserVisible(View... views);
    }

    private class Tracker implements ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnScrollChangedListener,
            ViewTreeObserver.OnWindowAttachListener {

        private WeakReference<View> mView;
        /**
         * The observer seen at construction can turn dead (isAlive false) once the view attaches
         * and its observer is merged, so removal falls back to the view's current observer.
         */
        private WeakReference<ViewTreeObserver> mObserver;
        private UserVisibilityTracker mUserVisibilityTracker;

        Tracker(UserVisibilityTracker userVisibilityTracker, View view) {
            mUserVisibilityTracker = userVisibilityTracker;
            mView = new WeakReference<>(view);
            mObserver = new WeakReference<>(view.getViewTreeObserver());
            // Scheduling before any event lets a view already on screen be reported at the next
            // idle.
            dispatch();
            ViewTreeObserver treeObserver = view.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(this);
            treeObserver.addOnScrollChangedListener(this);
            treeObserver.addOnWindowAttachListener(this);
        }

        private View getView() {
            View view = mView.get();
            if (view == null) dispose();
            return view;
        }

        void dispose() {
            try {
                ViewTreeObserver observer = mObserver.get();
                // Calling remove on a dead observer throws, so a dead or collected one is swapped
                // for the view's current observer; with the view gone, nothing is removed.
                if (observer == null || !observer.isAlive()) {
                    View view = mView.get();
                    if (view == null) return;

                    observer = view.getViewTreeObserver();
                    if (observer == null) return;
                    observer.removeOnGlobalLayoutListener(this);
                    observer.removeOnScrollChangedListener(this);
                    observer.removeOnWindowAttachListener(this);
                } else {
                    observer.removeOnGlobalLayoutListener(this);
                    observer.removeOnScrollChangedListener(this);
                    observer.removeOnWindowAttachListener(this);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onGlobalLayout() {
            ViewTreeObserver observer = mObserver.get();
            try {
                // Only the first global layout is handled: the listener removes itself, so later
                // layouts alone never reschedule, while scrolls and attaches still do.
                if (observer != null && observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    View view = mView.get();
                    if (view == null) return;
                    observer = view.getViewTreeObserver();
                    if (observer == null) return;
                    observer.removeOnGlobalLayoutListener(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            View view = mView.get();
            if (view == null) dispose();
            // Unlike scroll and attach, a layout schedules the view only if it already passes the
            // visibility check; a check that throws counts as not visible.
            if (isUserVisible(view)) {
                dispatch();
            }
        }

        @Override
        public void onScrollChanged() {
            dispatch();
        }

        public void dispatch() {
            View view = mView.get();
            if (view != null) {
                // Only a mark here; the check waits for the next idle, so a burst of scroll events
                // leads to one check.
                mUserVisibilityTracker.schedule(view);
            } else {
                dispose();
            }
        }

        private boolean isUserVisible(View view) {
            try {
                return mUserVisibilityTracker.isUserVisible(view);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onWindowAttached() {
            dispatch();
        }

        @Override
        public void onWindowDetached() {
        }
    }

    private void schedule(View view) {
        // A view scheduled several times before an idle pass is checked once.
        if (mScheduledViews.containsKey(view)) {
            return;
        }
        mScheduledViews.put(view, true);
    }

    private void dispatch() {
        if (mScheduledViews.size() == 0) {
            return;
        }
        List<View> visible = new ArrayList<>(mScheduledViews.size());
        // untrack inside this loop changes mTrackers, not mScheduledViews, so the set being walked
        // is left as it is.
        for (View view : mScheduledViews.keySet()) {
            try {
                if (isUserVisible(view)) {
                    visible.add(view);
                    // A visible view is untracked so it is reported once; a view whose check
                    // throws is untracked too and never reported.
                    untrack(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
                untrack(view);
            }
        }
        if (visible.size() >0 && mOnUserVisibleListener != null) {
            try {
                mOnUserVisibleListener.onUserVisible(visible.toArray(new View[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A fresh map clears the schedule; views skipped as not visible come back only through
        // their tracker's next event.
        mScheduledViews = new WeakHashMap<>();
    }

    private boolean isUserVisible(View view) {
        // 必须显示的
        if (!view.isShown()) return false;
        // 有尺寸的
        int width = view.getWidth(), height = view.getHeight();
        // A zero-sized view is rejected even when shown.
        if (width == 0 || height == 0) return false;
        // view 自身可见
        Rect rect = new Rect();
        // false when no part of the view shows on screen
        if (!view.getGlobalVisibleRect(rect)) return false;

        // 落点在屏幕内
        int center_x = rect.left + width / 2;
        int center_y = rect.top + height / 2;

        DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
        int screen_width = displayMetrics.widthPixels;
        int screen_height = displayMetrics.heightPixels;

        // Bounds are inclusive: a center exactly on a screen edge still counts as visible.
        if (center_x < 0 || center_x > screen_width || center_y < 0 || center_y > screen_height) return false;

        return true;
    }
}
