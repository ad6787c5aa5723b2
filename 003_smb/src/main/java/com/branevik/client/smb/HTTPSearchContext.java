package com.branevik.client.smb;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.Vector;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.filesys.FileAttribute;
import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileName;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.alfresco.jlan.smb.server.disk.JavaFileDiskDriver;
import org.alfresco.jlan.util.WildCard;

/**
 * HTTPSearchContext class.
 * Search context for searching folders on the remote server through
 * an HTTP client.
 *
 */
public class HTTPSearchContext extends SearchContext {    // Parent directory details 
	private Properties p_root;


	//	Current index and file/folder list
	private Object[] m_list;
	private int m_idx;


	// Search attributes
	private int m_attr;
	private boolean m_single;


	// Wildcard filter
	private WildCard m_wildcard;
	private String m_relPath;
	SrvSession sess = null;

	/**
	 * Construct an HTTP search context for the specified session
	 *
	 * @param sess      Server session
	 */
	protected HTTPSearchContext(SrvSession sess) {
		this.sess = sess;
	}


	/**
	 * Return the current search position as the resume id.
	 *
	 * @return int
	 */
	public int getResumeId() {
		return m_idx;
	}

	public boolean hasMoreFiles() {
		// Check if this is a single file search
		if ( m_single && m_idx > 0) return false;

		// Check if there are more files available
		if ( m_list != null && m_idx >= m_list.length)
			return false;
		return true;
	}

	/**
	 * Initialize the search using the specified search path and attributes
	 *
	 * @param path String
	 * @param attr int
	 * @exception FileNotFoundException Invalid search path
	 */
	public final void initSearch(String path, int attr)
			throws FileNotFoundException {
		// Save the file/folder attributes to search for
		m_attr = attr;

		// Split the path to get the search folder and pattern
		String[] pathStr = FileName.splitPath(path, java.io.File.separatorChar);
		
		// Path relative to the share base, with backslashes turned into slashes for the remote
		// client.
		String rPath = path.substring(HTTPDriver.getBase(sess).length()).replace('\\', '/');
		String pattern = "";
		// When the path has a wildcard, the last element is split off as the pattern and the rest
		// is kept as the folder.
		if (rPath.indexOf("*")>=0){
			pattern = Common.last(rPath);
			rPath = Common.all_but_last(rPath);
		}
		// Set the wildcard filter, if specified
		if ( pathStr[1] != null)
			setSearchString(pathStr[1]);

		// Get the details to determine if it is a file or folder
		// Check if the search is for a single file
		GenericClient c = null;
		try{
			c = HTTPDriver.getClient(sess);
			p_root = c.stat(rPath);
			if ( p_root == null)
				throw new FileNotFoundException( path);
			// A name without wildcards is a single-entry search on the stat result.
			if ( pathStr[1] != null && WildCard.containsWildcards( pathStr[1]) == false) { 
				setSingleFileSearch( true);
			}
			else if (p_root != null && p_root.getProperty("type").equalsIgnoreCase("DIR")) {
				// Check if we are searching for all files, do not use the wildcard search in this case
				if ( pathStr[1] == null)
					setSingleFileSearch( true);
				else {
					try{
					Vector list = new Vector();
					c.list(rPath, list);
					m_list = list.toArray();
					}catch(Exception e){
						e.printStackTrace();
					}
					// A failed listing leaves m_list null and is reported as not found.
					if ( m_list == null)
						throw new FileNotFoundException( path);
					setSingleFileSearch( false);
					m_wildcard = new WildCard( pathStr[1], false);
				}
			
			}
		}catch(Exception e ){ 
			// Set the error
			throw new FileNotFoundException( e.toString());
		}finally {
			// The client is released on every path, including failure.
			HTTPDriver.releaseClient(sess, c);
		}

		// Start at the first entry
		m_idx = 0;
	}


	/**
	 * Determine if this is a single file search, or are we searching using a
	 * wildcard filter.
	 *
	 * @return boolean
	 */
	protected final boolean isSingleFileSearch() {
		return m_single;
	}


	/**
	 * Determine if the search is valid
	 *
	 * @return boolean
	 */
	public final boolean isValidSearch() {
		if ( p_root != null)
			return true;
		return false;
	}


