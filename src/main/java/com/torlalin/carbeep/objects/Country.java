/*
 * Holds a country's id and name, and builds country lists for selection, each headed by a "Select
 * Country" placeholder with id "-1".
 */
package com.torlalin.carbeep.objects;

import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Country {
    private static final String tag = "Country";
    private String id, name;

    public Country() {
    }

    public Country(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
     * Takes the array itself rather than a wrapping object; a null array throws inside the try, so
     * only the placeholder list comes back, and a failure partway through the loop returns the
     * entries read so far.
     */
    public static ArrayList<Country> getCountries(JSONArray jarray) {
        ArrayList<Country> countries = null;
        try {
            countries = new ArrayList<Country>();
            countries.add(new Country("-1", "Select Country"));
            for (int i = 0; i < jarray.length(); i++) {
                countries.add(getCountry(jarray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logcat.e(tag, "GetCountries Error : " + e.toString());
        }
        return countries;
    }

    /**
     * A missing or null "ID" or "Name" leaves that field null rather than failing.
     */
    private static Country getCountry(JSONObject json) {
        Country country = null;
        try {
            country = new Country();
            if (json.has("ID") && !json.isNull("ID"))
                country.setId(json.getString("ID"));
            if (json.has("Name") && !json.isNull("Name"))
                country.setName(json.getString("Name"));
        } catch (Exception e) {
            Logcat.e(tag, "GetCountry Error : " + e.toString());
        }
        return country;
    }
    
    /**
     * Gives the same one-entry placeholder list that getCountries starts from, without any
     * parsing.
     */
    public static ArrayList<Country> getDefaultCountry() {
        ArrayList<Country> countries = null;
        try {
            countries = new ArrayList<Country>();
            countries.add(new Country("-1", "Select Country"));
        } catch (Exception e) {
            countries = null;
        }
        return countries;
    }
}
