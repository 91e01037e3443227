/*
 * Wraps one package-visible int field named value.
 */
package cyvomex;

public final class IntBox {
	
	int value;
	
	public IntBox(int v) {
	}

}
