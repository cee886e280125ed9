package com.evnovio.artone.artonemic.gui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovio.artone.artonemic.R;
import com.evnovio.artone.artonemic.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheControlsDisabledUntilTheServiceAnswers() {
        assertNotNull(MyApplication.getInstance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.micSwitcherView));
        assertNotNull(activity.findViewById(R.id.gainSeekBar));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.block_relativeLayout_mic).getVisibility());
        assertEquals(R.drawable.icon_16, shadowOf(((ImageView) activity.findViewById(R.id.iv_on_off))
                .getDrawable()).getCreatedFromResId());
        assertEquals("off", ((TextView) activity.findViewById(R.id.tv_on_off)).getText().toString());
        assertFalse(activity.findViewById(R.id.dinamicSeekBar).isEnabled());
    }
}
