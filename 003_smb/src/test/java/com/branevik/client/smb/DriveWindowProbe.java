package com.branevik.client.smb;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import com.branevik.client.Common;

/**
 * Run by DriveWindowTest on an X display: starts the drive with its window (args: base folder, and
 * "tray" when a tray host runs), then does what a person would and prints what the screen shows.
 */
public class DriveWindowProbe {
	static void until(BooleanSupplier done, String what) throws Exception {
		for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				throw new Exception("timed out waiting for " + what);
	}

	public static void main(String[] args) throws Exception {
		try {
			if (args[1].equals("tray"))
				until(() -> SystemTray.isSupported(), "the tray host");
			new Thread(() -> BraneVikDrive.main(new String[] { args[0] })).start();
			if (args[1].equals("tray")) {
				until(() -> SystemTray.getSystemTray().getTrayIcons().length == 1, "the tray icon");
				PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
				StringBuffer labels = new StringBuffer();
				MenuItem connect = null;
				for (int x = 0; x < menu.getItemCount(); x++) {
					labels.append(menu.getItem(x).getLabel()).append('|');
					if (menu.getItem(x).getLabel().equals("Connect..."))
						connect = menu.getItem(x);
				}
				System.out.println("menu:" + labels);
				until(() -> Common.System2.get("com.branevik.client.smb.BraneVikDrive.session_log") != null, "the end of the start");
				final MenuItem mi = connect;
				EventQueue.invokeAndWait(() -> {
					for (ActionListener l : mi.getActionListeners())
						l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand()));
				});
				until(() -> BraneVikDrive.thisObj.isShowing(), "the panel");
				StringBuffer shown = new StringBuffer();
				EventQueue.invokeAndWait(() -> {
					for (Component c : BraneVikDrive.thisObj.getContentPane().getComponents())
						if (c.isVisible())
							shown.append(c.getClass().getSimpleName()).append(c instanceof JLabel ? ":" + ((JLabel) c).getText() : c instanceof AbstractButton ? ":" + ((AbstractButton) c).getText() : "").append('|');
				});
				System.out.println("panel:" + shown);
			} else {
				until(() -> dialog() != null, "the message");
				System.out.println("dialog shown");
				EventQueue.invokeAndWait(() -> button(dialog()).doClick());
				until(() -> Common.System2.get("com.branevik.client.smb.BraneVikDrive.session_log") != null, "the server");
				System.out.println("serving");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.exit(0);
		}
	}

	static JDialog dialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		return null;
	}

	static JButton button(Component c) {
		if (c instanceof JButton)
			return (JButton) c;
		if (c instanceof java.awt.Container)
			for (Component k : ((java.awt.Container) c).getComponents())
				if (button(k) != null)
					return button(k);
		return null;
	}
}
