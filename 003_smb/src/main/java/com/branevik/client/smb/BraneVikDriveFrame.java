package com.branevik.client.smb;

import javax.swing.JFrame;

/**
 * The drive's connect panel window; BraneVikDrive lays out its fields and buttons in it. Closing it
 * only hides it, the drive keeps running in the tray.
 */
public class BraneVikDriveFrame extends JFrame {
}
