// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import com.facebook.react.bridge.ReadableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap extends ShadowNativeMap {

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected String[] importKeys() {
    return values.keySet().toArray(new String[0]);
  }

  @Implementation
  protected Object[] importValues() {
    return values.values().toArray();
  }

  @Implementation
  protected Object[] importTypes() {
    return values.values().stream().map(ShadowNativeArray::typeOf).toArray();
  }
}
