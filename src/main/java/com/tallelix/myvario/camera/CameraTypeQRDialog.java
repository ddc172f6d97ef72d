/*
 * Shows a title-less dialog where the user types a code and returns it to the caller. The
 * activity's result is RESULT_CANCELED unless OK is pressed, and OK can only be pressed while the
 * field holds exactly 24 characters. On OK, the upper-cased text goes back under the
 * "RESULT_STRING" extra.
 */
package com.tallelix.myvario.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.tallelix.myvario.R;

public class CameraTypeQRDialog extends Activity
{
	private Button mBtn_OK;
	private Button mBtn_CANCEL;
	private EditText mUIDText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_typeqr_dialog);
	
		// Por defecto no OK
		setResult(RESULT_CANCELED);
			
		mBtn_OK = (Button) findViewById(R.id.btn_ok);
		mBtn_CANCEL = (Button) findViewById(R.id.btn_cancel);
		mUIDText = (EditText) findViewById(R.id.et_uid);
		
	    initializeElements();
	    setElementsActions();
	}

	/**
	 * Initialize elements
	 */
	private void initializeElements()
	{
		// The field starts empty, so OK stays disabled until the text watcher sees a valid length.
		mBtn_OK.setEnabled(false);
	}
	
	private void setElementsActions()
	{
		mBtn_OK.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent auxIntent = new Intent();
				// The text is upper-cased only here, so the 24-character check applies to the text
				// as typed.
				auxIntent.putExtra("RESULT_STRING", mUIDText.getText().toString().toUpperCase());
				setResult(RESULT_OK, auxIntent);
				finish();
			}
		});
		
		mBtn_CANCEL.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent auxIntent = new Intent();
				// An empty string is sent so that a caller reading "RESULT_STRING" after Cancel
				// gets "" rather than a missing extra.
				auxIntent.putExtra("RESULT_STRING", "");
				setResult(RESULT_CANCELED, auxIntent);
				finish();
			}
		});
		
		mUIDText.addTextChangedListener(new TextWatcher()
		{
		    @Override
		    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
		    {}

		    @Override
		    public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
		    {}

		    @Override
		    public void afterTextChanged(Editable cs) {
		    	// Only exactly 24 characters enable OK, so 23 or 25 characters both disable it
		    	// again.
		    	if (mUIDText.getText().toString().length() == 24)
		    	{
		    		mBtn_OK.setEnabled(true);
		    	}
		    	else
		    	{
		    		mBtn_OK.setEnabled(false);
		    	}
		    }
		});
	}
}
