/*
 * Immutable name and version pair for one jar, serialized by writeJSONString through a two-entry
 * map and shown in logs by toString as "name version".
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;

/**
 * One jar of the monitored app, written as {"name": ..., "version": ...}; the version is "" when
 * unknown.
 */
public class JarInfo implements JSONStreamAware {

  private final String name;
  private final String version;

  JarInfo(String name, String version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public void writeJSONString(Writer out) throws IOException {
    // The map factory rejects null values; ClsLoaderJarInfoExtractor never passes null for either
    // field.
    JSONObject.writeJSONString(ImmutableMap.of("name", name, "version", version), out);
  }

  @Override
  public String toString() {
    return name + ' ' + version;
  }
}
