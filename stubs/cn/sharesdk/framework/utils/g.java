// Stand-in for the framework that loads the plug-in: its percent encoder, handed on to Guava's.
package cn.sharesdk.framework.utils;

import com.google.common.net.PercentEscaper;

public class g {
	private final PercentEscaper escaper;

	public g(String safeChars, boolean plusForSpace) {
		escaper = new PercentEscaper(safeChars, plusForSpace);
	}

	public String escape(String text) {
		return escaper.escape(text);
	}
}
