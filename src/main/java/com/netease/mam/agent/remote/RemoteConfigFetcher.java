/*
 * Asks the config endpoint whether the agent may connect. fetchConnectState builds a GET through
 * UploadRequest with the common headers, parses the JSON reply, records the server time into
 * AgentConfig, and returns a ConnectState built from the data.isconnect field. Every failure,
 * whether a non-200 HTTP status, a missing key, bad JSON, an I/O error or any other exception, is
 * logged and turns into null, which ConnectStateManager treats as nothing to save.
 */
package com.netease.mam.agent.remote;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.net.UploadRequest;
import com.netease.mam.agent.util.AgentLogger;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigFetcher {
    private AgentConfig config;

    public RemoteConfigFetcher(AgentConfig config) {
        this.config = config;
    }

    public ConnectState fetchConnectState() {
        Map<String, String> headers = UploadRequest.buildCommonHeaders();
        UploadRequest request = new UploadRequest(UploadRequest.TYPE_CONFIG, headers, null);
        try {
            String response = request.execute();
            if (response == null) {
                AgentLogger.debug("Get config failed, get response error!");
                return null;
            }
            JSONObject jsonObject = new JSONObject(response);

            // update timestamp first
            long timestamp = jsonObject.getLong("timestamp");
            // Example: a server time 15 minutes from local time is stored as is, while one 3
            // minutes off is replaced by the local time.
            if (Math.abs(timestamp - System.currentTimeMillis()) > 10 * 60 * 1000) {
                // remote timestamp differs more than 10 minutes
                this.config.setRemoteTime(timestamp);
            } else {
                this.config.setRemoteTime(System.currentTimeMillis());
            }

            // The remote time is stored before this check, so a reply with a code other than 200
            // still updates it.
            int code = jsonObject.getInt("code");
            if (code != 200) {
                return null;
            }

            JSONObject dataObj = jsonObject.getJSONObject("data");
            boolean accept = dataObj.getBoolean("isconnect");
            ConnectState connectState = new ConnectState();
            connectState.setConnected(accept);
            return connectState;
        } catch (JSONException e) {
            AgentLogger.debug("Parse config json error, content: " + e.toString());
        } catch (IOException e) {
            AgentLogger.debug("Get config failed: " + e.toString());
        } catch (Exception e) {
            // Also catches the runtime exceptions rethrown from the user OkHttp client, such as
            // one whose client is not OkHttp.
            AgentLogger.debug("Get config failed, maybe network not allow by client: " + e.toString());
        }
        return null;
    }
}
