/*
 * Calls a no-argument method picked by name on an object, looked up through a given Class, and
 * lets any lookup or call exception reach the caller.
 */
package java.com.chronon.apm.instrument.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

  /**
   * Calls the public no-argument method of cls on target. A public method declared by a class that
   * is not public (a container's facade, for example) is made accessible first, since the call
   * would otherwise fail with IllegalAccessException.
   */
  public static Object invoke(Object target, Class<?> cls, String method) throws Exception {
    // getMethod finds only public methods, declared or inherited; a missing name throws
    // NoSuchMethodException.
    Method m = cls.getMethod(method);
    if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
      m.setAccessible(true);
    }
    return m.invoke(target);
  }
}
