/*
 * Lets the user pick a city from a province-grouped expandable list, a letter index overlay or a
 * search box, then switches the app's city and opens MainActivity. onCreate wires the back button
 * and mask, then initCityListView builds groups and children from YkqApplication.provinces and
 * fills the flat cities list. initSearchBox then hands that list to the autocomplete adapter, so
 * the list must be built first. Typed text reaches findCityByKeyWord through onSearchListener,
 * while the search button or editor action opens CitySearchResultActivity. showDropdownList and
 * maskView track the search overlay, which a mask tap or the back key closes.
 */
package net.torverex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.changecity.CityAutoCompleteAdapter;
import net.torverex.android.changecity.CityExpandableListAdapter;
import net.torverex.android.changecity.Item;
import net.torverex.android.changecity.ProvinceIndexOverlay;
import net.torverex.android.entity.City;
import net.torverex.android.entity.Province;
import net.torverex.android.library.BaseActivity;

public class ChangeCityActivity2 extends BaseActivity {

    ProvinceIndexOverlay indexOverlay = null;

    private CityExpandableListAdapter adapter = null;

    private ExpandableListView listView = null;

    AutoCompleteTextView searchText = null;

    CityAutoCompleteAdapter autoAdapter = null;
    
    /**
     * Flat search list filled by initCityListView. Cities in the id -1 group are left out because
     * they also sit under their own province, so each city appears once.
     */
    private ArrayList<Item> cities = new ArrayList<Item>();

    /**
     * Index 0 selects the first group. Any other index scans the groups for the first province
     * whose headChar matches text, ignoring case: tapping "g" selects the first group headed "G".
     * No match leaves the selection unchanged.
     */
    private ProvinceIndexOverlay.OnIndexSelectListener mIndexSelectListener = new ProvinceIndexOverlay.OnIndexSelectListener() {

        @Override
        public void onSelect(View v, int index, String text) {
            if (0 != index) {
                ArrayList<Item> list = adapter.getGroupData();
                int len = list.size();
                for (int i = 0; i < len; ++i) {
                    Item it = list.get(i);
                    Province p = (Province)it.getInfo();
                    if ((null != p) && (null != p.headChar) && p.headChar.equalsIgnoreCase(text)) {
                        listView.setSelectedGroup(i);
                        break;
                    }
                }
            } else {
                listView.setSelectedGroup(index);
            }

        }

    };
    
    /**
     * An empty keyword returns the whole flat list rather than null, so every city can be
     * suggested; otherwise the list is filtered.
     */
    private CityAutoCompleteAdapter.OnSearchListener onSearchListener = new CityAutoCompleteAdapter.OnSearchListener() {

        @Override
        public List<Item> findItem(String keyWord) {
            if (TextUtils.isEmpty(keyWord)) {
                return cities;
            }
            return findCityByKeyWord(keyWord);
        }
        
    };
    
