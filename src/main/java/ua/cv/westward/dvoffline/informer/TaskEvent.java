/*
 * ActionInformer turns the name back into a constant with valueOf, so both sides must use the
 * exact constant name.
 */
package ua.cv.westward.dvoffline.informer;

/**
 * Events of the background tasks. They travel as the "Event" extra (the constant name) of the
 * local "TaskEvent" broadcast.
 */
public enum TaskEvent {
	START,
	STOP,
	ERROR,
	AUTH,
	UPDATE_ARTICLES,
	UPDATE_NEWS,
	UPDATE_MAIL,
	UPDATE_FORUMS,
	UPDATE_DOWNLOADS
}
