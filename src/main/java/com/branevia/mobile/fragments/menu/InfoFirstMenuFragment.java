/*
 * Shows a side menu that slides in from the right over a shadow, listing entries from
 * InfoFirstMenuItems. onViewCreated binds the views, starts hidden, and wires the dismiss and
 * sign-in handlers before telling the callback the menu exists. slideIn and slideOut animate the
 * view and share the inMotion and isDeployed flags, turning row clicks off while they run. reload
 * switches between the signed-in name and the sign-in button, updates item counts and refreshes
 * the adapter. A row click is handled by item type: it opens a link, launches or installs an app,
 * or starts an activity.
 */
package com.branevia.mobile.fragments.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.MenuHolder;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.Parker;

import java.util.ArrayList;
import java.util.List;

public class InfoFirstMenuFragment<T extends MenuHolder> extends Fragment{

	/**
	 * Store page prefix; the item's "link_secondary" package id is appended to it when the target
	 * app is not installed.
	 */
	private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
	/**
	 * Set when a slide animation starts and cleared when it ends; both slide methods do nothing
	 * while it is true.
	 */
	private boolean inMotion = false;
	
	private ArrayList<InfoFirstMenuItem> menuItems;
	private InfoFirstMenuAdapter menuAdapter;
	private TextView userName;
	private ListView menuList;
	/**
	 * Supplies the click listener for the sign-in button; may be set before or after the view
	 * exists.
	 */
	T holder;
	private View shadow;
	private View container; // for accessibility
	
	/**
	 * True while the menu is on screen; set by slideIn's end, show(), and cleared by slideOut's
	 * end and hide().
	 */
	private boolean isDeployed = false;

	private InfoFirstMenuFragment.CallBacks callback;
	
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {
		return pInflater.inflate(R.layout.fragment_info_first_menu, pContainer, false);
	}
	
	public void onCreate(Bundle pSavedInstanceState){
		super.onCreate(pSavedInstanceState);
	}
	
	public ArrayList<InfoFirstMenuItem> getMenuItems() {
		return menuItems;
	}
	
	public void setMenuItems(ArrayList<InfoFirstMenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Keeps this instance across configuration changes, so holder, callback and flags survive
		// a rotation.
		setRetainInstance(true);
		
		menuItems = InfoFirstMenuItems.menuItemList;
		
		shadow = getView().findViewById(R.id.shadow);
		container = getView().findViewById(R.id.menuContainer);
		userName = (TextView) container.findViewById(R.id.userName);
		
		menuList = (ListView) container.findViewById(R.id.menuList);
		menuAdapter = new InfoFirstMenuAdapter(getActivity(), R.layout.info_first_menu_item, menuItems);
		menuList.setAdapter(menuAdapter);
		// The menu starts hidden; slideIn or show makes it visible.
		getView().setVisibility(View.GONE);
		menuList.setOnItemClickListener(menuItemClickListener);
		
		setMenuItems(InfoFirstMenuItems.menuItemList);
		
		// Remove dividers between ListView rows
		menuList.setDivider(null);
		menuList.setDividerHeight(0);
		
		if(getView() != null) {
			View.OnClickListener dismissListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the shadow or the close button both slide the menu out and report
					// menuDismissed(true).
					slideOut();
					if(callback!=null) callback.menuDismissed(true);
				}
			};
			shadow.setOnClickListener(dismissListener);
			getView().findViewById(R.id.close).setOnClickListener(dismissListener);

