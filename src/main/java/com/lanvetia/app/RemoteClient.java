/*
 * Holds one Volley request queue built on the application context, created on the first
 * getInstance call through a holder class; doRequest only enqueues requests on it.
 */
package com.lanvetia.app;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class RemoteClient {
    private static RequestQueue mRequestQueue;

    private RemoteClient() {
        mRequestQueue = Volley.newRequestQueue(WuyuApplication.getInstance());
    }

    public void doRequest(Request request) {
        mRequestQueue.add(request);
    }

    private static class RemoteClientHolder {
        private static RemoteClient INSTANCE = new RemoteClient();
    }

    public static RemoteClient getInstance() {
        return RemoteClientHolder.INSTANCE;
    }
}
