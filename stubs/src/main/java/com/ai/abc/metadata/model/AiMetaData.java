// Stand-in for the platform framework's metadata model: how a product's message is parsed (spec name, topic, fields).
package com.ai.abc.metadata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Metadata of how a product's message is parsed, returned as JSON.
 * Each entry of {@code fields} holds the keys "code", "name" and "valueType".
 */
@Data
public class AiMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the message spec. */
    private String name;

    /** Topic the message arrives on. */
    private String messageTopic;

    /** Parsed fields, each {"code":..,"name":..,"valueType":..}. */
    private List<Map<String, String>> fields = new ArrayList<>();
}
