/*
 * Downloads the category list between two events: a START that carries a localized progress
 * message from resources, and a STOP. There is no change check, so STOP always follows a download
 * that returns normally.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.helper.CategoriesDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;

public class UpdateCategoriesTask extends AbstractServiceTask {

    public UpdateCategoriesTask(Context context) {
        super(context);
    }

    @Override
    protected void performTask(Bundle args) throws Exception {
        String msg = getString(R.string.msg_service_update_categories);
        sendMessage(TaskEvent.START, msg);

        CategoriesDownloader cd = new CategoriesDownloader(getContext());
        cd.downloadCategories();

        sendMessage(TaskEvent.STOP);
    }

}
