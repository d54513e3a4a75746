/*
 * Stand-in for the loader of a native-code protector. stub(int) would load the protected native
 * code; none exists on this machine, so it does nothing, and nothing is decoded.
 */
package np.dcc.protect;

public final class EntryPoint {
	public static void stub(int index) {
	}
}
