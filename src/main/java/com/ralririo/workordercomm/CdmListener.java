/*
 * Callback through which a received CDM JSON object is delivered.
 */
package com.ralririo.workordercomm;

import org.json.JSONObject;

public interface CdmListener {

    public void cdmReceived(JSONObject cdm);

}
