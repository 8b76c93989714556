/*
 * Stores a long run of integers packed by bit width and supports indexed reads and a search for
 * the greatest stored value not above a target. The stream constructor reads a length-prefixed
 * header (count, boundary table, data size) and then the packed data, builds offsets from the
 * boundaries and marks the array finalized. valueAt finds which width slot an index falls in and
 * reads that many bits from data; lookupRange binary-searches through valueAt and relies on values
 * being nondecreasing.
 */
package unnamed;

import java.io.InputStream;

public final class VblArray {	
	public int[] offsets;
	/**
	 * boundaries[i] is the first index stored with i bits; slot i covers indices up to
	 * boundaries[i+1].
	 */
	public int[] boundaries;
	public int count;
	public byte[] data;
	public boolean finalized;

	/**
	 * Leaves offsets unset and finalized false, so valueAt throws for an instance built this way.
	 */
	public VblArray() {
		this.boundaries = new int[34];
		for (int i = 0; i < boundaries.length; i++) {
			boundaries[i] = Integer.MIN_VALUE;
		}
		this.count = 0;
		data = new byte[65536];
		finalized = false;
	}

	public VblArray(InputStream stream) throws ResourceException {
		byte[] b = new byte[4];
		ByteUtil.readFully("VAa", b, stream);

		int paramSize = ByteUtil.readInt(b, 0);
		if (paramSize < 20)
			throw new ResourceException("Invalid VBLArray header size: " + paramSize);

		b = new byte[paramSize];
		ByteUtil.readFully("VAb", b, stream);
		this.count = ByteUtil.readInt(b, 4);
		int boundaryCount = ByteUtil.readInt(b, 12);
		// The limit keeps 16 header bytes, the boundaries and the trailing data size inside
		// paramSize: 36 allows at most 4 boundaries.
		if (boundaryCount < 1 || boundaryCount > (paramSize - 20) / 4)
			throw new ResourceException("Invalid VBLArray boundary count: " + boundaryCount);
		this.boundaries = new int[boundaryCount];

		int index = 16;
		for (int i = 0; i < this.boundaries.length; i++) {
			this.boundaries[i] = ByteUtil.readInt(b, index);
			index += 4;
		}
		int dataSize = ByteUtil.readInt(b, index);
		if (dataSize < 0)
			throw new ResourceException("Invalid VBLArray data size: " + dataSize);
		this.data = new byte[dataSize];

		ByteUtil.readFully("VAc", this.data, stream);

		computeOffsets();
		finalized = true;
	}

	private void computeOffsets() {
		this.offsets = new int[boundaries.length - 1];
		for (int i = 0; i < this.offsets.length; i++) {
			this.offsets[i] = 0;
		}
		// Each entry in slot i-1 advances the position by i-1: boundaries {0, 0, 4, 10} give
		// offsets {0, 0, 4, 16}.
		for (int i = 1, oldBound = 0; i < this.offsets.length; i++) {
			if (this.boundaries[i] > 0) {
				this.offsets[i] = this.offsets[i - 1]
						+ ((i - 1) * (this.boundaries[i] - oldBound));
				oldBound = this.boundaries[i];
			}
		}
	}

	public final int valueAt(int offset) throws ResourceException {
		if (!finalized)
			throw new ResourceException(" Cannot retrieve from a VBLArray that is not finalized!");
		if (offset < 0)
			return -1;
		if (offset >= count)
			return -1;

		int slot = Integer.MIN_VALUE;
		for (int i = this.boundaries.length - 2; i >= 0; i--) {
			if (offset >= this.boundaries[i] && offset < this.boundaries[i + 1]) {
				slot = i;
				break;
			}
		}
		if (slot == Integer.MIN_VALUE)
			return -1;

		// Index 12 with the boundaries above falls in slot 3, so it reads 3 bits at 16 + 2*3 = 22.
		int dataOffset = this.offsets[slot] + ((offset - this.boundaries[slot]) * slot);

		return BitInputStream.readBitsFrom(this.data, dataOffset, slot);
	}

	/**
	 * result must hold two ints; it gets the index and value of the last entry not above value, or
	 * -1 and Integer.MIN_VALUE when value is below the first entry.
	 */
	public final int[] lookupRange(int value, int[] result) throws ResourceException {
		int topOffset = 0;
		int topValue = valueAt(0);
		if (value == topValue) {
			result[0] = 0;
			result[1] = topValue;
			return result;
		}
		if (value < topValue) {
			result[0] = -1;
			result[1] = Integer.MIN_VALUE;
			return result;
		}

		int ceilingOffset = this.count - 1;
		int ceilingValue = valueAt(ceilingOffset);

		if (ceilingValue <= value) {
			result[0] = ceilingOffset;
			result[1] = ceilingValue;
			return result;
		}

		int foundOffset = 0;
		int foundValue = 0;
		// Keeps valueAt(topOffset) <= value < valueAt(ceilingOffset) until they are adjacent.
		while (ceilingOffset - topOffset > 1) {
			int averageOffset = (topOffset + ceilingOffset) / 2;
			int averageValue = valueAt(averageOffset);
			int diff = value - averageValue;

			if (diff == 0) {
				topOffset = averageOffset;
				topValue = averageValue;

				break;
			}

			if (diff > 0) {
				topOffset = averageOffset;
				topValue = averageValue;
			} else {
				ceilingOffset = averageOffset;
			}
		}

		result[0] = topOffset;
		result[1] = topValue;

		return result;
	}
}
