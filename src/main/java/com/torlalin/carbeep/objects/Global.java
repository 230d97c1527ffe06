/*
 * Collects the backend endpoint URLs as constants, each built by appending an .aspx page name to
 * one base URL derived from SERVER. Most end with "?" so callers can append query parameters
 * directly; CAR_BRANDS_URL and GET_COLORS do not.
 */
package com.torlalin.carbeep.objects;

public class Global {
    /**
     * The only mutable field here; nothing in this class assigns it.
     */
    public static String referer;
    // The backend and chat host: the system property carbeep.server, 203.0.113.10 by default
    public static final String SERVER = System.getProperty("carbeep.server", "203.0.113.10");
    /**
     * Computed once when the class is initialised, so the carbeep.server property must be set
     * before Global is first used; changing SERVER moves every endpoint below.
     */
    public static final String SERVER_URL = "http://" + SERVER + "/cardate/";
    public static final String SIGNUP_URL = SERVER_URL + "Registration.aspx?";
    public static final String SIGNIN_URL = SERVER_URL + "Login.aspx?";
    public static final String GET_PROFILE_URL = SERVER_URL + "GetProfile.aspx?";
    public static final String GET_PROFILE_DEVICEID_URL = SERVER_URL + "GetProfileByDeviceID.aspx?";
    public static final String UPDATE_PROFILE_URL = SERVER_URL + "UpdateProfile.aspx?";
    public static final String UPDATE_LOCATION = SERVER_URL + "UpdateLocation.aspx?";
    public static final String INSTALL_URL = SERVER_URL + "install.aspx?";
    public static final String CAR_BRANDS_URL = SERVER_URL + "GetCarBrands.aspx";
    public static final String GET_COLORS = SERVER_URL + "GetColors.aspx";
    public static final String ADD_CAR_URL = SERVER_URL + "AddCar.aspx?";
    public static final String UPDATE_CAR_URL = SERVER_URL + "UpdateCar.aspx?";
    public static final String DELETE_CAR = SERVER_URL + "DeleteCar.aspx?";
    public static final String DELETE_ACCOUNT = SERVER_URL + "DeleteUser.aspx?";
    public static final String MY_CARS_URL = SERVER_URL + "GetMyCars.aspx?";
    public static final String SEARCH_PLATE_NUMBER_URL = SERVER_URL + "SearchPlateNumbers.aspx?";
    public static final String GET_ALL_USERS = SERVER_URL + "GetAllUsers.aspx?";

    public static final String RESET_PASSWORD = SERVER_URL + "ResetPassword.aspx?";

    public static final String GET_MY_FRIEND_LIST = SERVER_URL + "GetMyFriendList.aspx?";
    public static final String UNFRIEND_USER = SERVER_URL + "UnfriendUser.aspx?";
    public static final String ADD_FRIEND = SERVER_URL + "AddFriend.aspx?";
    public static final String BLOCK_FRIEND = SERVER_URL + "BlockFriend.aspx?";
    public static final String UNBLOCK_FRIEND = SERVER_URL + "UnBlockFriend.aspx?";

    public static final String GET_MOODS = SERVER_URL + "GetMoods.aspx?";

}
