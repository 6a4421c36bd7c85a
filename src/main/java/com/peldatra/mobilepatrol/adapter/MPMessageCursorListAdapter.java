/*
 * Binds message records from a cursor to list rows, choosing an icon, title and content line by
 * record_type and coloring each row by upload status. newView inflates a row, caches its views in
 * a ViewHolder and puts the same holder on the icon. The icon's click listener reads that holder
 * at tap time, and bindView rewrites the holder's type and file path for the record now shown, so
 * a tap acts on the current record. Photo rows show a thumbnail decoded from the path in their
 * content. Voice rows show the clip length and play on tap through the one MediaPlayer kept in
 * mMediaPlayer.
 */
package com.peldatra.mobilepatrol.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.mobilepatrol.ImageViewActivity2;
import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.utils.DateFormatUtil;

import java.io.IOException;
import java.util.Date;

public class MPMessageCursorListAdapter extends CursorAdapter {

	private Context context;
	private Resources res;

	public MPMessageCursorListAdapter(Context context, Cursor cursor) {
		
		// false turns off auto-requery, so the adapter does not reload the cursor itself on data
		// changes.
		super(context, cursor, false);
		this.context = context;
		this.res = context.getResources();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = null;

		if (view != null) {
			holder = (ViewHolder) view.getTag();

		} else {
			Log.i("MqttService", "view is null");
		}
		
		MobilePatrolApp mobilePatrolApp = (MobilePatrolApp) context.getApplicationContext();

		long pk_id = cursor.getLong(cursor.getColumnIndex("_id"));

		String mp_uuid = cursor.getString(cursor.getColumnIndex("mp_uuid"));
		String record_type = cursor.getString(cursor.getColumnIndex("record_type"));
		String memo = cursor.getString(cursor.getColumnIndex("memo"));
		String card_name = cursor.getString(cursor.getColumnIndex("card_name"));
		byte[] content = cursor.getBlob(cursor.getColumnIndex("content_blob"));
		// The blob is decoded with the platform default charset.
		String strContent = new String(content);
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		int state = cursor.getInt(cursor.getColumnIndex("status"));

		int icon_resid = R.drawable.email_out5;
		// The starting label and type are the QR code ones. So DEFINITION and any record type not
		// listed below fall into the title branch that shows the raw content, and a tap on their
		// icon opens nothing.
		int title_resid = R.string.mp_qrcode;
		holder.mp_type = MPMessageType.QRCODE;

		// This is set for every row type, but only the PHOTO and AUDIO tap cases read it.
		holder.filePath = strContent;
		
		// 二维码, 保存类型为"QRCODE"
		if (record_type.equals("QRCODE")) {
			icon_resid = R.drawable.qr_code;
			title_resid = R.string.mp_qrcode;
			holder.mp_type = MPMessageType.QRCODE;
		// 拍照, 保存类型为"PHOTO", 内容为文件路径
		} else if (record_type.equals("PHOTO")) {
			icon_resid = R.drawable.picture1;
			title_resid = R.string.mp_photo;
			holder.mp_type = MPMessageType.PHOTO;
		// RFID卡片, 保存类型为"RFID"
		} else if (record_type.equals("RFID")) {
			icon_resid = R.drawable.rfid_signal;
			title_resid = R.string.mp_rfid;
			holder.mp_type = MPMessageType.RFID;
		// NFC卡片, 保存类型为"NFC"
		} else if (record_type.equals("NFC")) {
			icon_resid = R.drawable.nfc_icon;
			title_resid = R.string.mp_nfc;
			holder.mp_type = MPMessageType.NFC;
		// 报警事件, 保存类型为"PANIC"
		} else if (record_type.equals("PANIC")) {
			icon_resid = R.drawable.sos;
			title_resid = R.string.mp_sos;
			holder.mp_type = MPMessageType.SOS;
		// 上班签到事件, 保存类型为"CHECKIN"
		} else if (record_type.equals("CHECKIN")) {
			icon_resid = R.drawable.checkin;
			title_resid = R.string.mp_sign_in;
			holder.mp_type = MPMessageType.SIGNIN;
		// 下班签退事件, 保存类型为"CHECKOUT"
		} else if (record_type.equals("CHECKOUT")) {
			icon_resid = R.drawable.checkout;
			title_resid = R.string.mp_sign_out;
			holder.mp_type = MPMessageType.SIGNOUT;
		// 位置信息, 保存类型为"LOCATION"
		} else if (record_type.equals("LOCATION")) {
			icon_resid = R.drawable.chkp_location;
			title_resid = R.string.mp_location;
			holder.mp_type = MPMessageType.LOCATION;
		// 文字留言, 保存类型为"TEXT"
		} else if (record_type.equals("TEXT")) {
			icon_resid = R.drawable.text;
			title_resid = R.string.mp_text;
			holder.mp_type = MPMessageType.TEXT;
		// 语音留言, 保存类型为"VOICE", 内容为文件路径
		} else if (record_type.equals("VOICE")) {
			icon_resid = R.drawable.voice;
			title_resid = R.string.mp_sound;
			holder.mp_type = MPMessageType.AUDIO;
			// Every bind of a voice row sets STOP, the state from which a tap starts playback.
			holder.play_state = PlayState.STOP;
		// 巡更点(按位置推算)信息, 保存类型为"CHKP_LOCATION"
		} else if (record_type.equals("CHKP_LOCATION")) {
			icon_resid = R.drawable.weixin_poi_chkp;
			title_resid = R.string.chkp_locate_label;
			holder.mp_type = MPMessageType.CHKP_LOCATE;
		// 定义信息, 保存类型为"DEFINITION"
		} else if (record_type.equals("DEFINITION")) {
			icon_resid = R.drawable.vsdinput_message;
		// 事件信息, 保存类型为"EVENT"
		} else if (record_type.equals("EVENT")) {
			icon_resid = R.drawable.list_event;
			title_resid = R.string.mp_event;
			holder.mp_type = MPMessageType.EVENT;
		// GPS轨迹点信息, 保存类型为"GPSPOINT"
		} else if (record_type.equals("GPSPOINT")) {
			icon_resid = R.drawable.gps_point;
			title_resid = R.string.mp_gps_point;
			holder.mp_type = MPMessageType.GPSPOINT;
		}

		if (record_type.equals("PHOTO")) {
			// The thumbnail is decoded from the file on every bind, on the calling thread, at 72
			// by 72 pixels.
			holder.icon.setImageBitmap(getImageThumbnail(strContent, 72, 72));
		} else {
			holder.icon.setImageResource(icon_resid);
		}
		
		if (record_type.equals("VOICE")) {
			// The clip is opened on each bind to read its length. For example, 4500 ms becomes 4
			// after integer division and is shown as the label, two spaces and 4". A clip that
			// cannot be opened gives 0.
			int duration = getVoiceDuration(holder.filePath);
			duration /= 1000;
			holder.title.setText(String.format("%s  %d\"", context.getString(title_resid), duration));
		} else if ((title_resid == R.string.mp_nfc) || (title_resid == R.string.mp_qrcode) || (title_resid == R.string.mp_rfid) || (title_resid == R.string.chkp_locate_label) ) {
			holder.title.setText(strContent);
		} else {
			// All other types show only the fixed label; for example, PANIC shows the mp_sos
			// string.
			holder.title.setText(title_resid);
		}
		
		// Text messages show their text here, and GPS points and QR/NFC rows prefer card_name.
		// Every other type, RFID included, shows memo.
		if (record_type.equals("TEXT")) {
			holder.content.setText(strContent);
		} else if (record_type.equals("GPSPOINT")) {//GPS轨迹点, 没有卡片名称时显示内容
			if (card_name == null) {
				holder.content.setText(strContent);
			} else {
				holder.content.setText(card_name);
			}
		} else if (record_type.equals("QRCODE") || record_type.equals("NFC")) {
			if (card_name == null) {
				// The line is cleared rather than left as is, so a recycled row does not keep the
				// previous record's line.
				holder.content.setText("");
			} else {
				holder.content.setText(card_name);
			}
		} else {
			holder.content.setText(memo);
		}

		Date dt = new Date(timestamp);
		String date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);
		holder.date_text.setText(date_str);
		
