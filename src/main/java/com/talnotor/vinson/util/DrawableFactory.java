/*
 * Builds the app's drawables at runtime from image files in the app's private file storage and
 * from configured colors. The bitmap-based builders open each file through VinsonApp's
 * openFileInput, decode it, close the stream and wrap the bitmap as a plain or nine-patch
 * drawable. The selectors then map view states to those drawables in StateListDrawables, where the
 * first matching entry wins, so the order of addState calls decides what is shown. The color-based
 * builders take their colors from ConfigManager by key. When a file cannot be read, the file-based
 * builders log a warning and return null.
 */
package com.talnotor.vinson.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.app.common.base.util.DisplayUtils;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.VinsonApp;

import java.io.FileInputStream;
import java.io.IOException;

import nl.sbs.sbs6.utopia.R;

@SuppressWarnings("deprecation")
public class DrawableFactory {
	/**
	 * Decodes the named private file and sets it as the view's background, using the app's
	 * Resources for density. If the file cannot be opened, only a warning is logged and the view
	 * keeps its old background.
	 */
	public static void setBackgroundFromFile(String fileName, View view) {
		try {
			FileInputStream fis = VinsonApp.getInstance().openFileInput(fileName);

			view.setBackground(new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis)));
			fis.close();
		} catch (IOException e) {
			Logger.warn("Drawables", "setBackgroundDrawable failed: " + fileName);
		}
	}

	/**
	 * Opens the file under its exact name, with neither a tablet suffix nor a density suffix.
	 */
	public static void setImageFromFile(String fileName, ImageView imageView) {
		setImageFromFileWithSuffix(fileName, imageView, false, false);
	}

	/**
	 * Appends suffixes to fileName before opening the file. "_tab" comes first, when requested and
	 * the is_tablet resource is true, then a density tag, when requested. For a logo file on a
	 * tablet at densityDpi 400 with both flags set, it opens "logo_tab_xhdpi". The warning logs
	 * fileName without the suffix.
	 */
	public static void setImageFromFileWithSuffix(String fileName, ImageView imageView, boolean densitySuffix,
			boolean tabletSuffix) {
		try {
			DisplayMetrics metrics = VinsonApp.getInstance().getResources().getDisplayMetrics();
			String suffix = "";

			if (tabletSuffix && VinsonApp.getInstance().getResources().getBoolean(R.bool.is_tablet))
				suffix += "_tab";

			if (densitySuffix) {
				String density = "_mdpi";

				// Buckets are checked from the highest down, so each density takes the largest
				// bucket it reaches: 480 or more gives _xxhdpi, 320 to 479 gives _xhdpi, 240 to
				// 319 gives _hdpi, and anything lower keeps _mdpi.
				if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
					density = "_xxhdpi";
				else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
					density = "_xhdpi";
				else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH)
					density = "_hdpi";

				suffix += density;
			}

			FileInputStream fis = VinsonApp.getInstance().openFileInput(fileName + suffix);

			imageView.setImageDrawable(new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis)));
			fis.close();
		} catch (IOException e) {
			Logger.warn("Drawables", "setImageDrawableWithSuffix failed: " + fileName);
		}
	}

	/**
	 * Shows the loader_bg color when the view is pressed, selected, focused or activated, and an
	 * empty ColorDrawable otherwise. The wildcard must stay last, because it matches every state.
	 */
	public static StateListDrawable createLoaderSelector() {
		Drawable pressed = new ColorDrawable(ConfigManager.getColor("loader_bg"));
		Drawable regular = new ColorDrawable();

		StateListDrawable drawables = new StateListDrawable();
		drawables.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawables.addState(new int[] { android.R.attr.state_selected }, pressed);
		drawables.addState(new int[] { android.R.attr.state_focused }, pressed);
		drawables.addState(new int[] { android.R.attr.state_activated }, pressed);
		drawables.addState(StateSet.WILD_CARD, regular);

		return drawables;
	}

	public static StateListDrawable createPaidOverlaySelector() {
		Drawable pressed = new ColorDrawable(ConfigManager.getColor("loader_bg"));
		Drawable active = new ColorDrawable(ConfigManager.getColor("paid_overlay"));
		Drawable regular = new ColorDrawable();

		StateListDrawable drawables = new StateListDrawable();
		// This negated entry is tested first, so any view that is not activated shows
		// paid_overlay, even while pressed. Pressed shows loader_bg only on an activated view, and
		// an activated view that is not pressed gets the empty ColorDrawable.
		drawables.addState(new int[] { -android.R.attr.state_activated }, active);

		drawables.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawables.addState(StateSet.WILD_CARD, regular);

		return drawables;
	}

	/**
	 * Gives the circle an intrinsic size of 80dp, converted to pixels for the context's display,
	 * so a wrap_content container sizes itself to the circle.
	 */
	public static ShapeDrawable createLoaderCircle(Context context) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setIntrinsicHeight(DisplayUtils.dpToPx(context, 80.0F));
		circle.setIntrinsicWidth(DisplayUtils.dpToPx(context, 80.0F));
		circle.getPaint().setColor(ConfigManager.getColor("loader_bg"));

		return circle;
	}

	/**
	 * Plain variant: the glow shows only when pressed, and the background shows in every other
	 * state.
	 */
	public static StateListDrawable createButtonDrawable(String backgroundPath, String glowPath) {
		return createButtonDrawable(backgroundPath, glowPath, false, false);
	}

	/**
	 * Both files are read before any state is added, so an IOException on either one yields null
	 * rather than a partial selector. The glow image is used for pressed, and also for activated
	 * and selected when those flags are set. The background covers all remaining states through
	 * the trailing wildcard.
	 */
	public static StateListDrawable createButtonDrawable(String backgroundPath, String glowPath, boolean addSelected,
			boolean takeCareOfActivated) {
		try {
			FileInputStream fis = VinsonApp.getInstance().openFileInput(backgroundPath);
			Drawable backgroundDrawable = new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis));
			fis.close();

			fis = VinsonApp.getInstance().openFileInput(glowPath);
			Drawable glowDrawable = new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis));
			fis.close();

			StateListDrawable drawables = new StateListDrawable();

			drawables.addState(new int[] { android.R.attr.state_pressed }, glowDrawable);

			if (takeCareOfActivated)
				drawables.addState(new int[] { android.R.attr.state_activated }, glowDrawable);
			if (addSelected)
				drawables.addState(new int[] { android.R.attr.state_selected }, glowDrawable);

			drawables.addState(StateSet.WILD_CARD, backgroundDrawable);

			return drawables;
		} catch (IOException e) {
			Logger.warn("Drawables", "Cannot create button: " + backgroundPath);
			return null;
		}
	}

	public static StateListDrawable createEditTextBackground() {
		try {
			// Each of the five files is decoded and wrapped with its own nine-patch chunk, so its
			// borders stretch as the chunk marks. A decode that leaves bitmap null ends in the
			// NullPointerException caught below.
			FileInputStream fis = VinsonApp.getInstance().openFileInput("vinson_textfield_activated_holo_dark.9");
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable activated = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_textfield_default_holo_dark.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable normal = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_textfield_disabled_focused_holo_dark.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable disabledFocused = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_textfield_disabled_holo_dark.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable disabled = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_textfield_focused_holo_dark.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable focused = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			// Entries are tried in order. While the window lacks focus, only the enabled state
			// decides between normal and disabled. Otherwise an enabled field shows focused, then
			// activated, then normal. A field that is disabled but focused shows disabledFocused,
			// and everything else falls through to disabled.
			StateListDrawable drawables = new StateListDrawable();
			drawables.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled },
					normal);
			drawables.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled },
					disabled);
			drawables.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
					focused);
			drawables.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_activated },
					activated);
			drawables.addState(new int[] { android.R.attr.state_enabled },
					normal);
			drawables.addState(new int[] { android.R.attr.state_focused },
					disabledFocused);
			drawables.addState(StateSet.WILD_CARD, disabled);

			return drawables;
		} catch (IOException e) {
			Logger.warn("Drawables", "Cannot create edittext background");
		} catch (NullPointerException e) {
			Logger.warn("Drawables", "Cannot create ninepatched edittext background");
		}

		return null;
	}

	/**
	 * Builds rounded rectangles from the button_down and button_norm colors, both using the
	 * corner_radius dimension in pixels; pressed shows the down shape, and every other state shows
	 * the normal one.
	 */
	public static StateListDrawable createButtonSelector(Context context) {
		GradientDrawable down = new GradientDrawable();
		down.setColor(ConfigManager.getColor("button_down"));
		down.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.corner_radius));

		GradientDrawable normal = new GradientDrawable();
		normal.setColor(ConfigManager.getColor("button_norm"));
		normal.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.corner_radius));

		StateListDrawable drawables = new StateListDrawable();
		drawables.addState(new int[] { android.R.attr.state_pressed }, down);
		drawables.addState(StateSet.WILD_CARD, normal);

		return drawables;
	}

	public static StateListDrawable createScrubberControl() {
		try {
			FileInputStream fis = VinsonApp.getInstance().openFileInput("vinson_scrubber_control_disabled_holo");
			Drawable disabled = new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis));
			fis.close();

			fis = VinsonApp.getInstance().openFileInput("vinson_scrubber_control_focused_holo");
			Drawable focused = new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis));
			fis.close();

			fis = VinsonApp.getInstance().openFileInput("vinson_scrubber_control_normal_holo");
			Drawable normal = new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis));
			fis.close();

			fis = VinsonApp.getInstance().openFileInput("vinson_scrubber_control_pressed_holo");
			Drawable pressed = new BitmapDrawable(VinsonApp.getInstance().getResources(), BitmapFactory.decodeStream(fis));
			fis.close();

			StateListDrawable drawables = new StateListDrawable();
			// Disabled is tested first, so a disabled scrubber never shows the pressed or selected
			// image. The selected state uses the image read from the focused file.
			drawables.addState(new int[] { -android.R.attr.state_enabled }, disabled);
			drawables.addState(new int[] { android.R.attr.state_pressed }, pressed);
			drawables.addState(new int[] { android.R.attr.state_selected }, focused);
			drawables.addState(StateSet.WILD_CARD, normal);

			return drawables;
		} catch (IOException e) {
			Logger.warn("Drawables", "Cannot create scrubber control");
		}

		return null;
	}

	/**
	 * Stacks the track, secondary and primary images. The three ids let a ProgressBar or SeekBar
	 * find the layers and set the level on the two progress layers.
	 */
	public static LayerDrawable createScrubberProgress() {
		try {
			FileInputStream fis = VinsonApp.getInstance().openFileInput("vinson_scrubber_track_holo_dark.9");
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable background = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_scrubber_secondary_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable secondaryDrawable = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
			// With gravity LEFT, scaleWidth 1 and scaleHeight 0, the layer keeps its full height
			// and its width follows its level from the left edge: level 5000 of 10000 draws half
			// the track width.
			Drawable secondary = new ScaleDrawable(secondaryDrawable, Gravity.LEFT, 1, 0);

			fis = VinsonApp.getInstance().openFileInput("vinson_scrubber_primary_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable progressDrawable = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
			Drawable progress = new ScaleDrawable(progressDrawable, Gravity.LEFT, 1, 0);

			// Layer order sets drawing order, so primary progress is painted over secondary
			// progress, which is painted over the track.
			LayerDrawable drawables = new LayerDrawable(new Drawable[] { background, secondary, progress });
			drawables.setId(0, android.R.id.background);
			drawables.setId(1, android.R.id.secondaryProgress);
			drawables.setId(2, android.R.id.progress);

			return drawables;
		} catch (IOException e) {
			Logger.warn("Drawables", "Cannot create scrubber progress");
		} catch (NullPointerException e) {
			Logger.warn("Drawables", "Cannot create ninepatched scrubber progress");
		}

		return null;
	}

	/**
	 * Selected is tested before pressed, so a selected tab keeps the selected image even while
	 * pressed; the pressed image shows only on an unselected tab, and every other state is
	 * transparent.
	 */
	public static StateListDrawable createWeekSelector() {
		try {
			FileInputStream fis = VinsonApp.getInstance().openFileInput("vinson_tab_selected_holo.9");
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable selected = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_tab_selected_pressed_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable pressed = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			StateListDrawable drawables = new StateListDrawable();
			drawables.addState(new int[] { android.R.attr.state_selected }, selected);
			drawables.addState(new int[] { android.R.attr.state_pressed }, pressed);
			drawables.addState(StateSet.WILD_CARD, new ColorDrawable(VinsonApp.getInstance().getResources().getColor(R.color.transparent)));

			return drawables;
		} catch (IOException e) {
			Logger.warn("Drawables", "Cannot create week selector");
		} catch (NullPointerException e) {
			Logger.warn("Drawables", "Cannot create ninepatched week selector");
		}

		return null;
	}

	public static StateListDrawable createTabSelector() {
		try {
			FileInputStream fis = VinsonApp.getInstance().openFileInput("vinson_tab_unselected_holo.9");
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable tabNormal = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_tab_selected_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable tabSelected = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_tab_unselected_focused_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable tabNormalFocused = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_tab_selected_focused_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable tabSelectedFocus = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_tab_unselected_pressed_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable tabNormalPressed = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			fis = VinsonApp.getInstance().openFileInput("vinson_tab_selected_pressed_holo.9");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Drawable tabSelectedPressed = new NinePatchDrawable(VinsonApp.getInstance().getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

			// Each entry fixes all three of focused, selected and pressed, so exactly one entry
			// matches any combination. When the tab is pressed, focus makes no difference: the
			// pressed image that fits the tab's selection is used.
			StateListDrawable drawables = new StateListDrawable();
			drawables.addState(
					new int[] { -android.R.attr.state_focused, -android.R.attr.state_selected,
							-android.R.attr.state_pressed },
					tabNormal);
			drawables.addState(
					new int[] { -android.R.attr.state_focused, android.R.attr.state_selected,
							-android.R.attr.state_pressed },
					tabSelected);
			drawables.addState(
					new int[] { android.R.attr.state_focused, -android.R.attr.state_selected,
							-android.R.attr.state_pressed },
					tabNormalFocused);
			drawables.addState(
					new int[] { android.R.attr.state_focused, android.R.attr.state_selected,
							-android.R.attr.state_pressed },
					tabSelectedFocus);
			drawables.addState(
					new int[] { -android.R.attr.state_focused, -android.R.attr.state_selected,
							android.R.attr.state_pressed },
					tabNormalPressed);
			drawables.addState(
					new int[] { -android.R.attr.state_focused, android.R.attr.state_selected,
							android.R.attr.state_pressed },
					tabSelectedPressed);
			drawables.addState(
					new int[] { android.R.attr.state_focused, -android.R.attr.state_selected,
							android.R.attr.state_pressed },
					tabNormalPressed);
			drawables.addState(
					new int[] { android.R.attr.state_focused, android.R.attr.state_selected,
							android.R.attr.state_pressed },
					tabSelectedPressed);
			drawables.addState(StateSet.WILD_CARD, new ColorDrawable(VinsonApp.getInstance().getResources().getColor(R.color.transparent)));

			return drawables;
		} catch (IOException e) {
			Logger.warn("Drawables", "Cannot create tab selector");
		} catch (NullPointerException e) {
			Logger.warn("Drawables", "Cannot create ninepatched tab selector");
		}

		return null;
	}
}
