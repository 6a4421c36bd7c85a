/*
 * Gathers the constants shared by the app's SQLite layer: database file names and schema versions,
 * table, view and column names, record type codes, upload state codes, action strings and
 * app-version keys. VsdMasterSqliteHelper builds its CREATE and ALTER statements by joining these
 * names, so the stored schema is spelled by these values. Several constants hold the same string
 * (is_default, org_id, name, icon, title, unread, service_type, timestamp), so they name one
 * column wherever those tables meet. Changing one value does not change its twins. Renaming any
 * value without migrating existing databases leaves queries naming columns that the stored tables
 * lack.
 */
package com.peldatra.mobilepatrol.sqlite;

public class DataDefine {
    /**
     * Holds the scheme and host only. The port is kept apart in the next constant, so a full
     * service address needs both.
     */
    public static final String WEB_SERVICE_HOST = "http://192.168.1.55";
    public static final int WEB_SERVICE_PORT = 9908;

    /**
     * Mobile Patrol Service
     * 数据库名称定义
     */
    public static final int DB_VERSION = 2;
    /**
     * File name and schema version that VsdMasterSqliteHelper passes to SQLiteOpenHelper. Raising
     * DB_MASTER_VERSION above the version stored in an installed file makes the framework call
     * onUpgrade on the next open, so that method needs a branch for every older version.
     */
    public static final String DB_MASTER_NAME = "vsdmp_master.db";
    public static final int DB_MASTER_VERSION = 5;
    /**
     * A second, separate database file. DB_MASTER_VERSION is not its version number.
     */
    public static final String DB_NAME = "vsdmp.db";

    // 数据库字段预定义
    public static final String PK_ID = "_id";
    /**
     * In the clients table user_id and api_user_id are integer ids, while login_id holds the text
     * the user typed to log in.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_LOGIN_ID = "login_id";
    public static final String API_USER_ID = "api_user_id";					/* integer */
    public static final String USER_TYPE = "user_type";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL	= "user_email";
    public static final String USER_ICON	= "icon";
    /**
     * Same string as HOST_DEFAULT, so clients and hosts both use a column called is_default. The
     * schema declares it boolean default 0, which SQLite stores as the integer 0 or 1.
     */
    public static final String USER_DEFAULT	= "is_default";					/* BOOLEAN */
    public static final String USER_ONLINE	= "online";						/* BOOLEAN */
    /**
     * islogin, ispwd and offline_login are integer flags in the clients table. They default to
     * NULL, not 0, because the schema gives them no default.
     */
    public static final String USER_ISLOGIN	= "islogin";					/* integer */
    public static final String USER_ISPWD	= "ispwd";						/* integer */
    public static final String OFFLINE_LOGIN = "offline_login";             /*integer*/
    public static final String OFFLINE = "offline";
    /**
     * The settings columns from here to AUTOMATCH are the trailing columns of the clients table.
     * They are also exactly the columns that the version-1 upgrade branch adds.
     */
    public static final String USER_CAMERA = "camera";							/* integer */
    public static final String USER_MAPTYPE = "maptype";					/* integer */
    public static final String USER_QRCODE = "qrcode";						/* integer */
    public static final String USER_SOUND = "sound";						/* integer */
    public static final String OPEN_GPS = "open_gps";						/* integer */
    public static final String GPS_RANGE = "gps_range";						/* integer */
    public static final String SYS_VERSION ="sys_version";					/*real*/
    public static final String TIMEZONE = "timezone";                       /*varchar*/
    public static final String UTC = "utc";                 				/*varchar*/
    public static final String USER_ROLEID = "role_id";                     /*integer*/
    public static final String PHOTO_RATE = "photo_rate";                   /*integer*/
    public static final String PHOTO_VALID_TIME = "photo_valid_time";       /*integer*/
    public static final String AUTO_LOCATION = "auto_location";             /*integer*/
    public static final String AUTO_SEND = "auto_send";              	    /*integer*/
    public static final String DOWNLOAD_API = "download_api";               /*varchar*/
    public static final String MIN_UPDATES = "min_updates";                 /*integer*/
    /**
     * TRACK and AUTOMATCH carry no type note, but the clients schema and every upgrade branch
     * declare both as integer.
     */
    public static final String TRACK = "track";
    public static final String AUTOMATCH = "automatch";

