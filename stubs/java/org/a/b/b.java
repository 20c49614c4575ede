// Stand-in for the remote voice player's error thrown when the player failed.
package org.a.b;

public class b extends Exception {

    public b(String message) {
        super(message);
    }
}
