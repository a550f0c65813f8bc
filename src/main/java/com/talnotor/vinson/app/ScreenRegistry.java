/*
 * Holds a static table from screen names to the classes that show them, plus fixed builders for
 * the main and settings menus. Lookups return null for names not in the table. Each menu call
 * builds a new list, so callers can change the result without affecting later calls.
 */
package com.talnotor.vinson.app;

import com.app.common.base.util.ListUtils;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.pojo.VinsonMenuItem;
import com.talnotor.vinson.ui.function.ChannelsFunction;
import com.talnotor.vinson.ui.function.GigyaLoginScreen;
import com.talnotor.vinson.ui.function.VodCategoryScreen;
import com.talnotor.vinson.ui.function.WebViewFunction;
import com.talnotor.vinson.ui.init.LogonScreen;
import com.talnotor.vinson.ui.init.WelcomeScreen;

import java.util.List;
import java.util.Map;

public class ScreenRegistry {
	
	/**
	 * The names "welcome" and "logon" must match the ShowScreenEvent names that ConfigManager posts.
	 */
	public static Map<String, Class> screens = ListUtils.newMap();
	
	static {
		screens.put("welcome", WelcomeScreen.class);
		screens.put("logon", LogonScreen.class);
		screens.put("channelManager", PlaybackController.class);
		screens.put("channels", ChannelsFunction.class);
		screens.put("gigya_login", GigyaLoginScreen.class);
		screens.put("vodcategory", VodCategoryScreen.class);
		screens.put("web", WebViewFunction.class);
	}
	
	public static Class getScreenClass(String screenName) {
		return screens.get(screenName);
	}
	
	/**
	 * Returns a new two-item list on each call; only the settings item passes the extra argument
	 * 1.
	 */
	public static List<VinsonMenuItem> getMainMenuItems() {
		List<VinsonMenuItem> mainMenu = ListUtils.newList();
		mainMenu.add(new VinsonMenuItem("channels", "menu_s_channels_norm", "menu_s_channels_active"));
		mainMenu.add(new VinsonMenuItem("settings", "menu_s_settings_norm", "menu_s_settings_active", 1));
		return mainMenu;
	}
	
	public static List<VinsonMenuItem> getSettingsMenuItems() {
		List<VinsonMenuItem> settingsMenu = ListUtils.newList();
		settingsMenu.add(new VinsonMenuItem("settings", "menu_settings_norm", "menu_settings_active", 1));
		return settingsMenu;
	}
}
