/*
 * Static data access over one shared writable SQLite database with four tables: reminders keyed by
 * car and user, chatHistory rows per chat partner and user, friends rows carrying a friend_blocked
 * code, and a latest_displayed_contacts snapshot. openDB sets the shared db handle that every
 * other method reads, and closeDB releases it. Apart from those two, each method filters rows by
 * the local user_id, catches any exception, logs it, and returns a default such as false, 0, null,
 * or an empty or partial list. Caller strings are bound as selection arguments. Results are read
 * by column position, so each table's column order must match the indexes used here.
 */
package com.torlalin.carbeep.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.torlalin.carbeep.objects.Chat;
import com.torlalin.carbeep.objects.MyCar;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.Reminder;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

public class DatabaseFunctions {

	/**
	 * Set only by openDB and read by every other method. If openDB has not run, db is null, so
	 * each method throws inside its own try block and returns its default.
	 */
	static DBHelper dbHelper;
	static SQLiteDatabase db;
	
	// values of the friend_blocked column
	public static final int FRIEND = 0;
	/**
	 * The four codes form two pairs: 0 and 1 are friends, plain and blocked, while 2 and 3 are
	 * unknown users, plain and blocked. The is* checks and the deleteAll* methods below select
	 * rows by these pairs.
	 */
	public static final int FRIEND_BLOCKED = 1;
	public static final int UNKNOWN = 2;
	public static final int UNKNOWN_BLOCKED = 3;
	
	private static final String tag = "DatabaseFunctions";
	
	/**
	 * Stored in friend_isOnline of latest_displayed_contacts. getLatestDisplayedList treats only 1
	 * as online, so any other stored value reads as offline.
	 */
	public static final int IS_ONLINE = 1;
	public static final int IS_OFFLINE = 0;
	
	/**
	 * Inserts a new reminders row. Nothing checks for an existing row with the same car and user,
	 * and the update and delete methods match on car and user only, so they would act on all such
	 * rows together. insert returns -1 when no row was written, but that value is not read here,
	 * so true means only that no exception escaped.
	 */
	public static final boolean addReminder(String noteText, String carId, int hour, int minute, int beforeMins, int status, String userId){
		boolean retrn = false;
		try {
			 ContentValues values = new ContentValues();
		      values.put("reminder_car_id", carId);
		      values.put("reminder_note", noteText);
		      values.put("reminder_hour", hour);
		      values.put("reminder_minute", minute);
		      values.put("reminder_before", beforeMins);
		      // status goes into reminder_called. A value of 0 counts as active for
		      // isReminderActiveForCar and getPendingReminders, and updateCalledReminder later
		      // writes 1.
		      values.put("reminder_called", status);
		      // 0 is what getReminderRequestId returns until updateRequestCode stores a real code,
		      // so addReminder must run before updateRequestCode.
		      values.put("reminder_request_code", 0);
		      values.put("user_id", userId);
		      db.insert("reminders", null, values);
		      Logcat.e(tag, "Reminder inserted for carId : "+carId);
		       retrn = true;
		}catch(Exception e){
			Logcat.e("Reminder Insert", "error : "+e.toString());
		}
		return retrn;
	}
	
	/**
	 * True when at least one reminder row exists for this car and user, whatever its
	 * reminder_called value. Also false when the query throws.
	 */
	public static final boolean isReminderSetForCar(String carId, String userId){
		boolean retrn = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT reminder_car_id FROM reminders where reminder_car_id=? and user_id=?",
					new String[] { carId, userId });
			if(cursor == null){
				Logcat.e(tag, "Cursor null");
			}else{
				Logcat.e(tag, "Cursor not null, total row : "+cursor.getCount());
				if(cursor.getCount()>0)
					retrn = true;
			}
		}catch(Exception e){
			Logcat.e(tag, "isReminderSetForCar Error : "+e.toString());
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return retrn;
	}
	
/**
 * Same check as isReminderSetForCar, but it counts only rows whose reminder_called is still 0. A
 * reminder marked 1 by updateCalledReminder therefore reports false here while still existing.
 */
