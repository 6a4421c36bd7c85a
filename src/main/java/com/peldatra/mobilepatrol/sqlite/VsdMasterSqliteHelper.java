/*
 * Opens the master database file named in DataDefine and owns its schema: a clients table of
 * per-user login and settings columns, a hosts table of server entries, and an alarm table. The
 * first time a new file is opened, SQLiteOpenHelper calls onCreate. That method builds the three
 * tables from the static SQL strings and seeds two host rows whose default flag depends on the
 * device locale. When DB_MASTER_VERSION is above the stored version, the framework calls onUpgrade
 * instead. It runs at most one branch, picked by the old version, which adds clients columns with
 * ALTER TABLE and creates the alarm table. The framework runs both methods inside one transaction,
 * so a failing statement rolls back the whole step.
 */
package com.peldatra.mobilepatrol.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

/**
 * UserInfo Database 使用帮助类
 */
public class VsdMasterSqliteHelper extends SQLiteOpenHelper {
    /**
     * Clients has 40 columns. Its last 22 columns, from camera to automatch, are the same columns
     * in the same order that the version-1 upgrade adds, so a new column must be added here and in
     * every upgrade branch. Only user_name is NOT NULL, so each insert must supply it. The two
     * boolean columns default to 0, and every other column defaults to NULL.
     */
    private final static String client_init_sql =
            "create table " + DataDefine.TABLE_NAME_CLIENTS
                    + "(" + DataDefine.PK_ID 				+ " integer primary key autoincrement not null, "
                    + DataDefine.DEVICE_UUID				+ " char(36), "              //该app 代表的设备号
                    + DataDefine.SESSION_UUID				+ " char(36), "              //与服务器连接的的session uuid
                    + DataDefine.API_USER_ID 				+ " integer, "
                    + DataDefine.USER_PASSWORD				+ " char(36), "              //用户的登录密码
                    + DataDefine.USER_LOGIN_ID				+ " varchar(36), "           //用户的登录输入的登录名
                    + DataDefine.USER_ID 					+ " integer, "              //当前登录的用户id
                    + DataDefine.USER_ICON 					+ " text, "                 //用户的头像
                    + DataDefine.USER_NAME 					+ " varchar(128) not null, " //用户名称
                    + DataDefine.USER_EMAIL					+ " varchar(128), "          //用户email
                    + DataDefine.OGP_BASE_URL 				+ " varchar(128), "         //服务器地址
                    + DataDefine.OGP_ABOUT_URL				+ " varchar(128), "         //服务器地址
                    + DataDefine.ORG_ID 					+ " integer, "            //用户所在的组织ID
                    + DataDefine.ORG_NAME 					+ " varchar(128), "       //用户所在机构的名称
                    + DataDefine.SERVICE_GROUPS				+ " text, "                 //用户开通服务项目
                    + DataDefine.SERVICE_CATEGORYS			+ " text, "                 //用户设置服务项目
                    + DataDefine.USER_ONLINE 				+ " boolean default 0, "
                    + DataDefine.USER_DEFAULT				+ " boolean default 0, "
                    + DataDefine.USER_CAMERA				+ " integer, "
                    + DataDefine.USER_MAPTYPE				+ " integer, "
                    + DataDefine.USER_QRCODE				+ " integer, "
                    + DataDefine.USER_SOUND				    + " integer, "
                    + DataDefine.USER_ROLEID				+ " integer , "
                    + DataDefine.USER_ISPWD				    + " integer , "
                    + DataDefine.USER_ISLOGIN				+ " integer , "
                    + DataDefine.OFFLINE_LOGIN             + " integer, "
                    + DataDefine.OPEN_GPS                  + " integer, "
                    + DataDefine.GPS_RANGE                 + " integer , "
                    + DataDefine.SYS_VERSION               + " real  , "
                    + DataDefine.TIMEZONE                  + " varchar  , "
                    + DataDefine.UTC	                   + " varchar  , "
                    + DataDefine.PHOTO_RATE                + " integer  , "
                    + DataDefine.PHOTO_VALID_TIME          + " integer , "
                    + DataDefine.DOWNLOAD_API              + " varchar  ,"
                    + DataDefine.AUTO_LOCATION             + " integer , "
                    + DataDefine.AUTO_SEND                 + " integer , "
                    + DataDefine.MIN_UPDATES               + " integer , "
                    + DataDefine.TRACK                     + " integer , "
                    + DataDefine.COLUMN_ALARM_NAME 		   + " varchar(64), "          //任務名稱
                    + DataDefine.AUTOMATCH 				   + " integer ) " ;

