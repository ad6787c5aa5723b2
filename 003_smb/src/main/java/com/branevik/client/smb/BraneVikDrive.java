/*
 * Runs a client that shows a remote account as a local drive. main turns launch properties and
 * arguments into settings. doLoad reads prefs.XML and starts a thread that writes queued msg lines
 * to a rotating log. setupSysTray builds the tray menu and, on Windows, checks for the helper
 * services. startServer starts a local SMB server from a bundled XML template and may connect at
 * once. doConnect logs in through GenericClient, saves prefs, then on a background thread maps the
 * drive with "net use" on Windows or mounts CrushFuse, and keeps the session alive until
 * doDisconnect clears the connected flag.
 */
package com.branevik.client.smb;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.SocketException;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import net.fusejna.FuseException;

import org.alfresco.jlan.app.CifsOnlyXMLServerConfiguration;
import org.alfresco.jlan.server.NetworkServer;
import org.alfresco.jlan.server.config.CoreServerConfigSection;
import org.alfresco.jlan.smb.server.SMBServer;

/**
 * Extends Thread only so the constructor can register the instance as a JVM shutdown hook; the
 * hook's run disconnects a drive that is still connected when the process exits.
 */
public class BraneVikDrive  extends Thread {
	public static String version = "2.5.34";
	/**
	 * Queue of log lines filled by msg and emptied one line at a time by the logger thread that
	 * doLoad starts; startServer also publishes it in Common.System2.
	 */
	static Vector logDisk = new Vector();
	
	/**
	 * Null until doLoad runs; doCancel, doConnect, doDisconnect, doOpenPanel and append_log all
	 * read it, so they need doLoad first.
	 */
	Properties prefs = null;
	/**
	 * Settings given as key=value arguments in -d mode; doLoad lays them over the loaded prefs, so
	 * they win over prefs.XML.
	 */
	Properties argPrefs = new Properties();
	/**
	 * srv and conf are set only when startServer actually starts the SMB server; stopServer uses
	 * both.
	 */
	NetworkServer srv = null;
	CifsOnlyXMLServerConfiguration conf = null;
	
	/**
	 * Static frame, also used by the static doSupportEmail; it stays null in headless mode, which
	 * is why the constructor and most UI calls check headless first.
	 */
	public static BraneVikDriveFrame thisObj = null;
	
	JComboBox drive_letter = new JComboBox();
	JCheckBox drive_auto = new JCheckBox(BraneVikDrive.l("Connect automatically."));
	JCheckBox drive_save = new JCheckBox(BraneVikDrive.l("Save password."));
	JCheckBox drive_auto_open = new JCheckBox(BraneVikDrive.l("Open after connecting."));
	JCheckBox use_compression = new JCheckBox(BraneVikDrive.l("Use compression."));
	JLabel drive_status = new JLabel(BraneVikDrive.l("Disconnected"));
	JTextField drive_username;
	JPasswordField drive_password;
	
	JButton drive_cancel_now = new JButton(BraneVikDrive.l("Cancel"));
	JButton drive_connect_now = new JButton(BraneVikDrive.l("Connect"));
	/**
	 * Set by the connect thread once the drive is up and cleared by doDisconnect; it ends the
	 * keep-alive loop, decides whether the shutdown hook and Exit disconnect, and gates the
	 * Connect button.
	 */
	boolean connected = false;
	MenuItem disconnectdrive = null;
	MenuItem mapdrive = null;
	MenuItem installservice = null;
	JButton drive_disconnect_now = new JButton(BraneVikDrive.l("Disconnect"));
	MenuItem installautostart = null;
	MenuItem removeautostart = null;
	/**
	 * True on Windows while setupSysTray checks for, and possibly installs, the helper services;
	 * doConnect and doOpenPanel return early while it is set.
	 */
	boolean proxyInstalling = false;
	
