/*
 * Static helpers for console logging with millisecond timestamps, exception handling that exits
 * the process under a debugger, and Toast or alert dialogs whose title and text are parsed as
 * HTML.
 */
package com.braladex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Debug;
import android.text.Html;
import android.widget.Toast;

import com.braladex.app.AppHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLog {

    /**
     * A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from being
     * shared across threads. Null text prints as null.
     */
    public static void log(String text) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            String s = formatter.format(new Date(System.currentTimeMillis()));
            if (text == null) text = "null";
            String msg = s + "  " + text;
            System.out.println(msg);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Always prints the stack trace. Only with a debugger attached does it show the message as a
     * Toast, when a context exists, and then end the process with System.exit(0).
     */
    public static void logException(Exception ex) {
        ex.printStackTrace();
        if (Debug.isDebuggerConnected()) {
            Context context = AppHolder.getContext();
            if (context != null) {
                AppLog.showToast(context, String.valueOf(ex.getMessage()));
            }
            System.exit(0);
        }
    }

    /**
     * Ends the process only when a debugger is attached, and otherwise does nothing.
     */
    public static void exitIfDebugging(String text) {
        if (Debug.isDebuggerConnected()) System.exit(0);
    }

    public static void showToast(Context context, String text) {
        // Text goes through Html.fromHtml, so markup is rendered and literal angle brackets must
        // be escaped.
        Toast.makeText(context, Html.fromHtml(text), Toast.LENGTH_LONG).show();
    }

    public static AlertDialog showDialog(Context ctx, String title, String text) {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(ctx);
        alertDialog
                .setTitle(Html.fromHtml(title))
                .setMessage(Html.fromHtml(text))
                .setIcon(android.R.drawable.ic_dialog_alert);
        // Empty handler, so the button only dismisses the dialog.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return alertDialog.show();
    }

    public static AlertDialog showDialogWithAction(Context ctx, String title, String text, Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder
                .setTitle(Html.fromHtml(title))
                .setMessage(Html.fromHtml(text))
                .setIcon(android.R.drawable.ic_dialog_alert);

        // The action runs on OK and also when the dialog is cancelled, for example with the back
        // button.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                if (action != null) {
                    action.run();
                }
            }
        });

        return builder.show();
    }

}