    /**
     * Public, unlike the other schema strings. It runs in onCreate and in each upgrade branch. A
     * plain CREATE TABLE throws if alarm already exists, so running it twice on one database
     * fails.
     */
    public static final String database_alarm_sql =
            "CREATE TABLE " + DataDefine.TABLE_NAME_ALARM
                    + " (" + DataDefine.PK_ID 				+ " integer primary key autoincrement not null,"
                    + DataDefine.COLUMN_ALARM_NAME			+ " text,"
                    + DataDefine.COLUMN_ALARM_HOUR			+ " integer,"
                    + DataDefine.COLUMN_ALARM_MUNUTE		+ " integer,"
                    + DataDefine.COLUMN_ALARM_REPEAT_DAYS	+ " text,"
                    + DataDefine.COLUMN_ALARM_TONE			+ " text,"
                    + DataDefine.COLUMN_ALARM_ISNEW			+ " integer,"
                    + DataDefine.COLUMN_ALARM_ENABLE		+ " boolean default 0)";

    /**
     * Each host row has a display name, an address and an is_default flag. onCreate always seeds
     * exactly two rows.
     */
    private final static String hosts_init_sql =
            "create table " + DataDefine.TABLE_NAME_HOSTS
                    + " (" + DataDefine.PK_ID 				+ " integer primary key autoincrement not null, "
                    + DataDefine.HOST_NAME					+ " varchar(64), "
                    + DataDefine.HOST_ADDR					+ " varchar(64), "
                    + DataDefine.HOST_DEFAULT 				+ " boolean default 0 ) ";

    private Context mContext = null;

