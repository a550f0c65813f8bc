// Stand-in for the Gigya sign-in SDK: thrown when a GSObject has no value under a key.
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {

    public GSKeyNotFoundException(String message) {
        super(message);
    }
}
