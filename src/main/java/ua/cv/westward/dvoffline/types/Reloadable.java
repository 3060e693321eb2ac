package ua.cv.westward.dvoffline.types;

/**
 * Implemented by components whose data can be reloaded.
 */
public interface Reloadable {

	/**
	 * Reloads the implementer's data.
	 */
	public void reload();
}
