// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps nested arrays and maps pushed here by reference, so later writes to them still show; React
 * Native instead moves their contents in and consumes them.
 */
@Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {

  @Implementation
  protected static void __staticInitializer__() {}

  private void push(Object value) {
    values.add(value);
    changed();
  }

  @Implementation
  public void pushNull() { push(null); }

  @Implementation
  public void pushBoolean(boolean value) { push(value); }

  @Implementation
  public void pushDouble(double value) { push(value); }

  @Implementation
  public void pushInt(int value) { push((double) value); }

  @Implementation
  public void pushString(String value) { push(value); }

  @Implementation
  protected void pushNativeArray(ReadableNativeArray value) { push(value); }

  @Implementation
  protected void pushNativeMap(ReadableNativeMap value) { push(value); }
}
