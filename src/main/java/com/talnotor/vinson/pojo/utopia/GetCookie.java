/*
 * Carries a cookie's domain, value, name and path as public fields.
 */
package com.talnotor.vinson.pojo.utopia;

public class GetCookie {

    public String cookieDomain;
    public String cookieValue;
    public String cookieName;
    public String cookiePath;
}
