package com.galvatro.android53kf.revision.pulltorefersh;

/**
 * Type of fragmentMain_vistors' unused layoutAdder field; nothing creates one.
 */
public class LayoutAdder {
}
