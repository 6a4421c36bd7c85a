/*
 * Lets the user choose a checkpoint location and a radius on a Baidu map, then returns the radius
 * to the calling activity. onCreate sets up the map and starts a LocationClient that reports a fix
 * every 5000 ms to MyLocationListenner. The listener stores each fix in the shared MobilePatrolApp
 * coordinates, redraws the radius circle through accuracy, and recentres the map while tracking is
 * on. A long press stops the client and asks whether to use the pressed point. Confirming stores
 * that point and draws a marker and a circle; cancelling, or later deleting the marker, restarts
 * the client. Editing the range field redraws the circle, and input_map_ConfirmOK sends the range
 * back with RESULT_OK.
 */
package com.peldatra.mobilepatrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.mining.app.zxing.camera.CameraManager;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;

/**
 * 此Activity为 INPUT输入模块 CHECKPOINT定位的实现类
 */
public class ChkpLocateActivity extends ActionBarActivity {
	// 全局变量
	static final String TAG = "ChkpLocateActivity";

	private TextView input_longitude; // 经度
	private TextView input_latitude; // 纬度
	public ImageButton mylocation; // 定位按钮
	
	public ImageButton input_helper; // 帮助按钮
	
	public Button input_map_confirm;
	private ImageView input_img; // 中心定位图标
	

	private EditText gps_range; // 范围
	
	private LocationClient mLocClient;

	/**
	 * Created when the field is initialised, so it already exists when onCreate registers it with
	 * mLocClient.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	MapView mMapView;
	BaiduMap mBaiduMap;
	/**
	 * Screen position of the last ACTION_DOWN on the map; the touch listener compares the
	 * ACTION_UP position against it to tell a drag from a tap.
	 */
	private float x0 = 0.0f;
	private float y0 = 0.0f;
	/**
	 * Longitude (xl) and latitude (yl) of the last long-pressed point, read when the pick is
	 * confirmed and when the marker's info window is placed.
	 */
	private double xl = 0.0;
	private double yl = 0.0;
	
	private BitmapDescriptor bitmap;
	/**
	 * The overlay most recently added by accuracy, which is the radius circle; while a picked
	 * point is shown, the range watcher removes only this overlay so the marker survives.
	 */
	private Overlay myOverlay;
	/**
	 * A drag of more than 80 px clears this flag and input_onSetMyLocation sets it again; while it
	 * is false, tracMyLocation does nothing.
	 */
	private boolean track_mylocation = true; // 地图一直以我为中心
	
	private SharedPreferences prefs;
	private LocationManager mService;
	
	private long last_loc_timestamp = 0L;
	/**
	 * 1 while a long-pressed point is pending or confirmed, 0 otherwise; it decides whether a
	 * range edit removes only the circle or clears the whole map.
	 */
	private int mapLong = 0;
	/**
	 * Radius passed to CircleOptions and returned as gps_ranges; it starts from app.gps_range and
	 * is replaced by each accepted edit of the range field.
	 */
	private int range;
	private int map;
	
	private String editname;
	private String editcontext;
	private String editqrcode;
	private String editnfc;

	private String finish;
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final int INPUT_CODE = 0x0005;
	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();
		// 是否显示左边的返回箭头，true为显示，false为隐藏
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The layout must be set before init, because init looks up its views.
		setContentView(R.layout.activity_chkp_locate);
		
		bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_action_location_red);
		
		init();

		final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		range = app.gps_range;
		map = app.maptype;
		// Re-arms the one-time prompts; onResume clears openGpsPrompt after showing the GPS
		// prompt.
		app.openGpsPrompt = true;
		app.openNfcPrompt = true;
		app.openNetPrompt = true;
		
		mMapView = (MapView) findViewById(R.id.input_bmapView); // 显示地图
		
		mMapView.setVisibility(View.VISIBLE);
		mylocation.setVisibility(View.VISIBLE);
		input_img.setVisibility(View.GONE);
		input_longitude.setVisibility(View.GONE);
		input_latitude.setVisibility(View.GONE);
		input_helper.setVisibility(View.VISIBLE);
		
		mylocation.setImageResource(R.drawable.navi_idle_gps_locked);

		mMapView.showZoomControls(false); // 去除地图上的放大缩小图标
		mMapView.showScaleControl(true);// 显示比例尺
		// Hides the MapView's second child when it is an ImageView or ZoomControls; a child of any
		// other type is left as it is.
		View child = mMapView.getChildAt(1);
		if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
			child.setVisibility(View.INVISIBLE);
		}

		// 获取地图控制器
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17f);
		mBaiduMap.animateMapStatus(u);
		mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);// 防止3D
		
		mBaiduMap.setOnMapTouchListener (new BaiduMap.OnMapTouchListener (){
			@Override
			public void onTouch(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x0 = event.getX();
					y0 = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float x1 = event.getX();
					float y1 = event.getY();
					// A move of more than 80 px on either axis counts as a drag. For example, down
					// at (100,100) and up at (190,120) gives dx 90 > 80, so the map stops
					// following new fixes until the location button is pressed.
					if (Math.abs(x1 - x0) > 80 || Math.abs(y1 - y0) > 80) {
						track_mylocation = false;
						mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
						x0 = x1;
						y0 = y1;
		            }
				}
			}
		});

		// Stopping the client keeps incoming fixes from clearing the map while the dialog is open.
		// Cancelling the dialog or later deleting the marker restarts the client; confirming
		// leaves it stopped.
		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
			public void onMapLongClick(LatLng point) {
				mapLong = 1;
				xl = point.longitude;
				yl = point.latitude;
				mBaiduMap.clear();
				mLocClient.stop();
				signlocitiondialog();
			}
		});
		
		// Any marker click opens an info window at the picked point (yl, xl), drawn from a styled
		// TextView with a vertical offset of -47. Clicking the window opens the delete dialog.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			/**
			 * 地图 Marker 覆盖物点击事件监听函数
			 * @param marker 被点击的 marker
			 */
			@Override
			public boolean onMarkerClick(Marker marker) {	
				String titleString = getString(R.string.history_clear_one_history_text);
				TextView tv = new TextView(ChkpLocateActivity.this);
				tv.setBackgroundResource(R.drawable.infowindow);
				tv.setPadding(40, 20, 40, 40);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.BLACK);
				tv.setText(titleString);
				tv.setTextSize(15);
				
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(tv);
				LatLng latLng = new LatLng(yl, xl);
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						infowindow();
					}
				};
				
				InfoWindow infoWindow = new InfoWindow(bitmap, latLng, -47, listener);
				
		        mBaiduMap.showInfoWindow(infoWindow);
		        
				// Returning true marks the click as handled.
				return true;
			}
	
		});
		
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		
		// 定位初始化
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true); // 打开gps
		app.coordinate_type = "bd09ll";
		option.setCoorType("bd09ll"); // 默认gcj02，设置返回的定位结果坐标系，bd09ll
		option.setScanSpan(5000); // 设置发起定位请求的间隔时间为5000ms
		mLocClient.setLocOption(option);
		
		CameraManager.init(getApplication());
		
		mLocClient.start();
		mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;// 设置定位模式
		// 初始化获取位置服务第一步就获取服务对象
		mService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// 返回上一次的经纬度
		app.longitude = prefs.getFloat(LONGITUDE, 0);
		app.latitude = prefs.getFloat(LATITUDE, 0);
	}
	/**
	 * 信息窗口
	 */
	private void infowindow() {
		// Asks whether to delete the picked point. Confirming resets mapLong, hides the window,
		// clears the marker and circle, and restarts the client so live fixes are drawn again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final String delete_message = getString(R.string.inputpoint_delete);
		final String confirm = getString(R.string.confirm);
		final String cancel = getString(R.string.cancel);
		
		builder.setMessage(delete_message);
		builder.setTitle(getString(R.string.app_name));
		    
		builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
					
		builder.setPositiveButton(confirm, new android.content.DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mapLong = 0;
				mBaiduMap.hideInfoWindow();
				mBaiduMap.clear();
				mLocClient.start();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Signal定位菜单
	 */
	private void signlocitiondialog() {
		// Confirms a long-pressed point. Confirm copies it into the shared coordinates and draws a
		// marker and a circle around it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final String pick_message = getString(R.string.inputsignlocition_confirm);
		final String confirm = getString(R.string.confirm);
		final String cancel = getString(R.string.cancel);
		
		builder.setMessage(pick_message);
		builder.setTitle(getString(R.string.app_name));
		    
		builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// No point picked: fixes resume and redraw the map at the live position.
				mapLong = 0;
				mLocClient.start();
			}
		});
					
		builder.setPositiveButton(confirm, new android.content.DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
				// The client stays stopped after a confirm, so no fix overwrites these coordinates
				// until the marker is deleted; range edits meanwhile centre the circle here.
				app.longitude = xl;
				app.latitude = yl;
				
				LatLng point = new LatLng(yl, xl);
				
				MarkerOptions options_map = new MarkerOptions().position(point).icon(bitmap);
				mBaiduMap.addOverlay(options_map);
		
				accuracy(point);
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * Receives fixes from mLocClient at the 5000 ms scan span set in onCreate.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
			// The accuracy radius from the fix feeds the my-location layer, while the direction is
			// fixed at 100.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
				LatLng latLng_map = new LatLng(location.getLatitude(),
						location.getLongitude());
			
			    int loc_type = location.getLocType();
				//起始化导航类型
				if (loc_type == 61 || loc_type == 161) {
						app.locate_type = String.valueOf(loc_type);
				} else {
					return;
				}
			// Each good fix clears every overlay, including a marker, before redrawing the circle.
			mBaiduMap.clear();
			accuracy(latLng_map);
			
			//获取图标经纬度
			LatLng point = new LatLng(app.latitude, app.longitude);
			app.longitude = location.getLongitude();
			app.latitude = location.getLatitude();
			LatLng point1 = new LatLng(app.latitude, app.longitude);	
			// Feeds the fix to the my-location layer enabled in onCreate.
			mBaiduMap.setMyLocationData(locData);
			last_loc_timestamp = System.currentTimeMillis();
			app.loc_time = last_loc_timestamp;	
			tracMyLocation();
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	/**
	 * 地图置顶
	 */
	private void tracMyLocation() {
		// Recentres on the shared coordinates only while tracking is on, and refreshes the hidden
		// coordinate labels.
		if (track_mylocation) {
			final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
			LatLng ll = new LatLng(app.latitude, app.longitude);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			String temp;
			// %10.6f prints six decimals padded to width 10, so 39.915 becomes " 39.915000".
			temp = String.format("%s: %10.6f", getString(R.string.longitude),
					app.longitude);
			input_longitude.setText(temp);
			temp = String.format("%s: %10.6f", getString(R.string.latitude),
					app.latitude);
			input_latitude.setText(temp);
			mBaiduMap.animateMapStatus(u);
		}

	}
	/**
	 * 初始化
	 */
	private void init() {
		mylocation = (ImageButton) findViewById(R.id.input_locationids);
		input_img = (ImageView) findViewById(R.id.input_img);
		
		input_longitude = (TextView) findViewById(R.id.input_longitude);
		input_latitude = (TextView) findViewById(R.id.input_latitude);
		input_helper = (ImageButton) findViewById(R.id.input_helper);
		
		gps_range = (EditText) findViewById(R.id.gps_range);
		final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		// 初始化范围框
		gps_range.setText(String.valueOf(app.gps_range));
		// Added after the initial setText, so that call does not fire afterTextChanged while
		// mBaiduMap is still unset.
		gps_range.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
						
			}
			@Override
			public void afterTextChanged(Editable s) {
				int rang;
				String maxrange;
				// An empty field is ignored, which leaves range and the circle unchanged.
				if (!gps_range.getText().toString().trim().equals("")) {
					rang = Integer.parseInt(gps_range.getText().toString().trim());
					// Values above 10000 are replaced with "0" and a toast is shown. That setText
					// fires the watcher again, which takes the else branch and redraws with range
					// 0.
					if (rang > 10000) {
						gps_range.setText("0");
						maxrange = getString(R.string.input_pass_maxrange);
				        Toast toast = Toast.makeText(ChkpLocateActivity.this,
				        		maxrange, Toast.LENGTH_SHORT);
				        toast.setGravity(Gravity.CENTER, 0, -200);
				        toast.show();
						
					} else {
						if (gps_range.getText().toString().trim().equals("")) {
							range = 0;
						} else {
							range = Integer.parseInt(gps_range.getText()
									.toString().trim());
						}
						// With a picked point, only the last circle is removed so the marker
						// stays; otherwise the whole map is cleared.
						if (mapLong == 1) {
							myOverlay.remove();
						} else {
							mBaiduMap.clear();
						}
						if (gps_range.getText().toString().trim().equals("")) {
							range = 0;
						} else {
							range = Integer.parseInt(gps_range.getText()
									.toString().trim());
						}
						// CHECKPOINT定位位置信息
						final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
						// The centre is the shared position, which holds either the last fix or
						// the confirmed picked point.
						LatLng sLatLng = new LatLng(app.latitude,
								app.longitude);
						accuracy(sLatLng);
					}
				}	
			}
		});
	}
	/**
	 * 定位圆圈
	 * @param sLatLng 经纬度
	 */
	private void accuracy(LatLng sLatLng) {
		// 准确范围
		CircleOptions circleOptions = new CircleOptions();
		// Each call adds a new circle overlay, so callers clear the map or remove myOverlay first
		// to avoid stacking circles.
		circleOptions.center(sLatLng);
		circleOptions.radius(range);
		circleOptions.fillColor(Color.parseColor("#30DCFDA1"));
		circleOptions.stroke(new Stroke(3, Color.parseColor("#FF0000")));

		myOverlay = mBaiduMap.addOverlay(circleOptions);
	}
	/**
	 * 地图回到当前位置
	 */
	public void input_onSetMyLocation(View v) { 
		// Turns tracking back on and recentres right away on the stored coordinates instead of
		// waiting for the next fix.
		track_mylocation = true;
		mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
		tracMyLocation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated, so only the home arrow appears in the action bar.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Up navigation starts InputActivity afresh and finishes this activity without setting
			// a result.
			Intent intent = new Intent(this, InputActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//在activity执行onResume时执行mMapView. onResume (),实现地图生命周期管理
		mMapView.onResume();
		int nfc_gps;
		final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		// The value 2 bit of NFC_GPS_REMIND enables the GPS prompt, and the default 3 has it set.
		// The prompt then shows once, until openGpsPrompt is set to true again, as onCreate does.
		nfc_gps = prefs.getInt("NFC_GPS_REMIND", 3);
		
		// GPS设置
		if (((nfc_gps & 2) != 0) && !mService.isProviderEnabled("gps") && app.openGpsPrompt) {
			promptEnableGps();
			app.openGpsPrompt = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client is stopped before the map is destroyed and nulled, so a late fix meets the
		// null check in the listener.
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
	}
	/**
	 * 帮助菜单
	 */
	public void input_help(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final String input_confirm = getString(R.string.inputpoint_helper);
		final String cancel = getString(R.string.inputpoint_know);
		
		builder.setMessage(input_confirm);
		builder.setTitle(getString(R.string.app_name));
		    
		builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * 地图
	 */
	public void input_map_ConfirmOK(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// is_dook is always 2 from this screen and is sent along with the radius.
		bundle.putInt("gps_ranges", range);
		bundle.putInt("is_dook", 2);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		confirm_input_dialog();	
	}
	
	private void confirm_input_dialog() {
		mBaiduMap.clear();
	}

	private void promptEnableGps() {
		new AlertDialog.Builder(this)
    		.setMessage(getString(R.string.enable_gps_message))
    		.setPositiveButton(getString(R.string.enable_gps_positive_button),
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// Opens the system location settings.
    					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    					startActivity(intent);
    				}
    			})
    		.setNegativeButton(getString(R.string.enable_gps_negative_button),
    			new DialogInterface.OnClickListener() {
    				final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
    				
    				public void onClick(DialogInterface dialog, int which) {
    					// Declining leads to openGPS only when app.open_gps is 1, and that
    					// dialog's button finishes this activity.
    					if (app.open_gps == 1) {
    						openGPS();
    					}
    				}
    			})
    	.show();
    }
	/**
	 * GPS选项
	 */
	private void openGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final String open_gps_message = getString(R.string.please_open_gps);
		final String cancel = getString(R.string.inputpoint_know);
		
		builder.setMessage(open_gps_message);
		builder.setTitle(getString(R.string.app_name));
		    
		builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

}
