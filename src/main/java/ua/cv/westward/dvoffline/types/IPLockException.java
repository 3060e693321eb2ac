/*
 * Signals an IP lock as an IOException, so handlers for I/O errors also catch it.
 */
package ua.cv.westward.dvoffline.types;

import java.io.IOException;

public class IPLockException extends IOException {

	private static final long serialVersionUID = -4844512526803330777L;

	public IPLockException(String message) {
		super(message);
	}
}
