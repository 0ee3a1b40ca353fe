/*
 * Sends an UploadRequest through a caller-supplied OkHttp client instead of HttpURLConnection.
 * UploadRequest.execute creates it after resolveEndpoint has set the url and method, and execute
 * copies those, the non-null headers and, for POST, the body as JSON into an OkHttp call. A 200
 * response body is decoded by the request's own readResponse; any other status yields null. Any
 * error, checked ones included, is rethrown unchanged through sneakyThrow.
 */
package com.netease.mam.agent.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSender {
    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Typed as Object so the client can be passed in without its type being known to callers;
     * execute checks the type before use.
     */
    private Object client;
    private UploadRequest request;

    OkHttpSender(Object client,UploadRequest request){
        this.client = client;
        this.request = request;
    }

    String execute(){
        String responseText;
        try{
            if (client==null || !(client instanceof OkHttpClient)){
                // This exception goes through sneakyThrow like any other, so the caller receives
                // it as a plain Exception.
                throw new Exception("client is null or client is not instance of OkHttpClient");
            }
            OkHttpClient okHttpClient = (OkHttpClient) client;
            Request.Builder builder = new Request.Builder().url(request.url);
            if (request.headers != null && request.headers.size() > 0) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    if (header.getValue() != null) {
                        builder.addHeader(header.getKey(), header.getValue());
                    }
                }
            }

            // Only POST gets a body; any other method keeps the OkHttp builder's default, which is
            // GET.
            if (request.method.equals(UploadRequest.POST)) {
                builder.post(RequestBody.create(JSON_MEDIA_TYPE, request.body));
            }
            Response response = okHttpClient.newCall(builder.build()).execute();
            // Only 200 counts as success; for any other code the body is closed right away to
            // release the connection and null is returned, matching executeViaUrlConnection.
            if (response.code()==HttpURLConnection.HTTP_OK) {
                try {
                    InputStream in = response.body().byteStream();
                    responseText = request.readResponse(in);
                } finally {
                    response.body().close();
                }
            } else {
                response.body().close();
                responseText = null;
            }
        }catch(Throwable e){
            throw sneakyThrow(e);
        }
        return responseText;
    }

    // rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
