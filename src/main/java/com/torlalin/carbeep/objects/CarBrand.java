/*
 * Holds a car brand's id and name, and parses a list of brands from a JSON response whose "Result"
 * member is an array of objects with "ID" and "Name".
 */
package com.torlalin.carbeep.objects;

import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarBrand {
    private static final String tag = "CarBrand";
    private String id, name;

    public CarBrand() {
    }

    public CarBrand(String id, String name) {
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
     * Returns null when "Result" is absent or JSON null, and an empty list for an empty array; on
     * a parse error it returns the brands read so far, because the exception is only logged.
     */
    public static ArrayList<CarBrand> getCarBrands(JSONObject json) {
        ArrayList<CarBrand> carBrands = null;
        try {
            if (json.has("Result") && !json.isNull("Result")) {
                carBrands = new ArrayList<CarBrand>();
                JSONArray jarray = json.getJSONArray("Result");
                for (int i = 0; i < jarray.length(); i++) {
                    carBrands.add(getCarBrand(jarray.getJSONObject(i)));
                }
            }

        } catch (Exception e) {
            Logcat.e(tag, "GetCarBrands Error : " + e.toString());
        }
        return carBrands;
    }

    /**
     * A missing or null field leaves that property null instead of failing, and getString turns a
     * numeric ID into text.
     */
    private static CarBrand getCarBrand(JSONObject json) {
        CarBrand carBrand = null;
        try {
            carBrand = new CarBrand();
            if (json.has("ID") && !json.isNull("ID"))
                carBrand.setId(json.getString("ID"));
            if (json.has("Name") && !json.isNull("Name"))
                carBrand.setName(json.getString("Name"));
        } catch (Exception e) {
            Logcat.e(tag, "GetCarBrand Error : " + e.toString());
        }
        return carBrand;
    }
}
