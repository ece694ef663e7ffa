package game.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's images and text data, and breaks texts into lines.
 */
public final class ImageUtil {
	private ImageUtil() {
	}

	/**
	 * A missing image is a fault of the build, so it stops the game here with its name.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	/**
	 * '|' breaks a line, and a line that would grow wider than width pixels breaks before the
	 * character that does not fit. The texts are Chinese, so any character may end a line.
	 */
	public static String[] wrapText(Font font, String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		for(int i = 0; i <= text.length(); ++i) {
			if (i == text.length() || text.charAt(i) == '|') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Reads a UTF-8 text resource as rows of words: one row a line, the words split at spaces.
	 * Blank lines and extra spaces are skipped.
	 */
	public static String[][] readTable(String path) {
		String text;
		try {
			InputStream in = ImageUtil.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while((b = in.read()) != -1) {
				out.write(b);
			}

			in.close();
			text = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(path);
		}

		String[] lines = split(text, '\n');
		String[][] rows = new String[lines.length][];
		for(int i = 0; i < lines.length; ++i) {
			rows[i] = split(lines[i], ' ');
		}

		return rows;
	}

	/**
	 * The parts between separators, without empty ones; a '\r' counts as blank.
	 */
	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for(int i = 0; i <= text.length(); ++i) {
			if (i == text.length() || text.charAt(i) == separator) {
				String part = text.substring(start, i).trim();
				if (part.length() > 0) {
					parts.addElement(part);
				}

				start = i + 1;
			}
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
