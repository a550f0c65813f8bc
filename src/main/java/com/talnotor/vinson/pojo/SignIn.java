/*
 * Sign-in result with a success flag, an auth hash and a valid-until timestamp.
 */
package com.talnotor.vinson.pojo;

public class SignIn{
    public boolean result;
    public String authhash;
    public long validUntil; // timestamp
}
