package com.veltera.app.model;

/**
 * One download option of an app; the detail screen keeps its options as JSON objects and names
 * this type only in its unused option row holder.
 */
public class DownloadOption {
}
