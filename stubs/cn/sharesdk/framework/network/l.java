// Stand-in for the framework that loads the plug-in: a request body of text.
package cn.sharesdk.framework.network;

public class l {
	private final StringBuilder text = new StringBuilder();

	public l a(String part) {
		text.append(part);
		return this;
	}

	public String toString() {
		return text.toString();
	}
}
