/*
 * Drives one device camera for a host activity and turns its output into pixel buffers and picture
 * files. StartPreview opens a camera by facing, fits its preview size inside the requested size
 * and starts it. Each preview frame is decoded from YUV into ARGB in rgb and stored, possibly
 * mirrored, as mPreviewImage, which GetPreview copies into pixels under mPreviewLock. TakePicture
 * writes a scaled PNG either from the live camera's JPEG callback or, below Honeycomb, through an
 * image-capture sub-activity, and PictureReady reports completion once. The activity callback
 * releases the camera on pause and reopens it on resume while the preview is marked active.
 */
package com.privelio.rabbit;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RabbitCameraManager
{
	private static final String TAG = "Examplesoft-Camera";

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	RabbitActivity appActivity = null;

	SurfaceTexture mSurfaceTexture = null;
	Camera mCamera = null;
	
	/**
	 * Requested output size, set by each StartPreview; it bounds the chosen preview size and is
	 * the size saved pictures are scaled to.
	 */
	int mWidth = 100;
	int mHeight = 100;
	/**
	 * rgb holds one decoded frame at the chosen preview size, and pixels holds the requested size;
	 * both are allocated in _initCamera, and since the preview never exceeds the requested size,
	 * GetPreview's copy fits in pixels.
	 */
	int[] rgb = null;
	int[] pixels = null;
	boolean mPictureReady = false;
	String mFilename = null;
	Bitmap mPreviewImage = null;
	Object mPreviewLock = new Object();
	/**
	 * Holds a facing value compared with CameraInfo.facing, not a camera id; FindCamera maps it to
	 * an id.
	 */
	int mCameraIndex = 1;
	boolean flipVertical = false;
	boolean flipHorizontal = false;
	/**
	 * Set while the caller wants a preview; onResume reopens the camera only when it is set, and
	 * TakePicture clears it because the live camera stops previewing after a capture.
	 */
	boolean mPreviewActive = false;
	RabbitActivityCallback mRabbitActivityCallback = new RabbitActivityCallback();

	// custom callbacks
	Camera.ShutterCallback rabbitShutterCallback = new Camera.ShutterCallback()
	{
		public void onShutter()
		{
		}
	};

	Camera.PictureCallback rabbitPictureCallback_RAW = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
		}
	};

	Camera.PictureCallback rabbitPictureCallback_JPG = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			try
			{
				// Decodes the JPEG, scales it to the requested size and writes it as PNG to
				// mFilename whatever its extension; any failure leaves mPictureReady false.
				Bitmap inImage = BitmapFactory.decodeByteArray(data, 0, data.length);
				Bitmap outImage = Bitmap.createScaledBitmap(inImage, mWidth, mHeight, true);

				FileOutputStream outFile = new FileOutputStream(mFilename);
				outImage.compress(Bitmap.CompressFormat.PNG, 100, outFile);
				outFile.close();
				mPictureReady = true;
			}
			catch (Exception e)
			{
				Log.v(TAG, "RabbitCameraManager:onPictureTaken failed " + e);
			}
		}
	};

	CameraNoPreviewResults mNoPreviewResults = new CameraNoPreviewResults();
	RabbitPreviewCallback mPreviewCallback = new RabbitPreviewCallback();

	public RabbitCameraManager(final RabbitActivity activity)
	{
		appActivity = activity;

		// Pause and resume hooks only matter when a live camera is held, so they are registered
		// only on that path.
		if (HasLivePreview())
		{
			activity.registerRabbitActivityCallback(mRabbitActivityCallback);
		}
	}
	
	public static boolean HasCamera(RabbitActivity activity)
	{
		return activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	public static boolean HasLivePreview()
	{
		int currentApiVersion = Build.VERSION.SDK_INT;
		// SurfaceTexture, which setPreviewTexture needs, exists from Honeycomb on; below it the
		// capture-intent path is used.
		return (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB);
	}

	private static float mTolerance = 0.1f;
	
	/**
	 * Among sizes no larger than width by height, keeps the first fit and lets a larger one
	 * replace it only while the current best's aspect ratio is within mTolerance of the request;
	 * e.g. for 640x480 with 320x240, 640x480 and 800x600 supported, 320x240 is taken, 640x480
	 * replaces it, and 800x600 is skipped. Returns null when nothing fits.
	 */
	private Camera.Size getBestPreviewSize(Camera.Parameters parameters,
											int width,
											int height)
	{
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			if (size.width <= width && size.height <= height)
			{
				if (result == null)
				{
					result = size;
				} 
				else
				{
					float destAR = (float)result.width / result.height;
					float srcAR = (float)width / height;
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea && Math.abs(destAR - srcAR) < mTolerance ) result = size;
				}
			}
		}

		return result;
	}

	public static int GetCameraIndex(boolean isBack)
	{
		return (isBack) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public boolean SelectCamera(int index)
	{
		mCameraIndex = index;

		// Returns false when no camera has that facing; mCameraIndex keeps the new value either
		// way.
		return FindCamera(mCameraIndex) != -1;
	}

	/**
	 * Returns the id of the first camera whose facing equals index, or -1 when none matches or the
	 * device reports no camera feature.
	 */
	public int FindCamera(int index)
	{
		int cameraId = -1;

		if (HasCamera(appActivity))
		{
			int numberOfCameras = Camera.getNumberOfCameras();

			for (int i = 0; i < numberOfCameras; i++)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);

				if (info.facing == index)
				{
					cameraId = i;
					break;
				}
			}
		}
		return cameraId;
	}

	/**
	 * True only when Build.MANUFACTURER and Build.MODEL match an entry of the fixed table; the
	 * break leaves only the model loop.
	 */
	boolean flipVertical()
	{
		boolean r = false;
		Map<String,List<String>> models = new HashMap<String, List<String>>();
		List<String> amazon = new ArrayList<String>();
		amazon.add("KFTT");
		amazon.add("KFJWI");
		amazon.add("KFJWA");
		models.put("Amazon", amazon);
		for (Map.Entry<String, List<String>> entry : models.entrySet())
		{
			String manufacturerName = entry.getKey();
			if(Build.MANUFACTURER.equals(manufacturerName))
			{
				List<String> modelNames = entry.getValue();
				for(String modelName : modelNames)
				if(Build.MODEL.equals(modelName))
				{
					r = true;
					break;
				}
			}
		}
		return r;
	}

	/**
	 * Same table lookup as flipVertical, with its own single-entry table.
	 */
	boolean flipHorizontal()
	{
		boolean r = false;
		Map<String,List<String>> models = new HashMap<String, List<String>>();
		List<String> asus = new ArrayList<String>();
		asus.add("Nexus 7");
		models.put("asus", asus);
		for (Map.Entry<String, List<String>> entry : models.entrySet())
		{
			String manufacturerName = entry.getKey();
			if(Build.MANUFACTURER.equals(manufacturerName))
			{
				List<String> modelNames = entry.getValue();
				for(String modelName : modelNames)
				if(Build.MODEL.equals(modelName))
				{
					r = true;
					break;
				}
			}
		}
		return r;
	}

	private void _initCamera()
	{
		try
		{
			// A failure after the camera has opened, including no fitting preview size (size is
			// then null), releases it and clears mPreviewActive.
			mCamera = Camera.open(FindCamera(mCameraIndex));
			Camera.Parameters cameraParameters = mCamera.getParameters();
			Camera.Size size = this.getBestPreviewSize(cameraParameters, mWidth, mHeight);
			cameraParameters.setPreviewSize(size.width, size.height);
			rgb = new int[size.width * size.height];
			pixels = new int[mWidth * mHeight];
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.setParameters(cameraParameters);
			mCamera.setPreviewTexture(mSurfaceTexture);
			// The flip flags are recomputed on each open and read by the preview callback.
			flipVertical = flipVertical();
			flipHorizontal = flipHorizontal();
		}
		catch (Exception e)
		{
			if (mCamera != null)
			{
				mCamera.release();  
				mCamera = null;
				mPreviewActive = false;
				Log.v(TAG, "RabbitCameraManager:_startPreview failed ");
			}
		}
	}

	public boolean StartPreview(int textureId, int width, int height, boolean isBack)
	{
		mWidth = width;
		mHeight = height;
		
		if (HasLivePreview())
		{
			if (mCamera == null)
			{
				// A new texture is made only when no camera is held; onResume reopens onto the
				// existing one.
				mSurfaceTexture = new SurfaceTexture(textureId);
				// Tries the requested facing first, then the opposite one.
				if (!SelectCamera(GetCameraIndex(isBack)))
				{
					SelectCamera(GetCameraIndex(!isBack));
				}
				_initCamera();
			}

			// A camera that failed to open or set up leaves the preview off.
			if (!mPreviewActive && mCamera != null)
			{
				mPreviewActive = true;
				mCamera.startPreview();
			}
		}
		else
		{
			// Nothing is opened without live preview; TakePicture then goes through the capture
			// intent.
			mPreviewActive = true;
		}

		return mPreviewActive;
	}

	public void StopPreview()
	{

		_stopPreview();
		// Clearing the flag keeps onResume from reopening; the next StartPreview opens a new
		// camera and texture.
		mPreviewActive = false;
	}

	private void _stopPreview()
	{
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(null);
			mCamera.release();        
			mCamera = null;
		}
	}

	int[] GetPreview()
	{
		synchronized (mPreviewLock)
		{
			// Copies only while a frame exists and the preview is active; otherwise pixels keeps
			// its last contents, and is null before the first _initCamera.
			if (mPreviewImage != null && mPreviewActive) mPreviewImage.getPixels(pixels, 0, mPreviewImage.getWidth(), 0, 0, mPreviewImage.getWidth(), mPreviewImage.getHeight());
		}

		return pixels;
	}

	int GetPreviewWidth()
	{
		// 0 until the first frame has been decoded.
		return (mPreviewImage != null) ? mPreviewImage.getWidth(): 0;
	}

	int GetPreviewHeight()
	{
		return (mPreviewImage != null) ? mPreviewImage.getHeight(): 0;
	}

	boolean PictureReady()
	{
		// Read-and-clear, so a finished picture is reported true once.
		boolean ret = mPictureReady;
		mPictureReady = false;
		return ret;
	}

	public void TakePicture(String filename)
	{
		mFilename = filename;
		try
		{
			File outFile = new File(filename);
			// The file is created and made writable by all before any capture writes to it; errors
			// here are ignored.
			outFile.createNewFile();
			outFile.setWritable(true, false);
		}
		catch (Exception e)
		{
		}

		mPictureReady = false;

		if (!HasLivePreview())
		{
			HashMap extras = new HashMap();
			// The capture app writes straight to the file; CameraNoPreviewResults then rescales it
			// in place.
			extras.put(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filename)));
			appActivity.launchRabbitSubActivity(MediaStore.ACTION_IMAGE_CAPTURE, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, mNoPreviewResults, extras);
		}
		else
		{
			try
			{
				// The image arrives later in rabbitPictureCallback_JPG; an exception, such as with
				// no camera held, is ignored and leaves mPictureReady false.
				mCamera.takePicture(rabbitShutterCallback, rabbitPictureCallback_RAW, rabbitPictureCallback_JPG);
				mPreviewActive = false;
			}
			catch (Exception e)
			{
			}
		}
	}

	// just send rgb data, dont compress to png/jpg
	private void RabbitDecodeYUV420SP(byte[] yuv420sp, int width, int height)
	{
		final int frameSize = width * height;

		int uvp, u = 0, v = 0;
		
		if (rgb != null)
		{
			for (int j = 0, yp = 0; j < height; j++)
			{
				// Y is a full plane, followed by interleaved V,U rows at half height; rows j and
				// j+1 (j even) start at the same offset, e.g. with width 4 rows 0 and 1 both begin
				// at frameSize.
				uvp = frameSize + (j >> 1) * width;
				for (int i = 0; i < width; i++, yp++)
				{
					int y = (0xff & yuv420sp[yp]) - 16;
					if (y < 0) y = 0;
					// A V,U pair is read on each even column and reused for the following odd
					// column, e.g. pixels 0 and 1 share bytes frameSize and frameSize+1.
					if ((i & 1) == 0)
					{
						v = (0xff & yuv420sp[uvp++]) - 128;
						u = (0xff & yuv420sp[uvp++]) - 128;
					}

					int y1192 = 1192 * y;
					int r = (y1192 + 1634 * v);
					int g = (y1192 - 833 * v - 400 * u);
					int b = (y1192 + 2066 * u);

					// Each channel is clamped to 18 bits (0..262143), and the packing keeps its
					// top 8 bits: b goes to bits 16–23, g to 8–15 and r to 0–7.
					r = (r < 0) ? 0: ((r > 262143) ? 262143: r);
					g = (g < 0) ? 0: ((g > 262143) ? 262143: g);
					b = (b < 0) ? 0: ((b > 262143) ? 262143: b);

					rgb[yp] = 0xff000000 | ((b << 6) & 0x00ff0000) | ((g >> 2) & 0x0000ff00) | ((r >> 10) & 0x000000ff);
				}
			}
		}
	}

	private class CameraNoPreviewResults implements RabbitActivity.RabbitResultCallbackIF
	{
		/**
		 * Reloads the file the capture app wrote, scales it to the requested size and overwrites
		 * it as PNG; any failure is ignored and leaves mPictureReady false.
		 */
		public boolean resultOk(Intent data)
		{
			if (mFilename != null)
			{
				try
				{
					FileInputStream inFile = new FileInputStream(new File(mFilename));
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap inImage = BitmapFactory.decodeStream(inFile, null, options);
					inFile.close();
					Bitmap outImage = Bitmap.createScaledBitmap(inImage, mWidth, mHeight, true);

					FileOutputStream outFile = new FileOutputStream(mFilename);
					outImage.compress(Bitmap.CompressFormat.PNG, 100, outFile);					
					outFile.close();
					mPictureReady = true;
				}
				catch (Exception e)
				{
				}
			}

			return true;
		}

		public boolean resultCancel(Intent data)
		{
			return true;
		}
	}

	private class RabbitActivityCallback implements RabbitActivity.RabbitActivityCallbackIF
	{
		public void onStop()
		{
		}

		/**
		 * Releases any camera held but keeps mPreviewActive, so onResume reopens it and restarts
		 * preview. After TakePicture the next StartPreview reopens it.
		 */
		public void onPause()
		{
			_stopPreview();
		}

		public void onResume()
		{
			// Reopens with the last chosen facing and the existing texture.
			if (mPreviewActive)
			{
				_initCamera();
				if (mCamera != null)
					mCamera.startPreview();
			}
		}

		public void onDestroy()
		{
		}
	}

	private class RabbitPreviewCallback implements Camera.PreviewCallback
	{
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			try
			{
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				// Builds a bitmap from rgb at the camera's current preview size, mirrors it by the
				// flip flags and publishes it under the same lock GetPreview copies under.
				YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);
				RabbitDecodeYUV420SP(image.getYuvData(), size.width, size.height);

				if (rgb != null)
				{
					Bitmap srcImage = Bitmap.createBitmap(rgb, size.width, size.height, Bitmap.Config.ARGB_8888);
					synchronized(mPreviewLock)
					{
						Matrix m = new Matrix();
						// A -1 scale mirrors that axis; createBitmap with a matrix places the
						// result back at the origin.
						m.preScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
						mPreviewImage = Bitmap.createBitmap(srcImage, 0, 0, size.width, size.height, m, false);
					}
				}
			}
			catch (Exception e)
			{
				Log.v("examplesoft", "onPreviewFrame:Exception: " + e);
			}
		}
	}
}
