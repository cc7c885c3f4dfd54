/*
 * Instruments Spring MVC handler adapters so that each handled request's transaction is named
 * after the controller class and handler method. The constructor targets any class implementing
 * HandlerAdapter, and methods named either invokeHandleMethod or invokeHandlerMethod that take a
 * request, a response and a HandlerMethod and return a ModelAndView. The nested factory runs on
 * each such call.
 */
package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.com.chronon.apm.utils.ReflectionUtils;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

public class HandlerAdapterIP extends InstrumentationPoint {

  public HandlerAdapterIP() {
    super(new InterfacePoint("org.springframework.web.servlet.HandlerAdapter"),
        new OrMethodPoint(
            new MethodPoint("invokeHandleMethod", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;Lorg/springframework/web/method/HandlerMethod;)Lorg/springframework/web/servlet/ModelAndView;"),
            new MethodPoint("invokeHandlerMethod", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;Lorg/springframework/web/method/HandlerMethod;)Lorg/springframework/web/servlet/ModelAndView;")
        ),
        new SpringHandlerAdapterFactory()
    );

  }

  /**
   * Names the transaction after the controller class and handler method.
   */
  static class SpringHandlerAdapterFactory extends MethodTracerFactory {
    @Nullable
    @Override
    public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
      // The descriptor puts the HandlerMethod third, so index 2 is read directly.
      Object handlerMethod = methodArgs[2];
      String methodName = getBridgedMethodName(handlerMethod);
      Class<?> controllerCls = ReflectionUtils.callPublicMethod(handlerMethod, "getBean").getClass();
      // A bean of class OrderController with a bridged method named list gives
      // "/OrderController/list", which is set at FRAMEWORK priority.
      String trname = '/' + controllerCls.getSimpleName() + '/' + methodName;
      transaction.setName(trname, TxnNamePriority.FRAMEWORK);

      // Tracing itself is left to the default factory; this factory only adds the naming.
      return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
    }

    private static String getBridgedMethodName(Object handlerMethod) {
      Method method = (Method) ReflectionUtils.callRestrictedMethod(handlerMethod, "getBridgedMethod");
      return method.getName();
    }
  }
}
