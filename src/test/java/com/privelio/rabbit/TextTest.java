/*
 * Renders text through InfcLib.draw_text into int pixel grids and checks the result by measuring
 * ink: how many rows hold any set pixel, how many separate runs of such rows there are, and the
 * leftmost inked column. A grid is read as rows of width pixels, where any nonzero value counts as
 * ink. Each test sets up the MarvelAvengers activity before it draws anything.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privelio.marvelavengers.MarvelAvengers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Robolectric paints text only in its native graphics mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest
{
	/**
	 * Builds an opaque format with the given face and size; the tests pass either an unknown face
	 * name or an empty one.
	 */
	private static RabbitDynamicText.TextFormat format(String face, float size)
	{
		RabbitDynamicText.TextFormat f = new RabbitDynamicText.TextFormat();
		f.a = 1;
		f.r = 1; // red is handed over in blue's place
		f.face = face;
		f.size = size;
		return f;
	}

	/** The rows of the grid where some pixel is set. */
	private static int inkedRows(int[] grid, int width)
	{
		int rows = 0;
		// The row count is grid.length / width. A row counts when leftmost returns less than
		// width, which means it found a nonzero pixel.
		for (int y = 0; y < grid.length / width; y++)
			if (leftmost(grid, width, y, y + 1) < width)
				rows++;
		return rows;
	}

	/** The runs of inked rows, one for each line that clears the next. */
	private static int lines(int[] grid, int width)
	{
		int runs = 0;
		boolean last = false;
		for (int y = 0; y < grid.length / width; y++)
		{
			boolean inked = leftmost(grid, width, y, y + 1) < width;
			// A run starts where an inked row follows a blank row or the top edge, so two lines
			// whose ink touches count as one.
			if (inked && !last)
				runs++;
			last = inked;
		}
		return runs;
	}

	/** The leftmost inked column in rows from..to-1. */
	private static int leftmost(int[] grid, int width, int from, int to)
	{
		// Width stands for no ink. Each hit lowers the bound, so later rows scan only the columns
		// left of the best so far. Example: ink at x=5 in row 0 and at x=3 in row 1 gives 3.
		int left = width;
		for (int y = from; y < to; y++)
			for (int x = 0; x < left; x++)
				if (grid[y * width + x] != 0)
					left = x;
		return left;
	}

	@Test
	public void wordsWrapIntoTheGridInTheEnginesColourOrder()
	{
		Robolectric.setupActivity(MarvelAvengers.class);
		int[] oneLine = new int[256 * 128];
		// An unknown face must still draw, so draw_text returns true.
		assertTrue(InfcLib.draw_text("Avengers", format("NoSuchFace", 20), 1, 1, 256, 128, oneLine));
		int[] wrapped = new int[64 * 128];
		assertTrue(InfcLib.draw_text("Avengers assemble now", format("", 20), 1, 1, 64, 128, wrapped));
		// Wrapped into 64 columns, the three words must ink more than twice the rows of the single
		// word drawn 256 wide.
		assertTrue(inkedRows(wrapped, 64) > 2 * inkedRows(oneLine, 256));
		int[] doubled = new int[256 * 128];
		// Only the fourth argument changes, from 1 to 2, and the inked height must then grow by
		// more than 1.5 times.
		assertTrue(InfcLib.draw_text("Avengers", format("NoSuchFace", 20), 1, 2, 256, 128, doubled));
		assertTrue(inkedRows(doubled, 256) > 1.5 * inkedRows(oneLine, 256));

		boolean blue = false;
		for (int p : oneLine)
			blue |= p == 0xff0000ff;
		assertTrue(blue);

		// Sizes 2 and 400 in a 64 by 64 grid must both make draw_text report false.
		assertFalse(InfcLib.draw_text("tiny", format("", 2), 1, 1, 64, 64, new int[64 * 64]));
		assertFalse(InfcLib.draw_text("huge", format("", 400), 1, 1, 64, 64, new int[64 * 64]));
	}

	@Test
	public void wrappedLinesClearEachOtherAndOnlyTheFirstIsIndented()
	{
		Robolectric.setupActivity(MarvelAvengers.class);
		int[] descenders = new int[40 * 100];
		assertTrue(InfcLib.draw_text("Ag Ag", format("", 20), 1, 1, 40, 100, descenders));
		// "Ag Ag" in 40 columns must leave two separate runs. If the g's descender touched the
		// next line, the runs would merge into one.
		assertEquals(2, lines(descenders, 40));

		RabbitDynamicText.TextFormat indented = format("", 20);
		indented.indent = 16;
		int[] grid = new int[64 * 128];
		assertTrue(InfcLib.draw_text("Avengers assemble now", indented, 1, 1, 64, 128, grid));
		// Rows 0 to 19 hold the first line, which must start at column 16 or later. Rows 30 onward
		// must have ink left of column 16.
		assertTrue(leftmost(grid, 64, 0, 20) >= 16);
		assertTrue(leftmost(grid, 64, 30, 128) < 16);
	}
}
