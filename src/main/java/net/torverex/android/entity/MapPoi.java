/*
 * Plain record for one scenic spot on a map. toString joins fields with "==", leaves out buyer,
 * fdPrice and fdZoneID, and runs province and district together without a separator.
 */
package net.torverex.android.entity;

public class MapPoi {

    public String img; //图片地址
    public String title;//标题
    public String province;//地址
    public String district;
    public String fdLevel;//等级
    public int buyer = 0; //买家数
    public int fdListPrice; //门市价
    public double latitude;//纬度
    public double longitude;//经度
    public int fdPrice;//一块钱达价格
    public int fdZoneID;//景区id
    
    public String toString(){
        
        return "=="+title+"=="+img+"=="+province+
               district+"=="+fdLevel+"=="+fdListPrice+
               "=="+latitude+"=="+longitude;
    }
}
