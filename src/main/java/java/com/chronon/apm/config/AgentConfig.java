/*
 * Holds the agent settings read from the configuration file: licence key, app name, log level, SSL
 * and audit flags. The setters are package-private, so only code in this package, such as
 * ConfigFileReader, fills the values; other packages use the getters.
 */
package java.com.chronon.apm.config;

public class AgentConfig {

    //Agent Config Options

    private String licenseKey;

    private String appName;

    private String logLevel;

    private boolean useSSL;

    private boolean auditMode;

    //getters & setters

	public boolean isUseSSL() {
		return useSSL;
	}

	void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getLogLevel() {
		return logLevel;
	}

	void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public String getAppName() {
		return appName;
	}

	public boolean isAuditMode() {
		return auditMode;
	}

	void setAuditMode(boolean auditMode) {
		this.auditMode = auditMode;
	}
}
