/*
 * Exercises InfcLib's camera calls against Robolectric's shadow cameras. Tests add cameras with a
 * facing and a matching system feature, then reach the open Camera and its callbacks through the
 * RabbitCameraManager that InfcLib keeps in its static camManager. Frames are pushed with
 * invokePreviewCallback and pictures by calling the manager's JPEG callback directly, while the
 * controller's pause and resume show when the camera is released and reopened.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.privelio.marvelavengers.MarvelAvengers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric is the device: it has the cameras that a test adds, and delivers their frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest
{
	/**
	 * Kept so tests can pause and resume the running activity.
	 */
	private ActivityController<MarvelAvengers> app;

	@Before
	public void start()
	{
		ReflectionHelpers.setStaticField(InfcLib.class, "camManager", null); // a new process for each test
		app = Robolectric.buildActivity(MarvelAvengers.class).setup();
	}

	/**
	 * A camera needs both its CameraInfo and the package manager feature; tests pass
	 * FEATURE_CAMERA for back cameras and FEATURE_CAMERA_FRONT for front ones.
	 */
	private static void addCamera(int id, int facing, String feature)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
	}

	private static RabbitCameraManager manager()
	{
		return ReflectionHelpers.getStaticField(InfcLib.class, "camManager");
	}

	@Test
	public void camerasAreFoundByFacing()
	{
		assertFalse(InfcLib.has_camera(true));
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, PackageManager.FEATURE_CAMERA);
		assertTrue(InfcLib.has_camera(true));
		assertFalse(InfcLib.start_preview(0, 100, 100, true)); // no preview size fits
		assertFalse(InfcLib.has_camera(false));
		assertTrue(InfcLib.has_live_preview());
	}

	@Test
	public void previewFramesBecomePixelsAndPicturesArePngsOfTheRequestedSize() throws Exception
	{
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, PackageManager.FEATURE_CAMERA_FRONT);
		assertTrue(InfcLib.start_preview(0, 400, 300, true));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, manager().mCameraIndex); // no back camera: the front one
		// The width stays 0 until the first frame arrives, even though the preview has started.
		assertEquals(0, InfcLib.get_preview_width());

		// the preview size is 320x240, the largest of the camera's that fits in 400x300
		byte[] nv21 = new byte[320 * 240 * 3 / 2];
		// NV21 layout: 76800 luma bytes, then 38400 bytes of interleaved V,U pairs; Y=81 with
		// V=240 and U=90 is the BT.601 code for pure red.
		Arrays.fill(nv21, 0, 320 * 240, (byte)81);
		for (int i = 320 * 240; i < nv21.length; i += 2)
		{
			nv21[i] = (byte)240;
			nv21[i + 1] = (byte)90;
		}
		shadowOf(manager().mCamera).invokePreviewCallback(nv21);
		assertEquals(320, InfcLib.get_preview_width());
		assertEquals(240, InfcLib.get_preview_height());
		int[] pixels = InfcLib.get_preview();
		// The converted pixels are sized to the requested 400x300, not to the 320x240 frame.
		assertEquals(400 * 300, pixels.length);
		assertEquals(0xff0000fe, pixels[0]); // a red frame, red in the low byte

		String fname = InfcLib.get_photo_folder() + "photo.png";
		new File(fname).getParentFile().mkdirs();
		InfcLib.take_picture(fname);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The test delivers a 64x48 JPEG to the picture callback by hand, yet the saved file must
		// still come out as a 400x300 PNG.
		manager().rabbitPictureCallback_JPG.onPictureTaken(jpeg.toByteArray(), manager().mCamera);
		assertTrue(InfcLib.picture_ready());
		// picture_ready reports true once per picture; the second call finds it already consumed.
		assertFalse(InfcLib.picture_ready());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fname, size);
		assertArrayEquals(new Object[] {400, 300, "image/png"}, new Object[] {size.outWidth, size.outHeight, size.outMimeType});
		// The saved file is announced to the media scanner by broadcast.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

		Camera taken = manager().mCamera;
		// Pausing releases the camera, and after resume start_preview succeeds again with a
		// running preview.
		app.pause();
		assertTrue(shadowOf(taken).isReleased());
		app.resume();
		assertTrue(InfcLib.start_preview(0, 400, 300, true));
		assertTrue(shadowOf(manager().mCamera).isPreviewing());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeReopensItUntilThePreviewStops()
	{
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, PackageManager.FEATURE_CAMERA);
		InfcLib.start_preview(0, 800, 600, true);
		Camera first = manager().mCamera;
		assertTrue(shadowOf(first).isPreviewing());
		// 640 wide: the largest of the camera's preview sizes within 800x600.
		assertEquals(640, first.getParameters().getPreviewSize().width);

		app.pause();
		assertTrue(shadowOf(first).isReleased());
		app.resume();
		// Resume opens a new Camera object rather than reusing the released one, and its preview
		// runs again.
		assertNotSame(first, manager().mCamera);
		assertTrue(shadowOf(manager().mCamera).isPreviewing());

		Camera second = manager().mCamera;
		InfcLib.stop_preview();
		assertTrue(shadowOf(second).isReleased());
		// After stop_preview, a pause and resume leave no camera open.
		app.pause().resume();
		assertEquals(null, manager().mCamera);

		InfcLib.start_preview(0, 800, 600, true);
		shadowOf(manager().mCamera.getParameters()).initSupportedPreviewSizes(); // it cannot be set up again
		app.pause().resume();
		// Reopening then fails and leaves mCamera null.
		assertEquals(null, manager().mCamera);
	}
}
