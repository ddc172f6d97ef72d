/*
 * Loads the camera's stored e-mail rows, putting the first sender into the two text fields and the
 * recipients into mAdapter, which is the list the user edits. addRecipient and onListItemClick
 * change only that adapter. save checks the fields and hands SaveTask one list with the sender
 * first and the recipients after it. SaveTask sends that list to the camera off the UI thread and
 * rewrites the database only once the camera answers 200, so a failed save leaves both the camera
 * and the stored rows unchanged.
 */
package com.tallelix.myvario.camera;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.tallelix.myvario.DataBaseHelper;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.CameraEmail;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Edits the alert e-mails of a camera: the sender account (address and password) and up to four
 * recipients. Saving sends them to the camera (setMail) and, when it accepts them, replaces the
 * camera's CameraEmail rows. Extra "Camera": the camera. Tapping a recipient removes it.
 */
public class EmailList extends ListActivity
{
	private static final String LOG_TAG = "EmailList";

	/** Recipients the camera's set_mail.cgi takes. */
	private static final int MAX_RECIPIENTS = 4;

	private NexhoApplication mApplication;
	private Camera mCamera;
	private EditText mETsender;
	private EditText mETsenderPwd;
	private EditText mETrecipient;
	private ArrayAdapter<CameraEmail> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_list);

		mApplication = (NexhoApplication) getApplication();
		mCamera = (Camera) getIntent().getSerializableExtra("Camera");

		mETsender = (EditText) findViewById(R.id.et_email_sender);
		mETsenderPwd = (EditText) findViewById(R.id.et_email_sender_pwd);
		mETrecipient = (EditText) findViewById(R.id.et_email_recipient);

		// Rows are looked up by the camera's IP address; a null result is treated as a camera with
		// no e-mails.
		List<CameraEmail> emails = mApplication.getDbHelper().getCameraEmails(mCamera.getIpAddress());
		if (emails == null)
			emails = new ArrayList<CameraEmail>();
		// Only the first sender fills the fields; removeSenders drops every sender row from the
		// recipient list.
		List<CameraEmail> senders = CameraEmail.getSenders(emails);
		if (!senders.isEmpty())
		{
			mETsender.setText(senders.get(0).getEmail());
			mETsenderPwd.setText(senders.get(0).getPassword());
		}
		// The rows are copied into a new ArrayList because the adapter's add and remove calls need
		// a list that can grow and shrink.
		mAdapter = new ArrayAdapter<CameraEmail>(this, R.layout.email_list_item, R.id.tv_email,
				new ArrayList<CameraEmail>(CameraEmail.removeSenders(emails)));
		setListAdapter(mAdapter);

		((Button) findViewById(R.id.b_email_add)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addRecipient();
			}
		});

		((Button) findViewById(R.id.b_email_save)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		mAdapter.remove(mAdapter.getItem(position));
		mAdapter.notifyDataSetChanged();
	}

	private void addRecipient()
	{
		String email = mETrecipient.getText().toString().trim();
		// The text is trimmed first, so an empty field fails the pattern and shows the invalid
		// message.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			Toast.makeText(getApplicationContext(), R.string.cam_email_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// This check runs after validation, so with four recipients listed a fifth valid address
		// shows the max message instead.
		if (mAdapter.getCount() >= MAX_RECIPIENTS)
		{
			Toast.makeText(getApplicationContext(), R.string.cam_email_max, Toast.LENGTH_SHORT).show();
			return;
		}
		mAdapter.add(new CameraEmail(0, email, mCamera.getIpAddress()));
		mAdapter.notifyDataSetChanged();
		mETrecipient.setText("");
	}

	private void save()
	{
		String sender = mETsender.getText().toString().trim();
		// The password is not trimmed, so leading and trailing spaces are sent as typed.
		String pwd = mETsenderPwd.getText().toString();
		if (sender.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(sender).matches())
		{
			Toast.makeText(getApplicationContext(), R.string.cam_email_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty sender is accepted only when there are no recipients; that case sends empty
		// strings and an empty list, and stores no rows.
		if (sender.length() == 0 && mAdapter.getCount() > 0)
		{
			Toast.makeText(getApplicationContext(), R.string.cam_email_sender_required, Toast.LENGTH_SHORT).show();
			return;
		}
		// The sender goes first, then the recipients in the order the adapter lists them.
		List<CameraEmail> emails = new ArrayList<CameraEmail>();
		if (sender.length() > 0)
			emails.add(new CameraEmail(0, sender, mCamera.getIpAddress(), CameraEmail.TYPE_SENDER, pwd));
		for (int i = 0; i < mAdapter.getCount(); i++)
			emails.add(mAdapter.getItem(i));
		new SaveTask().execute(emails);
	}

	private class SaveTask extends AsyncTask<List<CameraEmail>, Void, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(EmailList.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(getString(R.string.cam_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(List<CameraEmail>... params)
		{
			List<CameraEmail> emails = params[0];
			List<CameraEmail> senders = CameraEmail.getSenders(emails);
			// With no sender in the list, empty strings are sent for both the address and the
			// password.
			String sender = senders.isEmpty() ? "" : senders.get(0).getEmail();
			String pwd = senders.isEmpty() ? "" : senders.get(0).getPassword();

			CameraConnection conn;
			try
			{
				conn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
			}
			catch (UnknownHostException e)
			{
				// An unresolvable camera address ends the task before any request is made.
				return R.string.cam_error_no_connection;
			}
			HttpResponse resp = conn.setMail(sender, pwd, CameraEmail.removeSenders(emails));
			// A null response or any non-200 status returns errorOf's message id and leaves the
			// stored rows untouched.
			if (resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return CameraConnection.errorOf(resp);
			CameraConnection.bodyOf(resp);

			// The camera took them: the stored rows now match it.
			DataBaseHelper helper = mApplication.getDbHelper();
			// All rows for this IP are deleted and then rewritten, including the sender row with
			// its password.
			helper.deleteCameraEmails(mCamera.getIpAddress());
			for (CameraEmail e : emails)
				helper.insert(e);
			return R.string.cam_email_saved;
		}

		@Override
		protected void onPostExecute(Integer message)
		{
			// The activity's window may already be gone, in which case dismiss throws
			// IllegalArgumentException; that is logged rather than allowed to crash.
			try
			{
				if (dialog.isShowing())
					dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "SaveTask", e);
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			// Only a successful save closes the screen, so after an error the user's edits stay on
			// screen for another try.
			if (message == R.string.cam_email_saved)
				finish();
		}
	}
}
