/*
 * Fetches the current reminder from the backend once per execute call and hands it to RemindPush.
 * The nested request sends a GET to the remind endpoint with the application's shared headers and
 * parses the JSON body into a Remind. Encoding or JSON failures become a ParseError, and the error
 * listener only logs them.
 */
package com.lanvetia.app.remind;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lanvetia.app.Constant;
import com.lanvetia.app.RemoteClient;
import com.lanvetia.app.WuyuApplication;
import com.lanvetia.app.domain.Remind;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class RemindTask {
    private static final String TAG = RemindTask.class.getSimpleName();

    public void execute() {
        final RemindRequest request = new RemindRequest(new Response.Listener<Remind>() {
            @Override
            public void onResponse(Remind response) {
                // Delivered on the main thread after a successful parse; push ignores reminders
                // whose flag is false.
                new RemindPush().push(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.getMessage(), error);
            }
        });
        RemoteClient.getInstance().doRequest(request);
    }

    private static class RemindRequest extends JsonRequest<Remind> {
        private static final String TAG = RemindRequest.class.getSimpleName();

        public RemindRequest(Response.Listener<Remind> listener, Response.ErrorListener errorListener) {
            // The body is null because a GET sends none.
            super(Method.GET, Constant.BASE_URL + "/message/remind", null, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Read when the request is sent, so it carries whatever the application's header map
            // holds at that moment.
            return WuyuApplication.getInstance().getHeader();
        }

        @Override
        protected Response<Remind> parseNetworkResponse(NetworkResponse response) {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                JSONObject object = new JSONObject(json);
                // optBoolean and optString fall back to false and empty strings for missing keys,
                // so a body without isremind yields a Remind that push skips.
                Remind remind = new Remind(object.optBoolean("isremind"), object.optString("title"),
                        object.optString("subtitle"), object.optString("url"));
                return Response.success(remind, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException exception) {
                return Response.error(new ParseError(exception));
            }
        }
    }
}
