/*
 * Holds configuration values, all as strings: an about URL, a channel refresh interval, custom
 * base URLs, an API key, and the texts and URL of a required app version prompt.
 */
package com.talnotor.vinson.pojo;

public class Config {
    public String abouturl;
    public String channelrefreshinterval;
    public String custom_authbaseurl2;
    public String custom_contentbaseurl2;
    public String custom_accountbaseurl2;
    public String custom_gigyaapikey;
    public String reqappversion_version;
    public String reqappversion_url;
    public String reqappversion_title;
    public String reqappversion_desc;
    public String reqappversion_urldesc;
}
