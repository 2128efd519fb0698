/*
 * A JSON object of optional details for reportAction, kept under four fixed keys whose names
 * contain spaces.
 */
package com.dorderia;

import dorderia.util.DorderiaUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DorderiaActionMetaData extends JSONObject {

    public static final String KEY_ACTION_TYPE = "Action Type";
    public static final String KEY_ACTION_DETAILS = "Action Details";
    public static final String KEY_ACTION_METRIC = "Action Metric";
    public static final String KEY_ACTION_LENGTH = "Action Length";

    /**
     * putOpt ignores a null value, so passing null keeps the earlier value for that key;
     * JSONException can only arise for non-finite numbers, never for these strings.
     */
    private void putField(String key, String value) {
        try {
            putOpt(key, value);
        } catch (JSONException e) {
            DorderiaUtils.logError("Value for Field " + key + " is a non-finite number.");
        }
    }

    public void setActionType(String actionType) {
        putField(KEY_ACTION_TYPE, actionType);
    }

    public void setActionDetails(String actionDetails) {
        putField(KEY_ACTION_DETAILS, actionDetails);
    }

    public void setActionMetric(String actionMetric) {
        putField(KEY_ACTION_METRIC, actionMetric);
    }

    public void setActionLength(String actionLength) {
        putField(KEY_ACTION_LENGTH, actionLength);
    }

}
