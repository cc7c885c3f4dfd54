/*
 * Two lookups share one invoke step: callPublicMethod uses getMethod, which sees only public
 * methods but includes inherited ones, while callRestrictedMethod walks the class chain with
 * getDeclaredMethod, which sees any access but searches one class at a time.
 */
package java.com.chronon.apm.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls no-argument methods by name. Any reflective failure, including an exception thrown by the
 * method itself, is rethrown as a RuntimeException.
 */
public class ReflectionUtils {

  private ReflectionUtils() {}

  /**
   * Calls a public method, declared or inherited.
   */
  public static Object callPublicMethod(Object obj, String methodName) {
    try {
      return invoke(obj.getClass().getMethod(methodName), obj);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Calls a method of any access, declared in the object's class or the nearest superclass that
   * has it, after making it accessible.
   */
  public static Object callRestrictedMethod(Object obj, String methodName) {
    // Stops at the first class declaring the name, so a subclass override wins over the superclass
    // method; interfaces are never searched.
    for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
      try {
        final Method method = cls.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return invoke(method, obj);
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    throw new RuntimeException(new NoSuchMethodException(obj.getClass().getName() + '.' + methodName + "()"));
  }

  private static Object invoke(Method method, Object obj) {
    try {
      return method.invoke(obj);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      // Unwraps to the method's own exception, so callers see that cause rather than
      // InvocationTargetException.
      throw new RuntimeException(e.getCause());
    }
  }
}
