// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No native libraries to load: their work is done by the other shadows here. */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {

  @Implementation
  public static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  public static void init(Context context, int flags) {}

  @Implementation
  public static boolean loadLibrary(String shortName) {
    return true;
  }
}
