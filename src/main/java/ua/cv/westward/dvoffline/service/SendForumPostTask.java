/*
 * Posts a forum message. After START, it posts the pre-encoded text stored under "Msg.Enc" in the
 * argument bundle, parses the server reply with ApiResponse.parse, and stores the result for
 * getResponse before sending STOP.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.helper.ApiResponse;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;

public class SendForumPostTask extends AbstractServiceTask {

    private static final String FORUM_POST_URL = "http://api.dimonvideo.ru/smart/forumsapi.php?op=40";

    private String mResponse;

    public SendForumPostTask(Context context) {
        super(context);
    }

    @Override
    protected void performTask(Bundle args) throws Exception {
        sendMessage(TaskEvent.START);

        // Post forum message
        HttpHelper httpHelper = HttpHelper.getInstance(getContext());
        String response = httpHelper.postString(FORUM_POST_URL, args.getString("Msg.Enc"));
        mResponse = ApiResponse.parse(getContext(), response);

        sendMessage(TaskEvent.STOP);
    }

    /**
     * Null until performTask has passed the parse step.
     */
    public String getResponse() {
        return mResponse;
    }
}
