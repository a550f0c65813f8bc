/*
 * Carries a success flag, a token, a URL and a message as public fields.
 */
package com.talnotor.vinson.pojo.utopia;

public class GetToken {

    public boolean success;
    public String token;
    public String url;
    public String message;
}
