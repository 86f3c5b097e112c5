// Stand-in for the sign-in module's session user: user id, org id, admin flag and the granted device / org ids.
package com.ai.bss.infrastructure.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user. Ids are numeric text. {@code privObject} lists ids granted specially to the
 * user, {@code privOrg} the org ids whose data the user may see; both are empty when none.
 */
public class IotSecSessionUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String orgId;

    private boolean isAdmin;

    private List<String> privObject = new ArrayList<>();

    private List<String> privOrg = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public List<String> getPrivObject() {
        return privObject;
    }

    public void setPrivObject(List<String> privObject) {
        this.privObject = privObject;
    }

    public List<String> getPrivOrg() {
        return privOrg;
    }

    public void setPrivOrg(List<String> privOrg) {
        this.privOrg = privOrg;
    }

    @Override
    public String toString() {
        return "IotSecSessionUser{userId=" + userId + ", orgId=" + orgId + ", isAdmin=" + isAdmin
                + ", privObject=" + privObject + ", privOrg=" + privOrg + "}";
    }
}
