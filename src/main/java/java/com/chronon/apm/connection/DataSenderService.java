/*
 * Sends collected metrics to the data server once a minute, aligned to whole minutes, and sends
 * module and app-server reports on request. The constructor copies the SSL and audit flags into
 * NetworkConnector's static fields and builds the AuthService; initDataSender starts
 * authentication and schedules drip. Each drip is skipped when no token is held. Otherwise it
 * sends the poller's collection, records any ids returned in IdMappingService and calls the
 * poller's afterDrip. Any send that reports an expired token resets authentication and counts as a
 * failure.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.jarinfo.JarInfo;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.parser.JSONParser;
import java.com.chronon.apm.libs.org.json.simple.parser.ParseException;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.poll.Poller;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

public class DataSenderService {
    private final Poller poller;

    private final ScheduledExecutorService dataSenderServiceExecutor;

    @CheckForNull
    private final AuthService authService;

    private final JSONParser jsonParser = new JSONParser();

    /**
     * Lives as long as the service, so ids learned from one drip's response are available to later
     * collections.
     */
    private final IdMappingService idMappingService = new IdMappingService();

    public DataSenderService(Poller poller, AgentConfig agentConfig) {
        this.poller = poller;

        NetworkConnector.auditMode = agentConfig.isAuditMode();
        NetworkConnector.useSSL = agentConfig.isUseSSL();

        dataSenderServiceExecutor = Executors
                .newSingleThreadScheduledExecutor(new APMThreadFactory("Data Sender Service"));

        authService = new AuthService(new AppID(agentConfig.getLicenseKey(), agentConfig.getAppName()));
    }

    public void initDataSender() {
        authService.initAuth();

        Date currentTime = new Date();
        Date initialSendTime = roundToNextWholeMinute(currentTime);
        // For example, at 42.3 seconds past a minute the next whole minute is 17,700 ms away, so
        // the first drip runs then.
        long intervalInMillis = initialSendTime.getTime() - currentTime.getTime();
        // At an exact whole minute the rounding still adds a minute, giving 60,000 ms, so the
        // delay never goes negative.
        assert intervalInMillis > -1;

        Log.logger.trace("Starting Data Sender Service");

        // The single-thread executor runs drips one at a time, every minute from the aligned
        // start.
        dataSenderServiceExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                drip();
            }
        }, intervalInMillis, TimeUnit.MINUTES.toMillis(1), TimeUnit.MILLISECONDS);
    }

    private void drip() {
        String token = authService.getAuthToken();
        // With no token yet, the poller is not asked for data this minute; initAuth starts a fetch
        // only if none is running.
        if (token == null) {
            authService.initAuth();
            return;
        }

        MetricCollection metricCollection = poller.collectDripData();
        // Gives the collection the ids learned from earlier responses before it is sent.
        metricCollection.createIdMap(idMappingService);

        final NetworkConnector.Response response = doSendDataEx(token, metricCollection, NetworkConnector.URL_DATA);
        // A null response means an error or an expired token, so neither ids nor afterDrip are
        // processed.
        if (response != null) {
            parseReturnedIds(response);
            // only call afterDrip if data is really sent, although in case of
            // audit-mode data might not be really sent. This is fine.
            poller.afterDrip(this);
        }
    }

    private void parseReturnedIds(NetworkConnector.Response response) {
        try {
            // A response that fails to parse is logged, no ids are added, and afterDrip is still
            // called.
            idMappingService.addAll(IdInfo.parse(jsonParser, response.msg));
        } catch (ParseException e) {
            Log.exception(e);
        }
    }

    public boolean sendModules(List<JarInfo> jarInfos) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.addAll(jarInfos);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("jars", jsonArray);

        String authToken = authService.getAuthToken();
        // Without a token nothing is sent and false is returned.
        if (authToken != null) 
            return doSendData(authToken, jsonObject, NetworkConnector.URL_MODULES);
        
        return false;
    }

    public boolean sendAppServerData(String name, String version) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appServerName", name);
        jsonObject.put("appServerVersion", version);

        String authToken = authService.getAuthToken();
        if (authToken != null) 
            return doSendData(authToken, jsonObject, NetworkConnector.URL_ENVUPDATE);

        return false;
    }

    private boolean doSendData(String token, JSONStreamAware dataToSend, String url) {
        // Null data counts as success with nothing sent.
        if (dataToSend != null) {
            final NetworkConnector.Response response = doSendDataEx(token, dataToSend, url);
            return response != null;
        }

        return true;
    }

    private NetworkConnector.Response doSendDataEx(String token, JSONStreamAware dataToSend, String url) {
        final NetworkConnector.Response response = NetworkConnector.sendDataWithUrl(token, dataToSend, url);
        NetworkConnector.DataSendResult result = response.result;

        // After the reset, getAuthToken returns null until the new fetch succeeds, so later drips
        // are skipped until then.
        if (result == NetworkConnector.DataSendResult.AUTH_TOKEN_EXPIRED) {
            authService.resetAuthToken();
            return null;
        } else if (result == NetworkConnector.DataSendResult.ERROR) {
            return null;
        }

        return response;
    }

    /**
     * Adds a minute and zeroes the seconds and milliseconds: 42.3 seconds past a minute becomes
     * the start of the next minute.
     */
    private static Date roundToNextWholeMinute(Date d) {
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        c.add(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public AuthService getAuthService() {
        return authService;
    }
}
