package com.belravan.ext.amazonaws.util;

import java.util.Enumeration;

public final class Arrays {

	/**
	 * size must equal the number of remaining elements; fewer slots throw, more leave trailing
	 * nulls.
	 */
	public static String[] toStringArray(Enumeration enumeration, int size) {
		String[] stringArray = new String[size];
		int index = 0;
		while (enumeration.hasMoreElements()) {
			stringArray[index++] = (String) enumeration.nextElement();
		}
		return stringArray;
	}

	/**
	 * Stable merge sort by String.compareTo; the copy is the scratch source and the result lands
	 * in a.
	 */
	public static void sort(String[] a) {
		String[] s = new String[a.length];
		System.arraycopy(a, 0, s, 0, a.length);
		mergeSort(s, a, 0, a.length, 0);
	}

	/**
	 * Sorts dest[low, high), with src holding the same values at index plus off. Each level swaps
	 * src and dest, so halves are sorted into src and merged back into dest.
	 */
	private static void mergeSort(String src[], String dest[], int low,
			int high, int off) {
		int length = high - low;
		// Insertion sort on smallest arrays
		if (length < 7) {
			for (int i = low; i < high; i++)
				for (int j = i; j > low && dest[j - 1].compareTo(dest[j]) > 0;
						j--)
					swap(dest, j, j - 1);
			return;
		}
		int destLow = low;
		int destHigh = high;
		low += off;
		high += off;
		int mid = (low + high) >>> 1;
		mergeSort(dest, src, low, mid, -off);
		mergeSort(dest, src, mid, high, -off);
		// If list is already sorted, just copy from src to dest.
		// This is an optimization that results in faster sorts for nearly
		// ordered lists.
		if (src[mid - 1].compareTo(src[mid]) <= 0) {
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}
		// Merge sorted halves (now in src) into dest
		for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
			// Ties take the left element, which keeps the sort stable.
			if (q < high && (p >= mid || src[p].compareTo(src[q]) > 0))
				dest[i] = src[q++];
			else
				dest[i] = src[p++];
		}
	}

	private static void swap(Object x[], int a, int b) {
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

}
