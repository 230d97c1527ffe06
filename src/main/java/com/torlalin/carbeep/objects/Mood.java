/*
 * Holds a mood's integer id and name, and parses the mood list from a JSON response whose "Result"
 * array holds objects with "ID" and "Name".
 */
package com.torlalin.carbeep.objects;

import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mood {
    private static final String tag = "Mood";
    private int id;
    private String name;

    public Mood() {
    }

    public Mood(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The "Select mood" placeholder with id -1 is added only when Result is present, and null is
     * returned otherwise; if Result is not an array, the list is already allocated, so it comes
     * back empty.
     */
    public static ArrayList<Mood> getMoods(JSONObject json) {
        ArrayList<Mood> moods = null;
        try {
            if (json.has("Result") && !json.isNull("Result")) {
                moods = new ArrayList<Mood>();
                JSONArray jarray = json.getJSONArray("Result");
                moods.add(new Mood(-1, "Select mood"));
                for (int i = 0; i < jarray.length(); i++) {
                    moods.add(getMood(jarray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            Logcat.e(tag, "getMoods Error : " + e.toString());
        }
        return moods;
    }

    private static Mood getMood(JSONObject json) {
        Mood mood = null;
        try {
            mood = new Mood();
            if (json.has("ID") && !json.isNull("ID"))
                mood.setId(json.getInt("ID"));
            if (json.has("Name") && !json.isNull("Name")) {
                mood.setName(json.getString("Name"));
            }
        } catch (Exception e) {
            Logcat.e(tag, "getMood Error : " + e.toString());
        }
        return mood;
    }
}
