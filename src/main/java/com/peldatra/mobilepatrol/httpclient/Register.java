/*
 * Builds a JSON registration request with the same credential and device fields that login uses,
 * plus a fixed app mark and a registration time, and posts it to USER_REGISTER on port 9908 of the
 * application's HOST. Callers set the user name, password, company, device UUID, device mark and
 * registration time before execute(). Only the server's error code is kept from the reply.
 */
package com.peldatra.mobilepatrol.httpclient;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Register{
    public String user_name="test_user";
    public String user_password="test_password";
    public String company_name="text_company";
    public String register_time;
    public Context context;
	public String device_uuid=null;
	public String debug_trac=null;
	public String device_mark=null;
	public int service_error_code=99;
	
	
 	public Register(Context context){
        this.context=context;
     }

 	/**
 	 * Uses the same derivation as the login class: the same user name and MAC produce the same
 	 * UUID there and here.
 	 */
 	public String getDeviceUUID(String mac)
    { 
    	final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);        
        final String tmDevice, tmSerial;       
        tmDevice = "MPApp";
        tmSerial = "MPAppSn";
        final String androidId = "ANDROID-VSD-MPAPI"+user_name+mac;
        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();

    }
     
	public void setUserName(String name) {
		this.user_name = name;
	}
	
	public void setUserPassword(String password) {
		this.user_password = password;
	}
	
	public void setCompany_Name(String company)
	{
	  this.company_name = company ;	
	}
	
	public void setDevice_mark(String device_marks)
	{
	  this.device_mark = device_marks ;	
	}
	
	public void setDeviceUuid(String device_uuid) {
		this.device_uuid = device_uuid;
	}
	
	public void setRegister_time(String time) {
		this.register_time = time;
	}
	
	/**
	 * Returns true only for a 2xx status whose body has error_code 0. Every other outcome,
	 * including exceptions, reaches the final return false.
	 */
	public boolean execute() {
		 final JSONObject parmas = new JSONObject();
		 MobilePatrolApp myApp=(MobilePatrolApp)context.getApplicationContext();
		 String os_info="Android"+" "+getBuildVersionRelease();
		 String os_version=myApp.getVersion();
		 int api_levle=getSdkInt();
		 try {
			 parmas.put("login_id",user_name);
			 parmas.put("password",user_password);
			 parmas.put("company_name", company_name);
			 parmas.put("device_ostype", os_info);
			 parmas.put("device_api_level", api_levle);
			 parmas.put("device_osversion", os_version);
			 parmas.put("debug_trac", debug_trac);
			 parmas.put("device_uuid", this.device_uuid);		
			 parmas.put("device_manufacturer", getManufacturer());
			 parmas.put("device_model", getModel());
			 // The app mark sent here is a fixed literal, while the login request sends the
			 // application's appmarker field.
			 parmas.put("app_mark", "MPAppBD");
			 parmas.put("mpapi_host", myApp.HOST);
			 parmas.put("device_mark", device_mark);
			 // A null register_time is dropped from the JSON, not sent.
			 parmas.put("register_time", register_time);
					} 
		 catch (JSONException e) {
			return false;

		}
			 // The client is created and configured before the try, so the finally that shuts it
			 // down covers only the part from building the entity onward.
			 HttpClient client = new DefaultHttpClient();
			    HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //设置连接超时
			    HttpConnectionParams.setSoTimeout(client.getParams(), 15000); //设置读取超时
			 myApp.login_name = user_name;
			 myApp.login_password = user_password;
			 HttpPost httpPost = new HttpPost("http://"+myApp.HOST+":9908/USER_REGISTER");
		        httpPost.addHeader("Content-Type", "application/json");
		       try {
					httpPost.setEntity(new StringEntity(parmas.toString(),"utf-8"));

		        HttpResponse httpResponse = client.execute(httpPost);
		        int s=httpResponse.getStatusLine().getStatusCode();
		        // Non-2xx responses skip body parsing entirely, and service_error_code keeps its
		        // previous value.
		        if(s>=200&&s<300)
		        {
		        	String rev=EntityUtils.toString(httpResponse.getEntity());
		        	   try {
							JSONObject json = new JSONObject(rev);
							service_error_code = json.getInt("error_code");
							// A nonzero code leaves the inner block without returning, so control
							// falls through to return false.
							if(service_error_code==0)
								 {		
								Log.i("Login ", "rev: " + rev);
							return true;
								}
							}
		        	   catch (Exception e) {
							e.printStackTrace();
						}		        
		        }
		       } 
		       
		       catch (IllegalStateException e) {
		    	   e.printStackTrace();
		       } catch (IOException e) {
		    	   e.printStackTrace();
		       } finally {
		    	   client.getConnectionManager().shutdown();
		       }
		return false;
		 
	}
    public String getPhoneNumber(){       
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);       
        return tm.getLine1Number();     
	}
	
	public int getSdkInt(){        
        return Build.VERSION.SDK_INT;
	  }
	public String getBuildVersionRelease(){        
        return Build.VERSION.RELEASE;
	  }
	public String getModel(){        
        return Build.MODEL;
	  }
	public String getManufacturer(){        
        return Build.MANUFACTURER;
	  }
	
	
	
}
