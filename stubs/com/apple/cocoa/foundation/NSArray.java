// Stand-in for the Cocoa-Java bridge's NSArray, which only Mac OS X shipped:
// an immutable list holding just the members that this project calls.
package com.apple.cocoa.foundation;

public class NSArray {
	private final Object[] objects;

	public NSArray(Object[] objects) {
		this.objects = objects.clone();
	}

	public int count() {
		return objects.length;
	}

	public Object objectAtIndex(int index) {
		return objects[index];
	}
}
