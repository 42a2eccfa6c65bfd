/*
 * Carries a text style's name, family, variant, size and display extras. It delegates creation,
 * measurement and drawing to one static FontMetrics that every instance shares. Widths of strings
 * and char arrays are sums of per-character widths.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TextItem
{
  public String name;
  public String family;
  public String variant;
  public int width = 12;
  public int height = 12;
  public int style = STYLE_NONE;
  public static FontMetrics metrics = new FontMetrics();
  
  public static int STYLE_NONE = 0;
  public static int STYLE_BOLD = 1;
  public static int STYLE_ITALIC = 2;
  
  public int index = -1;
  
  public byte kind;
  
  public Image icon = null;
  
  public int offsetX = 0;
  public int offsetY = 0;
  
  
  public int[] glyphWidths = null;
  public Image background = null;
  public static String SMALL_KEY = "FS";
  public static String FONT_KEY = "FC";
  
  public boolean selected = false;
  
  public TextItem(String theName, 
		   		   String theFamily, 
		   		   String theVariant, 		
		   		   int theWidth)
  {
    super();
    name = theName;
    family = theFamily;
    variant = theVariant;
    width = theWidth;
  }
  
  /**
   * The shared metrics builds the item from name, family and variant alone.
   */
  public static TextItem create(String name, String family, String variant, int width)
  {
    return metrics.createItem(name,family,variant);
  }
  
public final int charWidth(char ch)
{
	return metrics.widthOf(this, ch);
}
public final void draw(Object g, int theX, int theY, String text, int theWidth, int theJustify)
{
	metrics.drawText(this, g, theX, theY, text, theWidth, theJustify);
}

/**
 * Example: "ab" gives charWidth('a') + charWidth('b'); an empty string gives 0.
 */
public final int stringWidth(String text)
{
  int result = 0;
  for(int i = 0; i < text.length(); ++i)
  {
    result += charWidth(text.charAt(i));
  }
  return result;
}

/**
 * Sums only the first length chars, so length must not exceed buf.length; a length of 0 gives 0.
 */
public final int charsWidth(
  	final char[] buf, final int length)
{
	int result = 0;
	for(int i = 0; i < length; ++i)
	{
		result += charWidth(buf[i]);
	}
	return result;
}
}
