package com.calvovel.memlisten.model;

/**
 * Parsed article: sHtml is its HTML and sParagraphs its paragraph texts, which stay null until a
 * fetcher sets them.
 */
public class NewsData {
    public String sHtml = "";
    public String[] sParagraphs;
    public String encoding = "";

    public NewsData(String html, String encoding) {
        sHtml = html;
        this.encoding = encoding;
    }
}
