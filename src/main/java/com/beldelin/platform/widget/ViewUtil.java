package com.beldelin.platform.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class ViewUtil {
    /**
     * A TextView with the text, a "#rrggbb" colour and a size in sp.
     */
    public static TextView getTextView(Context context, String text, String color, int size) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.parseColor(color));
        textView.setTextSize(size);
        return textView;
    }
}
