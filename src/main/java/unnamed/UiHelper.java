package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class UiHelper 
{
    public static boolean reversedSoftkeys = false;
	public static boolean debugMode = false;
	public static ObjectStore mainScreen;
    
    public static boolean smallScreen;
    public static char[] keyChars;
    public static Renderer renderer = new Renderer();
    public static boolean vibrateOn;
	public static boolean isPaused;
	public static boolean musicOn;
	public static boolean soundOn = true;
	public static ImageSet config = new ImageSet();
    
	static
	{
		vibrateOn = false;
		musicOn = false;
		isPaused = false;
	}

	public static Hashtable fontCache;
	 
	static 
	{
		fontCache = new Hashtable();
	}
	
	/**
	 *  Return a copy of the cached font for the id, or a new
	 *  font when none is cached.
	 */
	public static TextItem getCachedFont(int i)
	{
		TextItem srcFont;
		int fontId = i;
		String str = Integer.toString(fontId);
		srcFont = (TextItem)fontCache.get(str);
		if(srcFont != null) 
		{
			TextItem font = new TextItem(srcFont.name, srcFont.family, srcFont.variant, srcFont.width);
			font.selected = srcFont.selected;
			font.height = srcFont.height;
			return font;
		}
		else 
		{
			// On a cache miss the id string is passed to TextItem.create. Since a font is always
			// returned, the null check in wrapTextWithFont never triggers.
			return TextItem.create(TextItem.SMALL_KEY, null, str, 0);
		}
	}

	public static void putCachedFont(int i, TextItem font)
	{
        fontCache.put(Integer.toString(i), font);
        if (i >= 0 && i < renderer.fonts.length) {
            renderer.fonts[i] = font;
        }
	}

	/**
	 * Divide string string into substrings
	 * for multiline text.
	 *
	 * @param string 	Text to divide into string substrings
	 * @param fontId 	Font to use
	 * @param width 	Maximum full width
	 * 
	 * @return			Vector containing string substrings
	 */
	public static Vector wrapTextWithFont(String string, int fontId, int width) 
	{
		TextItem font = getCachedFont(fontId);

		if(font != null) {
			return splitLines(string, font, width);
		} else {
			return new Vector();
		}
	}

	public static Vector splitLines(String string,
                                TextItem font, int width) {

		Vector substrings = new Vector();

		if(string == null) {
			return substrings;
		}

		int index = 0;

		// Five units of the width are kept free as a margin. With width <= 5 every line is a
		// single character.
		int wrapWidth = width - 5;

		while(index < string.length()) {

			// Find how much should be in this substring.
			int length = 1;
			int rest = string.length() - index;

			// Characters are added until the line reaches the margin width or the text ends. A
			// line therefore has at least one character, which guarantees the outer loop moves
			// forward.
			while(length < rest &&
					font.stringWidth(string.substring(index,
								index + length)) < wrapWidth) {

				length++;
			}

			// If we did not use the whole string, try to find last space
			// so that any wrapped words are not divided.
			String substring = string.substring(index, index + length);

			// Lines are only moved back to a space when the cut falls inside a word. A space at
			// position 0 is not used, so a single long word is cut mid-word.
			if(substring.charAt(length - 1) != ' ' &&
					index + length != string.length() &&
					string.charAt(index + length) != ' ') {

				int lastSpace = substring.lastIndexOf(' ');

				if(lastSpace > 0) {
					length = lastSpace;
				}
			}

			// Keep this substring and trim spaces.
			substrings.addElement(string.substring(index, index + length).trim());

			// Track what we have dealt with already.
			index += length;
		}

        return substrings;
	}

	/**
	 * Draw rectangle using specified color
	 *
	 * @param g 	Graphics context to use
	 * @param color Color to draw rect with
	 * @param x 	Position X
	 * @param y 	Position Y
	 * @param w 	Rect width
	 * @param h 	Rect height
	 */
	public static void drawColoredRect(Graphics g,
                                        int color, int x, int y, int w, int h) {

		g.setColor(color);
		// One is subtracted from each side because drawRect covers w+1 by h+1 pixels.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Create command using string label.
	 *
	 * @param label		The command label
	 *
	 * @return			The created command
	 */
	public static Command createCommand(String label) {
		int priority = 0;

		// reversedSoftkeys swaps the priority values, and the device uses priority to pick which
		// soft key shows the command.
		if(reversedSoftkeys) {
			priority = 1;
		}

		return new Command(label, Command.OK, priority);
	}

	/**
	 * Create command using unique label id.
	 *
	 * Returns null when labelId is -1.
	 *
	 * @param labelId  Predefined label id
	 *
	 * @return			The created command
	 */
	public static Command createLeftCommand(int labelId) {
		int priority = 0;

		Command leftCommand = null;

		if(labelId != -1) {
			priority = 1;

			if(reversedSoftkeys) {
				priority = 0;
			}

			// labelId must be a valid index into UiStrings.labels. Only -1 is checked for.
			leftCommand = new Command(UiStrings.labels[labelId],
						Command.CANCEL, priority);
		}

		return leftCommand;
	}

	/**
	 * Create command using unique label id.
	 *
	 * Returns null when labelId is -1.
	 *
	 * @param labelId  Predefined label id
	 *
	 * @return			The created command
	 */
	public static Command createRightCommand(int labelId) {
		int priority = 0;

		Command rightCommand = null;

		if(labelId != -1) {
			priority = 0;

			if(reversedSoftkeys) {
				priority = 1;
			}

			// On small screens the right command is created as CANCEL, otherwise as OK.
			if(UiHelper.smallScreen) {
				rightCommand = new Command(UiStrings.labels[labelId],
						Command.CANCEL, priority);
			} else {
				rightCommand = new Command(UiStrings.labels[labelId],
						Command.OK, priority);
			}
		}

		return rightCommand;
	}
	
}
