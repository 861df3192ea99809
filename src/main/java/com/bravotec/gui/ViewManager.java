package com.bravotec.gui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.bravotec.paplib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Manages views and their transitions so that we don't have to handle it
 * manually and messily in code.
 */
public class ViewManager {

	private static final String TAG = ViewManager.class.toString();

	public static class Modifier {
		public int id = 0;
		public int property;
		public Object value;

		public Modifier(int id, int property, Object value) {
			this.id = id;
			this.property = property;
			this.value = value;
		}

		public Modifier(View view, int property, Object value) {
			this.id = view.getId();
			this.property = property;
			this.value = value;
		}
	}

	/**
	 * Views are keyed by their id, so two views that share an id replace one another here.
	 */
	protected HashMap<Integer, ViewData> idToViewData = new HashMap<Integer, ViewManager.ViewData>();
	protected HashMap<String, HashSet<View>> visibilityExclusivityByName = new HashMap<String, HashSet<View>>();
	protected HashMap<String, HashSet<View>> checkedExclusivityByName = new HashMap<String, HashSet<View>>();
	protected HashSet<View> currentPage = new HashSet<View>();
	protected Activity activity;
	protected View parentView;
	protected boolean toggling = false;
	protected boolean allowBack = true;
	protected HashMap<String, Runnable> actionsByName = new HashMap<String, Runnable>();
	protected LinkedList<State> backStack = new LinkedList<ViewManager.State>();

	public ViewManager(Activity activity, View parentView) {
		this.activity = activity;
		this.parentView = parentView;
	}

	/**
	 * Adds a view to manage its transitions, reusing the id of an already
	 * managed view with the same name.
	 * 
	 * @param view
	 * @param fadeInOut
	 * @param name
	 */
	public void add(View view, FadeInOut fadeInOut, String name) {
		add(view, fadeInOut, name, true);
	}

