/*
 * Holds a colour's id, name and hex string, and parses the colour list from a JSON response whose
 * "Result" array holds objects with "ColorID", "ColorName" and "ColorHex".
 */
package com.torlalin.carbeep.objects;

import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Colors {
    private static final String tag = "Color";
    private String mColorId, mColorName, mColorHex;

    public Colors() {
    }

    public Colors(String colorId, String colorName, String colorHex) {
        mColorId = colorId;
        mColorName = colorName;
        mColorHex = colorHex;
    }

    public String getColorId() {
        return mColorId;
    }

    public void setColorId(String colorId) {
        mColorId = colorId;
    }

    public String getColorName() {
        return mColorName;
    }

    public void setColorName(String colorName) {
        mColorName = colorName;
    }

    public String getColorHex() {
        return mColorHex;
    }

    public void setColorHex(String colorHex) {
        mColorHex = colorHex;
    }

    @Override
    public String toString() {
        return mColorName;
    }

    /**
     * Any list returned starts with a placeholder whose id is "-1", name is "Color" and hex is
     * empty, so a missing Result gives a one-element list; if Result exists but is not an array,
     * the exception is logged and null is returned.
     */
    public static ArrayList<Colors> getColors(JSONObject json) {
        ArrayList<Colors> colors = null;
        JSONArray jarray = null;
        try {
            if (json.has("Result") && !json.isNull("Result")) {
                jarray = json.getJSONArray("Result");
            }
            colors = new ArrayList<Colors>();
            colors.add(new Colors("-1", "Color", ""));
            if (jarray != null)
                for (int i = 0; i < jarray.length(); i++) {
                    colors.add(getColor(jarray.getJSONObject(i)));
                }
        } catch (Exception e) {
            Logcat.e(tag, "getColors Error : " + e.toString());
        }
        return colors;
    }

    private static Colors getColor(JSONObject json) {
        Colors color = null;
        try {
            color = new Colors();
            if (json.has("ColorID") && !json.isNull("ColorID"))
                color.setColorId(json.getString("ColorID"));
            if (json.has("ColorName") && !json.isNull("ColorName"))
                color.setColorName(json.getString("ColorName"));
            if (json.has("ColorHex") && !json.isNull("ColorHex")) {
                String colorValue = json.getString("ColorHex");
                // Drops the first two characters and adds a leading '#', so "FFAA0000" becomes
                // "#AA0000"; a value shorter than two characters throws, which is logged and
                // leaves the hex null while keeping the id and name.
                colorValue = "#" + colorValue.substring(2);
                color.setColorHex(colorValue);
            }
        } catch (Exception e) {
            Logcat.e(tag, "getColor Error : " + e.toString());
        }
        return color;
    }
}
