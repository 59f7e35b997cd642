package org.brarimex.bilingualreview;

/**
 * A business state exception
 */
public class OfflineTuException extends Exception {

	protected static final long serialVersionUID = 1L;

	public OfflineTuException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Type of constructor
	 * 
	 * @param message
	 */
	public OfflineTuException(String message) {
		super(message);
	}

	/**
	 * Type of constructor
	 * 
	 * @param cause
	 */
	public OfflineTuException(Throwable cause) {
		super(cause);
	}
}
