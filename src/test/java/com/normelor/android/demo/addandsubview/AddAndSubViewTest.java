/*
 * Runs the stepper demo's MainActivity and checks that its plus and minus buttons change the
 * number, which a second button then shows in a toast.
 */
package com.normelor.android.demo.addandsubview;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import cn.alrelio.hushenbao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The number stepper demo. */
@RunWith(RobolectricTestRunner.class)
public class AddAndSubViewTest {

    @Test
    public void stepsFromTwentyAndToastsTheNumber() {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout holder = (LinearLayout) demo.findViewById(R.id.linearLayout1);
        // The stepper is the holder's last child.
        AddAndSubView stepper = (AddAndSubView) holder.getChildAt(holder.getChildCount() - 1);
        assertEquals(20, stepper.getNum());
        // Starting at 20, two clicks on child 2 and one on child 0 give 21, so child 2 adds one
        // and child 0 takes one away.
        stepper.getChildAt(2).performClick();
        stepper.getChildAt(2).performClick();
        stepper.getChildAt(0).performClick();
        demo.findViewById(R.id.button2).performClick();
        assertEquals("数值为：21", ShadowToast.getTextOfLatestToast());
    }
}