		holder.pk_id = pk_id;

		// 0: 未上传, 1: 已上传, 2: 上传中
		switch (state) {
		// A status outside 0 to 2 sets no background, so the row keeps its previous color.
		case 0:
			view.setBackgroundResource(R.color.not_upload_bg);
			break;
		case 1:
			view.setBackgroundResource(R.color.uploaded_bg);
			break;
		case 2:
			view.setBackgroundResource(R.color.uploading_bg);
			break;
		}
	}

	/*
	 * 必须重写的抽象方法
	 * 
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context,
	 * android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(R.layout.list_item_mp_message, null);

		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) view.findViewById(R.id.message_group_icon);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.content = (TextView) view.findViewById(R.id.content);
		holder.date_text = (TextView) view.findViewById(R.id.date_text);
		view.setTag(holder);
		// The icon carries the same holder so its listener, created once per row view, finds the
		// data of whatever record is bound at tap time.
		holder.icon.setTag(holder);

		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();

				switch (holder.mp_type) {
				case PHOTO:
					Intent intent = new Intent(MPMessageCursorListAdapter.this.context, ImageViewActivity2.class);
					intent.putExtra("image_path", holder.filePath);
					MPMessageCursorListAdapter.this.context.startActivity(intent);
					break;
				case VIDEO:
					break;
				case AUDIO:
					// Playback starts only when no player exists, so while one clip plays, a tap
					// on another voice row does nothing. A tap on the playing row releases the
					// player, and the next tap starts the clip again from its beginning with a new
					// player.
					if ((holder.play_state == PlayState.STOP) || (holder.play_state == PlayState.PAUSE)) {
						if (mMediaPlayer == null) {
							holder.icon.setImageResource(R.drawable.pause100);
							holder.play_state = PlayState.PLAYING;
							startPlaying(holder.filePath, holder);
						}
					} else {
						holder.icon.setImageResource(R.drawable.voice);
						holder.play_state = PlayState.PAUSE;
						stopPlaying();
					}
					break;
				default:
					break;
				}
			}
		});

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This delegates to CursorAdapter, which moves the cursor to the position, calls newView
		// only when there is no view to reuse, then calls bindView.
		return super.getView(position, convertView, parent);
	}

	// 根据指定的图像路径和大小来获取缩略图
	// 先只读取图像的宽度和高度, 再按比例压缩读取, 最后生成所要的缩略图,
	// 使用ThumbnailUtils生成的图像不会被拉伸。
	// 参数说明
	// imagePath 图像的路径
	// width 指定输出图像的宽度
	// height 指定输出图像的高度
	// return 生成的缩略图
	private Bitmap getImageThumbnail(String imagePath, int width, int height) {
		// For a 1920x1080 photo at 72x72: beWidth is 26 and beHeight 15, so be takes the smaller
		// ratio, 15, keeping both decoded sides at least 72. The decoder may round the sample size
		// down to a power of two. A 50x50 image gives 0, which is raised to 1, meaning full size.
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 设置为ture只获取图像的大小信息
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no pixels are allocated and the returned bitmap is null;
		// only outWidth and outHeight are filled.
		bitmap = BitmapFactory.decodeFile(imagePath, options);

		// 计算缩放比
		int h = options.outHeight;
		int w = options.outWidth;
		int beWidth = w / width;
		int beHeight = h / height;
		int be = beWidth < beHeight ? beWidth : beHeight;
		if (be <= 0) {
			be = 1;
		}

		options.inSampleSize = be;
		// 设置为false,解析Bitmap对象加入到内存中
		options.inJustDecodeBounds = false;
		// This second pass decodes pixels at the reduced size. extractThumbnail then center-crops
		// them to exactly width by height and, with OPTIONS_RECYCLE_INPUT, recycles this
		// intermediate bitmap.
		bitmap = BitmapFactory.decodeFile(imagePath, options);

		// 生成缩略图
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	// 根据指定的视频路径和大小来获取缩略图
	// 参数说明
	// videoPath 视频的路径
	// width 指定输出视频缩略图的宽度
	// height 指定输出视频缩略图的高度度
	// kind 参照MediaStore.Images.Thumbnails类中的常量MINI_KIND和MICRO_KIND。
	// return 指定大小的视频缩略图
	private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		// 获取视频的缩略图
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		// Center-crops the frame to width by height and recycles the full frame through
		// OPTIONS_RECYCLE_INPUT.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * STOP and PAUSE both let a tap start playback; only PLAYING makes a tap stop it.
	 */
	public enum PlayState {
		PLAYING, PAUSE, STOP;
	}

	public enum MPMessageType {
		QRCODE, PHOTO, RFID, NFC, SOS, SIGNIN, SIGNOUT, LOCATION, TEXT, AUDIO, VIDEO, CHKP_LOCATE, EVENT, GPSPOINT;
	}

	public class ViewHolder {
		public long pk_id;
		public MPMessageType mp_type;
		public ImageView icon;
		public TextView title;
		public TextView content;
		public TextView date_text;
		public String filePath;
		/**
		 * Set only for voice rows; the tap handler reads it only for AUDIO.
		 */
		public PlayState play_state;
	}

	/**
	 * One player is shared by every row, so only one clip plays at a time, and null means nothing
	 * is playing. Only startPlaying, its completion callback and stopPlaying assign it.
	 */
	MediaPlayer mMediaPlayer;

	/**
	 * Does nothing if a player already exists. On completion, or when the clip cannot be played,
	 * it resets the given holder's icon and state, then releases the player so the next tap can
	 * start one.
	 */
	public void startPlaying(String fileName, final ViewHolder holder) {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					holder.icon.setImageResource(R.drawable.voice);
					holder.play_state = PlayState.STOP;
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			});

			boolean started = false;
			try {
				mMediaPlayer.setDataSource(fileName);
				mMediaPlayer.prepare();
				// prepare is synchronous, so the file is read on the calling thread before start.
				mMediaPlayer.start();
				started = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!started) { // the clip could not be played
				holder.icon.setImageResource(R.drawable.voice);
				holder.play_state = PlayState.STOP;
				stopPlaying();
			}
		}
	}

	/**
	 * Releases the player without touching any holder, so callers reset the icon and play state
	 * themselves, as the tap handler and the failure path do.
	 */
	public void stopPlaying() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * Uses a throwaway player that is released in finally. Returns the length in milliseconds, or
	 * 0 if the file cannot be opened or prepared.
	 */
	public int getVoiceDuration(String fileName) {
		MediaPlayer mp = new MediaPlayer();
		int duration = 0;
		try {
			mp.setDataSource(fileName);
			mp.prepare();
			duration = mp.getDuration();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mp.release();
		}
		return duration;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		FilterQueryProvider fqp = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return null;
			}
		};

		// The result comes from the superclass, which runs a FilterQueryProvider set on the
		// adapter if there is one, or else returns the current cursor.
		return super.runQueryOnBackgroundThread(constraint);
	}
	
}
