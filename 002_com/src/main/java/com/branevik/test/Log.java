/*
 * Logs test output: msg formats each line with the current config, a timestamp and the section,
 * prints it and queues it in logDisk, where a background worker started by the singleton
 * constructor appends the lines to BraneVikTest.log one at a time. Creating that singleton when
 * the class loads first rotates any existing log into numbered files under log/. store_session_log
 * writes a whole session's lines to a timestamped success or failed folder and copies the file
 * into a per-server success or failed directory.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
* This class is used to handle logging.
* Messages are printed to the console, queued and appended to a log file by a background worker; session logs are stored in their own files.
*/
public class Log{

    /**
    * Directory the main log is written to.
    */
    public static final String log_dir = Utils.dir(System.getProperty("crushmft.test.log_dir", "./"));

    /**
     * Root folder for session logs; the server name and a timestamped test folder are added under
     * it.
     */
    public static final String sessions_dir = Utils.dir(System.getProperty("crushmft.test.sessions_dir", "./sessions/"));

    /**
    * Log messages to be written to disk.
    */
    public static final Vector<String> logDisk = new Vector<String>();

    /**
    * Formatter for dates in logging.
    */
    public static SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yyyy_hh:mm:ss.SSS_aa", Locale.US);

    /**
    * Current config being tested. Used as the first field of every log line.
    */
    public static String current_config = "";

    /**
    * section of the app being tested. Used for logging.
    */
    public static String log_section = "";

    /**
    * Server name, used in the session log paths.
    */
    public static String server_name = "localhost";

    /**
    * Max log size.
    */
    static long max_log_size = 10;

    /**
    * Max number of logs.
    */
    static int max_log_count = 100;

    /**
    * Implements singleton pattern. Made after the statics above, which its log rotation reads.
    */
    private static Log sing_obj = new Log();

    public Log(){

        // Rotation runs before the writer starts, so the first queued line goes into a fresh
        // BraneVikTest.log.
        backup_log();

        /*
        Thread logging.
        */
        try{
            Worker.startWorker(new Runnable() {
                public void run() {

                    Thread.currentThread().setName("BraneVik Test Logger.");
                    while(true) {

                        // Lines are taken from the front of the queue, one per pass, so they reach
                        // the file in the order msg queued them; an empty queue is polled every
                        // 300 ms.
                        if(logDisk.size() > 0) {

                            Log.append_log(logDisk.remove(0).toString());
                        }
                        else {

                            try{ Thread.sleep(300);} catch(Exception x) {}
                        }
                    }
                }
            }, "BraneVik Test Logger.");
        }catch(IOException ioe){

            ioe.printStackTrace();
        }
    }

    public static void msg(Vector<String> log){

        String current_section = getLogSection();
        // Switching the section writes "end" under the old section and "start" under "Client log",
        // so the client's lines sit between markers; the old section is put back afterwards with
        // the same markers.
        setLogSection("Client log");

        for(int x = 0; x < log.size(); x++){

            msg(log.get(x) + "");
        }

        // The caller's vector is emptied, so passing the same vector again does not log its lines
        // twice.
        log.clear();

        setLogSection(current_section);
    }

    public static void msg(Exception e){

        StackTraceElement[] ste = e.getStackTrace();

        msg(Thread.currentThread().getName() + "_:_" + e.toString());
        // Each stack frame becomes a line of its own, as class.method_:_line.
        for(int x = 0; x < ste.length; x++){

            msg(ste[x].getClassName() + "." + ste[x].getMethodName()
                    + "_:_" + ste[x].getLineNumber());
        }
    }

    public static synchronized void msg(String s){

        // Fields are joined with "_|_": config (or BraneVik_Test when none is set), the date, the
        // section when one is set, then the message.
        String log = "|_" + (current_config.equals("") ? "BraneVik_Test" : current_config) + "_|_" + logDateFormat.format(new Date()) + "_|_" + (!log_section.equals("") ? log_section + "_|_" : "")
        		+ s;

        // Synchronized, so the queue order and the console order match even with several threads
        // logging.
        logDisk.add(log);

        System.out.println(log);
    }

