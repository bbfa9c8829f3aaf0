/*
 * Robolectric tests that drive the app's React Native view managers straight from Java, with no
 * JavaScript running. Each test gets a fresh activity and Bridge from start(), creates views
 * through managers looked up by name with props given as name, value pairs, attaches them under
 * the activity's ReactRootView, and measures and lays them out by hand. Text views are checked
 * through the topPagination events the bridge records, which report page index, total, offset and
 * length. Scroll views are checked through their scroll position and which vertical drags they
 * intercept.
 */
package com.valrolia.story;

import static com.valrolia.story.host.Bridge.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.text.ReactTextUpdate;
import com.valrolia.story.host.Bridge;
import com.valrolia.story.react.view.ScrollView;
import com.valrolia.story.react.view.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  private MainActivity activity;
  private Bridge bridge;
  private ThemedReactContext themed;
  private String text;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = Bridge.start(RuntimeEnvironment.getApplication());
    themed = new ThemedReactContext(bridge.context, activity);
    StringBuilder lines = new StringBuilder();
    for (int i = 1; i <= 40; i++) lines.append(String.format("Line %02d of the story.\n", i));
    text = lines.toString();
  }

  /**
   * Creates the view with its initial props, as the UI manager would, then adds it to the
   * ReactRootView so it has a parent and a window. The cast fails if the activity's content view
   * does not hold a ReactRootView as its first child.
   */
  @SuppressWarnings("unchecked")
  private <V extends View> V create(String manager, int tag, Object... props) {
    ViewManager<V, ?> viewManager = bridge.viewManagers.get(manager);
    V view = viewManager.createView(tag, themed, new ReactStylesDiffMap(map(props)), null, null);
    ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    root.addView(view);
    return view;
  }

  @SuppressWarnings("unchecked")
  private void update(View view, String manager, Object... props) {
    ((ViewManager<View, ?>) bridge.viewManagers.get(manager)).updateProperties(view, new ReactStylesDiffMap(map(props)));
  }

  /**
   * Sends the whole story to the text view as one update, in place of what the shadow tree would
   * send; pagination then splits that text.
   */
  private void setText(TextView view) {
    bridge.viewManagers.get("RCTText").updateExtraData(view, new ReactTextUpdate(new SpannableString(text), 0, false, 10, 10, 10, 10, 0));
  }

  private static void layout(View view, int width, int height) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
  }

  private List<Object> pages() {
    return bridge.events("topPagination");
  }

  /**
   * Numbers in the event map come back as Double, hence the casts in the tests. With no event
   * recorded yet, get(-1) throws IndexOutOfBoundsException.
   */
  private Map<String, Object> lastPage() {
    List<Object> pages = pages();
    return ((ReadableMap) pages.get(pages.size() - 1)).toHashMap();
  }

  @Test
  public void textPaginatesByIndexOffsetAndPercent() {
    TextView view = create("RCTText", 11);
    setText(view);
    layout(view, 600, 300);
    // Layout alone sends no page event until a page prop is set.
    assertTrue(pages().isEmpty());
    assertEquals(map("registrationName", "onPagination").toHashMap(),
        ((Map<?, ?>) bridge.viewManagers.get("RCTText").getExportedCustomDirectEventTypeConstants()).get("topPagination"));

    update(view, "RCTText", "adjustsPageOffset", 2);
    Map<String, Object> page = lastPage();
    double total = (Double) page.get("total");
    assertTrue(total > 2);
    // Pages count from 1, so content offset 0 below gives index 1.
    assertEquals(2.0, page.get("index"));
    int offset = ((Double) page.get("offset")).intValue();
    // The view shows only its page: the characters from offset, for length, of the full text.
    assertEquals(text.substring(offset, offset + ((Double) page.get("length")).intValue()), view.getText().toString());

    // A page past the end settles on the last page instead of failing.
    update(view, "RCTText", "adjustsPageOffset", 99);
    assertEquals(total, lastPage().get("index"));
    update(view, "RCTText", "adjustsContentOffset", 0);
    assertEquals(1.0, lastPage().get("index"));
    update(view, "RCTText", "adjustsContentPercent", 1.0);
    assertEquals(total, lastPage().get("index"));
    update(view, "RCTText", "adjustsContentPercent", 0.0);
    assertEquals(1.0, lastPage().get("index"));
    update(view, "RCTText", "adjustsPageOffset", 2);
    assertEquals(2.0, lastPage().get("index"));

    int before = pages().size();
    int start = ((Double) lastPage().get("offset")).intValue();
    layout(view, 600, 300);
    assertEquals(before, pages().size());
    // Halving the height gives more pages, and the page now shown still holds the character that
    // began the old page, so the reading position is kept.
    layout(view, 600, 150);
    page = lastPage();
    assertTrue((Double) page.get("total") > total);
    offset = ((Double) page.get("offset")).intValue();
    assertTrue(offset <= start && start < offset + ((Double) page.get("length")).intValue());
  }

  /**
   * When several positioning props arrive together, percent wins over page index and page index
   * over content offset. The count of two shows that each view sends one event, for its first
   * layout.
   */
  @Test
  public void percentGoesBeforeIndexAndIndexBeforeOffset() {
    TextView first = create("RCTText", 13, "adjustsContentOffset", 500, "adjustsPageOffset", 1, "adjustsContentPercent", 1.0);
    setText(first);
    layout(first, 600, 300);
    assertEquals(lastPage().get("total"), lastPage().get("index"));
    TextView second = create("RCTText", 15, "adjustsContentOffset", 0, "adjustsPageOffset", 2);
    setText(second);
    layout(second, 600, 300);
    assertEquals(2.0, lastPage().get("index"));
    assertEquals(2, pages().size());
  }

  /**
   * Feeds a down, a move and an up at x 50 and returns whether the move was intercepted. The up
   * ends the gesture, so each call starts fresh.
   */
  private boolean intercepts(ScrollView view, float fromY, float toY) {
    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0);
    MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, toY, 0);
    view.onInterceptTouchEvent(down);
    boolean intercepted = view.onInterceptTouchEvent(move);
    view.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, toY, 0));
    return intercepted;
  }

  /**
   * Content 1000 tall inside the 200-tall views below leaves a scroll range of 0 to 800.
   */
  private ScrollView scrollView(int tag, Object... props) {
    ScrollView view = create("RCTScrollView", tag, props);
    View content = new View(activity);
    view.addView(content);
    // React Native's layout engine sizes the content
    content.layout(0, 0, 100, 1000);
    return view;
  }

  @Test
  public void scrollViewOpensAtTheEndOnceAndKeepsEdgeDragsWithOverscrollOff() {
    ScrollView inverted = scrollView(21, "invertInitOffset", true, "bounces", true);
    layout(inverted, 100, 200);
    // invertInitOffset opens at the end of that range on the first layout.
    assertEquals(800, inverted.getScrollY());
    inverted.scrollTo(0, 100);
    layout(inverted, 100, 200);
    // The jump happens only once: a later layout keeps the user's position.
    assertEquals(100, inverted.getScrollY());

    ScrollView touched = scrollView(23, "invertInitOffset", true);
    intercepts(touched, 100, 100);
    layout(touched, 100, 200);
    // A touch before the first layout cancels the jump to the end.
    assertEquals(0, touched.getScrollY());

    update(touched, "RCTScrollView", "overScrollMode", "never");
    assertEquals(View.OVER_SCROLL_NEVER, touched.getOverScrollMode());
    // With overscroll off, a drag that would pull past the top at scroll 0 is left to the parent,
    // while a drag into the content is taken. At scroll 800 it is the other way round.
    assertFalse(intercepts(touched, 100, 180));
    assertTrue(intercepts(touched, 180, 100));
    touched.scrollTo(0, 800);
    assertFalse(intercepts(touched, 180, 100));
    assertTrue(intercepts(touched, 100, 180));

    update(touched, "RCTScrollView", "overScrollMode", "always");
    assertTrue(intercepts(touched, 180, 100));
  }
}
