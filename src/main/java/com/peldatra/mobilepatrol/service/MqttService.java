/*
 * Keeps an MQTT connection to the broker open for the app as an Android started service and turns
 * arriving broker messages into stored messages, notifications and broadcasts. Callers send action
 * intents through the static helpers or startService, and onStartCommand dispatches them to start,
 * stop, subscribe, unsubscribe or publish. Connect, disconnect and ping run off the main thread in
 * BackgroundAsyncTask, and the asyn_task_running flag keeps start, stop and reconnect from
 * launching a second task while one is running. The shared mClient is built in connect() and set
 * back to null on disconnect, lost connection or destroy, so the next connect builds a fresh
 * client. Every connectivity change re-sends ACTION_START, and preCommandStart then decides
 * whether to ping a live link, go offline, or fall through to a new connect.
 */
package com.peldatra.mobilepatrol.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.peldatra.mobilepatrol.MainActivity;
import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.common.VsdMessage;
import com.peldatra.mobilepatrol.utils.DateFormatUtil;

import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MqttCallback so the client reports lost connections, arrived messages and finished
 * deliveries back to this instance, which connect() registers with setCallback.
 */
public class MqttService extends Service implements MqttCallback {

	/**
	 * Loaded and written only in connect(), where it holds a boolean keyed by the client uuid that
	 * records whether this client has subscribed before.
	 */
	private SharedPreferences prefs;

	public static final String DEBUG_TAG = "MqttService"; // for logging

	/**
	 * Broadcast from onTaskRemoved when the app's task is removed.
	 */
	public static final String JOB_ACTION = "com.peldatra.vsmp.JOB_SCHEDULE";

	public static final String MQTT_UPDATE_MESSAGE_STATE_ACTION = "com.peldatra.mpapp.MQTT_UPDATE_MESSAGE_STATE";

	public static final String MQTT_TASK_REMOVED_ACTION = "com.peldatra.mpapp.MQTT_TASK_REMOVED";

	/**
	 * Broadcast after each stored incoming message, with MQTT_MESSAGE_ARRIVED set to true as an
	 * extra.
	 */
	public static final String MQTT_NEW_MESSAGE_ACTION = "com.peldatra.mpapp.MQTT_NEW_MESSAGE";

	/**
	 * Broadcast by send_broadcast_for_online_state with a boolean "online" extra.
	 */
	public static final String MQTT_ONLINE_STATE_CHANGE = "MQTT_ONLINE_STATE_CHANGE";

	public static final String MQTT_MESSAGE_ARRIVED = "MQTT_MESSAGE_ARRIVED";

	public static final String MQTT_MESSAGE_STATE_UPDATE = "MQTT_MESSAGE_ARRIVED";

	// URL format of the MQTT broker (host, port).
	private static final String MQTT_URL_FORMAT = "tcp://%s:%d";

	// the port at which the broker is running.
	private static final int MQTT_PORT = 1883;

	// 600 seconds, sets the keep alive interval
	private static final int MQTT_KEEP_ALIVE = 10 * 60 * 1000;

	/**
	 * With a clean session the broker keeps no subscriptions between connections, which is why
	 * connect() subscribes to every topic again each time it connects.
	 */
	private static final boolean MQTT_CLEAN_SESSION = true;

	// Set whether the connection is clean or persistent

	public static final String ACTION_START = "MqttService.START";
	// Action to start the MQTTService

	public static final String ACTION_STOP = "MqttService.STOP";
	// Action to stop the MQTTService

	private static final String ACTION_KEEPALIVE = "MqttService.KEEPALIVE";

	private static final String ACTION_KEEPALIVE_BREAK = "MqttService.KEEPALIVE_BREAK";

	public static final String ACTION_RECONNECT = "MqttService.RECONNECT";

	/**
	 * The subscribe intent carries "sub_topic_list" and "sub_qos_list" extras, unsubscribe carries
	 * "unsub_topic_list", and publish carries "topic", "message" and "qos".
	 */
	public static final String ACTION_SUBSCRIBE = "MqttService.SUBSCRIBE";

