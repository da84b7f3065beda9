/*
 * Shows a yes/no dialog. OK dismisses it and calls the abstract onOKClick, while the Cancel button
 * and the back key both go through the cancel listener to onCancelClick, which does nothing unless
 * overridden. The show overloads resolve the message and button strings from the stored context,
 * defaulting to R.string.ok and R.string.cancel.
 */
package com.talrilio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrilio.R;

public abstract class OkCancelDialog
{

    /**
     * Used both for string lookup and as the dialog's host, so it must be able to show a dialog,
     * such as an Activity.
     */
    private Context _context;

    protected OkCancelDialog(Context context)
    {
        super();

        _context = context;
    }

    public void show(int msgId, int okId, int cancelId)
    {
        String msg = this._context.getString(msgId);
        this.show(msg, okId, cancelId);
    }

    public void show(String msg, int okId, int cancelId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(_context.getString(okId),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id)
                            {
                                // dismiss rather than cancel, so the cancel listener doesn't fire
                                // and onCancelClick isn't called after OK.
                                dialog.dismiss();
                                onOKClick();
                            }
                        }).setNegativeButton(_context.getString(cancelId),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,
                                        int id)
                    {
                        // cancel fires the OnCancelListener, so the Cancel button and the back key
                        // share one path to onCancelClick.
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                onCancelClick();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void show(int msgId)
    {
        this.show(msgId, R.string.ok, R.string.cancel);
    }

    public void show(String msg)
    {
        this.show(msg, R.string.ok, R.string.cancel);
    }

    public abstract void onOKClick();

    public void onCancelClick()
    {
        // Does nothing
    }

}
