/*
 * Sends a message command to the remote API over HTTP and hands the reply to ApiResponse, which
 * yields its text or throws for an HTML error page.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;

import java.io.IOException;

import ua.cv.westward.dvoffline.helper.net.HttpHelper;

public class ApiCommandHelper {

    private static final String PM_COMMAND_URL = "http://api.dimonvideo.ru/smart/msgapi.php?a=7&deit=";
    private final Context mContext;
    private final HttpHelper mHttpHelper;

    public ApiCommandHelper(Context context) {
        mContext = context.getApplicationContext();
        mHttpHelper = HttpHelper.getInstance(context);
    }

    public String sendCommand(String cmd, int msgid) throws IOException {
        StringBuilder url = new StringBuilder(PM_COMMAND_URL).append(cmd);
        // Ids of zero or below add no pmid parameter, so the command is sent without a target
        // message.
        if (msgid > 0) {
            url.append("&pmid=").append(msgid);
        }

        String response = mHttpHelper.getString(url.toString());
        return ApiResponse.parse(mContext, response);
    }

}
