package com.calvovel.memlisten.model;

/**
 * Parsed article: sHtml is its HTML and sTitle its paragraph texts, which stay null until a
 * fetcher sets them.
 */
public class NewsData {
    public String sHtml = "";
    public String[] sTitle;
    public String enCodeing = "";

    public NewsData(String html, String codeing) {
        sHtml = html;
        enCodeing = codeing;
    }
}
