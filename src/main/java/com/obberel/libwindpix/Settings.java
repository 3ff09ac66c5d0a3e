/*
 * Stores app settings in a named, private SharedPreferences file, with typed getters and setters.
 * Each setter commits its own edit synchronously. JSON objects, dictionaries and arrays are stored
 * as JSON strings and parsed back on read. An integer under "_SettingsVersion" is cached in
 * Version and gates the forVersion setters, so a value tied to a version is written only while the
 * stored version is below it.
 */
package com.obberel.libwindpix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings class to handle data stored locally to keep with the app
 *
 */
public class Settings {
	
	SharedPreferences Preferences;
	/**
	 * Cached at construction and updated only by SetCurrentSettingsVersion.
	 */
	int Version;
	
	public Settings(Context context, String Name){
		Preferences = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
		Version = GetCurrentSettingsVersion();
	}
	
	public int GetCurrentSettingsVersion(){
		
		// Returns 0 when no version was ever stored.
		return Preferences.getInt("_SettingsVersion", 0);
	}
	
	public void SetCurrentSettingsVersion(int Version){
		Preferences.edit().putInt("_SettingsVersion",Version).commit();
		this.Version = Version;
	}
	
	public void UpgradeVersion(int NewVersion){
		// Only raises the version: with Version 2, UpgradeVersion(1) does nothing.
		if (Version<NewVersion)
			SetCurrentSettingsVersion(NewVersion);
	}
	
	public void Remove(String Key){
		Preferences.edit().remove(Key).commit();
	}
	
	public void RemoveAll(){
		Preferences.edit().clear().commit();
	}
	
	/**
	 * Missing keys give the type's default: 0, false, or null for strings.
	 */
	public int GetInteger(String Key){
		return Preferences.getInt(Key,0);
	}
	
	public float GetFloat(String Key){
		return Preferences.getFloat(Key,0);
	}
	
	public double GetDouble(String Key){
		// Doubles are stored as floats, so 0.1 reads back as about 0.10000000149.
		return Preferences.getFloat(Key,0);
	}
	
	public boolean GetBool(String Key){
		return Preferences.getBoolean(Key,false);
	}

	public String GetString(String Key){
		return Preferences.getString(Key,null);
	}

	/**
	 * Returns null when the key is missing or the text is not a JSON object.
	 */
	public JSONObject GetJson(String Key){
		JSONObject Res = null;
		try{
			String J = Preferences.getString(Key,null);
			if (J != null)
				Res = new JSONObject(J);
		}catch (JSONException e) {
		}
		return Res;
	}

	public Hashtable<String,Object> GetDictionary(String Key){
		// A missing key parses "{}" to an empty table; unparsable text gives null.
		return GetHash(Preferences.getString(Key,"{}"));
	}

	/**
	 * Returns null when the key is missing or the text is not a JSON array. Elements come back as
	 * JSONArray.get returns them, so nested values are JSON objects or arrays.
	 */
	public Object[] GetArray(String Key){
		Object[] Res = null;
		try{
			String J = Preferences.getString(Key,null);
			if (J == null)
				Res = null;
			else{
				JSONArray Ar = new JSONArray(J);
				Res = new Object[Ar.length()];
				for(int i = 0; i<Ar.length();i++){
					Res[i] = Ar.get(i);
				}
			}
		}catch (JSONException e) {
			Res = null;
		}
		return Res;
	}

	/**
	 * Writes only when forVersion is above the cached Version: with Version 1, forVersion 2 writes
	 * and forVersion 1 is skipped. The other forVersion setters follow the same rule.
	 */
	public void SetInteger(String Key, int Value, int forVersion){
		if (forVersion>this.Version)
			SetInteger(Key,Value);
	}

	public void SetFloat(String Key, float Value, int forVersion){
		if (forVersion>this.Version)
			SetFloat(Key,Value);
	}

	public void SetDouble(String Key, double Value, int forVersion){
		if (forVersion>this.Version)
			SetDouble(Key,Value);
	}

	public void SetBool(String Key, boolean Value, int forVersion){
		if (forVersion>this.Version)
			SetBool(Key,Value);
	}
	
	public void SetObject(String Key, Object Value, int forVersion){
		if (forVersion>this.Version)
			SetObject(Key,Value);
	}

	public void SetString(String Key, String Value, int forVersion){
		if (forVersion>this.Version)
			SetString(Key,Value);
	}

	public void SetJson(String Key, JSONObject Value, int forVersion){
		if (forVersion>this.Version)
			SetJson(Key,Value);
	}

	public void SetDictionary(String Key, Hashtable<String,Object> Value, int forVersion){
		if (forVersion>this.Version)
			SetDictionary(Key,Value);
	}

	public void SetArray(String Key, Object[] Value, int forVersion){
		if (forVersion>this.Version)
			SetArray(Key,Value);
	}

	public void SetInteger(String Key, int Value){
		// commit() writes to disk synchronously before returning.
		Preferences.edit().putInt(Key,Value).commit();
	}

	public void SetFloat(String Key, float Value){
		Preferences.edit().putFloat(Key,Value).commit();
	}

	public void SetDouble(String Key, double Value){
		Preferences.edit().putFloat(Key,(float)Value).commit();
	}

	public void SetBool(String Key, boolean Value){
		Preferences.edit().putBoolean(Key,Value).commit();
	}
	
	public void SetObject(String Key, Object Value){
	}

	/**
	 * A null Value is ignored, leaving any earlier value in place; Remove clears a key.
	 */
	public void SetString(String Key, String Value){
		if (Value != null)
			Preferences.edit().putString(Key,Value).commit();
	}

	public void SetJson(String Key, JSONObject Value){
		Preferences.edit().putString(Key,Value.toString()).commit();
	}

	public void SetDictionary(String Key, Hashtable<String,Object> Value){
		// Uses the Hashtable overload of GetJson, which returns a JSON string rather than parsing
		// one.
		Preferences.edit().putString(Key,GetJson(Value)).commit();
	}

	public void SetArray(String Key, Object[] Value){
		// Elements are put into the array as they are, and GetArray reads them back as parsed JSON
		// values.
		JSONArray Ar = new JSONArray();
		for(int i = 0; i<Value.length;i++){
			Ar.put(Value[i]);
		}
		Preferences.edit().putString(Key,Ar.toString()).commit();
	}

	/**
	 * Returns null, not an empty table, when Json is not a valid JSON object.
	 */
	Hashtable<String,Object> GetHash(String Json){
		Hashtable<String,Object> Res = new Hashtable<String,Object>();
		JSONObject Hash;
		try {
			Hash = new JSONObject(Json);
			Iterator<String> i = Hash.keys();
			while (i.hasNext()){
				String Key = i.next();
				Res.put(Key,Hash.get(Key));
			}
		} catch (JSONException e) {
			return null;
		}
		return Res;
	}

	/**
	 * Returns null if any value cannot be put into a JSON object.
	 */
	String GetJson(Hashtable<String,Object> Hash){
		JSONObject Res = new JSONObject();
		Enumeration<String> i = Hash.keys();
		try {
			while (i.hasMoreElements()){
				String Key = i.nextElement();
				Res.put(Key,Hash.get(Key));
			}
		}catch (JSONException e){
			return null;
		}
		return Res.toString();
	}
}
