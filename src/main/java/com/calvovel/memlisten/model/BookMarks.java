/*
 * A LitePal model row that MarkFragment looks up by bookpath. begin is a byte offset into the
 * book's file, like BookPageFactory's page positions, and MarkFragment sends it back under
 * "begin".
 */
package com.calvovel.memlisten.model;

import org.litepal.crud.DataSupport;

/**
 * A bookmark: the book, the page's start offset, its first lines and when it was made.
 */
public class BookMarks extends DataSupport {
    private String bookpath;
    private int begin;
    private String text;
    private String time;

    public String getBookpath() {
        return bookpath;
    }

    public void setBookpath(String bookpath) {
        this.bookpath = bookpath;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
