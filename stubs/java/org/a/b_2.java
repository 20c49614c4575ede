// Stand-in for the remote voice player's listener: c() playback started, a() playback ended,
// a(Exception) playback failed; b() and d() are the player's other stop reports.
package org.a;

public interface b_2 {

    void a();

    void a(Exception exception);

    void b();

    void c();

    void d();
}
