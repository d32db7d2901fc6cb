package net.fenvofen.middleschool;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;

/**
 * 闪光灯
 */
public class PgLight extends PgBaseActivity implements
		SurfaceHolder.Callback {

	/**
	 * Uses the camera flash as a torch. The camera is opened through the preview surface's
	 * callbacks.
	 */
	SurfaceView mSurfaceView;
	private Camera mCamera = null;
	private Camera.Parameters mParameters;
	ToggleButton tbLight = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置主题
		setTheme(Helper.mThemeId);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pg_light);

		// 不显示状态栏时全屏
		if (Helper.showStateBar == 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 开启夜间模式
		Helper.SettingNight(this);

		// 摄像头预览界面
		try {
			mSurfaceView = (SurfaceView) this.findViewById(R.id.surface_camera);
			SurfaceHolder mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
			// Older Android versions need push-buffer surfaces for camera preview; newer ones
			// ignore this setting.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (Exception e) {
			Toast.makeText(this, "无法使用闪光灯！", Toast.LENGTH_SHORT).show();
		}

		// 开关
		tbLight = (ToggleButton) this.findViewById(R.id.tbLight);
		tbLight.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// mCamera exists only after surfaceCreated. Toggles made before then change
				// nothing.
				if (mCamera != null) {
					if (!isChecked) {
						mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					} else {
						mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					}
					mCamera.setParameters(mParameters);
				}
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// surfaceCreated opens the camera, and it always runs before surfaceChanged; without a
		// camera there is nothing to set.
		if (mCamera == null) {
			return;
		}
		mParameters = mCamera.getParameters();

		mParameters.setPictureFormat(PixelFormat.JPEG);
		// Set FocusMode
		mParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		// Set Preview Display Size (only a size the camera lists; setParameters refuses others)
		Camera.Size size = mCamera.new Size(320, 240);
		if (mParameters.getSupportedPreviewSizes().contains(size)) {
			mParameters.setPreviewSize(320, 240);
		}
		// Set Picture Display Size
		if (mParameters.getSupportedPictureSizes().contains(size)) {
			mParameters.setPictureSize(320, 240);
		}

		// 设置闪光灯模式为打开
		mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
		// The listener fires only if the state actually changes. mParameters is already set at
		// this point, so the listener can use it.
		tbLight.setChecked(true);

		mCamera.setParameters(mParameters);
		// Set Preview Display
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open takes the first back-facing camera and returns null if there is none; it
		// throws if another app holds the camera.
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			Toast.makeText(this, "无法使用闪光灯！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			mCamera.stopPreview();
			mCamera.release();
		} catch (Exception e) {
		}
	}
}
