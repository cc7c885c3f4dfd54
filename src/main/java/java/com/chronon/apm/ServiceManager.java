/*
 * Holds one instance of each agent service, created in a fixed order by init and handed to the
 * rest of the agent through getters. init must run before any getter is used, since every getter
 * returns null until then. The jar-info collector is built before the class-loader extractor that
 * receives it, and transaction stats processing starts last. shutDown stops only that processing.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.instrument.InstrumentationService;
import java.com.chronon.apm.instrument.RetransformService;
import java.com.chronon.apm.jarinfo.ClsLoaderJarInfoExtractor;
import java.com.chronon.apm.jarinfo.JarInfoCollectorService;
import java.com.chronon.apm.txn.TxnService;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.lang.instrument.Instrumentation;

/**
 * Singleton that manages all services
 *
 */
public class ServiceManager {

  private ServiceManager() {}

  public void init(Instrumentation inst) {
    environmentService = new EnvironmentService();
    txnService = new TxnService();
    jarInfoCollectorService = new JarInfoCollectorService();
    classloaderJarExtractor = new ClsLoaderJarInfoExtractor(jarInfoCollectorService);
    classloaderJarExtractor.init(inst);
    instrumentationService = new InstrumentationService();
    instrumentationService.init(inst);
    retransformService = new RetransformService();
    retransformService.init(inst);
    
    TxnStatsProcessService.init();
  }

  
  public void shutDown() {
    TxnStatsProcessService.shutDown();
    Log.logger.info("Shutting down");
  }
  
  public RetransformService getRetransformService() {
    return retransformService;
  }
  
  public TxnService getTxnService() {
    return txnService;
  }

  public EnvironmentService getEnvironmentService() {
    return environmentService;
  }
    
  public InstrumentationService getInstrumentationService() {
    return instrumentationService;
  }
  
  public JarInfoCollectorService getJarInfoCollectorService() {
    return jarInfoCollectorService;
  }
  
  public ClsLoaderJarInfoExtractor getClassloaderJarExtractor() {
    return classloaderJarExtractor;
  }

  /**
   * Created eagerly when the class loads; the private constructor keeps this the only instance.
   */
  public static final ServiceManager INSTANCE = new ServiceManager();
  
  private InstrumentationService instrumentationService;
  private RetransformService retransformService;
  
  /**
   * volatile makes the references written by init visible to threads that later read them through
   * the getters.
   */
  private volatile JarInfoCollectorService jarInfoCollectorService;
  private volatile ClsLoaderJarInfoExtractor classloaderJarExtractor;
  private volatile EnvironmentService environmentService;
  private volatile TxnService txnService;
}
