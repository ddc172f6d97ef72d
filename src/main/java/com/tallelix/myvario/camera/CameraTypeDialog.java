package com.tallelix.myvario.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.tallelix.myvario.R;

/**
 * Asks which kind of camera is being added. The caller reads the result code:
 * RESULT_MJPEG (1) for an MJPEG/VGA camera, RESULT_HD (2) for an HD camera, and
 * RESULT_CANCELED otherwise. No data Intent is returned.
 */
public class CameraTypeDialog extends Activity
{
	/**
	 * Both codes start at RESULT_FIRST_USER (1), so they never clash with RESULT_OK (-1) or
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_MJPEG = 1;
	public static final int RESULT_HD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android refuses window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_type_dialog);

		// Por defecto no se elige nada
		setResult(RESULT_CANCELED);

		((Button) findViewById(R.id.btn_cam_type_mjpeg)).setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_MJPEG);
				finish();
			}
		});

		((Button) findViewById(R.id.btn_cam_type_hd)).setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_HD);
				finish();
			}
		});

		((Button) findViewById(R.id.btn_cam_type_cancel)).setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
