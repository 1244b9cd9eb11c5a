package com.belvatix.lib;

import com.belvatix.lib.scrollview.ReactHorizontalScrollViewManager;
import com.belvatix.lib.scrollview.ReactScrollViewManager;
import com.belvatix.lib.view.ReactViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers this library's view managers with React Native. They take the names RCTView,
 * RCTScrollView and AndroidHorizontalScrollView, in place of the stock ones.
 */
public class ViewsPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.asList(new ReactViewManager(), new ReactScrollViewManager(), new ReactHorizontalScrollViewManager());
  }
}
