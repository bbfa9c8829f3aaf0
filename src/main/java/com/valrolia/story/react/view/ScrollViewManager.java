/*
 * Registers the custom scroll view with React Native and passes the invertInitOffset prop on to
 * it. Every view it creates gets the FPS listener given to the constructor, or null when the
 * no-argument form is used.
 */
package com.valrolia.story.react.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactScrollView;
import com.facebook.react.views.scroll.ReactScrollViewManager;

public class ScrollViewManager extends ReactScrollViewManager {

    /**
     * Kept so that createViewInstance can hand the same listener to each new view.
     */
    private FpsListener mFpsListener = null;

    public ScrollViewManager(FpsListener fpsListener) {
        super(fpsListener);
        mFpsListener = fpsListener;
    }

    public ScrollViewManager() {
        this(null);
    }

    @Override
    public ReactScrollView createViewInstance(final ThemedReactContext context) {
        return new ScrollView(context, mFpsListener);
    }

    @ReactProp(name = "invertInitOffset")
    public void setInvertInitOffset(ReactScrollView view, boolean invert) {
        // Views of the plain base type ignore this prop.
        if (view instanceof ScrollView) {
            ((ScrollView) view).setInvertInitOffset(invert);
        }
    }

    @ReactProp(defaultBoolean = false, name = "bounces")
    public void setBounces(ReactScrollView view, boolean value) {
        if (view instanceof ScrollView) {

        }
    }
}
