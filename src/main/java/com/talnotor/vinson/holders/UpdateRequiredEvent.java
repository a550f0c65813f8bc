/*
 * Holds the four texts of an update prompt in public mutable fields; the activity shows title,
 * description and link text in a dialog and opens url from the link button.
 */
package com.talnotor.vinson.holders;

public class UpdateRequiredEvent {

    public String title;
    public String description;
    public String linkText;
    public String url;

    /**
     * No argument is checked for null.
     */
    public UpdateRequiredEvent(String title, String description, String linkText, String url) {
        this.title = title;
        this.description = description;
        this.linkText = linkText;
        this.url = url;
    }
}
