/*
 * A list row that shows one DownloadInfo and can be checked through its base layout. The
 * constructor inflates the row layout into this view and finds its text fields. setData stores the
 * info and fills in the file name, a status line and the size according to the download's status.
 */
package ua.cv.westward.dvoffline.downloads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.ui.CheckableRelativeLayout;
import ua.cv.westward.dvoffline.utils.Utils;

public class DownloadInfoView extends CheckableRelativeLayout {
    private final TextView mFileName;
    private final TextView mMessage;
    private final TextView mFileSize;
    private DownloadInfo mDownloadInfo;

    public DownloadInfoView(final Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_download_info, this, true);
        // The 8dp padding is converted to pixels so it looks the same on any screen density.
        int padding = Utils.convertDip2Pixels(context, 8);
        v.setPadding(padding, padding, padding, padding);
        mFileName = (TextView) findViewById(R.id.file_name);
        mMessage = (TextView) findViewById(R.id.file_message);
        mFileSize = (TextView) findViewById(R.id.file_size);
    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    /**
     * getDownloadInfo returns whatever was last passed here, and null before the first call.
     */
    public void setData(final DownloadInfo info) {
        mDownloadInfo = info;

        mFileName.setText(info.getFileName());

        Status s = info.getStatus();
        // ERROR shows only the status text. FINISHED shows the status text and short date when the
        // file exists, or a not-found message when it does not. STARTED shows the status text and
        // the size text given at creation. Any other status leaves the texts from the previous
        // setData unchanged.
        switch (s) {
            case ERROR:
                mMessage.setText(s.getText());
                mFileSize.setText(null);
                break;
            case FINISHED:
                if (info.isFileExists()) {
                    String msg = s.getText();
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    // The date is appended in the default locale's short format after a space, so
                    // the line reads as the status text followed by that date.
                    msg += " " + df.format(new Date(info.getDate()));

                    mMessage.setText(msg);
                    mFileSize.setText(info.getFileSize());
                } else {
                    mMessage.setText(getContext().getString(R.string.msg_download_file_not_found));
                    mFileSize.setText(null);
                }
                break;
            case STARTED:
                mMessage.setText(s.getText());
                mFileSize.setText(info.getFileSize());
                break;
            default:
                break;
        }
    }
}
