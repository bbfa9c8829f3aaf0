// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The map's entries, kept in Java as the JNI side keeps them in C++ (numbers as Double). */
@Implements(value = NativeMap.class, isInAndroidSdk = false)
public class ShadowNativeMap {
  final Map<String, Object> values = new LinkedHashMap<>();
  @RealObject NativeMap real;

  @Implementation
  protected static void __staticInitializer__() {}

  /** Drops the Java side's caches after a write, so the next read imports the map again. */
  void changed() {
    for (String field : new String[] {"mKeys", "mLocalMap", "mLocalTypeMap"}) {
      ReflectionHelpers.setField(ReadableNativeMap.class, real, field, null);
    }
  }

  @Override
  @Implementation
  public String toString() {
    return json(values);
  }

  static String json(Object value) {
    if (value instanceof ReadableNativeMap) return json(((ShadowNativeMap) Shadow.extract(value)).values);
    if (value instanceof ReadableNativeArray) return json(((ShadowNativeArray) Shadow.extract(value)).values);
    StringBuilder out = new StringBuilder();
    if (value instanceof Map) {
      out.append('{');
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        if (out.length() > 1) out.append(',');
        out.append(JSONObject.quote("" + e.getKey())).append(':').append(json(e.getValue()));
      }
      return out.append('}').toString();
    }
    if (value instanceof List) {
      out.append('[');
      for (Object item : (List<?>) value) {
        if (out.length() > 1) out.append(',');
        out.append(json(item));
      }
      return out.append(']').toString();
    }
    if (value instanceof String) return JSONObject.quote((String) value);
    if (value instanceof Double && (Double) value == Math.rint((Double) value) && Math.abs((Double) value) < 1e15) {
      return "" + ((Double) value).longValue();
    }
    return "" + value;
  }
}
