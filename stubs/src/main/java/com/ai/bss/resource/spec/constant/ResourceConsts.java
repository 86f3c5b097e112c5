// Stand-in for the platform's resource spec module: constants of products (physical protocol ids in rb_cha_spec_val).
package com.ai.bss.resource.spec.constant;

/**
 * Product constants. The protocol ids are rows of rb_cha_spec_val.
 */
public class ResourceConsts {

    /**
     * LwM2M physical protocol (rb_cha_spec_val 701002004, CODE 'LWM2M'). A Long, since callers compare it
     * with equals to ResourceSpec.getPhysicalProtocol().
     */
    public static final Long PHYSICAL_PROTOCOL_LWM2M = 701002004L;

    private ResourceConsts() {
    }
}
