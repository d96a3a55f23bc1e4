/*
 * A LitePal model, so each instance maps to a table row. BookPageFactory.getBookInfo saves the
 * rows, and they are read back by matching bookpath. bookCatalogueStartPos counts bytes of the
 * UTF-8 file, not characters.
 */
package com.calvovel.memlisten.model;

import org.litepal.crud.DataSupport;

/**
 * One chapter heading of a book and the byte offset where its line starts.
 */
public class BookCatalogue extends DataSupport {
    private String bookpath;
    private String bookCatalogue;
    private int bookCatalogueStartPos;

    public String getBookpath() {
        return bookpath;
    }

    public void setBookpath(String bookpath) {
        this.bookpath = bookpath;
    }

    public String getBookCatalogue() {
        return bookCatalogue;
    }

    public void setBookCatalogue(String bookCatalogue) {
        this.bookCatalogue = bookCatalogue;
    }

    public int getBookCatalogueStartPos() {
        return bookCatalogueStartPos;
    }

    public void setBookCatalogueStartPos(int bookCatalogueStartPos) {
        this.bookCatalogueStartPos = bookCatalogueStartPos;
    }
}
