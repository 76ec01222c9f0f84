/*
 * Handles a tap in the phone-code list: passes the tapped code to the LocationSelectListener, then
 * closes the dialog.
 */
package com.beldelin.platform.widget;

import android.view.View;
import android.widget.AdapterView;

final class LocationItemClickListener
    implements AdapterView.OnItemClickListener
{

    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // position indexes the same array that fills the list's adapter, so it names the tapped
        // row's code.
        listener.onSelect(phoneCodes[position]);
        dialog.dismiss();
    }

    LocationItemClickListener(BeldelinViewUtils.LocationSelectListener selectListener, String codes[], BeldelinDialog codeDialog)
    {
        listener = selectListener;
        phoneCodes = codes;
        dialog = codeDialog;
    }

    final BeldelinViewUtils.LocationSelectListener listener;
    final String phoneCodes[];
    final BeldelinDialog dialog;
}