    /**
     * The value name is shared with SERVICE_STAFF_NAME and COLUMN_ALARM_NAME, so each of those
     * tables has a column called name.
     */
    public static final String HOST_NAME	= "name";
    public static final String HOST_ADDR	= "addr";
    public static final String HOST_DEFAULT	= "is_default";					/* BOOLEAN */

    /**
     * Both columns are char(36) in the clients table, which is the length of a UUID in its usual
     * hyphenated text form.
     */
    public static final String DEVICE_UUID	= "device_uuid";
    public static final String SESSION_UUID	= "session_uuid";

    /**
     * Same strings as CLIENT_ORG_ID and CLIENT_ORG_NAME, so the two sets of constants address the
     * same clients columns.
     */
    public static final String ORG_ID		= "org_id";								/* integer */
    public static final String ORG_NAME		= "org_name";
    public static final String SITE_ID		= "site_id";							/* integer */
    public static final String SITE_NAME	= "site_name";

    /**
     * Table names come in groups, each grouped with the column names used for that table. Only
     * clients, hosts and alarm are created in the master database by VsdMasterSqliteHelper.
     */
    public static final String TABLE_NAME_CONTACTS	= "contacts";

    public static final String TABLE_NAME_HOSTS		= "hosts";
    public static final String TABLE_NAME_DEVICE	= "device";

    /**
     * MESSAGE
     */
    public static final String MESSAGE_ID			= "message_id";
    /**
     * message_category holds the category key, and message_category_name holds its display text.
     */
    public static final String MESSAGE_CATEGORY		= "message_category";
    public static final String MESSAGE_CATEGORY_NAME= "message_category_name";
    public static final String MESSAGE_SRC_ID		= "src_id";				/* integer */
    public static final String MESSAGE_SRC			= "src";
    public static final String MESSAGE_DEST_ID		= "dest_id";			/* integer */
    public static final String MESSAGE_DEST			= "dest";
    public static final String MESSAGE_TEXT			= "text";
    public static final String MESSAGE_CONTENT		= "message_content";
    public static final String MESSAGE_TITLE		= "title";
    /**
     * The direction column, presumably telling incoming from outgoing messages.
     */
    public static final String MESSAGE_IO			= "direction";
    /**
     * timestamp is also the value of TIMESTAMP and SERVICE_STAFF_TIMESTAMP.
     */
    public static final String MESSAGE_TIMESTAMP	= "timestamp";
    public static final String MESSAGE_STATE		= "state";				/* integer */
    public static final String MESSAGE_DURATION		= "duration";			/* integer */
    public static final String MESSAGE_TARGET_URL	= "target_url";
    public static final String MESSAGE_IMAGE_URL	= "image_url";
    public static final String MESSAGE_SECURED 		= "secured";			/* integer */
    public static final String MESSAGE_COLLECT		= "collect";			/* integer */
    /**
     * The image_blob notes mark binary columns stored directly in the row.
     */
    public static final String MESSAGE_PICTURE		= "picture";			/* image_blob */
    public static final String MESSAGE_MEDIA_TYPE	= "media_type";			/* integer */
    public static final String MESSAGE_THUMBNAIL	= "thumbnail";			/* image_blob */
    public static final String SEQUENCE				= "sequence";			/* integer */

