/*
 * Gives each instrumentation point an integer id and keeps a factory array indexed by that id.
 * create fills both from one collection. getId answers for the instrumenter, and factoryTable is
 * read directly by the code the instrumenter emits.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each point of the collection an id, its index in the collection, and files the point's
 * tracer factory under that id. The instrumented code passes the id to InstrumentationCode, which
 * looks the factory up in factoryTable.
 */
public class TracerFactoryTable {
  public static final TracerFactoryTable INSTANCE = new TracerFactoryTable();

  /**
   * Tracer factories indexed by point id.
   */
  public static volatile MethodTracerFactory[] factoryTable = new MethodTracerFactory[0];

  /**
   * Point to id, by identity. Replaced as a whole by create, so readers need no lock.
   */
  private volatile Map<InstrumentationPoint, Integer> pointIds = new IdentityHashMap<>();

  private TracerFactoryTable() {}

  public synchronized void create(IPCollection ipCollection) {
    List<InstrumentationPoint> points = ipCollection.points;
    // The id of each point is its index in the list, so id 0 is the first point.
    MethodTracerFactory[] factories = new MethodTracerFactory[points.size()];
    Map<InstrumentationPoint, Integer> ids = new IdentityHashMap<>();

    for (int id = 0; id < factories.length; id++) {
      InstrumentationPoint point = points.get(id);
      factories[id] = point.tracerFactory;
      // Keys are compared by identity, so an equal but different point object has no id.
      ids.put(point, id);
    }

    // Both maps are built before either field is set; the fields are replaced one after the other,
    // pointIds first.
    pointIds = ids;
    factoryTable = factories;
  }

  /**
   * The id of a point of the collection given to create.
   */
  public int getId(InstrumentationPoint point) {
    Integer id = pointIds.get(point);
    if (id == null) {
      // Thrown for any point that was not in the collection given to the last create.
      throw new IllegalArgumentException("No id for point " + point.getClass().getName());
    }
    return id;
  }
}
