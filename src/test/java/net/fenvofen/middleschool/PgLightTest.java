/*
 * Tests the torch page, which opens the camera and sets the flash mode once its preview surface
 * exists. Robolectric does not create that surface, so each test calls surfaceCreated and then
 * surfaceChanged on every registered callback before it reads the private mCamera field. The
 * toggle starts checked with the torch on, and each click switches the flash mode between off and
 * torch. The second test sets camera size lists that leave out 320x240 between the two callbacks,
 * and checks that the camera's own sizes are kept and the torch still comes on.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PgLightTest extends AppTestCase {

    @Test
    public void toggleSwitchesTorch() {
        PgLight light = Robolectric.buildActivity(PgLight.class).setup().get();
        // 系统建立预览界面时回调
        FakeSurfaceHolder holder = shadowOf((SurfaceView) light.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
        // surfaceCreated must come before surfaceChanged, and mCamera is read only after both have
        // run.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 320, 240);
        }
        // Read by reflection because the field is private.
        Camera camera = ReflectionHelpers.getField(light, "mCamera");
        ToggleButton toggle = light.findViewById(R.id.tbLight);
        assertTrue(toggle.isChecked());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        toggle.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        toggle.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void keepsTheCamerasSizesWhenItDoesNotList320x240() {
        PgLight light = Robolectric.buildActivity(PgLight.class).setup().get();
        FakeSurfaceHolder holder = shadowOf((SurfaceView) light.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(light, "mCamera");
        // Set between surfaceCreated and surfaceChanged so the page sees these lists when it picks
        // sizes. Widths of 640 and 1280 afterwards show that neither size was forced to 320x240.
        camera.getParameters().set("preview-size-values", "640x480"); // 这台相机只有这些尺寸
        camera.getParameters().set("picture-size-values", "1280x960");
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceChanged(holder, 0, 640, 480);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(1280, camera.getParameters().getPictureSize().width);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }
}
