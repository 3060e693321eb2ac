/*
 * Sends a private-message API command for one message id under "Msg.Id", or for each id in
 * "Msg.Ids". If "Sync" is present, it then starts a sync of the named mailbox through Commands.
 * Each request URL is the command base address plus the command, followed by a pmid parameter when
 * the id is positive.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import ua.cv.westward.dvoffline.helper.ApiResponse;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.utils.Commands;

public class MessagesApiCommandTask extends AbstractServiceTask {
	private static final String PM_COMMAND_URL = "http://api.dimonvideo.ru/smart/msgapi.php?a=7&deit=";
	
	public MessagesApiCommandTask(Context context) {
		super(context);
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		String cmd = args.getString("Api.Cmd");
		
		if (args.containsKey("Msg.Id")) {
			int id = args.getInt("Msg.Id");
			sendAPICommand(cmd, id);
		} else if (args.containsKey("Msg.Ids")) {
			int[] ids = args.getIntArray("Msg.Ids");
			// Requests run one after another, and a failing id stops the remaining ids and skips
			// the sync.
			for (int id : ids) {
				sendAPICommand(cmd, id);
			}
		}

		// Only the key's presence matters; AsyncDeleteMessage adds it only when a sync was
		// requested.
		if (args.containsKey("Sync")) {
			String mailbox = args.getString("Mailbox");
			Commands.syncMailbox(getContext(), mailbox);
		}
	}
	
	private String sendAPICommand(String cmd, int msgId) throws IOException {
		StringBuilder url = new StringBuilder(PM_COMMAND_URL);
		url.append(cmd);
		// An id of 0 or less sends the command without pmid, while id 42, for example, appends
		// &pmid=42.
		if (msgId > 0) {
			url.append("&pmid=");
			url.append(msgId);
		}
		
		HttpHelper helper = HttpHelper.getInstance(getContext());
		String response = helper.getString(url.toString());
		
		return ApiResponse.parse(getContext(), response);
	}
}
