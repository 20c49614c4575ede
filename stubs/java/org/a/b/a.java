// Stand-in for the remote voice player's error thrown when the player is busy.
package org.a.b;

public class a extends Exception {

    public a(String message) {
        super(message);
    }
}
