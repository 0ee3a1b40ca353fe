/*
 * Describes one call to the collector service and runs it. A caller builds the request from a type
 * constant, headers (usually from buildCommonHeaders) and an optional body, then calls execute.
 * execute first maps the type to a URL and HTTP method through resolveEndpoint, then sends either
 * through the host app's OkHttp client, when the agent config supplies one, or through
 * HttpURLConnection. Both paths return the response text only for status 200 and null otherwise,
 * and both decode the body with readResponse, so the package-private fields are shared with
 * OkHttpSender.
 */
package com.netease.mam.agent.net;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.MamAgent;
import com.netease.mam.agent.util.LocationUtils;
import com.netease.mam.agent.util.ContextUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UploadRequest {

    /**
     * Request types picked by resolveEndpoint; TYPE_RESERVED has no case there.
     */
    public static final int TYPE_DATA = 0;
    public static final int TYPE_DIAGNOSE = 1;
    public static final int TYPE_RESERVED = 2;
    public static final int TYPE_LOG = 3;
    public static final int TYPE_CONFIG = 4;
    public static final int TYPE_CLIENT_IP = 5;
    public static final int TYPE_INFO_SCRIPT = 6;

    private static final String GET = "GET";
    static final String POST = "POST";

    private static final String BASE_URL = "http://apm-collector.example/";

    private static final String PATH_DATA = "data";
    private static final String PATH_DIAGNOSE = "diagnose";
    private static final String PATH_INTERACTION = "interaction";
    private static final String PATH_LOG = "api/v1/log";
    private static final String PATH_GET_CONFIG = "api/v1/getconfig";
    private static final String PATH_CLIENT_IP = "api/config/getClientIp";

    private static final String INFO_SCRIPT_URL = "http://dns-info.example/info.js";

    /**
     * Five seconds to connect and thirty to read; applied only on the HttpURLConnection path.
     */
    private static final int CONNECT_TIMEOUT_MS = 5 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;


    /**
     * Chooses the endpoint in resolveEndpoint and the decoding in readResponse.
     */
    private int requestType;

    /**
     * Null until execute calls resolveEndpoint; read by OkHttpSender as well as this class.
     */
    String url;
    String method;
    Map<String, String> headers;
    byte[] body;

    public UploadRequest(int requestType, Map<String, String> headers, byte[] body) {
        this.requestType = requestType;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Reads identity fields from the running agent's config and device details for every request.
     * Some values are added only when not null, while the others may still hold null; both send
     * paths skip null-valued headers, so those headers are simply left off. The client time is
     * taken when this method runs, not when the request is sent.
     */
    public static Map<String, String> buildCommonHeaders() {
        AgentConfig config = MamAgent.get().getConfig();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-MAM-ProductKey", config.getProductKey());
        headers.put("X-MAM-DeviceId", config.getDeviceId());
        if (config.getProductDeviceId() != null) {
            headers.put("X-MAM-ProductDeviceId", config.getProductDeviceId());
        }
        headers.put("X-MAM-ProductUserId", config.getProductUserId());
        headers.put("X-NAPM-SDKVersion", AgentConfig.getSdkVersion());
        headers.put("X-NAPM-DeviceVersion", ContextUtil.getOsVersion());
        headers.put("X-NAPM-AppVersion", ContextUtil.getAppVersion(MamAgent.get().getAgentContext()));
        headers.put("X-NAPM-Platform", ContextUtil.getPlatform());
        headers.put("X-NAPM-DeviceName", ContextUtil.getDeviceModel());
        headers.put("X-MAM-ClientTime", String.valueOf(System.currentTimeMillis()));
        String geo = LocationUtils.getLastKnownLocation();
        if (geo != null) {
            headers.put("X-NAPM-Geo", geo);
        }
        String location = LocationUtils.getLocation(MamAgent.get().getAgentContext());
        if (location != null) {
            headers.put("X-NAPM-Location", location);
        }
        return headers;
    }

    /**
     * Send a request to server, return response content,
     * response status code other than 200 is treat as failure.
     */
    public String execute() throws IOException {
        resolveEndpoint();
        // The user client is chosen only when the agent instance exists and its config holds one;
        // otherwise the built-in HttpURLConnection path is used.
        if(MamAgent.get()!=null && MamAgent.get().getConfig().getUserHttpClient()!=null){
           return executeWithUserClient();
        }else {
            return executeViaUrlConnection();
        }
    }

    private String executeViaUrlConnection() throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            // send request start
            urlConnection.setRequestMethod(method);
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        urlConnection.addRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // Timeouts are set before the POST branch, so GET requests get them too; the POST
            // branch sets the same values again.
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setReadTimeout(READ_TIMEOUT_MS);
            // write body
            if (method.equals(POST)) {
                // Must be set before getOutputStream, or the connection cannot send a body.
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                urlConnection.setReadTimeout(READ_TIMEOUT_MS);
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }

            int responseCode = urlConnection.getResponseCode();
            String responseText = null;
            // Any status other than 200 leaves responseText null, and the body is not read.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // read response
                InputStream in = urlConnection.getInputStream();

                responseText = readResponse(in);
            }
            return responseText;
        } finally {
            if (urlConnection != null) {
                // Runs on success and on exceptions alike, so the connection is always released.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Relies on execute having checked that the user client exists; OkHttpSender then checks that
     * it is an OkHttp client.
     */
    private String executeWithUserClient(){
        Object client = MamAgent.get().getConfig().getUserHttpClient().getHttpClient();
        OkHttpSender okHttpSender = new OkHttpSender(client,this);
        return okHttpSender.execute();
    }

    /**
     * Sets url and method from requestType; for an unlisted type, such as TYPE_RESERVED, both are
     * left as they were, which after construction is null.
     */
    private void resolveEndpoint() {
        switch (requestType) {
            case TYPE_DATA:
                url = buildUrl(PATH_DATA);
                method = POST;
                break;
            case TYPE_DIAGNOSE:
                url = buildUrl(PATH_DIAGNOSE);
                method = POST;
                break;
            case TYPE_CONFIG:
                url = buildUrl(PATH_GET_CONFIG);
                method = GET;
                break;
            case TYPE_LOG:
                url = buildUrl(PATH_LOG);
                method = POST;
                break;
            case TYPE_CLIENT_IP:
                url = buildUrl(PATH_CLIENT_IP);
                method = GET;
                break;
            // The info script is fetched from its own fixed address, not from the collector base
            // URL.
            case TYPE_INFO_SCRIPT:
                url = INFO_SCRIPT_URL;
                method = GET;
                break;
            default:
                break;
        }
    }

    /**
     * Joins the base URL and a relative path, for example PATH_LOG gives the base URL followed by
     * "api/v1/log"; the base already ends with a slash.
     */
    private String buildUrl(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(BASE_URL);
        sb.append(path);
        return sb.toString();
    }

    /**
     * Closes the stream it is given in both branches, so callers must not read it afterwards.
     */
    String readResponse(InputStream responseInputStream) throws IOException {
        String responseText;
        // The info script is decoded as GB2312 and rebuilt line by line, each line ending with a
        // newline, so a final line without one gains it.
        if(requestType == TYPE_INFO_SCRIPT){
            responseText = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(responseInputStream, "GB2312"));
            String line ;
            while ((line = br.readLine()) != null) {
                responseText += line+"\n";
            }
            responseInputStream.close();
            br.close();
        }else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bufferLength;
            while ((bufferLength = responseInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bufferLength);
            }
            responseInputStream.close();
            // No charset is given, so the bytes are decoded with the platform default charset.
            responseText = byteArrayOutputStream.toString();
            byteArrayOutputStream.close();
        }
        return responseText;
    }
}
