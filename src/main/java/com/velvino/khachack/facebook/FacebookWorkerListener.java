package com.velvino.khachack.facebook;

/**
 * Marks an object that listens to FacebookHelper's work.
 */
public interface FacebookWorkerListener {
}
