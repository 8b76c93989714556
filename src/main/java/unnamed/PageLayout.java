/*
 * Keeps a sliding window of formatted book pages in memory around an anchor position, filled by a
 * background worker while the calling thread walks through it line by line. A position packs a
 * page number and a line index into one int as (page << PAGE_SHIFT) | line. The worker, started by
 * configure, reads a record for each page in the window and has PageBuilder store the page header
 * in pageCache and its lines in charCache. It then records the page's line count in lineCounts and
 * releases pages that leave the window. Callers wait by polling these caches with sleeps, widen
 * the window through reserveBefore and reserveAhead, or move it with seek. stopAndWait must end the
 * worker before the caches are dropped.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Manages formatted book text pages around a current position.
 * Keeps a range of pages in memory and loads them in a background thread.
 */
public final class PageLayout
        implements Runnable {

    /** Characters per line (average) */
    public int charsPerLine;
    private int lineWidth;
    /** Default value used when no data is present */
    public int noValue = -1;
    private String breakChars;
    /**
     * Inclusive range of pages currently loaded; it is empty when lastPage is firstPage - 1. After
     * configure, only the worker thread writes it.
     */
    private int firstPage;
    private int lastPage;
    /**
     * Bounds of the page segment that holds the start page, chosen in configure; every window is
     * clamped to them.
     */
    private int minPage;
    private int maxPage;
    /** Number of pages kept loaded before the anchor page */
    private int pagesBefore;
    /** Number of pages kept loaded from the anchor page onward */
    private int pagesAhead;
    private int maxLineLen;
    /**
     * Formatted lines keyed by full position, (page << PAGE_SHIFT) | line.
     */
    private IntCharCache charCache;
    /**
     * Line count per page number. An entry appears only after the page's lines are stored, so
     * readers use it as the loaded flag.
     */
    private IntHashMap lineCounts;
    /**
     * Page header arrays keyed by page number.
     */
    private IntCharCache pageCache;
    private RecordBuffer readBuffer;
    private PageBuilder formatter;
    private String charset;
    private BookLoader source;
    private IndexDescriptor descriptor;
    private int maxPos;
    /**
     * Position of the first line of minPage; hasPrevious stops here.
     */
    private int minPos;
    private LinePool bufferPool;
    /**
     * Direction of the last seek; it decides which side of the anchor the worker builds first.
     */
    private boolean scrollForward;
    /**
     * Set by stopAndWait under stateLock; the worker checks it between pages and between idle
     * sleeps.
     */
    private boolean stopRequested;
    private static int PAGE_SHIFT = 11;
    private int OFFSET_MASK = (1 << PAGE_SHIFT) - 1;
    /**
     * Position the window is centred on, guarded by positionLock because seek changes it while the
     * worker reads it.
     */
    private int anchor;
    private Thread worker;
    /**
     * Set by the worker under stateLock as its last action; stopAndWait polls it.
     */
    private boolean finished;
    /**
     * Current reading position, used only by the calling thread and never touched by the worker.
     */
    private int position;
    private int baseRetries;
    /**
     * Starts at ten times baseRetries for the first wait, while the worker may still be building
     * the first page. It drops to baseRetries after the first line fetch or position lookup.
     */
    private int retryLimit;
    /**
     * Polling interval for every wait loop, in both the worker and the callers.
     */
    private int sleepMillis;
    private boolean firstRead;
    /**
     * stateLock guards stopRequested and finished; positionLock guards anchor, pagesBefore and
     * pagesAhead.
     */
    private String stateLock = "Lock1";
    private String positionLock = "Lock2";

    /**
     * Creates a new PageLayout instance.
     *
     * @param newSource     loader for the current book
     * @param newMaxRetries maximum number of read retries
     * @param newSleepTimeMillis time to sleep between retries
     */
    public PageLayout(BookLoader newSource,
            int newMaxRetries,
            int newSleepTimeMillis) {
        // Only stores the loader and timing values. configure must run before any other method,
        // since it creates the caches and starts the worker.
        source = newSource;
        baseRetries = newMaxRetries;
        sleepMillis = newSleepTimeMillis;
    }

    /**
     * Initializes the manager with the given settings and starts loading.
     *
     * @param newPagesBefore      number of pages kept before the anchor page
     * @param newPagesAhead       number of pages kept from the anchor page on
     * @param newPoolSize         number of line buffers to allocate
     * @param startPage           initial page for display
     * @param newFont             font for measuring text
     * @param newWidth            width of display area in pixels
     * @param newMaxLineLen       maximum line length in characters
     * @param newIndentSize       indentation in characters
     */
    public final void configure(int newPagesBefore,
            int newPagesAhead,
            int newPoolSize,
            int startPage,
            Font newFont,
            int newWidth,
            int newMaxLineLen,
            int newIndentSize) {
        anchor = (startPage << PAGE_SHIFT);
        // At least one page before the anchor and two from it onward, so the page after the anchor
        // page is always built.
        pagesBefore = (newPagesBefore < 1 ? 1 : newPagesBefore);
        pagesAhead = (newPagesAhead < 2 ? 2 : newPagesAhead);
        lineWidth = newWidth;
        breakChars = source.header.index.breakChars;
        maxLineLen = source.header.lineLimit;
        charset = source.header.encoding;
        // The pool holds at least three times the maximum line length in buffers.
        if (newPoolSize < newMaxLineLen * 3) {
            newPoolSize = newMaxLineLen * 3;
        }
        // The loaded range starts empty at startPage, so the worker's first pass queues the whole
        // window.
        lastPage = startPage - 1;
        firstPage = startPage;
        descriptor = source.header.index.descriptor;
        // The header splits pages into two segments at header.startPage, and the window stays inside
        // the one holding startPage. For example, header.startPage 50 with pageCount 30 gives pages
        // 50..79 for startPage 60, and pages 0..49 for startPage 10.
        if (startPage >= source.header.startPage) {
            minPage = source.header.startPage;
            maxPage = source.header.startPage
                    + source.header.pageCount - 1;
        } else {
            minPage = 0;
            maxPage = source.header.startPage - 1;
        }
        // Until the worker builds maxPage, maxPos only reaches that page's first line.
        maxPos = (maxPage << PAGE_SHIFT);
        minPos = (minPage << PAGE_SHIFT);
        charCache = new IntCharCache(newPoolSize);
        int pageCacheSize = newPagesBefore + newPagesAhead;
        lineCounts = new IntHashMap(pageCacheSize, noValue);
        pageCache = new IntCharCache(pageCacheSize);
        formatter = new PageBuilder(newFont,
                newWidth,
                breakChars,
                descriptor,
                pageCache,
                charCache,
                newPoolSize + pageCacheSize,
                maxLineLen,
                charset,
                PAGE_SHIFT,
                newIndentSize);
        // Shares the builder's pool, so released pages return their buffers to the pool that
        // allocated them.
        bufferPool = formatter.bufferPool;
        charsPerLine = formatter.charsPerLine;
        int readBufferSize = source.header.capacity;
        readBuffer = new RecordBuffer(readBufferSize, descriptor);
        worker = new Thread(this);
        // One below normal priority, so page building gives way to the calling thread.
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        scrollForward = true;
        stopRequested = false;
        finished = false;
        firstRead = true;
        // The first wait allows ten times the normal retries; fetchLine lowers the limit after it.
        retryLimit = baseRetries * 10;
        // Started last, after every field the worker reads has been set.
        worker.start();
    }

    /**
     * Signals the layout manager to stop, waits until it finishes
     * and then releases the buffers.
     */
    public final void stopAndWait() {
        boolean done = false;
        // The worker sees the flag only between pages or idle sleeps, so stopping can take up to
        // one page build.
        synchronized (stateLock) {
            stopRequested = true;
        }
        while (!done) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException error) {
                error.printStackTrace();
            }
            synchronized (stateLock) {
                done = finished;
            }
        }
        // Buffers are dropped only after the worker reports finished, since it writes to them
        // until then.
        releaseBuffers();
    }

    /**
     * Releases all pages between firstPage and lastPage.
     */
    private void releasePages() {
        // Releases every page from firstPage to lastPage through releasePage; nothing happens when
        // the range is empty.
        for (int i = firstPage; i <= lastPage; i++) {
            releasePage(i);
        }
    }

    /**
     * Removes a single page and its lines from the caches
     * and frees their buffers.
     *
     * @param page page index to release
     */
    private void releasePage(int page) {
        int lineCount;
        // A page with no line count was never built, so there is nothing to free.
        if ((lineCount = lineCounts.get(page)) == noValue) {
            return;
        }
        // The count is removed first, so callers stop treating the page as loaded before its lines
        // disappear.
        lineCounts.remove(page);
        char[] pageLines = pageCache.get(page);
        pageCache.remove(page);
        try {
            bufferPool.free(pageLines);
            for (int i = 0; i < lineCount; i++) {
                int key = (page << PAGE_SHIFT) | i;
                char[] currentLine = charCache.get(key);
                charCache.remove(key);
                bufferPool.free(currentLine);
            }
        } catch (ResourceException error) {
            error.printStackTrace();
        }
    }

    /**
     * Releases all buffer objects for garbage collection.
     */
    private void releaseBuffers() {
        // After this, any method that reads the caches throws NullPointerException, so it runs
        // only once the worker has stopped.
        formatter = null;
        charCache = null;
        lineCounts = null;
        pageCache = null;
        readBuffer = null;
    }

    /**
     * Returns the page difference from the first to the second position.
     */
    private static int pageDistance(int pos1, int pos2) {
        // Only page numbers are compared, because the line offsets are shifted away. For example,
        // (3 << 11) | 7 to (5 << 11) | 0 gives 2.
        int page1 = (pos1 >> PAGE_SHIFT);
        int page2 = (pos2 >> PAGE_SHIFT);
        return page2 - page1;
    }

    /**
     * Checks if a previous unit exists.
     *
     * @return true if current position is greater than start position
     */
    public final boolean hasPrevious() {
        // True for any position after the first line of minPage.
        if (position > minPos) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a next unit exists.
     *
     * @return true if current position is less than end position
     */
    public final boolean hasNext() {
        if (position < maxPos) {
            return true;
        }
        return false;
    }

    /**
     * Waits until a page is loaded and returns its contents.
     * Retries up to retryLimit times.
     *
     * @param page page index to fetch
     * @return char array for the page
     */
    public final char[] awaitPage(int page) {
        char[] nextPage;
        int attempt = 0;
        do {
            // Page headers are keyed by page number, not by position.
            if ((nextPage = pageCache.get(page)) == null) {
                // On the first miss the window is widened to cover the page, on whichever side of
                // the anchor it lies; both calls change nothing when the page is already inside.
                if (attempt == 0) {
                    int pos = (page << PAGE_SHIFT);
                    reserveAhead(pos);
                    reserveBefore(pos);
                }
                try {
                    Thread.sleep(sleepMillis);
                    attempt++;
                } catch (InterruptedException error) {
                    error.printStackTrace();
                }
            }
        } while ((nextPage == null) && (attempt < retryLimit));
        return nextPage;
    }

    /**
     * Moves the current unit to the start position.
     */
    public final void seekToAnchor() {
        // Makes the line the window was last centred on, by configure or seek, the current
        // position.
        position = anchor;
    }

    /**
     * Gets the current unit as character data.
     *
     * @return char array for the unit
     */
    public final char[] currentChars() {
        // Waits as fetchLine does, and returns null if the line is not built in time.
        return fetchLine(position);
    }

    /**
     * Advances to the next unit and returns its data.
     *
     * @return char array or null if none
     */
    public final char[] nextLine() {
        // nextPosition waits for the current page's line count. It returns -1 at the end of
        // maxPage or when the wait times out.
        int next = nextPosition(position);
        if (next >= 0) {
            char[] nextElement = fetchLine(next);
            if (nextElement != null) {
                position = next;
            } else {
                // If the line did not arrive, the window is widened ahead to cover it and a second
                // wait runs. position moves only when a line was found.
                reserveAhead(next);
                if ((nextElement = fetchLine(next)) != null) {
                    position = next;
                }
            }
            return nextElement;
        }
        return null;
    }

    /**
     * Ensures enough pages after the anchor are reserved to reach the given position.
     *
     * @param pos position near the desired unit
     * @return true if pages were added
     */
    private boolean reserveAhead(int pos) {
        int currentAnchor;
        int currentAhead;
        synchronized (positionLock) {
            // Anchor and window size are read under one lock so they match each other.
            currentAnchor = anchor;
            currentAhead = pagesAhead;
        }
        // Positions before the anchor are covered by reserveBefore.
        if (pos < currentAnchor) {
            return false;
        }
        int requiredAhead;
        // Counts pages from the anchor page to pos's page, inclusive, and only ever grows the
        // window. For example, anchor on page 10 and pos on page 14 needs 5; with pagesAhead 2 it
        // becomes 5, and the worker, seeing the change, extends loading to page 14.
        if ((requiredAhead = (pageDistance(currentAnchor, pos) + 1))
                > currentAhead) {
            synchronized (positionLock) {
                pagesAhead = requiredAhead;
            }
            return true;
        }
        return false;
    }

    /**
     * Goes back to the previous unit and returns its data.
     *
     * @return char array or null if none
     */
    public final char[] previousLine() {
        char[] prevElement = null;
        int prev;
        // Mirror of nextLine: it backs up one line and widens the window behind the anchor if that
        // line is missing.
        if ((prev = prevPosition(position)) >= 0) {
            if ((prevElement = fetchLine(prev)) != null) {
                position = prev;
            } else {
                reserveBefore(prev);
                if ((prevElement = fetchLine(prev)) != null) {
                    position = prev;
                }
            }
        }
        return prevElement;
    }

    /**
     * Ensures enough pages before the anchor are reserved to reach the given position.
     *
     * @param pos position near the desired unit
     * @return true if pages were added
     */
    private boolean reserveBefore(int pos) {
        int currentAnchor;
        int currentBefore;
        synchronized (positionLock) {
            currentAnchor = anchor;
            currentBefore = pagesBefore;
        }
        // Positions after the anchor are covered by reserveAhead.
        if (pos > currentAnchor) {
            return false;
        }
        int requiredBefore;
        // Counts pages from pos's page up to the anchor page, inclusive. For example, anchor page
        // 10 and pos on page 7 need 4, so with pagesBefore 1 the worker's window grows to start at
        // page 10 - 4 = 6.
        if ((requiredBefore = (pageDistance(pos, currentAnchor) + 1))
                > currentBefore) {
            synchronized (positionLock) {
                pagesBefore = requiredBefore;
            }
            return true;
        }
        return false;
    }

    /**
     * Waits for a unit to be loaded and returns its contents.
     * Retries up to retryLimit times.
     *
     * @param pos position to fetch
     * @return char array or null if not loaded
     */
    private char[] fetchLine(int pos) {
        char[] nextElement;
        int attempt = 0;
        do {
            // Lines are keyed by full position, so this waits for one specific line.
            if ((nextElement = charCache.get(pos)) == null) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException error) {
                    error.printStackTrace();
                }
                attempt++;
            }
        } while ((nextElement == null) && (attempt < retryLimit));
        // After the first wait, whether it found the line or not, later waits use the normal
        // limit. For example, baseRetries 5 and sleepMillis 100 allow about 5 s for the first line
        // and about 0.5 s afterwards.
        if (firstRead) {
            firstRead = false;
            retryLimit = baseRetries;
        }
        return nextElement;
    }

    /**
     * Jumps directly to the specified position.
     *
     * @param newAnchor new position encoded from page and line
     * @return true if position was valid
     */
    public final boolean seek(int newAnchor) {
        // Only moves the window; the current position changes when seekToAnchor is called.
        // Positions before minPos, outside the segment, or from maxPos upward are rejected.
        if ((newAnchor >= minPos)
                && (newAnchor < maxPos)) {
            // Direction decides which side of the new anchor the worker fills first.
            scrollForward = (newAnchor >= anchor);
            synchronized (positionLock) {
                anchor = newAnchor;
            }
            return true;
        }
        return false;
    }

    /**
     * Jumps to the start of the specified page.
     *
     * @param page target page
     * @return true if position was valid
     */
    public final boolean seekPage(int page) {
        return seek(page << PAGE_SHIFT);
    }

    /**
     * Finds the next position after the given one.
     *
     * @param pos current position
     * @return next position or -1 if none
     */
    private int nextPosition(int pos) {
        int currentPage = (pos >> PAGE_SHIFT);
        int currentOffset = (pos & OFFSET_MASK);
        int lineCount;
        int attempt = 0;
        do {
            // The page's line count is needed to tell whether pos is its last line. On the first
            // miss the window is widened to cover that page.
            if ((lineCount = lineCounts.get(currentPage)) == noValue) {
                try {
                    if (attempt == 0) {
                        reserveAhead(currentPage << PAGE_SHIFT);
                    }
                    Thread.sleep(sleepMillis);
                    attempt++;
                } catch (InterruptedException error) {
                    error.printStackTrace();
                }
            }
        } while ((lineCount == noValue) && (attempt < retryLimit));
        if (firstRead) {
            firstRead = false;
            retryLimit = baseRetries;
        }
        if (lineCount == noValue) {
            return -1;
        }
        if (currentOffset >= (lineCount - 1)) {
            if (currentPage == maxPage) {
                return -1;
            } else {
                currentPage++;
                currentOffset = 0;
            }
        } else {
            currentOffset++;
        }
        return (currentPage << PAGE_SHIFT) | currentOffset;
    }

    /**
     * Finds the previous position before the given one.
     *
     * @param pos current position
     * @return previous position or -1 if none
     */
    private int prevPosition(int pos) {
        int currentPage = (pos >> PAGE_SHIFT);
        int currentOffset = (pos & OFFSET_MASK);
        int lineCount;
        int attempt = 0;
        // Only crossing to the previous page needs a line count, to land on that page's last line;
        // within a page the offset just drops by one.
        if (currentOffset <= 0) {
            currentPage--;
            // There is no previous line before minPage.
            if (currentPage < minPage) {
                return -1;
            }
            do {
                if ((lineCount = lineCounts.get(currentPage)) == noValue) {
                    try {
                        if (attempt == 0) {
                            reserveBefore(currentPage << PAGE_SHIFT);
                        }
                        Thread.sleep(sleepMillis);
                        attempt++;
                    } catch (InterruptedException error) {
                        error.printStackTrace();
                    }
                }
            } while ((lineCount == noValue) && (attempt < retryLimit));
            if (firstRead) {
                firstRead = false;
                retryLimit = baseRetries;
            }
            if (lineCount == noValue) {
                return -1;
            } else {
                // For example, a previous page 6 with 12 lines gives (6 << 11) | 11.
                currentOffset = lineCount - 1;
            }
        } else {
            currentOffset--;
        }
        return (currentPage << PAGE_SHIFT) | currentOffset;
    }

    /**
     * Loads page data in the background around the anchor position.
     */
    public void run() {
        // Snapshot of the last window handled; the -1 values force a load on the first pass.
        int lastAnchor = -1;
        int lastBefore = -1;
        int lastAhead = -1;
        boolean stopped = false;
        boolean changed;
        int centerPage;
        int loadFirst;
        int loadLast;
        // Pages to build, popped last-in first-out; the capacity comes from the window size at
        // start.
        IntStack queue = new IntStack(2 * (pagesBefore + pagesAhead));
        while (!stopped) {
            synchronized (positionLock) {
                // Anchor and sizes are copied under positionLock, so one consistent window is
                // handled even if seek or a reserve call changes them meanwhile.
                changed = !((lastAnchor == anchor)
                        && (lastBefore == pagesBefore)
                        && (lastAhead == pagesAhead));
                lastAnchor = anchor;
                lastBefore = pagesBefore;
                lastAhead = pagesAhead;
            }
            synchronized (stateLock) {
                if (stopRequested) {
                    break;
                }
            }
            // Nothing changed, so the worker idles one interval and polls again.
            if (!changed) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException error) {
                }
                continue;
            } else {
                // The window is lastBefore pages before the anchor page and lastAhead pages from it,
                // clamped to the segment. For example, anchor page 10, rows 1 and cols 2 give
                // pages 9..11.
                centerPage = (lastAnchor >> PAGE_SHIFT);
                loadLast = (centerPage + lastAhead - 1);
                loadLast = (loadLast > maxPage) ? maxPage : loadLast;
                loadFirst = (centerPage - lastBefore);
                loadFirst = (loadFirst < minPage) ? minPage : loadFirst;
            }
            // If the new window overlaps the loaded range, only pages now outside it are released.
            // Otherwise everything is released and the loaded range restarts empty at the anchor
            // page, so the queue calls below cover the whole window.
            if ((loadLast >= firstPage) && (loadFirst <= lastPage)) {
                // Clears old pages outside new range
                while (lastPage > loadLast) {
                    releasePage(lastPage--);
                }
                while (firstPage < loadFirst) {
                    releasePage(firstPage++);
                }
            } else {
                releasePages();
                lastPage = centerPage - 1;
                firstPage = centerPage;
            }
            // The stack pops the side pushed last first, so pages in the scroll direction are
            // built first, nearest the anchor first. For example, a fresh window 9..11 around page
            // 10 while scrolling forward pushes 9, then 11 and 10, and builds 10, 11, 9.
            if (scrollForward) {
                queueBackward(centerPage, lastBefore, queue);
                queueForward(centerPage, lastAhead - 1, queue);
            } else {
                queueForward(centerPage, lastAhead - 1, queue);
                queueBackward(centerPage, lastBefore, queue);
            }
            while (!queue.isEmpty()) {
                synchronized (stateLock) {
                    if (stopRequested) {
                        stopped = true;
                        break;
                    }
                }
                int nextPage = queue.pop();
                // The selection is set to the page number before the read; afterwards the same value
                // names the page the record belongs to. A record that cannot be read gives an
                // empty page, as readRecord does for a missing one.
                readBuffer.selection.setLastValue(nextPage);
                try {
                    readBuffer = source.readRecord(readBuffer);
                } catch (java.io.IOException error) {
                    error.printStackTrace();
                    readBuffer.offset = 0;
                } catch (ResourceException error) {
                    error.printStackTrace();
                    readBuffer.offset = 0;
                }
                // buildPage stores the page header and every line in the caches and returns the
                // line count.
                int pageLineCount = formatter.buildPage(readBuffer);
                // Once the last page is built, its real last line becomes maxPos.
                if (nextPage == maxPage) {
                    maxPos = (maxPage << PAGE_SHIFT) | (pageLineCount - 1);
                }
                // The line count is published last, after the lines are in charCache, so a page
                // counted here already has all its lines.
                lineCounts.put(readBuffer.selection.getLastValue(), pageLineCount);
            }
            // After the queue drains, the loaded range equals the window just handled.
            firstPage = loadFirst;
            lastPage = loadLast;
            Thread.yield();
        }
        // Tells stopAndWait that the worker no longer touches the caches.
        synchronized (stateLock) {
            finished = true;
        }
    }

    /**
     * Adds pages forward from the given start to the workflow.
     *
     * @param startPage first page to add
     * @param pages number of pages to add
     * @param workflow stack to store pages
     */
    private void queueForward(int startPage, int pages, IntStack workflow) {
        // Pushes from the far end down to lastPage + 1, skipping pages already loaded, so the page
        // just after the loaded range ends up on top.
        int nextPage = startPage + pages;
        nextPage = (nextPage > maxPage) ? maxPage : nextPage;
        while (nextPage > lastPage) {
            workflow.push(nextPage--);
        }
    }

    /**
     * Adds pages backward from the given start to the workflow.
     *
     * @param startPage first page to add
     * @param pages number of pages to add
     * @param workflow stack to store pages
     */
    private void queueBackward(int startPage, int pages, IntStack workflow) {
        // Pushes from the far start up to firstPage - 1, so the page just before the loaded range
        // ends up on top.
        int nextPage = startPage - pages;
        nextPage = (nextPage < minPage) ? minPage : nextPage;
        while (nextPage < firstPage) {
            workflow.push(nextPage++);
        }
    }

    /**
     * Returns the bit shift used for page offsets.
     *
     * @return bit shift value
     */
    public static int getPageShift() {
        // Lets other classes split positions, for example page = pos >> getPageShift().
        return PAGE_SHIFT;
    }

    /**
     * Returns the number of lines in the given page.
     *
     * @param page page number
     * @return line count
     */
    public final int lineCountOf(int page) {
        // Returns noValue (-1) while the page is not loaded.
        return lineCounts.get(page);
    }

}
