/*
 * Signals an authorisation failure as an IOException, so handlers for I/O errors also catch it.
 */
package ua.cv.westward.dvoffline.types;

import java.io.IOException;

public class AuthorisationException extends IOException {

	private static final long serialVersionUID = -568839812903744723L;

	public AuthorisationException(String message) {
		super(message);
	}

}
