// Stand-in for the remote voice player (a speech service, not rebuilt): b(voice) picks the voice,
// a(text) reports the start at once and the end on the main thread's next turn. A second text
// while one plays throws the busy error; without a connection it throws org.a.b.c.
package org.a;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class a_2 {

    private static boolean playing = false;
    private final Activity activity;
    private b_2 listener;
    private String voice;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    public void b(String voice) throws org.a.b.b {
        if (voice == null || voice.isEmpty()) throw new org.a.b.b("no voice");
        this.voice = voice;
    }

    public void a(String text) throws org.a.b.a, org.a.b.c {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) throw new org.a.b.c("no connection");
        if (playing) throw new org.a.b.a("busy");
        playing = true;
        listener.c();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                playing = false;
                listener.a();
            }
        });
    }
}