    public static void backup_log(){

        /*
        Create log directory, if it does not exist.
        */
        if(!new File(log_dir + "log/").exists()){

            new File(log_dir + "log/").mkdirs();
        }

        /*
        Rename current BraneVik log, and increment all old logs by 1.
        */
        File f = new File(log_dir + "BraneVikTest.log");

        if(f.exists()){

            /*
            Delete old logs beyond the max log count.
            */
            int maxCount = max_log_count;
            // Slots from maxCount-1 up to 99 are deleted, then the remaining ones shift up by one,
            // going downward so no rename lands on a file not yet moved; with maxCount 3, _2 to
            // _99 are deleted, _1 becomes _2 and _0 becomes _1.
            for(int x = maxCount -1; x < 100; x++){

                new File(log_dir + "log/BraneVikTest_" + x + ".log").delete();
            }

            /*
            Change old logs names by 1.
            */
            for(int x = maxCount -1; x > 0; x--){

                new File(log_dir + "log/BraneVikTest_" + (x-1) + ".log").renameTo(new File(log_dir
                        + "log/BraneVikTest_" + x + ".log"));
            }
            // The live log becomes slot 0, so the next append_log starts a new file.
            f.renameTo(new File(log_dir + "log/BraneVikTest_0.log"));
        }
    }

    /**
    * Appends the String log to the log file.
    */
    public static synchronized void append_log(String s){

        RandomAccessFile logFile = null;

        try{

            // The file is opened, appended to at its end and closed for every line, so a crash
            // loses at most the lines still queued.
            logFile = new RandomAccessFile(log_dir + "BraneVikTest.log", "rw");
            logFile.seek(logFile.length());
            logFile.write((s + "\r\n").getBytes("UTF8"));
        }catch(Exception e){

            e.printStackTrace();
        }finally{

            if(logFile != null){

                try{ logFile.close();} catch(Exception e){e.printStackTrace();}
            }
        }
    }

    /**
    * Stores the log for the current connection in a file, and copies it into the server's success or failed folder.
    * Returns the path of the stored file, or "" on error.
    */
    public static String store_session_log(Vector<String> log, Properties p){

        String f_session_log = "";
        RandomAccessFile logFile = null;

        try{

            // The shared formatter is used under the lock msg holds.
            String date;
            synchronized(Log.class){ date = Log.logDateFormat.format(new Date()); }
            String session_log_path = Log.sessions_dir
            		+ server_name
            		+ "/test_"
                + date.replace('/', '_').replace(':', '_').replace('.', '_')
            		+ "/"
            		+ ((p.getProperty("success", "false").equals("true")) ? "success" : "failed")
            		+ "/";

            File_S f = new File_S(session_log_path);
            f.mkdirs();

            // The index property names the file; without one a value from Common.makeBoundary(10)
            // is used.
            String base_name = "session_" + p.getProperty("index", com.branevik.client.Common.makeBoundary(10)) + ".log";
            if(new File_S(session_log_path + base_name).exists())
                new File_S(session_log_path + base_name).delete();

            logFile = new RandomAccessFile(session_log_path + base_name, "rw");

            for(int x = 0; x < log.size(); x++){

                logFile.write((log.get(x) + "\r\n").getBytes("UTF8"));
            }

            if(p.getProperty("success", "false").equals("true")){

                File_S fs = new File_S(Log.sessions_dir + Log.server_name + "_success/");
                if(!fs.exists())
                    fs.mkdirs();
                String fs_path = fs.getPath();
                // A trailing "/" is added when the path does not end with one, so the copy lands
                // inside the folder rather than beside it.
                if(!fs_path.endsWith("/"))
                    fs_path += "/";
                Common.copy(session_log_path + base_name, fs_path + base_name, true);
            }
            else{

                File_S ff = new File_S(Log.sessions_dir + Log.server_name + "_failed/");
                if(!ff.exists())
                    ff.mkdirs();
                String ff_path = ff.getPath();
                if(!ff_path.endsWith("/"))
                    ff_path += "/";
                Common.copy(session_log_path + base_name, ff_path + base_name, true);
            }

            // The path is returned only after both the write and the copy succeed; any exception
            // leaves it "".
            f_session_log = (session_log_path + base_name);
        }catch(Exception e){

            Log.msg(e);
        }finally{

            if(logFile != null){

                try{ logFile.close();}catch(Exception e){ Log.msg(e);}
            }
        }

        return f_session_log;
    }

    /**
    * Get current config being tested.
    */
    public static String getCurrentConfig(){

    	return current_config;
    }

    /**
    * Set current config being tested.
    */
    public static synchronized void setCurrentConfig(String new_config){

    	current_config = new_config;
    }

    /**
    * Get section of the app being tested.
    * This is a value added to the log lines after the date.
    */
    public static String getLogSection(){

        return log_section;
    }

    /**
    * Set section of the app being tested.
    * This is a value added to the log lines after the date; "end" and "start" lines mark the change.
    */
    public static synchronized void setLogSection(String new_section){

        // An "end" line is logged under the old section before switching, and a "start" line under
        // the new one, unless either section is empty.
        if(!log_section.equals(""))
            msg("end");
        log_section = new_section;
        if(!new_section.equals(""))
            msg("start");
    }
}
