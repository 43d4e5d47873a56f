/*
 * Checks FileUtils' plain UTF-8 writing and its Keynote writing from an outline of [level, text]
 * pairs. Keynote tests write into a temporary folder and read back presentation.apxl, either
 * comparing it with the theme template or reducing it with slides() to a string of slides and
 * bullet levels. FileUtils keeps the theme path, theme and slide level in static fields, which
 * some tests change, so they are reset before each test.
 */
package net.sylatra.keynoteconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.cocoa.foundation.NSArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileUtilsTest {
	static final String THEME = "06_Parchment_8x6.kth";
	static final File TEMPLATE = new File("stubs/Themes/" + THEME, "presentation.apxl");
	static final NSArray OUTLINE = new NSArray(new Object[] {
		new NSArray(new Object[] {0, "Title"}),
		new NSArray(new Object[] {1, "Part1"}),
		new NSArray(new Object[] {2, "Detail"}),
		new NSArray(new Object[] {1, "Part2"}),
		new NSArray(new Object[] {0, "終わり"})});

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void resetSettings() {
		FileUtils.keynoteThemePath = new File("stubs/Themes").getAbsolutePath() + "/";
		FileUtils.setTheme(THEME);
		FileUtils.setChangeSlideLevel(1);
	}

	@Test
	public void writeToWritesUtf8OrReturnsMinusOne() throws Exception {
		File file = new File(temp.getRoot(), "out.txt");
		assertEquals(0, FileUtils.writeTo(file.getPath(), "スライド ü"));
		assertArrayEquals("スライド ü".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
		// The folder "none" does not exist, so the write fails and must report -1 rather than
		// throw.
		assertEquals(-1, FileUtils.writeTo(new File(temp.getRoot(), "none/out.txt").getPath(), "x"));
	}

	@Test
	public void slidesAtDefaultLevelListChildrenOfTopItems() throws Exception {
		File doc = new File(temp.getRoot(), "doc.key");
		assertEquals(0, FileUtils.writeToAsKeynote(doc.getPath(), FileUtils.theme, OUTLINE));

		String template = new String(Files.readAllBytes(TEMPLATE.toPath()), StandardCharsets.UTF_8);
		int tag = template.indexOf("<slide-list/>");
		assertTrue(tag > 0);
		String written = new String(Files.readAllBytes(new File(doc, "presentation.apxl").toPath()), StandardCharsets.UTF_8);
		// The written file must be the template with its empty <slide-list/> replaced by a filled
		// <slide-list>…</slide-list>, with everything before and after it kept as is.
		assertTrue(written.startsWith(template.substring(0, tag) + "<slide-list>"));
		assertTrue(written.endsWith("</slide-list>" + template.substring(tag + "<slide-list/>".length())));
		// At level 1 the Title slide lists Title and its level-1 children Part1 and Part2, each
		// child gets its own slide holding its deeper items (Detail at 2), and 終わり gets a slide.
		assertEquals("[0:Title 1:Part1 1:Part2][0:Part1 2:Detail][0:Part2][0:終わり]", slides(doc));
	}

	@Test
	public void slideLevelZeroMakesDeeperItemsBullets() throws Exception {
		FileUtils.setChangeSlideLevel(0);
		File doc = new File(temp.getRoot(), "doc.key");
		assertEquals(0, FileUtils.writeToAsKeynote(doc.getPath(), FileUtils.theme, OUTLINE));
		// At level 0 only top items start slides, and deeper items become bullets with their level
		// raised by one, 1 to 2 and 2 to 3.
		assertEquals("[0:Title 2:Part1 3:Detail 2:Part2][0:終わり]", slides(doc));
	}

	@Test
	public void bareFileNameIsWrittenInWorkingDirectory() throws Exception {
		// A name without a directory part must land in the working directory; the document is a
		// folder, hence the recursive removal.
		File doc = new File("FileUtilsTest-bare.key");
		try {
			assertEquals(0, FileUtils.writeToAsKeynote(doc.getPath(), FileUtils.theme, OUTLINE));
			assertEquals("[0:Title 1:Part1 1:Part2][0:Part1 2:Detail][0:Part2][0:終わり]", slides(doc));
		} finally {
			new CommandExecuter(new String[] {"/bin/rm", "-Rf", doc.getAbsolutePath()}).doCommand();
		}
	}

	@Test
	public void errorCodes() throws Exception {
		File taken = temp.newFolder("taken");
		new File(taken, THEME).mkdir();
		// An entry named like the theme already in the target's parent makes the write fail with
		// -10.
		assertEquals(-10, FileUtils.writeToAsKeynote(new File(taken, "doc.key").getPath(), FileUtils.theme, OUTLINE));

		File doc = new File(temp.getRoot(), "doc.key");
		assertEquals(0, FileUtils.writeToAsKeynote(doc.getPath(), FileUtils.theme, OUTLINE));
		byte[] first = Files.readAllBytes(new File(doc, "presentation.apxl").toPath());
		// Writing onto an existing document gives -11, leaves its presentation.apxl untouched and
		// no theme-named entry behind, and a later write still succeeds.
		assertEquals(-11, FileUtils.writeToAsKeynote(doc.getPath(), FileUtils.theme, OUTLINE));
		assertArrayEquals(first, Files.readAllBytes(new File(doc, "presentation.apxl").toPath()));
		assertFalse(new File(temp.getRoot(), THEME).exists());
		assertEquals(0, FileUtils.writeToAsKeynote(new File(temp.getRoot(), "next.key").getPath(), FileUtils.theme, OUTLINE));

		FileUtils.setTheme("missing.kth");
		assertEquals(-11, FileUtils.writeToAsKeynote(new File(temp.getRoot(), "missing.key").getPath(), FileUtils.theme, OUTLINE));

		File bare = temp.newFolder("themes", "bare.kth");
		Files.write(new File(bare, "presentation.apxl").toPath(), "<presentation/>".getBytes(StandardCharsets.UTF_8));
		FileUtils.keynoteThemePath = bare.getParent() + "/";
		// A template with no <slide-list/> gives -12; the theme name is passed directly instead of
		// through setTheme.
		assertEquals(-12, FileUtils.writeToAsKeynote(new File(temp.getRoot(), "bare.key").getPath(), "bare.kth", OUTLINE));
	}

	/** Each slide of the written document as [level:text ...] of its bullets; parsing it also checks that it is well formed. */
	static String slides(File doc) throws Exception {
		NodeList slides = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(doc, "presentation.apxl")).getElementsByTagName("slide");
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < slides.getLength(); i++) {
			NodeList bullets = ((Element) slides.item(i)).getElementsByTagName("bullet");
			out.append('[');
			for (int j = 0; j < bullets.getLength(); j++) {
				Element bullet = (Element) bullets.item(j);
				// Bullets come in document order; trim drops whitespace around the text, and the
				// level is the attribute as written.
				out.append(j == 0 ? "" : " ").append(bullet.getAttribute("level")).append(':').append(bullet.getTextContent().trim());
			}
			out.append(']');
		}
		return out.toString();
	}
}