    /**
     * Passes a null cursor factory, so the framework's default cursors are used. The file is not
     * created or upgraded here; that happens the first time a readable or writable database is
     * requested.
     */
    public VsdMasterSqliteHelper(Context context) {
        super(context, DataDefine.DB_MASTER_NAME, null, DataDefine.DB_MASTER_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Default seed values for a non-Chinese locale: the first host row is marked default with
        // 1 and the second with 0.
        String hosts_init1_sql = "INSERT INTO " + DataDefine.TABLE_NAME_HOSTS
                + " (" + DataDefine.HOST_NAME + ", "
                + DataDefine.HOST_ADDR + ", "
                + DataDefine.HOST_DEFAULT
                + " )"
                + " VALUES (\"Mobile Patrol Server\", \"patrol-server-a.example\" , 1)" ;//Mobile Patrol Server

        String hosts_init2_sql = "INSERT INTO " + DataDefine.TABLE_NAME_HOSTS
                + " (" + DataDefine.HOST_NAME + ", "
                + DataDefine.HOST_ADDR + ", "
                + DataDefine.HOST_DEFAULT
                + " )"
                + " VALUES (\"手机巡更服务器\", \"patrol-server-b.example\" , 0)" ;
        //根据移动终端的 LOCALE 显示不同服务地址
        if(Locale.getDefault().toString().startsWith("zh_")) {
            // Locale.toString gives language_COUNTRY, for example zh_CN or zh_TW. Those start with
            // zh_, so the flags swap and the second host row becomes the default. A locale such as
            // en_US, or a bare zh with no country, keeps the defaults above.
            hosts_init1_sql = "INSERT INTO " + DataDefine.TABLE_NAME_HOSTS
                    + " (" + DataDefine.HOST_NAME + ", "
                    + DataDefine.HOST_ADDR + ", "
                    + DataDefine.HOST_DEFAULT
                    + " )"
                    + " VALUES (\"Mobile Patrol Server\", \"patrol-server-a.example\" , 0)" ;//Mobile Patrol Server

            hosts_init2_sql = "INSERT INTO " + DataDefine.TABLE_NAME_HOSTS
                    + " (" + DataDefine.HOST_NAME + ", "
                    + DataDefine.HOST_ADDR + ", "
                    + DataDefine.HOST_DEFAULT
                    + " )"
                    + " VALUES (\"手机巡更服务器\", \"patrol-server-b.example\" , 1)" ;
        }
        // The hosts table must be created before the two INSERTs run, or they fail for lack of a
        // table. The inserts reuse the strings chosen above.
        db.execSQL(client_init_sql);
        db.execSQL(hosts_init_sql);
        db.execSQL(database_alarm_sql);
        db.execSQL(hosts_init1_sql);
        db.execSQL(hosts_init2_sql);
    }

    /**
     * Closes any database this helper holds open when the garbage collector finalizes the object.
     * No close happens at a known time from this path.
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * The framework calls this only when newVersion is greater than the stored version, so the
     * oldVersion < newVersion test always holds here. Because the branches are joined with
     * else-if, each one lists every change from its starting version up to the current one. An
     * oldVersion of 5 or more matches no branch and changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        // Starting from version 1 this adds all 22 settings columns, camera through automatch, and
        // then creates alarm. If any ALTER names a column that already exists, SQLite throws, the
        // whole transaction rolls back and the stored version stays at 1.
        if(oldVersion < newVersion && oldVersion == 1) {
            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_CAMERA + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_MAPTYPE + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_QRCODE + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_SOUND + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_ROLEID + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_ISPWD + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_ISLOGIN + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.OFFLINE_LOGIN + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.OPEN_GPS + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.GPS_RANGE + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.SYS_VERSION + " real";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.TIMEZONE + " varchar";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.UTC + " varchar";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.PHOTO_RATE + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.PHOTO_VALID_TIME + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.DOWNLOAD_API + " varchar";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTO_LOCATION + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTO_SEND + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.MIN_UPDATES + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.TRACK + " integer";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.COLUMN_ALARM_NAME + " varchar";
            db.execSQL(sql);

            sql = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTOMATCH + " integer";
            db.execSQL(sql);

            // Runs last, after all the column additions, so the alarm table is created only once
            // every ALTER has succeeded.
            db.execSQL(database_alarm_sql);
        } else if(oldVersion < newVersion && oldVersion == 2) {
            String sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_ROLEID + " integer";
            db.execSQL(sql2);
            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_ISPWD + " integer";
            db.execSQL(sql2);
            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.USER_ISLOGIN + " integer";
            db.execSQL(sql2);
            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.OFFLINE_LOGIN + " integer";
            db.execSQL(sql2);
            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.OPEN_GPS + " integer";
            db.execSQL(sql2);
            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.GPS_RANGE + " integer";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.SYS_VERSION + " real";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.TIMEZONE + " varchar";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.UTC + " varchar";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.PHOTO_RATE + " integer";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.PHOTO_VALID_TIME + " integer";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.DOWNLOAD_API + " varchar";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTO_LOCATION + " integer";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTO_SEND + " integer";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.MIN_UPDATES + " integer";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.TRACK + " integer";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.COLUMN_ALARM_NAME + " varchar";
            db.execSQL(sql2);

            sql2 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTOMATCH + " integer";
            db.execSQL(sql2);

            db.execSQL(database_alarm_sql);

        } else if(oldVersion < newVersion && oldVersion == 3) {

            // From version 3 the list starts at offline_login, adding 15 columns, the last 15 of
            // the version-1 list, and then creates alarm.
            String sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.OFFLINE_LOGIN + " integer";
            db.execSQL(sql3);
            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.OPEN_GPS + " integer";
            db.execSQL(sql3);
            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.GPS_RANGE + " integer";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.SYS_VERSION + " real";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.TIMEZONE + " varchar";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.UTC + " varchar";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.PHOTO_RATE + " integer";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.PHOTO_VALID_TIME + " integer";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.DOWNLOAD_API + " varchar";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTO_LOCATION + " integer";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTO_SEND + " integer";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.MIN_UPDATES + " integer";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.TRACK + " integer";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.COLUMN_ALARM_NAME + " varchar";
            db.execSQL(sql3);

            sql3 = "ALTER TABLE " + DataDefine.TABLE_NAME_CLIENTS
                    + " ADD "+DataDefine.AUTOMATCH + " integer";
            db.execSQL(sql3);

            db.execSQL(database_alarm_sql);

        }  else if(oldVersion < newVersion && oldVersion == 4){

            // Version 4 already has every clients column, so only the alarm table is missing and
            // it is the sole step here.
            db.execSQL(database_alarm_sql);

        }
    }

}
