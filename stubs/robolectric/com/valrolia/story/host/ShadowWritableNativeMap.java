// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {

  @Implementation
  protected static void __staticInitializer__() {}

  /**
   * No write here refuses a consumed map, as React Native does, and nested maps and arrays stay
   * shared instead of being moved.
   */
  private void put(String key, Object value) {
    values.put(key, value);
    changed();
  }

  @Implementation
  public void putBoolean(String key, boolean value) { put(key, value); }

  @Implementation
  public void putDouble(String key, double value) { put(key, value); }

  @Implementation
  public void putInt(String key, int value) { put(key, (double) value); }

  @Implementation
  public void putNull(String key) { put(key, null); }

  @Implementation
  public void putString(String key, String value) { put(key, value); }

  @Implementation
  protected void putNativeMap(String key, ReadableNativeMap value) { put(key, value); }

  @Implementation
  protected void putNativeArray(String key, ReadableNativeArray value) { put(key, value); }

  @Implementation
  protected void mergeNativeMap(ReadableNativeMap source) {
    values.putAll(((ShadowNativeMap) Shadow.extract(source)).values);
    changed();
  }
}
