// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The array's items, kept in Java as the JNI side keeps them in C++ (numbers as Double). */
@Implements(value = NativeArray.class, isInAndroidSdk = false)
public class ShadowNativeArray {
  final List<Object> values = new ArrayList<>();
  @RealObject NativeArray real;

  @Implementation
  protected static void __staticInitializer__() {}

  void changed() {
    ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalArray", null);
    ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalTypeArray", null);
  }

  @Override
  @Implementation
  public String toString() {
    return ShadowNativeMap.json(values);
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Double) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableNativeMap) return ReadableType.Map;
    return ReadableType.Array;
  }
}
