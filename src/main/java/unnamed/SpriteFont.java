/*
 * Draws characters from a sprite sheet and keeps a width table, both parsed once from data that
 * UiHelper.mainScreen serializes. drawChar picks a frame from the character's index in
 * TextPainter.charSet and from the angle, rotating the sprite outside the first quadrant.
 * charWidth answers from the width table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont extends TextPainter {
    private Hashtable widths = new Hashtable();
    private Sprite glyphs;

    public SpriteFont(int width, int height) {
        super(width, height, TextPainter.kind);

        // Any failure, including absent data, is swallowed and leaves glyphs null; drawChar's
        // catch then draws nothing. The stream holds a UTF tag checked by prefix, frame width,
        // frame height, an ignored byte, a count, pairs of character and width bytes, and then the
        // image.
        try {
            byte[] data = null;
            if (UiHelper.mainScreen != null) {
                data = UiHelper.mainScreen.serialize(new Integer(11));
            }

            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(input);
            String version = in.readUTF();
            if (!version.startsWith("ACMEGEO")) {
                throw new Exception("wrong font version");
            }

            byte frameWidth = in.readByte();
            byte frameHeight = in.readByte();
            in.readByte();
            // Read as a signed byte, so at most 127 entries are taken.
            byte count = in.readByte();

            for (int i = 0; i < count; i++) {
                char ch = (char) in.readByte();
                byte width2 = in.readByte();
                this.widths.put(new Character(ch), new Byte(width2));
            }

            Image image = Image.createImage(in);
            this.glyphs = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception ex) {
        }
    }

    public final void drawChar(char ch, int angle, int x, int y, Graphics graphics) {
        try {
            if (x > super.posX || y > super.posY) {
                return;
            }

            int index = TextPainter.charSet.indexOf(ch);
            // Adding 16 rounds to a 30-degree step. Example: angle 100 gives 116 / 30 = 3, bank 0,
            // and transform 5, which is Sprite.TRANS_ROT90. The bank selects a block 39 frames
            // further along.
            int step = ((angle + 16) % 360) / 30;
            int bank = step % 3;
            if (index == -1) {
                return;
            }

            int frameIndex = index + 39 * bank;
            // A frame index past the end of the sheet falls back to frame 0.
            if (frameIndex < this.glyphs.getFrameSequenceLength()) {
                this.glyphs.setFrame(frameIndex);
            } else {
                this.glyphs.setFrame(0);
            }

            this.glyphs.defineReferencePixel(6, 6);
            this.glyphs.setRefPixelPosition(x, y);
            // the first quadrant is drawn untransformed; the others are rotated copies
            if (step < 0 || step >= 3) {
                if (step >= 3 && step < 6) {
                    this.glyphs.setTransform(5);
                } else if (step >= 6 && step < 9) {
                    this.glyphs.setTransform(3);
                } else if (step >= 9 && step < 12) {
                    this.glyphs.setTransform(6);
                }
            }

            this.glyphs.paint(graphics);
            this.glyphs.setTransform(0);
        } catch (Throwable ex) {
        }
    }

    /**
     * An unknown character takes the width of a space, or 0 if that is also missing.
     */
    public final int charWidth(char ch) {
        if (this.widths == null) {
            return 0;
        }

        Byte value = (Byte) this.widths.get(new Character(ch));
        if (value == null) {
            value = (Byte) this.widths.get(new Character(' '));
        }

        if (value == null) {
            return 0;
        }

        return value.byteValue();
    }
}
