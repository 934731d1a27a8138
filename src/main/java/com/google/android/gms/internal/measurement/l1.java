/*
 * Four methods, h, i, j and k, each call b() first and then one method on u cast to m1_2.
 */
package com.google.android.gms.internal.measurement;

public final class l1 extends f2_2 {
	public final void h() {
		b();
		((m1_2) u).A();
	}
	
	public final void i() {
		b();
		((m1_2) u).C();
	}
	
	public final void j() {
		b();
		((m1_2) u).E();
	}
	
	public final void k() {
		b();
		((m1_2) u).G();
	}
	
	public l1(g2_2 builder) {
		super(builder);
	}
}
