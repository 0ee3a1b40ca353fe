package com.netease.mam.agent;

/**
 * The app's own HTTP client (an OkHttpClient), used for uploads in place of HttpURLConnection.
 * diagnoseEnable tells whether network diagnosis may use the network.
 */
public class UserHttpClient {
    private Object httpClient;
    private boolean diagnoseEnable;

    public UserHttpClient(Object httpClient, boolean diagnoseEnable) {
        this.httpClient = httpClient;
        this.diagnoseEnable = diagnoseEnable;
    }

    public Object getHttpClient() {
        return httpClient;
    }

    public boolean isDiagnoseEnable() {
        return diagnoseEnable;
    }
}
