/*
 * Requests each URL in the list given as the first argument, in order, and joins the parsed API
 * responses into one string separated by a blank line, e.g. two commands give the first reply, two
 * newlines, then the second. A failed request ends the loop, and execute then returns null.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;

import java.util.List;

import ua.cv.westward.dvoffline.helper.ApiResponse;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;

public class ArticleSubscribesTask extends AbstractServiceTask {
	public ArticleSubscribesTask(Context context) {
		super(context);
	}
	
	@Override
	protected Object performTask(Object... args) throws Exception {
		@SuppressWarnings("unchecked")
		final List<String> commands = (List<String>) args[0];
		
		sendMessage(TaskEvent.START);
		
		HttpHelper helper = HttpHelper.getInstance(getContext());
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < commands.size(); ++i) {
			if (i > 0) sb.append("\n\n");
			String url = commands.get(i);
			String response = helper.getString(url);
			sb.append(ApiResponse.parse(getContext(), response));
		}
		
		sendMessage(TaskEvent.STOP);
		
		return sb.toString();
	}
}
