/*
 * Splash screen that gates the app behind a PIN. After initNetworking and sign-in it registers a
 * PinListener with BackendManager; the PIN it receives is compared with the one stored in the
 * "settings" preferences. A match opens MainActivity, otherwise a numeric dialog repeats until the
 * right PIN is entered or the user cancels. A listener error or a cancel finishes the activity,
 * and MainActivity opens no sooner than two seconds after this object was built.
 */
package de.lanbevan.multioberhausen.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;

public class SplashActivity extends AppCompatActivity {
	
	private final int delayMillis = 2000;
	/**
	 * Taken when the object is constructed, before onCreate runs.
	 */
	private final long startTime =  System.currentTimeMillis();
	SharedPreferences prefs;
	
	/**
	 * The PIN from the backend, which the dialog compares input against.
	 */
	private String pin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
		
		prefs = getSharedPreferences("settings", MODE_PRIVATE);
		
		MultiApplication.getInstance().initNetworking();
		
		// before we can do anything that uses the firebase sdk, we need to get authenticated
		BackendManager.getInstance().whenSignedIn(new OnCompleteListener<com.google.firebase.auth.d>() {
			@Override
			public void onComplete(Task<com.google.firebase.auth.d> task) {
				final BackendManager backend = BackendManager.getInstance();
				backend.addConfigListener(new BackendManager.PinListener() {
					@Override
					public void onPin(String pinValue) {
						pin = pinValue;
						
						// The stored value is only written after a correct entry, so a returning
						// user whose PIN still matches skips the dialog.
						if (prefs.getString("pin", "").equals(pinValue)) {
							openMainActivity();
						} else {
							//... Show dialog and check input code
							showPinDialog();
						}
					}
					
					@Override
					public void onError() {
						SplashActivity.this.finish();
					}
				});
			}
		});
	}
	
	private void showPinDialog() {
		final EditText input = new AppCompatEditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Any exception while building or showing the dialog is caught and ignored, leaving the
		// splash on screen.
		try {
			new AlertDialog.Builder(this)
					.setView(input)
					.setTitle(R.string.pin_dialog_title)
					.setPositiveButton(R.string.pin_dialog_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// A wrong entry opens a fresh dialog; a correct one is saved so the
							// next launch skips the prompt.
							if (input.getText().toString().equals(pin)) {
								prefs.edit().putString("pin", input.getText().toString()).apply();
								openMainActivity();
							} else {
								showPinDialog();
							}
						}
					})
					.setNegativeButton(R.string.pin_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashActivity.this.finish();
						}
					})
					.show();
		}catch (Exception e) {}
	}
	
	/**
	 * Launch the MainActivity once the splash has been shown for at least two seconds,
	 * remove splash.
	 */
	private void openMainActivity() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
				// Called after startActivity and finish so the switch fades instead of using the
				// default animation.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		};
		
		// Example: if the PIN is accepted 500ms after start, the runnable is posted with a delay
		// of about 2000 - 500 = 1500ms; after 2000ms it runs at once.
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed >= delayMillis) {
			r.run();
		} else {
			findViewById(R.id.activity_splash).postDelayed(r, startTime + delayMillis - System.currentTimeMillis());
		}
	}
	
	
}
