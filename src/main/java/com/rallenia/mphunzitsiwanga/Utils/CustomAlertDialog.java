package com.rallenia.mphunzitsiwanga.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallenia.mphunzitsiwanga.R;

/**
 * An alert built from dialog_custom_alert. It wraps an AlertDialog instead of extending one, so
 * that every setter, setTitle and setCancelable included, returns this dialog for chaining. The
 * icon and the buttons stay hidden until set. Call it on the UI thread.
 */
public class CustomAlertDialog {
    private final AlertDialog dialog;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final Button positiveButton;
    private final Button negativeButton;

    public CustomAlertDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_alert, null);
        icon = view.findViewById(R.id.dialog_icon);
        title = view.findViewById(R.id.dialog_title);
        message = view.findViewById(R.id.dialog_message);
        positiveButton = view.findViewById(R.id.button_positive);
        negativeButton = view.findViewById(R.id.button_negative);
        dialog = new AlertDialog.Builder(context).setView(view).create();
    }

    public CustomAlertDialog setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public CustomAlertDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    /**
     * A tap runs the listener, which may be null, and then closes the dialog.
     */
    public CustomAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setUpButton(positiveButton, text, listener);
        return this;
    }

    /**
     * Same as setPositiveButton, for the second button.
     */
    public CustomAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setUpButton(negativeButton, text, listener);
        return this;
    }

    /**
     * false keeps Back and taps outside from closing the dialog; only a button or dismiss() does.
     */
    public CustomAlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() { dialog.show(); }

    public boolean isShowing() { return dialog.isShowing(); }

    public void dismiss() { dialog.dismiss(); }

    private void setUpButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            dialog.dismiss();
        });
    }
}
