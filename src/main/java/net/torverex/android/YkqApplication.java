/*
 * Holds state shared by all screens: server address parts, the static mac value, the current city
 * and a map of per-component reload flags. onCreate starts the background service. changeCity sets
 * every registered flag to true. Screens such as TicketActivity register, read and reset their own
 * flag to decide whether to reload.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;

import net.torverex.android.entity.City;
import net.torverex.android.entity.MemberInfo;
import net.torverex.android.entity.Province;
import net.torverex.android.library.service.service;

public class YkqApplication extends Application {

	public List<Province> provinces = null;
	public static String mac = null;
	public String wapServer = "api.tourguide.example";
	public String serverProtocol = "http://";
	public boolean firstRun = true;
	public MemberInfo ykqMemberInfo = new MemberInfo();
	
	private City city = null;
	/**
	 * Maps a component name to whether it should reload; names enter the map only through
	 * registerComponent.
	 */
	private HashMap<String, Boolean> componentState = new HashMap<String, Boolean>();

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, service.class));
	}
	
	public void changeCity(City city) {
		synchronized (componentState) {
			this.city = city;
			// Only existing keys are flipped, and a component registered later starts as true
			// anyway.
			for (String key : componentState.keySet()) {
				componentState.put(key, true);
			}
		}
	}
	
	public City getCity() {
		return city;
	}
	
	// Returns true if the component was newly registered.
	public synchronized boolean registerComponent(String componentName) {
		boolean added = true;
		// An existing name keeps its current state, so registering again never forces a reload.
		if (componentState.get(componentName) == null) {
			componentState.put(componentName, true);
		} else {
			added = false;
		}
		return added;
	}
	
	public synchronized boolean resetComponentState(String componentName) {
		boolean exist = false;
		// Unknown names are not added, and the call returns false for them.
		if (componentState.get(componentName) != null) {
			componentState.put(componentName, false);
			exist = true;
		}
		return exist;
	}
	
	public synchronized Boolean getComponentState(String componentName) {
		// Returns null for a name that was never registered.
		return componentState.get(componentName);
	}
	
	public void backToMainActivity(Activity activity) {
		// Defaults to view 1. Unlike the screens' own goBackMainPage, this does not finish the
		// calling activity.
		backToMainActivity(activity, 1);
	}

	public void backToMainActivity(Activity activity, int viewId) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("VIEWID", viewId);
		activity.startActivity(intent);
	}

	public static String getMac() {
		return mac;
	}

}
