/*
 * Checked exception, with an optional message, that StringMap.load throws for an unsupported
 * encoding.
 */
package unnamed;

public final class ResourceException extends Exception {
	public ResourceException() {
	}

	public ResourceException(String message) {
		super(message);
	}
}
