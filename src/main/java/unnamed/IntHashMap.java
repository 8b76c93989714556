package unnamed;

// This class provides a threadsafe mechanism to map one int to another (in other words, it takes
// a primitive integer and associates another integer with it).
public final class IntHashMap
{	
	// This will contain all of the keys...
	private Entry[] buckets;
	private int defaultValue;
	private int size;
	
	// As a cheap way of approximating a prime number...
	private static byte[] primeSteps = { -1, 1, 1, 1, 3, 1, 3, 1, 5, 3, 3, 9, 3, 1, 3, 19, 15, 1, 5, 1, 3, 9, 3, 15, 3, 39, 5, 39, 57, 3, 35, 19 }; 
	private int bucketCount = 2;
	
	// A chained entry in one of the buckets...
	private static final class Entry
	{	
		// The key...
		int key;
		// The value...
		int value;
		Entry next;
		
		Entry( int key, int value )
		{
			this.key = key;
			this.value = value;
		}
	}
	
	public IntHashMap( int expectedSize, int defaultValue)
	{		
		int i = 1;
		// Try to be smart and have a reasonable number of hash table entries...
		while(bucketCount - primeSteps[ i ] < expectedSize)
		{
			bucketCount *= 2;
			i++;
		}
		bucketCount -= primeSteps[ i ];
		// Allocate the buckets...
		this.buckets = new Entry[bucketCount];		
		this.defaultValue = defaultValue;
		this.size = 0;
	}



	public final synchronized void put( int key, int value )
	{		
		int hash = key % bucketCount;
		if(hash < 0)
			hash += bucketCount;
		
		Entry current = buckets[ hash ];
		if(current == null)
			buckets[ hash ] = new Entry( key, value );
		else
		{
			// A key already in the chain gets the new value in place
			while(current.next != null && current.key != key)
				current = current.next;
			if(current.key == key)
			{
				current.value = value;
				return;
			}
			current.next = new Entry( key, value );
		}
		size++;
	}



	public final synchronized void remove( int key )
	{
		int hash = key % bucketCount;
		if(hash < 0)
			hash += bucketCount;
			
		Entry current = buckets[ hash ];
		if(current == null)
			return;
		
		Entry last = null;
		do
		{
			if(current.key == key)
			{
				if(last == null)
					buckets[ hash ] = current.next;
				else
					last.next = current.next;

				size--;

				return;
			}
			last = current;
		
			current = current.next;
		} while (current != null);
	}



	public final synchronized int get( int key )
	{
		int hash = key % bucketCount;
		if(hash < 0)
			hash += bucketCount;
		
		Entry current = buckets[ hash ];	
		if(current == null)
			return defaultValue;

		do
		{
			if(key == current.key)
				return current.value;
					
			current = current.next;
		} while (current != null ); 

		return defaultValue;
	}


}
