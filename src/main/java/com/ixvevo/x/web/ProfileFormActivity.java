/*
 * Form for creating or editing one profile. When started with a "profile_id" extra that names a
 * stored profile, it loads that profile into the fields, and saving overwrites it under the same
 * id. Otherwise it starts blank with port 80, and saving creates a new profile whose id Controller
 * assigns. Saving requires every field to be non-empty and then closes the form.
 */
package com.ixvevo.x.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.anext.xweb.R;

public class ProfileFormActivity extends Activity {

	private final int DEFAULT_PORT = 80;
	private EditText editTextProfile;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private EditText editTextHost;
	private EditText editTextPort;
	private Button saveButton;
	private Profile editProfile;
	private Controller controller;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_form);

        editTextProfile = (EditText) findViewById(R.id.editTextProfile);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextHost = (EditText) findViewById(R.id.editTextHost);
        editTextPort = (EditText) findViewById(R.id.editTextPort);
        
        
        final Activity activity = this;
        
        saveButton = (Button) findViewById(R.id.saveButton);
        // The listener is registered before controller is assigned below; clicks arrive only after
        // onCreate has returned, by which time controller is set.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Profile profile = new Profile();
            	
            	if (editProfile != null) {
            		// Reusing the loaded profile keeps its id, so setProfile overwrites the
            		// existing entry instead of adding a new one.
            		profile = editProfile;
            	}
            	
                profile.profileName = editTextProfile.getText().toString();
                profile.username = editTextUsername.getText().toString();
                profile.password = editTextPassword.getText().toString();
                profile.host = editTextHost.getText().toString();
                profile.port = editTextPort.getText().toString();
                
                // Any empty field shows an error dialog and returns without saving, leaving the
                // form open.
                if (profile.profileName.length() == 0 || 
                	profile.username.length() == 0 || 
                	profile.password.length() == 0 || 
                	profile.host.length() == 0 ||
                	profile.port.length() == 0) {
                		
                	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);

            		dlgAlert.setTitle(R.string.error);
            		dlgAlert.setMessage(R.string.completeAllFields);
            		dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            			
            			// Nothing else to do; pressing the button dismisses the dialog.
            			public void onClick(DialogInterface dialog, int whichButton) {
            			}
            		});
            		dlgAlert.setCancelable(true);
            		dlgAlert.create().show();
            		
                	return;
                }
                
                controller.setProfile(profile);
                ProfileFormActivity.this.finish();
            }

        });
                
        controller = new Controller(getApplicationContext());
        
        String profile_id = null;
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	// The id arrives as a String in decimal form, matching the preference keys.
        	profile_id = (String) extras.get("profile_id");
        } 
        
        if (profile_id != null && !profile_id.equals("")) {
            // An unknown id gives null, so the form falls back to new-profile mode.
            editProfile = controller.getProfile(profile_id);
        }
        
        if (editProfile != null) {
        	this.setTitle(R.string.editProfile);
        	editTextProfile.setText(editProfile.profileName);
            editTextUsername.setText(editProfile.username);
            editTextPassword.setText(editProfile.password);
            editTextHost.setText(editProfile.host);
            editTextPort.setText(String.valueOf(editProfile.port));
        } else{
        	this.setTitle(R.string.newProfile);
        	// Only new profiles get the default; edited ones keep their stored port.
        	editTextPort.setText(String.valueOf(DEFAULT_PORT));
        }
    }
}
