/*
 * Starts MqttService with the same action as the launching intent, then finishes at once without
 * showing any screen.
 */
package com.peldatra.mobilepatrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peldatra.mobilepatrol.service.MqttService;

public class DummyActivity extends Activity {
	
	@Override
	public void onCreate (Bundle icicle) {
		 super.onCreate (icicle);
		 Intent intent = getIntent ();
		 Intent intent_service = new Intent (this,MqttService.class);
		 intent_service.setAction (intent.getAction ());
		 startService(intent_service);
		 finish ();
	}

}
