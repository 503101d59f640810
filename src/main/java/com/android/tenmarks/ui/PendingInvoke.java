/*
 * Holds a pending call as an index, a method name, optional Bundle arguments and a tag, created
 * only through the static get factories. equals and hashCode cover all four fields, so two
 * instances with the same values are treated as duplicates in sets and maps.
 */
package com.android.tenmarks.ui;

import android.os.Bundle;

public class PendingInvoke {
	private PendingInvoke(int index, String method, Bundle args, Object tag) {
		this.index = index;
		this.method = method;
		this.args = args;
		this.tag = tag;
	}

	public int index;
	public String method;
	public Bundle args;
	public Object tag;

	public static PendingInvoke get(int item, String method) {
		// Shorthand that leaves args and tag null.
		return get(item, method, null, null);
	}

	public static PendingInvoke get(int item, String method, Bundle args, Object tag) {
		PendingInvoke pendingInvoke = new PendingInvoke(item, method, args, tag);
		return pendingInvoke;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		PendingInvoke that = (PendingInvoke) o;

		// Fields are compared in order, and null fields match only another null.
		if (index != that.index)
			return false;
		if (method != null ? !method.equals(that.method) : that.method != null)
			return false;
		if (args != null ? !args.equals(that.args) : that.args != null)
			return false;
		if (tag != null ? !tag.equals(that.tag) : that.tag != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier fold over the four fields. With index 2 and every other
		// field null, it goes 2, then 62, then 1922, then 59582.
		int result = index;
		result = 31 * result + (method != null ? method.hashCode() : 0);
		result = 31 * result + (args != null ? args.hashCode() : 0);
		result = 31 * result + (tag != null ? tag.hashCode() : 0);
		return result;
	}
}
