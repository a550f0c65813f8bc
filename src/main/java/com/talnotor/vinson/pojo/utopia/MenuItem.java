/*
 * Describes one navigation menu entry: its target string, stream key, image, availability and
 * display flags. The `is…Item` and `is…View` checks compare `TargetUrl` against fixed keywords,
 * ignoring case. `getName` uses the login check and the user's current login state to choose its
 * label.
 */
package com.talnotor.vinson.pojo.utopia;

import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Availability;

public class MenuItem {

    public int ID;
    public String Image;
    public String TargetUrl;
    public String StreamKey;
    public String Name;
    public Availability Availability;
    public boolean IsPersonalized;
    public boolean IsNative;
    public boolean ExternalView;

    /**
     * `TargetUrl` must be non-null. `equalsIgnoreCase` is called on it, so a null target throws
     * NullPointerException here and in the three checks below.
     */
    public boolean isLoginItem()
    {
        return TargetUrl.equalsIgnoreCase("login");
    }

    public boolean isLivestreamsItem()
    {
        return TargetUrl.equalsIgnoreCase("livestreamoverview");
    }

    public boolean isOpenPlaylistView()
    {
        return TargetUrl.equalsIgnoreCase("openPlaylistView");
    }

    public boolean isOpenClipsView()
    {
        return TargetUrl.equalsIgnoreCase("openClipsView");
    }


    /**
     * The login entry shows a label looked up in LanguageManager, "logout" while the user is
     * logged in and "login" otherwise. Every other entry shows its own `Name`. For example, a
     * `TargetUrl` of "LOGIN" matches case-insensitively, so it gets the translated label.
     */
    public String getName()
    {
        if(isLoginItem())
        {
            if(UserManager.getInstance().isLoggedIn())
            {
                return LanguageManager.getInstance().getValue("logout");
            }
            else
            {
                return LanguageManager.getInstance().getValue("login");
            }
        }
        else
        {
            return Name;
        }
    }
}
