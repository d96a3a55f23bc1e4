/*
 * Reads a whole UTF-8 text file into a byte array and paints it one page at a time on a canvas.
 * openbook loads the file and sets the start offset. nextPage, prePage and currentPage move the
 * page window and call layout, which aligns the start, fills the page with pageDown and stores the
 * page's text in ReadActivity.words. The context must be a ReadActivity, because refreshFont and
 * layout cast it. onDraw paints the background, lines and a footer; getBookInfo scans the same
 * buffer for chapter headings.
 */
package com.calvovel.memlisten.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.calvovel.memlisten.Constants;
import com.calvovel.memlisten.ReadActivity;

import org.litepal.crud.DataSupport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lays out a UTF-8 text file page by page. Positions are byte offsets into the file: a page runs
 * from m_mbBufBegin to m_mbBufEnd.
 */
public class BookPageFactory {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Matches 第 at the start of a line, then one to nine Arabic, full-width or Chinese numerals,
     * then 章, 节 or 回, as in 第十二章 or 第３回.
     */
    private static final Pattern CHAPTER = Pattern.compile("^第[0-9０-９零〇一二两三四五六七八九十百千万]{1,9}[章节回]");
    /**
     * Static, so getM_mbBufLen works without an instance. It holds the length of the book opened
     * last, or 0 after a failed open.
     */
    private static int m_mbBufLen = 0;
    private byte[] m_mbBuf = null;
    private String m_strPath = "";
    private int m_mbBufBegin = 0;
    private int m_mbBufEnd = 0;
    private List<String> m_lines = new ArrayList<>();
    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    private final int marginWidth;
    private final int marginHeight;
    private final int mFootSize;
    private int m_fontSize = 30;
    private int m_lineHeight;
    private int mLineCount;
    private Bitmap m_book_bg = null;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFootPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean m_isfirstPage = false;
    private boolean m_islastPage = false;
    /**
     * Minutes since midnight shown in the footer.
     */
    public int date;

    /**
     * The ReadActivity's fontmodel must already be set, since refreshFont runs here. With w 1080
     * and h 1920 the margins are 45 and 48 and the footer is 36 px; at font 30 a line is 40 px and
     * a page holds 43 lines.
     */
    public BookPageFactory(int w, int h, Context context) {
        mWidth = w;
        mHeight = h;
        mContext = context;
        marginWidth = w / 24;
        marginHeight = h / 40;
        mFootSize = Math.max(16, w / 30);
        mFootPaint.setTextSize(mFootSize);
        refreshFont();
        setM_fontSize(m_fontSize);
    }

    public boolean openbook(String strFilePath, int begin) throws IOException {
        // Clearing the lines makes the next onDraw lay the page out from begin.
        m_lines.clear();
        File file = new File(strFilePath);
        if (!file.isFile()) {
            m_mbBuf = null;
            m_mbBufLen = 0;
            return false;
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            m_mbBuf = new byte[(int) raf.length()];
            raf.readFully(m_mbBuf);
        } finally {
            raf.close();
        }
        m_mbBufLen = m_mbBuf.length;
        m_strPath = strFilePath;
        // begin isn't checked here. layout aligns it to a character start, and an offset at or
        // past the end gives an empty page.
        m_mbBufBegin = begin;
        m_mbBufEnd = begin;
        return true;
    }

    public static int getM_mbBufLen() {
        return m_mbBufLen;
    }

    public int getM_mbBufBegin() {
        return m_mbBufBegin;
    }

    public void setM_mbBufBegin(int begin) {
        m_mbBufBegin = begin;
    }

    public int getM_mbBufEnd() {
        return m_mbBufEnd;
    }

    public void setM_mbBufEnd(int end) {
        m_mbBufEnd = end;
    }

    public void setM_fontSize(int size) {
        m_fontSize = size;
        mPaint.setTextSize(size);
        m_lineHeight = size + size / 3;
        // The room left after the top margin, the footer and a margin above the footer, with at
        // least 1 line: (1920 − 96 − 36 − 48) / 40 = 43.5, so 43 lines.
        mLineCount = Math.max(1, (mHeight - 2 * marginHeight - mFootSize - marginHeight) / m_lineHeight);
    }

    public void setM_textColor(int color) {
        mPaint.setColor(color);
        mFootPaint.setColor(color);
    }

    public void setBgBitmap(Bitmap bg) {
        m_book_bg = bg;
    }

