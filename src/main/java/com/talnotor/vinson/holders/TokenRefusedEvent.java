/*
 * Wraps one message string, stored as given (null included) in a public field.
 */
package com.talnotor.vinson.holders;

public class TokenRefusedEvent {
    public String message;

    public TokenRefusedEvent(String message) {
        this.message = message;
    }
}
