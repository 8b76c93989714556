/*
 * Holds one chosen value and one type per index level, with the types copied from an
 * IndexDescriptor. The final slot is reserved for a record number and is marked as type 2. The
 * labels array is created when any type is 0, and otherwise on the first setLabel.
 */
package unnamed;

/**
 * Maps a selection of record to names of values
 */
public final class Selection {

    public int[] values;
    public int[] types;
    public int size;
    public String[] labels;

    public Selection() { }

    public Selection(
        IndexDescriptor index) { 

        this.size = index.valueCount;

        this.values = new int[this.size];
        this.types = new int[this.size];

        boolean hasFreeForm = false;

        for (int i = 0; i < this.size; i++) {

            this.types[i] = index.values[i];
            // type 0 values get labels
            hasFreeForm = hasFreeForm || this.types[i] == 0;
        }

        if (hasFreeForm) {

            this.labels = new String[this.size];
        }

        return;
    }

    public final void setLastValue(int recordNo) {

        // Needs size of at least 1 and values allocated, which only the IndexDescriptor
        // constructor provides.
        this.values[this.size - 1] = recordNo;
        this.types[this.size - 1] = 2;

        return;
    }

    public final int getLastValue() {

        return this.values[this.size - 1];
    }

    public final String setLabel(int valueIndex, String label) {

        if (this.labels == null) {

            this.labels = new String[this.size];
        }

        this.labels[valueIndex] = label;

        return label;
    }
}
