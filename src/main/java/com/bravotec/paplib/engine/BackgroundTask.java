/*
 * Runs a Task on an AsyncTask worker thread and relays its callbacks. onPreExecute registers this
 * object as the task's listener. doInBackground runs the task through the activity. Progress goes
 * to the activity and to the optional dialog, and errors are logged and sent as an analytics
 * event. onPostExecute dismisses the dialog and unregisters the listener, so callbacks reach this
 * object only between those two steps.
 */
package com.bravotec.paplib.engine;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.bravotec.paplib.ui.PapActivity;

public class BackgroundTask extends AsyncTask<Void, Void, Void> implements Task.Listener {
    private static final String TAG = BackgroundTask.class.toString();
    protected PapActivity activity;
    protected String message = "Please wait...";
    protected ProgressDialog dialog;
    protected Task task;

	/*
        task         : the task to run in parallel
        activity     : activity containing the spinner that you want to get notified which when the task completes
     */
    public BackgroundTask(PapActivity activity, Task task) {
        this.task = task;
        this.activity = activity;
    }

	public BackgroundTask(PapActivity activity, Task task, ProgressDialog dialog) {
		this.task = task;
		this.activity = activity;
		this.dialog = dialog;
	}

    public BackgroundTask(PapActivity activity, Task task, String message) {
        this.task = task;
        this.activity = activity;
        this.message = message;
    }

    public void setSpinner() {
    }

    @Override
    public void notifyProgress(float value) {
        activity.setProgress(value);
		if (dialog != null) {
			// The dialog shows the fraction scaled to its own maximum, truncated to int; with max
			// 100 and value 0.25 it shows 25.
			dialog.setProgress((int) (dialog.getMax() * value));
		}
    }

    @Override
    public void notifyError(String error) {
        Log.e(TAG, "ERROR in task: " + error);
        activity.sendGoogleAnalyticsEvent("Error", "BackgroundTask", error);
    }

    @Override
    protected void onPreExecute() {
        task.addListener(this);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (dialog != null && dialog.isShowing()) {
            // Any failure from dismiss is swallowed so that the listener is still removed below;
            // dialog is cleared only when dismiss returns normally.
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Throwable e) {
            }
        }
        task.removeListener(this);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The task runs inside a Runnable handed to the activity's handleUserRequest rather than
        // being called directly; the Void result is always null.
        activity.handleUserRequest(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
        return null;
    }
}
