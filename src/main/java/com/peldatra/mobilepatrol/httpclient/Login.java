/*
 * Builds a JSON login request from the user's credentials, company, device identifiers and build
 * details, posts it to the DEVICE_USER_LOGIN endpoint on port 9908 of the application's HOST, and
 * copies the server's reply into this object's public fields. Callers set the user name, password,
 * company, device UUID and device mark before calling execute(). They read session, organisation
 * and settings fields only after it returns true. The login name and password are also written
 * onto the shared MobilePatrolApp instance, so other code can reach them.
 */
package com.peldatra.mobilepatrol.httpclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.common.AppTool;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login{
    /**
     * Until the setters run, these defaults are what execute() sends.
     */
    public String user_name="test_user";
    public String user_password="test_password";
    public String ogp_user_name="ogp_user_name";
    public String company_name="text_company";
    public Context context;
	public int api_user_id=0;
	public String device_uuid=null;
	public String session_uuid=null;
	public String user_icon64=null;
	public String ogp_base_url=null;
	public String ogp_about_url=null;
	public String service_groups=null;
	public String service_categorys=null;
	public int user_id=0;
	public int org_id=0;
	public String org_name=null;
	public String debug_trac=null;
	public String device_mark=null;
	/**
	 * Holds 99 until a reply body is parsed, then the server's error_code, where 0 means success.
	 */
	public int service_error_code=99;

	/**
	 * These settings are assigned only while parsing a successful reply, so after a failed login
	 * they keep their earlier values.
	 */
	public int auto_location=0;
	public int auto_send=0;
	public int min_updates=0;
	public int track=0;
	public int automatch=0;
	public int offline_login;
	public int gps_range;
	public int open_gps;	
	public String sys_version;
	public String timezone;
	public String utc;
	public String download_api;
	public int photo_valid_time;
	public int photo_rate;
	public int use_camera;
	public int use_sound;
	public int qrcode;
	public int maptype;
	public int role_id;
	
	public String locale=Locale.getDefault().toString();
 	public Login(Context context){
        this.context=context;
     }
 	
 	/**
 	 * The result depends only on user_name and mac, so setUserName must run first if the name
 	 * should count. The same name and MAC always give the same UUID string.
 	 */
 	public String getDeviceUUID(String mac)
    { 
    	final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);        
        final String tmDevice, tmSerial;       
        tmDevice = "MPApp";
        tmSerial = "MPAppSn";
        final String androidId = "ANDROID-VSD-MPAPI"+user_name+mac;
        // The most significant 64 bits come from the int hash of the combined string, widened to
        // long. The least significant bits come from the hash of the fixed device text, shifted
        // into the upper half and ORed with the hash of the fixed serial text.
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
	
	public int getApiUserId() {
		return api_user_id;
	}
	
	public void setDeviceUuid(String device_uuid) {
		this.device_uuid = device_uuid;
	}
	
	public String getDeviceUuid() {
		return device_uuid;
	}
	
	public String getSessionUuid() {
		return session_uuid;
	}
	
	/**
	 * Returns true only when the POST gets a 2xx status and the body has error_code 0 with every
	 * required key present. Any JSON, URL, status, I/O or parsing failure returns false.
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
			 // org.json drops a key whose value is null, so an unset device_uuid, debug_trac or
			 // device_mark is left out of the request, not sent as null.
			 parmas.put("device_uuid", this.device_uuid);		
			 parmas.put("device_manufacturer", getManufacturer());
			 parmas.put("device_model", getModel());
			 parmas.put("app_mark", myApp.appmarker);
			 parmas.put("mpapi_host", myApp.HOST);
			 parmas.put("device_mark", device_mark);
					} 
		 catch (JSONException e) {
			return false;

		}
		 HttpClient client = new DefaultHttpClient();
		 try {
			    HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //设置连接超时
			    HttpConnectionParams.setSoTimeout(client.getParams(), 15000); //设置读取超时
			 // These are stored before the request is sent, so they stay on the application object
			 // even when the login fails.
			 myApp.login_name = user_name;
			 myApp.login_password = user_password;
			 String srce="http://"+myApp.HOST+":9908/DEVICE_USER_LOGIN";
			 // For example, a HOST of "localhost" fails here: the name alternative needs a dot
			 // followed by 2–6 letters, and the IPv4 alternative needs four numeric groups. The
			 // method then returns false without any network call.
			 if(isCompleteUrl(srce)==false)
				 {
				 return false;
				 }
			 HttpPost httpPost = new HttpPost(srce);
		        httpPost.addHeader("Content-Type", "application/json");
		       
					httpPost.setEntity(new StringEntity(parmas.toString(),"utf-8"));
 
		        HttpResponse httpResponse = client.execute(httpPost);
		     int s=httpResponse.getStatusLine().getStatusCode();
		     if (s<200||s>=300)
			 {
		    	 return false;
		    }
		        String rev=EntityUtils.toString(httpResponse.getEntity());
			 try {
				JSONObject json = new JSONObject(rev);
				// getInt throws when error_code is missing, and the outer catch turns that into
				// false.
				service_error_code = json.getInt("error_code");
				Log.i("返回的参数",service_error_code+"");
				if(service_error_code==0)
					 {		
					Log.i("Login ", "rev: " + rev);
					// Keys read with getInt or getString are required, and they are assigned in
					// order. A missing key part-way through leaves the earlier fields updated
					// while execute() returns false.
					api_user_id=json.getInt("api_user_id");
					device_uuid=json.getString("device_uuid");
					session_uuid=json.getString("session_uuid");
					ogp_user_name=json.getString("user_name");
					user_id=json.getInt("user_id");
					org_name=json.getString("org_name");
					org_id=json.getInt("org_id");
					// These keys are optional: the URLs become empty strings when absent, and the
					// group and category lists become the text "[]".
					ogp_base_url = json.optString("ogp_base_url");
					ogp_about_url = json.optString("ogp_about_url");	
					service_groups = json.optString("service_groups", "[]");
					service_categorys = json.optString("service_categorys", "[]");	
					use_camera=json.getInt("use_camera");
					use_sound=json.getInt("use_sound");
					qrcode=json.getInt("qrcode");
					maptype=json.getInt("maptype");
					role_id=json.getInt("role_id");
					offline_login=json.getInt("offline_login");
					gps_range=json.getInt("gps_range");
					open_gps=json.getInt("open_gps");
					sys_version=json.getString("sys_version");
					timezone=json.getString("timezone");
					utc=json.getString("utc");
					download_api=json.getString("download_api");
					photo_valid_time=json.getInt("photo_valid_time");
					photo_rate=json.getInt("photo_rate");
					auto_location=json.getInt("auto_location");
					auto_send=json.getInt("auto_send");
					min_updates=json.getInt("min_updates");
					track=json.getInt("track");
					automatch=json.getInt("automatch");
					Log.i("Login", "base_url: " + ogp_base_url);
					Log.i("Login", "about_url: " + ogp_about_url);
					// The icon is always the bundled default image encoded as a PNG data URI,
					// whatever the server returns.
					Bitmap default_user_icon_bitmap=BitmapFactory.decodeResource(myApp.getResources(),R.drawable.default_user_icon);
					user_icon64="data:image/png;base64,"+AppTool.bitmapToBase64(default_user_icon_bitmap);
					return true;
				}
				else {
					return false;
				}
				}
				 catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			
			}
		 catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				// Runs on every path after the client exists, releasing its connections whether
				// the request succeeded, failed or threw.
				client.getConnectionManager().shutdown();
			}
			 
		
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
	
	 // checks that the text is a complete http/ftp/https URL with a host name or IPv4 address
	 public boolean isCompleteUrl(String s) { 
		 String regex = "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
		 Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);  
	        Matcher matcher = pattern.matcher(s);
	        
	        if(matcher.find()!=true)
	        {
	        return false;
	        }
	        else if(matcher.matches()!=true) { 
	        	return false;
	        }
	        return true;
	    } 

	 
	
}
