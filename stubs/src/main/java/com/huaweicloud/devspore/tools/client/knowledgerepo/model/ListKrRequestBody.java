// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrRequestBody:
// the JSON body of a knowledge repository list request.
package com.huaweicloud.devspore.tools.client.knowledgerepo.model;

public class ListKrRequestBody {
    private int pageNum;

    private int pageSize;

    private boolean needItemNum;

    private Scope scope;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isNeedItemNum() {
        return needItemNum;
    }

    public void setNeedItemNum(boolean needItemNum) {
        this.needItemNum = needItemNum;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }
}