	/**
	 * Adds a view to the manager.
	 * 
	 * @param view
	 * @param fadeInOut
	 * @param name
	 * @param persistCheck
	 *            should this view's checked/unchecked state be restored when
	 *            a state is applied, or be left as is?
	 */
	public void add(final View view, final FadeInOut fadeInOut, final String name, boolean persistCheck) {
		final ViewData viewData = new ViewData(view);
		viewData.fadeInOut = fadeInOut;
		viewData.name = name;
		viewData.persistCheck = persistCheck;
		// Reusing the id of a view with the same name makes a new view take over the old entry, so
		// any saved states keep pointing at it.
		Integer id = getIdFromName(name);
		if (id != null) {
			view.setId(id);
		}
		this.idToViewData.put(view.getId(), viewData);
		switch (fadeInOut) {
		case BOTTOM:
			viewData.fadeInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
					R.anim.slide_from_bottom);
			viewData.fadeOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
					R.anim.slide_to_bottom);
			viewData.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					viewData.view.setVisibility(View.GONE);
				}
			});
			break;
		case TOP:
			viewData.fadeInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
					R.anim.slide_from_top);
			viewData.fadeOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
					R.anim.slide_to_top);
			viewData.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					viewData.view.setVisibility(View.GONE);
				}
			});
			break;
		case NONE:
			break;
		}
		// add the toggle listener.
		if (view instanceof ToggleButton) {
			final ToggleButton button = (ToggleButton) view;
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The toggling flag makes the nested onCheckedChanged calls, which setChecked
					// below fires on the other group members, run only their toggle action. Their
					// own exclusivity and extra handling are skipped.
					synchronized (ViewManager.this) {
						if (toggling) {
							if (button instanceof ToolbarToggleButton) {
								ToggleAction action = ((ToolbarToggleButton) button).getToggleAction();
								if (action != null)
									action.run(button, isChecked);
							}
							return;
						}
						toggling = true;
						if (isChecked) {
							// now clear checked state for any checked
							// exclusivity views, however many groups are in
							Collection<String> groups = getCheckedExclusivityGroupNames(buttonView);
							// A button can be in several groups, and each group is cleared on its
							// own.
							for (String group : groups) {
								HashSet<View> views = checkedExclusivityByName.get(group);
								for (View v : views) {
									if (v != buttonView) {
										if (v instanceof ToggleButton)
											((ToggleButton) v).setChecked(false);
										// Each cleared view runs its action with false once here,
										// and may run it again through the nested listener call if
										// its checked state actually changed.
										if (v instanceof ToolbarToggleButton) {
											ToggleAction action = ((ToolbarToggleButton) v).getToggleAction();
											if (action != null)
												action.run(v, false);
										}
									}
								}
							}
						}
						if (button instanceof ToolbarToggleButton)
							((ToolbarToggleButton) button).runActionsAndExtras(button, isChecked);
						toggling = false;
					}
				}
			});
		}
	}

	/**
	 * Removes the view and its visibility/checked exclusives.
	 * 
	 * @param view
	 */
	public void remove(View view) {
		// The view is looked up by its current id, so if its id changed after add the entry stays
		// in the map.
		idToViewData.remove(view.getId());
		for (HashSet<View> hashSet : this.visibilityExclusivityByName.values())
			hashSet.remove(view);
		for (HashSet<View> hashSet : this.checkedExclusivityByName.values())
			hashSet.remove(view);
	}

	/**
	 * Shows a view.
	 * 
	 * @param view
	 */
	public void show(View view) {
		if (view == null)
			return;
		ViewData viewData = this.idToViewData.get(view.getId());
		// An unmanaged view is neither shown nor animated, but the views exclusive to it are still
		// hidden.
		if (viewData != null) {
			viewData.visible = true;
			view.setVisibility(View.VISIBLE);
			if (viewData.fadeInAnimation != null)
				view.startAnimation(viewData.fadeInAnimation);
		}
		// now remove any views that are visibly exclusive to this view
		for (HashSet<View> hashSet : this.visibilityExclusivityByName.values()) {
			if (hashSet.contains(view)) {
				for (View v : hashSet)
					if (v != view)
						hide(v);
			}
		}
	}

	public void showInPage(View view) {
		currentPage.add(view);
		show(view);
	}

	/**
	 * Shows one view and hides a group of views not including it.
	 * 
	 * @param view
	 */
	public void showAndHideOthers(View view, View... views) {
		show(view);
		for (View v : views) {
			if (v != view)
				hide(v);
		}
	}

	/**
	 * Hides all views in the list.
	 */
	public void hide(View... views) {
		for (View v : views)
			hide(v);
	}

	/**
	 * Hides this view.
	 * 
	 * @param view
	 */
	public void hide(View view) {
		if (view == null)
			return;
		ViewData viewData = this.idToViewData.get(view.getId());
		if (viewData == null)
			return;
		// Hiding a view that is already GONE is skipped, so a slide-out animation does not play
		// twice.
		if (view.getVisibility() != View.GONE) {
			// Visible is set to false before an animation ends, so captured states record the
			// target visibility.
			viewData.visible = false;
			if (viewData.fadeOutAnimation != null)
				view.startAnimation(viewData.fadeOutAnimation);
			else
				view.setVisibility(View.GONE);
		}
	}

	/**
	 * Add an entry of views to this visibility exclusivity group.
	 * 
	 * @param groupName
	 * @param views
	 */
	public void addVisibilityExclusives(String groupName, View... views) {
		HashSet<View> hashSet = this.visibilityExclusivityByName.get(groupName);
		if (hashSet == null) {
			hashSet = new HashSet<View>();
			this.visibilityExclusivityByName.put(groupName, hashSet);
		}
		for (View v : views)
			hashSet.add(v);
	}

	/**
	 * Add an entry of views to this <b>checked</b> exclusivity group.
	 * 
	 * @param groupName
	 * @param views
	 */
	public void addCheckedExclusives(String groupName, View... views) {
		HashSet<View> hashSet = this.checkedExclusivityByName.get(groupName);
		if (hashSet == null) {
			hashSet = new HashSet<View>();
			this.checkedExclusivityByName.put(groupName, hashSet);
		}
		for (View v : views)
			hashSet.add(v);
	}

	/**
	 * Returns all views managed.
	 * 
	 * @return
	 */
	public View[] getAllViews() {
		ArrayList<View> views = new ArrayList<View>();
		for (ViewData vd : this.idToViewData.values()) {
			if (vd.view != null)
				views.add(vd.view);
		}
		return views.toArray(new View[0]);
	}

	/**
	 * Returns views managed that are assignable to this class.
	 */
	public View[] getAllViews(Class<?> clazz) {
		ArrayList<View> views = new ArrayList<View>();
		for (ViewData vd : this.idToViewData.values()) {
			if (vd.view != null && clazz.isAssignableFrom(vd.view.getClass()))
				views.add(vd.view);
		}
		return views.toArray(new View[0]);
	}

	public void applyModifier(State state, Modifier modifier) {
		// Modifiers that name an id not present in the captured state are ignored.
		ViewState viewState = state.views.get(modifier.id);
		if (viewState == null)
			return;
		switch (modifier.property) {
		case VISIBILITY:
			if (modifier.value instanceof Boolean)
				viewState.visible = (Boolean) modifier.value;
			break;
		case CHECKED:
			if (modifier.value instanceof Boolean)
				viewState.checked = (Boolean) modifier.value;
			break;
		}
	}

	public void runActions(ArrayList<String> actions) {
		for (String action : actions) {
			// Names with no registered action are skipped without any error.
			Runnable r = actionsByName.get(action);
			if (r != null)
				r.run();
		}
	}

	public void applyCurrentState(HashMap<Integer, ViewState> viewsState) {

	}

	/**
	 * Captures the current state of all screen objects.
	 * 
	 * @param state
	 */
	public void captureViewsState(State state) {
		// A new map is made each time, so earlier captures of this state are not changed.
		state.views = new HashMap<Integer, ViewManager.ViewState>();
		for (ViewData vd : this.idToViewData.values()) {
			boolean checked = false;
			if (vd.view instanceof ToggleButton) {
				checked = ((ToggleButton) vd.view).isChecked();
			}
			state.views.put(vd.view.getId(), new ViewState(vd.visible, checked));
		}
		// now apply modifiers.
		for (Modifier modifier : state.modifiers)
			applyModifier(state, modifier);
	}

	/**
	 * Restores the visibility and checked states of the views from a state.
	 * 
	 * @param state
	 */
	public void applyState(State state) {
		// The copy lets missing keys be added without changing the stored state.
		HashMap<Integer, ViewState> views = new HashMap<Integer, ViewManager.ViewState>(state.views);
		// now review all view keys not in this current state, add them with a
		// false visibility.
		for (Integer key : idToViewData.keySet())
			if (!views.containsKey(key)) {
				views.put(key, new ViewState(false, false));
			}
		for (Integer vid : views.keySet()) {
			ViewState vstate = views.get(vid);
			ViewData vd = idToViewData.get(vid);
			if (vd != null) {
				// The actual visibility is compared, so a view still sliding out counts as visible
				// and gets hidden again, while the tracked flag makes it be shown again if needed.
				boolean visible = vd.view.getVisibility() == View.VISIBLE;
				if (vstate.visible != visible || (vstate.visible && !vd.visible)) {
					if (vstate.visible) {
						show(vd.view);
					} else {
						hide(vd.view);
					}
				}

				if (vd.persistCheck && vd.view instanceof ToggleButton) {
					boolean checked = ((ToggleButton) vd.view).isChecked();
					if (checked != vstate.checked) {
						((ToggleButton) vd.view).setChecked(!checked);
					}
				}
			}
		}
		// rebuild the page with the current states of views.
		currentPage.clear();
		// The page is restored as a set of view references, so views that were replaced after the
		// push are not on it.
		currentPage.addAll(state.currentPage);
	}

	/**
	 * Pushes the current state of visible views to the top of the state stack
	 * to be restored later by <code>backToPreviousState()</code> and also
	 * captures the current view states to the state object.
	 */
	public void pushCurrentState(State state) {
		// first capture the views state
		captureViewsState(state);
		// then push the states of visible views.
		state.currentPage = new HashSet<View>(currentPage);
		backStack.push(state);
		// clear the current screen of views, they will have to be added again.
		currentPage.clear();
	}

	/**
	 * Pushes the current state of visible views to the top of the state stack
	 * to be restored later by <code>backToPreviousState()</code> and also
	 * captures the current view states to the state object, then hides all
	 * views of the current page.
	 */
	public void pushCurrentStateAndHidePage(State state) {
		// The copy is needed because pushCurrentState clears currentPage.
		ArrayList<View> currentPageCopy = new ArrayList<View>(currentPage);
		pushCurrentState(state);
		for (View view : currentPageCopy)
			hide(view);
	}

	public synchronized boolean canGoBack() {
		return allowBack && !backStack.isEmpty();
	}

	/**
	 * Disable back button for a specified duration of time.
	 * 
	 * @param timeInMs
	 */
	public void disableBack(final long timeInMs) {
		synchronized (this) {
			// While back is disabled, backToPreviousState and backToTag do nothing and keep the
			// stack as it is.
			allowBack = false;
		}
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// If the thread is interrupted, back is turned on again early.
					Thread.sleep(timeInMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (ViewManager.this) {
					allowBack = true;
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public boolean hasPreviousState() {
		return !backStack.isEmpty();
	}

	/**
	 * Returns to the previous state by modifying view states and actions
	 * queued.
	 * 
	 * @param confirmed
	 */
	public void backToPreviousState(boolean confirmed) {
		if (this.canGoBack()) {
			State state = this.backStack.pop();
			// Exactly one of the confirm or cancel lists runs, then the mandatory list, and the
			// state is restored only after all of them.
			if (confirmed)
				runActions(state.confirmActions);
			else
				runActions(state.cancelActions);
			runActions(state.mandatoryActions);
			applyState(state);
		}
	}

	/**
	 * Pops everything till it finds the specified tag in state stack. Runs the
	 * actions associated with the confirm or cancel phase, and returns to this
	 * tag state.
	 */
	public void backToTag(String tag, boolean confirmed) {
		boolean stop = false;
		// Every popped state runs its actions, but only the tagged one is applied. If no state has
		// the tag, the whole stack is emptied and nothing is restored. A null tag matches the
		// first state without a tag.
		while (this.canGoBack() && !stop) {
			State state = this.backStack.pop();
			if (confirmed)
				runActions(state.confirmActions);
			else
				runActions(state.cancelActions);
			runActions(state.mandatoryActions);
			if (TextUtils.equals(state.tag, tag)) {
				stop = true;
				applyState(state);
			}
		}
	}

	public void addAction(String name, Runnable runnable) {
		actionsByName.put(name, runnable);
	}

	public void removeAction(String name) {
		actionsByName.remove(name);
	}

	/**
	 * Returns the list of checked exclusivity group names this view belongs to.
	 * 
	 * @param view
	 * @return
	 */
	public Collection<String> getCheckedExclusivityGroupNames(View view) {
		HashSet<String> names = new HashSet<String>();
		for (Map.Entry<String, HashSet<View>> entry : checkedExclusivityByName.entrySet()) {
			if (entry.getValue().contains(view))
				names.add(entry.getKey());
		}
		return names;
	}

	/**
	 * Review the views of this view group and re-synchronize the view manager.
	 * 
	 * @param viewGroup
	 */
	public void resync(ViewGroup viewGroup) {
		for (Map.Entry<Integer, ViewData> e : idToViewData.entrySet()) {
			ViewData vd = e.getValue();
			// Views missing from the group keep their old reference and visible flag.
			View v = viewGroup.findViewById(e.getKey());
			if (v == null)
				continue;
			vd.view = v;
			vd.visible = vd.view.getVisibility() == View.VISIBLE;
		}
	}

	public Integer getIdFromName(String name) {
		if (name == null)
			return null;
		for (Map.Entry<Integer, ViewData> entry : idToViewData.entrySet()) {
			if (name.equals(entry.getValue().getName()))
				return entry.getKey();
		}
		return null;
	}

	protected static class ViewData {
		public String name;
		public boolean visible;
		public View view;
		public FadeInOut fadeInOut = FadeInOut.NONE;
		public Animation fadeInAnimation;
		public Animation fadeOutAnimation;
		public boolean persistCheck = true;

		public ViewData(View view) {
			this.view = view;
			this.visible = this.view.getVisibility() == View.VISIBLE;
		}

		public String getName() {
			// A view without a name reports "n/a", so a view added with the name "n/a" takes over
			// the id of a view that has no name.
			return name == null ? "n/a" : name;
		}
	};

	public static class State {

		public HashMap<Integer, ViewState> views;
		public String tag;
		public ArrayList<String> confirmActions = new ArrayList<String>();
		public ArrayList<String> cancelActions = new ArrayList<String>();
		public ArrayList<String> mandatoryActions = new ArrayList<String>();
		public ArrayList<Modifier> modifiers = new ArrayList<ViewManager.Modifier>();
		public HashSet<View> currentPage;

		protected State() {
		}

		protected State(String tag) {
			this.tag = tag;
		}

		public static State create() {
			return new State();
		}

		public static State create(String tag) {
			return new State(tag);
		}

		public State tag(String tag) {
			this.tag = tag;
			return this;
		}

		public State actions(String... actions) {
			for (String s : actions)
				this.mandatoryActions.add(s);
			return this;
		}

		public State confirmActions(String... actions) {
			for (String s : actions)
				this.confirmActions.add(s);
			return this;
		}

		public State cancelActions(String... actions) {
			for (String s : actions)
				this.cancelActions.add(s);
			return this;
		}

		public State modifyVisibility(int viewId, Object value) {
			this.modifiers.add(new Modifier(viewId, VISIBILITY, value));
			return this;
		}

		public State modifyChecked(int viewId, Object value) {
			this.modifiers.add(new Modifier(viewId, CHECKED, value));
			return this;
		}

		public State modifyVisibility(View view, Object value) {
			this.modifiers.add(new Modifier(view, VISIBILITY, value));
			return this;
		}

		public State modifyChecked(View view, Object value) {
			this.modifiers.add(new Modifier(view, CHECKED, value));
			return this;
		}
	};

	protected static class ViewState {
		public boolean visible;
		public boolean checked = false;

		public ViewState(boolean visible) {
			super();
			this.visible = visible;
		}

		public ViewState(boolean visible, boolean checked) {
			super();
			this.visible = visible;
			this.checked = checked;
		}
	}

	public static final int VISIBILITY = 1;
	public static final int CHECKED = 2;

	public static enum FadeInOut {
		NONE, TOP, BOTTOM
	};

}
