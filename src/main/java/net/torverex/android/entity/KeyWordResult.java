/*
 * Plain record filled by readZones from each entry of the zones array.
 */
package net.torverex.android.entity;

public class KeyWordResult {

    public int id;//图集id
    public String name;//图集名称
}
