package com.dalnevio.nutrimaxstolite.moduleumum;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the app. When the system property "server" names a base (e.g.
 * http://127.0.0.1:8080), every request goes there instead of its own scheme and host, keeping
 * path and query; unset, the URLs stay as written.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                String server = System.getProperty("server");
                if (server == null || server.isEmpty()) return url;
                int host = url.indexOf("://") + 3;
                int path = url.indexOf('/', host);
                return server.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
            }
        }));
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
