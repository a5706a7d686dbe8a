/*
 * Lets the user pick a current city, either from an expandable list of provinces and their cities
 * or from a search box with auto-complete. onCreate wires the back button, the mask view and the
 * province index overlay, then builds the list before the search box. Building the list also fills
 * the shared cities list of city items, which then backs both the auto-complete suggestions and
 * keyword matching. Choosing a city from either the list or the suggestions passes it to the
 * application's changeCity and starts MainActivity. The showDropdownList flag and maskView are
 * shared between the search box click, the mask click and back-key handling.
 */
package net.torverex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import net.torverex.android.library.BaseActivity;
import net.torverex.android.changecity.ProvinceIndexOverlay;
import net.torverex.android.entity.City;
import net.torverex.android.entity.Province;

public class ChangeCityActivity extends BaseActivity {

	ProvinceIndexOverlay indexOverlay = null;
	private CityExpandableListAdapter adapter = null;
	private ExpandableListView listView = null;
	AutoCompleteTextView searchText = null;
	CityAutoCompleteAdapter autoAdapter = null;
	/**
	 * Flat list of every city item added to the expandable list, in province order; cities of a
	 * province with id -1 are capped at ten here as well.
	 */
	private ArrayList<Item> cities = new ArrayList<Item>();
	
	/**
	 * Index 0 jumps to the first group directly; any other index selects the first group whose
	 * province headChar equals the tapped character, ignoring case, and does nothing if none
	 * matches.
	 */
	private ProvinceIndexOverlay.OnIndexSelectListener mIndexSelectListener = new ProvinceIndexOverlay.OnIndexSelectListener() {
		@Override
		public void onSelect(View view, int index, String char_idx) {
			if (index != 0) {
				ArrayList<Item> list = adapter.getGroupData();
				int len = list.size();
				for (int i = 0; i < len; i++) {
					Item it = list.get(i);
					Province p = (Province) it.getInfo();
					if (p != null && p.headChar != null && p.headChar.equalsIgnoreCase(char_idx)) {
						listView.setSelectedGroup(i);
						break;
					}
				}
			} else {
				listView.setSelectedGroup(index);
			}
		}
	};
	
