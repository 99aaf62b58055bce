/*
 * Stand-in for the books the content server sells: makes one book of the catalogue in the app's
 * content format, as a zip under one top folder named by its content key. Page images are PNGs
 * drawn here with their first 96 bytes DES-encrypted, sounds are short WAV tones encrypted whole
 * (both with the app's own YubiEncDec), and database/<key>.db is a plain SQLite DB with the page,
 * edge, link, catalog, japanese and word tables the reader queries.
 */
package standin;

import com.syrefen.a001.YubiEncDec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;
import javax.imageio.ImageIO;

public class SampleBook {

	/** Page size in pixels. A fine paper grain keeps the page PNGs at a real book's size. */
	static final int W = 800, H = 1120;
	/** Phrase boxes and link boxes, in pixels of the page. */
	static final int BOX_X = 60, BOX_W = 680, BOX_H = 300, LINK_Y = 960, LINK_H = 100;
	/** Gojuon lines of the kana index; idx n (from 1) lists the words of line n-1. */
	static final String[] KANA_LINES = { "あいうえお", "かきくけこ", "さしすせそ", "たちつてと", "なにぬねの", "はひふへほ",
			"まみむめも", "やゆよ", "らりるれろ", "わをん" };

	public final String key, titleJa, titleEn, version;
	public final int maxGrade;
	final Color colour;
	/** Each phrase: japanese, kana, ruby, alien. Two a page, from page 1. */
	final String[][] phrases;

	SampleBook(String key, int maxGrade, String version, String titleJa, String titleEn, Color colour, String[][] phrases) {
		this.key = key;
		this.maxGrade = maxGrade;
		this.version = version;
		this.titleJa = titleJa;
		this.titleEn = titleEn;
		this.colour = colour;
		this.phrases = phrases;
	}

	public String productId(int grade) {
		return "book." + key + ".grade" + grade;
	}

	/** Pages: 0 title and contents, then the phrase pages, then the back page. */
	int pageCount() {
		return (phrases.length + 1) / 2 + 2;
	}

	/** Target of the link box of a page: page numbers, the store's detail page, the browser. */
	String linkOf(int page) {
		if (page == 0) return "1";
		if (page == 1) return "http://www.phrasebook.example/";
		if (page == pageCount() - 1) return "0";
		if (page == 2) return "https://www.talkservice.example/ub/book/detail.html?content_key=" + key;
		return String.valueOf(page + 1);
	}