	/**
	 * main sets this for the -d argument before the object is built, because the constructor reads
	 * it.
	 */
	static boolean headless = false;
	
	
	public BraneVikDrive(){
		super();
		// This code never starts the hook thread; the JVM starts it at shutdown, which runs run().
		Runtime.getRuntime().addShutdownHook(this);
		// Widgets are still created when headless, so the other methods can read and set them
		// without null checks; only the frame and adding to it are skipped.
		if( headless == false ){
			thisObj = new BraneVikDriveFrame();
		}
		if( headless == false ){
			// With a null layout, each widget sits at the pixel bounds its setBounds call gives.
			thisObj.setLayout(null);
		}
		if( headless == false ){
			thisObj.setTitle(System.getProperty("crushftpdrive.appname", "BraneVikDrive") +" "+version);
		}
		
		final JLabel lblUsername = new JLabel("Username:");
		lblUsername.setHorizontalAlignment(SwingConstants.TRAILING);
		lblUsername.setBounds(9, 24, 91, 16);
		if( headless == false ){
			thisObj.getContentPane().add(lblUsername);
		}
		
		drive_username = new JTextField();
		drive_username.setBounds(120, 17, 140, 28);
		if( headless == false ){
			thisObj.getContentPane().add(drive_username);
		}
		drive_username.setColumns(10);
		
		final JLabel lblPassword = new JLabel(BraneVikDrive.l("Password:"));
		lblPassword.setHorizontalAlignment(SwingConstants.TRAILING);
		lblPassword.setBounds(9, 74, 91, 16);
		if( headless == false ){
			thisObj.getContentPane().add(lblPassword);
		}
		
		drive_letter.setBounds(120, 107, 140, 27);
		if( headless == false ){
			thisObj.getContentPane().add(drive_letter);
		}
		// Only Windows gets a choosable drive letter; elsewhere setupDriveLetters fills the box
		// with the share name alone.
		drive_letter.setEnabled(Common.machine_is_windows());
		
		final JLabel lblDrive = new JLabel(BraneVikDrive.l("Drive:"));
		lblDrive.setHorizontalAlignment(SwingConstants.TRAILING);
		lblDrive.setBounds(9, 111, 91, 16);
		if( headless == false ){
			thisObj.getContentPane().add(lblDrive);
		}
		
		drive_password = new JPasswordField();
		drive_password.setBounds(120, 65, 140, 28);
		if( headless == false ){
			thisObj.getContentPane().add(drive_password);
		}
		
		
		drive_cancel_now.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				doCancel();
			}});
		
		
		
		drive_disconnect_now.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				doDisconnect();
			}});
		drive_disconnect_now.setBounds(98, 160, 117, 29);
		// Hidden until the connect thread succeeds; doDisconnect hides it again.
		drive_disconnect_now.setVisible(false);
		
		
		drive_save.setBounds(270, 25, 262, 20);
		if( headless == false ){
			thisObj.getContentPane().add(drive_save);
		}
		
		drive_auto.setBounds(270, 55, 262, 20);
		if( headless == false ){
			thisObj.getContentPane().add(drive_auto);
		}
		
		drive_auto_open.setBounds(270, 85, 262, 20);
		if( headless == false ){
			thisObj.getContentPane().add(drive_auto_open);
		}
		
		use_compression.setBounds(270, 115, 262, 20);
		if( headless == false ){
			thisObj.getContentPane().add(use_compression);
		}
		if( headless == false ){
			thisObj.getContentPane().add(drive_disconnect_now);
		}
		drive_cancel_now.setBounds(249, 160, 117, 29);
		if( headless == false ){
			thisObj.getContentPane().add(drive_cancel_now);
		}
		
		
		drive_connect_now.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				doConnect();
			}});
		drive_connect_now.setBounds(378, 160, 117, 29);
		if( headless == false ){
			thisObj.getContentPane().add(drive_connect_now);
		}
		
		drive_status.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		drive_status.setHorizontalAlignment(SwingConstants.CENTER);
		drive_status.setBounds(0, 193, 512, 26);
		if( headless == false ){
			thisObj.getContentPane().add(drive_status);
		    thisObj.setSize(512,255);
		    thisObj.setResizable(false);
		    Dimension my_dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		    // Centers the window: on a 1920 by 1080 screen the 512 by 255 frame lands at x =
		    // 960-256 = 704 and y = 540-127 = 413.
		    thisObj.setLocation(my_dim.width/2-thisObj.getSize().width/2, my_dim.height/2-thisObj.getSize().height/2);
		    thisObj.setAlwaysOnTop(true);
		}
	}
	/**
	 * Shutdown hook body; it disconnects only while a drive is marked connected, so an Exit that
	 * already disconnected is not repeated.
	 */
	public void run(){
		if( connected ){
			doDisconnect();
		}
	}
	public static void main(String args[]){
		// Lets Java networking use the operating system's proxy settings for the HTTP calls made
		// later.
		System.setProperty("java.net.useSystemProxies", "true");
		// Copies each system property starting with "jnlp.crush" to the same key without "jnlp.",
		// so "jnlp.crushftpdrive.base_url" becomes "crushftpdrive.base_url".
		Enumeration keys = System.getProperties().keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			if( key.startsWith("jnlp.crush") ){
				System.getProperties().put(key.substring("jnlp.".length()), System.getProperty(key));
			}
		}
		// A first argument starting with "appname" is a URL-encoded list of key=value pairs joined
		// by ":::". Each pair becomes a "crushftpdrive."+key system property, so
		// "appname=Foo:::share_name=Bar" sets crushftpdrive.appname=Foo and
		// crushftpdrive.share_name=Bar.
		if( args != null && args.length > 0 && args[0].startsWith("appname") ){
			String pairs[] = Common.url_decode(args[0]).split(":::");
			for(int x=0;x<pairs.length;x++){
				String key = pairs[x].split("=")[0];
				// The value is everything after the first "=", trimmed; a pair with no "=" gets
				// the whole pair as both key and value.
				String val = pairs[x].substring(pairs[x].indexOf("=") + 1).trim();
				System.getProperties().put("crushftpdrive." + key, val);
			}
			// The arguments are then dropped, so the prefs folder below falls back to the user's
			// home.
			args = new String[]{};
		}
		Properties argPrefs = new Properties();
		// With -d the app runs headless. Every later argument must be key=value, because one
		// without "=" makes substring throw and main stops. All of them go into argPrefs.
		if( args != null && args.length > 0 && args[0].equalsIgnoreCase("-d") ){
			System.setProperty("java.awt.headless", "true");
			headless = true;
			//build config from args...
			args[0] = System.getProperty("user.home") + "/";
			for(int x=1;x<args.length;x++){
				String key = args[x].substring(0, args[x].indexOf("="));
				String val = args[x].substring(args[x].indexOf("=") + 1);
				try{
					// The password is converted with encryptDecrypt(..., true), the form that
					// doCancel turns back with false; if that throws, the raw value is kept.
					if( key.equalsIgnoreCase("drive_password") ){
						val = Common.encryptDecrypt(val, true);
					}
				}catch(Exception e){
				}
				// base_url and share_name are also copied to system properties because
				// startServer, doConnect and setupDriveLetters read them from there.
				if( key.equalsIgnoreCase("base_url") ){
					System.getProperties().put("crushftpdrive.base_url", val);
				}
				if( key.equalsIgnoreCase("share_name") ){
					System.getProperties().put("crushftpdrive.share_name", val);
				}
				argPrefs.put(key, val);
			}
		}
		// Otherwise the first argument names the folder that holds the prefs folder, and a
		// trailing separator is added when it is missing.
		if( args == null || args.length == 0 ){
			args = new String[]{System.getProperty("user.home") + "/"};
		}
		if( !args[0].endsWith("/") && !args[0].endsWith("\\") ){
			args[0] = args[0] + "/";
		}
		// For example, "/home/u/" becomes "/home/u//BraneVikDrive/". java.io.File collapses the
		// doubled separator.
		System.getProperties().put("crushftpdrive.prefs", args[0] + "/" + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "/");
		// When crushftpdrive.writeprefs is not "true", the folder is not created and savePrefs
		// writes nothing.
		if( System.getProperty("crushftpdrive.writeprefs", "true").equals("true") ){
			(new File(System.getProperty("crushftpdrive.prefs", "./"))).mkdirs();
		}
		// Construction must follow the property and headless setup above, since the field
		// initializers call l() and the constructor checks headless.
		BraneVikDrive d = new BraneVikDrive();
		d.argPrefs = argPrefs;
		System.out.println("********************************************************************");
		System.out.println(System.getProperty("crushftpdrive.appname", "BraneVikDrive") + " " + version + " started.");
		System.out.println("********************************************************************");
		try{
			System.out.println("user.home=" + new File(System.getProperty("crushftpdrive.prefs", "./")).getCanonicalPath());
		}catch(IOException e){
		}
		msg("********************************************************************");
		msg(System.getProperty("crushftpdrive.appname", "BraneVikDrive") + " " + version + " started.");
		msg("********************************************************************");
		// Order matters. doLoad fills prefs and starts the logger. setupSysTray may raise
		// proxyInstalling. startServer then calls doCancel, which needs prefs, and possibly
		// doConnect, which returns early while proxyInstalling is set.
		d.doLoad();
		d.setupSysTray();
		d.startServer();
	}
	/**
	 * Localizes a UI string. %appname% is replaced in the key, "crushftpdrive.localization."+key
	 * is looked up with the key itself as default, and %appname% is replaced again in the result.
	 * With appname Foo and no localization set, "%appname% is connected to %drive_letter%:."
	 * returns "Foo is connected to %drive_letter%:.", and the caller fills in the letter.
	 */
	public static String l(String key){
		key = Common.replace_str(key, "%appname%", System.getProperty("crushftpdrive.appname", "BraneVikDrive"));
		String s = System.getProperty("crushftpdrive.localization." + key, key);
		s = Common.replace_str(s, "%appname%", System.getProperty("crushftpdrive.appname", "BraneVikDrive"));
		return s;
	}
	public void startServer(){
		try{
			// Builds the drive list before doCancel, so the saved drive letter exists in it and
			// can be selected.
			setupDriveLetters();
			// Copies prefs into the widgets; drive_auto is read back from them a few lines down.
			doCancel();
			// The SMB server always starts when Common.machine_is_x() is false; when it is true,
			// the server starts only if crushftpdrive.smbserver is "true", and otherwise doConnect
			// mounts through CrushFuse instead.
			if( Common.machine_is_x() == false || System.getProperty("crushftpdrive.smbserver", "false").equals("true") ){
				conf = new CifsOnlyXMLServerConfiguration();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Common.streamCopier(new Common().getClass().getResourceAsStream("/com/branevik/client/smb/BraneVikDrive.xml"), baos, false, true, true);
				String xml = new String(baos.toByteArray());
				xml = Common.replace_str(xml, "%base_url%", System.getProperty("crushftpdrive.base_url"));
				xml = Common.replace_str(xml, "%share_name%", System.getProperty("crushftpdrive.share_name", System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "Home"));
				xml = Common.replace_str(xml, "%server_ip%", System.getProperty("crushftpdrive.server_ip", "127.0.0.1"));
				xml = Common.replace_str(xml, "%server_port%", System.getProperty("crushftpdrive.server_port", "59001"));
				xml = Common.replace_str(xml, "%domain_name%", System.getProperty("crushftpdrive.domain_name", "CRUSHFTPDRIVE"));
				conf.loadConfiguration(new StringReader(xml));
				srv = new SMBServer(conf);
				System.out.println("Starting BraneVikDrive Server.");
				srv.startServer();
			}
			Common.System2.put("com.branevik.client.smb.BraneVikDrive.session_log", logDisk);
			if( drive_auto.isSelected() ){
				doConnect();
			}
		}catch(Exception e){
			// Any setup failure is printed and, with a UI, shown in a dialog; nothing is retried.
			e.printStackTrace();
			if( headless == false ){
				Common.activateFront();
				JOptionPane.showMessageDialog(thisObj, e.getMessage());
			}
		}
	}
	/**
	 * Shuts down the SMB server, then its core thread pool, then the configuration; it needs the
	 * srv and conf that startServer set.
	 */
	public void stopServer(){
		System.out.println("Detected settings change, stopping server...");
		srv.shutdownServer(true);
        ((CoreServerConfigSection)conf.getConfigSection("CoreServer")).getThreadPool().shutdownThreadPool();
	    conf.closeConfiguration();
	}
	/**
	 * Only queues a timestamped line; the logger thread writes it later, so lines logged before
	 * doLoad wait in the queue.
	 */
	public static void msg(String s){
		logDisk.add(new Date() + ":" + s);
	}
	/**
	 * Logs the thread name and the exception, then one queued line per stack frame in the form
	 * class.method:line.
	 */
	public static void msg(Exception e){
		StackTraceElement ste[] = e.getStackTrace();
		BraneVikDrive.msg(Thread.currentThread().getName() + ":" + e.toString());
		for(int x=0;x<ste.length;x++){
			BraneVikDrive.msg(ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber());
		}
	}
	/**
	 * Synchronized, so two callers cannot interleave their lines in the file; for each line the
	 * file is opened, appended with CRLF in UTF-8, and closed.
	 */
	public synchronized void append_log(String s){
		if( System.getProperty("crushftpdrive.writelogconsole", "true").equals("true") ){
			System.out.println(s);
		}
		if( System.getProperty("crushftpdrive.writelog", "true").equals("true") ){
			RandomAccessFile logFile = null;
			try{
				(new File(System.getProperty("crushftpdrive.prefs", "./"))).mkdirs();
				logFile = new RandomAccessFile(System.getProperty("crushftpdrive.prefs", "./") + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + ".log", "rw");
				// Seeking to the current length makes the "rw" file append rather than overwrite
				// from the start.
				logFile.seek(logFile.length());
				logFile.write((s+"\r\n").getBytes("UTF8"));
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if( logFile != null ){
					try{
						logFile.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			File f = new File(System.getProperty("crushftpdrive.prefs", "./") + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + ".log");
			// Rotation starts once the log passes max_log_size megabytes; the default of 10 gives
			// 1024*1024*10 = 10485760 bytes. prefs must be set by this point, which holds because
			// doLoad sets it before starting the logger.
			if( f.length() > (1024 * 1024 * Long.parseLong(prefs.getProperty("max_log_size", "10"))) ){
				int maxCount = Integer.parseInt(prefs.getProperty("max_log_count", "10"));
				// Archive numbers from max_log_count-1 up to 99 are deleted, so no rename below lands
				// on an existing file (Windows refuses that). With the default 10, _0 to _9 are left
				// after the rotation. The highest number is the oldest.
				for(int x=maxCount-1;x<100;x++){
					new File(System.getProperty("crushftpdrive.prefs", "./") + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "_" + x + ".log").delete();
				}
				for(int x=maxCount-1;x>0;x--){
					(new File(System.getProperty("crushftpdrive.prefs", "./") + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "_" + (x-1) + ".log")).renameTo(new File(System.getProperty("crushftpdrive.prefs", "./") + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "_" + (x) + ".log"));
				}
				// The live log becomes _0, and the next append creates a fresh file.
				f.renameTo(new File(System.getProperty("crushftpdrive.prefs", "./") + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "_0.log"));
			}
		}
	}
	
    
    public void doLoad(){
    	try{
			// A missing prefs.XML is first written with the username from crushftpdrive.user_name
			// and prefs_version 1, then read back below.
			if( new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML").exists() == false ){
				prefs = new Properties();
				prefs.put("drive_username", System.getProperty("crushftpdrive.user_name"));
				prefs.put("prefs_version", "1");
				savePrefs(prefs);
			}
			prefs = loadPrefs();
			// Launch properties override the saved drive_save_allow, drive_auto_open and
			// use_compression.
			if( System.getProperties().containsKey("crushftpdrive.drive_save_allow") ){
				prefs.put("drive_save_allow", System.getProperty("crushftpdrive.drive_save_allow"));
			}
			if( System.getProperties().containsKey("crushftpdrive.drive_auto_open") ){
				prefs.put("drive_auto_open", System.getProperty("crushftpdrive.drive_auto_open"));
			}
			if( System.getProperties().containsKey("crushftpdrive.use_compression") ){
				prefs.put("use_compression", System.getProperty("crushftpdrive.use_compression", "false"));
			}
		}catch(Exception e1){
		}
    	// A prefs file that cannot be read leaves prefs null: the run goes on without saved prefs.
    	if( prefs == null ){
    		msg("Could not read " + System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML");
    		prefs = new Properties();
    	}
    	// argPrefs from -d mode are applied last, so they override both the file and the launch
    	// properties.
    	prefs.putAll(argPrefs);
		// Logger thread. It removes the oldest queued line, prefixes the current date and "|", and
		// passes it to append_log; when the queue is empty it sleeps 500 ms. The loop never ends,
		// so it keeps the JVM running until System.exit, and a second doLoad would start a second
		// logger.
		new Thread(new Runnable(){
			public void run() {
				Thread.currentThread().setName("Disk logger.");
				while(true){
					if(logDisk.size() > 0){
						// Since msg already stamped the line, each written line carries two dates:
						// the write time before "|" and the queue time before ":".
						BraneVikDrive.this.append_log(new Date() + "|" + logDisk.remove(0).toString());
					}else{
						try{
							Thread.sleep(500);
						}catch(Exception e){
						}
					}
				}
			}
		}).start();
	}
    /**
     * Returns a new Properties holding an empty "syncs" Vector when prefs.XML is missing; when the
     * file exists, the object read from it replaces that default entirely.
     */
    public static synchronized Properties loadPrefs() throws IOException{
		Properties p = new Properties();
		p.put("syncs", new Vector());
		if( (new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML")).exists() ){
			p = (Properties)Common.readXMLObject(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML");	
		}
		return p;
	}
	/**
	 * Writes to prefs.XML.new, moves the current file aside to prefs.XML.old, and then renames the
	 * new file into place, so the live name only ever gets a fully written file. If that last
	 * rename fails, the previous contents are moved from prefs.XML.old to prefs.XML.save.
	 */
	public static synchronized void savePrefs(Properties p) throws IOException{
		if( System.getProperty("crushftpdrive.writeprefs", "true").equals("true") ){
			Common.writeXMLObject(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML.new", p, "BraneVikDrive");
			(new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML.old")).delete();
			(new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML")).renameTo(new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML.old"));
			if( (new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML.new")).renameTo(new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML")) ){
				(new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML.old")).delete();
			}else{
				(new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML.old")).renameTo(new File(System.getProperty("crushftpdrive.prefs", "./") + "prefs.XML.save"));
			}
		}
	}
	
	public void setupDriveLetters(){
		// The current choice is remembered so the rebuilt list still contains it and it can be
		// selected again.
		String ourLetter = (String)drive_letter.getSelectedItem();
		if( ourLetter == null ){
			ourLetter = "";
		}
		drive_letter.removeAllItems();
		// When Common.machine_is_x() is false, the list is "" followed by each letter from E (69)
		// to Z (90) whose root does not exist, plus the current letter even if it now exists. With
		// E: and F: present and F chosen, the list is "", F, G, ..., Z.
		if( Common.machine_is_x() == false ){
			drive_letter.addItem("");
			for(int x=69;x<=90;x++){
				if( (new File(((char)x) + ":")).exists() == false || ourLetter.equals(((char)x) + "") ){
					drive_letter.addItem(((char)x) + "");
				}
			}
			drive_letter.setSelectedItem(ourLetter);
		}else{
			// Otherwise the only entry is the share name, which doConnect uses as the mount folder
			// name under the prefs folder.
			drive_letter.addItem(System.getProperty("crushftpdrive.share_name", System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "Home"));
		}
	}
	
    /**
     * Validates the form and logs in on the calling thread, saving prefs on success; only then
     * does a background thread map or mount the drive and keep the session alive. A failure in the
     * first part reopens the panel, shows the message, logs it and logs out, leaving connected
     * false.
     */
    public void doConnect(){
    	if( Common.machine_is_windows() ){
    		// While the Windows helper check or install runs, connecting is refused silently, so
    		// an automatic connect from startServer during that time does nothing.
    		if( proxyInstalling ){
    			return;
    		}
    	}
    	// The same client serves both the login here and the keep-alive calls in the connect
    	// thread.
    	final GenericClient c = Common.getClient(System.getProperty("crushftpdrive.base_url"), "", null);
		try{
			if( drive_username.getText().trim().equals("") ){
				throw new Exception(BraneVikDrive.l("Username is required."));
			}
			if( new String(drive_password.getPassword()).trim().equals("") ){
				throw new Exception(BraneVikDrive.l("Password is required."));
			}
			if( drive_letter.getSelectedItem().toString().trim().equals("") && headless == false ){
				throw new Exception(BraneVikDrive.l("Drive letter is required."));
			}
			
			try{
				// A client certificate in the prefs folder is used when present, with
				// clientcert.pfx taking precedence over clientcert.jks; otherwise the path is
				// reset to "".
				HTTPAuthenticator.truststore_path = "";
				if( (new File(System.getProperty("crushftpdrive.prefs", "./") + "clientcert.pfx")).exists() ){
					HTTPAuthenticator.truststore_path = System.getProperty("crushftpdrive.prefs", "./") + "clientcert.pfx";
				}else if( (new File(System.getProperty("crushftpdrive.prefs", "./") + "clientcert.jks")).exists() ){
					HTTPAuthenticator.truststore_path = System.getProperty("crushftpdrive.prefs", "./") + "clientcert.jks";
				}
				HTTPAuthenticator.setupTrustStore(c);
				// The token is cleared so login starts without an old one; afterwards, the value
				// that login left there is copied to HTTPAuthenticator.crushAuth.
				c.setConfig("crushAuth", "");
				c.login(drive_username.getText().trim(), new String(drive_password.getPassword()).trim(), "BraneVikDrive");
			}catch(Exception e){
				// A login error whose message contains "failure" is reported as wrong credentials;
				// any other error passes through unchanged.
				if( e.getMessage() != null && e.getMessage().indexOf("failure") >= 0 ){
					throw new Exception(BraneVikDrive.l("Invalid username or password."));
				}
				throw e;
			}
			HTTPAuthenticator.crushAuth = c.getConfig("crushAuth").toString();
			HTTPAuthenticator.use_compression = use_compression.isSelected();
			// userPass keeps the untrimmed password; the reconnect loop trims it before use.
			HTTPAuthenticator.userPass = new String(drive_password.getPassword());
			HTTPAuthenticator.userName = drive_username.getText().trim();
			
			HTTPAuthenticator.use_tunnel = System.getProperty("crushftpdrive.use_tunnel", "false").equals("true");
			
			prefs.put("drive_username", drive_username.getText());
			// The password is blanked first and stored only when Save password is ticked, in the
			// encryptDecrypt(..., true) form that doCancel decodes.
			prefs.put("drive_password", "");
			prefs.put("drive_save", drive_save.isSelected() + "");
			// Headless runs always store drive_auto as true and drive_auto_open as false, so the
			// next start connects automatically without trying to open a window.
			prefs.put("drive_auto", (drive_auto.isSelected() || headless) + "");
			prefs.put("drive_auto_open", (drive_auto_open.isSelected() && headless == false) + "");
			prefs.put("use_compression", use_compression.isSelected() + "");
			prefs.put("drive_letter", drive_letter.getSelectedItem());
			if( drive_save.isSelected() ){
				prefs.put("drive_password", Common.encryptDecrypt(new String(drive_password.getPassword()), true));
			}
			savePrefs(prefs);
		}catch(Exception ee){
			ee.printStackTrace();
			if( headless == false ){
				doOpenPanel();
				Common.activateFront();
				JOptionPane.showMessageDialog(thisObj, ee.getMessage());
			}
			msg(ee);
			try{
				// Logout is attempted whatever failed, and errors from it are ignored.
				if( c != null ){
					c.logout();
				}
			}catch(Exception e){
			}
			return;
		}
    	
    	
    	// Disabled while the background attempt runs; the thread's catch re-enables it on failure,
    	// and doOpenPanel later sets it from connected.
    	drive_connect_now.setEnabled(false);
		new Thread(new Runnable(){
			public void run(){
				try{
					String s = BraneVikDrive.l("%appname% is connecting to %drive_letter%:.");
					s = Common.replace_str(s, "%drive_letter%", drive_letter.getSelectedItem().toString());
					drive_status.setText(s);
					// Windows mapping. Each of up to 20 attempts first removes any mapping on the
					// letter, then maps \\host\share with the URL-encoded username. An attempt
					// succeeds only if the output has no "error" and the drive root exists.
					if( Common.machine_is_windows() && prefs.getProperty("map_drive", "true").equals("true") ){
						String localhost = System.getProperty("crushftpdrive.localhost", "127.0.0.1");
						for(int x=0;x<20;x++){
							try{
								String results = Common.exec(("net;use;/delete;"+drive_letter.getSelectedItem()).split(";"));
								results = Common.exec(("net;use;"+drive_letter.getSelectedItem()+":;\\\\" + localhost + "\\" + System.getProperty("crushftpdrive.share_name", System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "Home") + ";/user:" + Common.url_encode(drive_username.getText())).split(";"));
								if( results.toLowerCase().indexOf("error") < 0 && (new File(drive_letter.getSelectedItem()+":")).exists() ){
									Thread.sleep(500);
									s = BraneVikDrive.l("%appname% is connected to %drive_letter%:.");
									s = Common.replace_str(s, "%drive_letter%", drive_letter.getSelectedItem().toString());
									drive_status.setText(s);
									if( prefs.getProperty("drive_auto_open", "true").equals("true") && headless == false ){
										Desktop.getDesktop().open(new File(drive_letter.getSelectedItem()+":"));
									}
									break;
								}else{
									throw new Exception(results);
								}
							}catch(Exception e){
								e.printStackTrace();
								Thread.sleep(100);
								// After a failure the loop waits 100 ms, and the failure of the
								// 20th attempt (x = 19) is rethrown to the outer catch.
								if( x > 18 ){
									throw e;
								}
								if( localhost.equals("127.0.0.1") ){
									localhost = "localhost";
								}else if( localhost.equals("localhost") ){
									localhost = "127.0.0.1";
								}
							}
						}
					}else if( Common.machine_is_x() && System.getProperty("crushftpdrive.smbserver", "false").equals("false") ){
						(new File(System.getProperty("crushftpdrive.prefs", "./") + drive_letter.getSelectedItem())).mkdir();
						// The mount folder is the prefs folder plus the selected entry, which
						// setupDriveLetters set to the share name.
						final CrushFuse cf = new CrushFuse(false, System.getProperty("crushftpdrive.base_url"), System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "Home", System.getProperty("crushftpdrive.appname", "BraneVikDrive"));
						final StringBuffer status = new StringBuffer();
						// mount runs on its own thread. This thread waits 500 ms and fails only if
						// a FuseException was recorded in status by then; a later one is just
						// logged. StringBuffer is synchronized, so both threads can use it.
						Thread mount = new Thread(new Runnable(){
							public void run(){
								try{
									cf.mount(System.getProperty("crushftpdrive.prefs", "./") + drive_letter.getSelectedItem());
								}catch(FuseException e){
									status.append(e + "");
									msg(e);
								}
							}
						});
						mount.start();
						Thread.sleep(500);
						if( status.length() > 0 ){
							throw new Exception(status.toString());
						}
						s = BraneVikDrive.l("%appname% is connected to %drive_letter%:.");
						s = Common.replace_str(s, "%drive_letter%", drive_letter.getSelectedItem().toString());
						drive_status.setText(s);
						if( prefs.getProperty("drive_auto_open", "true").equals("true") && headless == false ){
							Desktop.getDesktop().open(new File(System.getProperty("crushftpdrive.prefs", "./") + drive_letter.getSelectedItem()));
						}
					}
					if( headless == false ){
						thisObj.setVisible(false);
					}
					// After one more second, the password field is cleared unless Save password is
					// ticked, and the UI switches to the connected state.
					Thread.sleep(1000);
					if( drive_save.isSelected() == false ){
						drive_password.setText("");
					}
					connected = true;
					if( disconnectdrive != null ){
						disconnectdrive.setEnabled(true);
					}
					drive_disconnect_now.setVisible(true);
					drive_letter.setEnabled(false);
					// Keep-alive loop: it wakes every second, and once the counter passes 300 it
					// lists "/" and resets, so a request goes out about every 301 seconds until
					// connected is cleared.
					int intervals = 0;
					while(connected){
						Thread.sleep(1000);
						intervals++;
						if( intervals > 300 ){
							intervals = 0;
							try{
								c.list("/", new Vector());
							}catch(SocketException e){
								while(connected){
									try{
										Thread.sleep(1000 * 10);
										if( connected == false ){
											break;
										}
										c.setConfig("crushAuth", "");
										// The password field may have been cleared after connecting; the
										// password used to connect is kept in HTTPAuthenticator.userPass.
										c.login(drive_username.getText().trim(), HTTPAuthenticator.userPass.trim(), "BraneVikDrive");
										break;
									}catch(SocketException ee){
										ee.printStackTrace();
										msg(ee);
									}
								}
								c.list("/", new Vector());
							}
						}
					}
				}catch(Exception ee){
					// A failure anywhere in the background part re-enables Connect and reports the
					// error; connected is left as it was.
					drive_connect_now.setEnabled(true);
					ee.printStackTrace();
					if( headless == false ){
						Common.activateFront();
						JOptionPane.showMessageDialog(thisObj, ee.getMessage());
					}
					msg(ee);
				}
			}
		}).start();
    }
    /**
     * Unmaps with "net use /del /y" on Windows when map_drive is "true", and force-unmounts
     * prefs-folder/share-name with diskutil when Common.machine_is_x() is true; in every other
     * case it only asks the user to disconnect by hand. Output containing "error" throws, which is
     * only logged and leaves connected and the UI unchanged; otherwise the state is reset and the
     * panel reopened.
     */
    public void doDisconnect(){
    	try{
			if( Common.machine_is_windows() && prefs.getProperty("map_drive", "true").equals("true") ){
				String results = Common.exec(("net;use;/del;/y;"+drive_letter.getSelectedItem()+":").split(";"));
				if( results.toLowerCase().indexOf("error") >= 0 ){
					throw new Exception(results);
				}
			}else if( Common.machine_is_x() ){
				// The unmount target uses the share name, which matches the folder doConnect
				// mounted because setupDriveLetters offers only that name there.
				String results = Common.exec(("diskutil;unmountDisk;force;"+new File(System.getProperty("crushftpdrive.prefs", "./")).getCanonicalPath()+"/"+System.getProperty("crushftpdrive.share_name", System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "Home")).split(";"));
				if( results.toLowerCase().indexOf("error") >= 0 ){
					throw new Exception(results);
				}
			}else{
				if( headless == false ){
					Common.activateFront();
					JOptionPane.showMessageDialog(thisObj,  BraneVikDrive.l("%appname% must be disconnected manually in the OS."));
				}
			}
			connected = false;
			if( disconnectdrive != null ) disconnectdrive.setEnabled(false);
			drive_status.setText(BraneVikDrive.l("Disconnected"));
			drive_disconnect_now.setVisible(false);
			drive_letter.setEnabled(Common.machine_is_windows());
			doOpenPanel();
    	}catch(Exception ee){
    		msg(ee);
    	}
    }
    /**
     * Discards form edits by reloading every widget from prefs, then hides the window; startServer
     * calls it to fill the form the first time. The password is decoded with encryptDecrypt(...,
     * false) and left as it was if decoding throws; drive_auto_open defaults to true and the other
     * boxes to false.
     */
    public void doCancel(){
    	drive_username.setText(prefs.getProperty("drive_username", ""));
    	try{
    		drive_password.setText(Common.encryptDecrypt(prefs.getProperty("drive_password", ""), false));
    	}catch(Exception e){
    	}
		drive_save.setSelected(prefs.getProperty("drive_save", "false").equals("true"));
		drive_auto.setSelected(prefs.getProperty("drive_auto", "false").equals("true"));
		drive_auto_open.setSelected(prefs.getProperty("drive_auto_open", "true").equals("true"));
		use_compression.setSelected(prefs.getProperty("use_compression", "false").equals("true"));
		drive_letter.setSelectedItem(prefs.getProperty("drive_letter", ""));
		if( headless == false ){
			thisObj.setVisible(false);
		}
    }
   	
	/**
	 * Showing the window is queued on the event thread (headless, there is none). On Windows it is iconified and then
	 * restored so it comes to the front. The rest runs on the caller's thread.
	 */
	public void doOpenPanel(){
		if( headless == false )
		EventQueue.invokeLater(new Runnable() {public void run(){
			if( Common.machine_is_windows() ){
				if( BraneVikDrive.this.proxyInstalling ){
					return;
				}
			}
			if( Common.machine_is_windows() ){
				thisObj.setExtendedState(Frame.ICONIFIED);
			}
			thisObj.setVisible(true);
			if( Common.machine_is_windows() ){
				thisObj.setExtendedState(Frame.NORMAL);
			}
			thisObj.toFront();
			thisObj.repaint();
			thisObj.requestFocus();
		}});
		
		// Refreshes the drive list. When connected, Common.machine_is_x() is true and the mount
		// folder is gone, it disconnects; doDisconnect then calls doOpenPanel again, which skips
		// this check once connected is false.
		setupDriveLetters();
		if( connected && Common.machine_is_x() ){
			if( (new File(System.getProperty("crushftpdrive.prefs", "./") + drive_letter.getSelectedItem())).exists() == false ){
				doDisconnect();
			}
		}
		
		// Save password can be turned off through prefs key drive_save_allow, which doLoad may
		// take from crushftpdrive.drive_save_allow.
		drive_save.setEnabled(prefs.getProperty("drive_save_allow", "true").equals("true"));
		drive_connect_now.setEnabled(connected == false);
	}
	
	/**
	 * Extracts the driver and the service scripts into the prefs folder and asks the user to run
	 * the installer as admin; it does not run them itself. bit is 64 when ProgramFiles(X86) is
	 * set, and ver is 7 when os.name contains "WINDOWS 7" or "2008", so the driver resource is
	 * tcpproxy.864, tcpproxy.832, tcpproxy.764 or tcpproxy.732.
	 */
	public void doInstallProxy(){
		int bit = 32;
		int ver = 8;
		if( System.getenv("ProgramFiles(X86)") != null ){
			bit = 64;
		}
		if( System.getProperty("os.name").toUpperCase().indexOf("WINDOWS 7") >= 0 || System.getProperty("os.name").toUpperCase().indexOf("2008") >= 0 ){
			ver = 7;
		}
		try{
			Common.streamCopier(new Common().getClass().getResourceAsStream("/com/branevik/client/smb/tcpproxy." + ver + bit), new FileOutputStream(System.getProperty("crushftpdrive.prefs", "./") + "tcpproxy.sys"), false, true, true);
			Common.streamCopier(new Common().getClass().getResourceAsStream("/com/branevik/client/smb/tcpproxy.inf"), new FileOutputStream(System.getProperty("crushftpdrive.prefs", "./") + "tcpproxy.inf"), false, true, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Common.streamCopier(new Common().getClass().getResourceAsStream("/com/branevik/client/smb/ServiceInstaller.bat"), baos, false, true, true);
			// %crushftpdrive_prefs% in the installer script is replaced by the canonical prefs
			// path, so the written script refers to the folder it sits in.
			Common.streamCopier(new ByteArrayInputStream(Common.replace_str(new String(baos.toByteArray()), "%crushftpdrive_prefs%", (new File(System.getProperty("crushftpdrive.prefs", "./"))).getCanonicalPath()).getBytes("UTF8")), new FileOutputStream(System.getProperty("crushftpdrive.prefs", "./") + "ServiceInstaller.bat"), false, true, true);
			Common.streamCopier(new Common().getClass().getResourceAsStream("/com/branevik/client/smb/ServiceUninstaller.bat"), new FileOutputStream(System.getProperty("crushftpdrive.prefs", "./") + "ServiceUninstaller.bat"), false, true, true);
			doCancel();
			Common.activateFront();
			JOptionPane.showMessageDialog(thisObj, l("Please run the installer as an admin to create the %appname% service helper."));
			if( headless == false ){
				Desktop.getDesktop().open(new File(System.getProperty("crushftpdrive.prefs", "./")));
			}
			// Re-enables the tray's Connect item, which setupSysTray disabled before starting this
			// install.
			if( mapdrive != null ) mapdrive.setEnabled(true);
		}catch(Exception e){
			e.printStackTrace();
			if( headless == false ){
				Common.activateFront();
				JOptionPane.showMessageDialog(thisObj, l("Install failed:") + e.getMessage());
			}
			msg(e);
		}
	}
	/**
	 * Dispatches tray actions by name and shows any unknown name as a message. Exit disconnects
	 * first, so the shutdown hook finds connected false if that disconnect worked.
	 */
	public void menuItemSelected(String action){
		if( action.equals("exit") ){
			if( connected ){
				doDisconnect();
			}
    		System.exit(0);
    	}else if( action.equals("install_proxy") ){
    		doInstallProxy();
    	}else if( action.equals("map_drive") ){
    		doOpenPanel();
			if( connected && headless == false ){
				Common.activateFront();
				JOptionPane.showMessageDialog(thisObj, l("%appname% must be disconnected first."));
			}
    	}else if( action.equals("disconnect_drive") ){
    		doDisconnect();
    	}else if( action.equals("installautostart") ){
    		// The .jnlp to copy comes from jnlpx.origFilenameArg when it is set; otherwise the
    		// user picks it. Cancelling leaves src_path null, so new File(null) throws
    		// NullPointerException and the catch shows "Install failed".
    		String src_path = System.getProperty("jnlpx.origFilenameArg");
    		if( src_path == null ){
    			JFileChooser chooser = new JFileChooser("./"); 
    			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); 
    			chooser.setMultiSelectionEnabled(false); 
    			chooser.setDialogTitle(l("Please select your %appname%.jnlp file that you downloaded."));
    			int returnVal = chooser.showOpenDialog(thisObj); 
    			File selected = chooser.getSelectedFile();
    			if(returnVal == JFileChooser.APPROVE_OPTION) { 
    				src_path = selected.getPath();
    			}
    		}
    		msg("Using source file:" + src_path);
    		System.out.println("Using source file:" + src_path);
    		File dst = getAutoStartLoc();
    		try{
    			File src = new File(src_path);
    			Common.copy(src.getPath(), dst.getPath(), true);
    			// These two items exist only on Windows, where setupSysTray creates them; that is
    			// also the only place these actions can come from.
    			installautostart.setEnabled(false);
    			removeautostart.setEnabled(true);
    			if( headless == false ){
	    			Common.activateFront();
					JOptionPane.showMessageDialog(thisObj, l("%appname% is configured to start at login now."));
    			}
    		}catch(Exception ee){
				ee.printStackTrace();
				if( headless == false ){
					Common.activateFront();
					JOptionPane.showMessageDialog(thisObj, l("Install failed:") + ee.toString());
				}
    		}
    	}else if( action.equals("removeautostart") ){
    		File dst = getAutoStartLoc();
    		// The items are toggled before the delete, whatever its result; only the message
    		// depends on whether a file was removed.
    		removeautostart.setEnabled(false);
			installautostart.setEnabled(true);
    		if( dst.delete() ){
    			if( headless == false ){
    				Common.activateFront();
    				JOptionPane.showMessageDialog(thisObj, l("%appname% is not configured to start at login now."));
    			}
    		}else{
    			if( headless == false ){
    				Common.activateFront();
    				JOptionPane.showMessageDialog(thisObj, l("%appname% was not configured to start at login."));
    			}
    		}
    	}else{
    		if( headless == false ){
    			Common.activateFront();
    			JOptionPane.showMessageDialog(thisObj, action);
    		}
    	}
	}
	/**
	 * The startup entry is appname+".jnlp" in the Startup folder under the APPDATA directory,
	 * reached through its canonical path.
	 */
	public File getAutoStartLoc(){
		File dst = new File(System.getenv("APPDATA"));
		System.out.println(dst);
		try{
			dst = new File(dst.getCanonicalPath() + "/Microsoft/Windows/Start Menu/Programs/Startup/" + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + ".jnlp");
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return dst;
	}
	/**
	 * Builds the tray icon and menu unless the app is headless or crushftpdrive.systray is not
	 * "true". On Windows it then queries the two helper services and starts the helper install
	 * when both are missing or stopped.
	 */
	public void setupSysTray(){
		try {
			if( System.getProperty("crushftpdrive.systray", "true").equals("true") && headless == false ){
				String ext = "png";
				File iconFile = new File(System.getProperty("crushftpdrive.prefs", "./") + "icon." + ext);
				iconFile = new File(iconFile.getCanonicalPath());
				// A missing icon is downloaded from the server, trying two paths per round for up
				// to 3 rounds, or else copied from the bundled icon.png; once present, the file is
				// reused on later starts.
				if( iconFile.exists() == false ){
					boolean gotOne = false;
					for(int x=0;x<3;x++){
						GenericClient c = Common.getClient(System.getProperty("crushftpdrive.base_url"), "", null);
						try{
							InputStream in = c.download("/WebInterface/BraneVikDrive/" + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "." + ext, 0, -1, true);
							Common.streamCopier(in, new FileOutputStream(iconFile), false, true, true);
							c.close();
							gotOne = true;
							break;
						}catch(Exception e){
							if( c != null ){
								c.close();
							}
							e.printStackTrace();
							try{
								InputStream in = c.download("/WebInterface/" + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + "/icon." + ext, 0, -1, true);
								Common.streamCopier(in, new FileOutputStream(iconFile), false, true, true);
								c.close();
								gotOne = true;
								break;
							}catch(Exception e1){
								if( c != null ){
									c.close();
								}
								e1.printStackTrace();
							}
						}
					}
					if( gotOne == false ){
						Common.streamCopier(new Common().getClass().getResourceAsStream("/com/branevik/client/smb/icon.png"), new FileOutputStream(iconFile), false, true, true);
					}
				}
				
	   		    PopupMenu popup = new PopupMenu();
	   		    TrayIcon trayIcon = null;
	   		    
	   		    BufferedImage image = ImageIO.read(iconFile);
	   		    if( image != null ){
	   		    	// The icon is scaled to 20 by 20; TYPE_CUSTOM is replaced by TYPE_INT_ARGB
	   		    	// because a BufferedImage cannot be created with TYPE_CUSTOM.
	   		    	BufferedImage resizedImage = new BufferedImage(20, 20, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
					Graphics2D g = resizedImage.createGraphics();
					g.drawImage(image, 0, 0, 20, 20, null);
					g.dispose();
					trayIcon = new TrayIcon(resizedImage,System.getProperty("crushftpdrive.appname", "BraneVikDrive"));
	   		    }else{
	   		    	trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(new File(System.getProperty("crushftpdrive.prefs", "./") + "icon." + ext).toURI().toURL()),System.getProperty("crushftpdrive.appname", "BraneVikDrive"));
	   		    }
		    	trayIcon.setImageAutoSize(true);
		    	final SystemTray tray = SystemTray.getSystemTray();
	
		    	// addMenuItem inserts at position 0, so the menu lists items in reverse order of
		    	// adding: Connect..., Disconnect Drive, then on Windows Remove and Install Startup
		    	// Shortcut, then Exit.
		    	addMenuItem(popup, l("Exit"), "exit");
		    	if( Common.machine_is_windows() ){
		    		installautostart = addMenuItem(popup, l("Install Startup Shortcut"), "installautostart");
		    		removeautostart = addMenuItem(popup, l("Remove Startup Shortcut"), "removeautostart");
		    		// Only one of the two shortcut items is enabled, depending on whether the
		    		// startup file already exists.
		    		if( getAutoStartLoc().exists() ){
		    			installautostart.setEnabled(false);
		    		}else{
		    			removeautostart.setEnabled(false);
		    		}
		    	}
		    	disconnectdrive = addMenuItem(popup, l("Disconnect Drive"), "disconnect_drive");
		    	// Disconnect stays off until the connect thread succeeds.
		    	disconnectdrive.setEnabled(false);
		    	mapdrive = addMenuItem(popup, l("Connect..."), "map_drive");

		    	trayIcon.setPopupMenu(popup);
		    	trayIcon.addMouseListener(new MouseListener(){
					public void mouseClicked(MouseEvent e) {
						if( Common.machine_is_windows() ){
							// On Windows a double click opens the connect panel; other platforms
							// use the menu only.
							if( e.getClickCount() == 2 ){
								menuItemSelected("map_drive");
							}
						}
					}
					public void mouseEntered(MouseEvent e) {
					}
					public void mouseExited(MouseEvent e) {
					}
					public void mousePressed(MouseEvent e) {
					}
					public void mouseReleased(MouseEvent e) {
					}
				});

		    	tray.add(trayIcon);
			}
			if( Common.machine_is_windows() ){
				// The flag is raised before the queries so that doConnect and doOpenPanel wait;
				// this branch also runs when headless.
				proxyInstalling = true;
				Process proc = Runtime.getRuntime().exec("sc;query;tcpproxy".split(";"));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Common.streamCopier(proc.getInputStream(), baos, false, true, true);
				String proxyQuery = new String(baos.toByteArray());
				proc = Runtime.getRuntime().exec(("sc;query;"+System.getProperty("crushftpdrive.appname", "BraneVikDrive")+"Helper").split(";"));
				baos = new ByteArrayOutputStream();
				Common.streamCopier(proc.getInputStream(), baos, false, true, true);
				final String helperQuery = new String(baos.toByteArray());
				// The install starts only when both services report the same state among FAILED,
				// OPENSERVICE and STOPPED. The flag is cleared at once on the other path, and
				// after doInstallProxy returns on this one.
				if( (proxyQuery.toUpperCase().indexOf("FAILED") >= 0 && helperQuery.toUpperCase().indexOf("FAILED") >= 0) || (proxyQuery.toUpperCase().indexOf("OPENSERVICE") >= 0 && helperQuery.toUpperCase().indexOf("OPENSERVICE") >= 0) || (proxyQuery.toUpperCase().indexOf("STOPPED") >= 0 && helperQuery.toUpperCase().indexOf("STOPPED") >= 0) ){
					if( mapdrive != null ) mapdrive.setEnabled(false);
					new Thread(new Runnable(){
						public void run(){
							doCancel();
							doInstallProxy();
							proxyInstalling = false;
						}
					}).start();
					// doCancel is also queued on the event thread, so the form is refreshed and
					// hidden there while the install runs.
					EventQueue.invokeLater(new Runnable() {public void run(){
						doCancel();
					}});
				}else{
					proxyInstalling = false;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			if( headless == false ){
				Common.activateFront();
				JOptionPane.showMessageDialog(thisObj, e.getMessage());
			}
			msg(e);
		}
	}
	/**
	 * Returns the item so callers can enable or disable it later; each click calls
	 * menuItemSelected with the given action string.
	 */
	public MenuItem addMenuItem(PopupMenu popup, String label, final String action){
		MenuItem mi = new MenuItem(label);
		popup.insert(mi, 0);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				menuItemSelected(action);
			}
		});
		return mi;
	}
	/**
	 * Zips the current log file into the prefs folder under the name l("drive.zip"). With a UI it
	 * then opens a blank mail with a subject and body, and opens the prefs folder so the user can
	 * attach the zip. Errors are shown and logged, not rethrown.
	 */
	public static void doSupportEmail() throws Exception{
		try{
			Vector zip = new Vector();
			Properties item = new Properties();
			item.put("url", (new File(System.getProperty("crushftpdrive.prefs", "./") + System.getProperty("crushftpdrive.appname", "BraneVikDrive") + ".log")).getCanonicalFile().toURI().toURL().toExternalForm());
			zip.addElement(item);
			Common.zip(new File(System.getProperty("crushftpdrive.prefs", "./")).getCanonicalPath() + "/", zip, (new File(System.getProperty("crushftpdrive.prefs", "./") + BraneVikDrive.l("drive.zip"))).getCanonicalPath());

			if( headless == false ){
				// Spaces become %20 because the URI constructor rejects raw spaces; no other
				// characters in the localized text are encoded.
				Desktop.getDesktop().mail(new URI("mailto:?ignore=false&subject=" + Common.replace_str(BraneVikDrive.l("Drive Logs")," ", "%20") + "&body=" + Common.replace_str(BraneVikDrive.l("Please attach drive.zip file.")," ", "%20")));
			}
			if( headless == false ){
				Desktop.getDesktop().open(new File(System.getProperty("crushftpdrive.prefs", "./")));
			}
		}catch(Exception ee){
			ee.printStackTrace();
			if( headless == false ){
				Common.activateFront();
				JOptionPane.showMessageDialog(thisObj, BraneVikDrive.l("Email request failed:") + ee.toString());
			}
			msg(ee);
		}
	}
}
