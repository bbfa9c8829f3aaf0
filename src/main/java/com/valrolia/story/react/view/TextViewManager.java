/*
 * Registers the paginating text view under the name RCTText and passes the three pagination props
 * to it. It also maps the native topPagination event to the onPagination JS prop, so a JS
 * onPagination handler receives the total, index, offset and length that the view sends.
 */
package com.valrolia.story.react.view;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.text.ReactTextView;
import com.facebook.react.views.text.ReactTextViewManager;

import java.util.Map;

public class TextViewManager extends ReactTextViewManager {

    @Override
    public ReactTextView createViewInstance(ThemedReactContext context) {
        return new TextView(context);
    }

    @ReactProp(name = "adjustsPageOffset")
    public void setAdjustsPageOffset(ReactTextView view, int offset) {
        // Each setter passes the value on only for the paginating subclass; other text views
        // ignore it.
        if (view instanceof TextView) {
            ((TextView) view).setAdjustsPageOffset(offset);
        }
    }

    @ReactProp(name = "adjustsContentOffset")
    public void setAdjustsContentOffset(ReactTextView view, int offset) {
        if (view instanceof TextView) {
            ((TextView) view).setAdjustsContentOffset(offset);
        }
    }

    @ReactProp(name = "adjustsContentPercent")
    public void setAdjustsContentPercent(ReactTextView view, float percent) {
        if (view instanceof TextView) {
            ((TextView) view).setAdjustsContentPercent(percent);
        }
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // The base map is extended, not replaced, so the events it already registers stay
        // available.
        Map map = super.getExportedCustomDirectEventTypeConstants();
        // The name must match the one that TextView sends through receiveEvent, or JS never sees
        // the event.
        map.put("topPagination", MapBuilder.of("registrationName", "onPagination"));
        return map;
    }

    @Override
    public String getName() {
        // JS components use this name to find this manager.
        return "RCTText";
    }
}