			// Setup Sign In/Register button
			if(holder != null) {
				Button signinButton = (Button) getView().findViewById(R.id.menuSignInButton);
				signinButton.setOnClickListener(holder.getHeaderClickListener());
				signinButton.setText(StringUtil.getString(R.string.info_first_side_menu_signin));
			}
		}
		
		// Called last so the host can safely call show, reload or slideIn on the built views.
		if(callback!=null) callback.postMenuCreated();
	}

	private void getUserData() {
		
		Runnable menuData = new Runnable() {
			@Override
			public void run() {
				// The name getters run on this background thread; only the final text is posted to
				// the UI thread.
				final String fname = Parker.getFirstName();
				final String lname = Parker.getLastName();
				
				// Checked before reading the parker id, which needs the activity as a context.
				if(getActivity() == null || getActivity().isFinishing()){
					return;
				}
				
				String name = "";
				
				// Example: first name "X" and last name "Y" give "X Y"; with a blank first name
				// the result is " Y" with a leading space.
				if(fname != null && !"".equals(fname.trim())) {
					name = name.concat(fname);
				}
				if(lname != null && !"".equals(lname.trim())) {
					name = name.concat(" " + lname);
				}
				
				// When both names are blank and a parker id exists, say "7", the text becomes the
				// sm_header_user string followed by "7".
				if("".equals(name.trim())
						&& ApplicationSettings.getParkerId(InfoFirstMenuFragment.this.getActivity()) != null) {
					name = name.concat(StringUtil.getString(R.string.sm_header_user) + ApplicationSettings.getParkerId(InfoFirstMenuFragment.this.getActivity()));
				}
				
				final String nameToSet = name;
				final Activity activity = getActivity();
				
				// Checked again because the activity may have finished while the names were being
				// read.
				if(activity == null || activity.isFinishing()){
					return;
				}

				/**
				 * Sets user name on UI thread
				 */
				Runnable setName = new Runnable() {
					@Override
					public void run() {
						userName.setText(nameToSet);
					}
				};
				
				activity.runOnUiThread(setName);
			}
		};
		
		Thread thread = new Thread(menuData);
		thread.start();	
	}
	
	private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping the entry for the activity already showing only closes the menu and tells
			// the callback, so nothing is relaunched.
			if(getMenuItems().get(position).getLaunchActivity() == getActivity().getClass()){
				InfoFirstMenuFragment.this.slideOut();
				if(callback!=null) callback.ifActivityMenuTarget();
			}
			else{	
				InfoFirstMenuItem menuItem = menuItems.get(position);
				if(menuItem.getType() == InfoFirstMenuItem.ItemType.LINK){
					String link = menuItem.getIntentData().getString("link");
					if(link != null){
						Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(link));
						getActivity().startActivity(intent);
					}
					
				}
				else if(menuItem.getType() == InfoFirstMenuItem.ItemType.LAUNCHER){
					// "link" is the package to launch if installed; otherwise "link_secondary" is
					// opened as a store page.
					String link = menuItem.getIntentData().getString("link");
					String link_secondary = menuItem.getIntentData().getString("link_secondary");
					if (packageExists(link, getActivity())) {
						Intent i = new Intent(Intent.ACTION_MAIN);
						PackageManager manager = getActivity().getPackageManager();
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						if(link != null){
							Intent launchIntent = manager.getLaunchIntentForPackage(link);
							getActivity().startActivity(launchIntent);
						}
						
						
					} else if(link_secondary != null){
						Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(GOOGLE_PLAY_URL + link_secondary));
						getActivity().startActivity(intent);
					}
				}
				else if(menuItem.getType() != InfoFirstMenuItem.ItemType.HEADER){
					Class<?> launched = getMenuItems().get(position).getLaunchActivity();
					Intent i = new Intent(getActivity(), launched);
					
					// A landing page gets NEW_TASK and CLEAR_TASK, so it becomes the root of a
					// fresh task and the back stack is dropped.
					if(LandingPage.isLandingPage(launched)) {
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);	
					}
					
					Bundle intentData = getMenuItems().get(position).getIntentData();
					if(intentData != null){
						i.putExtra("intentData", intentData);
					}
					startActivity(i);
					
					// The current activity is finished on request, except a landing page, which
					// stays as the base of the stack.
					if(menuItems.get(position).isFinishCurrentActivityOnClick() 
							&& !LandingPage.isLandingPage(getActivity())) {							
						getActivity().finish();
					}
				}
				
				// Runs after the type-specific action for any row that is not the current
				// activity; the listener gets a null view, so it cannot use its argument.
				View.OnClickListener listener = getMenuItems().get(position).getListener();
				if(listener != null) {
					listener.onClick(null);
				}
			}
		}
	};	

	/**
	 * Slides Fragment onto screen
	 */
	public void slideIn() {
		if(inMotion) {
			return;
		}

		if(getView() != null) {
			// Clicks stay off until the animation ends, so a tap during the slide cannot start an
			// activity.
			getView().setEnabled(false);
			menuList.setOnItemClickListener(null);
			shadow.setAlpha(0f);
			getView().setVisibility(View.VISIBLE);

			// Moves from one full width of the view to the right (1f relative to self) to its
			// resting place; vertical offset stays 0.
			TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f,
					TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.ABSOLUTE, 0);
			// Keeps the final position after the animation rather than snapping back.
			slide.setFillAfter(true);
			slide.setDuration(200L);
			slide.setRepeatMode(0);
			slide.setInterpolator(new AccelerateDecelerateInterpolator());
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					inMotion = true;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The view can be destroyed while the animation runs; then no state is
					// touched.
					if(getView() == null) {
						return;
					}
					getView().setEnabled(true);
					menuList.setEnabled(true);
					menuList.setOnItemClickListener(menuItemClickListener);
					isDeployed = true;
					inMotion = false;
					// The shadow, made transparent before the slide, fades in over 500 ms once the
					// panel is in place.
					shadow.animate().setDuration(500L).alpha(1f);
					// Moves accessibility focus to the menu content once it is open.
					container.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

			});
			getView().startAnimation(slide);
		}
	}

	/**
	 * Slides Fragment off screen
	 */
	public void slideOut() {
		if(inMotion) {
			return;
		}

		if(getView() != null) {
			getView().setEnabled(false);
			menuList.setOnItemClickListener(null);
			TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.ABSOLUTE, 0);
			// No fill is needed because the view is set GONE at the end instead.
			slide.setFillAfter(false);
			slide.setDuration(200L);
			slide.setRepeatMode(0);
			slide.setInterpolator(new AccelerateDecelerateInterpolator());
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					inMotion = true;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(getView() == null) {
						return;
					}
					getView().setVisibility(View.GONE);
					isDeployed = false;
					inMotion = false;
					// Clicks are turned back on one second after the menu is hidden, so a double
					// tap cannot trigger a row as the panel leaves.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if(getView() != null) {
								getView().setEnabled(true);
								menuList.setEnabled(true);
								menuList.setOnItemClickListener(menuItemClickListener);
							}
						}
					}, 1000L);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

			});

			// The shadow disappears at once, while the panel is still sliding out.
			shadow.setAlpha(0f);
			getView().startAnimation(slide);
		}
	}

	/**
	 * Places Fragment on screen
	 */
	public void show() {
		// Shows the menu with no animation and leaves inMotion and the click listener alone; it
		// must only be called after the view exists.
		isDeployed = true;
		getView().setVisibility(View.VISIBLE);
	}

	/**
	 * Removes Fragment from screen
	 */
	public void hide() {
		isDeployed = false;
		getView().setVisibility(View.GONE);
	}

	/**
	 * @return		Whether or not the Menu is on screen
	 */
	public boolean isDeployed() {
		return isDeployed;
	}

	/**
	 * Refreshes user data and menu items
	 */
	public void reload(Context context) {


		// Without an activity there is no UI thread to post to, so nothing is refreshed.
		if(getActivity() == null){
			return;
		}		

		// A non-null session key means signed in: the name is shown and the sign-in button hidden;
		// otherwise the reverse, with the name cleared.
		if(ApplicationSettings.getSessionKey(context) != null){
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (getView()!= null) {
						getView().findViewById(R.id.menuSignInButton).setVisibility(View.GONE);
						userName.setVisibility(View.VISIBLE);
						getUserData();
					}
				}
				
			});			
		} else {
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (getView()!= null) {
						getView().findViewById(R.id.menuSignInButton).setVisibility(View.VISIBLE);
						userName.setText("");
						userName.setVisibility(View.GONE);
					}
				}
				
			});
		}

		// The count set here is shown by the adapter as a counter on that row when it is not zero.
		InfoFirstMenuItem ticketManager = InfoFirstMenuItems.itemMap
				.get("ticketManager");
		if (ticketManager != null) {
			ticketManager.setCount(Parker.getInactiveSessionCount());
		}

		// Items are reloaded after the count update, then the adapter is told to redraw the rows.
		InfoFirstMenuItems.reloadItems(context);
		setMenuItems(InfoFirstMenuItems.menuItemList);
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Set this with UI thread
	 * @param name
	 */
	public void setUserName(String name){
		// Must be called on the UI thread and only after onViewCreated has bound userName.
		userName.setText(name);
	}
	
	public void setHolder(T value) {
		holder = value;
		if(getView() != null) {
			Button signinButton = (Button) getView().findViewById(R.id.menuSignInButton);
			signinButton.setOnClickListener(holder.getHeaderClickListener());					
			signinButton.setText(StringUtil.getString(R.string.info_first_side_menu_signin));
		}
	}
	
	/**
	 * Maps item types to four row kinds: HEADER 0, ACTIVITY 1, LINK 2 and all others 3; kinds 2
	 * and 3 share the link layout.
	 */
	public class InfoFirstMenuAdapter extends ArrayAdapter<InfoFirstMenuItem>{
		InfoFirstMenuAdapter(Context context, int textViewResourceId, List<InfoFirstMenuItem> pObjects) {
			super(context, textViewResourceId, pObjects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			int type = getItemViewType(position);
			InfoFirstMenuItem menuItem = getItem(position); 

			// A reused view always matches the position's type, because the list recycles views
			// per type.
			if(v == null){
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(type==0){
					v = li.inflate(R.layout.info_first_menu_item_header, parent, false);
				}
				else if(type==1){
					v = li.inflate(R.layout.info_first_menu_item, parent, false);
				}
				else if(type==2){
					v = li.inflate(R.layout.info_first_menu_link, parent, false);
				}
				else {
					v = li.inflate(R.layout.info_first_menu_link, parent, false);
				}
			}

			if(type == 0){
				// Headers announce themselves as a category with their title; other rows clear any
				// description left from reuse.
				v.setContentDescription(getString(R.string.ac_menu_category, menuItem.getTitle()));
			} else {
				v.setContentDescription("");
			}
			
			// Render here titles and additional data
			if(type == 1){
				TextView counterText = (TextView) v.findViewById(R.id.menu_item_counter);
				// INVISIBLE rather than GONE keeps the row layout the same whether or not a count
				// shows.
				if(menuItem.getCount() == 0){
					counterText.setVisibility(View.INVISIBLE);
				}
				else{
					counterText.setVisibility(View.VISIBLE);
					counterText.setText(Integer.toString(menuItem.getCount()));
				}
			}

			((TextView) v.findViewById(R.id.item_name)).setText(menuItem.getTitle());

			// Marks the activity row for the current screen as activated so the layout can
			// highlight it.
			boolean currentMenuSelection = type == 1 && getActivity() != null 
					&& getActivity().getClass() == menuItem.getLaunchActivity();

			v.setActivated(currentMenuSelection);

			return v;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each row.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be clicked or selected, so the click listener never receives
			// them.
			return !(getItemViewType(position) == 0);
		}

		@Override
		public int getItemViewType(int position) {
			if(getItem(position).getType() == InfoFirstMenuItem.ItemType.HEADER){
				return 0;
			}
			else if(getItem(position).getType() == InfoFirstMenuItem.ItemType.ACTIVITY){
				return 1;
			}
			else if(getItem(position).getType() == InfoFirstMenuItem.ItemType.LINK){
				return 2;
			}
			return 3;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct values getItemViewType returns, 0 through 3.
			return 4;
		}
	}
	
	/**
	 * Checks if a package exists on the device
	 * @param targetPackage		Package name to check
	 * @param context			Current (caller's) Activity context
	 * @return					Whether the package exists
	 */
	public boolean packageExists(String targetPackage, Context context){
		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// becomes false.
			pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * menuDismissed(true) follows a shadow or close tap, postMenuCreated follows view setup, and
	 * ifActivityMenuTarget follows a tap on the current activity's entry.
	 */
	public static interface CallBacks {

		public void menuDismissed(boolean pUsedMenu);
		
		public void postMenuCreated();
		
		public void ifActivityMenuTarget();
		
	}
	
	/**
	 * May be null; every call site checks before calling it.
	 */
	public void setCallBack(InfoFirstMenuFragment.CallBacks callback) {
		this.callback = callback;
	}
}