	public static final String ACTION_UNSUBSCRIBE = "MqttService.UNSUBSCRIBE";

	public static final String ACTION_PUBLISH = "MqttService.PUBLISH";

	private ConnectivityManager mConnectivityManager;

	/**
	 * Created once in onCreate, and connect() fills in the user name and password again on every
	 * connect.
	 */
	private MqttConnectOptions mOpts;
	private MemoryPersistence mMemStore;
	/**
	 * File persistence kept in the app cache directory; the memory store is used only when this is
	 * null.
	 */
	private MqttDefaultFilePersistence mDataStore;

	/**
	 * Used as the MQTT client id, and connect() overwrites it with the app's client uuid before it
	 * builds a client.
	 */
	private String mDeviceId = "mqtt-android-002";

	/**
	 * Null means there is no client, so each method checks it or goes through isConnected() before
	 * use.
	 */
	private MqttClient2 mClient = null;

	/**
	 * Set in onPreExecute and cleared in onPostExecute, so it stays true for the whole background
	 * operation and blocks new tasks from start, stop, reconnect and preCommandStart.
	 */
	private boolean asyn_task_running = false;

	private boolean subscribed = false;

	public static final int MQTT_QOS_0 = 0;
	public static final int MQTT_QOS_1 = 1;
	public static final int MQTT_QOS_2 = 2;

	/**
	 * Operation codes passed as the first and only parameter to BackgroundAsyncTask.execute.
	 */
	public static final int ASYN_TASK_CONNECT = 100;
	public static final int ASYN_TASK_DISCONNECT = 101;
	public static final int ASYN_TASK_SUBSCRIBE = 102;
	public static final int ASYN_TASK_PUBLISH = 103;
	public static final int ASYN_TASK_PING = 104;

	/**
	 * doInBackground never changes its result from ASYN_TASK_STATE_UPDATE, so every finished task
	 * reports the online state.
	 */
	public static final int ASYN_TASK_STATE_UPDATE = 200;
	public static final int ASYN_TASK_STATE_STARTED = 201;
	public static final int ASYN_TASK_STATE_STOPPED = 202;

	/**
	 * Runs one connect, disconnect or ping operation on a worker thread, then reports the state on
	 * the main thread.
	 */
	public class BackgroundAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			// Set on the main thread before the worker starts, so a second start request arriving
			// right after execute already sees the task as running.
			asyn_task_running = true;
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result = ASYN_TASK_STATE_UPDATE;
			Integer op = params[0];
			// Only params[0] is read. Codes without a case do nothing but still lead to a state
			// broadcast.
			switch (op) {
			case ASYN_TASK_CONNECT:
				connect();
				break;
			case ASYN_TASK_DISCONNECT:
				disconnect();
				break;
			case ASYN_TASK_PING:
				try {
					Log.i(MqttService.DEBUG_TAG, "doInBackgroud: wakeup_pingreq --------- ");
					// connectionLost may have cleared mClient on the client's own thread, so it is
					// checked just before the ping.
					if (mClient != null) {
						mClient.wakeup_pingreq();
					}
				} catch (MqttException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer state) {
			super.onPostExecute(state);
			if (state == ASYN_TASK_STATE_UPDATE) {
				if (mClient != null) {
					// Reports the actual state after the operation. For example, a connect that
					// threw inside connect() broadcasts online=false.
					send_broadcast_for_online_state(mClient.isConnected());
				}
			}
			// Cleared only here, after the broadcast, so a task that never finishes leaves later
			// start and stop requests ignored.
			asyn_task_running = false;
		}
	}

	/**
	 * Subclass that reaches the protected async client inside MqttClient, so the service can
	 * trigger a keep-alive ping check on demand.
	 */
	private class MqttClient2 extends MqttClient {

		public MqttClient2(String serverURI, String clientId, MqttClientPersistence persistence)
				throws MqttException {
			super(serverURI, clientId, persistence);
		}