    public static final String TABLE_NAME_MESSAGES	= "messages";
    public static final String TABLE_NAME_CLIENTS	= "clients";
    /**
     * Names of SQL views rather than tables. A view can be read but not written to directly unless
     * it has triggers.
     */
    public static final String VIEW_NAME_CLIENTS 	= "view_clients";
    public static final String VIEW_NAME_UNREAD		= "view_unread";
    public static final String VIEW_NAME_SERVICE_CHAT	= "view_service_chat";
    public static final String TABLE_NAME_PICTURES	= "message_pictures";
    /**
     * Table for track-file upload records. The STATE_ codes below are the values of its upload
     * state.
     */
    public static final String TABLE_NAME_UPLOAD_TRACK_INFO	= "upload_track_info";	/* track file upload info */

    /**
     * These four codes run from 0 to 3. Unlike the constants around them they are not final, so
     * they are not compile-time constants and cannot be used as switch case labels.
     */
    public static int STATE_NOT_UPLOADED = 0;
    public static int STATE_UPLOADED = 1;
    public static int STATE_UPLOADDING = 2;
    public static int STATE_UPLOADDING_NEED_RETRY = 3;
    /**
     * TIMESTAMP equals MESSAGE_TIMESTAMP. UPLOAD_TIMESTAMP is a separate column for when the
     * upload happened.
     */
    public static final String TIMESTAMP		= "timestamp";
    public static final String UPLOAD_TIMESTAMP	= "upload_timestamp";

    /**
     * Client Profile
     */
    public static final String CLIENT_LAST_MESSAGE	= "last_message";
    /**
     * Columns summarising one conversation: last text, its time, unread count and the toped
     * (pinned) flag.
     */
    public static final String CLIENT_LAST_TIMESTAMP= "last_timestamp";
    public static final String CLIENT_SERVICE_TYPE	= "service_type";
    public static final String CLIENT_UNREAD		= "unread";
    public static final String CLIENT_TOP			= "toped";
    public static final String CLIENT_NAME			= "client_name";
    public static final String CLIENT_ID			= "client_id";
    public static final String CLIENT_ORG_ID		= "org_id";
    public static final String CLIENT_ORG_NAME		= "org_name";
    /**
     * Stored as text columns in clients, so any structure inside them is encoded by the callers.
     */
    public static final String SERVICE_GROUPS			= "service_groups";
    public static final String SERVICE_CATEGORYS		= "service_categorys";
    /**
     * Both URLs are varchar(128) in the clients table, so longer values exceed the declared size.
     * SQLite does not enforce that size.
     */
    public static final String OGP_BASE_URL			= "ogp_base_url";
    public static final String OGP_ABOUT_URL			= "ogp_about_url";

    /**
     * Identifier and kind of a stored record. Values compare as exact strings.
     */
    public static final String RECORD_UUID			= "record_uuid";
    public static final String RECORD_TYPE			= "record_type";
    public static final String LOCATE_TYPE			= "locate_teyp";

    /**
     * service_type here is the same column name as CLIENT_SERVICE_TYPE.
     */
    public static final String SERVICE_STAFF_TYPE		= "service_type";
    public static final String SERVICE_STAFF_NAME		= "name";
    public static final String SERVICE_STAFF_ICON		= "icon";
    public static final String SERVICE_STAFF_TITLE		= "title";
    public static final String SERVICE_STAFF_DESC		= "desc";
    public static final String SERVICE_STAFF_ID			= "id";
    public static final String SERVICE_STAFF_UNREAD		= "unread";
    public static final String SERVICE_STAFF_TIMESTAMP	= "timestamp";

    /**
     * Service MP_TYPE 保安類型
     */
    public static final String MP_TYPE			= "mp_type";
    /**
     * Keys of the mp_info tables defined below.
     */
    public static final String MP_UUID			= "mp_uuid";

    public static final String TABLE_NAME_MP_INFO				= "mp_info";

    /**
     * Tracker GPS 信息
     */
    public static final String LATITUDE		= "latitude";
    /**
     * GPS fields of a tracked point, shared by mp_info_detail and related tables.
     */
    public static final String LONGITUDE	= "longitude";
    public static final String SPEED		= "speed";
    public static final String ADDRESS		= "address";