public static final boolean isReminderActiveForCar(String carId, String userId){
		
		boolean retrn = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT reminder_car_id FROM reminders where reminder_car_id=? and user_id=? and reminder_called=0",
					new String[] { carId, userId });
			if(cursor == null){
				Logcat.e(tag, "Cursor null");
			}else{
				Logcat.e(tag, "Cursor not null, total row : "+cursor.getCount());
				if(cursor.getCount()>0)
					retrn = true;
			}
		}catch(Exception e){
			Logcat.e(tag, "isReminderActiveForCar Error : "+e.toString());
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return retrn;
	}
	
	/**
	 * Copies note, hour, minute and minutes-before from columns 2 to 5 into a Bundle, under the
	 * same key names addReminder writes. Each row overwrites the previous keys, so with several
	 * matching rows the last one read wins. With no matching row an empty Bundle is returned, not
	 * null. Null comes back only for a null cursor or an exception.
	 */
	public static final Bundle getReminder(String carId, String userId) {
		  Cursor cursor = null;
		  try {
		   cursor = db.rawQuery("SELECT * FROM reminders where reminder_car_id=? and user_id=?",
		     new String[] { carId, userId });
		   if (cursor != null) {
			   Bundle b = new Bundle();
		    while (cursor.moveToNext()) {
		     String reminder_note = cursor.getString(2);
		     int hour = cursor.getInt(3);
		     int min = cursor.getInt(4);
		     int min_before = cursor.getInt(5);
		     
		     b.putString("reminder_note", reminder_note);
		     b.putInt("reminder_hour", hour);
		     b.putInt("reminder_minute", min);
		     b.putInt("reminder_before", min_before);
		    }
		    return b;
		   }else{
			   return null;
		   }
		  } catch (Exception e) {
		   Logcat.e(tag, "getReminder Error : " + e.toString());
		  } finally {
		   if (cursor != null) {
		    if (!cursor.isClosed())
		     cursor.close();
		   }
		  }
		  return null;
		 }
	
	/**
	 * Returns reminder_request_code from the last matching row. It returns 0 when there is no row,
	 * when updateRequestCode never ran after addReminder, or when the query fails, and the value
	 * alone cannot tell these cases apart.
	 */
	public static final int getReminderRequestId(String carId, String userId) {
		  Cursor cursor = null;
		  int reqCode = 0;
		  try {
		   cursor = db.rawQuery("SELECT reminder_request_code FROM reminders where reminder_car_id=? and user_id=?",
		     new String[] { carId, userId });
		   if (cursor != null) {
		    while (cursor.moveToNext()) {
		     reqCode = cursor.getInt(0);
		    }
		   }
		  } catch (Exception e) {
		   Logcat.e(tag, "getReminder Error : " + e.toString());
		  } finally {
		   if (cursor != null) {
		    if (!cursor.isClosed())
		     cursor.close();
		   }
		  }
		  return reqCode;
		 }
	
	/**
	 * Lists all reminders for the user whose reminder_called is 0, across all cars. The list is
	 * null only if the query fails before the list is created. An exception while reading returns
	 * the rows built so far.
	 */
	public static final ArrayList<Reminder> getPendingReminders(String userId) {
		  Cursor cursor = null;
		  ArrayList<Reminder> list = null;
		  try {
		   cursor = db.rawQuery("SELECT * FROM reminders where reminder_called=0 and user_id=?",
		     new String[] { userId });
		   if (cursor == null) {
			  
		   }else{
			    list = new ArrayList<Reminder>();
		    while (cursor.moveToNext()) {
		     Reminder obj = new Reminder();
		     // Columns 1 to 7 are read in order: car id, note, hour, minute, minutes before,
		     // called flag and request code. Column 0 is never read, so the table's column order
		     // must stay as these indexes assume.
		     obj.setCarId(cursor.getString(1));
		     obj.setNote(cursor.getString(2));
		     obj.setHour(cursor.getInt(3));
		     obj.setMinute(cursor.getInt(4));
		     obj.setMinuteBefore(cursor.getInt(5));
		     obj.setStatus(cursor.getInt(6));
		     obj.setRequestCode(cursor.getInt(7));
		     list.add(obj);
		    }
		   }
		  } catch (Exception e) {
		   Logcat.e(tag, "getReminder Error : " + e.toString());
		  } finally {
		   if (cursor != null) {
		    if (!cursor.isClosed())
		     cursor.close();
		   }
		  }
		  return list;
		 }
	
	 /**
	  * Sets reminder_called to 1 on every reminder row for this car and user. This takes the
	  * reminder out of isReminderActiveForCar and getPendingReminders without deleting it. Returns
	  * true whenever update did not throw, even if no row matched.
	  */
	 public static final boolean updateCalledReminder(String carId, String userId) {
			   
			   boolean result = true;
			   try {
			    ContentValues values = new ContentValues();
			    values.put("reminder_called", 1);
			    db.update("reminders", values, "reminder_car_id=? and user_id=?",
			      new String[] { carId, userId });
			    Log.e(tag,"Record Updated with status!");
			   } catch (Exception e) {
			    Log.e(tag, "error : " + e.toString());
			    result = false;
			   }
			   return result;
			  }
	
	/**
	 * Replaces the 0 written by addReminder with the real request code. It must run after
	 * addReminder: when no reminder exists yet, update changes no rows and this still returns
	 * true.
	 */
	public static final boolean updateRequestCode(String carId, String userId, int requestCode) {
		   
		   boolean result = true;
		   try {
		    ContentValues values = new ContentValues();
		    values.put("reminder_request_code", requestCode);
		    db.update("reminders", values, "reminder_car_id=? and user_id=?",
		      new String[] { carId, userId });
		    Log.e(tag,"Record Updated with RequestCode!");
		   } catch (Exception e) {
		    Log.e(tag, "error : " + e.toString());
		    result = false;
		   }
		   return result;
		  }
	
	/**
	 * Overwrites note, time, lead minutes and the called flag for the car's reminder.
	 * reminder_request_code is left as it was. Passing status 0 makes a called reminder active
	 * again for getPendingReminders.
	 */
	public static final boolean updateReminder(String carId,String userId, String noteText, int hour, int minute, int beforeMins, int status) {
		   
		   boolean result = true;
		   try {
		    ContentValues values = new ContentValues();
		    values.put("reminder_note", noteText);
		    values.put("reminder_hour", hour);
		    values.put("reminder_minute", minute);
		    values.put("reminder_before", beforeMins);
		    values.put("reminder_called", status);
		    db.update("reminders", values, "reminder_car_id=? and user_id=?",
		      new String[] { carId, userId });
		    Log.e(tag,"Record Updated!");
		   } catch (Exception e) {
		    Log.e(tag, "error : " + e.toString());
		    result = false;
		   }
		   return result;
		  }
	
	/**
	 * execSQL with bound arguments gives no affected-row count. true means only that the statement
	 * ran without throwing, whether or not a row existed.
	 */
	public static final boolean deleteReminder(String carId, String userId) {
		
		boolean result = false;
		try {
			db.execSQL("delete from reminders where reminder_car_id=? and user_id=?", new Object[] { carId, userId });
			Log.e("Reminder Delete", "Record deleted!");
			result = true;
		} catch (Exception e) {
			Log.e("Reminder Delete", "error : " + e.toString());
		}
		return result;
	}
	
	/**
	 * Appends one chatHistory row. messageTimeStamp is stored as text in chat_message_time and
	 * later serves as the message key for getMessageStatus, updateMessageStatusForTime,
	 * updateMessageUserStatus and isMessageReceived. No duplicate check happens here;
	 * isMessageReceived tests for a row with the same partner and timestamp.
	 */
	public static final boolean addChatMessage(String friendUserId, String userId, String message, String messageTimeStamp, int messageType, int messageStatus, int userStatus) {
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			values.put("friend_user_id", friendUserId);
			values.put("chat_message", message);
			values.put("chat_message_time", messageTimeStamp);
			values.put("chat_message_type", messageType); 
			values.put("chat_message_status", messageStatus);
			values.put("user_id", userId);
			values.put("chat_user_status",userStatus);
			db.insert("chatHistory", null, values);
			 result = true;
		}catch(Exception e){
			Logcat.e(tag, "Insert Chat error : "+e.toString());
		}
		return result;
	}
	
	/**
	 * Builds the conversation list in two passes. The first pass takes chat partners that have a
	 * friends row for this user, with any friend_blocked code, and reads name, picture and gender
	 * from that row. The second pass takes chatHistory partners with no friends row and labels
	 * them Unknown with an empty picture and gender. The list is created before either query, so a
	 * failure yields an empty or partial list, never null.
	 */
	public static final ArrayList<MyFriend> getChatsList(String userId){
		Cursor cursor = null;
		Cursor cursorUnknown = null;
		ArrayList<MyFriend> list = null;
		try {
			list = new ArrayList<MyFriend>();
			// The join matches on friend_user_id and also on user_id, so names come only from the
			// current user's friends rows. DISTINCT collapses the many chat rows per partner into
			// one entry per distinct column set.
			cursor = db.rawQuery("SELECT DISTINCT chatHistory.friend_user_id,friends.friend_name,friends.friend_profile_pic,friends.friend_gender FROM chatHistory,friends"+
					 " where friends.friend_user_id=chatHistory.friend_user_id and chatHistory.user_id=? and chatHistory.user_id=friends.user_id", new String[] { userId });
			// userId is bound twice, first for the friends subquery and then for the outer
			// chatHistory filter, matching the order of the placeholders. NOT IN keeps these
			// partners separate from the joined ones above.
			cursorUnknown = db.rawQuery("SELECT DISTINCT friend_user_id FROM chatHistory"+
					 " where friend_user_id NOT IN (SELECT friend_user_id from friends where user_id=?) and user_id=?", new String[] { userId, userId });
			Logcat.e(tag, "unknownSize : "+cursorUnknown.getCount());
			if(cursor!=null){
		       while(cursor.moveToNext()){
		        MyFriend obj = new MyFriend();
		        obj.setUserId(cursor.getString(0));
		        obj.setUserName(cursor.getString(1));
		        obj.setProfilePic(cursor.getString(2));
		        obj.setGender(cursor.getString(3));
		        list.add(obj);
		       }
			}
			if(cursorUnknown!=null){
				while(cursorUnknown.moveToNext()){
			        MyFriend obj = new MyFriend();
			        obj.setUserId(cursorUnknown.getString(0));
			        obj.setUserName("Unknown");
			        obj.setProfilePic("");
			        obj.setGender("");
			        list.add(obj);
			       }  
			}
			}catch(Exception e){
				Logcat.e(tag, "getChatsList Error : "+e.toString());
			}finally {
				if(cursor!=null){
					if(!cursor.isClosed())
						cursor.close();
				}
				if(cursorUnknown!=null){
					if(!cursorUnknown.isClosed())
						cursorUnknown.close();
			    }
			}
			return list;
	}
	
	/**
	 * Returns every chat row with this partner in the order SQLite yields them, since the query
	 * has no ORDER BY. Column 2 is stored text parsed with Long.parseLong. A value that is not a
	 * decimal long throws, which stops the loop and returns the rows parsed so far.
	 */
	public static final ArrayList<Chat> getChatHistoryForFriendId(String friendUserId, String userId){
		Cursor cursor = null;
		ArrayList<Chat> list = null;
		try {
			cursor = db.rawQuery("SELECT * FROM chatHistory"+
					 " where friend_user_id=? and user_id=?", new String[] { friendUserId, userId });
			if(cursor==null){
			   
			}else{
				list = new ArrayList<Chat>();
		       while(cursor.moveToNext()){
		        long time = Long.parseLong(cursor.getString(2));
		        // Arguments are taken from columns 0, parsed 2, 1, 3 and 4, the same order
		        // getLastMessageForUser uses.
		        Chat obj = new Chat(cursor.getString(0), time, cursor.getString(1), cursor.getInt(3), cursor.getInt(4));
			    list.add(obj);
		       }
			}
			}catch(Exception e){
				Logcat.e(tag, "getChatHistory Error : "+e.toString());
			}finally {
				if(cursor!=null){
					if(!cursor.isClosed())
						cursor.close();
				}
				
			}
			return list;
	}
	
	/**
	 * ORDER BY ROWID DESC limit 1 picks the most recently inserted row for this partner, not the
	 * largest timestamp. Returns null when there is no row, the cursor is null, or the time fails
	 * to parse.
	 */
	public static final Chat getLastMessageForUser(String friendUserId, String userId){
		Cursor cursor = null;
		Chat obj = null;
		try {
			cursor = db.rawQuery("SELECT * FROM chatHistory"+
					 " where friend_user_id=? and user_id=? ORDER BY ROWID DESC limit 1", new String[] { friendUserId, userId });
			if(cursor==null){
			   
			}else{
				
		       while(cursor.moveToNext()){
		        long time = Long.parseLong(cursor.getString(2));
		        obj = new Chat(cursor.getString(0), time, cursor.getString(1), cursor.getInt(3), cursor.getInt(4));
			   
		       }
			}
			}catch(Exception e){
				Logcat.e(tag, "getChat Error : "+e.toString());
			}finally {
				if(cursor!=null){
					if(!cursor.isClosed())
						cursor.close();
				}
				
			}
			return obj;
	}
	
	/**
	 * messageId is compared with chat_message_time, so it must equal the exact text addChatMessage
	 * stored. Returns the status from the last matching row. It returns 0 when nothing matches,
	 * which looks the same as a stored status of 0.
	 */
	public static final int getMessageStatus(String friendUserId, String userId, String messageId){
		int status = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT chat_message_status FROM chatHistory"+
					 " where friend_user_id=? and user_id=? and chat_message_time=?", new String[] { friendUserId, userId, messageId });
			if(cursor != null){
				while(cursor.moveToNext()){
				   status = cursor.getInt(0);
				}
			}
		}catch(Exception e){
			Logcat.e(tag, "getMessageStatus Error : "+e.toString());
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return status;
	}
	
  /**
   * Returns {chat_message_type, chat_user_status} from the last row matching the timestamp. With
   * no matching row the array stays {0, 0}. It is null only when the cursor is null or the query
   * throws before the array is created.
   */
  public static final int[] getMessageTypeUserStatus(String friendUserId, String userId, String messageId){
		int status[] = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT chat_message_type,chat_user_status FROM chatHistory"+
					 " where friend_user_id=? and user_id=? and chat_message_time=?", new String[] { friendUserId, userId, messageId });
			if(cursor != null){
				 status = new int[2];
				while(cursor.moveToNext()){
				   status[0] = cursor.getInt(0);
				   status[1] = cursor.getInt(1);
				}
			}
		}catch(Exception e){
			Logcat.e(tag, "getMessageType Error : "+e.toString());
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return status;
	}
	
	/**
	 * Counts rows with type 2 and status 0, grouped by partner, so each result row holds one
	 * partner's count. For example, if partner A has 3 such rows and B has 2, the cursor has 2
	 * rows, messageFromTotalUser is 2 and totalMessagesReceived is 5.
	 */
	public static final Bundle getTotalUnreadMessages(String userId){
		int totalFriends = 0;
		int totalMessages = 0;
		Cursor cursor = null;
		Bundle b = new Bundle();
		try {
			cursor = db.rawQuery("SELECT count(*) FROM chatHistory"+
					 " where chat_message_type=2 and chat_message_status=0 and user_id=? group by friend_user_id", new String[] { userId });
			if(cursor != null){
				// Read before the loop. With GROUP BY there is one row per partner that has a
				// matching message, and no rows when nothing matches, giving 0 and 0.
				totalFriends = cursor.getCount();
				while(cursor.moveToNext()){
   				   totalMessages = totalMessages+cursor.getInt(0);
   				}
				b.putInt("messageFromTotalUser", totalFriends);
				b.putInt("totalMessagesReceived", totalMessages);
				
			}else{
				b.putInt("messageFromTotalUser", 0);
				b.putInt("totalMessagesReceived", 0);
			}
		}catch(Exception e){
			Logcat.e(tag, "getTotalUnreadMessages Error : "+e.toString());
			// Both keys are present in every returned Bundle. On an exception they are rewritten
			// to 0, even if part of the sum had already been stored.
			b.putInt("messageFromTotalUser", 0);
			b.putInt("totalMessagesReceived", 0);
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return b;
	}
	
	/**
	 * Same grouping and sums as getTotalUnreadMessages, but with chat_message_type 4 instead of 2.
	 * The Bundle keys are identical, so a caller knows which count it holds only by which method
	 * it called.
	 */
	public static final Bundle getTotalUnreadBeeps(String userId){
		int totalFriends = 0;
		int totalMessages = 0;
		Cursor cursor = null;
		Bundle b = new Bundle();
		try {
			cursor = db.rawQuery("SELECT count(*) FROM chatHistory"+
					 " where chat_message_type=4 and chat_message_status=0 and user_id=? group by friend_user_id", new String[] { userId });
			if(cursor != null){
				totalFriends = cursor.getCount();
				while(cursor.moveToNext()){
   				   totalMessages = totalMessages+cursor.getInt(0);
   				}
				b.putInt("messageFromTotalUser", totalFriends);
				b.putInt("totalMessagesReceived", totalMessages);
				
			}else{
				b.putInt("messageFromTotalUser", 0);
				b.putInt("totalMessagesReceived", 0);
			}
		}catch(Exception e){
			Logcat.e(tag, "getTotalUnreadBeeps Error : "+e.toString());
			b.putInt("messageFromTotalUser", 0);
			b.putInt("totalMessagesReceived", 0);
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return b;
	}
	
	/**
	 * Counts status-0 rows of type 2 or 4 for a single partner. count(*) without GROUP BY yields
	 * exactly one row, so the loop runs once, and a partner with no such rows gives 0.
	 */
	public static final int getTotalUnreadForFriendId(String friendId, String userId){
		int totalMessages = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT count(*) FROM chatHistory"+
					 " where friend_user_id=? and user_id=? and (chat_message_type=2 OR chat_message_type=4) and chat_message_status=0", new String[] { friendId, userId });
			if(cursor != null){
				while(cursor.moveToNext()){
   				   totalMessages = cursor.getInt(0);
   				}
				
			}
		}catch(Exception e){
			Logcat.e(tag, "getTotalUnreadMessages Error : "+e.toString());
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return totalMessages;
	}
	
	/**
	 * Uses the same filter as getTotalUnreadForFriendId across all of the user's partners. The
	 * result equals the sum of the totalMessagesReceived values from getTotalUnreadMessages and
	 * getTotalUnreadBeeps.
	 */
	public static final int getNotificationCount(String userId){
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT count(*) FROM chatHistory"+
					 " where user_id=? and (chat_message_type=2 OR chat_message_type=4) and chat_message_status=0", new String[] { userId });
			if(cursor != null){
				while(cursor.moveToNext()){
   				   count = cursor.getInt(0);
   				}
				
			}
		}catch(Exception e){
			Logcat.e(tag, "getNotificationCount Error : "+e.toString());
		}finally {
			if(cursor!=null){
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Selects the user's rows of type 1 or 3 whose status is 2 or 3 and whose chat_user_status is
	 * 1, oldest insert first by ROWID. Unlike the other chat readers, it fills a no-argument Chat
	 * through setters and reads column 2 with getLong instead of parsing a string.
	 */
	public static final ArrayList<Chat> getPendingMessages(String userId){
		Cursor cursor = null;
		ArrayList<Chat> list = null;
		try {
			
			cursor = db.rawQuery("SELECT * FROM chatHistory"+
					 " where user_id=? and (chat_message_type = 1 OR chat_message_type = 3) and (chat_message_status=2 OR chat_message_status=3) and chat_user_status=1 ORDER BY ROWID", new String[] { userId });
			if(cursor==null){
			   
			}else{
				list = new ArrayList<Chat>();
		       while(cursor.moveToNext()){
		    	Chat chat = new Chat();
		    	chat.setUserId(cursor.getString(0));
				chat.setMessage(cursor.getString(1));
				chat.setMessageTime(cursor.getLong(2));
				chat.setMessageType(cursor.getInt(3));
				chat.setMessageStatus(cursor.getInt(4));
		        
			    list.add(chat);
		       }
			}
			}catch(Exception e){
				Logcat.e(tag, "getTotalUnreadMessages Error : "+e.toString());
			}finally {
				if(cursor!=null){
					if(!cursor.isClosed())
						cursor.close();
				}
			}
			return list;
	}

	/**
	 * Removes the whole conversation with one partner for this user. The friends row is untouched,
	 * so the partner keeps its friend_blocked code. Failures are only logged and nothing is
	 * returned.
	 */
	public static final void deleteChatForDeviceId(String friendUserId, String userId){
		try{
			int countRow = db.delete("chatHistory", "friend_user_id=? and user_id=?", new String[]{friendUserId,userId});
			Logcat.e(tag, "ChatHistory deleted for userId : "+friendUserId);
			Logcat.e(tag, "Rows deleted : "+countRow);
		}catch(Exception e){
			Logcat.e(tag, "deleteChatForDeviceId error : "+e.toString());
		}
	}
	 /**
	  * Moves every message with this partner from existingStatus to status in one statement,
	  * leaving rows in other states alone. For example, existingStatus 0 and status 1 change only
	  * rows at 0, so rows already at 2 stay at 2.
	  */
	 public static final boolean updateMessageStatus(String friendUserId, String userId, int existingStatus, int status) {
			   
			   boolean result = true;
			   try {
			    ContentValues values = new ContentValues();
			    values.put("chat_message_status", status);
			    db.update("chatHistory", values, "friend_user_id=? and user_id=? and chat_message_status=?",
			      new String[] { friendUserId, userId, String.valueOf(existingStatus) });
			    Log.e(tag,"updateMessageStatus Updated!");
			   } catch (Exception e) {
			    Log.e(tag, "updateMessageStatus error : " + e.toString());
			    result = false;
			   }
			   return result;
			  }
	 
	 /**
	  * The partner is not part of this filter, so every row of the user whose timestamp equals
	  * messageId is updated, across all partners. The logged row count shows how many rows
	  * matched.
	  */
	 public static final boolean updateMessageStatusForTime(String messageId, String userId, int status) {
		   
		   boolean result = true;
		   try {
		    ContentValues values = new ContentValues();
		    values.put("chat_message_status", status);
		    int rowNumb = db.update("chatHistory", values, "chat_message_time=? and user_id=?",
		      new String[] { messageId, userId });
		    Log.e(tag,"updateMessageStatusForTime Updated! : "+messageId+" Status : "+status+" TotalRows : "+rowNumb);
		   } catch (Exception e) {
		    Log.e(tag, "updateMessageStatusForTime Error : " + e.toString());
		    result = false;
		   }
		   return result;
		  }
	 																	
	 /**
	  * The bound constants limit the change to this partner's type-3 rows whose status is 2 or 3.
	  * For example, status 1 turns a type-3 row at status 3 into 1, while a type-1 row at status 2
	  * is untouched. Rows moved outside 2 and 3 drop out of getPendingMessages.
	  */
	 public static final boolean updateMessageStatusForBeep(String friendUserId, String userId, int status) {
		   
		   boolean result = true;
		   try {
		    ContentValues values = new ContentValues();
		    values.put("chat_message_status", status);
		    int rowNumb = db.update("chatHistory", values,
		      "friend_user_id=? and user_id=? and chat_message_type=? and (chat_message_status=? or chat_message_status=?)",
		      new String[] { friendUserId, userId, "3", "2", "3" });
		    Log.e(tag,"updateMessageStatusForBeep Updated for user : "+friendUserId+" Status : "+status+" TotalRows : "+rowNumb);
		   } catch (Exception e) {
		    Log.e(tag, "updateMessageStatusForBeep Error : " + e.toString());
		    result = false;
		   }
		   return result;
		  }
	 
	 /**
	  * Writes chat_user_status for one message found by partner and timestamp. getPendingMessages
	  * returns only rows where this value is 1, so any other value takes the row out of that list.
	  */
	 public static final boolean updateMessageUserStatus(String friendUserId, String userId, String messageTime, int user) {
		   
		   boolean result = true;
		   try {
		    ContentValues values = new ContentValues();
		    values.put("chat_user_status", user);
		    int rowNumb = db.update("chatHistory", values, "friend_user_id=? and user_id=? and chat_message_time=?",
		      new String[] { friendUserId, userId, messageTime });
		    Log.e(tag,"updateMessageUserStatus Updated to : "+user+", TotalRows : "+rowNumb);
		   } catch (Exception e) {
		    Log.e(tag, "updateMessageUserStatus error : " + e.toString());
		    result = false;
		   }
		   return result;
		  }
	 
	 /**
	  * True when a chatHistory row with this partner and exact timestamp text already exists. Also
	  * false on any query exception.
	  */
	 public static final boolean isMessageReceived(String friendUserId, String userId, String sendTime){
			boolean retrn = false;
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT * FROM chatHistory where friend_user_id=? and user_id=? and chat_message_time=?",
						new String[] { friendUserId, userId, sendTime });
				Logcat.e(tag, "isMessageReceived : "+cursor.getCount());
				if(cursor.getCount()>0)
					retrn = true;
			}catch(Exception e){
				Logcat.e(tag, "isMessageReceived Error : "+e.toString());
			} finally {
				if (cursor != null) {
					if (!cursor.isClosed())
						cursor.close();
				}
			}
			return retrn;
			
		}
	 
	 /**
	  * Rewrites the friend_blocked code of an existing friends row and never inserts one. A
	  * partner with no row stays absent, and every is* check keeps returning false for it. For
	  * example, changing 2 to 3 blocks an unknown user, and getAllFriendsName still excludes it.
	  */
	 public static final void updateFriendStatus(String friendUserId, String userId, int status) {
		 try {
			 ContentValues values = new ContentValues();
			 values.put("friend_blocked", status);
			 db.update("friends", values, "friend_user_id=? and user_id=?",
					 new String[] { friendUserId,userId });
			 Logcat.e(tag, "friendStatus updated for id : " + friendUserId);
		 } catch (Exception e) {
			 Logcat.e(tag, "friendStatus update error : "+e.toString());
		 }
	 }
	 
	 /**
	  * True for either blocked code. The constants are concatenated into the SQL as number
	  * literals, while the ids stay bound. Results by stored code: 0 false, 1 true, 2 false, 3
	  * true, no row false.
	  */
	 public static final boolean isUserBlocked(String friendUserId, String userId) {
		 boolean retrn = false;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT * FROM friends where friend_user_id=? and user_id=? and (friend_blocked="+DatabaseFunctions.FRIEND_BLOCKED+" OR friend_blocked="+DatabaseFunctions.UNKNOWN_BLOCKED+")",
					 new String[] { friendUserId, userId });
			 if(cursor.getCount()>0)
				 retrn = true;
		 }catch(Exception e){
			 Logcat.e(tag, "isFriendBlocked Error : "+e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return retrn;
	 }
	 
	 /**
	  * True only for code 1. An unknown user blocked with code 3 reports false here, unlike with
	  * isUserBlocked.
	  */
	 public static final boolean isFriendBlocked(String friendUserId, String userId) {
		 boolean retrn = false;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT * FROM friends where friend_user_id=? and user_id=? and friend_blocked="+DatabaseFunctions.FRIEND_BLOCKED,
					 new String[] { friendUserId, userId });
			 if(cursor.getCount()>0)
				 retrn = true;
		 }catch(Exception e){
			 Logcat.e(tag, "isFriendBlocked Error : "+e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return retrn;
	 }
	 
	 /**
	  * True only for code 3, the blocked form of UNKNOWN. A blocked friend with code 1 gives
	  * false.
	  */
	 public static final boolean isUnknownBlocked(String friendUserId, String userId) {
		 boolean retrn = false;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT * FROM friends where friend_user_id=? and user_id=? and friend_blocked="+DatabaseFunctions.UNKNOWN_BLOCKED,
					 new String[] { friendUserId, userId });
			 if(cursor.getCount()>0)
				 retrn = true;
		 }catch(Exception e){
			 Logcat.e(tag, "isUnknownBlocked Error : "+e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return retrn;
	 }
	 
	 /**
	  * True when any friends row exists for the pair, whatever its code from 0 to 3. False exactly
	  * for the partners that getChatsList labels Unknown.
	  */
	 public static final boolean isFriendOrUnkown(String friendUserId, String userId) {
		 boolean retrn = false;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT * FROM friends where friend_user_id=? and user_id=?",
					 new String[] { friendUserId, userId });
			 if(cursor.getCount()>0)
				 retrn = true;
		 }catch(Exception e){
			 Logcat.e(tag, "isFriend Error : "+e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return retrn;
	 }
 
	 /**
	  * Counts all chat rows with this partner, of any type or status, and returns true only when
	  * there are at least two. For example, 1 row gives false and 2 rows give true.
	  */
	 public static final boolean isMsgReceivedFromUser(String friendUserId, String userId) {
			boolean retrn = false;
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT * FROM chatHistory where friend_user_id=? and user_id=?" , new String[] { friendUserId, userId });
				Logcat.e(tag, "isMsgReceivedFromUser total : "+cursor.getCount());
				if(cursor.getCount()>1)
					retrn = true;
			} catch (Exception e) {
				Logcat.e(tag, "isMsgReceivedFromUser Error : " + e.toString());
			} finally {
				if (cursor != null) {
					if (!cursor.isClosed())
						cursor.close();
				}
			}
			return retrn;

		}
	 
