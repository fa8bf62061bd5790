/*
 * Passes text to Core.lookup and returns its result, or returns the text unchanged when no Core
 * was given.
 */
package org.velmevan.asr;

import jni.velmevan.asr.Core;

/**
 * 英文单词查询音标类
 */
public class Word2Phone {

    private final Core core;

    public Word2Phone(Core core) {
        this.core = core;
    }

    public String findPhone(String text) {
        return this.core != null ? this.core.lookup(text) : text;
    }

}
