/*
 * Stores char arrays under int keys in a hash table with chained buckets, whose count the
 * constructor fixes and which never grows. put, remove and get all pick a bucket as key modulo
 * capacity, moved into range for negative keys, and all three synchronize on the instance.
 */
package unnamed;

public final class IntCharCache 
{
	private int capacity;
	private int size;
	private Entry[] buckets;
	private static byte[] PRIME_STEPS =
	{ -1, 1, 1, 1, 3, 1, 3, 1, 5, 3, 3, 9, 3, 1, 3, 19, 15, 1, 5, 1, 3, 9, 3,15, 3, 39, 5, 39, 57, 3, 35, 19 };

	// chained bucket entry
	private static final class Entry
	{
		public int key;
		public char[] chars;
		public Entry next;

		Entry(int key, char[] chars)
		{
			this.key = key;
			this.chars = chars;
		}
	}

	/**
	 * Doubles capacity from 2 until capacity minus PRIME_STEPS[i] reaches size, then subtracts
	 * that step. For size 10 the loop stops at 16 with step 3, giving 13 buckets; size 0 gives 1.
	 */
	public IntCharCache(int size) {
		int i = 1;

		capacity = 2;
		while (capacity - PRIME_STEPS[i] < size) {
			i++;
			capacity *= 2;
		}

		capacity -= PRIME_STEPS[i];
		buckets = new Entry[capacity];
		this.size = 0;
	}

	public synchronized void put(int key, char[] value) {
		int index = key % capacity;

		
		// Java's % keeps the sign of key, so -5 with 13 buckets gives -5, which becomes 8.
		if (index < 0) 
		{
			index += capacity;
		}

		Entry e;

		if ((e = buckets[index]) == null) 
		{
			buckets[index] = new Entry(key, value);
		} else 
		{
			// A key already in the chain gets the new chars in place
			while (e.next != null && e.key != key)
			{
				e = e.next;
			}
			if (e.key == key)
			{
				e.chars = value;
				return;
			}
			e.next = new Entry(key, value);
		}
		// Reached only for a new key, since replacing a value returns above.
		size++;
	}


	public synchronized void remove(int key) {
		int index = key % capacity;

		if (index < 0) 
		{
			index += capacity;
		}

		Entry e;
		if ((e = buckets[index]) == null) 
		{
			return;
		}

		Entry before = null;

		do 
		{
			if (e.key == key) 
			{
				if (before == null) 
				{
					buckets[index] = e.next;
				} else 
				{
					before.next = e.next;
				}
				size--;
				return;
			}
			before = e;
		} while ((e = e.next) != null);

	}


	public synchronized char[] get(int key) {
		int index = key % capacity;
		if (index < 0) 
		{
			index += capacity;
		}

		Entry e;
		if ((e = buckets[index]) == null) 
		{
			return null;
		}

		do {
			if (key == e.key) 
			{
				return e.chars;
			}
		} while ((e = e.next) != null);

		return null;
	}
}
