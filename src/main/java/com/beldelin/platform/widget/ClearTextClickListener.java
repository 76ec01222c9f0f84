/*
 * Empties the bound EditText when the clear button is tapped and gives it focus; the now empty
 * text makes PhoneInputWatcher hide the button.
 */
package com.beldelin.platform.widget;

import android.view.View;
import android.widget.EditText;

final class ClearTextClickListener
    implements View.OnClickListener
{

    ClearTextClickListener(EditText editText)
    {
        this.editText = editText;
    }

    public final void onClick(View view)
    {
        editText.setText("");
        editText.requestFocus();
    }

    private final EditText editText;
}
