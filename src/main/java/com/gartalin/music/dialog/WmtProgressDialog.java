/*
 * Wraps a ProgressDialog that background work drives through messages to a Handler on the
 * constructing thread. A message with what 2 sets the dialog's progress to arg1 and passes arg1 -
 * 1 to the ProgressListener in obj. A message with what 1 dismisses the dialog and passes arg1 to
 * onProgressComplete. startAction closes any previous dialog and shows a new indeterminate,
 * non-cancelable one. dismissDialog also drops any still-queued 1 and 2 messages.
 */
package com.gartalin.music.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartalin.music.WorkContext;

public class WmtProgressDialog {
    private WorkContext mWorkContext;
    private Handler mHandler = null;
    private ProgressDialog mDialog;
    
    public WmtProgressDialog(WorkContext workContext)
    {
        mWorkContext = workContext;
        // The no-argument Handler binds to the current thread's Looper, so the constructor must
        // run on a thread that has one.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    // Dismisses first, which also removes any further queued updates, and only
                    // then reports completion.
                    dismissDialog();
                    
                    if (msg.obj != null)
                    {
                        ProgressListener listener = (ProgressListener) msg.obj;
                        listener.onProgressComplete(msg.arg1);
                    }
                    break;
                case 2:
                    // After a dismiss there is no dialog, but the listener below is still
                    // notified.
                    if (mDialog != null)
                    {
                        mDialog.setProgress(msg.arg1);
                    }
                    
                    Log.d("WmtProgressDialog", "-------Dialog.setProgress(" + msg.arg1 + ")");
                    if (msg.obj != null)
                    {
                        ProgressListener listener = (ProgressListener) msg.obj;
                        // Reports one less than arg1: an update with arg1 = 5 calls
                        // onProgressUpdate(4).
                        listener.onProgressUpdate(msg.arg1-1);
                    }
                    break;
                }
            }
        };
    }
    
    public static interface ProgressListener
    {
        public void onProgressUpdate(int value);
        public void onProgressComplete(int value);
    }

    private static ProgressDialog showProgressDialog(Context context, int stringId, int max) {
        Log.v("WmtProgressDialog", "showDialog");
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getText(stringId));
        dialog.setMax(max);
        // Not cancelable, so the back key cannot close it. Only dismissDialog or a what-1 message
        // does.
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.show();
        return dialog;
    }

    public void dismissDialog() {
        if (mDialog != null) {
            Log.v("WmtProgressDialog", "mDialog.dismiss()");
            mDialog.dismiss();
            mDialog = null;
        }

        // Drops queued update and complete messages so that stale ones cannot act on a dialog
        // opened later by startAction.
        mHandler.removeMessages(2);
        mHandler.removeMessages(1);
    }
    
    public void startAction(int action, int size)
    {
        dismissDialog();
        // action is used as the message string's resource id and size as the maximum.
        // mWorkContext.mActivity must be set.
        mDialog = showProgressDialog(mWorkContext.mActivity, action, size);
    }
}