/**
 * True only for code 2, an unknown user who is not blocked.
 */
public static final boolean isUnknownNotBlocked(String friendUserId, String userId) {
		 boolean retrn = false;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT * FROM friends where friend_user_id=? and user_id=? and friend_blocked="+DatabaseFunctions.UNKNOWN,
					 new String[] { friendUserId, userId });
			 if(cursor.getCount()>0)
				 retrn = true;
		 }catch(Exception e){
			 Logcat.e(tag, "isUnknownUser Error : "+e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return retrn;
	 }
	
	 /**
	  * True only for code 0. A blocked friend with code 1 returns false, while isFriendOrBlocked
	  * returns true for it.
	  */
	 public static final boolean isFriend(String friendUserId, String userId) {
		 boolean retrn = false;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT * FROM friends where friend_user_id=? and user_id=? and friend_blocked="+DatabaseFunctions.FRIEND,
					 new String[] { friendUserId, userId });
			 if(cursor.getCount()>0)
				 retrn = true;
		 }catch(Exception e){
			 Logcat.e(tag, "isFriendByDeviceId Error : "+e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return retrn;
	 }
	
	 /**
	  * True for codes 0 and 1 whatever the block state. Unknown users with code 2 or 3 give false.
	  */
	 public static final boolean isFriendOrBlocked(String friendUserId, String userId) {
		 boolean retrn = false;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT * FROM friends where friend_user_id=? and user_id=? and (friend_blocked="+DatabaseFunctions.FRIEND+" or friend_blocked="+DatabaseFunctions.FRIEND_BLOCKED+")" ,
					 new String[] { friendUserId, userId });
			 if(cursor.getCount()>0)
				 retrn = true;
		 }catch(Exception e){
			 Logcat.e(tag, "isFriendOrBlocked Error : "+e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return retrn;
	 }	 
	
	 /**
	  * Adds one snapshot row. isOnline should be IS_ONLINE or IS_OFFLINE, since the reader
	  * compares only against IS_ONLINE. No earlier row for the same friend is checked, so the
	  * snapshot holds every insert made since the last deleteDisplayedUsers for this user.
	  */
	 public static final void addDisplayedUser(String friendUserId, String userId, String friendName, String friendThumb, double friendDistance, String gender, String mood,int moodId, String age, int isOnline) {
		 try {
			 ContentValues values = new ContentValues();
			 values.put("friend_user_id", friendUserId);
			 values.put("friend_name", friendName);
			 values.put("friend_thumbnail", friendThumb);
			 values.put("friend_distance", friendDistance); 
			 values.put("user_id",userId);
			 values.put("friend_gender",gender);
			 values.put("friend_mood", mood);
			 values.put("friend_mood_id", moodId);
			 values.put("friend_age", age);
			 values.put("friend_isOnline", isOnline);
			 db.insert("latest_displayed_contacts", null, values);
			 Logcat.e(tag, "addDisplayedUser added successfly for id : "+friendUserId);
		 }catch(Exception e){
			 Logcat.e(tag, "addDisplayedUser error : "+e.toString());
		 }
	 }
	  
	 /**
	  * Clears only this user's snapshot rows, leaving other users' rows in place.
	  */
	 public static final void deleteDisplayedUsers(String userId){
		 try {
			 int countRow = db.delete("latest_displayed_contacts", "user_id=?", new String[]{userId});
			 Logcat.e(tag, "All DisplayedUsers deleted : "+countRow);
		 }catch(Exception e){
			 Logcat.e(tag, "Delete DisplayedUsers error : "+e.toString());
		 }
	 }
	 
	 /**
	  * Rebuilds MyCar objects from the snapshot by column position. Index 4 is skipped, and the
	  * thumbnail in column 2 goes to setCarThumb. The list is created first, so failures give an
	  * empty or partial list, never null.
	  */
	 public static final ArrayList<MyCar> getLatestDisplayedList(String userId){
		 Cursor cursor = null;
		 ArrayList<MyCar> list = null;
		 try {
			 list = new ArrayList<MyCar>();
			 cursor = db.rawQuery("SELECT * FROM latest_displayed_contacts where user_id=?", new String[] { userId });
			 if (cursor != null) {
				 while (cursor.moveToNext()) {
					 MyCar obj = new MyCar();
					 obj.setUserId(cursor.getString(0));
					 obj.setUserName(cursor.getString(1));
					 obj.setCarThumb(cursor.getString(2));
					 obj.setDistance(cursor.getDouble(3));
					 obj.setGender(cursor.getString(5));
					 obj.setMood(cursor.getString(6));
					 obj.setMoodId(cursor.getInt(7));
					 obj.setAge(cursor.getString(8));
					 obj.setOnline((cursor.getInt(9)==DatabaseFunctions.IS_ONLINE));
					 list.add(obj);
				 }
			 }
		 } catch (Exception e) {
			 Logcat.e(tag, "getLatestDisplayedList Error : " + e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }    
		 }
		 return list;
	 }
	
     
	 /**
	  * Deletes only codes 0 and 1, so unknown-user rows with code 2 or 3 keep their block state.
	  * deleteAllUnknown removes the other pair.
	  */
	 public static final void deleteAllFriends(String userId){
		 try {
			 int countRow = db.delete("friends", "user_id=? and (friend_blocked=? OR friend_blocked=?)", new String[]{userId,String.valueOf(FRIEND),String.valueOf(FRIEND_BLOCKED)});
			 Logcat.e(tag, "All friends deleted : "+countRow);
		 }catch(Exception e){
			 Logcat.e(tag, "Delete friends error : "+e.toString());
		 }
	 }
	 
	 /**
	  * Counterpart of deleteAllFriends: removes codes 2 and 3 and keeps friend rows with code 0 or
	  * 1.
	  */
	 public static final void deleteAllUnknown(String userId){
		 try {
			 int countRow = db.delete("friends", "user_id=? and (friend_blocked=? OR friend_blocked=?)", new String[]{userId,String.valueOf(UNKNOWN),String.valueOf(UNKNOWN_BLOCKED)});
			 Logcat.e(tag, "All unknowns deleted : "+countRow);
		 }catch(Exception e){
			 Logcat.e(tag, "Delete unknown error : "+e.toString());
		 }
	 }
	 
	 /**
	  * Returns friends with code 0 or 1, so blocked friends are included. Only id, name and
	  * picture are set, and rows come in table order, unlike the name-sorted
	  * getFriendsListForStatus.
	  */
	 public static final ArrayList<MyFriend> getAllFriendsName(String userId){ 
		 Cursor cursor = null;
		 ArrayList<MyFriend> list = null;
		 try {
			 list = new ArrayList<MyFriend>();
			 // The picture is read from column 3.
			 cursor = db.rawQuery("SELECT * FROM friends where user_id=? and (friend_blocked="+DatabaseFunctions.FRIEND+" OR friend_blocked="+DatabaseFunctions.FRIEND_BLOCKED+")", new String[] { userId });
			 if (cursor != null) {
				 while (cursor.moveToNext()) {
					 MyFriend obj = new MyFriend();
					 obj.setUserId(cursor.getString(0));
					 obj.setUserName(cursor.getString(1));
					 obj.setProfilePic(cursor.getString(3));
					 list.add(obj);
				 }
			 }
		 } catch (Exception e) {
			 Logcat.e(tag, "getAllFriendsName Error : " + e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }    
		 }
		 return list;
	 }
	
	 /**
	  * Inserts a friends row, with status stored as its friend_blocked code. No existing row is
	  * checked. With duplicates, the single-value getters below return the last matching row, and
	  * the update methods change all of them.
	  */
	 public static final void addFriend(String friendUserId, String userId, String friendName, int status, String profile_pic, double distance, String gender, String mood, int moodId) {
		 try {
			 ContentValues values = new ContentValues();
			 values.put("friend_user_id", friendUserId);
			 values.put("friend_name", friendName);
			 values.put("friend_blocked", status);
			 values.put("friend_profile_pic", profile_pic);
			 values.put("friend_distance", distance); 
			 values.put("user_id",userId);
			 values.put("friend_gender",gender);
			 values.put("friend_mood", mood);
			 values.put("friend_mood_id", moodId);
			 db.insert("friends", null, values);
		 }catch(Exception e){
			 Logcat.e(tag, "addFriend error : "+e.toString());
		 }
	 }
	 
	 /**
	  * Writes the distance for the pair. true means only that no exception was thrown, even when
	  * no row matched.
	  */
	 public static final boolean updateFriendDistance(String friendUserId, String userId, Double distance) {   
		 boolean result = true;
		 try {
			 ContentValues values = new ContentValues();
			 values.put("friend_distance", distance);
			   
			 db.update("friends", values, "friend_user_id=? and user_id=?",
					 new String[] { friendUserId,userId });
			 Log.e(tag,"updateDistance Updated!");
		 } catch (Exception e) {
			 Log.e(tag, "updateFriendDistance error : " + e.toString());
			 result = false;
		 }
		 return result;
	 } 
	 
	 /**
	  * Replaces the stored picture for the pair, which getProfilePic and getFriendsListForStatus
	  * then return. true means only that no exception was thrown.
	  */
	 public static final boolean updateFriendProfilePic(String friendUserId, String userId, String profilePic) {   
		 boolean result = true;
		 try {
			 ContentValues values = new ContentValues();
			 values.put("friend_profile_pic", profilePic);
			   
			 db.update("friends", values, "friend_user_id=? and user_id=?",
					 new String[] { friendUserId, userId });
			 Log.e(tag,"updateFriendProfilePic Updated!");
		 } catch (Exception e) {
			 Log.e(tag, "updateFriendProfilePic error : " + e.toString());
			 result = false;
		 }
		 return result;
	 }
	 
	 /**
	  * Writes the mood text and its id in one update, so the two columns cannot be left out of
	  * step by a partial write.
	  */
	 public static final boolean updateFriendMood(String friendUserId, String userId, String mood, int moodId) {   
		 boolean result = true;
		 try {
			 ContentValues values = new ContentValues();
			 values.put("friend_mood", mood);
			 values.put("friend_mood_id", moodId);
			   
			 db.update("friends", values, "friend_user_id=? and user_id=?",
					 new String[] { friendUserId, userId });
			 Log.e(tag,"updateFriendMood Updated!");
		 } catch (Exception e) {
			 Log.e(tag, "updateFriendMood error : " + e.toString());
			 result = false;
		 }
		 return result;
	 }
	 
	 /**
	  * Returns the distance from the last matching row. It returns 0.0 when no row exists or the
	  * query fails, which reads the same as a stored distance of zero.
	  */
	 public static final double getFriendDistance(String friendUserId, String userId) {
		 double friendDistance = 0.0;
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT friend_distance FROM friends where friend_user_id=? and user_id=?",
					 new String[] { friendUserId, userId });
			 if (cursor != null) {
				 while (cursor.moveToNext()) {
					 friendDistance = cursor.getDouble(0);
				 }
			 }
		 } catch (Exception e) {
			 Logcat.e(tag, "getFriendDistance Error : " + e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return friendDistance;
	 }
	 
	 /**
	  * Returns rows whose friend_blocked equals status, sorted by friend_name. status is an int
	  * concatenated into the SQL as a number literal, while userId stays bound. A code that no row
	  * holds yields an empty list.
	  */
	 public static final ArrayList<MyFriend> getFriendsListForStatus(int status, String userId){
		 Cursor cursor = null;
		 ArrayList<MyFriend> list = null;
		 try {
			 list = new ArrayList<MyFriend>();
			 cursor = db.rawQuery("SELECT * FROM friends where friend_blocked="+status+" and user_id=? ORDER BY friend_name", new String[] { userId });
			 if (cursor != null) {
				 while (cursor.moveToNext()) {
					 MyFriend obj = new MyFriend();
					 obj.setUserId(cursor.getString(0));
					 obj.setUserName(cursor.getString(1));
					 // Unlike getAllFriendsName, this also copies the friend_blocked code, so
					 // callers can see block state on each entry.
					 obj.setStatus(cursor.getInt(2));
					 obj.setProfilePic(cursor.getString(3));
					 obj.setDistance(cursor.getDouble(4));
					 // Index 5 is not read. Gender, mood and mood id come from 6, 7 and 8, so
					 // these positions depend on the friends table's column order.
					 obj.setGender(cursor.getString(6));
					 obj.setMood(cursor.getString(7));
					 obj.setMoodId(cursor.getInt(8));
					 list.add(obj);
				 }
			 }
		 } catch (Exception e) {
			 Logcat.e(tag, "getFriendsList Error : " + e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return list;
	 }
	 
	 /**
	  * Returns the name from the last matching row. It returns an empty string when no row matches
	  * or the query fails.
	  */
	 public static final String getFriendNameForUserId(String friendUserId, String userId){
		 String friendName = "";
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT friend_name FROM friends where friend_user_id=? and user_id=?",
					 new String[] { friendUserId, userId });
			 if (cursor != null) {
				 while (cursor.moveToNext()) {
					 friendName = cursor.getString(0);
				 }
			 }
		 } catch (Exception e) {
			 Logcat.e(tag, "getFriendNameForUserId Error : " + e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return friendName;
	 }
	 
	 /**
	  * Returns the picture from the last matching row. It returns an empty string when no row
	  * matches or the query fails.
	  */
	 public static final String getProfilePic(String friendUserId, String userId){
		 String thumb = "";
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery("SELECT friend_profile_pic FROM friends where friend_user_id=? and user_id=?",
					 new String[] { friendUserId, userId });
			 if (cursor != null) {
				 while (cursor.moveToNext()) {
					 thumb = cursor.getString(0);
				 }
			 }
		 } catch (Exception e) {
			 Logcat.e(tag, "getProfilePic Error : " + e.toString());
		 } finally {
			 if (cursor != null) {
				 if (!cursor.isClosed())
					 cursor.close();
			 }
		 }
		 return thumb;
	 }
	 
	  
	 /**
	  * Creates a new DBHelper on every call but keeps a db that is already open, so repeated calls
	  * reuse one connection. A missing or closed db is reopened as writable. After a reuse,
	  * dbHelper is the new helper while db came from an earlier one.
	  */
	 public static void openDB(Context ctx){
			dbHelper = new DBHelper(ctx);
			if(db!=null){
				if(!db.isOpen())
					db = dbHelper.getWritableDatabase();
			}else{
				db = dbHelper.getWritableDatabase();
			}
		}
		
		/**
		 * Closes the connection and then the helper, but only while db is open. After this, the
		 * other methods hit a closed database, throw inside their try blocks and return their
		 * defaults until openDB runs again.
		 */
		public static void closeDB(){
			if(db.isOpen()){
				db.close();
				dbHelper.close();
			}	
		}
	
}
