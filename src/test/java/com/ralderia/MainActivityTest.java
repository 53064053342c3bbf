package com.ralderia;

import static org.junit.Assert.*;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensScreens() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Button b = a.findViewById(R.id.btnTariffList);
        assertEquals("Tariff list", b.getText().toString());
        b.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TariffListDialog);
        c.pause().stop().destroy();
    }
}