	/**
	 * Copy the file information to the file info object.
	 *
	 * @param info FileInfo
	 * @return boolean
	 */
	public boolean nextFileInfo(FileInfo info) {
		// Make sure the file/folder list is valid
		boolean infoValid = false;

		// Check if this is a single file search
		if ( isSingleFileSearch()) {
			// Check if the entry has been processed
			if ( m_idx == 0) {
				// Bump the file index
				m_idx++;

				// Fill in the file information
				int fattr = 0;
				long flen = 0L;

				if (p_root.getProperty("type").equalsIgnoreCase("DIR")) {
					fattr = FileAttribute.Directory;
				}
				else {
					flen = Long.parseLong(p_root.getProperty("size"));
				}

				// Set the file information
				info.setFileName(p_root.getProperty("name"));
				info.setSize(flen);
				info.setFileAttributes(fattr);
				info.setFileId( p_root.getProperty("url").hashCode());

				// Only a modify date is available
				long modifyDate = Long.parseLong( p_root.getProperty("modified", ""+System.currentTimeMillis()));
				info.setModifyDateTime(modifyDate);
				info.setChangeDateTime(modifyDate);

				// The creation date is the global create time, capped at the modify date so
				// creation never comes after modification.
				long dummyCreate = JavaFileDiskDriver.getGlobalCreateDateTime();
				if ( dummyCreate > modifyDate)
					dummyCreate = modifyDate;
				info.setCreationDateTime(dummyCreate);
				infoValid = true;
			}
		}
		else if ( m_list != null) {
			// Check if there are more file/folder details to return
			boolean foundMatch = false;

			if ( m_idx < m_list.length) {

				// Get the current file/folder details
				Properties p = (Properties) m_list[m_idx++];

				//	Check if the file matches the search wildcard pattern
				while (foundMatch == false && p != null) {

					if ( m_wildcard.matchesPattern( p.getProperty("name"))) {
						// Check if this object is a folder
						if (FileAttribute.hasAttribute( m_attr, FileAttribute.Directory) && p.getProperty("type").equalsIgnoreCase("DIR")) {
							foundMatch = true;
						}
						else if ( p.getProperty("type").equalsIgnoreCase("FILE")) {
							foundMatch = true;
						}
					}
					if (foundMatch == false) {
						if ( m_idx < m_list.length) {
							p = (Properties) m_list[m_idx++];
						}
						else {
							p = null;
						}
					}
				}


				// Check if we found a match
				if (p != null) {
					// Found a match

					// Fill in the file information
					int fattr = 0;
					long flen = 0L;
					String fname = p.getProperty("name");
					if (p.getProperty("type").equalsIgnoreCase("DIR")) { 
						fattr = FileAttribute.Directory; 
						// Names starting with a dot are hidden, as are Desktop.ini and Thumbs.db
						// among files.
						if ( fname.startsWith( ".")) {
							fattr += FileAttribute.Hidden;
						}
					}
					else { 
						flen = Long.parseLong(p.getProperty("size"));
						if ( fname.equalsIgnoreCase("Desktop.ini") || fname.equalsIgnoreCase("Thumbs.db") || fname.startsWith( ".")) {
							fattr += FileAttribute.Hidden;
						}
					}

					// Set the file information
					info.setFileName(p.getProperty("name"));
					info.setSize(flen);
					info.setFileAttributes(fattr);

					// Set the file id as a combination of the folder path plus the file name
					StringBuffer relPath = new StringBuffer();
					// The id is the hash of the relative folder plus the name, e.g. "\docs\" +
					// "a.txt".
					relPath.append( m_relPath);
					relPath.append( p.getProperty("name"));
					info.setFileId( relPath.toString().hashCode());

					// Only a modify date is available
					long modifyDate = Long.parseLong( p.getProperty("modified", ""+System.currentTimeMillis()));
					info.setModifyDateTime(modifyDate);
					info.setChangeDateTime(modifyDate);

					long dummyCreate = JavaFileDiskDriver.getGlobalCreateDateTime();
					if ( dummyCreate > modifyDate)
						dummyCreate = modifyDate;
					info.setCreationDateTime(dummyCreate);
					infoValid = true;
				}
			}
		}

		// Return the file information status
		return infoValid;
	}


	/**
	 * Return the next file name from the search
	 *
	 * @return String
	 */
	public String nextFileName() {
		// A single-entry search, or a search on something that is not a folder, returns that one
		// name
		if ( isSingleFileSearch() || p_root.getProperty("type").equalsIgnoreCase("DIR") == false) {
			if ( m_idx == 0) {
				m_idx++;
				return p_root.getProperty("name");
			}
		}

		// Make sure the file/folder list is valid
		else if ( m_list != null) {
			// Check if there are more file/folder details to return
			if ( m_idx < m_list.length) {
				// Get the current file/folder details
				Properties p = (Properties) m_list[m_idx++];
				String fname = p.getProperty("name");
				// Entries are consumed until one matches; null means the list is exhausted.
				while (m_wildcard.matchesPattern(fname) == false) {
					// Bump the item index and get the details of the next file
					if ( m_idx < m_list.length) {
						p = (Properties) m_list[m_idx++];
						fname = p.getProperty("name");
					}
					else
						// No more files/folders match the wildcard pattern
						return null;
				}

				// Return the filename
				return fname;
			}
		}

		// No more files available
		return null;
	}


	/**
	 * Restart the search at the specified file
	 *
	 * @param resumeId int
	 * @return boolean
	 */
	public boolean restartAt(int resumeId) {
		// Check if the file/folder list is valid
		if ( m_list != null && resumeId < m_list.length) {
			// Set the search to continue at the given file index
			m_idx = resumeId;
			return true;
		}
		return false;
	}


	/**
	 * Restart the search at the specified file
	 *
	 * @param info FileInfo
	 * @return boolean
	 */
	public boolean restartAt(FileInfo info) {
		// Scan the file/folder list and search for the required file.
		boolean restartOK = false;
		// Scans backward from the entry before the current position down to index 0.
		m_idx--;

		if ( m_list != null) {
			while ( m_idx >= 0 && restartOK == false) {
				Properties p = (Properties) m_list[m_idx];

				if ( p.getProperty("name").compareTo( info.getFileName()) == 0) {
					restartOK = true;
				}
				else
					// Move to the previous file in the array
					m_idx--;
			}
		}
		return restartOK;
	}


	/**
	 * Set the single file/folder search state.
	 *
	 * @param single boolean
	 */
	protected final void setSingleFileSearch(boolean single) {
		m_single = single;
	}


	/**
	 * Return the count of files found by the search
	 *
	 * @return int
	 */
	public int numberOfEntries() {
		if ( isSingleFileSearch())
			return 1;
		else if ( m_list != null)
			return m_list.length;
		// -1 means no listing is available.
		return -1;
	}


	/**
	 * Set the relative path to the folder being searched. The relative path is
	 * used to generate a unique id for each file entry.
	 *
	 * @param relPath String
	 */
	public final void setRelativePath(String relPath) {
		// Save the relative path
		m_relPath = relPath;

		// Make sure the relative path ends with a folder separator
		if (m_relPath != null && m_relPath.endsWith("\\") == false)
			m_relPath += "\\";
	}
}
