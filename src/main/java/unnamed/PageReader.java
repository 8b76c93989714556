/*
 * Shows a text on a canvas as a fixed number of wrapped lines, with an optional title bar on top,
 * and moves through it by line, by screen or by record. Lines come from a PageLayout built over
 * the loader. Each shown line is a char array: slot 0 holds the text length, slots 1 and 2 hold
 * the low and high halves of a reference that packs the record number and the line offset, and the
 * text starts at slot 3. scrollPage rotates a ring of these arrays one step per call, while
 * showPage refills the whole ring from the start of a record. init fixes the geometry and loads
 * the start record during construction, and onCommand records the top line's record in the
 * settings cache before it handles Back, Close or Settings.
 */
package unnamed;

import TalraRio.TalraRio_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PageReader implements Screen
{
    private int screenHeight;       // высота экрана
    /**
     * Horizontal margin in pixels: paint draws lines at this x, and the layout width passed in
     * init is the screen width minus this margin on both sides.
     */
    private int left;
    private int screenWidth;        // ширина экрана
    private int lineHeight;         // высота строки
    private int linesPerScreen;     // max строк на экране
    private int visibleRows;        // видимое количество строк (без "шапки")
    private Font font;
    /**
     * Ring of visibleRows line arrays in the length/reference/text format; screen row k shows slot
     * (topRow + k) % visibleRows, so the slot just before topRow is the bottom row.
     */
    private char[][] rowBuffers;    // буферы текста
    private int indentSize;         // размер отступа
    private char[] headerText;      // содержимое "шапки"
    private int topRow;             // указатель на начальную строку со страницы
    private int bottomRow;          // указатель на конечную строку со страницы
    private int bufferSize;         // размер выходного текстового буфера
    /**
     * Number of low reference bits holding the line offset inside a record; shifting a reference
     * right by this gives its record number.
     */
    private int rowShift;
    /**
     * rowMask has the low rowShift bits set and extracts the offset, and invRowMask keeps the
     * record bits; for rowShift 8 they are 0xFF and ~0xFF.
     */
    private int rowMask;
    private int invRowMask;
    private Command cmdBack, cmdMark, cmdClose;
    private Command cmdSettings;
    
    /**
     * Copied into the second start-record cache entry by onCommand; set only when the cache
     * already held a nonzero mark and the start record lies below maxRec.
     */
    private boolean markCommandIsEnabled;
    
    private boolean headerMode;     // true - сейчас "шапку" выводить надо
    /**
     * lineHeight + 3 when the title bar is shown, otherwise 0; the page background and the first
     * text line start below it.
     */
    private int headerHeight;
    
    /**
     * When true, RIGHT turns a full screen forward; when false it goes through scrollRows.
     */
    private boolean rightPage;

    // цвета
    private int headerColor;
    private int pageColor;
    private int textColor;
    private int lineColor;
    
    private int maxRetries;
    private int sleepMillis;

    private PageLayout pageLayout;
    private LinePool bufferPool;
    private BookLoader loader;
    /**
     * Sentinel from pageLayout.noValue; scrollRows compares lineCountOf results with it to tell an
     * unknown line count from a real one.
     */
    private int lastIndex;
    /**
     * Starts at -1, so the first loadHeader call always loads.
     */
    private int currentPageRec;      // номер записи страниц - для загрузки заголовка
    
    /**
     * Pushed onto the canvas screen stack ahead of id 106 when the Settings command is handled.
     */
    private int returnId;
    
    private TalraRio_2 midlet;
    private MainCanvas canvas;

    private Settings settings;
    
    /**
     * In this mode Close and Settings are not offered, Back restores START_RECORD instead of
     * saving, and titles lose a leading '#' label.
     */
    private boolean splitMode;  // стартовая запись находится за пределами основных записей
    
    /**
     * Records below maxRec form the main range and helpCount more follow, so valid record numbers
     * run from 0 to totalRecords - 1.
     */
    private int maxRec;
    private int helpCount;
    private int totalRecords;
    
    private LocaleStrings strings;

    /**
     * Fetches the Settings, MainCanvas and LocaleStrings singletons and then runs init at once, so
     * the canvas size and the settings in effect at construction fix the layout and the first
     * page.
     */
    public PageReader(BookLoader newLoader, TalraRio_2 newMidlet, boolean fullScreen, int newReturnId)
    {
        returnId = newReturnId;
        
        midlet = newMidlet;
        loader = newLoader;

        settings = Settings.getInstance();
        canvas = MainCanvas.getInstance();
        
        strings = LocaleStrings.getInstance();
        
        init();
    }

    /**
     * Order matters here: font and headerMode must be read before the row counts are derived, and
     * pageLayout, rowShift and the ring must exist before showPage fills the ring.
     */
    private void init()
    {
        this.font = settings.getFont();
        textColor = settings.getInt("TEXTCOLOR");
        headerColor = settings.getInt("HEADERCOLOR");
        pageColor = settings.getInt("PAGECOLOR");
        lineColor = settings.getInt("BORDERCOLOR");
        headerMode = settings.getBoolean("SHOWHEADER");
        indentSize = settings.getInt("INDENT_SIZE");
        rightPage = settings.getBoolean("RIGHT_PAGE");
        settings.getBoolean("QUOTE_MASTER_ON");

        left = 1;
        
        // The cache holds the record to open at index 0 and the mark flag at index 1; onCommand
        // writes both back into the array returned by getStartRecordsCache.
        int[] startRecAr = settings.getStartRecordsCache();
        int startIndex = startRecAr[0];
        
        // переменные количеств страниц
        maxRec = loader.header.startPage;
        
        helpCount = loader.header.pageCount;
        
        totalRecords = maxRec + helpCount;
        
        // For example, with maxRec 50 and helpCount 5, start records 50 to 54 open in split mode.
        splitMode = startIndex >= maxRec;
        
        markCommandIsEnabled = startRecAr[1] != 0 && !splitMode;

        loader.recordSet.breakChars.charAt(0);

        cmdBack = new Command(strings.get("Back"), Command.BACK, 1); 

        // создаем меню
        cmdClose = new Command(strings.get("Close"), Command.EXIT, 1);
        cmdMark = new Command(strings.get("Mark"), Command.SCREEN, 2);
        cmdSettings = new Command(strings.get("Settings"), Command.SCREEN, 3);

        addCommands();

        this.screenWidth = canvas.getWidth();
        this.screenHeight = canvas.getHeight();

        lineHeight = font.getHeight();
        // Example: screen height 320, font height 16 and title shown give pageHeight 319 - 3 =
        // 316, linesPerScreen 316 / 16 = 19, visibleRows 18 and headerHeight 19.
        int pageHeight = screenHeight - 1;   // высота экрана для вывода текста

        headerHeight = 0;
        if (headerMode)
            {
                headerHeight = lineHeight + 3;
                pageHeight -= 3;
            }
        // количество строк с текстом
        linesPerScreen = pageHeight / lineHeight;

        // количество видимых строк
        visibleRows = linesPerScreen;
        if (headerMode)
            visibleRows --;

        maxRetries = 10;
        sleepMillis = 200;
        pageLayout = new PageLayout(loader, maxRetries, sleepMillis);

        // маска смещения строки внутри записи
        rowShift = PageLayout.getPageShift();
        rowMask = 0;
        for (int i = 0; i < rowShift; i++)
            {
                rowMask = rowMask << 1 | 1;
            }
        invRowMask = ~rowMask;

        // размер выходной строки, используется при отображении записи
        bufferSize = 3 * linesPerScreen;

        // A third of linesPerScreen, but never below 4, goes to configure as rows - 1 and rows;
        // for 19 lines rows is 6 and bufferSize is 57.
        int rows = linesPerScreen / 3;
        if (rows < 4)
            rows = 4;

        pageLayout.configure(rows - 1, rows, bufferSize, startIndex, font, screenWidth - 2 * left, linesPerScreen, indentSize);

        lastIndex = pageLayout.noValue;

        currentPageRec = -1;
        
        // создаем буфер
        rowBuffers = new char[visibleRows][];
        
        int lineSize = pageLayout.charsPerLine;
        // The pool is created for linesPerScreen lines of charsPerLine characters plus the three
        // prefix slots; showPage then fills the ring, and hasPageAt seeks the layout to the bottom
        // row's reference.
        bufferPool = new LinePool(linesPerScreen, lineSize + 3);

        // загружаем первую страницу в буфер
        showPage(startIndex);
        // проверяем, что следующая страница не пуста
        hasPageAt(rowBuffers[bottomRow]);
    }

    /**
     * Refills the ring from the first line of record page, leaving topRow 0 and bottomRow
     * visibleRows - 1; an out-of-range record is ignored and the screen stays as it was.
     */
    private void showPage(int page)
    {
        if (page < 0 || page >= totalRecords)
            {
                return;
            }
        
        pageLayout.seekPage(page);

        if (headerMode)
            loadHeader(page);
        
        topRow = 0;

        // заполяем строками буфер

        pageLayout.seekToAnchor();

        // The first line comes from currentChars after seekToAnchor, and each later line comes
        // from nextLine.
        char[] rec = pageLayout.currentChars();

        int i;
        for (i = 0; i < visibleRows; i++) {
            try {
                // проверяем размер буфера
                if (rowBuffers[i] != null) {
                    // A slot is reused when it already holds rec[0] + 3 chars, otherwise it is
                    // returned to the pool and a larger one is taken; on ResourceException only
                    // the stack trace is printed and filling continues.
                    if (rowBuffers[i].length < rec[0] + 3) {
                        bufferPool.free(rowBuffers[i]);
                        rowBuffers[i] = bufferPool.allocate(rec[0] + 3); // realloc
                    }
                } else {
                    // выделяем новый буфер
                    rowBuffers[i] = bufferPool.allocate(rec[0] + 3);
                }
            } catch (ResourceException ex) {
                ex.printStackTrace();
            }

            copyRecord(rec, rowBuffers[i]);

            rec = pageLayout.nextLine();
            // With no further line but more records, the next slot gets an empty line pointing at
            // offset 0 of the following record; with rowShift 8 and a current reference 0x305
            // (record 3), the new reference is 4 << 8 = 0x400.
            if (rec == null) {
                if (!pageLayout.hasNext()) {
                    break;
                }
                // запись кончилась, "цепляем" ссылку на следующую
                int cuRef = rowBuffers[i][1] | (rowBuffers[i][2] << 16);
                int startRec = cuRef >> rowShift;
                // copyRecord reads rec[0] + 3 = 3 chars of this array: the zero length and the two
                // reference halves.
                rec = new char[10];
                int in = (startRec + 1) << rowShift;
                rec[0] = 0;
                rec[1] = (char) (in & 0xffff);
                rec[2] = (char) (in >> 16);
            }
        }

        bottomRow = visibleRows - 1;

        // если страница не заполнена полностью, то оставшиеся строки
        // заполняем пустыми ссылками на следующие записи
        if (i < visibleRows) {
            int contRef = rowBuffers[i][1] | (rowBuffers[i][2] << 16);
            int startRec = contRef >> rowShift;
            for (i++; i < visibleRows; i++) {
                if (rowBuffers[i] == null) {
                    try {
                        rowBuffers[i] = bufferPool.allocate(1);
                    } catch (ResourceException ex) {
                        // ошибка выделения игнорируется
                    }
                }
                startRec++;
                int in = startRec << rowShift;
                rowBuffers[i][0] = 0;
                rowBuffers[i][1] = (char) (in & 0xffff);
                rowBuffers[i][2] = (char) (in >> 16);
            }
        }
    }


    /**
     * Copies the length slot, both reference slots and rec[0] text chars, so strrec must hold at
     * least rec[0] + 3 chars; a null source only zeroes the length and leaves the old reference in
     * place.
     */
    private static void copyRecord(char[] rec, char[] strrec)
    {        
        if (rec != null) {
            for (int i = 0; i< rec[0] + 3; i++) {
                strrec[i] = rec[i];
            }
        } else {
            // пустая страница
            strrec[0] = 0;
        }
    }

    /**
     * узнаем, есть ли текст по ссылке, записанной в строке
     */
    private boolean hasPageAt(char[] strrec) {
        // Rebuilds the 32-bit reference from its two 16-bit halves; callers that ignore the result
        // use it only to run pageLayout.seek on that reference before reading nearby lines.
        int pageRef = strrec[1] | (strrec[2] << 16);

        return pageLayout.seek(pageRef);
    }

    /**
     * Draws the title bar between border lines at y 0 and lineHeight + 2, then fills the page area
     * below headerHeight and draws visibleRows lines in ring order starting at topRow.
     */
    public final void paint(Graphics g)
    {
        g.setFont(font);
        g.setStrokeStyle(Graphics.SOLID);

        if (headerMode)
        {
            g.setColor (lineColor);
            g.drawLine(0, 0,screenWidth - 1, 0);
            g.drawLine(0, lineHeight + 2,screenWidth - 1, lineHeight + 2);
            g.setColor(headerColor);
            g.fillRect(0, 1, screenWidth, lineHeight + 1);

            // текст заголовка отцентрирован по горизонтали и расположен по верхнему краю
            g.setColor(textColor);
            if (headerText != null) {
                // Text starts at slot 3 and runs headerText[0] chars; x is half the screen width
                // with HCENTER anchoring.
                g.drawChars(headerText, 3, headerText[0], (screenWidth) >> 1, 2, Graphics.HCENTER|Graphics.TOP);
            }
        }
        
        // выводим страницу
        g.setColor(pageColor);
        g.fillRect(0, headerHeight, screenWidth, screenHeight-headerHeight);
        // выводим строки страницы
        g.setColor(textColor);
        
        int i2 = topRow;
        int vely = headerHeight+1;
        // A null slot is skipped but y still advances, so later rows keep their places; the first
        // row sits one pixel under headerHeight.
        for (int i = 0; i < visibleRows; i++) {            
            if (rowBuffers[i2] != null) {
                g.drawChars(rowBuffers[i2], 3, rowBuffers[i2][0], left, vely, Graphics.LEFT | Graphics.TOP);
            } 
            // следущаа строка
            i2 = (i2 + 1) % visibleRows;
            vely += lineHeight;
        } 
    }

    /**
     * приводит номер записи к допустимому диапазону
     */
    private int normalPage(int page)
    {
        if (page < 0)          // проверяем, может запрос меньше минимума
            return 0;
        
        // Example with maxRec 50 and totalRecords 55: in split mode 60 becomes 50 and 52 stays;
        // otherwise 60 becomes 49.
        if (splitMode)          // если ссылка больше полного набора
        {
            if (page >= totalRecords)
                return maxRec;
        }
        else
        {
            if (page >= maxRec)   // если ссылка идет на страницу в номерах
                return maxRec - 1;
        }

        return page;
    }
    
    private void removeCommands()
    {
        canvas.removeCommand(cmdBack);
        canvas.removeCommand(cmdClose);
        canvas.removeCommand(cmdMark);
        canvas.removeCommand(cmdSettings);
    }
    
    /**
     * Back is always offered; Close and Settings are offered only outside split mode, so onCommand
     * receives them only there.
     */
    private void addCommands()
    {
        canvas.addCommand(cmdBack);
        if (!splitMode)
        {
            canvas.addCommand(cmdClose);
            canvas.addCommand(cmdSettings);
        }
    }
    
    public final void onCommand(Command command)
    {        
        // The top line's record, clamped by normalPage, goes into the cache together with the mark
        // flag before any command is handled, so each saveStartRecord call below stores this
        // position.
        int page = normalPage((rowBuffers[topRow][1] | (rowBuffers[topRow][2] << 16)) >> rowShift);

        int[] startRecords = settings.getStartRecordsCache();
        startRecords[0] = page;
        startRecords[1] = markCommandIsEnabled ? 1 : 0;

        if (command == cmdBack)
        {
            // в разделенном режиме восстанавливаем стартовую запись из настроек
            if (!splitMode)
            {
                settings.saveStartRecord();
            }
            else
            {
                // In split mode the position is not saved, and the cache entry again holds the
                // record kept in the START_RECORD setting.
                startRecords[0] = settings.getInt("START_RECORD");
            }

            // останавливаем потоки
            pageLayout.stopAndWait();

            removeCommands();
            canvas.pause();
        } else if (command == cmdClose)
        {
            // Close saves without the split-mode check that Back makes, since it is offered only
            // outside split mode.
            settings.saveStartRecord();

            // прибираемся
            pageLayout.stopAndWait();

            midlet.exit();
        }
        else  if (command == cmdSettings)
        {
            // очищаем память
            pageLayout.stopAndWait();

            // запоминаем положение страницы
            settings.saveStartRecord();

            removeCommands();

            // returnId is pushed before the fixed id 106, and then the canvas is paused.
            canvas.pushScreen(new Integer(returnId));
            canvas.pushScreen(new Integer(106));
            canvas.pause();
        }
    }

    /**
     * LEFT always turns a screen back, while RIGHT turns a screen forward or moves by scrollRows
     * depending on rightPage.
     */
    public final void onKey(int action)
    {
        if (action == Canvas.DOWN)
        {
            scrollPage(1, true);
        }
        else if (action == Canvas.UP)
        {
            scrollPage(-1, true);
        }
        else if (action == Canvas.RIGHT)
        {
            if (rightPage)
                scrollPages(1);
            else
                scrollRows(1);
        }
        else if (action == Canvas.LEFT)
        {
            scrollPages(-1);
        }
    }

    /**
     * сдвигает страницу на одну строку вперед или назад
     */
    private void scrollPage(int down, boolean condload)
    {        
        // Forward: the old top slot becomes the new bottom row and is filled with the next line,
        // then topRow advances one slot; nothing happens when hasPageAt is false for the bottom
        // row.
        if (down > 0)
        {
            // если на последней странице, больше идти некуда
            if (!hasPageAt(rowBuffers[bottomRow]))
                return;
            
            // проверяем, не пора ли переключать диапазоны
            pageLayout.seekToAnchor();
        
            // сдвигаемся вперед
            bottomRow = topRow;
            
            char[] rec = pageLayout.nextLine();
            // With no next line but another record following, the recycled slot shows an empty
            // line that keeps its old reference, and the ring still rotates.
            if (rec == null)
            {
                if (!pageLayout.hasNext())
                    return; // не выбралось, значит, уже конец
                // помечаем строку как пустую
                rowBuffers[bottomRow][0] = 0;
                topRow = (topRow + 1) % visibleRows;
                return;
            }

            // проверяем размер буфера
            if (rec[0] + 3 > rowBuffers[bottomRow].length) {
                try {
                    bufferPool.free(rowBuffers[bottomRow]);
                    rowBuffers[bottomRow] = bufferPool.allocate(rec[0] + 3);
                } catch (ResourceException ex) {
                    ex.printStackTrace();
                }
            }

            copyRecord(rec, rowBuffers[bottomRow]);

            topRow = (topRow + 1) % visibleRows;
        } else {
            // Backward: the layout is seeked to the top row's reference, and the previous line
            // goes into the bottomRow slot, just above topRow in the ring, which then becomes the
            // new top.
            hasPageAt(rowBuffers[topRow]);
            // проверяем, не пора ли переключать диапазоны
            pageLayout.seekToAnchor();

            // читаем предыдущую строку
            char[] rec = pageLayout.previousLine();

            if (rec == null)
            {
                if (!pageLayout.hasPrevious())
                    return; // не выбралось, значит, уже начало
                // помечаем строку как пустую
                rowBuffers[bottomRow][0] = 0;
                topRow = bottomRow;
                // Adding visibleRows before the modulo keeps the index non-negative; with 18 rows,
                // slot 0 steps back to slot 17.
                bottomRow = (bottomRow + visibleRows - 1) % visibleRows;
                return;
            }
            // проверяем размер буфера
            if (rec[0] + 3 > rowBuffers[bottomRow].length) {
                try {
                    bufferPool.free(rowBuffers[bottomRow]);
                    rowBuffers[bottomRow] = bufferPool.allocate(rec[0] + 3);
                } catch (ResourceException ex) {
                    ex.printStackTrace();
                }
            }
            copyRecord(rec, rowBuffers[bottomRow]);
            topRow = bottomRow;
            bottomRow = (bottomRow + visibleRows - 1) % visibleRows;
        }
        
        // Only the low reference halves are compared under invRowMask; multi-line callers pass
        // condload false and reload the title once at the end.
        if (headerMode && condload)
        {
            // если запись верхней строки сменилась, перезагружаем заголовок
            if ((rowBuffers[topRow][1] & invRowMask) != (headerText[1] & invRowMask))
            {
                loadHeader((rowBuffers[topRow][1] | (rowBuffers[topRow][2] << 16)) >> rowShift);
            }
        }
    }

    /**
     * загружает заголовок для записи
     */
    private void loadHeader(int headerRec)
    {
        // currentPageRec is set before awaitPage, so a record without a title is not requested
        // again until another record has been loaded.
        if (currentPageRec == headerRec)
            return;
        
        currentPageRec = headerRec;
        char[] header = pageLayout.awaitPage(headerRec);
        // заголовка нет - выводим пустую строку
        if (header == null)
        {
            // With no title the bar stays but is emptied; a 14-char slot is taken the first time
            // so paint has an array to draw.
            if (headerText == null) {
                try {
                    headerText = bufferPool.allocate(11 + 3);
                } catch (ResourceException ex) {
                    ex.printStackTrace();
                }
            }
            headerText[0] = 0;
            return;
        }
        
        if (splitMode)
        {
            // если это первый символ в лейбле, и он #, то оставляем текст до ':' без него
            if (header[3] == '#')
            {
                // A '#' label is cut at the first ':' and the '#' dropped, editing the returned
                // array in place: for "#12:Intro" from slot 3, the scan stops at l = 6 with p = 3,
                // p becomes 2, and slots 3 and 4 receive "12".
                int p = 0;
                int l = 3;
                while (l < header.length && header[l] != ':')
                {
                    l++;
                    p++;
                }
                if (p > 0)
                    p--;
                header[0] = (char) p;
                for (int i2 = 4; i2 < l; i2++)
                {
                    header[i2-1] = header[i2]; 
                }
            }
        }
        
        try {
            // проверяем размер буфера заголовка
            int newSize = header[0] + 3;
            if (headerText != null && headerText.length < newSize) {
                bufferPool.free(headerText);
                headerText = bufferPool.allocate(newSize);
            } else if (headerText == null) {
                headerText = bufferPool.allocate(newSize);
            }
        } catch (ResourceException ex) {
            ex.printStackTrace();
        }
        
        copyRecord(header, headerText);
    }

    /**
     * смещение экрана на строки
     */
    private void scrollRows(int s)
    {
        // Splits the top row's reference into record curPg and line offset offs within it.
        int refPage = rowBuffers[topRow][1] | (rowBuffers[topRow][2] << 16);
        int curPg = refPage >> rowShift;
        int offs = refPage & rowMask;
        boolean needLoad = true;
        int len;
        if (s > 0)
        {
            // Forward: with an unknown count the next record is shown from its start; a count of
            // 10 at offset 4 scrolls 6 lines onto the next record, while 30 at offset 5 with 18
            // rows scrolls only 17 and keeps the title.
            if ((len = pageLayout.lineCountOf(curPg)) == lastIndex)
            {
                // переходим на следующую запись
                curPg ++;
                if (curPg < totalRecords)
                    showPage(curPg);
            }
            else
            {
                int nScroll = len - offs;
                if (nScroll > visibleRows)
                {
                    nScroll = visibleRows - 1;
                    needLoad = false;
                }
                else
                {
                    curPg ++;
                }
                
                // смещаемся
                for (int i = 0; i < nScroll; i++)
                {
                    scrollPage(1, false);
                }              
            }
            
            hasPageAt(rowBuffers[bottomRow]);
        }
        else
        {
            // At a record start: record 0 stays put; a previous record with a known count under
            // visibleRows is scrolled back line by line, and any other previous record is shown
            // from its start.
            if (offs == 0) // скроллим к началу страницы
            {
                // если это самая первая страница, то дальше - трогать ничего не надо
                if (curPg == 0)
                    return;
                
                // если предыдущая страница короче экрана, то смещаемся на нее построчно, иначе показываем ее целиком
                curPg --;
                if ((len = pageLayout.lineCountOf(curPg)) != lastIndex && len < visibleRows)
                {
                    // смещаемся назад на всю предыдущую страницу
                    for (int i = 0; i < len; i++)
                    {
                        scrollPage(-1, false);
                    }  
                }
                else
                    showPage(curPg);
            }
            else // реально скроллим
            {
                // Inside a record, an offset of a screen or more jumps to the record start, and a
                // smaller one scrolls back offs lines; the record does not change, so the title is
                // kept.
                if (offs >= visibleRows)
                {
                    showPage(curPg);
                    needLoad = false;
                }
                else if (offs > 0)
                {
                    for (int i = offs; i > 0; i--)
                    {
                        scrollPage(-1, false);
                    }
                    needLoad = false;
                }
            }
            hasPageAt(rowBuffers[topRow]);
        }
        
        // автоматически перезагружаем заголовок, если надо
        if (headerMode && needLoad && curPg >= 0 && curPg < totalRecords)
            loadHeader(curPg);
    }

    /**
     * перелистываем страницы
     */
    private void scrollPages(int s)
    {
        // получаем текущую страницу и двигаем несколько раз вперед
        int refPage = rowBuffers[topRow][1] | (rowBuffers[topRow][2] << 16);
        // curPg is read before moving, so the title reloads only when the top record really
        // changed.
        int curPg = refPage >> rowShift;

        // Moves visibleRows - 1 single lines so one line of the previous screen stays visible;
        // with 18 rows that is 17 steps, each stopping at either end of the text.
        for (int j = 0; j < visibleRows - 1; j++)
        {
            scrollPage(s, false);
        }

        // Afterwards the layout is seeked to the edge facing the direction of travel.
        if (s > 0)
        {
            hasPageAt(rowBuffers[bottomRow]);
        }
        else
        {
            hasPageAt(rowBuffers[topRow]);
        }
        
        // проверяем, если номер страницы поменялся, тогда и загружаем
        refPage = rowBuffers[topRow][1] | (rowBuffers[topRow][2] << 16);
        int newPg = refPage >> rowShift;
        if (headerMode && curPg != newPg)
        {
            loadHeader(newPg);
        }
    }
}