		public void wakeup_pingreq() throws MqttException {
			// Asks the underlying async client to run its ping check, which sends a ping request
			// when one is due.
			aClient.checkPing(null, null);
			Log.i(MqttService.DEBUG_TAG, "MqttClient2 wakeup_pingreq wait finished  --------- ");
		}
	}


	// This receiver listeners for network changes and updates the MQTT
	// connection
	// accordingly
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		// Called when the connectivity state changes
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(DEBUG_TAG, "ConnecttivityReceiver: " + intent.getAction());
			// The no-connectivity extra is only logged, and both lost and regained networks go on
			// to ACTION_START, where preCommandStart handles the offline case.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				Log.i(DEBUG_TAG, "NetWork has lost *********** ");
			}
			actionStart(context);
		}
	};

	/**
	 * initial MQTT Service and start it
	 * 
	 * @param ctx
	 */
	public static void actionStart(Context ctx) {
		// startService creates the service if needed and delivers the intent to onStartCommand.
		// The stop and keepalive helpers below work the same way.
		Log.i(DEBUG_TAG, " Ben actionStart.........");
		Intent intent = new Intent(ctx, MqttService.class);
		intent.setAction(MqttService.ACTION_START);
		ctx.startService(intent);
	}

	public static void actionStop(Context ctx) {
		Intent intent = new Intent(ctx, MqttService.class);
		intent.setAction(MqttService.ACTION_STOP);
		ctx.startService(intent);
	}

	public static void actionKeepalive(Context ctx) {
		Log.i(DEBUG_TAG, " Ben 000  actionKeepalive.........");
		Intent intent = new Intent(ctx, MqttService.class);
		intent.setAction(MqttService.ACTION_KEEPALIVE);
		ctx.startService(intent);
	}


	@Override
	public void onCreate() {

		super.onCreate();

		mClient = null;

		// File persistence under the cache directory lets the client keep in-flight QoS 1 and 2
		// message state on disk.
		mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
		if (mDataStore == null) {
			mMemStore = new MemoryPersistence();
		}

		Log.i("!!!!!!!!!!!!!!!!!!!", "on create....... ");
		mOpts = new MqttConnectOptions();
		mOpts.setCleanSession(MQTT_CLEAN_SESSION);
		// MQTT_KEEP_ALIVE is 600000 milliseconds, and dividing by 1000 gives the 600 seconds that
		// setKeepAliveInterval expects.
		mOpts.setKeepAliveInterval(MQTT_KEEP_ALIVE / 1000);
		// The following is for automatic network connection detection
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		Log.i(DEBUG_TAG, "on create....... ");

		// Unregistered in onDestroy, so each service instance registers the receiver exactly once.
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnFlags = flags | START_REDELIVER_INTENT;

		String action = intent.getAction();
		Log.i(DEBUG_TAG, "Received action of " + action);

		// preCommandStart runs first on every ACTION_START. A true result means it already acted,
		// for example by pinging a live connection or going offline, and a false result falls
		// through to start() below.
		if (action.equals(MqttService.ACTION_START) && preCommandStart()) {
			// already handled by preCommandStart()
		} else if (action.equals(MqttService.ACTION_START)) {
			Log.i(DEBUG_TAG, "Received ACTION_START");
			start();
		} else if (action.equals(MqttService.ACTION_STOP)) {
			Log.i(DEBUG_TAG, " ACTION_STOP...");
			stop();
		} else if (action.equals(MqttService.ACTION_SUBSCRIBE)) {
			Log.i(DEBUG_TAG, " ACTION_SUBSCRIBE.........");
			// Both arrays must have the same length, or subscribe() ignores the request.
			String[] subtopics = intent.getExtras().getStringArray("sub_topic_list");
			int[] qoslist = intent.getExtras().getIntArray("sub_qos_list");
			subscribe(subtopics, qoslist);
		} else if (action.equals(MqttService.ACTION_UNSUBSCRIBE)) {
			Log.i(DEBUG_TAG, " ACTION_UNSUBSCRIBE.........");
			String[] unsubtopics = intent.getExtras().getStringArray("unsub_topic_list");
			unsubscribe(unsubtopics);
		} else if (action.equals(MqttService.ACTION_PUBLISH)) {
			String topic = intent.getExtras().getString("topic");
			// The string is encoded with the platform default charset, and a missing "qos" extra
			// reads as 0.
			byte[] payload = intent.getExtras().getString("message").getBytes();
			int qos = intent.getExtras().getInt("qos");
			publish(topic, payload, qos);
		}

		return returnFlags;
	}


	@Override
	public void onDestroy() {

		Log.i(DEBUG_TAG, " MQTT Service Destroy.........");
		if (mClient != null) {
			Log.i(DEBUG_TAG, " onDestroy ---> disconnection ......");
			try {
				if (mClient.isConnected()) {
					mClient.disconnect();
				}
				mClient.close();
			} catch (MqttException ex) {
				ex.printStackTrace();

			}
		}

		mClient = null;

		unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// we don't support binding, so return null
		return null;
	}


	/**
	 * Connects only when the application reports it is registered, there is no live connection,
	 * the network is up and no background task is running. Otherwise the request is dropped until
	 * the next ACTION_START.
	 */
	private void start() {
		// Do nothing, if the service is already running.
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		if (app.mIsRegistered == false) {
			return;
		}

		if (isConnected()) {
			Log.i(DEBUG_TAG, "Attempt to start while already started");
			return;
		}

		if (isNetworkAvailable() && !asyn_task_running) {
			BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
			asyncTask.execute(ASYN_TASK_CONNECT);

			Log.i("MQTT开始了么。。。", "开始了！！！！！！");
		}
	}


	/**
	 * Queues a disconnect only when no task is running, so a stop that arrives during a connect is
	 * dropped.
	 */
	private void stop() {
		// Do nothing, if the service is not running.
		if (!asyn_task_running) {
			BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
			asyncTask.execute(ASYN_TASK_DISCONNECT);
		}

	}
	
	/**
	*
	* Disconnetct MQTT server
	***********************************************************************************
	*/

	private synchronized void disconnect() {
		// Synchronized with connect and the publish and subscribe methods, so it waits for any
		// operation already in progress. mClient stays set if disconnect or close throws.
		if (isConnected()) {
			try {
				if (mClient.isConnected()) {
					mClient.disconnect();
				}
				mClient.close();
				mClient = null;
			} catch (MqttException ex) {
				ex.printStackTrace();
			}
			Log.i(DEBUG_TAG, "stop connection ......end.... ");
		}
	}

	/**
	*
	* Connects to the broker with the appropriate datastore
	***********************************************************************************
	*/
	private synchronized void connect() {
		// Builds four topic filters, all at QoS 2. For example, org_id 7, user_id 42 and
		// api_user_id 9 give "MP-ORG7/#", "MP-PSN42/#", "MP-APK_UPGRADE/#" and "MP-SRV42/9/#".
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		String url = String.format(Locale.US, MQTT_URL_FORMAT, app.HOST, MQTT_PORT);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String prefs_id = app.client_uuid;
		subscribed = prefs.getBoolean(prefs_id, false);
		String subtopic0 = "MP-ORG" + app.org_id + "/#";
		String subtopic1 = "MP-PSN" + app.user_id + "/#";
		String subtopic3 = "MP-SRV" + app.user_id + "/" + app.api_user_id + "/#";
		String[] topic_filters = new String[] { subtopic0, subtopic1, "MP-APK_UPGRADE/#", subtopic3 };
		int[] qoss = new int[] { MQTT_QOS_2, MQTT_QOS_2, MQTT_QOS_2, MQTT_QOS_2 };
		// The client uuid serves as both the client id and the user name, and the session uuid is
		// the password.
		mDeviceId = app.client_uuid;
		mOpts.setUserName(app.client_uuid);
		mOpts.setPassword(app.session_uuid.toCharArray());
		mOpts.setCleanSession(MQTT_CLEAN_SESSION);
		Log.i("mOpts.getUserName()", mOpts.getUserName());
		// Create connection spec
		Log.i(DEBUG_TAG, "Connecting with URL: " + url);
		if (mClient == null) {
			try {
				if (mDataStore != null) {
					Log.i(DEBUG_TAG, "Connecting with DataStore");
					// MQTT Client
					mClient = new MqttClient2(url, mDeviceId, mDataStore);
				} else {
					Log.i(DEBUG_TAG, "Connecting with MemStore");
					mClient = new MqttClient2(url, mDeviceId, mMemStore);
				}
			} catch (MqttException e) {
				e.printStackTrace();
				return;
			}
		} else {
			// An existing client that is still connected needs nothing. A disconnected one is
			// reused for the connect below.
			if (mClient.isConnected()) {
				return;
			}
		}
		if (mClient != null) {

			try {
				Log.i("运行到哪了？？", "111111");
				mClient.connect(mOpts);
				// The callback is set only after a successful connect. When connect throws, the
				// isConnected check below fails and no subscription is made.
				mClient.setCallback(this);
			} catch (MqttException e) {
				e.printStackTrace();
				Log.i("处理的问题是什么：：", e.toString());
			}

			if (mClient.isConnected()) {

				try {
					// Records in preferences that this client has subscribed. The subscription
					// below runs every time, because the clean session drops it on the broker.
					if (subscribed == false) { // 第一次，没有注册过 只需要订阅
						prefs = PreferenceManager.getDefaultSharedPreferences(this);
						prefs.edit().putBoolean(prefs_id, true).commit();
					}

					mClient.subscribe(topic_filters, qoss);
					Log.i(DEBUG_TAG, "Successfully connected and subscribed starting keep alives");
				} catch (MqttException e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	*
	* Publishes a message to the topic 
	***********************************************************************************
	*/
	private synchronized void publish(String topic, byte[] payload, int qos) {
		// Publishes with the retained flag off. When there is no connection the message is dropped
		// without an error.
		if (isConnected()) {
			try {
				mClient.publish(topic, payload, qos, false);
			} catch (MqttException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	*
	* Subscribes to a topic
	***********************************************************************************
	*/
	private synchronized void subscribe(String[] topics, int[] qoss) {
		// Requests whose topic and QoS arrays differ in length are ignored.
		if (isConnected()) {
			try {
				if (topics.length == qoss.length) {
					mClient.subscribe(topics, qoss);
				}
			} catch (MqttException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	*
	* Unsubscribes to a topic
	***********************************************************************************
	*/
	private synchronized void unsubscribe(String[] untopics) {
		if (isConnected()) {
			try {
				mClient.unsubscribe(untopics);
			} catch (MqttException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Queues a connect on a new task only when the network is up and no task is running. It is
	 * called from connectionLost on the client's thread.
	 */
	private synchronized void reconnectIfNecessary() {
		if (isNetworkAvailable() && !asyn_task_running) {
			BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
			asyncTask.execute(ASYN_TASK_CONNECT);
		}
	}


	// Check if we are online
	private boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isAvailable();
	}

	/**
	*
	* Checks if the MQTT client thinks it has an active connection
	***********************************************************************************
	*/
	private boolean isConnected() {
		if (mClient != null) {
			return mClient.isConnected();
		} else {
			return false;
		}
	}

	/**
	*			Mqtt Callback override function
	* connectionLost
	***********************************************************************************
	*/
	@Override
	public synchronized void connectionLost(Throwable arg0) {
		// Runs on the client's thread. It broadcasts offline, then closes and clears the client so
		// the next connect builds a new one. mClient stays set if close throws.
		Log.i(DEBUG_TAG, "connectionLost  00000 ");
		send_broadcast_for_online_state(false);
		try {
			mClient.close();
			mClient = null;
		} catch (MqttException e) {
			e.printStackTrace();
		}

		if (isNetworkAvailable()) {
			reconnectIfNecessary();
		}

	}

	/**
	*Mqtt Callback override function
	* deliveryComplete
	***********************************************************************************
	*/
	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {

		// Only logs the delivered message, since getMessage can throw MqttException once the
		// token's message has been released.
		try {
			Log.i(DEBUG_TAG, "deliveryComplete ..." + arg0.getMessage());
		} catch (MqttException e) {
			Log.w(DEBUG_TAG, "deliveryComplete: " + e.getMessage());
		}

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(DEBUG_TAG, " MQTT Task Removed.........");
		// Sent when the user removes the app's task; any receiver of JOB_ACTION can use it to
		// schedule work.
		Intent intent = new Intent(MqttService.JOB_ACTION);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		sendBroadcast(intent);

		super.onTaskRemoved(rootIntent);
	}

	/**
	*Mqtt Callback override function
	* messageArrived
	***********************************************************************************
	*/
	@Override
	public void messageArrived(String asubTopic, MqttMessage argMessage) throws Exception {
		// The payload must be a JSON object with from_id, to_id, from_type, message_category,
		// media_type, title, content and timestamp. A missing one raises JSONException, which is
		// logged and drops the message, while the opt fields default to empty, false or 0.
		Log.i(DEBUG_TAG, "message ---> topic: " + asubTopic + " QoS: " + argMessage.getQos());

		try {
			JSONObject json_obj = new JSONObject(argMessage.toString());
			long from_id = json_obj.getLong("from_id");
			long to_id = json_obj.getLong("to_id");
			String from_type = json_obj.getString("from_type");
			String message_category = json_obj.getString("message_category");
			String message_category_name = json_obj.optString("category_name");
			String media_type = json_obj.getString("media_type");
			String title = json_obj.getString("title");
			String content = json_obj.getString("content");
			long timestamp = json_obj.getLong("timestamp");
			String from_name = json_obj.optString("from_name");

			String image_url = json_obj.optString("imageURL");
			String target_url = json_obj.optString("targetURL");
			boolean secured = json_obj.optBoolean("secured", false);
			long event_timestamp = json_obj.optLong("event_timestamp", 0);

			// event_timestamp is in seconds, so it is multiplied by 1000 for Date; for example,
			// 1000 becomes 1000000 milliseconds. The formatted time is then put before the
			// content.
			if (message_category.equals("UPLOAD") && (event_timestamp > 0)) {
				Date dt = new Date(event_timestamp * 1000);
				MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
				String timestr = DateFormatUtil.getDateTimeString(app, dt);
				content = app.getString(R.string.event_time_title)+": "+timestr+"\n"+content;
			}
			// For this category the content is itself JSON. The message is kept only when its
			// version_code is above the installed one; for example, installed 12 and received 12
			// returns here without storing or notifying.
			if (message_category.equals("AKP_UPGRADE")) {
				JSONObject json_upgrade_obj = new JSONObject(content);
				int version_code = json_upgrade_obj.getInt("version_code");
				if (!verifyApkVersion(version_code)) {
					return;
				}
			}

			VsdMessage vsd_msg = new VsdMessage(title, content, media_type, message_category, message_category_name, timestamp, from_id, from_type, to_id, from_name, image_url, target_url,
					secured);
			MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
			if (app == null) {
				Log.e(DEBUG_TAG, "getApplicationContext() return null");
			}
			try {
				app.save_mp_message_in(vsd_msg);

			} catch (Exception ex) {
				ex.printStackTrace();

				// Rethrown to the MQTT client, which treats an exception from messageArrived as
				// fatal, drops the connection and calls connectionLost.
				throw ex;
			}

			Intent intent = new Intent(MQTT_NEW_MESSAGE_ACTION);
			intent.putExtra(MQTT_MESSAGE_ARRIVED, true);

			String inform = app.getString(R.string.ogp_inform);

			// Notification.Builder.build() exists only above API 15, so older devices use the
			// support-library builder.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				// The inform string is passed as both inform and title, the message title becomes
				// the text, and the category becomes group_type with group_id 0.
				notify(inform, inform, title, 0, message_category);
			} else {
				compatable_notify(inform, inform, title, 0, message_category);
			}
			this.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.w(DEBUG_TAG, "JSONException: " + e.getMessage());
		}

	}

	/**
	 * Extras do not count toward PendingIntent identity, so each call with request code 0 and
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras.
	 */
	private PendingIntent getNotificationPendingIntent(int group_id, String group_type) {
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("group_id", group_id);
		resultIntent.putExtra("group_type", group_type);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(resultIntent);
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void compatable_notify(String inform, String title, String message, int group_id, String group_type) {
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);// 获取系统NotificationManager服务; // 创建一个NotificationManager的引用

		// Cancels the shared PendingIntent first, so the one made for setContentIntent is new and
		// carries the latest extras.
		getNotificationPendingIntent(group_id, group_type).cancel();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.mpapp_logo48).setContentTitle(title)
				.setContentText(message).setDefaults(Notification.DEFAULT_ALL)
				.setOnlyAlertOnce(true).setAutoCancel(true)
				.setContentIntent(getNotificationPendingIntent(group_id, group_type)).setWhen(System.currentTimeMillis())
				;// 应该放在 .setContentIntent 后面

		Notification notification = mBuilder.build(); // 将 Builder 对象转换为普通的 Notification 对象；

		// A fixed id means each new notification replaces the previous one, so at most one is
		// shown at a time.
		int notification_id = 321;

		nm.notify(notification_id, notification);
	}

	/**
	 * Same as compatable_notify but uses the framework Notification.Builder, and onStartCommand's
	 * caller picks between them by SDK level.
	 */
	private void notify(String inform, String title, String message, int group_id, String group_type) {
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);// 获取系统NotificationManager服务; // 创建一个NotificationManager的引用

		getNotificationPendingIntent(group_id, group_type).cancel();

		Notification.Builder mBuilder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.mpapp_logo48).setContentTitle(title)
				.setContentText(message).setDefaults(Notification.DEFAULT_ALL)
				.setOnlyAlertOnce(true).setAutoCancel(true)
				.setContentIntent(getNotificationPendingIntent(group_id, group_type)).setWhen(System.currentTimeMillis())
				;// 应该放在 .setContentIntent 后面
		Notification notification = mBuilder.build(); // 将 Builder 对象转换为普通的 Notification 对象；

		int notification_id = 321;

		nm.notify(notification_id, notification);
	}

	/**
	 * Updates the application's mqtt_online flag before broadcasting, so a receiver that reads the
	 * flag sees the new state.
	 */
	public void send_broadcast_for_online_state(boolean online) {
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		app.mqtt_online = online;
		Intent intent = new Intent(MQTT_ONLINE_STATE_CHANGE);
		intent.putExtra("online", online);
		this.sendBroadcast(intent);
	}
	
	

	/**
	 * Returns true only when the installed versionCode is lower than version_code, and false when
	 * the package lookup fails.
	 */
	private boolean verifyApkVersion(int version_code) {
		boolean result = false;
		PackageManager pm = this.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			if (packageInfo.versionCode < version_code) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;

	}

	// Not synchronized: a connect in the background holds the lock while it waits on the network.
	private boolean preCommandStart() {
		// Returns true when it handled the start itself: with no network it queues a stop and
		// broadcasts offline, and with a live client and no task it queues a ping. It returns
		// false when there is no client, when a task is running, or when the client is
		// disconnected, so start() then queues a connect if it can.
		boolean canStart = true;
		if (!isNetworkAvailable()) {
			stop();
			send_broadcast_for_online_state(false);
		} else if (mClient == null) {
			canStart = false;
		} else if (mClient != null) {
			if (mClient.isConnected()) {
				if (!asyn_task_running) {
					BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
					asyncTask.execute(ASYN_TASK_PING);
				} else {
					canStart = false;
				}
			} else {
				if (!asyn_task_running) {
					disconnect();
				}
				canStart = false;
			}
		}

		return canStart;
	}
}
