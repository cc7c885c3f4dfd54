/*
 * Immutable pair of licence key and application name that AuthService sends when it requests a
 * token.
 */
package java.com.chronon.apm.connection;

class AppID {
	public final String licenseKey;
	public final String appName;

	public AppID(String licenseKey, String appName) {
		this.licenseKey = licenseKey;
		this.appName = appName;
	}

}
