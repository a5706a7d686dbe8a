/*
 * Lists every city whose name contains the "keyword" extra and lets the user pick one. onCreate
 * sets the title, runs getResult over YkqApplication.provinces and hands the list to ListAdapter.
 * Tapping a row reads the City from the row's tag, changes the app's city and opens MainActivity.
 */
package net.torverex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torverex.android.entity.City;
import net.torverex.android.entity.Province;
import net.torverex.android.library.BaseActivity;

public class CitySearchResultActivity extends BaseActivity {

    private static String TAG = "CitySearchResultActivity";

    private ListView listView = null;

    /**
     * Skips the id -1 group, whose cities repeat under their own provinces, and cities with null
     * names; matching is a case-sensitive substring test. Returns null when no provinces are
     * loaded or the keyword is empty, which ListAdapter shows as zero rows.
     */
    private ArrayList<City> getResult(String keyWord) {
        ArrayList<City> list = null;
        YkqApplication app = (YkqApplication)getApplicationContext();
        if (null != app.provinces
                && !TextUtils.isEmpty(keyWord)) {
            list = new ArrayList<City>();
            for (Province province : app.provinces) {
                if (province.id != -1) {
                    for (City city : province.citys) {
                        if ((null != city.name) && (city.name.indexOf(keyWord) != -1)) {
                            list.add(city);
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_search_result_layout);
        findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0,
                    View view,
                    int arg2,
                    long arg3) {
                YkqApplication app = (YkqApplication)getApplicationContext();
                app.changeCity((City)view.getTag());
                Intent intent = new Intent(CitySearchResultActivity.this, MainActivity.class);
                startActivity(intent);
            }

        });
        String kw = getIntent().getStringExtra("keyword");
        // The keyword is wrapped in double quotes and followed by search_result_title; a missing
        // extra shows as "null" in quotes.
        String title = "\"" + kw + "\"" + getResources().getString(R.string.search_result_title);
        ((TextView)findViewById(R.id.title_text)).setText(title);
        ArrayList<City> list = getResult(kw);
        ListAdapter adapter = new ListAdapter(this);
        adapter.setData(list);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * data may be null; getCount then reports 0, so getView is never asked for a row.
     */
    class ListAdapter extends BaseAdapter {
        
        ArrayList<City> data = null;
        
        Context context = null;
        
        LayoutInflater inflater = null;
        
        public ListAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void setData(ArrayList<City> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return (null != data) ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (null != data) ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // convertView is reused when given, so every field below is set again on each call.
            if (view == null){
                view = inflater.inflate(R.layout.change_city_list_item_layout, parent, false);
            }
            
            City city = data.get(position);
            
            ViewGroup itv = (ViewGroup) view.findViewById(R.id.item);
            ViewGroup sv = (ViewGroup) view.findViewById(R.id.section);
            
            // The shared row layout also has a section header; result rows show only the item
            // part.
            itv.setVisibility(View.VISIBLE);
            sv.setVisibility(View.GONE);
            
            TextView nameText = (TextView) itv.findViewById(R.id.item_name);
            TextView freeText = (TextView) itv.findViewById(R.id.zone_free_count);
            TextView payText = (TextView) itv.findViewById(R.id.zone_pay_count);
            
            nameText.setText(city.name);
            // %d needs integer values, so free and discount must be integer types or format
            // throws.
            freeText.setText(String.format("%d个", city.free));
            payText.setText(String.format("%d个", city.discount));
            
            // The click listener casts this tag back to City.
            view.setTag(city);
            
            return view;
        }
    }
}
