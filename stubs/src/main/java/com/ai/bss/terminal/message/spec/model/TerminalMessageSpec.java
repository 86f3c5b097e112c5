// Stand-in for the platform's terminal message spec module: a message spec (topic of a product) over res_terminal_message_spec.
package com.ai.bss.terminal.message.spec.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A message a product's devices send: its topic, its product (resourceSpecId) and its parent spec
 * (upSpecId, the message type), null for a top one.
 */
@Data
@Entity
@Table(name = "res_terminal_message_spec")
public class TerminalMessageSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long specId;

    private String specName;

    private String messageTopic;

    private Long resourceSpecId;

    private Long upSpecId;
}