	private void initCityListView() {
		listView = (ExpandableListView) findViewById(R.id.cityListView);
		// Returning false keeps the list's default expand and collapse behaviour on group taps.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return false;
			}
		});
		// Only child rows holding a City switch the city; the click is reported as handled in
		// every case.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ArrayList<ArrayList<Item>> provinces = adapter.getChildData();
				ArrayList<Item> cities = provinces.get(groupPosition);
				Item item = cities.get(childPosition);
				if (item.getInfo() instanceof City) {
					YkqApplication app = (YkqApplication)getApplicationContext();
					app.changeCity((City) item.getInfo());
					// back to main page
					Intent intent = new Intent(ChangeCityActivity.this, MainActivity.class);
					startActivity(intent);
				}
				return true;
			}
		});
		adapter = new CityExpandableListAdapter(ChangeCityActivity.this);
		YkqApplication app = (YkqApplication) getApplicationContext();
		if (app.provinces != null) {
			ArrayList<Item> group = new ArrayList<Item>();
			ArrayList<ArrayList<Item>> child = new ArrayList<ArrayList<Item>>();
			int len = app.provinces.size();
			for (int i = 0; i < len; i++) {
				Province province = app.provinces.get(i);
				Item item;
				// type 1: province section header
				if (province.id != -1) {
					item = new Item(1,
							province.headChar + " " + province.name);
				} else {
					item = new Item(1, province.name);
				}
				item.setInfo(province);
				group.add(item);
				ArrayList<Item> temp = new ArrayList<Item>();
				int citySize = province.citys.size();
				// A province with id -1 lists at most ten cities, e.g. 25 cities yield 10 child
				// rows.
				if (province.id == -1)
					citySize = Math.min(citySize, 10);
				for (int j = 0; j < citySize; j++) {
					City city = province.citys.get(j);
					// type 0: city entry
					Item cityItem = new Item(0, city.name);
					cityItem.setInfo(city);
					temp.add(cityItem);
					cities.add(cityItem);
				}
				child.add(temp);
			}
			adapter.setData(group, child);
			listView.setAdapter(adapter);
			// Opens the first group on entry; this assumes the application supplied at least one
			// province.
			listView.expandGroup(0);
		}
	}
	/**
	 * Returns null for a null or empty keyword; otherwise a case-sensitive substring match on each
	 * item's text, e.g. "ha" matches "Shanghai" but not "Harbin".
	 */
	public List<Item> findCityByKeyWord(String keyWord) {
		List<Item> list = null;
		if (!TextUtils.isEmpty(keyWord)) {
			list = new ArrayList<Item>();
			for (Item item : cities) {
				if (item.text.indexOf(keyWord) != -1) {
					list.add(item);
				}
			}
		}
		return list;
	}
	
	/**
	 * Empty input yields the full cities list rather than null, so the suggestion adapter always
	 * gets a list.
	 */
	private CityAutoCompleteAdapter.OnSearchListener onSearchListener = new CityAutoCompleteAdapter.OnSearchListener() {
		@Override
		public List<Item> findItem(String keyWord) {
			List<Item> list;
			if (TextUtils.isEmpty(keyWord)) {
				list = cities;
			} else {
				list = findCityByKeyWord(keyWord);
			}
			return list;
		}
	};
	
	/**
	 * The keyword is trimmed, so input of only spaces shows the prompt toast instead of opening
	 * the results screen with the keyword extra.
	 */
	private void checkSearch() {
		String kw = searchText.getText().toString().trim();
		if ("".equals(kw)) {
			Toast.makeText(this, "请先输入关键字", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(ChangeCityActivity.this, CitySearchResultActivity.class);
			intent.putExtra("keyword", kw);
			startActivity(intent);
		}
	}
	private void initSearchBox() {
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSearch();
			}
		});
		
		searchText = (AutoCompleteTextView) findViewById(R.id.search_text);
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the suggestion state as open so a back press first hides the mask instead
				// of leaving the screen.
				showDropdownList = true;
				maskView.setVisibility(View.VISIBLE);
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				checkSearch();
				// Returning false leaves the editor action to the view's default handling after
				// the search is started.
				return false;
			}
		});
		autoAdapter = new CityAutoCompleteAdapter(ChangeCityActivity.this);
		autoAdapter.setOnSearchListener(onSearchListener);
		// Receives the cities list, which initCityListView has already filled because onCreate
		// calls it first.
		autoAdapter.setData(cities);
		searchText.setAdapter(autoAdapter);
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String text = searchText.getText().toString();
					// Regaining focus reopens the suggestions only when some text is already
					// entered.
					if (!TextUtils.isEmpty(text)) {
						searchText.showDropDown();
					}
				}
			}
		});
		searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen Item is read from the row view's tag, not from the adapter position.
				Item item = (Item) view.getTag();
				if (item.getInfo() instanceof City) {
					YkqApplication app = (YkqApplication)getApplicationContext();
					app.changeCity((City) item.getInfo());
					// back to main page
					Intent intent = new Intent(ChangeCityActivity.this, MainActivity.class);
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
			public void onClick(View v) {
				maskView.setVisibility(View.GONE);
			}
		});
		indexOverlay = (ProvinceIndexOverlay) findViewById(R.id.zoneListIndexView);
		indexOverlay.init();
		indexOverlay.setOnSelectListener(mIndexSelectListener);
		
		// Must run before initSearchBox so the cities list is populated when it is given to the
		// auto-complete adapter.
		initCityListView();
		initSearchBox();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private boolean showDropdownList = false;
	private View maskView = null;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& showDropdownList) {
			showDropdownList = false;
			maskView.setVisibility(View.GONE);
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
}
