// Stand-in for React Native's native runtime (JNI), which cannot run on the JVM: a Robolectric shadow.
package com.valrolia.story.host;

import com.facebook.react.ReactInstanceManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host would start the JavaScript engine here; Bridge stands in for it and the JavaScript side
 * instead.
 */
@Implements(value = ReactInstanceManager.class, isInAndroidSdk = false)
public class ShadowReactInstanceManager {

  @Implementation
  protected void runCreateReactContextOnNewThread(
      @ClassName("com.facebook.react.ReactInstanceManager$ReactContextInitParams") Object initParams) {}
}
