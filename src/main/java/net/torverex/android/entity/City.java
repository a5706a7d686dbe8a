package net.torverex.android.entity;

/**
 * Filled by readCity. lat and lng hold the feed integers divided by 3,600,000.
 */
public class City {

    public int id;// 城市id
    public int discount = 0;// 折扣
    public int free = 0;// 是否包邮，0不包，1包
    public double lat;// 纬度
    public double lng;// 经度
    public String name;// 城市名字
}
