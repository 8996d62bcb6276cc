/*
 * Checks the top screen reached through the splash. Four face slots must lie inside the base
 * layout and the dance button starts disabled. A slot's click opens the picker with that slot's
 * mask, and the settings button opens settings. A picker result with no SourcePath leaves
 * everything unchanged.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvavan.ninjame.Device;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.model.ActorsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

    @Test
    public void slotsSitOnTheBaseAndOpenThePickerOrSettings() throws Exception {
        Activity top = Device.follow(Device.launch().get()).get();
        Device.idle();
        View base = top.findViewById(R.id.baseLayout);
        FrameLayout faces = top.findViewById(R.id.faceContainer);
        // Two children per slot, 8 for 4 slots: the even child 2 * i is the face view measured
        // here, and the odd child 2 * i + 1 is the one clicked to pick.
        assertEquals(8, faces.getChildCount());
        for (int i = 0; i < 4; i++) {
            View slot = faces.getChildAt(2 * i);
            assertTrue(slot.getWidth() > 0);
            // Each face view, with a nonzero width, must fit within baseLayout's size on both
            // axes.
            assertTrue(slot.getX() >= 0 && slot.getX() + slot.getWidth() <= base.getWidth());
            assertTrue(slot.getY() >= 0 && slot.getY() + slot.getHeight() <= base.getHeight());
        }
        assertFalse(top.findViewById(R.id.topDanceImageButton).isEnabled());

        // Slot 3's odd child starts SourceSelectActivity. Building the picker from that intent
        // shows the pink mask, so the slot travels in the intent to the picker's mask choice.
        faces.getChildAt(3 * 2 + 1).performClick();
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(SourceSelectActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(SourceSelectActivity.class, pick).setup().get();
        assertEquals(R.drawable.img_mask_pink, shadowOf(((ImageView) picker.findViewById(R.id.maskImageView)).getDrawable()).getCreatedFromResId());

        top.findViewById(R.id.settingImageButton).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickerResultWithoutSourcePathChangesNothing() throws Exception {
        Activity top = Device.follow(Device.launch().get()).get();
        Device.idle();
        FrameLayout faces = top.findViewById(R.id.faceContainer);
        // Child 1 is slot 0's click target; its face map entry is kept so it can be compared after
        // the result.
        faces.getChildAt(1).performClick();
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        Object before = ActorsManager.getInstance().getFaceMap().get(0);

        // An OK result whose Intent has no SourcePath extra must raise no dialog, keep the dance
        // button disabled and leave slot 0's entry as it was.
        shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent());

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(top.findViewById(R.id.topDanceImageButton).isEnabled());
        assertEquals(before, ActorsManager.getInstance().getFaceMap().get(0));
    }
}
