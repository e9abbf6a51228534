/*
 * Holds shared string keys, a result code and a default limit of three photos for the
 * photo-selection code.
 */
package com.github.quarevan.selectimages.utils;

/**
 * RES_PHOTO_LIST and ARG_PHOTO_LIST hold the same string, so either name addresses the same entry.
 */
public class Constan {

    /** 最大照片数量. */
    public static final String SELECT_PHOTO_MAX_SIZE = "com.github.quarevan.selectimages.SELECT_PHOTO_MAX_SIZE";
    /** 选择的照片. */
    public static final String RES_PHOTO_LIST = "com.github.quarevan.selectimages.PHOTO_LIST";
    /** 图片list. */
    public static final String ARG_PHOTO_LIST = "com.github.quarevan.selectimages.PHOTO_LIST";
    /** 回调码. */
    public static final int RESULT_CHANGE = 10010;
    /** 最大数量. */
    public static final int MAX_SIZE = 3;
}
