// Stand-in for the APM agent's JSONArray wrapper: each call does the plain JSONArray work.
package com.blueware.agent.android.instrumentation;

import org.json.JSONArray;

public class JSONArrayInstrumentation {

    public static String toString(JSONArray array) {
        return array.toString();
    }
}
