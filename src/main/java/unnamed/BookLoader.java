/*
 * Loads a compressed book on a background thread, then serves decompressed records and compact
 * location labels that fit a given width. The constructor starts a thread whose run calls load up
 * to four times; between failed tries it closes the source, drops its references and sleeps for
 * one second. load builds the decompressor from the grammar resource and reads the header, which
 * supplies the volume table, the record index and the buffer capacity. It then either caches every
 * volume or opens volume 0. readRecord resolves a selection to an address, switches volume when
 * the address lies outside the current range, then seeks the bit stream and decodes into a shared
 * buffer.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class BookLoader implements Runnable
{
  public BookHeader header;
  private VolumeDescriptor volumes;
  private Decompressor decompressor;
  public IndexFile recordSet;
  private int recordCapacity;
  private SharedBufferStream resultBuilder;
  private BitInputStream dataStream;
  private DataBlockReader currentVolume;
  private int currentVolumeIndex;
  private int volumeStart;
  private int volumeEnd;
  private int volumeBase;
  private DataBlockReader[] volumeCache;
  private boolean allLoaded;
  private ResourceInputStream source;
  private IndexDescriptor metadata;
  /**
   * Per-field display state shared by wrapText, measureWidth and appendText: -2 hides the field,
   * -1 shows its numeric value, and 0 or more is the start index of the label segment shown.
   */
  private static int[] fieldState;
  private static char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

  public static boolean finished;
  private static String bookName;
  private static boolean preload;

  private int attempt;
  private int maxAttempts = 4;





  public BookLoader(String name, ResourceInputStream bookStream, boolean shouldPreload)
  {
    this.source = bookStream;
    // Reset before the thread starts, so isFinished reports false until this load succeeds.
    finished = false;
    bookName = name;
    preload = shouldPreload;

    Thread t = new Thread(this);
    t.setPriority(4);
    t.start();
  }





  public final void run()
  {
    attempt = 0;
    // Ends on success or after maxAttempts calls; load catches its own errors, so a failure shows
    // only as finished staying false.
    while (!finished && attempt < maxAttempts)
    {
      load();
      attempt++;
      if (finished)
        break;
      try
      {
          source.close();
      }
      catch (IOException ex1)
      {
      }

      releaseResources();
      System.gc();
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex1)
      {
        ex1.printStackTrace();
      }
    }
  }

  private void load()
  {
    try
    {
      String indexName = "/TalraRio/" + bookName + ".10g";
      // A failed open gets one retry after 200 ms, and the result of that second open is not
      // checked.
      if (!source.openResource(indexName))
      {
        Thread.sleep(200);
        source.openResource(indexName);
      }
      GrammarReader grammar = new GrammarReader(source);
      decompressor = new Decompressor(grammar, false);

      String metaName = "/TalraRio/" + bookName + ".10h";
      if (!source.openResource(metaName))
      {
        Thread.sleep(200);
        source.openResource(metaName);
      }
      header = new BookHeader(source);

      source.close();

      volumes = header.toc;
      recordCapacity = header.capacity;
      recordSet = header.index;
      metadata = header.index.descriptor;
      fieldState = new int[metadata.valueCount - 1];

      resultBuilder = new SharedBufferStream(recordCapacity);

      // These sentinels make the first loadVolume miss the current-volume check and leave the
      // range [MAX_VALUE, MIN_VALUE] empty, so any address triggers a volume lookup.
      currentVolumeIndex = Integer.MIN_VALUE;
      volumeStart = Integer.MAX_VALUE;
      volumeEnd = Integer.MIN_VALUE;
      volumeCache = null;
      allLoaded = false;
      long freeMem = Runtime.getRuntime().freeMemory();
      // Preloads only when free memory exceeds ten times the total data length; for example,
      // 200,000 bytes of data need more than 2,000,000 bytes free.
      int bookSize = volumes.dataLength * 10;
      if (preload && freeMem > bookSize)
        loadAllVolumes();
      else
        loadVolume(0, true);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return;
    }
    // Set under the class lock, which the static synchronized isFinished also takes.
    synchronized (BookLoader.class)
    {
      finished = true;
    }
  }

  public static synchronized boolean isFinished()
  {
    return finished;
  }

  private void releaseResources()
  {
    header = null;
    volumes = null;
    decompressor = null;
    recordSet = null;
    resultBuilder = null;
    dataStream = null;
    currentVolume = null;
    metadata = null;
    fieldState = null;
  }

  private void loadAllVolumes() throws ResourceException, IOException
  {
    // allLoaded becomes true only after the loop, so each loadVolume call inside it still reads
    // from the resource stream.
    volumeCache = new DataBlockReader[volumes.count];

    for (int i = 0; i < volumes.count; i++)
      volumeCache[i] = loadVolume(i, true);
    allLoaded = true;
  }

  private DataBlockReader loadVolume(int volume, boolean reuse)
    throws ResourceException, IOException
  {
    // Reads within the current volume return the same reader without touching the stream.
    if (volume == currentVolumeIndex)
      return currentVolume;

    if (volume < 0 || volume > volumes.count)
      throw new ResourceException(" Cannot obtain volume descriptor for volume " +
        volume);

    DataBlockReader r = null;
    if (allLoaded)
      r = volumeCache[volume];
    else
    {
      boolean found;
      found = source.openResource("/TalraRio/" + volumes.names[volume]);
      if (!found)
        return null;
      // When reuse is false and a reader already exists, that reader reads the new volume;
      // otherwise a new reader sized to the largest volume is built.
      if (currentVolume != null && !reuse)
        r = currentVolume.read(source);
      else
        r = new DataBlockReader(source, volumes.maxLength);

      source.close();
    }
    currentVolume = r;
    currentVolumeIndex = volume;
    // This gives an inclusive address range; offset 1000 with size 500 gives 1000..1499.
    volumeStart = volumes.offsets[volume];
    volumeEnd = volumeStart + volumes.sizes[volume] - 1;

    recordSet.addLevel(r.header);
    // Store the base address of the volume.
    volumeBase = volumeStart;

    // The bit stream is created once and then retargeted to each volume's buffer.
    if (dataStream == null)
      dataStream = new BitInputStream(r.buffer);
    else
      dataStream.setBuffer(r.buffer);

    return r;
  }

  /**
   * Uses the address cached in the selection when it is non-negative; otherwise it looks the
   * address up and caches it. A negative address is returned unchanged. Otherwise this loads the
   * owning volume, copies labels for fields that have strings, and reads the index entry relative
   * to the volume base: address 1200 in a volume starting at 1000 reads entry 200.
   */
  private long getRecordOffset(Selection desc)
    throws ResourceException, IOException
  {
    int recordAddress = desc.getLastValue();
    if (recordAddress < 0)
    {
      recordAddress = recordSet.indexOf(desc);
      desc.setLastValue(recordAddress);
    }
    else
      recordSet.encodeIndex(desc, recordAddress);

    if (recordAddress < 0)
      return recordAddress;

    if (recordAddress < volumeStart || recordAddress > volumeEnd)
    {
      int volume = volumes.findEntry(recordAddress);
      if (volume < 0)
        throw new ResourceException(
          " RandomAccessBook.getRecordOffset : volume not found for record " +
          recordAddress);
      loadVolume(volume, false);
    }

    String labels[] = recordSet.getStringsFor(desc);
    for (int i = 0; i < desc.size - 1; i++)
    {
      if (recordSet.hasStrings(i))
        desc.setLabel(i, labels[i]);

    }

    return recordSet.getValue(recordAddress - volumeBase);
  }

  public final int getRecordNumber(Selection rec) throws ResourceException
  {
    return recordSet.indexOf(rec);
  }

  public final RecordBuffer readRecord(RecordBuffer rec)
    throws ResourceException, IOException
  {
    long offset = getRecordOffset(rec.selection);
    // A negative offset means no record, so rec comes back with offset 0 and nothing is decoded.
    if (offset < 0)
    {
      rec.offset = 0;
      return rec;
    }

    try
    {
      dataStream.seek(offset);
    }
    catch (IOException ex1)
    {
    }

    // The builder writes into rec's buffer, and the trailing decoded byte is removed before that
    // buffer is returned.
    resultBuilder.bindBuffer(rec);
    resultBuilder.reset();
    decompressor.decode(dataStream, resultBuilder);
    resultBuilder.removeLastByte();
    return resultBuilder.getSharedBuffer();
  }

  public final void freeRecord(Selection desc)
  {
    recordSet.fillStrings(desc);
  }

  public final Selection seekRecord(Selection desc, int index) throws ResourceException
  {
    recordSet.encodeIndex(desc, index);

    return desc;
  }

  /**
   * Shrinks the colon-separated label in three stages until it fits width. It starts with labels
   * from position 0, numbers for unlabelled fields, and fields after firstNonShared hidden. Next,
   * up to five passes advance labels past their next '|'. Last, fields are hidden one by one from
   * the left, or from the right when left is false, never touching the field at index last. If
   * nothing fits, the most reduced form is appended.
   */
  public static StringBuffer wrapText(Selection location,
                                      int firstNonShared,
                                      StringBuffer result,
                                      int width,
                                      Font font,
                                      boolean left)
  {
    // Allocated here if load has not created it, sized to location.size - 1.
    if (fieldState == null)
      fieldState = new int[location.size - 1];
    for (int i = 0; i < fieldState.length; i++)
    {
      if (i > firstNonShared)
      {
        fieldState[i] = -2;
        continue;
      }
      fieldState[i] = -1;
      if (location.labels != null && location.labels[i] != null)
        fieldState[i] = 0;
    }

    int delta = 0;
    int nextW = measureWidth(location, fieldState, font);
    if (nextW <= width)
      return appendText(result, location, fieldState);

    // delta is never reset between passes, so the early break happens only when the first pass
    // advances no label.
    for (int h = 0; h < 5; h++)
    {
      for (int i = 0; i <= firstNonShared; i++)
      {
        if (fieldState[i] >= 0)
        {
          // Advance to the next '|' break position.
          int start = location.labels[i].indexOf('|', fieldState[i]);
          if (start > 0)
          {
            delta = 1;
            // For "Genesis|Gen" at state 0, the '|' found at 7 sets state 8, so "Gen" is shown
            // instead of "Genesis".
            fieldState[i] = start + 1;
            nextW = measureWidth(location, fieldState, font);
            if (nextW <= width)
              return appendText(result, location, fieldState);
          }
        }
      }
      if (delta == 0)
        break;
    }

    int start = 0;
    int last = firstNonShared;
    delta = 1;
    if (!left)
    {
      start = firstNonShared;
      last = 0;
      delta = -1;
    }
    for (int i = start; i != last; i += delta)
    {
      if (fieldState[i] > -2)
      {
        fieldState[i] = -2;
        nextW = measureWidth(location, fieldState, font);
        if (nextW <= width)
          return appendText(result, location, fieldState);
      }
    }
    return appendText(result, location, fieldState);
  }

  private static int measureWidth(Selection rec, int[] indices, Font font)
  {
    int nextW = 0;
    for (int i = 0; i < indices.length; i++)
    {
      // Reads the static fieldState, the same array wrapText passes in, and counts a ':' before
      // every visible field after the first, as appendText does.
      if (i > 0 && fieldState[i] > -2)
        nextW += font.charWidth(':');
      if (fieldState[i] >= 0)
      {
        int last = rec.labels[i].indexOf('|', fieldState[i]);
        if (last == -1)
          last = rec.labels[i].length();

        nextW += font.substringWidth(rec.labels[i],
          fieldState[i], last - fieldState[i]);
      }
      else if (fieldState[i] == -1)
      {
        // Digits are summed one by one from the digits table; the order does not affect the total
        // width.
        int len = digitCount(rec.values[i]);
        for (int j = 0; j < len; j++)
          nextW += font.charWidth(digits[digitAt(rec.values[i], j)]);
      }
    }

    return nextW;
  }

  /**
   * Counts digits by raising the bound through 9, 99, 999 and so on: 1234 passes 9, 99 and 999,
   * then stops at 9999, giving 4. Any value of 9 or less gives 1.
   */
  private static int digitCount(int value)
  {
    int bound = 9;
    int nDigits = 1;
    while (value > bound)
    {
      bound = bound * 10 + 9;
      nDigits++;
    }
    return nDigits;
  }

  /**
   * Position 0 is the least significant digit; digitAt(1234, 1) divides once to 123 and returns 3.
   */
  private static int digitAt(int value, int position)
  {
    for (int i = 0; i < position; i++)
      value /= 10;
    return value % 10;
  }

  private static StringBuffer appendText(StringBuffer result, Selection rec, int[] p)
  {
    for (int i = 0; i < p.length; i++)
    {
      if (i > 0 && p[i] >= -1)
        result.append(':');
      if (p[i] == -1)
        result.append("" + rec.values[i]);
      else if (p[i] >= 0)
      {
        // Each label segment runs from p[i] to the next '|', or to the end of the string, matching
        // what measureWidth measured.
        int last = rec.labels[i].indexOf('|', fieldState[i]);
        if (last == -1)
          last = rec.labels[i].length();
        result.append(rec.labels[i].substring(p[i], last));
      }
    }

    return result;
  }

}
