package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides functionality for loading custom fonts from assets.
 */
public class CustomFonts {
	
	/**
	 * Changes measurement as well as drawing, so layout widths match the rendered glyphs in the
	 * replaced typeface.
	 */
	public static class CustomTypefaceSpan extends MetricAffectingSpan {
		private Typeface typeface;
		
		public CustomTypefaceSpan(Typeface typeface) {
			this.typeface = typeface;
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setTypeface(typeface);
			ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
		
		@Override
		public void updateMeasureState(TextPaint paint) {
			paint.setTypeface(typeface);
			paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}
	
	/**
	 * Maintain a cache to prevent slow loading of assets.
	 */
	private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
	
	/**
	 * Applies a specified typeface to a substring of a given text.
	 * 
	 * @param text The text to alter.
	 * @param selectedText The text to select.
	 * @return The spannable text, or null if the text is null or empty.
	 */
	public static SpannableString applyTypefaceToSubstring(CharSequence text, CharSequence selectedText, Typeface typeface) {
		SpannableString sequence = null;
		if (text == null || text.length() <= 0) return sequence;
		
		sequence = new SpannableString(text);
		if (selectedText == null || selectedText.length() <= 0) return sequence;
		
		// Find the substring in the total text to replace
		String fullText = text.toString();
		String subText = selectedText.toString();
		// Only the first occurrence of the selected text is styled.
		int i = fullText.indexOf(subText);
		
		// Was it found at all?
		if (i >= 0) {
			Object span = new CustomTypefaceSpan(typeface);
			// With exclusive-exclusive bounds, text inserted at either edge of the range does not
			// pick up the span.
			sequence.setSpan(span, i, i + subText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return sequence;
	}
	
	/**
	 * Given a context, loads a typeface from an asset, using a cache
	 * of previously loaded typefaces.
	 * 
	 * @param ctx The context whose assets hold the font.
	 * @param file The name of the font to load from assets.
	 * @return An instance of the typeface that was loaded, or null if loading failed.
	 */
	public static Typeface loadTypeface(Context ctx, String file) {
		// The cache is keyed by asset name only, so one entry serves every Context.
		Typeface typeface = typefaceCache.get(file);
		
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(ctx.getAssets(), file);
			}
			catch (Exception ex) {
				// A failed load is only printed; the caller receives null.
				ex.printStackTrace();
			}
			
			// Cache the result, even when loading failed
			typefaceCache.put(file, typeface);
		}
		
		return typeface;
	}
	
	/**
	 * Attempts to replace an array of typefaces by reflective access
	 * to a static field of Typeface.
	 * 
	 * @param fieldName The name of the reflected field to modify.
	 * @param newFonts The new typefaces for the variable.
	 */
	private static void replaceDefaultTypefaces(String fieldName, final Typeface newFonts[]) {
		try {
			final Field defaultField = Typeface.class.getDeclaredField(fieldName);
			defaultField.setAccessible(true);
			// The null target sets a static field. Any reflection failure is printed and leaves
			// the field as it was.
			defaultField.set(null, newFonts);
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attempts to replace the Typeface.DEFAULT constants by accessing
	 * them using reflection.
	 * 
	 * @param fieldName The name of the field to replace.
	 * @param newDefault The new font reference.
	 */
	private static void replaceTypefaceField(String fieldName, final Typeface newDefault) {
		try {
			final Field defaultField = Typeface.class.getDeclaredField(fieldName);
			defaultField.setAccessible(true);
			defaultField.set(null, newDefault);
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attempts to replace the system font map by accessing it using
	 * reflection and substituting it with the supplied font map
	 * 
	 * @param systemFontMap The new replacement font map.
	 */
	private static void replaceSystemFontMap(final Map<String, Typeface> systemFontMap) {
		try {
			final Field systemFontField = Typeface.class.getDeclaredField("sSystemFontMap");
			systemFontField.setAccessible(true);
			systemFontField.set(null, systemFontMap);
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attempts to replace the default font family
	 * @param context The application context to pull fonts from.
	 */
	public static void applyCustomFonts(Context context) {
		// Load all the required fonts from assets
		final Typeface light = loadTypeface(context, "MuseoSans_300.ttf");
		final Typeface medium1 = loadTypeface(context, "MuseoSans_500.ttf");
		// This is the same asset as medium1, so once the first load succeeds the cache returns the
		// same instance.
		final Typeface medium2 = loadTypeface(context, "MuseoSans_500.ttf");
		final Typeface bold = loadTypeface(context, "MuseoSans_700.ttf");
		final Typeface thin = loadTypeface(context, "MuseoSans_100.ttf");
		// The italic and bold-italic variants are derived from the light face, not loaded from
		// their own assets.
		final Typeface italic = Typeface.create(light, Typeface.ITALIC);
		final Typeface boldItalic = Typeface.create(light, Typeface.BOLD_ITALIC);
		
		// Create a replacement font map
		final Map<String, Typeface> systemFontMap = new HashMap<String, Typeface>();
		
		// Put new fonts into the system mapping
		systemFontMap.put("sans-serif", light);
		// The extra family names are added only on the API levels checked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			systemFontMap.put("sans-serif-thin", thin);
			// "sans-serif-light" maps to the thin face, not to light.
			systemFontMap.put("sans-serif-light", thin);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				systemFontMap.put("sans-serif-medium", medium1);
				systemFontMap.put("sans-serif-black", bold);
			}
		}
		
		// Replace the existing system font map with the new values
		replaceSystemFontMap(systemFontMap);
		// These fields are replaced after the font map, and each replacement fails independently
		// of the others.
		replaceTypefaceField("DEFAULT", light);
		replaceTypefaceField("DEFAULT_BOLD", bold);
		replaceTypefaceField("MONOSPACE", light);
		replaceTypefaceField("SANS_SERIF", light);
		replaceTypefaceField("SERIF", light);

		// Replace the default typefaces for each style
		final Typeface[] defaults = new Typeface[] { light, medium2, italic, boldItalic };
		replaceDefaultTypefaces("sDefaults", defaults);
	}
}
