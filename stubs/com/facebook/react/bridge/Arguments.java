// Stand-in for React Native's Arguments, on the test and example class path only: the real one
// builds native maps and arrays, which can't load on a JVM. This one hands on to React Native's
// own pure-Java JavaOnlyMap and JavaOnlyArray, which do the same work.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
