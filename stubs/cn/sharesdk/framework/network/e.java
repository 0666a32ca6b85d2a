// Stand-in for the framework that loads the plug-in: a name and its value.
package cn.sharesdk.framework.network;

public class e<T> {
	public String a;
	public T b;

	public e(String name, T value) {
		a = name;
		b = value;
	}
}
