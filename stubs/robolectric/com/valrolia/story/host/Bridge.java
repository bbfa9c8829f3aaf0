// Stand-in for React Native's JavaScript side and its C++ bridge, which cannot run on the JVM. It makes the
// ReactApplicationContext from the host's own packages as the host does, calls @ReactMethods through React
// Native's own JavaModuleWrapper as the bridge does, and records what native code sends to JavaScript.
package com.valrolia.story.host;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.ModuleHolder;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.robolectric.util.ReflectionHelpers;

public final class Bridge {

  /** One call from native code to a JavaScript module: interface, method and arguments. */
  public static final class JsCall {
    public final String module;
    public final String method;
    public final Object[] args;

    JsCall(String module, String method, Object[] args) {
      this.module = module;
      this.method = method;
      this.args = args == null ? new Object[0] : args;
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder(module + "." + method + "(");
      for (int i = 0; i < args.length; i++) out.append(i > 0 ? ", " : "").append(args[i]);
      return out.append(")").toString();
    }
  }

  /** What a call from JavaScript got back through its callbacks: the resolve and reject ones of a promise. */
  public final class Result {
    final int first;

    Result(int first) {
      this.first = first;
    }

    public boolean resolved() {
      return callbacks.containsKey(first);
    }

    public boolean rejected() {
      return callbacks.containsKey(first + 1);
    }

    /** The first argument of the first callback (a promise's value). */
    public Object value() {
      ReadableArray args = callbacks.get(first);
      return args == null || args.size() == 0 ? null : args.toArrayList().get(0);
    }

    /** Runs the main looper and waits, up to ten seconds, until a callback has been called. */
    public Result await() {
      long end = System.currentTimeMillis() + 10000;
      while (!resolved() && !rejected() && System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
      return this;
    }

    public ReadableArray args() {
      return callbacks.get(first);
    }

    /** A rejected promise's error map (code, message, …). */
    public ReadableMap error() {
      ReadableArray args = callbacks.get(first + 1);
      return args == null ? null : args.getMap(0);
    }

    @Override
    public String toString() {
      return resolved() ? "resolved " + callbacks.get(first) : rejected() ? "rejected " + error() : "pending";
    }
  }

  public final Application application;
  public final ReactApplicationContext context;
  public final NativeModuleRegistry modules;
  /** View managers by name; a later package's manager replaces an earlier one's, as in the UI manager. */
  public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  public final Map<String, String> moduleClasses = new LinkedHashMap<>();
  public final List<JsCall> jsCalls = Collections.synchronizedList(new ArrayList<>());
  final Map<Integer, ReadableArray> callbacks = Collections.synchronizedMap(new LinkedHashMap<>());
  private int nextCallback = 0;

  private Bridge(Application application) throws Exception {
    this.application = application;
    ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
    ReactInstanceManager manager = host.getReactInstanceManager();
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    @SuppressWarnings("unchecked")
    List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(host);

    // the device makes the manifest's content providers as the app starts; Robolectric makes them on demand
    android.content.pm.PackageInfo info = application.getPackageManager()
        .getPackageInfo(application.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
    for (android.content.pm.ProviderInfo provider : info.providers == null ? new android.content.pm.ProviderInfo[0] : info.providers) {
      org.robolectric.Robolectric.setupContentProvider(
          Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
    }
    context = new ReactApplicationContext(application);
    NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, manager);
    for (ReactPackage reactPackage : packages) builder.processPackage(reactPackage);
    modules = builder.build();
    java.lang.reflect.Field holders = NativeModuleRegistry.class.getDeclaredField("mModules");
    holders.setAccessible(true);
    for (Object holder : ((Map<?, ?>) holders.get(modules)).values()) {
      // a module a package made itself is named by its simple name alone; its class gives the full one
      String className = ((ModuleHolder) holder).getClassName();
      if (!className.contains(".")) className = ((ModuleHolder) holder).getModule().getClass().getName();
      moduleClasses.put(((ModuleHolder) holder).getName(), className);
    }
    context.initializeWithInstance(catalystInstance());
    for (ReactPackage reactPackage : packages) {
      for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
        viewManagers.put(viewManager.getName(), viewManager);
      }
    }
  }

