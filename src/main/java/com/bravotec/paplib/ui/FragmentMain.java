package com.bravotec.paplib.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravotec.gui.FluidSelector;
import com.bravotec.gui.ObjectLayerView2;
import com.bravotec.gui.ToggleAction;
import com.bravotec.gui.ToolbarToggleButton;
import com.bravotec.gui.ViewManager;
import com.bravotec.paplib.R;
import com.bravotec.paplib.effect.EffectGroup;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.effect.groups.ColorGroup;
import com.bravotec.paplib.effect.groups.ShapesGroup;
import com.bravotec.paplib.effect.groups.VignetteGroup;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.FilterListener;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.util.FunctionalViewGroup;
import com.bravotec.paplib.ui.util.SelectorBuilder;
import com.bravotec.util.Generator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The library's main editing screen: the picture with its overlay layers, the toolbars (top,
 * main, parameters, cancel/confirm, adjustments, crop, area of effect, eraser), the effect group
 * buttons with their type selectors, and the delegation of picture gestures to the current effect
 * type. The app's own main screen extends it and fills the effect groups.
 */
public class FragmentMain extends Fragment {
    public static final String TAG = FragmentMain.class.toString();

    /** Priority of the first change of a selector gesture, and of the changes after it. */
    public static final int SELECTOR_PRIORITY_0 = 0;
    public static final int SELECTOR_PRIORITY_1 = 1;

    /** What a drag or pinch on the picture moves. */
    public enum DelegationMode {
        None,
        Window,
        ScaleAndPan1,
        ScaleAndPan2,
        ScaleAndPanShape,
        ScaleAndPanLocus,
        ScaleAndPanLocus1,
        ScaleAndPanLocus2,
        ScaleAndPanLocus3,
        ScaleAndPanLocus4,
        ScaleAndPanLocus5,
        ScaleAndPanLocus6,
        ScaleAndPanLocus7,
        ScaleAndPanLocus8,
        Offset,
        ModelRotation,
        Interaction
    }

    /** The toolbars of this screen. */
    public static class Toolbar extends com.bravotec.gui.Toolbar {
        public Toolbar(Context context) {
            super(context);
        }
    }

    public PapActivity activity;
    public Model model;
    public ViewManager viewManager;
    public ObjectLayerView2 objectLayerView2;

    protected View rootView;
    protected RelativeLayout layer2;

    protected Toolbar topToolbar;
    protected Toolbar mainToolbar;
    protected Toolbar parametersToolbar;
    protected Toolbar cancelConfirmToolbar;
    protected Toolbar adjustmentsToolbar;
    protected Toolbar cropToolbar;
    protected Toolbar cancelConfirmAOEToolbar;
    protected Toolbar areaOfEffectToolbar;
    protected Toolbar eraserToolbar;

    protected ToolbarToggleButton adjustButton;
    protected ToolbarToggleButton cropButton;
    protected ToolbarToggleButton eraserButton;
    protected ToolbarToggleButton areaOfEffectButton;
    protected ToolbarToggleButton areaOfEffectParameterButton;
    protected ToolbarToggleButton videoFrameButton;
    protected ToolbarToggleButton[] typeButtons;
    protected HashMap<String, ToolbarToggleButton> typeButtonsByName = new HashMap<>();
    protected View[] panZoomButtons;

    /** The groups shown by the main toolbar; the app fills it before initEffectGroupButtons. */
    protected EffectGroup[] effectGroups;
    /** The groups of the area-of-effect toolbar. */
    protected EffectGroup[] areaOfEffectGroups;
    /** One type selector per effect group, in the order of effectGroups. */
    protected ArrayList<FluidSelector> typeSelectors = new ArrayList<>();
    public FluidSelector bookmarksSelector;

