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
import android.widget.TextView;

import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.dbentities.Camera;

/**
 * Actividad con un cuadro de diálogo para que el usuario introdzaca la
 * contraseña de acceso a la cámara.
 */
public class CameraPasswordDialog extends Activity {

    private final static String LOG_TAG = "CameraPswDialog";

    /**
     * Elemento gráfico con el botón Ok.
     */
    private Button mBtn_OK;
    /**
     * Elemento gráfico con el botón Cancel.
     */
    private Button mBtn_CANCEL;
    /**
     * Elemnto gráfico con el cuadro en el que se tiene que introducir la
     * ontraseña.
     */
    private EditText mPasswordText;
    /**
     * Elemento gráfico con el título.
     */
    private TextView mTittle;
    /**
     * La cámara a la que se le tiene que indicar la contraseña.
     */
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera_password_dialog);

        // The result is preset to canceled, so leaving without pressing OK, for example with the
        // back key, reports a cancel.
        setResult(RESULT_CANCELED);

        // Obtiene la cámara a la que se le tiene que indicar la contraseña.
        mCamera = (Camera) getIntent().getSerializableExtra("Camera");

        mBtn_OK = (Button) findViewById(R.id.btn_ok);
        mBtn_CANCEL = (Button) findViewById(R.id.btn_cancel);
        mPasswordText = (EditText) findViewById(R.id.et_password);
        mTittle = (TextView) findViewById(R.id.tv_tittle);

        initializeElements();

        setElementsActions();

    }

    /**
     * Inicializa los elementos gráficos.
     */
    private void initializeElements() {
        // OK stays disabled until the text is longer than 5 characters, which means at least 6.
        mBtn_OK.setEnabled(false);
        mTittle.setText(getString(R.string.camera_pwd_dialog_tittle) + " ["
                + mCamera.getName() + "]");
    }

    /**
     * Establece las acciones de los elementos gráficos de esta actividad.
     */
    private void setElementsActions() {

        mBtn_OK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The password is set on the copy read from the intent and returned under the same
                // "Camera" key. RESULT_FIRST_USER marks the entry as accepted.
                mCamera.setPwd(mPasswordText.getText().toString());
                Intent data = new Intent();
                data.putExtra("Camera", mCamera);
                setResult(RESULT_FIRST_USER, data);
                finish();
            }
        });

        mBtn_CANCEL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mPasswordText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This enables OK at 6 or more characters and disables it again when the text
                // drops below that.
                if (mPasswordText.getText().toString().length() > 5) {
                    mBtn_OK.setEnabled(true);
                } else {
                    mBtn_OK.setEnabled(false);
                }
            }

        });
    }

}
