/*
 * Province record built by readProvince; sortAdd orders provinces by headChar.
 */
package net.torverex.android.entity;

import java.util.List;

public class Province {

    public int id;// 唯一标识
    public String name;// 名称

    public String acronym;
    public String pinyin;
    public String headChar;

    public List<City> citys = null;
}