	/** The book as a zip: <key>/p<n>_large.dat, <key>/p<n>_small.dat, <key>/s<page>_<n>.dat, <key>/database/<key>.db */
	byte[] zip() throws Exception {
		SecretKey desKey = YubiEncDec.createSecretKey();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int page = 0; page < pageCount(); page++) {
				BufferedImage image = drawPage(page);
				put(zip, "p" + (page + 1) + "_large.dat", YubiEncDec.byteEncryption(desKey, png(image), false));
				BufferedImage small = new BufferedImage(W / 5, H / 5, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = small.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, W / 5, H / 5, null);
				g.dispose();
				put(zip, "p" + (page + 1) + "_small.dat", YubiEncDec.byteEncryption(desKey, png(small), false));
			}
			for (int i = 0; i < phrases.length; i++) {
				put(zip, sound(i) + ".dat", YubiEncDec.byteEncryption(desKey, wav(440 + 60 * i), true));
			}
			put(zip, "database/" + key + ".db", database());
		}
		return bytes.toByteArray();
	}

	byte[] cover() throws IOException {
		BufferedImage image = new BufferedImage(300, 420, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(image);
		g.setColor(colour);
		g.fillRect(0, 0, 300, 420);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		g.drawString(titleEn, 20, 200);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(key + "/" + name));
		zip.write(data);
		zip.closeEntry();
	}

	private String sound(int phrase) {
		return "s" + (phrase / 2 + 1) + "_" + (phrase % 2 + 1);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	private BufferedImage drawPage(int page) {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		int[] paper = new int[W * H];
		Random grain = new Random(page);
		for (int i = 0; i < paper.length; i++) {
			int v = grain.nextInt(17) - 8;
			paper[i] = ((250 + Math.min(v, 5)) << 16) | ((246 + v) << 8) | (238 + v);
		}
		image.setRGB(0, 0, W, H, paper, 0, W);
		Graphics2D g = graphics(image);
		g.setColor(colour);
		g.fillRect(0, 0, W, 120);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
		g.drawString(page == 0 ? titleEn : titleEn + "  " + page, BOX_X, 80);
		g.setStroke(new BasicStroke(4));
		for (int n = 0; n < 2; n++) {
			int phrase = (page - 1) * 2 + n;
			if (page == 0 || phrase >= phrases.length) break;
			int y = 200 + n * 380;
			g.setColor(Color.WHITE);
			g.fillRoundRect(BOX_X, y, BOX_W, BOX_H, 30, 30);
			g.setColor(colour);
			g.drawRoundRect(BOX_X, y, BOX_W, BOX_H, 30, 30);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
			g.drawString(phrases[phrase][3], BOX_X + 40, y + 130);
			g.setColor(Color.DARK_GRAY);
			g.setFont(new Font(Font.SERIF, Font.ITALIC, 36));
			g.drawString(phrases[phrase][2], BOX_X + 40, y + 220);
		}
		g.setColor(colour);
		g.fillRoundRect(BOX_X, LINK_Y, BOX_W, LINK_H, 30, 30);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
		String link = linkOf(page);
		g.drawString(link.contains("/book/") ? "See it in the store" : link.startsWith("http") ? "Open the web site"
				: "Go to page " + (Integer.parseInt(link) + 1), BOX_X + 40, LINK_Y + 62);
		g.dispose();
		return image;
	}

	/** A short 8 kHz 8-bit mono WAV tone. */
	private static byte[] wav(int hertz) {
		int rate = 8000, n = rate * 3 / 10;
		byte[] data = new byte[44 + n];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / rate)));
		}
		return data;
	}

	private byte[] database() throws Exception {
		File file = File.createTempFile("standin-" + key, ".db");
		try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
			try (Statement s = db.createStatement()) {
				s.execute("CREATE TABLE page ( page int not null, image varchar(255) not null, primary key ( page ) )");
				s.execute("CREATE TABLE edge ( page int, sound text, x real, y real, width real, height real )");
				s.execute("CREATE TABLE link ( page int, goto text, x real, y real, width real, height real )");
				s.execute("CREATE TABLE catalog ( section int, page int, caption text, image text )");
				s.execute("CREATE TABLE japanese ( idx int, kana text )");
				s.execute("CREATE TABLE word ( page int, sound text, japanese text, alien text, ruby text, kana text )");
			}
			int last = pageCount() - 1;
			insert(db, "insert into catalog values ( ?, ?, ?, ? )", 0, -1, "はじめに", "");
			insert(db, "insert into catalog values ( ?, ?, ?, ? )", 1, -1, "フレーズ", "");
			insert(db, "insert into catalog values ( ?, ?, ?, ? )", 2, -1, "おわりに", "");
			for (int page = 0; page <= last; page++) {
				insert(db, "insert into page values ( ?, ? )", page, "p" + (page + 1) + "_%@");
				insert(db, "insert into link values ( ?, ?, ?, ?, ?, ? )", page, linkOf(page),
						(float) BOX_X / W, (float) LINK_Y / H, (float) BOX_W / W, (float) LINK_H / H);
				int section = page == 0 ? 0 : page == last ? 2 : 1;
				String caption = page == 0 ? titleJa : page == last ? "さくいん" : phrases[(page - 1) * 2][0];
				insert(db, "insert into catalog values ( ?, ?, ?, ? )", section, page, caption, "p%d_small");
			}
			boolean[] lines = new boolean[KANA_LINES.length];
			for (int i = 0; i < phrases.length; i++) {
				int page = i / 2 + 1;
				insert(db, "insert into edge values ( ?, ?, ?, ?, ?, ? )", page, sound(i),
						(float) BOX_X / W, (float) (200 + i % 2 * 380) / H, (float) BOX_W / W, (float) BOX_H / H);
				insert(db, "insert into word values ( ?, ?, ?, ?, ?, ? )", page, sound(i), phrases[i][0], phrases[i][3], phrases[i][2], phrases[i][1]);
				for (int l = 0; l < KANA_LINES.length; l++) {
					lines[l] |= KANA_LINES[l].indexOf(phrases[i][1].charAt(0)) >= 0;
				}
			}
			for (int l = 0; l < KANA_LINES.length; l++) {
				if (!lines[l]) continue;
				insert(db, "insert into japanese values ( ?, ? )", l + 1, KANA_LINES[l].substring(0, 1));
				for (int k = 0; k < KANA_LINES[l].length(); k++) {
					insert(db, "insert into japanese values ( ?, ? )", (l + 1) * 1000 + k, KANA_LINES[l].substring(k, k + 1));
				}
			}
		}
		try {
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}

	private static void insert(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement s = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			s.execute();
		}
	}
}
