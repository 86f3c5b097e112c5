// Stand-in for the platform's paged request envelope: 1-based page number, page size and the business parameters.
package com.ai.bss.infrastructure.protocol;

/**
 * Request body of paged queries: {"pageNumber":1,"pageSize":10,"businessParams":{...}}.
 * {@code pageNumber} is 1-based as sent by the client; either number may be absent (null).
 *
 * @param <T> type of the business parameters
 */
public class RequestParams<T> {

    private Integer pageNumber;

    private Integer pageSize;

    private T businessParams;

    public RequestParams() {
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public T getBusinessParams() {
        return businessParams;
    }

    public void setBusinessParams(T businessParams) {
        this.businessParams = businessParams;
    }
}
