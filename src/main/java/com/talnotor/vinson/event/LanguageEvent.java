/*
 * Carries an action code; ConfigManager.onLanguage treats 1 specially.
 */
package com.talnotor.vinson.event;

public class LanguageEvent {
	
	public int action;
	
	public LanguageEvent(int action) {
		this.action = action;
	}
}
