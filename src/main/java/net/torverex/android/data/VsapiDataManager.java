/*
 * Fetches province, city and keyword lists as JSON over HTTP and queries scenic zones through the
 * native vsapi library. Each HTTP method builds its own client with 30-second connect and read
 * timeouts and decodes the body as UTF-8. getProvinceZones and getZonesByKeyWord print any
 * exception and return whatever list they had built. Native queries run zonesOpen, then zonesRead
 * by row index, then zonesClose, under the class lock that getZone, getZoneById, getZonesByKeyWord
 * and getZoneByUrl all take. Coordinates go to the native side as degrees times 3,600,000, and
 * readCity divides the feed's integers back into degrees.
 */
package net.torverex.android.data;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiZone;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.entity.City;
import net.torverex.android.entity.KeyWordResult;
import net.torverex.android.entity.Province;
import net.torverex.android.util.SimpleHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VsapiDataManager {
    
    /**
     * Maps one element of the provinces array. getInt and getString throw JSONException when a key
     * is missing, and a single failing city aborts the whole province.
     */
    public static Province readProvince(JSONObject jObj) throws JSONException{
        Province province = new Province();
        province.id = jObj.getInt("id");
        province.name = jObj.getString("name");
        province.acronym = jObj.getString("acronym");
        province.pinyin = jObj.getString("pinyin");
        // headChar is the uppercased first pinyin letter, e.g. "beijing" gives "B". An empty
        // pinyin leaves it null, and sortAdd's compareTo then throws NullPointerException.
        if(province.pinyin!=null&&province.pinyin.length()>0){
            province.headChar = province.pinyin.substring(0, 1).toUpperCase();
        }
        JSONArray jCitys = jObj.getJSONArray("citys");
        if(jCitys != null) {
            province.citys = new ArrayList<City>();
            City city = null;            
            JSONObject jto; 
            for (int i = 0, len = jCitys.length(); i < len; i++){
                jto = jCitys.getJSONObject(i);
                city = readCity(jto);
                province.citys.add(city);
            }             
            return province;
        }
        return province;
    }
    
    public static City readCity(JSONObject jObj) throws JSONException{
        City city = new City();
        city.id = jObj.getInt("id");
        city.name = jObj.getString("name");
        city.discount = jObj.getInt("discount");
        city.free = jObj.getInt("free");
        // The feed stores coordinates as integers scaled by 3,600,000, so dividing by a double
        // gives degrees, e.g. 143640000 becomes 39.9.
        city.lat = jObj.getInt("lat")/3600000.0;
        city.lng = jObj.getInt("lng")/3600000.0;
        return city;
    }
    
    /**
     * Inserts p before the first entry with a non -1 id whose headChar sorts later, so the list
     * stays ordered by first letter and equal letters keep arrival order. Example: with [B, D],
     * adding C stops at D and gives [B, C, D]; adding another B then lands before C.
     */
    private static void sortAdd(List<Province> list,Province p){
        if(p.id!=-1){
            boolean bAdded = false;
            int len = list.size();
            Province item;
            for(int i=0;i<len;i++){
                item = list.get(i);
                if(item.id!=-1&&item.headChar.compareTo(p.headChar)>0){
                    bAdded = true;
                    list.add(i, p);
                    break;
                }
            }
            if(!bAdded){
                list.add(p);
            }
        }else{
            // A province with id -1 always goes to index 0, so when there are several such entries
            // the latest one comes first.
            list.add(0, p);
        }
    }
    
    
    /**
     * Returns null if the request or parse fails before the provinces array is read. A later
     * failure, such as a null headChar in sortAdd, returns the provinces inserted so far.
     */
    public static List<Province> getProvinceZones(String cityUrl){
        SimpleHttpClient httpClient = new SimpleHttpClient();
        httpClient.setConnectTimeOut(30000);
        httpClient.setTimeOut(30000);
        List<Province> list = null;
        
        try {
            HttpResponse httpResponse = httpClient.get(cityUrl, null);
            String content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            JSONObject json = new JSONObject(content);
            JSONArray jProvinces = json.getJSONArray("provinces");
        
            if(jProvinces!=null){
                list = new ArrayList<Province>();
                
                Province province;
                JSONObject jto; 
                for (int i = 0, len = jProvinces.length(); i < len; i++){
                    jto = jProvinces.getJSONObject(i);
                    province = readProvince(jto);
                    VsapiDataManager.sortAdd(list,province);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    
    
    /**
     * Always searches column 8849 and adds cityid as a second column only when it is above 0. The
     * range is fixed at 100000 meters, product -1 goes in as the sql argument, sort is 2, and the
     * bounds pass through unchanged.
     */
    public static List<vsapiZone> getZoneByCity(String keyword,int cityid,double lngMin,double latMin,double latMax,double lngMax,int pageIndex,int pageSize){
        int[] columnId;
        if(cityid>0)
            columnId = new int[]{8849,cityid};
        else
            columnId = new int[]{8849};
        
        int refCol = 0;
        long meters = 100000;
        int product = -1;
        int sort = 2;
        return getZone(keyword, columnId, refCol, lngMin,latMin,latMax,lngMax, meters, pageIndex, pageSize, product, sort);
    }
    
    
    /**
     * Scales the degree bounds by 3,600,000 and truncates toward zero. For example, 116.4 becomes
     * 419040000. Returns null when zonesOpen reports 0 or fewer rows or throws. Otherwise returns
     * up to num zones. Synchronized on the class like getZoneById, as both use vsapi's one cursor.
     */
    public static synchronized List<vsapiZone> getZone(String keyword,int[] columnId,int refColumn,
            double lngMin,double latMin,double latMax,double lngMax,
            long meters,int pageIndex,int pageSize,int sql,int sort){
            List<vsapiZone> list = null;
            long dXStart = (long) (3600000 * lngMin);
            long dYStart = (long) (3600000 * latMin);
            long dXEnd = (long) (3600000 * lngMax);
            long dYEnd = (long) (3600000 * latMax);
            int num = -1;
            try {
                num = vsapi.zonesOpen(columnId, refColumn, keyword, 
                                      dXStart, dYStart, dXEnd, dYEnd, meters, 
                                      sql, 0, 0,  
                                      pageIndex, pageSize, sort);
                // Returning here still runs the finally block, so zonesClose is called on every
                // path, including when zonesOpen throws.
                if (num <= 0)
                    return list;
                
                list = new ArrayList<vsapiZone>();
                vsapiZone oZone;
                for (int i = 0; i < num; i++) {
                    try {
                        oZone = new vsapiZone();
                        // Rows are read by index from 0 to num-1. The first read that throws ends
                        // the loop, and the zones read before it are kept.
                        vsapi.zonesRead(i, oZone);
                        list.add(oZone);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                vsapi.zonesClose();
            }
            
            return list;
    }
    
    
   /**
    * Uses the same fetch-and-parse pattern as getProvinceZones, over the zones array, and skips
    * entries that readZones rejects. Because it is static synchronized, it holds the class lock
    * for up to the timeouts, and getZone and getZoneById wait meanwhile.
    */
   public static synchronized ArrayList<KeyWordResult> getZonesByKeyWord(String keyWordUrl) {

       SimpleHttpClient httpClient = new SimpleHttpClient();
       httpClient.setConnectTimeOut(30000);
       httpClient.setTimeOut(30000);
       
       ArrayList<KeyWordResult> list = null;
       try {
           HttpResponse httpResponse = httpClient.get(keyWordUrl, null);
           String content = EntityUtils.toString(httpResponse.getEntity(),
                   "UTF-8");
           JSONObject json = new JSONObject(content);
           JSONArray jZones = json.getJSONArray("zones");

           if (jZones != null) {
               list = new ArrayList<KeyWordResult>();

               KeyWordResult keyword;
               JSONObject jto;
               for (int i = 0, len = jZones.length(); i < len; i++) {
                   jto = jZones.getJSONObject(i);
                   keyword = readZones(jto);
                   if (keyword != null) {
                       list.add(keyword);
                   }
               }
           }
           return list;
       } catch (Exception e) {
           e.printStackTrace();
       }

       return list;
   }

    /**
     * Returns null instead of throwing when id or name is missing, which is how getZonesByKeyWord
     * drops the entry.
     */
    private static KeyWordResult readZones(JSONObject jto) {
        KeyWordResult keyWord = new KeyWordResult();
        try {
            keyWord.id = jto.getInt("id");
            keyWord.name = jto.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
            keyWord = null;
        }
        return keyWord;
    }
    
    
    /**
     * Opens a one-row page with id in the refColumn slot and no column list, keyword or bounds,
     * then reads row 0. zonesClose runs even if zonesRead throws, and that exception reaches the
     * caller.
     */
    public static synchronized vsapiZone getZoneById(int id){
        vsapi.zonesOpen(null, id, null, 
                0, 0, 
                0, 0, 0, 0, 
                0, 0, 
                0, 1, 0);
        
        vsapiZone aZone = new vsapiZone();
        try {
            vsapi.zonesRead(0, aZone);
        } finally {
            vsapi.zonesClose();
        }
        
        return aZone;
    }
    
    
    /**
     * Expects the response body to be a bare integer. Any caught network or decoding error leaves
     * the default "-1", so the result is -1. A body that is not an integer makes Integer.valueOf
     * throw NumberFormatException to the caller.
     */
    public static synchronized int getZoneByUrl(String url){
        SimpleHttpClient httpClient = new SimpleHttpClient();
        httpClient.setConnectTimeOut(30000);
        httpClient.setTimeOut(30000);
        String content = "-1";
        try {
            HttpResponse httpResponse = httpClient.get(url, null);
            content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
        return Integer.valueOf(content);
    }
    
}
