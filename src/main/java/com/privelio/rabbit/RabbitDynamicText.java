package com.privelio.rabbit;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renders word-wrapped text into a caller's int pixel buffer. Fonts are cached by face and scaled
 * size, typefaces by face alone.
 */
public class RabbitDynamicText
{
	private static final String TAG = "Examplesoft-Text";

	public static class TextFormat
	{
		public TextFormat() { a = 0.0f; r = 0.0f; g = 0.0f; b = 0.0f; face = ""; size = 0.0f; indent = 0.0f; align = 0.0f; }

		public float a;  // Opacity, float from 0.0 to 1.0
		public float r;  // Red component, float from 0.0 to 1.0
		public float g;  // Green component, float from 0.0 to 1.0
		public float b;  // Blue component, float from 0.0 to 1.0
		public String face;  // Font name
		public float size;  // Size of font, scaled by sy when loaded
		public float indent;
		public float align;  // alignment in horizontal space where 0 is left and 1 is right
	}

	protected HashMap<String, RabbitFont> _fontMap;  // Storage for the loaded fonts, keyed by face and size
	protected HashMap<String, Typeface> _typefaceMap;  // Storage for the Typefaces

	public RabbitDynamicText()
	{
		_fontMap = new HashMap<String, RabbitFont>();
		_typefaceMap = new HashMap<String, Typeface>();
	}
	
	public boolean draw(Context context, String text, TextFormat fmt, float sx, float sy, int width, int height, int[] pixels)
	{
		// Key is face plus the size scaled by sy, the only scale a font is loaded at, e.g. "Arial"
		// at 12 with sy 2 gives "Arial_24.0".
		String fontNameSize = fmt.face + "_" + fmt.size * sy;

		RabbitFont font = _fontMap.get(fontNameSize);
		if (font == null)
		{
			font = new RabbitFont();
			// A font that fails to load is not cached and is retried on the next call.
			if (!font.load(context, fmt, sx, sy, 0, 0)) return false;
			_fontMap.put(fontNameSize, font);
		}
		
		Bitmap bmp = font.draw(text, fmt, sx, sy, width, height);
		// pixels must hold at least width*height entries, with row stride width.
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		
		return true;
	}


	private class RabbitFont
	{
		/**
		 * charWidths slots 0..94 cover ' '..'~'. Slot 95 holds the width used for unknown
		 * characters, measured from CHAR_NONE.
		 */
		public static final int CHAR_NONE = 32;
		public static final int CHAR_UNKNOWN = 95;
		public static final int CHAR_CNT = 96;
		public static final int CHAR_START = 32;
		public static final int CHAR_END = 126;
		public static final int CHAR_BATCH_SIZE = 100;

		public static final int FONT_SIZE_MIN = 6;
		public static final int FONT_SIZE_MAX = 180;

		Paint paint;

		final float[] charWidths = new float[CHAR_CNT];

		int fontPadX = 0;
		int fontPadY = 0;
		float fontHeight = 0;
		float fontAscent = 0;
		float fontDescent = 0;
		float charWidthMax;
		float charHeight;
		int cellWidth;
		int cellHeight;
		int rowCnt;
		int colCnt;

		float spaceX;

		public RabbitFont()
		{
			fontHeight = charWidthMax = charHeight = fontAscent = fontDescent;
			cellWidth = cellHeight = rowCnt = colCnt = 0;
			spaceX = 0.0f;
		}

