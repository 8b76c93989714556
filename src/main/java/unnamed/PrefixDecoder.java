package unnamed;

public final class PrefixDecoder {
	
	private short[][] tables;
	private int[] limits;
	private int[] masks;
	private int minLength;
	private int maxLength;

	public PrefixDecoder()
    {
	}
	
	public PrefixDecoder (HuffmanTable table) 
	{
		this.tables = table.symbols;
		this.limits = table.offsets;
		this.masks = table.masks;
		this.minLength = table.minLength;
		this.maxLength = table.maxLength;
	}

	public final int decode(int[] bitfield, int offset, int shift, int[] result, int at) 
	{
		int length, index;
		int code = 0;
		/*
		 Isolate the next maxLength bits from the input data bitfield. Note that
		 we need to merge data across two input words if the required data
		 straddles a boundary.
		 */
		if (32 - shift >= maxLength) 
		{
			code = (bitfield[offset] >> 32 - shift - maxLength) & masks[maxLength - 1];
		} 
		else 
		{
			int nbits = maxLength - (32 - shift);
			int temp = bitfield[offset] << nbits;
			temp |= (bitfield[offset + 1] >> 32 - nbits) & masks[nbits - 1];
			code = temp & masks[maxLength - 1];
		}

		/*
		 Find the shortest code that starts with our data from the input data
		 stream.
		 */
		length = minLength;
		while (code < limits[length] && length <= maxLength) 
		{
			length++;
		}

		index = (code >> maxLength - length) - (limits[length] >> maxLength - length);
		result[at] = tables[length][index];
		return length;
	}
}
