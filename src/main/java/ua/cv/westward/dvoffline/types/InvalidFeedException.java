/*
 * Signals a malformed feed as an IOException; Article's Bundle constructor throws it for bad
 * numbers.
 */
package ua.cv.westward.dvoffline.types;

import java.io.IOException;

public class InvalidFeedException extends IOException {

	private static final long serialVersionUID = -8158051442496729353L;

	public InvalidFeedException(String message) {
		super(message);
	}

}
