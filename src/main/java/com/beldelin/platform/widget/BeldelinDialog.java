/*
 * Builds the dialog's view tree in code: a white vertical layout holding a title, a message and a
 * horizontal row of buttons. setTitle and setMessage fill the two text views. Each call to
 * setNegativeButton or setPositiveButton appends one more button to the row, so the order of calls
 * sets the order of buttons from left to right.
 */
package com.beldelin.platform.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SDK's dialog: title, message and up to two buttons, built in code; setContentView puts
 * another view in their place.
 */
public class BeldelinDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout buttons;

    public BeldelinDialog(Context context) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // Padding values here and below are raw pixels, not dp.
        layout.setPadding(30, 20, 30, 20);
        titleView = ViewUtil.getTextView(context, "", "#537fa8", 20);
        messageView = ViewUtil.getTextView(context, "", "#000000", 16);
        messageView.setPadding(0, 20, 0, 20);
        buttons = new LinearLayout(context);
        layout.addView(titleView);
        layout.addView(messageView);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setNegativeButton(String text, OnClickListener listener) {
        addButton(text, "#92acc9", listener, BUTTON_NEGATIVE);
    }

    public void setPositiveButton(String text, OnClickListener listener) {
        addButton(text, "#5d86b2", listener, BUTTON_POSITIVE);
    }

    /**
     * A click closes the dialog and then calls listener with which.
     */
    private void addButton(String text, String color, final OnClickListener listener, final int which) {
        TextView button = ViewUtil.getTextView(getContext(), text, "#ffffff", 18);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 16, 0, 16);
        button.setBackgroundColor(Color.parseColor(color));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closed.
                dismiss();
                if (listener != null) {
                    listener.onClick(BeldelinDialog.this, which);
                }
            }
        });
        // Zero width with weight 1 lets the buttons share the row equally; -2 is WRAP_CONTENT for
        // the height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
        params.setMargins(8, 0, 8, 0);
        buttons.addView(button, params);
    }
}
