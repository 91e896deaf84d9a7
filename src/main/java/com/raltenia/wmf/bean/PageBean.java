package com.raltenia.wmf.bean;

import java.util.List;

/**
 * One page of a paged list: rows and the total number of pages.
 */
public class PageBean<T> {
    private int totalPage;
    private List<T> rows;

    public PageBean() {
    }

    public int getTotalPage() {
        return this.totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public List<T> getRows() {
        return this.rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
    }
}
