/*
 * Immutable value holder for one app row in the listings. The constructor fixes every field and
 * only getters follow, so an instance never changes after it is built. Size, system and arch are
 * kept as display strings, while downloads, rating and rating count stay numeric. In the shown
 * code, MainActivity reads only getId from it, to open the detail screen.
 */
package com.veltera.app;

/** 应用列表里的一项（首页、搜索、收藏）。 */
public class AppItem {
    private final int id;
    private final String name;
    private final String iconUrl;
    private final String system;
    private final String size;
    private final String arch;
    private final int downloads;
    private final double rating;
    private final int ratingCount;

    public AppItem(int id, String name, String iconUrl, String system, String size, String arch,
                   int downloads, double rating, int ratingCount) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
        this.system = system;
        this.size = size;
        this.arch = arch;
        this.downloads = downloads;
        this.rating = rating;
        this.ratingCount = ratingCount;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getIconUrl() { return iconUrl; }
    public String getSystem() { return system; }
    public String getSize() { return size; }
    public String getArch() { return arch; }
    public int getDownloads() { return downloads; }
    public double getRating() { return rating; }
    public int getRatingCount() { return ratingCount; }
}
