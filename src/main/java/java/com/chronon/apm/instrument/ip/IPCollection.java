/*
 * Builds one unmodifiable list of instrumentation points. InstrumentationService creates an
 * instance at startup and passes it to both TracerFactoryTable and IPTransformer, so the table's
 * ids and the transformer's matching draw on the same objects. Each construction creates new
 * instances of most points, while three entries are shared INSTANCE singletons, which are the same
 * objects in every collection.
 */
package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.ip.points.appservers.tomcat.TomcatDispatcherPointcut;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoDbCollectionIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoDbIP;
import java.com.chronon.apm.instrument.ip.points.db.sql.NewPreparedStatementIP;
import java.com.chronon.apm.instrument.ip.points.db.sql.PreparedStatementIP;
import java.com.chronon.apm.instrument.ip.points.db.sql.SQLStatementIP;
import java.com.chronon.apm.instrument.ip.points.external.HttpCommons4IP;
import java.com.chronon.apm.instrument.ip.points.external.HttpURLConnectionIP;
import java.com.chronon.apm.instrument.ip.points.external.RestyIP;
import java.com.chronon.apm.instrument.ip.points.external.SpringRestTemplateIP;
import java.com.chronon.apm.instrument.ip.points.external.amazon.JetS3tIP;
import java.com.chronon.apm.instrument.ip.points.external.amazon.S3IP;
import java.com.chronon.apm.instrument.ip.points.jaxrs.JaxRSIP;
import java.com.chronon.apm.instrument.ip.points.netty.NettyIP;
import java.com.chronon.apm.instrument.ip.points.restx.RestXIP;
import java.com.chronon.apm.instrument.ip.points.servlet.HttpServletIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAnnotationIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletFilterDoFilterIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletFilterIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletInitIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletServicePoint;
import java.com.chronon.apm.instrument.ip.points.spring.HandlerAdapterIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.util.List;

public class IPCollection {
    /**
     * Public and final but backed by ImmutableList, so callers can read it, while any add or
     * remove throws UnsupportedOperationException.
     */
    public final List<InstrumentationPoint> points;

    public IPCollection() {
        // ImmutableList.of rejects null elements, so every entry must construct successfully here;
        // a new point is added by appending its instance to this call.
        points = ImmutableList.<InstrumentationPoint>of(
                new ServletInitIP(),
                new ServletFilterIP(),
                new ServletFilterDoFilterIP(),
                new NettyIP(),
                new ServletServicePoint(),
                new HttpServletIP(),
                new TomcatDispatcherPointcut(),
                new HandlerAdapterIP(),
                JaxRSIP.INSTANCE,
                ServletAnnotationIP.INSTANCE,
                new HttpURLConnectionIP(),
                new HttpCommons4IP(),
                RestXIP.INSTANCE,
                new SpringRestTemplateIP(),
                new RestyIP(),
                new JetS3tIP(),
                new S3IP(),
                new MongoDbIP(),
                new MongoDbCollectionIP(),
                new SQLStatementIP(),
                new NewPreparedStatementIP(),
                new PreparedStatementIP()
        );
    }
}