    /**
     * Font model 0 is the font shipped in the assets, 1 and 2 are system faces.
     */
    public void refreshFont() {
        // Set fontmodel first, then call this and currentPage to show the new face.
        int model = ((ReadActivity) mContext).fontmodel;
        if (model == 0) {
            mPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), Constants.FONT));
        } else if (model == 1) {
            mPaint.setTypeface(Typeface.SERIF);
        } else {
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public boolean isfirstPage() {
        return m_isfirstPage;
    }

    public boolean islastPage() {
        return m_islastPage;
    }

    public void nextPage() throws IOException {
        // At the end of the book the page stays as it is and only the flag is set, so callers
        // check islastPage.
        if (m_mbBufEnd >= m_mbBufLen) {
            m_islastPage = true;
            return;
        }
        m_islastPage = false;
        m_isfirstPage = false;
        m_mbBufBegin = m_mbBufEnd;
        layout();
    }

    public void prePage() throws IOException {
        // At the start of the book the page isn't laid out again; the flag tells the caller there
        // is nothing before it.
        if (m_mbBufBegin <= 0) {
            m_mbBufBegin = 0;
            m_isfirstPage = true;
            return;
        }
        m_isfirstPage = false;
        m_islastPage = false;
        pageUp();
        layout();
    }

    /**
     * Lays the page out again from the same start, for example after a font size change, so the
     * end moves but the start doesn't.
     */
    public void currentPage() throws IOException {
        m_isfirstPage = false;
        m_islastPage = false;
        layout();
    }

    public String getFirstTwoLineText() {
        if (m_lines.isEmpty()) {
            return "";
        }
        // The two lines are joined with no separator. Before any layout the result is "".
        return m_lines.size() > 1 ? m_lines.get(0) + m_lines.get(1) : m_lines.get(0);
    }

    /**
     * Lays out the page starting at m_mbBufBegin and hands its text to the reader for speaking.
     */
    private void layout() {
        // Bytes of the form 10xxxxxx continue a UTF-8 character, so stepping back over them starts
        // the page on a lead byte. With a three-byte character at 10 to 12, a begin of 12 moves
        // back to 10.
        while (m_mbBufBegin > 0 && m_mbBufBegin < m_mbBufLen && (m_mbBuf[m_mbBufBegin] & 0xC0) == 0x80) {
            m_mbBufBegin--;
        }
        m_mbBufEnd = m_mbBufBegin;
        // pageDown moves m_mbBufEnd to the first byte not on this page, so words covers exactly
        // the text shown.
        m_lines = pageDown();
        ((ReadActivity) mContext).words = m_mbBuf == null ? ""
                : new String(m_mbBuf, m_mbBufBegin, m_mbBufEnd - m_mbBufBegin, UTF8);
    }

    /**
     * A '\n' byte never occurs inside a UTF-8 multi-byte sequence. The returned index, just past
     * the newline or at the buffer's end, is therefore a character boundary.
     */
    private int paraEnd(int from) {
        while (from < m_mbBufLen) {
            if (m_mbBuf[from++] == '\n') {
                break;
            }
        }
        return from;
    }

    /**
     * "abc\r\n" becomes "abc".
     */
    private static String stripEnd(String s) {
        int n = s.length();
        while (n > 0 && (s.charAt(n - 1) == '\n' || s.charAt(n - 1) == '\r')) {
            n--;
        }
        return s.substring(0, n);
    }

    private List<String> breakLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text.isEmpty()) {
            // A blank paragraph still takes up one empty line on the page.
            lines.add("");
        }
        while (text.length() > 0) {
            // breakText counts the characters that fit in the text width (990 px at width 1080).
            // Forcing at least 1 keeps the loop moving when not even one character fits.
            int n = Math.max(1, mPaint.breakText(text, true, mWidth - 2 * marginWidth, null));
            lines.add(text.substring(0, n));
            text = text.substring(n);
        }
        return lines;
    }

    private List<String> pageDown() {
        List<String> lines = new ArrayList<>();
        while (lines.size() < mLineCount && m_mbBufEnd < m_mbBufLen) {
            int end = paraEnd(m_mbBufEnd);
            String para = new String(m_mbBuf, m_mbBufEnd, end - m_mbBufEnd, UTF8);
            m_mbBufEnd = end;
            List<String> pl = breakLines(stripEnd(para));
            int room = mLineCount - lines.size();
            // The last paragraph overflowed, so m_mbBufEnd moves back by the bytes of the lines
            // that don't fit and by the stripped line ending, landing on the first unshown line.
            // With room 2 and "ABCDE\n" broken as AB, CD, E, it moves back 2 + 1 + 1 bytes to C.
            if (pl.size() > room) {
                for (String rest : pl.subList(room, pl.size())) {
                    m_mbBufEnd -= rest.getBytes(UTF8).length;
                }
                // Characters and bytes agree here, because \r and \n are one byte each.
                m_mbBufEnd -= para.length() - stripEnd(para).length();
                pl = pl.subList(0, room);
            }
            lines.addAll(pl);
        }
        return lines;
    }

    /**
     * Moves m_mbBufBegin back by one page: whole paragraphs before it are broken into lines until
     * a page is filled, then the surplus first lines are skipped.
     */
    private void pageUp() {
        List<String> lines = new ArrayList<>();
        int begin = Math.min(m_mbBufBegin, m_mbBufLen);
        while (lines.size() < mLineCount && begin > 0) {
            int start = begin - 1;
            // Walks back to the byte after the previous '\n', which is the start of the paragraph,
            // or part of a paragraph, that ends at begin.
            while (start > 0 && m_mbBuf[start - 1] != '\n') {
                start--;
            }
            lines.addAll(0, breakLines(stripEnd(new String(m_mbBuf, start, begin - start, UTF8))));
            begin = start;
        }
        // Drops the earliest surplus lines, adding each one's bytes to begin. With 45 lines
        // collected for 43, begin moves past the first two.
        while (lines.size() > mLineCount) {
            begin += lines.remove(0).getBytes(UTF8).length;
        }
        m_mbBufBegin = begin;
    }

    public void onDraw(Canvas c) {
        if (m_lines.isEmpty()) {
            // Lays the page out on the first draw after openbook, which cleared the lines.
            layout();
        }
        drawBg(c);
        // drawText's y is the baseline, so the first baseline sits one font size below the top
        // margin.
        int y = marginHeight + m_fontSize;
        for (String line : m_lines) {
            c.drawText(line, marginWidth, y, mPaint);
            y += m_lineHeight;
        }
        Calendar cal = Calendar.getInstance();
        // Stored so that a later call to drawDate alone repaints the same time.
        date = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        drawDate(c);
    }

    /**
     * Redraws the footer: reading progress on the left, the time kept in date on the right.
     */
    public void drawDate(Canvas c) {
        c.save();
        // Repaints only the footer strip, so the clock and progress can be redrawn without the
        // page text. At 1920 high, with a 48 margin and a 36 footer, the strip starts at 1920 − 48
        // − 54 = 1818.
        c.clipRect(0, mHeight - marginHeight - mFootSize * 3 / 2, c.getWidth(), c.getHeight());
        drawBg(c);
        c.restore();
        int y = mHeight - marginHeight;
        // Progress is the page start's share of the file's bytes: 5000 of 200000 shows 2.5%. An
        // empty file shows 0.
        double percent = m_mbBufLen == 0 ? 0 : m_mbBufBegin * 100.0 / m_mbBufLen;
        c.drawText(new DecimalFormat("#0.0").format(percent) + "%", marginWidth, y, mFootPaint);
        // A date of 605 prints 10:05.
        String time = String.format(Locale.US, "%02d:%02d", date / 60 % 24, date % 60);
        c.drawText(time, mWidth - marginWidth - mFootPaint.measureText(time), y, mFootPaint);
    }

    private void drawBg(Canvas c) {
        if (m_book_bg == null) {
            c.drawColor(Color.WHITE);
        } else {
            c.drawBitmap(m_book_bg, null, new Rect(0, 0, c.getWidth(), c.getHeight()), null);
        }
    }

    /**
     * Saves the book's chapter headings (lines such as 第一章) as BookCatalogue rows, once per book.
     */
    public void getBookInfo() {
        // The class lock lets one thread at a time check and fill the table. Without it, two
        // concurrent calls could both find the table empty and save every heading twice.
        synchronized (BookPageFactory.class) {
            byte[] buf = m_mbBuf;
            if (buf == null || !DataSupport.where("bookpath = ?", m_strPath).find(BookCatalogue.class).isEmpty()) {
                return;
            }
            int pos = 0;
            while (pos < buf.length) {
                int end = pos;
                while (end < buf.length && buf[end++] != '\n') {
                }
                String line = new String(buf, pos, end - pos, UTF8).replace('\u3000', ' ').trim();
                // Only lines of at most 40 characters can count as headings.
                if (line.length() <= 40 && CHAPTER.matcher(line).find()) {
                    BookCatalogue cata = new BookCatalogue();
                    cata.setBookpath(m_strPath);
                    cata.setBookCatalogue(line);
                    // pos is the byte offset of the line's first byte, before any leading spaces
                    // were trimmed.
                    cata.setBookCatalogueStartPos(pos);
                    cata.save();
                }
                pos = end;
            }
        }
    }

    /**
     * Decodes the resource at a power-of-two downscale that keeps both sides at least the
     * requested size. The first pass reads only the bounds.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sample = 1;
        // A 2160×3840 image requested at 1080×1920 halves once (1080 ≥ 1080 and 1920 ≥ 1920) and
        // stops at 2, since 540 < 1080.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
