/*
 * Traces the public operations of the legacy driver's DBCollection. A single InterfacePoint picks
 * the class, an OrMethodPoint accepts any method whose name is on its list, and MongoTracerFactory
 * builds the tracer for each call. A null descriptor lets one entry match every overload of that
 * name, so a method left off the list is not traced at all. Nested calls between listed methods
 * end up under one tracer because the factory declines to trace beneath an existing Mongo tracer.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.MongoTracerFactory;

/**
 * The legacy driver's DBCollection: its public operations, every overload. Overloads calling one
 * another (findOne calling find, save calling insert or update...) are counted once.
 */
public class MongoDbCollectionIP extends InstrumentationPoint {

  public MongoDbCollectionIP() {
    // The match is on the method name alone: find() and find(query, fields) both fall under the
    // find entry, whatever their arity or argument types.
    super(new InterfacePoint("com.mongodb.DBCollection"),
        new OrMethodPoint(
            new MethodPoint("insert", null),
            new MethodPoint("save", null),
            new MethodPoint("update", null),
            new MethodPoint("updateMulti", null),
            new MethodPoint("remove", null),
            new MethodPoint("find", null),
            new MethodPoint("findOne", null),
            new MethodPoint("findAndModify", null),
            new MethodPoint("findAndRemove", null),
            new MethodPoint("count", null),
            new MethodPoint("getCount", null),
            new MethodPoint("distinct", null),
            new MethodPoint("aggregate", null),
            new MethodPoint("explainAggregate", null),
            new MethodPoint("group", null),
            new MethodPoint("mapReduce", null),
            new MethodPoint("parallelScan", null),
            new MethodPoint("createIndex", null),
            new MethodPoint("dropIndex", null),
            new MethodPoint("dropIndexes", null),
            new MethodPoint("getIndexInfo", null),
            new MethodPoint("drop", null),
            new MethodPoint("rename", null),
            new MethodPoint("getStats", null),
            new MethodPoint("isCapped", null)
        ),
        new MongoTracerFactory()
    );
  }
}
