/*
 * Chooses the data server that NetworkConnector talks to. An already set server is kept; otherwise
 * the first of two hosts whose ping endpoint answers exactly "pinged" is stored. It returns false
 * when neither host answers, so AuthService waits and retries.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.Log;

public class DataServerSelectionService {
    private static final String DC1 = "datacollector.apm-vendor.example";
    private static final String DC2 = "datacollector2.apm-vendor.example";

    static boolean setDataServerIfNeeded(boolean ssl) {
        if (NetworkConnector.hasDataServer())
            return true;

        String dataServer = chooseDataServer(ssl);
        if (dataServer != null) {
            Log.logger.info("Using Data Server: " + dataServer);
            NetworkConnector.setDataServer(dataServer);
            return true;
        }

        Log.logger.warn("Couldn't connect to any valid data server");
        return false;
    }

    private static String chooseDataServer(boolean ssl) {
        String baseUri = checkDataServer(DC1, ssl);
        if (baseUri != null)
            return baseUri;

        return checkDataServer(DC2, ssl);
    }

    private static String checkDataServer(String dataServer, boolean ssl) {
        String baseUri = "http" + (ssl ? "s" : "") + "://" + dataServer;
        try {
            final String s = RawNetworkReaderWriter.httpGet(baseUri + NetworkConnector.API_PATH + "/ping");
            if (!"pinged".equals(s))
                return null;

            return baseUri;
        } catch (Exception e) {
            return null;
        }
    }
}
