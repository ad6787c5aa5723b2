/*
 * Turns each matching input item's file into job items: the whole file as one field, a properties
 * file merged into the item, or one new item per line split into columns. run filters items by
 * sourceFilter and resolves the item's url. It refuses a file that resolves outside the item's
 * folder, logs a client in and reads the file. Rows reach newItems through add_line and parseLine.
 * Column names come from column_override entries of the form position:name:length or from a header
 * row. In a limited admin's run, names and fields that later tasks rely on are refused or dropped.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class FileParserTask extends Task
{
	public FileParserTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	public void run()
	{
		try
		{
			// A max_count of 0 becomes 1000000 lines. A negative value reads the last |max_count|
			// lines of the file, newest first.
			int max_count = Integer.parseInt(prefs.getProperty("max_count", "0"));
			if(max_count == 0)
				max_count = 1000000;
			// newItems starts as a copy of the input, so parsed rows follow the original items,
			// and the catch block below has a list to append to even when the license check
			// throws.
			newItems = (Vector)items.clone();
			if (Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0)
			{
				throw new Exception("This server's license does not include jobs. It is in Business.");
			}
			for(int x = 0; x < items.size(); x++)
			{
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				
				// Runs before any download, so a refused column name aborts the whole run through
				// the catch block below.
				checkLimitedColumns(prefs.getProperty("column_override", ""));
				
				String url = item.getProperty("url");
				// The filter has variables replaced per item; an item that doesn't match is
				// neither read nor counted but stays in newItems.
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0))
				{
					Start.checkStatus(tracker, this);
					// parse
					int count = 0;
					String rawUrl = item.getProperty("url");
					// The url has Common.dots applied and is then normalized, and the folder is
					// the raw url minus its last segment normalized the same way, so the prefix
					// test below compares like forms.
					String resolvedUrl = resolveUrl(rawUrl);
					String itemFolder = normalizeUrl(Common.all_but_last(rawUrl));

					if (resolvedUrl.startsWith(itemFolder))
					{
						VRL vrl = new VRL(resolvedUrl);
						GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "CrushTask7", clientLogIn);
						setClientConfig(prefs, c, vrl);
						// The item's own connection items configure the client, so each item can
						// carry its own credentials and settings.
						Properties connectionPrefs = GenericClient.copyConnectionItems(item);
						c.setupConfig(connectionPrefs, item);
						
						// An S3 client is logged in at the file's parent path; every other client
						// gets an empty path.
						if (c instanceof S3CrushClient)
						{
							c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
						}
						else
						{
							c.login(vrl.getUsername(), vrl.getPassword(), "");
						}
						if(prefs.getProperty("read_as_text_blob", "false").equals("true"))
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Common.streamCopier(null, null, c.download(vrl.getPath(), 0, -1, prefs.getProperty("ascii", "false").equals("false")), baos, false, true, true);
							// With text_encoding RAW the field holds a byte array rather than a
							// String.
							if(prefs.getProperty("text_encoding", "UTF8").equalsIgnoreCase("RAW"))
								item.put("file_contents", baos.toByteArray());
							else
								item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
						}
						else if(prefs.getProperty("read_as_properties", "false").equals("true"))
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Common.streamCopier(null, null, c.download(vrl.getPath(), 0, -1, prefs.getProperty("ascii", "false").equals("false")), baos, false, true, true);
							ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
							Properties fields = new Properties();
							fields.load(bais);
							bais.close();
							// Refused fields are dropped first, then fields.putAll(item) lets the
							// item's existing values win. For example, a file line name=x against
							// an item with name=y leaves name=y.
							dropLimitedFields(fields);
							fields.putAll(item);
							item.putAll(fields);
							item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
						}
						else
						{
							String[] column_override = prefs.getProperty("column_override","").split(",");
							Properties columns = new Properties();
							// position:name:length, position counted from 1
							for(int xx = 0; xx < column_override.length; xx++)
							{
								// The trailing ": " makes sure a third part exists. For example,
								// "3:city" splits to ["3","city"," "] and is stored as key "2"
								// with "city: ", while an empty entry splits to ["", " "] and is
								// skipped.
								String[] col_parts = (column_override[xx]+": ").split(":");
								if(!col_parts[0].equals(""))
									columns.put(""+(Integer.parseInt(col_parts[0])-1), col_parts[1]+":"+col_parts[2]);
							}
							
							long pos = 0;
							// Starts 64 KiB before the end when reading from the bottom, clamped
							// to 0 in the download call for short files, so the first line read
							// may be partial.
							if(max_count < 0)
								pos = c.getLength(vrl.getPath())-1024*64;
							BufferedReader br = null;
							try
							{
								br = new BufferedReader(new InputStreamReader(c.download(vrl.getPath(), pos<0?0:pos, -1, prefs.getProperty("ascii", "false").equals("false")), prefs.getProperty("text_encoding", "UTF8")));
								String line = "";
								if(max_count >= 0)
								{
									while((line = br.readLine()) != null && (max_count == 0 || count < max_count))
									{
										add_line(line, count, columns);
										count++;
									}
								}
								else if(max_count < 0)
								{
									// read some lines from the bottom of the file
									Vector lines = new Vector();
									while((line = br.readLine()) != null )
										lines.add(line);
									// Walks the collected lines backwards, so row 1 is the file's
									// last line.
									for(int xxx = lines.size() - 1; xxx >= 0 && count < Math.abs(max_count); xxx--, count++)
										add_line("" + lines.elementAt(xxx), count, columns);
								}
							}
							finally
							{
								if(br != null)
									br.close();
							}
						}
						c.logout();
						msg("Result count:" + count);
						// The count includes a header row, since every line passed to add_line is
						// counted.
						item.put("result_count", "" + count);
						log(true, "true", item);
						addStat(item, true);
						// process_first ends the whole run after the first parsed item, leaving
						// later items unread.
						if(prefs.getProperty("process_first", "false").equals("true"))
							return;
					}
					else
					{
						msg("File Parser: refusing to read " + new VRL(resolvedUrl).safe() + ", the item is in " + new VRL(itemFolder).safe());
						log(false, "parse_outside_item", item);
						addStat(item, false);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On any failure, the item being handled is appended to newItems unless already
			// present, so it still reaches later tasks.
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if (!inList(newItems, lastItem))
				newItems.addElement(lastItem);
		}
	}

	private String resolveUrl(String url)
	{
		return normalizeUrl(Common.dots(url));
	}

	private String normalizeUrl(String url)
	{
		if (url.indexOf(":////") < 0)
		{
			url = Common.replace_str(url, "\\", "/");
			url = Common.replace_str(url, "://", ":\\\\");
			url = Common.replace_str(url, "//", "/");
			url = Common.replace_str(url, ":\\\\", "://");
		}
		if (url.startsWith("/"))
		{
			url = "file:/" + url;
		}
		if (url.toLowerCase().startsWith("file:/") && !url.toLowerCase().startsWith("file://"))
			url = "file://" + url.substring("file:/".length());
		return url;
	}

	// names the item itself is keyed by
	static boolean reservedColumn(String col)
	{
		// Only the part before the first ':' counts, compared case-insensitively, so "URL:20" is
		// reserved.
		String n = (col == null ? "" : col).split(":")[0].trim().toLowerCase();
		return n.equals("url") || n.equals("path") || n.equals("name") || n.equals("type");
	}

	// a column is either just a name, or a name and a length
	static String columnName(String col)
	{
		String n = col == null ? "" : col;
		int c = n.indexOf(':');
		if (c >= 0)
			n = n.substring(0, c);
		return n.trim();
	}

	// Is a column name or a file field one that later tasks trust as the item's own or as its
	// connection, and so one a limited admin's run may not set?
	static boolean limitedFieldRefused(String key)
	{
		// A blank name is never refused.
		String n = key == null ? "" : key.trim();
		if (n.equals(""))
			return false;
		String lower = n.toLowerCase();
		return reservedColumn(n) ||
			UserVariableTask.isProtectedItemKey(n) ||
			UserVariableTask.isRunKey(n) ||
			limitedKeyFileSetting(n) ||
			GenericClient.isConnectionSetting(n) ||
			lower.startsWith("the_command") ||
			lower.equals("find_deleted");
	}
	
	static boolean limitedColumnRefused(String col)
	{
		return limitedFieldRefused(columnName(col));
	}

	// this run's administrator is a limited one
	boolean limitedRun()
	{
		return info != null && !info.getProperty("limited_admin_group", "").equals("");
	}
	
	// A limited admin's File Parser must not name a column after one of those fields.
	void checkLimitedColumns(String column_override)
	{
		if(!limitedRun())
			return;
		String[] cols = column_override.split(",");
		for(int x = 0; x < cols.length; x++)
		{
			// col_parts[1] is the name part; an entry with no name yields " ", which trims to
			// blank and is not refused.
			String[] col_parts = (cols[x]+": ").split(":");
			if(col_parts.length > 1 && limitedColumnRefused(col_parts[1]))
				throw new SecurityException("Access denied: a limited admin's File Parser may not name a column " + col_parts[1].trim() +
						", a field later tasks trust as the item's own or as its connection (group " + info.getProperty("limited_admin_group", "") + ").");
		}
	}
	
	// Fields read out of a properties file are dropped in a limited admin's run when they are ones
	// that run may not set.
	void dropLimitedFields(Properties fields)
	{
		if(!limitedRun())
			return;
		// Keys are copied to an array first so removing entries does not disturb the loop.
		Object[] keys = fields.keySet().toArray();
		for(int x = 0; x < keys.length; x++)
		{
			if(limitedFieldRefused(keys[x].toString()))
			{
				fields.remove(keys[x]);
				msg("File Parser: a limited admin's run does not take " + keys[x] + " from the file, a field later tasks trust as the item's own or as its connection.");
			}
		}
	}

	public void add_line(String line, int count, Properties columns)
	{
		Properties p = new Properties();
		// With a header row, the header is row 0 and data rows start at 1; without one, rows start
		// at 1.
		p.put("row", prefs.getProperty("column_headers", "false").equals("true") ? "" + count : "" + (count + 1));
		p.put("line", line.trim());

		// With a header row, the row holds the column names rather than data: read it into its own
		// column set so the names reach every row after it, without becoming a job row of their own.
		boolean readColumns = count == 0 && prefs.getProperty("column_headers", "false").equals("true") && !prefs.getProperty("delimiter", "").equals("fixed");
		parseLine(line, p, readColumns ? new Properties() : columns);

		if(readColumns)
		{
			// A name the job gave always wins; a header name that is reserved, or refused for a
			// limited admin, is kept as its own column under a "column_" prefix.
			Properties named_by_job = (Properties)columns.clone();
			// The header line was parsed with an empty column set, so p holds positions "0", "1"
			// and so on. Job-named positions then overwrite them; for example, header
			// "id,url,size" with override "3:sz" gives columns id, column_url and sz.
			p.putAll(columns); // position to the header's name
			// Stops at the first position with no value, or at 1000.
			for(int x = 0; x < 1000 && p.containsKey(""+x); x++)
			{
				String col = p.getProperty(""+x);
				if(!named_by_job.containsKey(""+x) && (reservedColumn(col) || (limitedRun() && limitedColumnRefused(col))))
					col = "column_" + col.trim();
				columns.put(""+x, col); // used by the rows after
			}
			columns.put("row", "0");
		}
		else
		{
			// Make sure the url key is valid. For text only.
			if(!p.containsKey("url"))
				p.put("url", "text://"+p.getProperty("row")+"/"+p);
			newItems.addElement(p);
		}
	}

	public void parseLine(String line, Properties p, Properties columns)
	{
		// parse
		String delim = ",";
		
		if(prefs.getProperty("delimiter", "").equals("tab"))
			delim = "\t";
		else if(prefs.getProperty("delimiter", "").equals("semicolon"))
			delim = ";";
		else if(prefs.getProperty("delimiter", "").equals("comma"))
			delim = ",";
		else if(prefs.getProperty("delimiter", "").equals("fixed"))
			delim = "fixed";
		else if(prefs.getProperty("delimiter", "").equals("colon"))
			delim = ":";
		else
			delim = prefs.getProperty("delimiter", ",");

		if(delim.equals("fixed"))
		{
			int pos = 0;
			// Columns are taken from position 0 up to the first gap, each needing a length. For
			// example, "ABCDE" with 0=a:2 and 1=b:3 gives a=AB and b=CDE, and a shorter line gives
			// its remainder to the column that runs past the end and empty values to those after.
			for(int col = 0; columns.containsKey(""+col); col++)
			{
				String[] col_info = columns.getProperty(""+col).split(":");
				int len = Integer.parseInt(col_info[1]);
				String val = "";
				if((pos + len) > line.length())
					val = line.substring(Math.min(pos, line.length()));
				else
					val = line.substring(pos, pos + len);
				p.put(col_info[0], val);
				pos += len;
			}
		}
		else
		{
			if(line.indexOf("\"") >= 0)
			{
				int loc = 0;
				int x = 0;
				while(loc <= line.length())
				{
					String part = "";
					int end = line.indexOf(delim, loc);
					if(end < 0)
						end = line.length();
					// When the next quote comes before the next delimiter, the value runs to the
					// first delimiter after the closing quote, so `"a,b",c` yields a,b for the
					// first column.
					if(end >= line.indexOf("\"", loc) && line.indexOf("\"", loc)>=0)
					{
						// quoted value
						int start_loc = loc;
						// The closing quote is looked for after the opening one, which may follow
						// spaces, as in `1, "a,b",c`.
						loc = line.indexOf("\"", line.substring(loc, end).trim().startsWith("\"") ? line.indexOf("\"", loc)+1 : loc+1);
						// A quote never closed leaves the value running to the next delimiter.
						loc = line.indexOf(delim, loc < 0 ? start_loc : loc);
						if(loc < 0)
							loc = line.length();
						part = line.substring(start_loc, loc).trim();
						if(part.startsWith("\"") && part.endsWith("\""))
							part = part.substring(1, part.length() - 1);
						loc += delim.length();
					}
					else
					{
						part = line.substring(loc, end).trim();
						loc = end + delim.length();
					}
					// A position with no name is stored under its own number, and any ":length"
					// suffix is cut off.
					p.put(columns.getProperty(""+x, ""+x).split(":")[0], part);
					x++;
				}
			}
			else
			{
				String[] parts = line.split(Pattern.quote(delim));
				for(int x = 0; x < 1000; x++)
				{
					if(x < parts.length)
					{
						String part = parts[x].trim();
						if(part.startsWith("\"") && part.endsWith("\""))
							part = part.substring(1, part.length() - 1);
						p.put(columns.getProperty(""+x, ""+x).split(":")[0], part);
					}
					else
					{
						// Once the line's parts run out, named columns still get empty values
						// until the first unnamed position.
						if(!columns.containsKey(""+x))
							return;
						String column_name = columns.getProperty(""+x, ""+x).trim();
						// Names from column_override carry ":length", or a trailing ": " when no
						// length was given; either is cut off, as full rows do.
						if(column_name.indexOf(":") >= 0)
							column_name = column_name.substring(0, column_name.indexOf(":"));
						p.put(column_name, "");
					}
				}
			}
		}
	}
}
