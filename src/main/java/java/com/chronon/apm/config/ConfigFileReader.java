/*
 * Loads a properties file into an AgentConfig. It returns null when the file is missing, cannot be
 * read or lacks a required value. appName and licenseKey are required; logLevel defaults to
 * "info", useSSL to true and auditMode to false. The properties field is set at the start of
 * readConfigFile, and the helpers read it, so they are only meaningful after that assignment.
 */
package java.com.chronon.apm.config;

import java.com.chronon.apm.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class ConfigFileReader {

	private Properties properties;

	@CheckForNull
	public AgentConfig readConfigFile(File file) {
		if (!file.exists()) {
			Log.logger.error("Configuration file doesnt exist at location: " + file.getAbsolutePath());
			return null;
		}
		properties = new Properties();

		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);

			AgentConfig agentConfig = new AgentConfig();

			agentConfig.setAppName(getProperty("appName", true));
			agentConfig.setLicenseKey(getProperty("licenseKey", true));

			agentConfig.setLogLevel(getProperty("logLevel", false, "info"));
			agentConfig.setUseSSL(booleanProperty("useSSL", true));
			agentConfig.setAuditMode(booleanProperty("auditMode", false));

			return agentConfig;

		} catch (IOException e) {
		    Log.exception(e);
		} catch (RequiredPropertyNotPresentException e) {
			Log.logger.error("No value present for property '" + e.propertyName + "' in configuration file.");
		}
		// Reached after either caught exception, so a read failure and a missing required value
		// both yield null.
		return null;
	}

	private Boolean booleanProperty(String propName, Boolean defaultVal) {
		// Boolean.valueOf is true only for "true" in any letter case, so any other text, such as
		// "yes", gives false even when the default is true.
		return Boolean.valueOf(properties.getProperty(propName, defaultVal.toString()).trim());
	}

	private String getProperty(String propertyName, boolean required) throws RequiredPropertyNotPresentException {
		return getProperty(propertyName, required, "");
	}

	@Nonnull
	private String getProperty(String propertyName, boolean required, String defaultValue)
			throws RequiredPropertyNotPresentException {
		// Values are trimmed, so a required property that holds only spaces counts as empty and
		// throws.
		String value = properties.getProperty(propertyName, defaultValue).trim();
		if (required && value.isEmpty())
			throw new RequiredPropertyNotPresentException(propertyName);
		return value;
	}
}