    private void initCityListView() {
        listView = (ExpandableListView)findViewById(R.id.cityListView);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent,
                    View v,
                    int groupPosition,
                    long id) {
                // Returning false keeps the default expand and collapse on group taps.
                return false;
            }

        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent,
                    View v,
                    int groupPosition,
                    int childPosition,
                    long id) {

                ArrayList<ArrayList<Item>> provinces = adapter.getChildData();
                // This local shadows the cities field and holds only the tapped group's children.
                ArrayList<Item> cities = provinces.get(groupPosition);
                Item item = cities.get(childPosition);

                // Only children carrying a City switch the city; the click counts as handled
                // either way.
                if (item.getInfo() instanceof City) {
                    YkqApplication app = (YkqApplication)getApplicationContext();
                    app.changeCity((City)item.getInfo());
                    Intent intent = new Intent(ChangeCityActivity2.this, MainActivity.class);
                    startActivity(intent);
                }
                return true;
            }

        });
        adapter = new CityExpandableListAdapter(this);
        YkqApplication app = (YkqApplication)getApplicationContext();
        // With no provinces loaded, the list gets no adapter and search works on an empty cities
        // list.
        if (null != app.provinces) {
            ArrayList<Item> group = new ArrayList<Item>();
            ArrayList<ArrayList<Item>> child = new ArrayList<ArrayList<Item>>();
            int len = app.provinces.size();
            for (int i = 0; i < len; ++i) {
                Province province = app.provinces.get(i);
                Item it = null;
                // group items are type 1, city items type 0
                if (province.id != -1) {
                    it = new Item(1,
                            new StringBuilder().append(province.headChar)
                                    .append(" ")
                                    .append(province.name)
                                    .toString());
                } else {
                    it = new Item(1,
                            province.name);
                }
                it.setInfo(province);
                group.add(it);
                ArrayList<Item> temp = new ArrayList<Item>();
                int citySize = province.citys.size();
                // The id -1 group is capped at its first 10 cities, so 14 shows 10 and 6 shows 6.
                if (province.id == -1) {
                    citySize = Math.min(citySize, 10);
                }
                for (int j = 0; j < citySize; ++j) {
                    City city = province.citys.get(j);
                    Item cityItem = new Item(0, city.name);
                    cityItem.setInfo(city);
                    temp.add(cityItem);
                    if (province.id != -1) { // 热门城市也在其省份中, 搜索只列一次
                        cities.add(cityItem);
                    }
                }
                child.add(temp);
            }
            adapter.setData(group, child);
            listView.setAdapter(adapter);
            // The first group starts expanded.
            listView.expandGroup(0);
        } else {
            Log.d("YKQ", "[ChangeCityActivity2.initData]:noData");
        }
    }
    
    /**
     * Returns null for an empty keyword. Otherwise it returns a new list, in list order, of items
     * whose text contains keyWord as a case-sensitive substring; no match gives an empty list.
     */
    public List<Item> findCityByKeyWord(String keyWord) {
        List<Item> list = null;
        if (TextUtils.isEmpty(keyWord)) {
            return list;
        }
        list = new ArrayList<Item>();
        for (Item item : cities) {
            if (item.text.indexOf(keyWord) != -1) {
                list.add(item);
            }
        }
        return list;
    }
    
    /**
     * The keyword is trimmed first, so a blank or all-space entry only shows a toast; otherwise
     * the trimmed keyword goes out as the "keyword" extra.
     */
    private void checkSearch() {
        String kw = searchText.getText().toString().trim();
        if ("".equals(kw)) {
            Toast.makeText(ChangeCityActivity2.this, "请先输入关键字", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(ChangeCityActivity2.this, CitySearchResultActivity.class);
            intent.putExtra("keyword", kw);
            startActivity(intent);
        }
    }
    
    private void initSearchBox() {
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                checkSearch();
            }
            
        });
        searchText = (AutoCompleteTextView)findViewById(R.id.search_text);
        searchText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping the box opens the overlay state that the mask click and dispatchKeyEvent
                // later close.
                showDropdownList = true;
                maskView.setVisibility(View.VISIBLE);
            }
            
        });
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0,
                    int arg1,
                    int arg2,
                    int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0,
                    int arg1,
                    int arg2,
                    int arg3) {
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                checkSearch();
                // Returning false lets the default editor action still run after checkSearch.
                return false;
            }
            
        });
        autoAdapter = new CityAutoCompleteAdapter(this);
        autoAdapter.setOnSearchListener(onSearchListener);
        // The adapter gets the flat list built in initCityListView, so that method must run before
        // this one.
        autoAdapter.setData(cities);
        searchText.setAdapter(autoAdapter);
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, suggestions reopen only when text is already present.
                if (hasFocus) {
                    String str = searchText.getText().toString();
                    if (!TextUtils.isEmpty(str)) {
                        searchText.showDropDown();
                    }
                }
            }
            
        });
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0,
                    View view,
                    int arg2,
                    long arg3) {
                // The Item is read from the row view's tag, not looked up by position.
                Item item = (Item)view.getTag();
                if (item.getInfo() instanceof City) {
                    YkqApplication app = (YkqApplication)getApplicationContext();
                    app.changeCity((City)item.getInfo());
                    Intent intent = new Intent(ChangeCityActivity2.this, MainActivity.class);
                    startActivity(intent);
                }
            }
            
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_city_layout_2);
        findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        maskView = findViewById(R.id.testMask);
        maskView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showDropdownList = false;
                maskView.setVisibility(View.GONE);
            }
            
        });

        indexOverlay = (ProvinceIndexOverlay)findViewById(R.id.zoneListIndexView);
        indexOverlay.init();
        indexOverlay.setOnSelectListener(mIndexSelectListener);
        // Order matters: initSearchBox uses the cities list this call fills.
        initCityListView();
        initSearchBox();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * True while the search overlay is open: set by tapping the search box, cleared by the mask or
     * the back key.
     */
    private boolean showDropdownList = false;
    
    private View maskView = null;

    /**
     * While the overlay is open, a back key-down only closes it and is consumed. The key-up and
     * all other keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)
                && showDropdownList) {
            showDropdownList = false;
            maskView.setVisibility(View.GONE);
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
}
