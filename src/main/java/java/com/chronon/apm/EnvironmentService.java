package java.com.chronon.apm;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;

public class EnvironmentService extends DataCollector {  
  
  public EnvironmentInfo getEnvironmentInfo() {
    return environmentInfo;
  }

  public boolean isServerInfoSet() {
    return serverInfoSet;
  }

  /**
   * Any non-null value marks the info as set, even one not of the form "name/version". Only
   * exactly two parts, e.g. "Jetty/9.4", update the info and schedule a send.
   */
  public void setServerInfo(String serverInfo) {
    if (serverInfo != null) {
      serverInfoSet = true;
      final String[] info = serverInfo.split("/");
      if (info.length == 2){
        final String appServer = info[0];
        final String appServerVersion = info[1];
        environmentInfo.setAppServerInfo(appServer,appServerVersion);
        needToSendData = true;
      }
    }
  }
  
  @Override
  protected void pollCycle() {
    // NA
  }
  
  @Override
  public boolean afterPollCycle(DataSenderService dataSenderService) {
    boolean success = true;
    // The flag is cleared before the send, so an update during it is sent next cycle, and set again
    // after a failed send, so that send is retried. Returns true when nothing is pending.
    if (needToSendData) {
      needToSendData = false;
      success = dataSenderService.sendAppServerData(environmentInfo.getAppServerName(),environmentInfo.getAppServerVersion());
      if(!success)
        needToSendData = true;
    }
    return success;
  }

  private final EnvironmentInfo environmentInfo = new EnvironmentInfo();
  private volatile boolean serverInfoSet;
  private volatile boolean needToSendData;
}
