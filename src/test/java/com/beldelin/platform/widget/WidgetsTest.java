/*
 * Builds views with BeldelinViewUtils on a Robolectric MobpalActivity and finds their parts by the
 * tag constants imported from it. One test picks a country code from the phone input's dialog and
 * uses its clear control. Another collects what the agreement row reports through
 * StateChangeLintener. The last checks that each layout builder tags its views and places its
 * text.
 */
package com.beldelin.platform.widget;

import static com.beldelin.platform.widget.BeldelinViewUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldelin.mobpal.MobpalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    BeldelinViewUtils v;

    @Before
    public void start() {
        v = new BeldelinViewUtils(Robolectric.buildActivity(MobpalActivity.class).setup().get());
    }

    /**
     * Expects a TextView under the tag; a missing tag gives null and a NullPointerException, and
     * another view type fails the cast.
     */
    static String text(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void phoneInputPicksCodeAndClears() {
        LinearLayout row = v.createInputLayout("Phone", "number", true);
        // "+60" shows before any pick; position 2 in the dialog's list gives "+65".
        assertEquals("🇲🇾+60", text(row, TEXTVIEW_TAG));
        row.findViewWithTag(TEXTVIEW_TAG).performClick();
        BeldelinDialog d = (BeldelinDialog) ShadowDialog.getLatestDialog();
        // The list is the first child of the dialog's content view; picking an item sets the code
        // and dismisses the dialog.
        ListView list = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 2, 2);
        assertEquals("🇸🇬+65", text(row, TEXTVIEW_TAG));
        assertFalse(d.isShowing());
        // The clear control is hidden while the field is empty and shown once it has text;
        // clicking it empties the field and hides it again.
        View cha = row.findViewWithTag(CHA_TAG);
        assertEquals(View.GONE, cha.getVisibility());
        ((EditText) row.findViewWithTag(EDITTEXT_TAG)).setText("812");
        assertEquals(View.VISIBLE, cha.getVisibility());
        cha.performClick();
        assertEquals("", text(row, EDITTEXT_TAG));
        assertEquals(View.GONE, cha.getVisibility());
    }

    @Test
    public void readAgreementNeedsCheckAndCountdown() throws Exception {
        final List<Boolean> states = new ArrayList<Boolean>();
        LinearLayout read = v.createReadLayout(new StateChangeLintener() {
            public void onStateChanged(boolean canClick) {
                states.add(canClick);
            }
        });
        CheckBox box = (CheckBox) read.getChildAt(0);
        box.setChecked(false);
        // Waits up to 150 rounds of 100 ms sleep and looper idle until three reports have come,
        // all expected false.
        for (int i = 0; i < 150 && states.size() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        box.setChecked(true);
        // Only checking the box gives the single true, after the three false reports.
        assertEquals(Arrays.asList(false, false, false, true), states);
        // The row's third child is hidden once the box is checked.
        assertEquals(View.GONE, read.getChildAt(2).getVisibility());
    }

    @Test
    public void buildersTagTheirViews() {
        LinearLayout m = v.createMobileCodeLayout("Phone", "number", "Send");
        assertEquals("Send", text(m, BUTTON_TAG));
        assertTrue(m.findViewWithTag(EDITTEXT_TAG) instanceof EditText);
        assertEquals("Phone", text(m, TEXTVIEW_TAG));
        LinearLayout code = v.createCodeLayout();
        assertTrue(code.findViewWithTag(EDITTEXT_TAG) instanceof EditText);
        assertTrue(code.findViewWithTag(IMAGEVIEW_TAG) instanceof ImageView);
        assertEquals("OK", text(v.createSingleBtnLayout("OK"), BUTTON_TAG));
        LinearLayout two = v.createDoubleBtnsLayout("No", "Yes");
        assertEquals("No", text(two, BUTTON1_TAG));
        assertEquals("Yes", text(two, BUTTON2_TAG));
        assertEquals("Title", ((TextView) v.createTitleLayout("Title").getChildAt(0)).getText().toString());
        // The notice puts its text at child 1, the title at child 0.
        assertEquals("Note", ((TextView) v.createNoticeView("Note", 5).getChildAt(1)).getText().toString());
    }
}
