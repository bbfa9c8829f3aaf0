/*
 * Text view that pages its text once any of three JS-set position props is zero or more. It shows
 * only the page that fits the view's inner box. Text updates, layouts and prop changes all call
 * updatePagination. That method gives size, paint and text to the inner Pagination, which lays out
 * again only when an input changed, then picks a page. A newly set percent wins over a page index,
 * which wins over a character offset. With none set, the page holding the current page's start is
 * found again. When the chosen page differs from the one shown, its text is displayed and a
 * topPagination event tells JS its total, index, offset and length.
 */
package com.valrolia.story.react.view;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.appcompat.widget.TintContextWrapper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.text.ReactTextView;

import java.util.ArrayList;
import java.util.List;

public class TextView extends ReactTextView {

    private Pagination mPagination;
    /**
     * The last full update from React. Because it is kept here, pagination always slices the whole
     * text, not the page slice that is currently displayed.
     */
    private ReactTextUpdate mUpdate;
    private Pagination.Page mCurrentPage;

    /**
     * -1 means unset. Each dirty flag marks a value set since the last page pick, so
     * emitPaginationChange acts on that request once and then clears the flag.
     */
    private int mAdjustPageOffset = -1;
    private boolean mAdjustPageOffsetDirty = false;

    private int mAdjustsContentOffset = -1;
    private boolean mAdjustContentOffsetDirty = false;

    private float mAdjustsContentPercent = -1;
    private boolean mAdjustsContentPercentDirty = false;

    public TextView(Context context) {
        super(context);
    }

    @Override
    public void setText(ReactTextUpdate update) {
        super.setText(update);
        mUpdate = update;

        updatePagination();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updatePagination();
    }

    public void setAdjustsPageOffset(int offset) {
        if (offset == mAdjustPageOffset) return;
        mAdjustPageOffset = offset;
        mAdjustPageOffsetDirty = true;

        updatePagination();
    }

    public void setAdjustsContentOffset(int offset) {
        if (mAdjustsContentOffset == offset) return;
        mAdjustsContentOffset = offset;
        mAdjustContentOffsetDirty = true;

        updatePagination();
    }

    public void setAdjustsContentPercent(float percent) {
        // Changes smaller than 0.01 are ignored; for example, 0.504 after 0.5 does nothing.
        if (Math.abs(mAdjustsContentPercent - percent) < 0.01) return;
        mAdjustsContentPercent = percent;
        mAdjustsContentPercentDirty = true;

        updatePagination();
    }

    /**
     * The context can arrive wrapped in a TintContextWrapper, so it is unwrapped to reach the
     * ReactContext that sends events.
     */
    private ReactContext getReactContext() {
        Context context = getContext();
        if (context instanceof TintContextWrapper) {
            return (ReactContext) ((TintContextWrapper) context).getBaseContext();
        }

        return (ReactContext) context;
    }

    private void emitPaginationChange() {
        if (mPagination == null) return;

        Pagination.Page page = null;
        if (mAdjustsContentPercentDirty) {
            page = mPagination.searchByPercent(mAdjustsContentPercent);
        } else if (mAdjustPageOffsetDirty) {
            page = mPagination.searchByIndex(mAdjustPageOffset);
        } else if (mAdjustContentOffsetDirty) {
            page = mPagination.searchByOffset(mAdjustsContentOffset);
        } else if (mCurrentPage != null) {
            // With no new request, this keeps the reading position after a relayout such as a
            // resize by finding the page that now holds the old start offset.
            page = mPagination.searchByOffset(mCurrentPage.getStart());
        }
        if (page == null) return;

        // Flags are cleared only after a page is found. A request made before layout could run,
        // for example at zero width, stays pending for a later call.
        mAdjustPageOffsetDirty = false;
        mAdjustContentOffsetDirty = false;
        mAdjustsContentPercentDirty = false;

        // Same page: the displayed text is not reset and no event is sent.
        if (page == mCurrentPage) return;

        if (page != null) {
            mCurrentPage = page;
        }

        WritableMap event = Arguments.createMap();
        event.putInt("total", mPagination.size());
        if (page != null) {
            // Only the page slice is displayed; mUpdate still holds the full text for the next
            // layout.
            super.setText(page.getContent());
            event.putInt("index", page.getIndex());
            event.putInt("offset", page.getStart());
            event.putInt("length", page.getEnd() - page.getStart());
        } else {
            event.putInt("index", 0);
            event.putInt("offset", 0);
            event.putInt("length", 0);
        }

        getReactContext().getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topPagination", event);
    }

    private void updatePagination() {
        // With all three props negative, pagination stays off and the view behaves like plain
        // text.
        if (mAdjustsContentOffset < 0 && mAdjustPageOffset < 0 && mAdjustsContentPercent < 0) return;
        ReactTextUpdate update = mUpdate;
        if (update == null) return;

        if (mPagination == null) {
            mPagination = new Pagination();
        }
        mPagination.setPaint(getPaint());
        mPagination.setText(update.getText());
        mPagination.setBreakStrategy(update.getTextBreakStrategy());
        // Example: width 1080 with 40 padding on each side gives a page width of 1000.
        mPagination.setWidth((int) (getWidth() - update.getPaddingLeft() - update.getPaddingRight()));
        mPagination.setHeight((int) (getHeight() - update.getPaddingTop() - update.getPaddingBottom()));

        mPagination.layout();
        emitPaginationChange();
    }

