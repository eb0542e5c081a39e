/*
 * Stores and reads string values in the app's private "default" SharedPreferences file.
 * saveUserFromJson copies a user JSON object's fields into it under the same keys, then the nested
 * tariff through saveUserTarifFromJSON; readString gives Constants.DEFAUL_VALUE for any key not
 * yet saved.
 */
package tech.ralrera.drblog;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesAPI {

    public static SharedPreferences getDefaultPreferences() {
        return Application.getInstance().getSharedPreferences(
                Constants.SHARED_PREFERENCES_DEFAULT, Context.MODE_PRIVATE );
    }

    public static void saveString(String key, String string) {
        SharedPreferences.Editor editor = getDefaultPreferences().edit();
        editor.putString(key, string);
        // apply updates memory at once and writes to disk in the background, so a readString right
        // after sees the new value.
        editor.apply();
    }

    public static String readString(String key) {
        SharedPreferences sharedPreferences = getDefaultPreferences();
        return sharedPreferences.getString(key, Constants.DEFAUL_VALUE);
    }


    /**
     * getString throws JSONException when a field is missing, and fields saved before it stay
     * saved, so a failure can leave a mix of new and old user values.
     */
    public static void saveUserFromJson(JSONObject jsonUser) throws JSONException {

        saveString(Constants.ID, jsonUser.getString(Constants.ID));
        saveString(Constants.USER_GROUP_ID, jsonUser.getString(Constants.USER_GROUP_ID));
        saveString(Constants.FIRST_NAME, jsonUser.getString(Constants.FIRST_NAME));
        saveString(Constants.MIDDLE_NAME, jsonUser.getString(Constants.MIDDLE_NAME));
        saveString(Constants.EXPIRED, jsonUser.getString(Constants.EXPIRED));
        saveString(Constants.LAST_NAME, jsonUser.getString(Constants.LAST_NAME));
        saveString(Constants.TARIF_ID, jsonUser.getString(Constants.TARIF_ID));
        saveString(Constants.EMAIL, jsonUser.getString(Constants.EMAIL));
        saveString(Constants.PHONE, jsonUser.getString(Constants.PHONE));
        saveString(Constants.STATUS, jsonUser.getString(Constants.STATUS));



        saveString(Constants.ID, jsonUser.getString(Constants.ID));
        // A missing or malformed tarif object is only printed, so the user fields stay saved
        // without updated tariff values.
        try {
            saveUserTarifFromJSON(jsonUser.getJSONObject("tarif"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void saveUserTarifFromJSON(JSONObject jsonTarif) throws JSONException {

        saveString(Constants.TARIF_TITLE, jsonTarif.getString(Constants.TARIF_TITLE));
        saveString(Constants.TARIF_VALID_FOR, jsonTarif.getString(Constants.TARIF_VALID_FOR));
    }
}