    /**
     * Detail rows and the event list that belong to mp_info.
     */
    public static final String TABLE_NAME_MP_INFO_DETAIL	= "mp_info_detail";
    public static final String TABLE_NAME_MP_INFO_EVENT_LIST= "mp_event_list";

    /**
     * Patrol Definition 巡邏定義和巡邏線路上的 CheckPoint
     */
    public static final String TABLE_NAME_DOWNLOAD_SITE			= "download_site";
    /**
     * The downloaded patrol site and its points, plus the event list data that goes with them.
     */
    public static final String TABLE_NAME_DOWNLOAD_SITE_POINT	= "download_site_point";
    public static final String TABLE_NAME_EVENT_LIST_DATA		= "event_list_data";

    /**
     * Values end in _blob, marking binary media columns. VIDEO_FILE below holds a file reference
     * instead of the bytes.
     */
    public static final String PHOTO	= "photo_blob";
    public static final String VOICE	= "voice_blob";
    public static final String HAND_WRITE = "handwrite_blob";
    public static final String CONTENT	= "content_blob";

    /**
     * Codes read from a QR label or an RFID tag at a checkpoint.
     */
    public static final String QRCODE	= "qr_code";
    public static final String RFID		= "rfid_code";

    public static final String VIDEO_FILE = "video_file";

    /**
     * Card identifier and display name.
     */
    public static final String CARD_MARK = "card_mark";
    public static final String CARD_NAME = "card_name";

    /**
     * Alarm table columns. The stored names are tone, days, hour, minute, enable, isnew and name,
     * whatever the constant names say.
     */
    public static final String COLUMN_ALARM_TONE		= "tone";
    public static final String COLUMN_ALARM_REPEAT_DAYS	= "days";
    public static final String COLUMN_ALARM_HOUR		= "hour";
    public static final String COLUMN_ALARM_MUNUTE		= "minute";
    public static final String COLUMN_ALARM_ENABLE		= "enable";
    public static final String COLUMN_ALARM_ISNEW		= "isnew";
    /**
     * name is also appended to the clients table under this same constant, so clients and alarm
     * both carry a name column.
     */
    public static final String COLUMN_ALARM_NAME		= "name";

    public static final String TABLE_NAME_SERVICE_STAFF	= "service_staff";
    public static final String TABLE_NAME_SERVICE_CHAT	= "service_chat";

    /**
     * Created by VsdMasterSqliteHelper in onCreate and again in every upgrade branch.
     */
    public static final String TABLE_NAME_ALARM	= "alarm";		/* this is the table name */
    /**
     * Column names for points, events and checkpoints. defined_lat and defined_lng hold a stored
     * target position, and accuracy_range holds a GPS signal value.
     */
    public static final String GPS_TIME				= "gps_time";
    public static final String INTEVAL_TIME			= "interval_time";
    public static final String MEMO					= "memo";
    public static final String TABLE_NAME_COLLECTION= "collection";
    public static final String EVENT_MARK			= "event_mark";
    public static final String EVENT_NAME			= "event_name";
    public static final String COORDINATE_CATEGORY	= "coordinate_category";
    public static final String COORDINATE_TYPE		= "coordinate_type";
    public static final String LOCATION_CATEGORY	= "location_category";
    public static final String STATUS				= "status";
    public static final String PHOTO_FLAG			= "photo_flag";
    public static final String MUST_PHOTO			= "must_photo";
    public static final String DEFINED_LAT			= "defined_lat";
    public static final String DEFINED_LNG			= "defined_lng";
    public static final String STEP_VALID			= "step_valid";
    public static final String STEPS				= "steps";
    public static final String ACCURACY_RANGE		= "accuracy_range"; 	/* GPS信號的值 */

    /**
     * ############### Used for Activity start parameter ###############
     */
    public static String UNREAD_MESSAGE_COUNT	= "UnReadMessageCount";

