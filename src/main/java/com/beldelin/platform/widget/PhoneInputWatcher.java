/*
 * Shows the clear button while its input field holds text and hides it once the field is empty.
 */
package com.beldelin.platform.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

final class PhoneInputWatcher
    implements TextWatcher
{

    /**
     * Only the final text matters, so the other two callbacks do nothing; e.g. deleting the last
     * character gives length 0 and hides the button.
     */
    public final void afterTextChanged(Editable s)
    {
        if (s.toString().length() > 0)
        {
            clearLayout.setVisibility(View.VISIBLE);
        } else
        {
            clearLayout.setVisibility(View.GONE);
        }
        
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

	final LinearLayout clearLayout;
    
    PhoneInputWatcher(LinearLayout clear)
    {
        clearLayout = clear;
    }
}
