/*
 * Full-screen view that collects the sender's name and a 10-digit phone number before the contacts
 * screen opens. On start it pre-fills both fields from the shared preferences file
 * PromoUtils.TTROTP_SETTINGS. Confirm skips OTP when the entered number equals the stored verified
 * one; otherwise an EnterOTPDialog checks the number and the result arrives through onOTPEnter.
 * Either path ends in onSMSOTPDone, which saves the details, marks them valid, starts
 * PromoContactsActivity and closes this screen.
 */
package com.dalsavia.games.Promotion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalsavia.games.otp_ttr.EnterOTPDialog;

public class PromoSenderActivity extends Activity implements View.OnClickListener,EnterOTPDialog.OnOTPEnterListener
{
	EditText name;
	EditText number;
	Button confirmBtn;
	Button backBtn;
		
	/**
	 * Looks up resources by name in the app's own package, so the layout and views need no
	 * generated R constants; Resources.getIdentifier returns 0 when the name is missing.
	 */
	public int getResourceIdByName(String className, String name) 
    {
    	String packageName = getPackageName();
    	Resources res = getResources();
    	int resource = res.getIdentifier(name, className, packageName);
    	return resource;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(getResourceIdByName("layout","promo_sender_view"));
        name = (EditText)findViewById(getResourceIdByName("id","editable_name"));
        number = (EditText)findViewById(getResourceIdByName("id","editable_number"));
        confirmBtn = (Button)findViewById(getResourceIdByName("id","confirm_button"));
        backBtn = (Button)findViewById(getResourceIdByName("id","backBtn"));
        confirmBtn.setOnClickListener(this);
        backBtn .setOnClickListener(this);
        // Pre-fills only when a number was previously verified; see getVerifiedPhone.
        String phone = getVerifiedPhone();
        if(phone != null)
        	number.setText(phone);
        String nameTxt = getVerifiedName();
        if(nameTxt != null)
        	name.setText(nameTxt);
    }
	
	private String getVerifiedName() {
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PromoUtils.TTROTP_SETTINGS, MODE_PRIVATE);
        try {
        	return settings.getString(PromoUtils.TTRSMS_NAME, null);
        } catch(Exception e) {
        	e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * The entered number is compared exactly as typed, so a stored number that differs in any
	 * character sends the user through OTP again.
	 */
	void onConfirmedPressed() {
		String phone = getVerifiedPhone();
		String enteredPhone = number.getText().toString();
		if(phone != null && phone.equals(enteredPhone))
			onSMSOTPDone(name.getText().toString(), number.getText().toString());
		else 
			validateOTPNumber(enteredPhone);
	}

	/**
	 * Returns the stored number if either the OTP flag or the SMS flag is set, else null; a
	 * missing flag defaults to false and yields null.
	 */
	String getVerifiedPhone() {
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PromoUtils.TTROTP_SETTINGS, MODE_PRIVATE);
		
        try {
            if(settings.getBoolean(PromoUtils.TTROTP_VALID, false) || settings.getBoolean(PromoUtils.TTRSMS_VALID, false) == true) {
            	return settings.getString(PromoUtils.TTROTP_MSISDN, null);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return null;        
	}

	/**
	 * Setting TTRSMS_VALID is what lets later visits pre-fill the form and skip OTP; commit writes
	 * synchronously before the contacts screen is started.
	 */
	void storeSenderDetails(String senderName, String phone) {
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PromoUtils.TTROTP_SETTINGS, MODE_PRIVATE);
        try {
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(PromoUtils.TTRSMS_VALID, true);
        	editor.putString(PromoUtils.TTRSMS_NAME, senderName);
        	editor.putString(PromoUtils.TTROTP_MSISDN, phone);
            editor.commit(); 
        } catch(Exception e) {
        	e.printStackTrace();
        }
        Log.d("PromoSenderActivity", PromoUtils.TTROTP_SETTINGS);
    } 
    
    void validateOTPNumber(String phone) {
		try {
			final EnterOTPDialog enterOTPDialog = new EnterOTPDialog(phone, this, this);
			enterOTPDialog.show();
			// However the dialog closes, its SMS listener is unregistered on dismissal.
			enterOTPDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					enterOTPDialog.unregisterSMSListener();
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void onClick(View v) {
    	int id = v.getId();
        // Ids are resolved by name on each click; the number must be exactly 10 characters, so a
        // 9- or 11-character entry only shows the toast.
        if (id == getResourceIdByName("id","confirm_button")) {
		    if(name.getText().toString() == null ||
		    		name.getText().toString().isEmpty() ||
		    		number.getText().toString() == null ||
		    		number.getText().toString().isEmpty() ||
		    		(number.getText().toString().length() != 10)) {
		    	Toast.makeText(this, "Please fill in name and 10 digit number", Toast.LENGTH_SHORT).show();
		    	return;
		    }
        	onConfirmedPressed();
		} else if (id == getResourceIdByName("id","backBtn")) {
			finish();
		}
      
    }

	@Override
	public void onOTPEnter(boolean result, String validatedPhone, String mobileNetwork, String circle, boolean isPrepaid) {
		// A false result closes the screen without saving anything.
		if(result == true) {
			onSMSOTPDone(name.getText().toString(), validatedPhone);
		} else {
			finish();
		}
	}
	
	void onSMSOTPDone(String senderName, String phone) {
    	// Keeps only the last 10 characters of a longer number: a 13-character value keeps
    	// characters 4 to 13, so stored numbers match the 10-character form checked on confirm.
    	if(phone != null && phone.length() > 10)
    		phone = phone.substring(phone.length() - 10);
        storeSenderDetails(senderName,phone);
        Intent intent = new Intent(this, PromoContactsActivity.class);
        startActivity(intent);
        finish();
	}
}
