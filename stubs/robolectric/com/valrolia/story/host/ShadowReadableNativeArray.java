// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import com.facebook.react.bridge.ReadableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
public class ShadowReadableNativeArray extends ShadowNativeArray {

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected Object[] importArray() {
    return values.toArray();
  }

  @Implementation
  protected Object[] importTypeArray() {
    return values.stream().map(ShadowNativeArray::typeOf).toArray();
  }
}
