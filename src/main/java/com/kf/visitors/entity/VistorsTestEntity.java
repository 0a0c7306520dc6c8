package com.kf.visitors.entity;

/**
 * Element type of fragmentMain_vistors' unused listdatas field; nothing fills it.
 */
public class VistorsTestEntity {
}
