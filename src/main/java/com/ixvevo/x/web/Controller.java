/*
 * Persists connection profiles in the app's private shared preferences. Each profile is stored as
 * Gson JSON under the string form of its id, and a separate comma-joined key list records which
 * ids exist and in what order. getProfiles walks that key list and loads each entry, so the key
 * list decides membership and order. The preferences object is shared by all instances through
 * static fields, and the constructor seeds a demo profile at most once. addElement and
 * removeElement are standalone helpers for long arrays of ids.
 */
package com.ixvevo.x.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class Controller {

	/**
	 * Static, so the preferences obtained with the first context serve every later instance.
	 */
	private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;
	
	public final static Integer PROFILE_DEMO_PORT = 8000;
	public final static String PROFILE_DEMO_PROFILENAME = "demo";
	public final static String PROFILE_DEMO_USERNAME = "user1";
	public final static String PROFILE_DEMO_PASSWORD = "DEMO_PASSWORD";
	public final static String PROFILE_DEMO_HOST = "showcase.example";
	
	private static final String PACKAGE_NAME = "com.ixvevo.x.web";
	private static final String PREFS_NAME = PACKAGE_NAME + ".UserPrefs";
	private static final String KEYS = PACKAGE_NAME + ".PROFILE_KEYS";
	private static final String KEY_DEMO_ACCOUNT_ADDED = PACKAGE_NAME + ".DEMO_ACCOUNT_ADDED";
	
	@SuppressWarnings("unused")
	private final String TAG = this.getClass().getSimpleName();  // TAG for Logging:

	public Controller(Context ctx) {
		if (settings == null) {
			settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		
		// Re-obtained on each construction; every write in this class commits immediately.
		editor = settings.edit();
		
		// Demo-Account anlegen
		if (getProfiles().size() <= 0 && getDemoAccountAdded() == false) {
			// The flag is set before saving, so once the demo profile has been offered, deleting
			// all profiles never brings it back.
			setDemoAccountAdded();
			setProfile(getDemoProfile());
		}
		
	}
		
	public ArrayList<Profile> getProfiles() {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		ArrayList<String> profileKeys = getProfileKeys();
		
		// Keys whose JSON entry is missing are skipped, so the result can be shorter than the key
		// list.
		for (int i = 0; i < profileKeys.size(); i++) {
			String profileKey = profileKeys.get(i);
			Profile profile = getProfile(profileKey);
			if (profile != null) {
				profiles.add(profile);
			}			
		}
		return profiles;
	}
	
	public boolean setProfile(Profile profile) {
		boolean added = false;
		
		if (profile != null) {
			
			// A new profile (id 0) gets the current time in milliseconds as its id, which yields a
			// numeric key without commas.
			if (profile.id <= 0) {
				profile.id = System.currentTimeMillis();
			}
			
			String profileKey = String.valueOf(profile.id);
			
			// Profil zu Profilliste hinzufügen
			String jsonProfile = serializeProfile(profile);
			editor.putString(profileKey, jsonProfile);
			editor.commit();
			
			// Key der Profilliste hinzufügen
			ArrayList<String> keys = getProfileKeys();
			// Returns true only for a newly listed key; saving an existing profile overwrites its
			// JSON but returns false.
			if (!keys.contains(String.valueOf(profile.id))) {
				keys.add(String.valueOf(profile.id));
				setProfileKeys(keys);
				added = true;
			}
		}
		
		return added;
	}
	
	public Profile getProfile(String key) {
		// Profil aus der Profilliste auslesen
		String jsonString = settings.getString(key, "");

		// An absent key yields the "" default, which maps to null.
		return jsonString.equals("") ? null : unserializeProfile(jsonString);
	}

	public boolean profileExists(long profileID) {
		boolean exists = false;

		String profileKey = String.valueOf(profileID);
		String jsonString = settings.getString(profileKey, "");

		if (!jsonString.equals("")) {
			Profile profile = unserializeProfile(jsonString);
			if (profile != null) {
				exists = true;
			}
		}

		return exists;
	}
	
	public void deleteProfile(Profile profile) {
		if (profile != null) {
			
			// Key aus Liste entfernen
			ArrayList<String> keys = getProfileKeys();
            // Removes by value; an id not in the list leaves the list unchanged.
            keys.remove(String.valueOf(profile.id));
            setProfileKeys(keys);
	
			// Profil von der Profil-Liste entfernen
			editor.remove(String.valueOf(profile.id));
			editor.commit();
		}
	}
	
	public static Profile getDemoProfile() {
		Profile profile = new Profile();
		profile.profileName = PROFILE_DEMO_PROFILENAME;
		profile.username = PROFILE_DEMO_USERNAME;
		profile.password = PROFILE_DEMO_PASSWORD;
		profile.host = PROFILE_DEMO_HOST;
		profile.port = String.valueOf(PROFILE_DEMO_PORT);
		return profile;
	}
	
	public String serializeProfile(Profile profile) {
		Gson gson = new Gson();
		return gson.toJson(profile);
	}
	
	public Profile unserializeProfile(String profile_json) {
		Gson gson = new Gson();
		return gson.fromJson(profile_json, Profile.class);
	}
	
	public ArrayList<String> getProfileKeys() {
		String jsonKeys = settings.getString(KEYS, "");
		// Inverse of setProfileKeys: "1700,1800" becomes ["1700", "1800"], and an empty stored
		// string gives an empty list.
		return jsonKeys != null && !jsonKeys.equals("") ? new ArrayList<String>(Arrays.asList(jsonKeys.split(","))) : new ArrayList<String>();
	}
	
	public void setProfileKeys(ArrayList<String> keys) {
		// ArrayList.toString gives "[1700, 1800]"; stripping the brackets and the space after each
		// comma stores "1700,1800", and an empty list stores "".
		String keyString = keys.toString().replace("[", "").replace("]", "").replace(", ", ",");
		editor.putString(KEYS, keyString);
		editor.commit();
	}
	
    private void setDemoAccountAdded() {
        editor.putBoolean(KEY_DEMO_ACCOUNT_ADDED, true);
        editor.commit();
    }

    private boolean getDemoAccountAdded() {
    	return settings.getBoolean(KEY_DEMO_ACCOUNT_ADDED, false);
    }
	
	public static long[] addElement(long [] input, long profileID) {
		
		// A null or empty array becomes a one-element array.
		if (input == null || input.length == 0) {
			return new long[] { profileID };
		}
		
	    int N = input.length;
	    
	    // check if Element exists
	    for (int i = 0; i < N; i++) {
	    	if (input[i] == profileID) {
	    		// Already present: the same array instance is returned.
	    		return input;
	    	}
	    }
	    
	    // add Element
	    long[] ret = new long[N+1];
	    // Example: [3, 5] with 7 gives a new array [3, 5, 7].
	    System.arraycopy(input, 0, ret, 0, N);
	    ret[N] = profileID;	    
	    return ret;
	}
	
	
	public static long[] removeElement(long[] input, long profileID) {
		if (input != null) {
			int N = input.length;
			 
		    for (int i = 0; i < N; i++) {
		        // Only the first match is dropped. Example: [3, 5, 7] minus 5 hits at i = 1,
		        // copies [3], then copies [7] into ret[1], giving [3, 7].
		        if (input[i] == profileID) {
		            long[] ret = new long[N-1];
		            if (i > 0) {
		                System.arraycopy(input, 0, ret, 0, i);
		            }
		            if (i < N - 1) {
		                System.arraycopy(input, i+1, ret, i, N - i - 1);
		            }
		            return ret;
		        }
		    }
		    
		    // Not found: the input array itself is returned; a null input returns null.
		    return input;
		}
		
		return null;
	}
}