		public boolean load(Context context, final TextFormat fmt, final float sx, final float sy, int padX, int padY)
		{
			AssetManager mgr = context.getAssets();

			fontPadX = padX;
			fontPadY = padY;

			Typeface tf = _typefaceMap.get(fmt.face);

			if (tf == null)
			{
				try
				{
					// A null or empty face uses SANS_SERIF; otherwise fonts/<face>.ttf is loaded
					// from assets. A failed load also falls back and is cached under the face, so
					// the asset is not tried again.
					tf = (fmt.face == null || fmt.face.length() == 0)?
							Typeface.SANS_SERIF:
							Typeface.createFromAsset(mgr, "fonts/" + fmt.face + ".ttf");
				}
				catch (Exception e)
				{
					Log.v(TAG, "Typeface.createFromAsset:Exception " + e + " " + fmt.face);
					tf = Typeface.SANS_SERIF;
				}
				if (tf == null) return false;
				_typefaceMap.put(fmt.face, tf);
			}

			paint = new Paint();
			paint.setAntiAlias(true);
			// Only sy scales the size.
			float size = fmt.size * sy;
			paint.setTextSize(size);
			paint.setTypeface(tf);

			Paint.FontMetrics fm = paint.getFontMetrics();

			this.fontHeight = (float)Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
			this.fontAscent = (float)Math.ceil(Math.abs(fm.ascent));
			this.fontDescent = (float)Math.ceil(Math.abs(fm.descent));

			char[] s = new char[2];
			charHeight = charWidthMax = 0;
			float[] w = new float[2];

			int cnt = 0;
			for (char c = CHAR_START; c <= CHAR_END; c++)
			{
				s[0] = c;
				paint.getTextWidths(s, 0, 1, w);
				charWidths[cnt] = w[0];
				if (charWidths[cnt] > charWidthMax) charWidthMax = charWidths[cnt];
				cnt++;
			}

			s[0] = CHAR_NONE;
			paint.getTextWidths(s, 0, 1, w);
			charWidths[cnt] = w[0];
			if (charWidths[cnt] > charWidthMax) charWidthMax = charWidths[cnt];
			cnt++;

			charHeight = fontHeight;

			cellWidth = (int)charWidthMax + (fontPadX * 2);
			cellHeight = (int)charHeight + (fontPadY * 2);

			// Accepts when the larger cell side is within 6..180. Example: a widest char of 10.4
			// and height 19 give a 10x19 cell, which is accepted.
			return (((cellWidth > cellHeight)? cellWidth: cellHeight) >= FONT_SIZE_MIN && ((cellWidth > cellHeight)? cellWidth: cellHeight) <= FONT_SIZE_MAX);
		}

		public void setSpace(float space)
		{
			spaceX = space;
		}

		public float getSpace()
		{
			return spaceX;
		}

		public float getLength(String text)
		{
			float len = 0.0f;
			int strLen = text.length();
			for(int i = 0; i < strLen; i++)
			{
				// Characters below space are measured as space.
				int c = Math.max(text.charAt(i), CHAR_START) - CHAR_START;
				len += charWidths[c];
			}

			// spaceX goes between characters only, so three characters with spaceX 2 add 4.
			return len + ((strLen > 1) ? spaceX * (strLen - 1) : 0.0f);
		}

		public float getAscent()
		{
			return fontAscent;
		}

		public float getDescent()
		{
			return fontDescent;
		}

		public float getHeight()
		{
			return fontHeight;
		}

		public float getCharWidth(char chr)
		{
			int c = chr - CHAR_START;
			return charWidths[c];
		}

		public float getCharWidthMax()
		{
			return charWidthMax;
		}

		public float getCharHeight()
		{
			return charHeight;
		}

		public Bitmap draw(String text, final TextFormat format, final float sx, final float sy, int w, int h)
		{
			// Create the canvas to draw on
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			
			// Newlines become spaces, so explicit breaks are lost; repeated spaces give empty
			// words.
			String[] words = text.replaceAll("\\n", " ").split(" ");
			
			ArrayList<String> lines = new ArrayList<String>();
			
			int currentWord = 0;
			int y_pos = 0;
			boolean headline = true;
			// Lines advance by ascent plus descent. Wrapping stops once that total passes h plus
			// one ascent.
			while ((currentWord < words.length) && y_pos < h + this.getAscent() )
			{
				float indent = headline ? format.indent : 0;
				String line = "";
				Rect bounds = new Rect(0, 0, 0, 0);
				// Measures the line plus the next word. A line always takes at least one word,
				// even one wider than w.
				while ((currentWord < words.length) && (bounds.right - bounds.left + indent < w))
				{
					line += words[currentWord++];
					if (currentWord < words.length)
					{
						line += " ";
						String lineNext = line + words[currentWord] + " ";
						paint.getTextBounds(lineNext.toCharArray(), 0, lineNext.length(), bounds);
					}
				}  
				
				headline = false;
				lines.add(line);
				y_pos += this.getAscent() + this.getDescent();
			}
		
			
			
			y_pos = 0;
			headline = true;
			
			// Set font color
			int a = (int)(format.a * 255.0);
			int r = (int)(format.r * 255.0);
			int g = (int)(format.g * 255.0);
			int b = (int)(format.b * 255.0);
			// Blue and red are passed in each other's slots.
			paint.setARGB(a, b, g, r);
			Rect bounds = new Rect();
			for(String line : lines)
			{
				// Draw the text
				paint.getTextBounds(line.toCharArray(), 0, line.length(), bounds);
				y_pos += this.getAscent();
		
				// The first line with a nonzero indent starts at indent. Otherwise x is align
				// times the free width, e.g. w 200, bounds 2..82 and align 0.5 give 58.
				float f = (headline && format.indent != 0.0f) ? format.indent : format.align * (w - bounds.right - bounds.left);
				canvas.drawText(line, f, y_pos, paint);
				// The next baseline is one descent below this line's, plus the next line's ascent.
				y_pos += this.getDescent();
				headline = false;

			}
		
			return bitmap;
		}
	};
};
