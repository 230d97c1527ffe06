/*
 * Opens the app's SQLite database and builds its schema: onCreate and onUpgrade both run
 * version1Create, which creates the reminders, chat history, friends and latest displayed contacts
 * tables. The public constants are the table and column names, so other code can build queries
 * against the same schema.
 */
package com.torlalin.carbeep.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper{
public static final String TAG= DBHelper.class.getSimpleName();
	
	public static final String DB_NAME = "CarDateDB";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file with the new number;
	 * the switch there only acts on 1, so any higher value creates no table.
	 */
	public static final int DB_VERSION = 1;
	
	public static final String TABLE_FRIENDS = "friends";
	public static final String TABLE_CHATHISTORY = "chatHistory";
	public static final String TABLE_REMINDERS = "reminders";
	public static final String TABLE_LATEST_DISPLAYED_USERS = "latest_displayed_contacts";
	
	/**
	 * Every table carries this column, so each row is tied to one device holder's id and queries
	 * can keep several users apart in one file.
	 */
	public static final String USER_ID = "user_id"; //userId of device holder
	
	public static final String FRIEND_USER_ID= "friend_user_id";
	public static final String FRIEND_NAME= "friend_name";
	public static final String FRIEND_THUMBNAIL= "friend_thumbnail";
	public static final String FRIEND_DISTANCE= "friend_distance";
	public static final String FRIEND_BLOCKED= "friend_blocked";
	public static final String FRIEND_PROFILE_PIC= "friend_profile_pic";
	public static final String FRIEND_GENDER= "friend_gender";
	public static final String FRIEND_MOOD= "friend_mood";
	public static final String FRIEND_MOOD_ID = "friend_mood_id";
	public static final String FRIEND_IS_ONLINE = "friend_isOnline";
	public static final String FRIEND_AGE = "friend_age";
	
	public static final String CHAT_MESSAGE= "chat_message";
	public static final String CHAT_MESSAGE_TIME= "chat_message_time";
	public static final String CHAT_MESSAGE_STATUS= "chat_message_status";
	public static final String CHAT_MESSAGE_TYPE= "chat_message_type";
	public static final String CHAT_USER_STATUS = "chat_user_status";
	
	public static final String REMINDER_ID = "reminder_id";
	public static final String REMINDER_NOTE = "reminder_note";
	public static final String REMINDER_HOUR = "reminder_hour";
	public static final String REMINDER_MINUTE = "reminder_minute";
	/**
	 * Constant and column names differ here and for REMINDER_STATUS ("reminder_called"), so
	 * queries must use the constants, not the constant names.
	 */
	public static final String REMINDER_MINUTE_BEFORE = "reminder_before";
	public static final String REMINDER_CAR_ID = "reminder_car_id";
	public static final String REMINDER_STATUS = "reminder_called";
	public static final String REMINDER_REQUEST_CODE = "reminder_request_code";
	private Context mContext;
	/**
	 * A null cursor factory gives the framework's default cursors; the file is only opened, and
	 * onCreate or onUpgrade run, on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DBHelper(Context context) {
		super(context,DB_NAME, null,DB_VERSION);
		this.mContext=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	
		
		version1Create(db);
		Log.e(TAG, "Database created successfully!");
		
	}

	/**
	 * IF NOT EXISTS lets this run on a file that already has the tables without error or data
	 * loss, but an existing table keeps its old columns.
	 */
	private void version1Create(SQLiteDatabase db) {

		// Only reminders has a primary key; the other three tables accept duplicate rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_REMINDERS+"("+
				REMINDER_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				REMINDER_CAR_ID+" VARCHAR,"+
				REMINDER_NOTE+" VARCHAR,"+
				REMINDER_HOUR+" INTEGER,"+
				REMINDER_MINUTE+" INTEGER,"+
				REMINDER_MINUTE_BEFORE+" INTEGER,"+
				REMINDER_STATUS+" INTEGER,"+
				REMINDER_REQUEST_CODE+" INTEGER,"+
				USER_ID+" VARCHAR"+");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_CHATHISTORY+"("+
				FRIEND_USER_ID+" VARCHAR,"+
				CHAT_MESSAGE+" VARCHAR,"+
				CHAT_MESSAGE_TIME+" VARCHAR,"+
				CHAT_MESSAGE_TYPE+" INTEGER,"+
				CHAT_MESSAGE_STATUS+" INTEGER,"+
				USER_ID+" VARCHAR,"+
				CHAT_USER_STATUS+" INTEGER"+
				");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_FRIENDS+"("+
				FRIEND_USER_ID+" VARCHAR, "+
				FRIEND_NAME+" VARCHAR, "+
				FRIEND_BLOCKED+" INTEGER, "+
				FRIEND_PROFILE_PIC+" VARCHAR, "+
				FRIEND_DISTANCE+" REAL, "+
				USER_ID+" VARCHAR, "+
				FRIEND_GENDER+" VARCHAR, "+
				FRIEND_MOOD+" VARCHAR, "+
				FRIEND_MOOD_ID+" INTEGER"+
				");");
		// FRIEND_THUMBNAIL, FRIEND_AGE and FRIEND_IS_ONLINE exist only in this table, while
		// FRIEND_BLOCKED and FRIEND_PROFILE_PIC exist only in friends.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_LATEST_DISPLAYED_USERS+"("+
				FRIEND_USER_ID+" VARCHAR, "+
				FRIEND_NAME+" VARCHAR, "+
				FRIEND_THUMBNAIL+" VARCHAR, "+
				FRIEND_DISTANCE+" REAL, "+
				USER_ID+" VARCHAR, "+
				FRIEND_GENDER+" VARCHAR, "+
				FRIEND_MOOD+" VARCHAR, "+
				FRIEND_MOOD_ID+" INTEGER, "+
				FRIEND_AGE +" VARCHAR, "+
				FRIEND_IS_ONLINE+" INTEGER"+
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The branch is picked by the target version, not by oldVersion.
		switch (newVersion) {
		case 1:
		
			version1Create(db);
			Log.e("CarDateDB UPGRADE", "Database updated to version 1");
			
			break;

		default:
			break;
		}
		
		Log.e(TAG, "Database updated successfully!");
	}

}
