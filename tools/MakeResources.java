/*
 * Builds resources.dat in memory with a DataOutputStream, one section after another in the order
 * the game's loaders read them: resource names, sprite frames and images, fonts, sounds, the
 * strings header, locales and the writable entries. Alongside it, writeImage draws and saves each
 * placeholder PNG, plus palette.bin once for the indexed player image; writeStrings turns
 * tools/strings.txt into one strings file per locale, and writeWav writes the silent clip. Every
 * file goes under OUT, a path relative to the working directory.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder data into src/main/resources: resources.dat, flat-colour PNGs, a
 * palette, the intro animation, a silent WAV and the three string files read from
 * tools/strings.txt. Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {

	static final File OUT = new File("src/main/resources");

	/** Placeholder images: name, width, height, colour, shape (0 box, 1 figure, 2 flame, 3 stairs). */
	static final Object[][] IMAGES = {
		{"backdrop", 320, 240, 0x20304a, 0}, {"logo", 200, 60, 0xc02010, 0}, {"border", 24, 24, 0x6a1010, 0},
		{"icon", 16, 16, 0x909090, 0}, {"award", 16, 16, 0xe0b020, 0}, {"wall", 32, 41, 0x8a4a2a, 0},
		{"room", 32, 41, 0xd8c8a0, 0}, {"stairsup", 32, 41, 0xb09060, 3}, {"stairsdown", 32, 41, 0x907040, 3},
		{"hole", 32, 6, 0x101010, 0}, {"debris", 24, 24, 0x6a5030, 0}, {"player", 24, 36, 0xd02020, 1},
		{"person", 20, 32, 0x3070d0, 1}, {"guard", 24, 36, 0x404040, 1}, {"fire", 24, 30, 0xff8010, 2},
		{"house", 32, 24, 0xa08070, 0}, {"street", 20, 10, 0x707070, 0}, {"truck", 64, 32, 0xd01010, 0},
		{"strip", 8, 8, 0xc0c0c0, 0}, {"panel", 40, 30, 0x6a1010, 0}, {"bubble", 100, 10, 0xffffff, 0},
		{"marker", 8, 8, 0xffe040, 0}, {"life", 12, 12, 0xff3030, 0}, {"water", 12, 12, 0x60c0ff, 0},
		{"flame", 16, 16, 0xff6000, 2},
	};

	/** Frame ranges (first, last, image index); frames not listed show the icon. */
	static final int[][] FRAMES = {
		{8, 11, 5}, {20, 27, 5}, {28, 28, 8}, {29, 29, 7}, {30, 31, 6}, {32, 32, 9}, {33, 33, 10},
		{47, 56, 15}, {57, 71, 16}, {72, 73, 15}, {75, 75, 22}, {76, 76, 0}, {77, 77, 1}, {78, 78, 2},
		{79, 79, 17}, {80, 80, 18}, {91, 93, 4}, {95, 97, 4}, {99, 101, 4}, {102, 102, 19},
		{114, 115, 21}, {139, 139, 11}, {158, 318, 11}, {319, 319, 20}, {320, 320, 21},
		{352, 416, 12}, {417, 421, 21}, {422, 446, 14}, {473, 480, 14}, {481, 486, 12},
		{488, 493, 23}, {508, 519, 12}, {520, 533, 24}, {550, 612, 13}, {613, 692, 12}, {693, 695, 17},
	};

	/**
	 * PLAYER is the player's row in IMAGES; PALETTE, INTRO and WAV are resource ids, so the names
	 * table needs WAV + 1 = 121 slots.
	 */
	static final int FRAME_COUNT = 696, PLAYER = 11, PALETTE = 50, INTRO = 93, WAV = 120;

	public static void main(String[] args) throws IOException {
		OUT.mkdirs();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// ResourceManager.load: three skipped bytes, then the resource names
		out.write(new byte[3]);
		// Ids without a file keep an empty name, written as a zero length byte; image i takes id 1
		// + i, so the player is id 12 and the last of the 25 images is id 25, below PALETTE.
		String[] names = new String[WAV + 1];
		java.util.Arrays.fill(names, "");
		names[0] = "/strings.dat";
		for (int i = 0; i < IMAGES.length; i++) {
			names[1 + i] = "/" + IMAGES[i][0] + ".png";
		}
		names[PALETTE] = "/palette.bin";
		names[INTRO] = "/intro.txt";
		names[105] = "/settings";
		names[106] = "/board";
		names[WAV] = "/silence.wav";
		out.writeShort(names.length);
		for (String name : names) {
			// Each name is written as a length byte and then the low byte of each char, so names
			// must be ASCII and shorter than 256 characters.
			out.writeByte(name.length());
			out.writeBytes(name);
		}
		// SpriteRenderer.load: cache size, frame -> sprite, images, no regions or composites, fonts
		out.writeInt(5242880);
		out.writeShort(FRAME_COUNT);
		// Each frame starts as image 3, the icon, and every range is checked with no early exit,
		// so a later matching range wins; frame 139 gets image 11, the player, while frame 500
		// matches nothing and keeps the icon.
		for (int frame = 0; frame < FRAME_COUNT; frame++) {
			int image = 3;
			for (int[] range : FRAMES) {
				if (frame >= range[0] && frame <= range[1]) {
					image = range[2];
				}
			}
			out.writeShort(image);
		}
		out.writeShort(IMAGES.length);
		// Each entry holds its resource id, whether it is the indexed player image, and its size;
		// the pixels go into the PNG that writeImage saves, not into this stream.
		for (int i = 0; i < IMAGES.length; i++) {
			out.writeShort(1 + i);
			out.writeBoolean(i == PLAYER);
			out.writeShort((Integer) IMAGES[i][1]);
			out.writeShort((Integer) IMAGES[i][2]);
			writeImage(i);
		}
		out.writeShort(0);
		out.writeShort(0);
		int[][] fonts = {{0, 0, 8}, {0, 0, 8}, {0, 1, 0}, {0, 0, 0}};
		out.writeShort(fonts.length);
		for (int[] font : fonts) {
			out.writeByte(font[0]);
			out.writeByte(font[1]);
			out.writeByte(font[2]);
			out.writeShort(0);
			out.writeShort(2);
		}
		out.writeShort(0);
		out.writeShort(0);
		// SoundManager.load: every sound id plays the one silent clip
		out.writeShort(132);
		for (int i = 0; i < 132; i++) {
			out.writeShort(0);
		}
		out.writeShort(1);
		out.writeShort(WAV);
		out.writeByte(0);
		// Strings.readHeader: the strings' resource id
		out.writeShort(0);
		// Locales: a skipped short, then suffix and name of each
		out.writeShort(0);
		// Suffixes go out as a length byte and raw bytes, but names through writeUTF because they
		// hold non-ASCII letters; the suffixes also name the strings_<suffix>.dat files.
		String[][] locales = {{"en", "English"}, {"es", "Espa\u00f1ol"}, {"ptbr", "Portugu\u00eas"}};
		out.writeByte(locales.length);
		for (String[] locale : locales) {
			out.writeByte(locale[0].length());
			out.writeBytes(locale[0]);
			out.writeUTF(locale[1]);
		}
		// The writable entries: the settings and the saved board live in record stores
		out.writeShort(2);
		out.writeShort(105);
		out.writeShort(1);
		out.writeShort(106);
		out.writeShort(1);
		Files.write(new File(OUT, "resources.dat").toPath(), bytes.toByteArray());

		writeStrings(locales);
		// The intro: three frames of the truck driving across, 500 ms each
		String intro = "aedit 2 2 0\n1\nintro 100 3\n5 1 0 -120 -16 0\n5 1 1 -32 -16 0\n5 1 2 56 -16 0\n";
		Files.write(new File(OUT, "intro.txt").toPath(), intro.getBytes(StandardCharsets.US_ASCII));
		writeWav();
	}

	static void writeImage(int i) throws IOException {
		int w = (Integer) IMAGES[i][1], h = (Integer) IMAGES[i][2], rgb = (Integer) IMAGES[i][3];
		int shape = (Integer) IMAGES[i][4];
		Color fill = new Color(rgb), edge = fill.darker();
		BufferedImage image;
		// Only the player is a four-colour indexed image, with index 0 transparent. palette.bin
		// gets the same four slots as RGB bytes, with 0x20a020 and 0x106010 in place of the fill
		// and edge; that green is what LevelTest expects where the player is drawn.
		if (i == PLAYER) {
			// Indexed, so that SpriteRenderer can swap in palette 50
			byte[][] p = palette(new int[] {0, rgb, edge.getRGB(), 0xffe0a0});
			image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 4, p[0], p[1], p[2], 0));
			byte[] swap = palette(new int[] {0, 0x20a020, 0x106010, 0xffe0a0})[3];
			Files.write(new File(OUT, "palette.bin").toPath(), swap);
		} else {
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		Graphics2D g = image.createGraphics();
		g.setColor(fill);
		// Figure: an oval head in the top third above a body filling the rest. Flame: a full-size
		// triangle with a yellow one in its lower half. Other shapes fill and outline the box, and
		// stairs add four steps, each w/4 wide; on a 32×41 tile they stand 8, 16, 24 and 32 pixels
		// high.
		if (shape == 1) {
			g.fillOval(w / 4, 0, w / 2, h / 3);
			g.fillRect(w / 6, h / 3, w * 2 / 3, h * 2 / 3);
			g.setColor(edge);
			g.drawRect(w / 6, h / 3, w * 2 / 3 - 1, h * 2 / 3 - 1);
		} else if (shape == 2) {
			g.fillPolygon(new int[] {0, w / 2, w}, new int[] {h, 0, h}, 3);
			g.setColor(Color.YELLOW);
			g.fillPolygon(new int[] {w / 4, w / 2, w * 3 / 4}, new int[] {h, h / 2, h}, 3);
		} else {
			g.fillRect(0, 0, w, h);
			g.setColor(edge);
			g.drawRect(0, 0, w - 1, h - 1);
			if (shape == 3) {
				for (int s = 0; s < 4; s++) {
					g.fillRect(s * w / 4, h - (s + 1) * h / 5, w / 4, (s + 1) * h / 5);
				}
			}
		}
		g.dispose();
		ImageIO.write(image, "png", new File(OUT, IMAGES[i][0] + ".png"));
	}

	/** Splits colours into red, green and blue arrays, and the PLTE bytes as the fourth. */
	static byte[][] palette(int[] colours) {
		// Shifting by 16, 8 and 0 picks red, green and blue, and the byte cast keeps the low 8
		// bits; 0x20a020 gives 0x20, 0xa0, 0x20, which are also written in that order into the
		// fourth array, three bytes per colour.
		byte[][] p = new byte[4][colours.length];
		p[3] = new byte[3 * colours.length];
		for (int c = 0; c < colours.length; c++) {
			for (int k = 0; k < 3; k++) {
				p[k][c] = (byte) (colours[c] >> (16 - 8 * k));
				p[3][3 * c + k] = p[k][c];
			}
		}
		return p;
	}

	/** tools/strings.txt: one line per id, "id|English|Spanish|Portuguese", \n for a line break. */
	static void writeStrings(String[][] locales) throws IOException {
		List<String> lines = Files.readAllLines(new File("tools/strings.txt").toPath(), StandardCharsets.UTF_8);
		// Each locale gets 229 slots, empty until a line sets them, so ids missing from the file
		// read as empty text.
		String[][] texts = new String[locales.length][229];
		for (String[] column : texts) {
			java.util.Arrays.fill(column, "");
		}
		for (String line : lines) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// The -1 limit keeps trailing empty cells, so an empty last translation still fills
			// its slot; a line with fewer than four cells, or an id that is not a number from 0 to
			// 228, throws and stops the run.
			String[] cells = line.split("\\|", -1);
			for (int l = 0; l < locales.length; l++) {
				texts[l][Integer.parseInt(cells[0])] = cells[1 + l].replace("\\n", "\n");
			}
		}
		for (int l = 0; l < locales.length; l++) {
			// Per locale, the texts are joined into one string and their lengths stored as one
			// char each, marking where each text ends in the joined string; writeUTF throws if
			// either string encodes to more than 65535 bytes.
			StringBuilder joined = new StringBuilder(), lengths = new StringBuilder();
			for (String text : texts[l]) {
				joined.append(text);
				lengths.append((char) text.length());
			}
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, "strings_" + locales[l][0] + ".dat")))) {
				out.writeUTF(joined.toString());
				out.writeUTF(lengths.toString());
			}
		}
	}

	/** A tenth of a second of silence: 8 kHz, 8-bit mono. */
	static void writeWav() throws IOException {
		int samples = 800;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// DataOutputStream writes big-endian, so each WAV number is byte-reversed into RIFF's
		// little-endian order; the size 36 + 800 counts everything after the size field, which is
		// the 44-byte header minus 8, plus the samples.
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		// The byte rate equals the sample rate, 8000, because one 8-bit mono sample takes one
		// byte; block align 1 and 8 bits per sample follow from the same layout.
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			// 8-bit PCM samples are unsigned, so 128 is the midpoint, which is silence.
			out.writeByte(128);
		}
		Files.write(new File(OUT, "silence.wav").toPath(), bytes.toByteArray());
	}
}