    /** Every parameter button, including those the selector helpers add. */
    public ArrayList<View> filterParameterButtons2 = new ArrayList<>();
    /** Button and selector pairs by name, and the ones declared but not built yet. */
    public HashMap<String, FunctionalViewGroup> functionalViewGroups = new HashMap<>();
    public HashMap<String, Runnable> declaredViewGroups = new HashMap<>();
    /** Names of the views registered under a name, for effect types that refer to them by name. */
    public HashMap<View, String> viewNames = new HashMap<>();

    public DelegationMode delegationMode = DelegationMode.None;
    public DelegationMode locusDelegationMode = DelegationMode.None;
    protected EffectType currentEffectType;

    /** Opens or closes the area-of-effect toolbar. */
    protected ToggleAction aoeAction = new ToggleAction() {
        @Override
        public void run(View v, boolean state) {
            if (state) {
                viewManager.show(areaOfEffectToolbar);
            } else {
                viewManager.hide(areaOfEffectToolbar);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PapActivity) getActivity();
        model = activity.getModel();
        RelativeLayout root = new RelativeLayout(activity);
        rootView = root;
        layer2 = new RelativeLayout(activity);
        root.addView(layer2, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        objectLayerView2 = new ObjectLayerView2(activity);
        layer2.addView(objectLayerView2, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewManager = new ViewManager(activity, rootView);
        initManagedViews(savedInstanceState != null);
        return rootView;
    }

    /** Builds the toolbars and selectors; the app's screen adds its own after calling this. */
    protected void initManagedViews(boolean isOrientationChange) {
        typeSelectors.clear();
        functionalViewGroups.clear();
        declaredViewGroups.clear();
        filterParameterButtons2.clear();
        viewNames.clear();
    }

    public PapActivity getPapActivity() {
        return activity;
    }

    public Model getModel() {
        return model;
    }

    public Bitmap bitmapFromId(int resId) {
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    /** Registers a button with its selector under a name, for effect types that name them. */
    public void addFunctionalViewGroup(String name, FunctionalViewGroup group) {
        functionalViewGroups.put(name, group);
        if (group.getActivationButton() != null) {
            viewNames.put(group.getActivationButton(), name);
        }
    }

    // ---- toolbars ----------------------------------------------------------------------------

    protected Toolbar newToolbar() {
        Toolbar toolbar = new Toolbar(activity);
        toolbar.setShowScrollHint(model.getSettings().showScrollViewHints);
        return toolbar;
    }

    /** The top toolbar: undo, redo, bookmarks, save and share, with developer entries on dev. */
    protected void initTopToolbar(boolean dev) {
        topToolbar = newToolbar();
        topToolbar.addToTopOfRelativeLayout((RelativeLayout) rootView);
        topToolbar.setViewManager(viewManager);
        viewManager.add(topToolbar, ViewManager.FadeInOut.TOP, "topToolbar");
    }

    /**
     * The cancel/confirm toolbar shown while an effect type is being edited; it may carry the
     * area-of-effect button and the bookmark button.
     */
    protected void initCancelConfirmToolbar(boolean cancel, boolean confirm, boolean withAreaOfEffect, boolean withBookmark) {
        cancelConfirmToolbar = newToolbar();
        cancelConfirmToolbar.addToTopOfRelativeLayout((RelativeLayout) rootView);
        if (cancel) {
            ToolbarToggleButton cancelButton = cancelConfirmToolbar.newToggleButton(R.drawable.ic_minus, new ToggleAction() {
                @Override
                public void run(View v, boolean state) {
                    cancelCurrentEffectType();
                }
            });
            cancelConfirmToolbar.add(cancelButton);
        }
        if (withAreaOfEffect) {
            cancelConfirmToolbar.add(cancelConfirmToolbar.newToggleButton(R.drawable.ic_select, aoeAction));
        }
        if (withBookmark) {
            addbookmarkLoadButtonToToolbar(cancelConfirmToolbar);
        }
        if (confirm) {
            ToolbarToggleButton confirmButton = cancelConfirmToolbar.newToggleButton(R.drawable.ic_plus, new ToggleAction() {
                @Override
                public void run(View v, boolean state) {
                    confirmCurrentEffectType();
                }
            });
            cancelConfirmToolbar.add(confirmButton);
        }
        cancelConfirmToolbar.setViewManager(viewManager);
        viewManager.add(cancelConfirmToolbar, ViewManager.FadeInOut.TOP, "cancelConfirmToolbar");
        viewManager.hide(cancelConfirmToolbar);
    }

    protected void initAdjustmentsToolbar() {
        adjustmentsToolbar = newToolbar();
        adjustmentsToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView);
        adjustmentsToolbar.setViewManager(viewManager);
        viewManager.add(adjustmentsToolbar, ViewManager.FadeInOut.BOTTOM, "adjustmentsToolbar");
        viewManager.hide(adjustmentsToolbar);
    }

    protected void initCropToolbar() {
        cropToolbar = newToolbar();
        cropToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView);
        cropToolbar.setViewManager(viewManager);
        viewManager.add(cropToolbar, ViewManager.FadeInOut.BOTTOM, "cropToolbar");
        viewManager.hide(cropToolbar);
    }

    protected void initCancelConfirmAOEToolbar() {
        cancelConfirmAOEToolbar = newToolbar();
        cancelConfirmAOEToolbar.addToTopOfRelativeLayout((RelativeLayout) rootView);
        cancelConfirmAOEToolbar.add(cancelConfirmAOEToolbar.newToggleButton(R.drawable.ic_minus, new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                cancelCurrentEffectType();
                viewManager.hide(areaOfEffectToolbar);
            }
        }));
        cancelConfirmAOEToolbar.add(cancelConfirmAOEToolbar.newToggleButton(R.drawable.ic_plus, new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                confirmCurrentEffectType();
                viewManager.hide(areaOfEffectToolbar);
            }
        }));
        cancelConfirmAOEToolbar.setViewManager(viewManager);
        viewManager.add(cancelConfirmAOEToolbar, ViewManager.FadeInOut.TOP, "cancelConfirmAOEToolbar");
        viewManager.hide(cancelConfirmAOEToolbar);
    }

    /** The area-of-effect toolbar offers the vignette, shape and color groups. */
    protected void initAreaOfEffectToolbar() {
        areaOfEffectToolbar = newToolbar();
        areaOfEffectToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView);
        areaOfEffectGroups = new EffectGroup[]{
                new VignetteGroup(model, this),
                new ShapesGroup(model, this),
                new ColorGroup(model, this)
        };
        for (EffectGroup group : areaOfEffectGroups) {
            addEffectGroupButton(areaOfEffectToolbar, group);
        }
        areaOfEffectToolbar.setViewManager(viewManager);
        viewManager.add(areaOfEffectToolbar, ViewManager.FadeInOut.BOTTOM, "areaOfEffectToolbar");
        viewManager.hide(areaOfEffectToolbar);
    }

    protected void initEraserToolbar() {
        eraserToolbar = newToolbar();
        eraserToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView);
        eraserToolbar.setViewManager(viewManager);
        viewManager.add(eraserToolbar, ViewManager.FadeInOut.BOTTOM, "eraserToolbar");
        viewManager.hide(eraserToolbar);
    }

    /** Adds one button per effect group to the main toolbar; separators stay separators. */
    protected void initEffectGroupButtons() {
        ArrayList<ToolbarToggleButton> buttons = new ArrayList<>();
        for (EffectGroup group : effectGroups) {
            if (group.isSeparator()) {
                mainToolbar.addSeparator();
                continue;
            }
            ToolbarToggleButton button = addEffectGroupButton(mainToolbar, group);
            buttons.add(button);
            typeButtonsByName.put(group.name, button);
        }
        typeButtons = buttons.toArray(new ToolbarToggleButton[0]);
    }

    /** A group button opens the group's type selector. */
    protected ToolbarToggleButton addEffectGroupButton(Toolbar toolbar, EffectGroup group) {
        FluidSelector typeSelector = makeTypeSelector(group);
        ToolbarToggleButton button = toolbar.newToggleSelector(group.resId, typeSelector);
        button.setLabel(group.name.toUpperCase());
        toolbar.add(button);
        typeSelectors.add(typeSelector);
        viewManager.add(button, ViewManager.FadeInOut.NONE, "group " + group.name);
        viewManager.addCheckedExclusives("main buttons", button);
        viewManager.add(typeSelector, ViewManager.FadeInOut.NONE, "types " + group.name);
        viewManager.addVisibilityExclusives("selectors", typeSelector);
        return button;
    }

    /** One item per effect type of the group; choosing one applies that type. */
    protected FluidSelector makeTypeSelector(final EffectGroup group) {
        ArrayList<SelectorBuilder.Item> items = new ArrayList<>();
        for (EffectType type : group.effects) {
            items.add(new SelectorBuilder.Item(type, type.name, null));
        }
        return SelectorBuilder.newVignetteBuilder(new SelectorBuilder.SimpleVignetteSelector(items) {
            @Override
            public void modifyModel(Model model, Object o, int priority) {
                applyEffectType((EffectType) o);
            }

            @Override
            public void modifyParameters(com.bravotec.paplib.model.Parameters parameters, Object o) {
            }
        }).create(activity).hide().build();
    }

    protected void initBookmarksSelector() {
        bookmarksSelector = Selectors.Utils.makeBookmarkSelector("bookmarks", this, parametersToolbar != null ? parametersToolbar : newToolbar(),
                new com.bravotec.util.TypedThunk1<View>() {
                    @Override
                    public void eval(View selector) {
                        layer2.addView(selector);
                    }
                }, "Bookmarks", new com.bravotec.util.TypedFunction0<ArrayList<com.bravotec.paplib.filter.NamedFilter>>() {
                    @Override
                    public ArrayList<com.bravotec.paplib.filter.NamedFilter> eval() {
                        return new ArrayList<>();
                    }
                }, model.sourceRef, "source", R.drawable.ic_bm_recall_image, false).right;
    }

    protected void addbookmarkLoadButtonToToolbar(Toolbar toolbar) {
        ToolbarToggleButton button = toolbar.newToggleSelector(R.drawable.ic_bm_recall_image, bookmarksSelector);
        toolbar.add(button);
    }

    protected void addBasicAdjustmentsToMainToolbar() {
        adjustButton = mainToolbar.newToggleButton(R.drawable.ic_magic_wand, new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                if (state) viewManager.show(adjustmentsToolbar); else viewManager.hide(adjustmentsToolbar);
            }
        });
        adjustButton.setLabel("Adjust".toUpperCase());
        mainToolbar.add(adjustButton);
    }

    protected void addCropButtonToMainToolbar() {
        cropButton = mainToolbar.newToggleButton(R.drawable.ic_sub_aspect_ratio, new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                if (state) viewManager.show(cropToolbar); else viewManager.hide(cropToolbar);
            }
        });
        cropButton.setLabel("Crop".toUpperCase());
        mainToolbar.add(cropButton);
    }

    protected void addEraserToMainToolbar() {
        eraserButton = mainToolbar.newToggleButton(R.drawable.ic_pencil, new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                if (state) viewManager.show(eraserToolbar); else viewManager.hide(eraserToolbar);
            }
        });
        eraserButton.setLabel("Eraser".toUpperCase());
        mainToolbar.add(eraserButton);
    }

    // ---- effect types ------------------------------------------------------------------------

    /** Runs the type's apply actions and makes it the current one. */
    public void applyEffectType(EffectType type) {
        currentEffectType = type;
        for (Runnable r : type.applyActions) r.run();
        viewManager.show(cancelConfirmToolbar);
    }

    public void updateCurrentEffectType() {
        if (currentEffectType != null) {
            currentEffectType.update();
        }
    }

    protected void cancelCurrentEffectType() {
        if (currentEffectType != null) {
            for (Runnable r : currentEffectType.cancelActions) r.run();
        }
        currentEffectType = null;
    }

    protected void confirmCurrentEffectType() {
        currentEffectType = null;
        setDelegationMode(DelegationMode.None).run();
    }

    // ---- actions handed to effect types ------------------------------------------------------

    public Runnable setDelegationMode(final DelegationMode mode) {
        return new Runnable() {
            @Override
            public void run() {
                delegationMode = mode;
                updateCurrentEffectType();
            }
        };
    }

    public Runnable cancelDelegationMode() {
        return setDelegationMode(DelegationMode.None);
    }

    private Runnable setRef(final com.bravotec.paplib.filter.FilterRef ref, final Filter filter) {
        return new Runnable() {
            @Override
            public void run() {
                ref.setRef(filter);
            }
        };
    }

    private Runnable setRef(final com.bravotec.paplib.filter.FilterRef ref, final Generator<Filter> filter) {
        return new Runnable() {
            @Override
            public void run() {
                ref.setRef(filter.eval());
            }
        };
    }

    public Runnable setAspectRatioRef(Filter filter) { return setRef(model.aspectRatioRef, filter); }

    public Runnable setFlipRef(Filter filter) { return setRef(model.flipRef, filter); }

    public Runnable setAngleRef(Filter filter) { return setRef(model.angleRef, filter); }

    public Runnable setPhaseRef(Filter filter) { return setRef(model.phaseRef, filter); }

    public Runnable setPhaseRef(Generator<Filter> filter) { return setRef(model.phaseRef, filter); }

    public Runnable setIntensityRef(Generator<Filter> filter) { return setRef(model.intensityRef, filter); }

    public Runnable setColorRef(Generator<Filter> filter) { return setRef(model.colorRef, filter); }

    public Runnable setCountRef(Generator<Filter> filter) { return setRef(model.countRef, filter); }

    public Runnable setSmoothenRef(Generator<Filter> filter) { return setRef(model.smoothenRef, filter); }

    // ---- buttons made for the selector helpers -----------------------------------------------

    /** A pan/zoom button: checked, picture gestures go to the given mode; unchecked, to none. */
    public ToolbarToggleButton makeMoveAndScaleButton(int resId, final DelegationMode mode) {
        ToolbarToggleButton button = parametersToolbar.newToggleButton(resId, new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                setDelegationMode(state ? mode : DelegationMode.None).run();
            }
        });
        parametersToolbar.add(button);
        button.setVisibility(View.GONE);
        return button;
    }

    /** A trace button: checked, picture gestures draw through the current interaction. */
    public ToolbarToggleButton makeTraceButton(int resId, DelegationMode mode) {
        return makeMoveAndScaleButton(resId, mode);
    }

    // ---- selectors kept in sync with filters --------------------------------------------------

    /** Whenever the filter's argument changes, the selector moves to its new value. */
    public static void subscribeSelectorToFilter(final Filter filter, final String argName, final FluidSelector selector) {
        filter.addListener(new FilterListener() {
            @Override
            public void onChange(Filter f, Object changeTag) {
                Filter arg = f.getArg(argName);
                if (arg instanceof Constant) {
                    selector.moveTo(((Constant) arg).getValue().getValue());
                }
            }
        });
    }

    // ---- results and caches -------------------------------------------------------------------

    /** Called with each new result shown on the picture. */
    public void displayedResultChanged(Bitmap result) {
        updateCurrentEffectType();
    }

    /** Drops what the screen keeps only to go faster. */
    protected void clearCaches(String reason) {
        for (FluidSelector selector : typeSelectors) {
            selector.invalidate();
        }
    }
}
