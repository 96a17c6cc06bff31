/*
 * Holds two public, mutable values, either of which may be null, and compares and hashes them by
 * value.
 */
package com.intel.inde.mp.domain;

public class Pair<T, U>
{
	public T left;
	public U right;

	public Pair(T left, U right)
	{
		this.left = left;
		this.right = right;
	}

	public String toString()
	{ 
		return "(" + (left == null ? "NULL" : left.toString()) + ", " + (right == null ? "NULL" : right.toString()) + ")"; 
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) 
		{
			return true;
		}

		if (!(obj instanceof Pair))
		{
			return false;
		}

		Pair<T, U> pair = (Pair<T, U>) obj;

		// Each side matches only when both are null or left.equals holds, so null equals only
		// null.
		return !((left == null && pair.left != null) ||
			(left != null && pair.left == null) ||
			(left != null && !left.equals(pair.left))) &&
			!((right == null && pair.right != null) ||
			(right != null && pair.right == null) ||
			(right != null && !right.equals(pair.right)));
	}

	@Override
	public int hashCode()
	{
		// Left's hash seeds the result and right is folded in: hashes 2 and 3 give 2*31+3 = 65,
		// and a null side adds nothing.
		int hashCode = 0;

		if (left != null)
			hashCode = left.hashCode();

		if (right != null)
			hashCode = (hashCode*31) + right.hashCode();

		return hashCode;
	}
}
