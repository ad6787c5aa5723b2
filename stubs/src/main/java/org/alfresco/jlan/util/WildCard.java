// Stand-in for Alfresco JLAN's org.alfresco.jlan.util.WildCard (JLAN is not served): an SMB search
// pattern, "*" any run of characters and "?" one character; "*.*" matches every name as in DOS.
package org.alfresco.jlan.util;

import java.util.regex.Pattern;

public class WildCard {
	Pattern pattern;

	public WildCard(String pattern, boolean caseSensitive) {
		StringBuffer re = new StringBuffer();
		for (char c : (pattern.equals("*.*") ? "*" : pattern).toCharArray())
			re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		this.pattern = Pattern.compile(re.toString(), Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE));
	}

	public boolean matchesPattern(String name) {
		return name != null && pattern.matcher(name).matches();
	}

	public static boolean containsWildcards(String s) {
		return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
	}
}
