package com.github.quarevan.selectimages.bean;

/**
 * Bean.
 *
 */
public class Bean {
    /** id. */
    public String id;
    /** 路径. */
    public String path;
    /** 说明. */
    public String text;
}