    /**
     * Holds the layout inputs and the page list. Setters mark it dirty only on a real change, so
     * repeated updatePagination calls with the same inputs reuse the existing pages.
     */
    public class Pagination {
        private float mSpacingMult = 1.0f;
        private float mSpacingAdd = 0.0f;

        private int mWidth;
        private int mHeight;
        private TextPaint mPaint;
        private CharSequence mText;

        private boolean mIncludePad;
        private int mBreakStrategy;

        private List<Page> mPages = new ArrayList<>();

        /**
         * Starts dirty so that the first layout with a positive size builds the pages.
         */
        private boolean isDirty = true;

        public void setPaint(TextPaint paint) {
            if (paint == mPaint) return;
            mPaint = paint;
            isDirty = true;
        }

        public void setText(CharSequence text) {
            // Compared by reference, so an equal text in a new object still triggers a relayout.
            if (text == mText) return;
            mText = text;
            isDirty = true;
        }

        public void setWidth(int width) {
            if (width == mWidth) return;
            mWidth = width;
            isDirty = true;
        }

        public void setHeight(int height) {
            if (height == mHeight) return;
            mHeight = height;
            isDirty = true;
        }

        public void setIncludePad(boolean include) {
            if (include == mIncludePad) return;
            mIncludePad = include;
            isDirty = true;
        }

        public void setBreakStrategy(int strategy) {
            if (strategy == mBreakStrategy) return;
            mBreakStrategy = strategy;
            isDirty = true;
        }

        private void layout() {
            if (!isDirty) return;
            // Returns before clearing the dirty flag, so earlier pages stay in place and the
            // layout is tried again once the size is positive.
            if (mWidth <= 0 || mHeight <= 0) return;

            isDirty = false;
            mPages.clear();

            StaticLayout layout;
            // Before API 23, the constructor form is used; it takes no break-strategy or
            // hyphenation settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                layout = new StaticLayout(mText, mPaint, mWidth, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, mIncludePad);
            } else {
                layout = StaticLayout.Builder.obtain(mText, 0, mText.length(), mPaint, mWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(mSpacingAdd, mSpacingMult)
                        .setIncludePad(mIncludePad)
                        .setBreakStrategy(mBreakStrategy)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                        .build();
            }

            // Split lines into pages that each fit within mHeight
            int lineCount = layout.getLineCount();
            CharSequence text = layout.getText();
            // The bottom limit of the current page, measured from the top of the whole layout.
            int height = mHeight;
            int start = 0;
            for (int i = 0; i < lineCount; i++) {
                if (height < layout.getLineBottom(i)) {
                    // Page numbers start at 1, taken from how many pages already exist.
                    mPages.add(new Page(text, start, layout.getLineStart(i), mPages.size() + 1));
                    start = layout.getLineStart(i);
                    height = layout.getLineTop(i) + mHeight;
                }
                // The last line always closes the final page, however full it is.
                if (i == lineCount - 1) {
                    mPages.add(new Page(text, start, layout.getLineEnd(i), mPages.size() + 1));
                }
            }
        }

        public int size() {
            return mPages.size();
        }

        /**
         * This takes a 0-based list position, unlike the 1-based page index.
         */
        public Page get(int index) {
            if (index < 0 || index >= mPages.size()) return null;
            return mPages.get(index);
        }

        public Page searchByOffset(int pos) {
            if (pos < 0 || mPages.size() == 0) return null;
            for (Page page : mPages) {
                // Ranges are half-open. An offset beyond every page's end falls back to the last
                // page.
                if (page.mStart <= pos && page.mEnd > pos) {
                    return page;
                }
            }
            return mPages.get(mPages.size() - 1);
        }

        public Page searchByIndex(int index) {
            if (index < 0 || mPages.size() == 0) return null;
            for (Page page : mPages) {
                // Matches the 1-based page index. 0 matches no page and, like an index past the
                // end, returns the last page.
                if (page.getIndex() == index) {
                    return page;
                }
            }
            return mPages.get(mPages.size() - 1);
        }

        public Page searchByPercent(float percent) {
            // Values outside 0 to 1 give null, so the request stays pending.
            if (percent < 0 || percent > 1 || mPages.size() == 0) return null;
            // Example: 10 pages, 0.25 rounds 2.5 to 3, giving list position 2; 0 and 0.01 round to
            // 0 and are lifted to the first page.
            int index = Math.max(1, Math.round(percent * mPages.size())) - 1;
            if (index < 0 || index >= mPages.size()) {
                return mPages.get(mPages.size() - 1);
            }
            return mPages.get(index);
        }

        /**
         * A half-open character range [start, end) of the full text, with its 1-based page number.
         */
        class Page {
            private final int mStart;
            private final int mEnd;
            private final CharSequence mContent;
            private final int mIndex;

            Page(CharSequence text, int start, int end, int index) {
                mStart = start;
                mEnd = end;
                // The content is sliced once here and not recomputed later.
                mContent = text.subSequence(mStart, mEnd);
                mIndex = index;
            }

            CharSequence getContent() {
                return mContent;
            }

            int getIndex() {
                return mIndex;
            }

            int getStart() {
                return mStart;
            }

            int getEnd() {
                return mEnd;
            }
        }
    }
}
