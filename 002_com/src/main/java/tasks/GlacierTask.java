/*
 * Starts or checks a Glacier inventory retrieval job for the vault at the task's url. Once the job
 * has succeeded, it turns the inventory into folders and file records, adding each created file as
 * a new item. The job id is kept in the tracker and flushed to disk, so a later run checks the
 * same job instead of starting another. With wait_till_complete, a worker thread polls the status
 * while run waits on is_running; otherwise the status is checked once. With no input items, a
 * placeholder item supplies variables for the url and is removed from newItems at the end.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.GlacierClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class GlacierTask extends Task
{
	/**
	 * Lets the anonymous worker below pass and lock this task.
	 */
	GlacierTask thisObj = this;
	/**
	 * Set before the worker starts and cleared in its finally block, which ends the wait loop in
	 * run.
	 */
	boolean is_running = false;
	public GlacierTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}
	
	/**
	 * Runs synchronously and never hands back a follow-on task.
	 */
	public Task go()
	{
		run();
		return null;
	}

	@Override
	public void run()
	{
		Properties fake_item = null;
		Properties item = null;
		try
		{
			if(items.size() == 0)
			{
				// make fake item
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				item = fake_item;
			}
			else
			{
				item = (Properties)items.get(0);
			}
			VRL vrl = new VRL(replace_vars_path(prefs.getProperty("url"), item, info));
			msg("Glacier : " + vrl.safe());
			GenericClient c = Common.getClientReplication(vrl.toString(), "CrushTask7", null, prefs.getProperty("name", ""));
			setClientConfig(prefs, c, vrl);
			// A url that doesn't give a Glacier client falls to the exception at the else.
			if(c instanceof GlacierClient)
			{
				c.login(vrl.getUsername(), vrl.getPassword(), "GlacierTask");
				Vector list = new Vector();
				c.list(vrl.getPath(), list);
				final String vaultName = ((GlacierClient)c).getVaultName();
				// A job is only created when the tracker has no id yet, and the tracker is written
				// to disk right away so the id survives a restart.
				if(tracker.getProperty("amazon_job_id", "").equals(""))
				{
					String job_id = ((GlacierClient)c).createGetInventoryJob();
					msg("Created Amazone Job! The job Id : "+job_id);
					tracker.put("amazon_job_id", job_id);
					parentObj.flushTrackerToDisk(tracker);
					info.put("amazon_job_id", job_id);
				}
				if(prefs.getProperty("wait_till_complete", "false").equals("true"))
				{
					is_running = true;
					Runnable r = new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								String status = ((GlacierClient)c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
								msg("JOB STATUS : "+status.toUpperCase()+" id : "+tracker.getProperty("amazon_job_id", ""));
								tracker.put("amazon_job_satus", status);
								info.put("amazon_job_satus", status);
								if(status.equals("Succeeded"))
									processInventory(c, vaultName);
								
								// min counts 100 ms sleeps, so the status is fetched again about
								// every 600 ticks, that is about 60 seconds plus the call time,
								// while checkStatus runs on every tick. The wait ends once the job
								// has succeeded or failed.
								int min = 0;
								while(status.equals("InProgress"))
								{
									Start.checkStatus(tracker, thisObj);
									if(min == 600)
									{
										status = ((GlacierClient)c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
										msg("JOB STATUS : "+status.toUpperCase()+" id : "+tracker.getProperty("amazon_job_id", ""));
										tracker.put("amazon_job_satus", status);
										info.put("amazon_job_satus", status);
										if(status.equals("Succeeded"))
										{
											processInventory(c, vaultName);
										}
										min = 0;
									}
									Thread.sleep(100);
									min++;
								}
							}
							catch (Exception e) 
							{
								// Worker failures land in the task's shared error field, since
								// nothing can be thrown back to run.
								error = e;
								msg(e);
								log(false, e.toString(), null);
								drainLog();
							}
							finally
							{
								synchronized(thisObj)
								{
									is_running = false;
								}
							}
						}
					};
					Worker.startWorker(r);
					// run stays in this loop until the worker's finally clears is_running,
					// checking the job status every 100 ms.
					while(is_running)
					{
						Start.checkStatus(tracker, this);
						Thread.sleep(100);
					}
				}
				else
				{
					String status = ((GlacierClient)c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
					msg("JOB STATUS : "+status.toUpperCase()+" id : "+tracker.getProperty("amazon_job_id", ""));
					tracker.put("amazon_job_satus", status);
					info.put("amazon_job_satus", status);
					if(status.equals("Succeeded"))
					{
						processInventory(c, vaultName);
					}
				}
				c.logout();
			}
			else
				throw new Exception("The url must point to an Amazone Glacier location!");
		}
		catch (Exception e)
		{
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
		}
		// remove the fake item
		if(fake_item != null)
			newItems.remove(fake_item);
	}

	private static boolean hasParentSegment(String path)
	{
		// Splits on both slash kinds and trims, so "/a/../b" and "/a\ ..\b" are caught but "/a..b"
		// is not.
		String[] parts = path.split("[/\\\\]");
		for(int i = 0; i < parts.length; i++)
		{
			if(parts[i].trim().equals(".."))
				return true;
		}
		return false;
	}

	private void processInventory(GenericClient c, String vaultName) throws Exception 
	{
		msg("Download inventory and process it.");
		String result = ((GlacierClient)c).downloadInventory(tracker.getProperty("amazon_job_id", ""));
		// The raw inventory text is kept in both the tracker and info for later tasks.
		tracker.put("amazon_inventory_result", result);
		info.put("amazon_inventory_result", result);
		msg("Download Success!");
		JSONObject jo = (JSONObject)JSONValue.parse(result);
		Object obj = jo.get("ArchiveList");
		if(obj instanceof JSONArray)
		{
			JSONArray ja = (JSONArray)obj;
			for(int xxx = 0; xxx < ja.size(); xxx++)
			{
				obj = ja.get(xxx);
				if(obj instanceof JSONObject)
				{
					try
					{
						Properties arv_item = new Properties();
						jo = (JSONObject)obj;
						Object[] a = jo.entrySet().toArray();
						for(int i = 0; i < a.length; i++)
						{
							// Each key is the text before the first '=' of the entry's string
							// form; its value is read back by that key and stored trimmed.
							String key = a[i].toString().split("=")[0];
							arv_item.put(key.trim(), (""+jo.get(key)).trim());
						}
						msg(arv_item.getProperty("ArchiveDescription"));
						String path = arv_item.getProperty("ArchiveDescription");
						// Such descriptions carry the path Base64-encoded between <p> and </p>,
						// decoded as UTF-8.
						if(arv_item.getProperty("ArchiveDescription").startsWith("<m><v>"))
						{
							String arvDesc = arv_item.getProperty("ArchiveDescription");
							String encoded_path = arvDesc.substring(arvDesc.indexOf("<p>") + "<p>".length(),arvDesc.indexOf("</p>"));
							path = new String(Base64.decode(encoded_path),"UTF8");
						}
						// Paths are made absolute, then any ".." segment throws. That is caught
						// per archive at the end of this loop, so the remaining archives are still
						// processed.
						if(!path.startsWith("/"))
							path = "/"+path;
						if(hasParentSegment(path))
							throw new Exception("Archive path leaves the vault: " + path);
						
						msg("path :/"+vaultName+path);
						
						// A trailing slash marks a folder, which is only created and not added as
						// an item.
						if(path.endsWith("/"))
						{
							//make folders
							c.makedirs("/"+vaultName+path);
							msg("Created folder : /"+vaultName+path);
						}
						else
						{
							Properties p = new Properties();
							p.put("path", "/"+vaultName+path);
							p.put("archiveId", arv_item.get("ArchiveId"));
							p.put("size", arv_item.get("Size"));
							// The record holds the vault path, archive id and size under a root
							// taken from the crushmft.glacier_root system property, ./glacier/ by
							// default.
							GlacierClient.writeFs(System.getProperty("crushmft.glacier_root", "./glacier/"), vaultName, null, path, p);
							SimpleDateFormat yyyyMMddtHHmmssZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							c.mdtm("/"+vaultName+path, yyyyMMddtHHmmssZ.parse(arv_item.getProperty("CreationDate")).getTime());
							Properties created_item = c.stat("/"+vaultName+path);
							msg("Created file : /"+vaultName+path);
							// stat may find nothing, and only a found file becomes a new item.
							if(created_item != null)
								newItems.addElement(created_item);
						}
					}
					catch (Exception e) 
					{
						// One bad archive is only reported, never failing the run.
						msg(e);
					}
				}
			}
		}
	}
}
