/*
 * Serializes the sensor list to a JSON profile and rebuilds the list from one. getProfile puts
 * each sensor's mProfileData object under "Sensors", next to name and author. setProfile reads the
 * same shape, then closes and clears the current sensors. It creates one sensor per entry through
 * the API and stores that entry as the sensor's mProfileData, so the output of one method can be
 * fed to the other.
 */
package com.brirera.xampionapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
	private ArrayList<Sensor> sList;
	private DaldebexApi api;

	public String name = "";
	public String author = "";

	protected Profile(DaldebexApi APIobj, ArrayList<Sensor> list){
		api = APIobj;
		sList = list;
	}

	//get a preference from Sensor preference JSON
	public String getSensorItem(Sensor s, String item) throws JSONException {

		// Parses the sensor's stored JSON on each call; getString throws if the item is absent.
		JSONObject jo = new JSONObject(s.mProfileData);

		return jo.getString(item);
	}


	//get profile
	public String getProfile() throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("author", author);


		JSONArray sa = new JSONArray();
		for(int i=0; i<sList.size(); i++){

			JSONObject side = new JSONObject(sList.get(i).mProfileData);
			sa.put(side);
		}

		jo.put("Sensors", sa);

		return jo.toString();
	}

	//set profile
	public void setProfile(String p) throws Exception {

		JSONObject jo = new JSONObject(p);
		JSONArray sa = jo.getJSONArray("Sensors");

		if(sa.length() <= 0)
			throw new Exception("No items on Sensor array");

		if(jo.isNull("name"))
			throw new Exception("No profile name specified");


		//clear old
		synchronized(sList)
		{
			for(int i=0; i<sList.size(); i++)
				sList.get(i).close();
			sList.clear();
		}

		//Set profile name & author
		name = jo.getString("name");

		// the author is optional
		author = jo.optString("author");

		for(int i=0; i < sa.length(); i++){

			JSONObject nsa = sa.getJSONObject(i);
			System.out.println("XAM_iterating.. i="+i+" jb="+nsa);

			// Each entry needs mac and name strings. They are read only after the old sensors have
			// been closed and cleared.
			Sensor sNew = api.addSensor(nsa.getString("mac"), nsa.getString("name"));
			sNew.mProfileData = nsa.toString();
		}
	}
}
