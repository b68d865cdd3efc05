package uk.co.beldanor.lib.activities.tasks;

import org.json.JSONObject;

/**
 * Hears when a task starts its work and what it got back; the result may be null.
 */
public interface OnTaskExecutionListener {

    void onTaskPreExecute();

    void onTaskPostExecute(JSONObject result);
}
