/*
 * Checked exception for an invalid argument, carrying only a message.
 */
package ua.cv.westward.dvoffline.types;

public class InvalidArgumentException extends Exception {

	private static final long serialVersionUID = -2062280908016499828L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}
