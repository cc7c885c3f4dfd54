/*
 * A checked exception that names the missing configuration property, both in its message and in a
 * public field.
 */
package java.com.chronon.apm.config;

/**
 * Thrown when a required property of the configuration file is missing or blank.
 */
public class RequiredPropertyNotPresentException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets a handler read the missing key without parsing the message.
	 */
	public final String propertyName;

	public RequiredPropertyNotPresentException(String propertyName) {
		super("Required property not present: " + propertyName);
		this.propertyName = propertyName;
	}
}
