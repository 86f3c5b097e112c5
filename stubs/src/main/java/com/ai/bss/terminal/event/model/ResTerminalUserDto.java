// Stand-in for the terminal event module's device/user row: aliasToBean target of the device, product and owner look-up.
package com.ai.bss.terminal.event.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One device with its product and the nick name of the user who created it. All values are text
 * (STRING scalars), including the product id.
 */
@Data
@NoArgsConstructor
public class ResTerminalUserDto {

    private String specId;

    private String specName;

    private String resourceId;

    private String resourceName;

    private String userName;
}