    /**
     * #########################################################################
     */
    //operate types
    public static final String TYPE_TEXT		= "TEXT";
    /**
     * Operation type codes are compared by their string value, so the stored value is what counts.
     * For example TYPE_AUDIO holds VOICE, TYPE_SIGN holds CHECK and TYPE_SOS holds PANIC.
     */
    public static final String TYPE_PHOTO		= "PHOTO";
    public static final String TYPE_VIDEO		= "VIDEO";
    public static final String TYPE_AUDIO		= "VOICE";
    public static final String TYPE_QRCODE 		= "QRCODE";
    public static final String TYPE_RFID 		= "RFID";
    public static final String TYPE_SIGN		= "CHECK";
    public static final String TYPE_CHKP		= "CHKP_LOCATION";
    public static final String TYPE_SOS			= "PANIC";
    public static final String TYPE_GPSPOINT	= "GPSPOINT";
    public static final String TYPE_MULTIMEDIA	= "MULTIMEDIA";
    public static final String TYPE_ALL			= "ALL";
    public static final String TYPE_DEFINITION	= "DEFINITION";
    public static final String TYPE_LOCAT		= "LOCATION";
    /**
     * TYPE_SIGNIN and TYPE_CHECKIN_TEXT both hold CHECKIN, and TYPE_SIGNOUT and TYPE_CHECKOUT_TEXT
     * both hold CHECKOUT, so they cannot tell the two uses apart.
     */
    public static final String TYPE_SIGNIN 		= "CHECKIN";
    public static final String TYPE_SIGNOUT 	= "CHECKOUT";
    public static final String TYPE_PATROL 		= "PATROL";
    public static final String TYPE_EVENT 		= "EVENT";
    public static final String TYPE_NFC 		= "NFC";
    public static final String TYPE_HANDWRITE 	= "HANDWRITE";
    public static final String TYPE_CHANGE        = "CHANGE";

    public static final String TYPE_CHECKIN_TEXT  = "CHECKIN";
    public static final String TYPE_CHECKOUT_TEXT = "CHECKOUT";

    /**
     * Action strings under the app's package prefix. A sender and a receiver match only when they
     * use the identical string.
     */
    public static final String ACTION_USER_SETTING			= "com.peldatra.mp.USERSETTING";

    public static final String ACTION_RELOGINED			= "com.peldatra.mp.RELOGINED";

    /* log out */
    public static final String ACTION_LOGOUT			= "com.peldatra.mp.LOGINOUT";

    /* log in by press key back */
    public static final String ACTION_LOGIN_PRESS_KEYBACK = "com.peldatra.mp.LOGIN_PRESS_KEYBACK";

    /* fetch pubtopic result */
    public static final String ACTION_FETCH_PUBLIST_COMPLETED = "com.peldatra.mp.FETCH_PUBTOPIC_COMPLETED";

    /* MQTT Message Received */
    public static final String ACTION_MQTT_MESSAGE_RECEIVED = "com.peldatra.mp.MQTT_MESSAGE_RECEIVED";

    /* App Version Information */
    public static final String APP_UPGRADED				= "upgraded";
    /**
     * Keys for the old and new version code and name, used alongside the upgraded flag.
     */
    public static final String APP_NEW_VERSION_CODE		= "new_version_code";
    public static final String APP_NEW_VERSION_NAME		= "new_version_name";
    public static final String APP_OLD_VERSION_CODE		= "old_version_code";
    public static final String APP_OLD_VERSION_NAME		= "old_version_name";

    /* New Table for app_version */
    public static final String TABLE_NAME_APP_VERSION	= "app_version";
    /**
     * sqlite_sequence is SQLite's internal table that keeps the last AUTOINCREMENT value for each
     * table. It exists here because the tables declare autoincrement primary keys.
     */
    public static final String TABLE_NAME_SQLITE_SEQUENCE	= "sqlite_sequence";
}
