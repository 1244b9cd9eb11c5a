package com.belvatix.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does React Native's part for the tests and the example: takes the managers from the package by
 * their names, creates and adds views with props as JS would, lays them out as Yoga would, and
 * plays JS receiving events.
 */
public class Host {
  /** One event as JS receives it. */
  public static class Event {
    public final int tag;
    public final String name;
    public final ReadableMap data;

    Event(int tag, String name, ReadableMap data) {
      this.tag = tag;
      this.name = name;
      this.data = data;
    }

    @Override
    public String toString() {
      return tag + " " + name + " " + data;
    }
  }

  public final List<Event> events = new ArrayList<>();
  public final Map<String, ViewManager> managers = new HashMap<>();
  public final ThemedReactContext context;

  public Host() {
    Application application = RuntimeEnvironment.getApplication();
    DisplayMetricsHolder.initDisplayMetrics(application);
    ReactApplicationContext appContext = new ReactApplicationContext(application);
    RCTEventEmitter emitter = new RCTEventEmitter() {
      @Override
      public void receiveEvent(int tag, String name, WritableMap data) {
        events.add(new Event(tag, name, data));
      }

      @Override
      public void receiveTouches(String name, WritableArray touches, WritableArray changedIndices) {
      }
    };
    context = new ThemedReactContext(appContext, application) {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(emitter);
      }
    };
    for (ViewManager manager : new ViewsPackage().createViewManagers(appContext)) {
      managers.put(manager.getName(), manager);
    }
  }

  @SuppressWarnings("unchecked")
  public <V extends View> V create(String managerName, int tag, Object... props) {
    return (V) managers.get(managerName).createView(tag, context, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, new JSResponderHandler());
  }

  @SuppressWarnings("unchecked")
  public void update(String managerName, View view, Object... props) {
    managers.get(managerName).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
  }

  @SuppressWarnings("unchecked")
  public void add(String managerName, ViewGroup parent, View child, int index) {
    ((ViewGroupManager) managers.get(managerName)).addView(parent, child, index);
  }

  /** The last event of that name, or null. */
  public ReadableMap last(String name) {
    for (int i = events.size() - 1; i >= 0; i--) {
      if (events.get(i).name.equals(name)) {
        return events.get(i).data;
      }
    }
    return null;
  }

  public static void assertRange(ReadableMap event, List<View> items, int from, double fromPart, int to, double toPart) {
    assertEquals(from, event.getInt("fromIndex"));
    assertEquals(fromPart, event.getDouble("fromIndexVisiblePart"), 1e-6);
    assertEquals(to, event.getInt("toIndex"));
    assertEquals(toPart, event.getDouble("toIndexVisiblePart"), 1e-6);
    assertEquals(items.get(from).getId(), event.getInt("fromReactTag"));
    assertEquals(items.get(to).getId(), event.getInt("toReactTag"));
  }

  /** A scroll view of the given manager, with its content and items, as a list in JS makes them. */
  public ScrollList scrollList(String managerName, int count, Object... props) {
    return new ScrollList(managerName, count, props);
  }

  public class ScrollList {
    public final ViewGroup scrollView;
    public final ReactViewGroup content;
    public final List<View> items = new ArrayList<>();
    /** Length of each item along the axis, in pixels. */
    public int itemSize = 100;
    private final boolean mHorizontal;

    ScrollList(String managerName, int count, Object... props) {
      mHorizontal = managerName.equals("AndroidHorizontalScrollView");
      // Props first, then the content, then its items, as React Native does.
      scrollView = create(managerName, 1, props);
      content = create("RCTView", 2);
      add(managerName, scrollView, content, 0);
      for (int i = 0; i < count; i++) {
        insert(i);
      }
    }

    public View insert(int index) {
      View item = create("RCTView", 100 + items.size());
      add("RCTView", content, item, index);
      items.add(index, item);
      return item;
    }

    /** Lays out as Yoga would: the items one after another, then the content, then the scroll view. */
    public void layOut(int viewport) {
      for (int i = 0; i < items.size(); i++) {
        place(items.get(i), i * itemSize, itemSize);
      }
      place(content, 0, items.size() * itemSize);
      place(scrollView, 0, viewport);
    }

    private void place(View view, int start, int length) {
      if (mHorizontal) {
        view.layout(start, 0, start + length, 400);
      } else {
        view.layout(0, start, 400, start + length);
      }
    }

    public void scrollTo(int offset) {
      scrollView.scrollTo(mHorizontal ? offset : 0, mHorizontal ? 0 : offset);
    }

    public int offset() {
      return mHorizontal ? scrollView.getScrollX() : scrollView.getScrollY();
    }

    /** A frame: the pre-draw pass of the view tree. */
    public void frame() {
      scrollView.getViewTreeObserver().dispatchOnPreDraw();
    }
  }
}