  /** Starts the JavaScript side for the app that Robolectric made from the manifest. */
  public static Bridge start(Application application) {
    try {
      return new Bridge(application);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A JavaScript object from key, value pairs. */
  public static com.facebook.react.bridge.WritableNativeMap map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return (com.facebook.react.bridge.WritableNativeMap) Arguments.makeNativeMap(map);
  }

  /** A JavaScript array. */
  public static WritableNativeArray array(Object... items) {
    return Arguments.makeNativeArray(java.util.Arrays.asList(items));
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    return (T) modules.getModule(name);
  }

  /** The module's constants as JavaScript receives them. */
  public Map<String, Object> constants(String module) {
    JavaModuleWrapper wrapper = new JavaModuleWrapper(jsInstance, new ModuleHolder(module(module)));
    return ((com.facebook.react.bridge.ReadableNativeMap) wrapper.getConstants()).toHashMap();
  }

  /**
   * Calls a @ReactMethod as JavaScript does. Arguments are JavaScript values (null, Boolean, Number,
   * String, ReadableMap, ReadableArray); a promise or callback parameter gets callback ids, which the
   * Result reads.
   */
  public Result call(String module, String method, Object... args) {
    JavaModuleWrapper wrapper = new JavaModuleWrapper(jsInstance, new ModuleHolder(module(module)));
    List<JavaModuleWrapper.MethodDescriptor> descriptors = wrapper.getMethodDescriptors();
    for (int id = 0; id < descriptors.size(); id++) {
      JavaModuleWrapper.MethodDescriptor descriptor = descriptors.get(id);
      if (!method.equals(field(descriptor, "name"))) continue;
      Method javaMethod = null;
      for (Class<?> c = module(module).getClass(); javaMethod == null; c = c.getSuperclass()) {
        for (Method m : c.getDeclaredMethods()) {
          if (m.getName().equals(method) && m.isAnnotationPresent(com.facebook.react.bridge.ReactMethod.class)) javaMethod = m;
        }
      }
      Result result;
      synchronized (this) {
        result = new Result(nextCallback);
        nextCallback += 2;
      }
      WritableNativeArray params = (WritableNativeArray) Arguments.fromJavaArgs(args);
      int callbackId = result.first;
      Class<?>[] types = javaMethod.getParameterTypes();
      for (int i = args.length; i < types.length; i++) {
        params.pushInt(callbackId++);
        if (types[i] == com.facebook.react.bridge.Promise.class) params.pushInt(callbackId++);
      }
      wrapper.invoke(id, params);
      return result;
    }
    throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
  }

  /** The payloads sent to JavaScript under an event name (device, app and view events). */
  public List<Object> events(String name) {
    List<Object> found = new ArrayList<>();
    synchronized (jsCalls) {
      for (JsCall call : jsCalls) {
        if (call.args.length >= 2 && name.equals(call.args[0])) found.add(call.args[1]);
        else if (call.args.length == 3 && name.equals(call.args[1])) found.add(call.args[2]);
      }
    }
    return found;
  }

  private static String field(Object target, String name) {
    return (String) fieldValue(target, name);
  }

  private static Object fieldValue(Object target, String name) {
    try {
      java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private CatalystInstance jsInstance;

  private CatalystInstance catalystInstance() {
    MessageQueueThread ui = queue(true);
    MessageQueueThread inline = queue(false);
    ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (name, args) ->
        name.equals("getUIQueueThread") ? ui : name.startsWith("get") ? inline : null);
    jsInstance = proxy(CatalystInstance.class, (name, args) -> {
      switch (name) {
        case "getReactQueueConfiguration": return queues;
        case "getNativeModule":
          if (args[0] == UIManagerModule.class) return uiManager();
          return args[0] instanceof String ? modules.getModule((String) args[0])
              : modules.hasModule((Class) args[0]) ? modules.getModule((Class) args[0]) : null;
        case "hasNativeModule": return modules.hasModule((Class) args[0]);
        case "getNativeModules": return modules.getAllModules();
        case "getJSModule": return jsModule((Class<?>) args[0]);
        case "invokeCallback":
          callbacks.put((Integer) args[0], (ReadableNativeArray) args[1]);
          return null;
        default: return null;
      }
    });
    return jsInstance;
  }

  private UIManagerModule uiManager;
  private int nextTag = 1;

  /** The UI manager that the host's core package makes, over the view managers of the app's packages. */
  private synchronized UIManagerModule uiManager() {
    if (uiManager == null) {
      uiManager = new UIManagerModule(context, new ArrayList<>(viewManagers.values()), -1);
      // no frames to draw here: views are laid out by the run itself
      context.removeLifecycleEventListener(uiManager);
      context.removeLifecycleEventListener((com.facebook.react.bridge.LifecycleEventListener) uiManager.getEventDispatcher());
    }
    return uiManager;
  }

  /** Gives a view a React tag in the UI manager, as it does for the views JavaScript has it create. */
  public synchronized int tag(View view) {
    Object queue = ReflectionHelpers.getField(uiManager().getUIImplementation(), "mOperationsQueue");
    NativeViewHierarchyManager views = ReflectionHelpers.getField(queue, "mNativeViewHierarchyManager");
    nextTag += 2;
    views.addRootView(nextTag, view);
    return nextTag;
  }

  private Object jsModule(Class<?> type) {
    return proxy(type, (name, args) -> {
      jsCalls.add(new JsCall(type.getSimpleName(), name, args));
      return null;
    });
  }

  /** The UI queue runs on the main looper; the native-modules and JavaScript queues run inline. */
  private static MessageQueueThread queue(boolean ui) {
    Handler main = new Handler(Looper.getMainLooper());
    return proxy(MessageQueueThread.class, (name, args) -> {
      switch (name) {
        case "runOnQueue":
          if (ui) main.post((Runnable) args[0]); else ((Runnable) args[0]).run();
          return true;
        case "callOnQueue":
          FutureTask<?> task = new FutureTask<>((java.util.concurrent.Callable<?>) args[0]);
          if (ui) main.post(task); else task.run();
          return task;
        case "isOnThread": return !ui || Looper.myLooper() == Looper.getMainLooper();
        default: return null;
      }
    });
  }

  interface Handling {
    Object handle(String name, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Handling handling) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "hashCode": return System.identityHashCode(self);
          case "equals": return self == args[0];
          default: return type.getSimpleName() + " stand-in";
        }
      }
      Object value = handling.handle(method.getName(), args);
      Class<?> r = method.getReturnType();
      if (value == null && r.isPrimitive()) {
        return r == boolean.class ? false : r == void.class ? null : r == long.class ? 0L
            : r == float.class ? 0f : r == double.class ? 0d : r == char.class ? (char) 0 : r == byte.class ? (byte) 0
            : r == short.class ? (short) 0 : 0;
      }
      return value;
    });
  }
}
