/*
 * Turns each incoming Intent into a task. It reads a one-char command from the extras, maps it
 * through ServiceCommand to a task class, builds the task by reflection with its Context
 * constructor, and runs it with the same extras. Any failure is broadcast locally as an ERROR
 * TaskEvent carrying the exception message. The running task is kept so onDestroy can ask it to
 * stop.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Constructor;

import ua.cv.westward.dvoffline.informer.TaskEvent;

public class WorkerService extends WakeLockService {

    public static final String TAG_COMMAND = "dvoffline.service.cmd";

    private AbstractServiceTask mTask = null;

    public WorkerService() {
        super("DVOffline service");
    }

    @Override
    public void onDestroy() {
        if (mTask != null) {
            mTask.requestStop();
        }

        super.onDestroy();
    }

    @Override
    protected void execute(Intent intent) {
        Bundle args = intent.getExtras();
        try {
            // With '?' as the default, a missing command ends in fromValue's
            // IllegalArgumentException and so in an ERROR broadcast.
            char cmdValue = args.getChar(TAG_COMMAND, '?');
            Class<?> cmdTask = ServiceCommand.fromValue(cmdValue).getTask();

            // Each task class needs a public constructor that takes just a Context; otherwise
            // getConstructor throws here.
            Constructor<?> constructor = cmdTask.getConstructor(Context.class);
            mTask = (AbstractServiceTask) constructor.newInstance(this);
            mTask.execute(args);
        }
        catch (Exception e) {
            // Send service error message
            sendMessage(TaskEvent.ERROR, e.getMessage());
        }
    }

    private void sendMessage(TaskEvent event, String msg) {
        Intent i = new Intent("TaskEvent");
        i.putExtra("Event", event.name());
        i.putExtra("Message", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
