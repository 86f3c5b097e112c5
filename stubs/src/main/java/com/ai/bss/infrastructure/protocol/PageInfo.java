// Stand-in for the platform's paging protocol object: 0-based page number, page size and the total found.
package com.ai.bss.infrastructure.protocol;

/**
 * Paging request and result: {@code pageNumber} is 0-based; {@code totalNumber} is filled by the
 * query with the total number of matches.
 */
public class PageInfo {

    private static final int DEFAULT_PAGE_SIZE = 10;

    private int pageNumber;

    private int pageSize = DEFAULT_PAGE_SIZE;

    private Long totalNumber = 0L;

    public PageInfo() {
    }

    public PageInfo(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Long getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(Long totalNumber) {
        this.totalNumber = totalNumber;
    }

    @Override
    public String toString() {
        return "PageInfo{pageNumber=" + pageNumber + ", pageSize=" + pageSize + ", totalNumber=" + totalNumber + "}";
    }
}
