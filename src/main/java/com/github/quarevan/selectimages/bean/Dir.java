package com.github.quarevan.selectimages.bean;

/**
 * 相册文件夹.
 *
 */
public class Dir extends Bean {
    /** 文件夹. */
    public String name;
    /** 数量. */
    public int length;
}
