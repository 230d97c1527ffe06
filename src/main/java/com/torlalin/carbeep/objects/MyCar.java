/*
 * Holds one car together with its owner's profile, and builds such objects from JSON sent by the
 * server. getMyCars walks a JSONArray and passes each element to getMyCar. getMyCar copies each
 * key into a setter when the key is present and not null, trims the colour hex, turns the brand id
 * into text and works out an age from a month/day/year birth date. The colour lives in a Colors
 * object made by the constructor, so the parser can fill it through getColor(). Parse errors are
 * logged, not thrown, and the caller gets whatever was filled before the error.
 */
package com.torlalin.carbeep.objects;

import com.torlalin.carbeep.utilities.Logcat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCar {

	/**
	 * Log tag passed to Logcat.e by both parsers.
	 */
	private static final String tag = "MyCar";

	private String ID;
	private String Year;
	private String PlateNumber;
	private String ModelName;
	private String BrandID;
	private String BrandName;
	
	// attributes for user
	private String UserName;
	private String CarPic;
	private String CarThumb;
	/**
	 * getMyCar fills this from the same "ID" key as ID.
	 */
	private String userId;
	private boolean isOnline;
	private boolean isReminderSet;
	private double distance;
	/**
	 * Created in the constructor so getMyCar can fill colour fields through getColor() without a
	 * null check; setColor may replace it afterwards.
	 */
	private Colors mColor;
	private String Age;
	private String gender;
	/**
	 * getMyCar stores whatever text "Gender" holds and does not compare it with these constants.
	 */
	public static final String MALE = "Male";
	public static final String FEMALE = "Female";
	/**
	 * Starts empty, so getMood returns "" for a car whose JSON had no "Mood"; the other profile
	 * strings instead get their "" from their getters.
	 */
	private String mood = "";
	private int moodId;

	public MyCar() {
		mColor = new Colors();
		
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getYear() {
		return Year;
	}

	public void setYear(String year) {
		Year = year;
	}

	public String getPlateNumber() {
		return PlateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		PlateNumber = plateNumber;
	}

	public String getModelName() {
		return ModelName;
	}

	public void setModelName(String modelName) {
		ModelName = modelName;
	}

	public String getBrandID() {
		return BrandID;
	}

	public void setBrandID(String brandID) {
		BrandID = brandID;
	}

	public String getBrandName() {
		return BrandName;
	}

	public void setBrandName(String brandName) {
		BrandName = brandName;
	}

	public String getUserName() {
		// A null name becomes "", as in getCarPic, getCarThumb and getAge, so callers can show
		// these values without a null check.
		return UserName == null ? "" : UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getCarPic() {
		return CarPic == null ? "" : CarPic;
	}

	public void setCarPic(String carPic) {
		CarPic = carPic;
	}
	
	public String getCarThumb() {
		return CarThumb == null ? "" : CarThumb;
	}

	public void setCarThumb(String carThumb) {
		CarThumb = carThumb;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isReminderSet() {
		return isReminderSet;
	}

	public void setReminderSet(boolean isReminderSet) {
		this.isReminderSet = isReminderSet;
	}

	public String getAge() {
		return Age == null ? "" : Age;
	}

	public void setAge(String age) {
		Age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public double getDistance() {
		DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

		// Rounds to at most two decimals on each read, e.g. 3.14159 gives 3.14 and 2.5 stays 2.5;
		// the stored value keeps full precision. The rounded text is written with '.' as the
		// decimal mark whatever the default locale, as Double.valueOf reads it back.
		return Double.valueOf(decimalFormat.format(distance));

	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public Colors getColor() {
		return mColor;
	}

	public void setColor(Colors mColor) {
		this.mColor = mColor;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public int getMoodId() {
		return moodId;
	}

	public void setMoodId(int moodId) {
		this.moodId = moodId;
	}

	/**
	 * Returns an empty list for an empty array. getMyCar catches its own field errors, so only a
	 * failing getJSONObject, for example a non-object element, ends the loop, and the list then
	 * holds only the cars before it. A null array throws inside the try and gives an empty list.
	 */
	public static ArrayList<MyCar> getMyCars(JSONArray jarray) {
		ArrayList<MyCar> myCars = null;

		try {

			myCars = new ArrayList<MyCar>();
			for (int i = 0; i != jarray.length(); i++) {

				myCars.add(MyCar.getMyCar(jarray.getJSONObject(i)));

			}

		} catch (Exception e) {
			Logcat.e(tag, "getMyCars Error : " + e.toString());
		}

		return myCars;
	}
	
	/**
	 * A missing or null key leaves that field at its default. Any exception is logged, and the car
	 * comes back with only the fields set before the failing step.
	 */
	public static MyCar getMyCar(JSONObject json){
		MyCar myCar = null;
		try{
			myCar = new MyCar();
			
			if(json.has("ID") && !json.isNull("ID"))
				myCar.setID(json.getString("ID"));
			
			if(json.has("ColorID") && !json.isNull("ColorID"))
				myCar.getColor().setColorId(json.getString("ColorID"));
			
			if(json.has("ColorName") && !json.isNull("ColorName"))
				myCar.getColor().setColorName(json.getString("ColorName"));
			
			if(json.has("ColorHex") && !json.isNull("ColorHex")){
				String colorValue = json.getString("ColorHex");
				// remove transparency
				colorValue = "#" + colorValue.substring(2);
				myCar.getColor().setColorHex(colorValue);
			}
				
			if(json.has("Year") && !json.isNull("Year"))
				myCar.setYear(json.getString("Year"));
			
			if(json.has("PlateNumber") && !json.isNull("PlateNumber"))
				myCar.setPlateNumber(json.getString("PlateNumber"));
			
			if(json.has("ModelName") && !json.isNull("ModelName"))
				myCar.setModelName(json.getString("ModelName"));
			
			if(json.has("BrandID") && !json.isNull("BrandID"))
				myCar.setBrandID(String.valueOf(json.getInt("BrandID")));
			
			if(json.has("BrandName") && !json.isNull("BrandName"))
				myCar.setBrandName(json.getString("BrandName"));
			
			if(json.has("Online") && !json.isNull("Online"))
				myCar.setOnline(json.getBoolean("Online"));
			
			if(json.has("UserName") && !json.isNull("UserName"))
				myCar.setUserName(json.getString("UserName"));
			
			if(json.has("picurl") && !json.isNull("picurl"))
				myCar.setCarPic(json.getString("picurl"));
			
			if(json.has("ID") && !json.isNull("ID"))
				myCar.setUserId(json.getString("ID"));
			
			// A JSON null is an unknown distance, -1.
			if (json.has("Distance")) { 
				myCar.setDistance(json.optDouble("Distance", -1)); 
			}
			
			// Only the presence of the key is checked here, not a JSON null.
			if (json.has("Gender")) { 
				myCar.setGender(json.getString("Gender")); 
			}
			
			if (json.has("IDMood") && !json.isNull("IDMood")) { 
				myCar.setMoodId(json.getInt("IDMood")); 
			}
			
			if (json.has("Mood") && !json.isNull("Mood")) { 
				myCar.setMood(json.getString("Mood")); 
			}
			
			// Runs after picurl, so when both keys are present ProfilePic wins.
			if (json.has("ProfilePic") && !json.isNull("ProfilePic")) { 
				myCar.setCarPic(json.getString("ProfilePic")); 
			}
			
			if (json.has("Thumbnail") && !json.isNull("Thumbnail")) { 
				myCar.setCarThumb(json.getString("Thumbnail")); 
			}
			
				
				
				if (json.has("BirthDate") && !json.isNull("BirthDate")) { 
					String dob = json.getString("BirthDate");
					if(dob != null && !dob.isEmpty()){
						// The text is split at the first and last '/', e.g. "05/12/1990" gives
						// month "05", day "12" and year "1990". Text without '/' or with
						// non-numeric parts throws, which leaves age unset, so getAge returns "".
						String month = dob.substring(0, dob.indexOf("/"));
						String year = dob.substring(dob.lastIndexOf("/")+1, dob.length());
						String day = dob.substring(dob.indexOf("/")+1, dob.lastIndexOf("/"));
						String age;
						
						Calendar cal = Calendar.getInstance();
						// Age in full years: the birthday counts from its day on. For "05/12/1990"
						// this gives 33 on 11 May 2024 and 34 on 12 May 2024.
						if( (cal.get(Calendar.MONTH)+1)*100 + cal.get(Calendar.DAY_OF_MONTH) >= Integer.valueOf(month)*100 + Integer.valueOf(day)){
							age = String.valueOf(cal.get(Calendar.YEAR) - Integer.valueOf(year));
						}else{
							age = String.valueOf(cal.get(Calendar.YEAR)-1 - Integer.valueOf(year));
						}
						
						myCar.setAge(age); 
					}else
						myCar.setAge(""); 
				}
			
		}catch(Exception e){
			Logcat.e(tag, "GetMyCar Error : " + e.toString());
		}
		return myCar;
	}

	
		
}
