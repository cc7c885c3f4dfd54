/*
 * Times AWS SDK 1.x S3 operations at AmazonS3Client's invoke overloads, whose first argument is
 * the SDK Request, and reports the host of that request's endpoint.
 */
package java.com.chronon.apm.instrument.ip.points.external.amazon;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.net.URI;

import javax.annotation.CheckForNull;

/**
 * The AWS SDK 1.x S3 client: every operation of AmazonS3Client passes through one of its private
 * invoke(Request, ...) methods.
 */
public class S3IP extends InstrumentationPoint {

  public S3IP() {
    // Three exact descriptors are listed: an Unmarshaller or an HttpResponseHandler second, and
    // one with a trailing boolean. An invoke of any other shape is not matched.
    super(new InterfacePoint("com.amazonaws.services.s3.AmazonS3Client"),
        new OrMethodPoint(
            new MethodPoint("invoke", "(Lcom/amazonaws/Request;Lcom/amazonaws/transform/Unmarshaller;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;"),
            new MethodPoint("invoke", "(Lcom/amazonaws/Request;Lcom/amazonaws/http/HttpResponseHandler;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;"),
            new MethodPoint("invoke", "(Lcom/amazonaws/Request;Lcom/amazonaws/http/HttpResponseHandler;Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/Object;")
        ),
        new S3TracerFactory()
    );
  }

  static class S3TracerFactory extends RestTracerFactory {
    /**
     * The endpoint of the request, reached by reflection as the SDK's classes belong to the app's
     * loader.
     */
    @CheckForNull
    @Override
    protected String getHost(Object thisObj, Object[] methodArgs) {
      // All three descriptors put the Request first.
      Object request = methodArgs[0];
      if (request == null) {
        return null;
      }
      try {
        // getEndpoint is resolved on the request's runtime class; a request with no endpoint
        // yields null.
        URI endpoint = (URI) ReflectionUtils.invoke(request, request.getClass(), "getEndpoint");
        return endpoint != null ? endpoint.getHost() : null;
      } catch (Exception e) {
        // A failed reflective call or cast gives a null host rather than an exception.
        return null;
      }
    }

    @Override
    protected String getLibrary() {
      return "S3";
    }
  }
}
