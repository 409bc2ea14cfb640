package com.ixdanix.spilsdk.utils.other;

import java.util.ArrayList;

/**
 * A list that keeps only its newest elements: adding past the maximum size drops the oldest ones.
 */
public class LimitedSizeQueue<E> {

	/**
	 * Only add keeps the size limit and locks. Callers that change the list directly do neither.
	 */
	public ArrayList<E> list = new ArrayList<>();
	private int maxSize;

	public LimitedSizeQueue(int maxSize) {

		this.maxSize = maxSize;
	}

	public synchronized void add(E element) {

		list.add(element);
		// A loop rather than one removal, so a maxSize of 0 or less keeps the list empty.
		while (list.size() > maxSize) {
			list.remove(0);
		}
	}
}
