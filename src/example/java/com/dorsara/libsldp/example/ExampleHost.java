package com.dorsara.libsldp.example;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity on the Robolectric host against -Duri for -Dseconds. Its name keeps it out
 * of the normal test run: mvn -q test -Dtest=ExampleHost -Duri=... -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() {
        Host.setUp();
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_URI, System.getProperty("uri"));
        ActivityController<ExampleActivity> controller =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        Host.createSurface((SurfaceView) content.getChildAt(0));
        Host.runFor(Long.getLong("seconds", 10) * 1000);
        controller.pause().stop().destroy();
    }
}
