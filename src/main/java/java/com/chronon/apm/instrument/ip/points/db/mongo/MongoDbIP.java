/*
 * Traces the server-bound operations of the legacy driver's DB object. It pairs an InterfacePoint
 * for com.mongodb.DB with an OrMethodPoint of bare method names and the same MongoTracerFactory
 * that MongoDbCollectionIP uses. Because both points share that factory, a DB operation reached
 * from inside a traced DBCollection call, or the reverse, is not counted again.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.MongoTracerFactory;

/**
 * The legacy driver's DB: the operations that reach the server, every overload. Overloads calling
 * one another are counted once, as MongoTracerFactory gives no tracer under a Mongo tracer.
 */
public class MongoDbIP extends InstrumentationPoint {

  public MongoDbIP() {
    // Each null descriptor accepts every overload of its name.
    super(new InterfacePoint("com.mongodb.DB"),
        new OrMethodPoint(
            new MethodPoint("command", null),
            new MethodPoint("dropDatabase", null),
            new MethodPoint("getCollectionNames", null),
            new MethodPoint("collectionExists", null),
            new MethodPoint("createCollection", null),
            new MethodPoint("createView", null),
            new MethodPoint("doEval", null),
            new MethodPoint("eval", null),
            new MethodPoint("getStats", null),
            new MethodPoint("addUser", null),
            new MethodPoint("removeUser", null)
        ),
        new MongoTracerFactory()
    );
  }
}
