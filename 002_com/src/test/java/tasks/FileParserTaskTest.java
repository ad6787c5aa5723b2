package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;

public class FileParserTaskTest {
	@TempDir
	Path dir;

	@BeforeEach
	void licensed() {
		Common.System2.put("enterprise_level", "1");
	}

	@AfterEach
	void unlicensed() {
		Common.System2.remove("enterprise_level");
	}

	String file(String name, String text) throws Exception {
		File f = new File(dir.toFile(), name);
		Files.writeString(f.toPath(), text);
		return "file://" + f.getCanonicalPath();
	}

	static String memory(String path, String text) throws Exception {
		GenericClient c = Common.getClient("memory:///", "test", null);
		c.makedirs(Common.all_but_last(path));
		OutputStream out = c.upload(path, 0, true, true);
		out.write(text.getBytes("UTF8"));
		out.close();
		return "memory://" + path;
	}

	static FileParserTask run(String url, String... prefs) {
		Properties p = new Properties();
		p.put("sourceFilter", "*");
		for (int x = 0; x < prefs.length; x += 2)
			p.put(prefs[x], prefs[x + 1]);
		Properties item = new Properties();
		item.put("url", url);
		Vector items = new Vector();
		items.addElement(item);
		FileParserTask t = new FileParserTask(p, items, new Properties(), new Vector());
		t.run();
		return t;
	}

	static Properties row(FileParserTask t, int x) {
		return (Properties) t.newItems.elementAt(x);
	}

	@Test
	void csvWithHeaderAndQuotes() throws Exception {
		FileParserTask t = run(file("a.csv", "id,url,city\n1,\"a,b\",Oslo\n2,x,Bergen\n3,Ann,\"Bodo, N\"\n"), "column_headers", "true", "delimiter", "comma", "column_override", "3:town");
		assertNull(t.error);
		// the input item, then one item per data row
		assertEquals(4, t.newItems.size());
		assertEquals("4", row(t, 0).getProperty("result_count"));
		assertEquals("1", row(t, 1).getProperty("id"));
		assertEquals("a,b", row(t, 1).getProperty("column_url"), "a header named url is kept under column_");
		assertEquals("Oslo", row(t, 1).getProperty("town"), "the column after a quoted one");
		assertEquals("Bodo, N", row(t, 3).getProperty("town"), "a quoted last column");
		assertEquals("1", row(t, 1).getProperty("row"));
		assertEquals("Bergen", row(t, 2).getProperty("town"));
		assertTrue(row(t, 2).getProperty("url").startsWith("text://2/"));
	}

	@Test
	void tabFixedAndCustomFromMemory() throws Exception {
		String tab = memory("/fpt/t.txt", "a\tb\nc\td\ne\tf\n");
		FileParserTask t = run(tab, "delimiter", "tab", "max_count", "2");
		assertEquals(3, t.newItems.size());
		assertEquals("a", row(t, 1).getProperty("0"));
		assertEquals("d", row(t, 2).getProperty("1"));
		// negative: the last lines, newest first
		t = run(tab, "delimiter", "tab", "max_count", "-2");
		assertEquals(3, t.newItems.size());
		assertEquals("e", row(t, 1).getProperty("0"));
		assertEquals("c", row(t, 2).getProperty("0"));

		t = run(memory("/fpt/f.txt", "ABCDE\nXYZ\nQ\n"), "delimiter", "fixed", "column_override", "1:code:2,2:rest:3");
		assertNull(t.error);
		assertEquals("AB", row(t, 1).getProperty("code"));
		assertEquals("CDE", row(t, 1).getProperty("rest"));
		assertEquals("Z", row(t, 2).getProperty("rest"));
		assertEquals("Q", row(t, 3).getProperty("code"));
		assertEquals("", row(t, 3).getProperty("rest"), "a column past the line's end is empty");

		t = run(memory("/fpt/c.txt", "x|y\n\"p|q\"|r\nu|\"v\ns| \"t|u\"|w\n"), "delimiter", "|", "column_override", "2:second");
		assertNull(t.error);
		assertEquals("\"v", row(t, 3).getProperty("second"), "a quote never closed");
		assertEquals("t|u", row(t, 4).getProperty("second"), "a quoted value after a space");
		assertEquals("w", row(t, 4).getProperty("2"));
		assertEquals("x", row(t, 1).getProperty("0"));
		assertEquals("y", row(t, 1).getProperty("second"));
		assertEquals("p|q", row(t, 2).getProperty("0"));
		assertEquals("r", row(t, 2).getProperty("second"));
	}

	@Test
	void blobAndProperties() throws Exception {
		String url = file("p.properties", "k=v\nurl=elsewhere\n");
		FileParserTask t = run(url, "read_as_text_blob", "true");
		assertEquals("k=v\nurl=elsewhere\n", row(t, 0).get("file_contents"));
		t = run(url, "read_as_text_blob", "true", "text_encoding", "RAW");
		assertArrayEquals("k=v\nurl=elsewhere\n".getBytes(), (byte[]) row(t, 0).get("file_contents"));
		t = run(url, "read_as_properties", "true");
		assertEquals(1, t.newItems.size());
		assertEquals("v", row(t, 0).getProperty("k"));
		assertEquals(url, row(t, 0).getProperty("url"), "the item's own keys win");
	}

	@Test
	void refusals() throws Exception {
		file("in.csv", "1,2\n");
		new File(dir.toFile(), "sub").mkdir();
		// a url that leaves its folder is not read
		FileParserTask t = run("file://" + dir.toFile().getCanonicalPath() + "/sub/../in.csv");
		assertNull(t.error);
		assertEquals(1, t.newItems.size());
		assertNull(row(t, 0).getProperty("result_count"));
		assertEquals("1", t.tracker.getProperty("failure_count"));
		// a source the filter does not take is passed on unread
		t = run(file("in.txt", "1,2\n"), "sourceFilter", "*.csv");
		assertEquals(1, t.newItems.size());
		assertNull(row(t, 0).getProperty("result_count"));
		// a limited admin's run may not name a column after the item's own fields
		Properties p = new Properties();
		p.put("sourceFilter", "*");
		p.put("column_override", "1:url");
		Properties info = new Properties();
		info.put("limited_admin_group", "g");
		Vector items = new Vector();
		items.addElement(new Properties());
		((Properties) items.elementAt(0)).put("url", file("in.csv", "1,2\n"));
		t = new FileParserTask(p, items, info, new Vector());
		t.run();
		assertInstanceOf(SecurityException.class, t.error);
		assertEquals(1, t.newItems.size());
		// without the licence level nothing is read
		Common.System2.remove("enterprise_level");
		t = run(file("in.csv", "1,2\n"));
		assertTrue(t.error.getMessage().contains("license"));
		assertEquals(1, t.newItems.size());
	}
}
