/*
 * Pairs a mail message with an insert, modify or delete command so the change can be queued.
 */
package ua.cv.westward.dvoffline.messages;

public class QueuedMessage {
	private Command mCommand;
	private MailMessage mMessage;

	public enum Command {
		INSERT, MODIFY, DELETE
	}

	public QueuedMessage(Command cmd, MailMessage msg) {
		mCommand = cmd;
		mMessage = msg;
	}
	
	public Command getCommand() {
		return mCommand;
	}
	
	public MailMessage getMessage() {
		return mMessage;
	}
}
