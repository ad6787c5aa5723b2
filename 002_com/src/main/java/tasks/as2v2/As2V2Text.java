package tasks.as2v2;

/** Makes outside text safe to put into AS2 error messages and logs. */
public class As2V2Text {
	/** The text with line breaks and other control characters turned into spaces. */
	public static String clean(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			sb.append(Character.isISOControl(c) ? ' ' : c);
		}
		return sb.toString();
	}

	/** The text with the user:password@ part of any URL in it removed. */
	public static String stripUserInfo(String s) {
		if (s == null)
			return null;
		return s.replaceAll("([A-Za-z][A-Za-z0-9+.-]*://)[^/@\\s]*@", "$1");
	}
}
