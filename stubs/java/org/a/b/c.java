// Stand-in for the remote voice player's error thrown when there is no connection.
package org.a.b;

public class c extends Exception {

    public c(String message) {
        super(message);
    }
}
