/*
 * Loads the regular and bold Roboto fonts from the app assets once, on first access, and serves
 * them by Typeface style constant.
 */
package com.talnotor.vinson.app;

import android.graphics.Typeface;
import android.util.SparseArray;

import com.talnotor.vinson.config.VinsonApp;

public class TypefaceCache {

	private SparseArray<Typeface> typefaces;
	private static TypefaceCache instance;
	
	private TypefaceCache() {
		typefaces = new SparseArray<Typeface>();
		typefaces.put(Typeface.NORMAL, Typeface.createFromAsset(VinsonApp.getInstance().getAssets(), "Roboto-Regular.ttf"));
		typefaces.put(Typeface.BOLD, Typeface.createFromAsset(VinsonApp.getInstance().getAssets(), "Roboto-Bold.ttf"));
	}
	
	public static TypefaceCache getInstance() {
		if (instance == null) {
			instance = new TypefaceCache();
		}
		return instance;
	}
	
	/**
	 * Throws instead of copying, so the cache stays single.
	 */
	@Override
  public Object clone()
      throws CloneNotSupportedException
  {
      throw new CloneNotSupportedException("Cloning of this singleton is not supported.");
  }
	
	/**
	 * Only Typeface.NORMAL and Typeface.BOLD are stored; any other style returns null.
	 */
	public Typeface getTypeface(int style) {
		return typefaces.get(style);
	}
}
