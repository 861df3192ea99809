/*
 * Wires the editing screen's views to the model. onCreateView makes a root layout and a layer2
 * that ends above the main toolbar, registers the picture listener and the model observer, and
 * calls initManagedViews; the app's screen extends that method to call the init methods for the
 * toolbars it wants. applyEffectType sets currentEffectType and shows its parameter buttons and
 * the cancel/confirm bar. cancelCurrentEffectType and confirmCurrentEffectType end the edit
 * through closeCurrentEffectType. Picture gestures follow delegationMode, and selectors write
 * filter args while filter listeners keep them in step.
 */
package com.bravotec.paplib.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.bravotec.gui.CropView;
import com.bravotec.gui.FluidSelector;
import com.bravotec.gui.Layouts;
import com.bravotec.gui.ObjectLayerView2;
import com.bravotec.gui.PictureView;
import com.bravotec.gui.SelectableColor;
import com.bravotec.gui.ToggleAction;
import com.bravotec.gui.ToolbarToggleButton;
import com.bravotec.gui.ToolbarToggleColorButton;
import com.bravotec.gui.ViewManager;
import com.bravotec.paplib.R;
import com.bravotec.paplib.effect.EffectGroup;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.effect.groups.ColorGroup;
import com.bravotec.paplib.effect.groups.ShapesGroup;
import com.bravotec.paplib.effect.groups.VignetteGroup;
import com.bravotec.paplib.filter.Argument;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.FilterListener;
import com.bravotec.paplib.filter.NamedFilter;
import com.bravotec.paplib.filter.ScaledBitmap;
import com.bravotec.paplib.filter.progressive.ErasedImage;
import com.bravotec.paplib.model.Message;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Parameters;
import com.bravotec.paplib.model.Shapes;
import com.bravotec.paplib.ui.util.EraserProgressiveInteraction;
import com.bravotec.paplib.ui.util.FunctionalViewGroup;
import com.bravotec.paplib.ui.util.SelectorBuilder;
import com.bravotec.util.Function1;
import com.bravotec.util.Generator;
import com.bravotec.util.Pair;
import com.bravotec.util.TypedFunction0;
import com.bravotec.util.TypedThunk1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The library's main editing screen: the picture's overlay layers, the toolbars (top, main,
 * parameters, cancel/confirm, adjustments, crop, area of effect, eraser), the effect group buttons
 * with their type selectors, and the delegation of picture gestures to the current effect type.
 * The app's own main screen extends it, fills effectGroups and builds the parameter selectors.
 */
public class FragmentMain extends Fragment {
    public static final String TAG = FragmentMain.class.toString();

    /** Change tags of selector writes: the first change of a gesture, and the changes after it. */
    public static final HashMap<String, Object> SELECTOR_PRIORITY_0 = Filter.PRIORITY_0;
    public static final HashMap<String, Object> SELECTOR_PRIORITY_1 = Filter.PRIORITY_1;

    /**
     * What a drag or pinch on the picture moves: nothing, the fields the current effect type
     * delegates for that mode, or (Interaction) the model's progressive interaction. With
     * ScaleAndPanLocus, the locus mode chosen last (locusDelegationMode) is the one moved.
     */
    public enum DelegationMode {
        /**
         * Choosing None also turns off the picture view's touch delegation in setDelegationMode,
         * so the picture pans and zooms by itself again.
         */
        None,
        Window,
        ScaleAndPan1,
        ScaleAndPan2,
        ScaleAndPanShape,
        ScaleAndPanLocus,
        /**
         * The numbered locus modes are the values locusDelegationMode holds.
         * getEffectiveDelegationMode uses them only while delegationMode is ScaleAndPanLocus.
         */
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
        /**
         * Interaction skips the effect type entirely: pictureListener forwards raw touch events to
         * model.interaction. startEraser selects this mode.
         */
        Interaction
    }

    /** The toolbars of this screen. */
    public static class Toolbar extends com.bravotec.gui.Toolbar {
        public Toolbar(Context context) {
            super(context);
        }

        /** A toolbar raised over the selectors' band stands above the main toolbar, as that band does. */
        @Override
        public void addToBottomOfRelativeLayout(RelativeLayout parent, int bottomMargin) {
            // A margin of 0 keeps the bar at the very bottom. Any other margin m becomes m +
            // buttonSize; for example, selector_height plus buttonSize puts the bar over both the
            // selectors' band and the main toolbar.
            super.addToBottomOfRelativeLayout(parent, bottomMargin == 0 ? 0 : bottomMargin + buttonSize);
        }
    }

    public PapActivity activity;
    public Model model;
    public ViewManager viewManager;
    /**
     * Created in onCreateView as the first child of layer2, filling it.
     */
    public ObjectLayerView2 objectLayerView2;

    /**
     * The RelativeLayout made in onCreateView. addToTop and the tool toolbars cast it back, so it
     * has to stay a RelativeLayout.
     */
    protected View rootView;
    /** Layer over the picture holding the overlays and the selectors. */
    protected RelativeLayout layer2;

    /**
     * Each toolbar is built by its own init method. Only parametersToolbar and adjustmentsToolbar
     * are checked for null where they are shown or hidden.
     */
    protected Toolbar topToolbar;
    protected Toolbar mainToolbar;
    protected Toolbar parametersToolbar;
    protected Toolbar cancelConfirmToolbar;
    protected Toolbar adjustmentsToolbar;
    protected Toolbar cropToolbar;
    protected Toolbar cancelConfirmAOEToolbar;
    protected Toolbar areaOfEffectToolbar;
    protected Toolbar eraserToolbar;

    /**
     * Set by the add...ToMainToolbar methods. cropToFrame unchecks cropButton and confirmEraser
     * unchecks eraserButton once their tool is done.
     */
    protected ToolbarToggleButton adjustButton;
    protected ToolbarToggleButton cropButton;
    protected ToolbarToggleButton eraserButton;
    protected ToolbarToggleButton areaOfEffectButton;
    protected ToolbarToggleButton areaOfEffectParameterButton;
    /**
     * updateVideoFrameButton shows this button only while model.sourceIsVideo is true, and skips
     * it while it is null.
     */
    protected ToolbarToggleButton videoFrameButton;
    /** The group buttons of the main toolbar, separators left out, in the order of effectGroups. */
    protected ToolbarToggleButton[] typeButtons;
    /**
     * Main-toolbar group buttons keyed by group name, filled by initEffectGroupButtons. A later
     * group with the same name replaces the earlier entry.
     */
    protected HashMap<String, ToolbarToggleButton> typeButtonsByName = new HashMap<>();
    /**
     * When set, getParameterButtons includes these buttons, so effect types show and hide them
     * like parameter buttons.
     */
    protected View[] panZoomButtons;

    /** The groups shown by the main toolbar; the app fills it before initEffectGroupButtons. */
    protected EffectGroup[] effectGroups;
    /** The groups of the area-of-effect toolbar. */
    protected EffectGroup[] areaOfEffectGroups;
    /** One type selector per effect group button. */
    protected ArrayList<FluidSelector> typeSelectors = new ArrayList<>();
    /**
     * addbookmarkLoadButtonToToolbar binds its button to whatever this field holds at that moment,
     * so initBookmarksSelector has to run before a cancel/confirm bar is built with a bookmark
     * button. clearCaches also reads this field.
     */
    public FluidSelector bookmarksSelector;

    /** Every parameter button, including those the selector helpers add. */
    public ArrayList<View> filterParameterButtons2 = new ArrayList<>();
    /** Button and selector pairs by name, and the ones declared but not built yet. */
    public HashMap<String, FunctionalViewGroup> functionalViewGroups = new HashMap<>();
    /**
     * applyEffectType runs and removes the builder of each name its type lists, so each group is
     * built lazily and at most once. addFunctionalViewGroup also removes the name.
     */
    public HashMap<String, Runnable> declaredViewGroups = new HashMap<>();
    /** Names of the views registered under a name, for effect types that refer to them by name. */
    public HashMap<View, String> viewNames = new HashMap<>();

    /** The type the adjust button applies, whose filter the adjustments toolbar's scales write; the app's screen makes it. */
    protected EffectType ADJUSTMENTS;
    /** The crop frame over the picture while the crop toolbar is open. */
    protected CropView cropView;
    /** The picture's place the crop frame was last fitted to. */
    protected RectF cropFrameBounds;
    /** The erased picture while the eraser toolbar is open, and its brush. */
    protected ErasedImage erasedImage;
    /**
     * Both fields are null outside the eraser; endEraser clears them.
     */
    protected EraserProgressiveInteraction eraserInteraction;

    /**
     * Set through setDelegationMode's runnable, which also switches the picture view's own touch
     * handling.
     */
    public DelegationMode delegationMode = DelegationMode.None;
    public DelegationMode locusDelegationMode = DelegationMode.None;
    /**
     * Null when nothing is being edited. applyEffectType sets it and closeCurrentEffectType clears
     * it. The gesture handlers and reapplyWithAreaOfEffect do nothing while it is null.
     */
    protected EffectType currentEffectType;

    /** Where the current gesture started, in units of the picture referential. */
    protected float touchDownX;
    /**
     * Left unchanged when getPictureScaling is 0, so a drag then starts from the previous start
     * point.
     */
    protected float touchDownY;

    /** Opens or closes the area-of-effect toolbar. */
    protected ToggleAction aoeAction = new ToggleAction() {
        @Override
        public void run(View v, boolean state) {
            // The area toolbar and its own cancel/confirm bar always open and close together.
            if (state) {
                viewManager.show(areaOfEffectToolbar);
                viewManager.show(cancelConfirmAOEToolbar);
            } else {
                viewManager.hide(areaOfEffectToolbar);
                viewManager.hide(cancelConfirmAOEToolbar);
            }
        }
    };

    /** Picture gestures, handed on while a delegation mode is set. */
    protected PictureView.Listener pictureListener = new PictureView.DefaultListener() {
        @Override
        public void onTouchDown(float x, float y, float relX, float relY, float widthRelX, float widthRelY, int naturalWidth, int naturalHeight) {
            // In Interaction mode, every event goes to the model's interaction untouched, even
            // when no effect type is set. A null interaction swallows the events.
            if (delegationMode == DelegationMode.Interaction) {
                if (model.interaction != null) {
                    model.interaction.onTouchDown(x, y, relX, relY, widthRelX, widthRelY, naturalWidth, naturalHeight);
                }
                return;
            }
            // Dividing by scaling turns the view-relative position into referential units; for
            // example, relX 250 with scaling 500 gives 0.5.
            float scaling = getPictureScaling();
            if (scaling > 0) {
                touchDownX = relX / scaling;
                touchDownY = relY / scaling;
            }
        }

        @Override
        public void onTouchUp(float x, float y, float relX, float relY, float widthRelX, float widthRelY, int naturalWidth, int naturalHeight) {
            // Outside Interaction mode, a touch up does nothing.
            if (delegationMode == DelegationMode.Interaction && model.interaction != null) {
                model.interaction.onTouchUp(x, y, relX, relY, widthRelX, widthRelY, naturalWidth, naturalHeight);
            }
        }

        @Override
        public void onTranslation(float x, float y, float relX, float relY, float widthRelX, float widthRelY, float speedX, float speedY,
                                  float relSpeedX, float relSpeedY, float widthRelSpeedX, float widthRelSpeedY, int naturalWidth, int naturalHeight) {
            if (delegationMode == DelegationMode.Interaction) {
                if (model.interaction != null) {
                    model.interaction.onTranslation(x, y, relX, relY, widthRelX, widthRelY, speedX, speedY,
                            relSpeedX, relSpeedY, widthRelSpeedX, widthRelSpeedY, naturalWidth, naturalHeight);
                }
                return;
            }
            // Drags in any other mode, None included, go to delegateTranslation, which ignores
            // them when there is no mode or no type.
            delegateTranslation(relX, relY, relSpeedX, relSpeedY);
        }

        @Override
        public void onScale(float midX, float midY, float zoomSpeed, float zoomSpeedX, float zoomSpeedY) {
            // Pinches are ignored in Interaction mode, and zoomSpeed is passed on unchanged.
            if (delegationMode != DelegationMode.Interaction) {
                delegateScaling(zoomSpeed);
            }
        }

        @Override
        public void onMatrixChange(Matrix currentMatrix) {
            // Every change to the picture's matrix, whether from a user zoom or a new fit, refits
            // the crop frame.
            followPictureWithCropFrame();
        }
    };

    /** Follows the model: new results, a new source, the bookmarks. */
    protected Observer modelObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Data of another kind, and messages that arrive after the fragment is detached, are
            // dropped. The observer stays registered until onDestroyView.
            if (!(data instanceof Message) || isDetached()) {
                return;
            }
            String type = ((Message) data).type;
            // RESULT reads model.resultBitmap at the moment it arrives rather than taking the
            // bitmap from the message's args.
            if ("RESULT".equals(type)) {
                displayedResultChanged(model.resultBitmap);
            } else if ("SOURCE".equals(type)) {
                // clearCaches runs on whichever thread notifies the observer; only the video
                // button update is posted to the UI thread.
                clearCaches("source changed");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateVideoFrameButton();
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails unless the host activity is a PapActivity.
        activity = (PapActivity) getActivity();
        model = activity.getModel();
        RelativeLayout root = new RelativeLayout(activity);
        rootView = root;
        layer2 = new RelativeLayout(activity);
        // The layer ends at the main toolbar, so that the selectors at its bottom stand right above it.
        RelativeLayout.LayoutParams layer2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bottom margin equals one toolbar_size, the main toolbar's height.
        layer2Params.bottomMargin = (int) getResources().getDimension(R.dimen.toolbar_size);
        root.addView(layer2, layer2Params);
        objectLayerView2 = new ObjectLayerView2(activity);
        layer2.addView(objectLayerView2, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This has to exist before initManagedViews runs, because the toolbars built there
        // register with it.
        viewManager = new ViewManager(activity, rootView);
        // True when savedInstanceState is present, as after an orientation change.
        initManagedViews(savedInstanceState != null);
        // When there is no picture view, gestures never reach this screen.
        if (activity.pictureView != null) {
            activity.pictureView.addListener(pictureListener);
        }
        // Removed again in onDestroyView, so a view that is created again registers once more.
        model.addObserver(modelObserver);
        // Sets the video frame button for the current source before any SOURCE message arrives.
        updateVideoFrameButton();
        // A result computed before this screen existed is shown at once.
        if (model.resultBitmap != null) {
            displayedResultChanged(model.resultBitmap);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (activity.pictureView != null) {
            activity.pictureView.removeListener(pictureListener);
            // Touch delegation is switched off so the picture view handles its own gestures once
            // this screen is gone.
            activity.pictureView.setDelegateTouchMotion(false);
        }
        model.deleteObserver(modelObserver);
    }

    /** Builds the toolbars and selectors; the app's screen adds its own after calling this. */
    protected void initManagedViews(boolean isOrientationChange) {
        // Clears the registries left from a previous view, so a rebuilt view, after rotation for
        // instance, starts without stale buttons and selectors. effectGroups and the toolbar
        // fields are left as they are.
        typeSelectors.clear();
        functionalViewGroups.clear();
        declaredViewGroups.clear();
        filterParameterButtons2.clear();
        viewNames.clear();
        typeButtonsByName.clear();
    }

    public PapActivity getPapActivity() {
        return activity;
    }

    public Model getModel() {
        return model;
    }

    public Bitmap bitmapFromId(int resId) {
        // Decodes the resource again on every call, with no caching; BitmapFactory returns null
        // when it cannot decode it.
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    /** Registers a button with its selector under a name, for effect types that name them. */
    public void addFunctionalViewGroup(String name, FunctionalViewGroup group) {
        // A second group under the same name replaces the first in the map, but the first group's
        // button stays in viewNames.
        functionalViewGroups.put(name, group);
        // Dropping the pending builder keeps applyEffectType from building this group a second
        // time.
        declaredViewGroups.remove(name);
        if (group.getActivationButton() != null) {
            viewNames.put(group.getActivationButton(), name);
        }
    }

    // ---- toolbars ----------------------------------------------------------------------------

    protected Toolbar newToolbar() {
        Toolbar toolbar = new Toolbar(activity);
        // Scroll hints follow the settings at build time; a later settings change does not reach
        // toolbars that already exist.
        toolbar.setShowScrollHint(model.getSettings().showScrollViewHints);
        return toolbar;
    }

    /**
     * The bottom margin of a tool's toolbar (area, crop, eraser): it stands above the parameters
     * toolbar, so that the parameters of the type being edited stay in reach.
     */
    protected int getToolToolbarMargin() {
        // For example, with a selector_height of 80 px and a toolbar_size of 56 px the margin is
        // 136, and Toolbar then adds buttonSize on top of that.
        return (int) (getResources().getDimension(R.dimen.selector_height) + getResources().getDimension(R.dimen.toolbar_size));
    }

    /** Adds a toolbar across the top of the screen. */
    protected void addToTop(Toolbar toolbar) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.toolbar_size));
        // All top bars take the same place at the top; which one shows is left to viewManager's
        // show and hide calls.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((RelativeLayout) rootView).addView(toolbar, params);
    }

    protected ToolbarToggleButton addButton(Toolbar toolbar, int resId, String label, ToggleAction action) {
        ToolbarToggleButton button = toolbar.newToggleButton(resId, action);
        // toUpperCase without a locale upper-cases the label with the device's default locale.
        button.setLabel(label.toUpperCase());
        toolbar.add(button);
        return button;
    }

    /** The top toolbar: save, share, undo and redo of the kept changes, and the menu. */
    protected void initTopToolbar(boolean dev) {
        topToolbar = newToolbar();
        addToTop(topToolbar);
        addButton(topToolbar, R.drawable.ic_bottom, getString(R.string.general_save), new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                activity.checkPermissionsAndSaveResult();
            }
        });
        addButton(topToolbar, R.drawable.ic_right, "Share", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                activity.checkPermissionsAndShareResult();
            }
        });
        addButton(topToolbar, R.drawable.ic_left, "Undo", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // Undo and redo first cancel any type being edited, so its preview is dropped
                // before the model moves through its history.
                cancelCurrentEffectType();
                model.undo();
            }
        });
        addButton(topToolbar, R.drawable.ic_right, "Redo", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                cancelCurrentEffectType();
                model.redo();
            }
        });
        addButton(topToolbar, R.drawable.ic_overflow, "Menu", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                activity.showMenu(v);
            }
        });
        topToolbar.setViewManager(viewManager);
        // FadeInOut.TOP registers the bar to fade at the top of the screen, like the other top
        // bars.
        viewManager.add(topToolbar, ViewManager.FadeInOut.TOP, "topToolbar");
    }

    /**
     * The cancel/confirm toolbar shown while an effect type is being edited; it may carry the
     * area-of-effect button and the bookmark button.
     */
    protected void initCancelConfirmToolbar(boolean cancel, boolean confirm, boolean withAreaOfEffect, boolean withBookmark) {
        cancelConfirmToolbar = newToolbar();
        addToTop(cancelConfirmToolbar);
        if (cancel) {
            addButton(cancelConfirmToolbar, R.drawable.close, getString(R.string.general_cancel), new ToggleAction() {
                @Override
                public void run(View v, boolean state) {
                    cancelCurrentEffectType();
                }
            });
        }
        if (withAreaOfEffect) {
            // The area button toggles aoeAction, which shows or hides the area toolbar together
            // with its own cancel/confirm bar.
            addButton(cancelConfirmToolbar, R.drawable.ic_select, getString(R.string.button_aoe), aoeAction);
        }
        if (withBookmark) {
            addbookmarkLoadButtonToToolbar(cancelConfirmToolbar);
        }
        if (confirm) {
            addButton(cancelConfirmToolbar, R.drawable.ic_magic_wand, getString(R.string.general_confirm), new ToggleAction() {
                @Override
                public void run(View v, boolean state) {
                    confirmCurrentEffectType();
                }
            });
        }
        cancelConfirmToolbar.setViewManager(viewManager);
        viewManager.add(cancelConfirmToolbar, ViewManager.FadeInOut.TOP, "cancelConfirmToolbar");
        // Hidden at first; applyEffectType shows it and closeCurrentEffectType hides it.
        viewManager.hide(cancelConfirmToolbar);
    }

    /** The adjustments toolbar: one scale per colour adjustment of the adjustments filter. */
    protected void initAdjustmentsToolbar() {
        adjustmentsToolbar = newToolbar();
        // Raised by selector_height, so Toolbar adds buttonSize and the bar sits above both the
        // selectors' band and the main toolbar.
        adjustmentsToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView, (int) getResources().getDimension(R.dimen.selector_height));
        // Each scale writes model.adjustmentsFilter directly. Brightness, contrast and saturation
        // run from -100 to 100, hue from -180 to 180 and vignetting from 0 to 100. Only the scales
        // that span 0 reset to 0 on tap.
        addToolbarScale(adjustmentsToolbar, -100f, 100f, R.string.parameter_brightness, model.adjustmentsFilter, "brightness", R.drawable.ic_action_luminosity);
        addToolbarScale(adjustmentsToolbar, -100f, 100f, R.string.parameter_contrast, model.adjustmentsFilter, "contrast", R.drawable.ic_action_contrast);
        addToolbarScale(adjustmentsToolbar, -100f, 100f, R.string.parameter_saturation, model.adjustmentsFilter, "saturation", R.drawable.ic_action_saturation);
        addToolbarScale(adjustmentsToolbar, -180f, 180f, R.string.parameter_hue, model.adjustmentsFilter, "hue", R.drawable.ic_hue);
        addToolbarScale(adjustmentsToolbar, 0f, 100f, R.string.parameter_vignetting, model.adjustmentsFilter, "vignetting", R.drawable.ic_vignette);
        adjustmentsToolbar.setViewManager(viewManager);
        viewManager.add(adjustmentsToolbar, ViewManager.FadeInOut.BOTTOM, "adjustmentsToolbar");
        viewManager.hide(adjustmentsToolbar);
    }

    /**
     * The crop toolbar: the aspect ratios the crop frame keeps (free first) and the button that
     * crops the picture to the frame. The frame lies over the picture while the toolbar is open.
     */
    protected void initCropToolbar() {
        cropToolbar = newToolbar();
        // Raised like the area and eraser bars, above the parameters bar.
        cropToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView, getToolToolbarMargin());
        cropView = new CropView(activity);
        cropView.setVisibility(View.GONE);
        // Under the selectors, as under the toolbars.
        layer2.addView(cropView, 1, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each row holds a ratio, a label and an icon. The ratio is width over height, so 4:3
        // gives 1.333, and the row labelled Free passes 0.
        Object[][] ratios = {{0f, "Free", R.drawable.ratiofree}, {1f, "1:1", R.drawable.ratio1_1}, {4f / 3f, "4:3", R.drawable.ratio4_3},
                {3f / 4f, "3:4", R.drawable.ratio3_4}, {16f / 9f, "16:9", R.drawable.ratio16_9}, {9f / 16f, "9:16", R.drawable.ratio9_16}};
        for (final Object[] ratio : ratios) {
            ToolbarToggleButton button = addButton(cropToolbar, (Integer) ratio[2], (String) ratio[1], new ToggleAction() {
                @Override
                public void run(View v, boolean state) {
                    // Checking one ratio unchecks the others, which run this too.
                    if (state) {
                        cropView.setAspectRatio((Float) ratio[0]);
                    }
                }
            });
            // Every ratio button is registered under its own label, so labels must stay distinct.
            viewManager.add(button, ViewManager.FadeInOut.NONE, "crop ratio " + ratio[1]);
            viewManager.addCheckedExclusives("crop ratios", button);
        }
        addButton(cropToolbar, R.drawable.ic_magic_wand, getString(R.string.general_confirm), new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // The confirm button crops only while the frame is visible and the picture bounds
                // are known; otherwise cropToFrame returns at once.
                cropToFrame();
            }
        });
        cropToolbar.setViewManager(viewManager);
        viewManager.add(cropToolbar, ViewManager.FadeInOut.BOTTOM, "cropToolbar");
        viewManager.hide(cropToolbar);
    }

    /** Cancel and confirm of the effect types of the area-of-effect toolbar. */
    protected void initCancelConfirmAOEToolbar() {
        cancelConfirmAOEToolbar = newToolbar();
        addToTop(cancelConfirmAOEToolbar);
        addButton(cancelConfirmAOEToolbar, R.drawable.close, getString(R.string.general_cancel), new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // Unlike the main cancel, this cancel also closes the area toolbars and unchecks
                // both area buttons.
                cancelCurrentEffectType();
                closeAreaOfEffect();
            }
        });
        addButton(cancelConfirmAOEToolbar, R.drawable.ic_magic_wand, getString(R.string.general_confirm), new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                confirmCurrentEffectType();
                closeAreaOfEffect();
            }
        });
        cancelConfirmAOEToolbar.setViewManager(viewManager);
        viewManager.add(cancelConfirmAOEToolbar, ViewManager.FadeInOut.TOP, "cancelConfirmAOEToolbar");
        viewManager.hide(cancelConfirmAOEToolbar);
    }

    protected void closeAreaOfEffect() {
        viewManager.hide(areaOfEffectToolbar);
        viewManager.hide(cancelConfirmAOEToolbar);
        // Either button may be null or not a CompoundButton; the instanceof check skips both
        // cases.
        for (View button : new View[]{areaOfEffectButton, areaOfEffectParameterButton}) {
            if (button instanceof CompoundButton) {
                ((CompoundButton) button).setChecked(false);
            }
        }
    }

    /** The area-of-effect toolbar offers the vignette, shape and color groups. */
    protected void initAreaOfEffectToolbar() {
        areaOfEffectToolbar = newToolbar();
        areaOfEffectToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView, getToolToolbarMargin());
        areaOfEffectToolbar.setViewManager(viewManager);
        // This selector lists Shapes.presets and draws each preset by computing its filter's
        // preview, so drawing a cell waits until that preview is ready.
        FluidSelector areaSelector = SelectorBuilder.newVignetteBuilder(new SelectorBuilder.DynamicVignetteSelector() {
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            @Override
            public int getValueCount() {
                return Shapes.presets.length;
            }

            @Override
            public Object get(int i) {
                return Shapes.presets[i];
            }

            @Override
            public void draw(Object o, Canvas canvas, float tx, float ty, float width, float height) {
                drawPreview(computePreview(null, ((NamedFilter) o).getFilter(), (int) width, (int) height), paint, canvas, tx, ty, width, height);
            }

            @Override
            public String getName(Object o) {
                return ((NamedFilter) o).name;
            }

            @Override
            public boolean requiresPro(Object o) {
                // Pro presets are marked only for users without the full version.
                return ((NamedFilter) o).requiresPro && !model.getSettings().hasFull();
            }

            @Override
            public String getMessageType() {
                return "ALL";
            }

            @Override
            public void modifyModel(Model model, Object o, int priority) {
                // Choosing a preset sets it as the model's area and applies the edited type again.
                // When no type is being edited, reapplyWithAreaOfEffect does nothing.
                model.setAreaOfEffect(((NamedFilter) o).getFilter());
                reapplyWithAreaOfEffect();
            }

            @Override
            public void modifyParameters(Parameters parameters, Object o) {
            }
        }).create(activity).hide().build();
        // Unlike effect-type selector buttons, registerToolbarScale makes this button visible at
        // once.
        registerToolbarScale(addSelectorButton(areaOfEffectToolbar, areaSelector, "Areas", R.drawable.ic_select), "area");
        addButton(areaOfEffectToolbar, R.drawable.ic_select_dual, "Invert", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // Each invert call flips the area in the model and then applies the edited type
                // again with the flipped area.
                model.invertAreaOfEffect();
                reapplyWithAreaOfEffect();
            }
        });
        addButton(areaOfEffectToolbar, R.drawable.item_all, "All", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // Clearing the area applies the edited type again to the whole picture.
                model.clearAreaOfEffect();
                reapplyWithAreaOfEffect();
            }
        });
        // Each group receives this fragment so that its types can call back into it.
        areaOfEffectGroups = new EffectGroup[]{
                new VignetteGroup(model, this),
                new ShapesGroup(model, this),
                new ColorGroup(model, this)
        };
        for (EffectGroup group : areaOfEffectGroups) {
            // These buttons join the "aoe buttons" checked set, which is kept apart from the main
            // toolbar's set.
            addEffectGroupButton(areaOfEffectToolbar, group, "aoe buttons");
        }
        viewManager.add(areaOfEffectToolbar, ViewManager.FadeInOut.BOTTOM, "areaOfEffectToolbar");
        viewManager.hide(areaOfEffectToolbar);
    }

    /**
     * The eraser toolbar: the brush's radius and hardness, and the button that keeps the erased
     * picture. While it is open, strokes on the picture bring back the picture under the effect.
     */
    /**
     * The type being edited is applied again, its filter limited to the model's area of effect
     * (whole, without one): the area arguments an earlier apply gave it go first.
     */
    protected void reapplyWithAreaOfEffect() {
        // With no type being edited, changes to the area wait until the next type is applied.
        if (currentEffectType == null) {
            return;
        }
        Filter filter = currentEffectType.getFilter();
        filter.removeArg("source mask");
        filter.removeArg("blend_type");
        filter.removeArg("invert_area");
        // Priority 1 marks this as a follow-up change rather than the first change of a gesture.
        applyEffectType(currentEffectType, 1);
    }

    protected void initEraserToolbar() {
        eraserToolbar = newToolbar();
        eraserToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView, getToolToolbarMargin());
        // The radius scale runs from 1 to 30 and addEraserScale divides it by 100, so the brush
        // gets 0.01 to 0.30; hardness runs from 0 to 100 and is passed on as is.
        addEraserScale(R.string.parameter_radius, R.drawable.ic_circle, 1f, 30f, true);
        addEraserScale(R.string.parameter_hardness, R.drawable.ic_hardness, 0f, 100f, false);
        addButton(eraserToolbar, R.drawable.ic_magic_wand, getString(R.string.general_confirm), new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // confirmEraser returns at once when the eraser is not running.
                confirmEraser();
            }
        });
        eraserToolbar.setViewManager(viewManager);
        viewManager.add(eraserToolbar, ViewManager.FadeInOut.BOTTOM, "eraserToolbar");
        viewManager.hide(eraserToolbar);
    }

    /**
     * Adds one button per effect group to the main toolbar. Separators stay separators, and a
     * special group with a thunk runs it when pressed.
     */
    protected void initEffectGroupButtons() {
        ArrayList<ToolbarToggleButton> buttons = new ArrayList<>();
        // effectGroups must be filled and mainToolbar built before this runs; a null array throws
        // here.
        for (final EffectGroup group : effectGroups) {
            if (group.isSeparator()) {
                mainToolbar.addSeparator();
                continue;
            }
            ToolbarToggleButton button;
            // A group without effects gets a plain button that runs its thunk, if there is one,
            // every time its action is called, whatever the checked state.
            if (group.effects == null) {
                button = addButton(mainToolbar, group.resId, group.name == null ? "" : group.name, new ToggleAction() {
                    @Override
                    public void run(View v, boolean state) {
                        if (group.thunk != null) {
                            group.thunk.run();
                        }
                    }
                });
            } else {
                button = addEffectGroupButton(mainToolbar, group, "main buttons");
            }
            buttons.add(button);
            // A group without a name is stored under the null key, and one with the same name as
            // an earlier group replaces it.
            typeButtonsByName.put(group.name, button);
        }
        typeButtons = buttons.toArray(new ToolbarToggleButton[0]);
    }

    /** A group button opens the group's type selector. */
    protected ToolbarToggleButton addEffectGroupButton(Toolbar toolbar, final EffectGroup group, String exclusivesGroup) {
        // Each group builds its selector at once, but its previews are computed only when the
        // cells are drawn.
        FluidSelector typeSelector = makeTypeSelector(group);
        placeSelector(typeSelector);
        ToolbarToggleButton button = toolbar.newToggleSelector(group.resId, typeSelector);
        // Here group.name must not be null, unlike on the thunk-only buttons, or toUpperCase
        // throws.
        button.setLabel(group.name.toUpperCase());
        toolbar.add(button);
        if (group.tip != null) {
            activity.getTipDisplay().addLongPressTip(button, group.tip);
        }
        if (group.firstRunTip != null) {
            // The first opening of the group shows its first-run tip, once.
            button.setExtraToggleAction("firstRunTip", new ToggleAction() {
                @Override
                public void run(View v, boolean state) {
                    if (state) {
                        activity.getTipDisplay().showOneTimeTip(group.name, group.firstRunTip);
                    }
                }
            });
        }
        typeSelectors.add(typeSelector);
        viewManager.add(button, ViewManager.FadeInOut.NONE, "group " + group.name);
        // exclusivesGroup keeps the main buttons and the area buttons in separate checked sets.
        // All type selectors share the one "selectors" visibility set with the tool scales, so
        // opening one selector hides the others.
        viewManager.addCheckedExclusives(exclusivesGroup, button);
        viewManager.add(typeSelector, ViewManager.FadeInOut.NONE, "types " + group.name);
        viewManager.addVisibilityExclusives("selectors", typeSelector);
        return button;
    }

    /** One item per effect type of the group, previewed on the picture; choosing one applies it. */
    protected FluidSelector makeTypeSelector(final EffectGroup group) {
        return SelectorBuilder.newVignetteBuilder(new SelectorBuilder.DynamicVignetteSelector() {
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            @Override
            public int getValueCount() {
                // Only groups with effects reach this method, so group.effects is not null here.
                return group.effects.length;
            }

            @Override
            public Object get(int i) {
                return group.effects[i];
            }

            @Override
            public void draw(Object o, Canvas canvas, float tx, float ty, float width, float height) {
                // Each cell waits in computePreview until its type's preview is ready.
                drawPreview(computePreview((EffectType) o, null, (int) width, (int) height), paint, canvas, tx, ty, width, height);
            }

            @Override
            public String getName(Object o) {
                return ((EffectType) o).name;
            }

            @Override
            public boolean requiresPro(Object o) {
                return ((EffectType) o).isPro && !model.getSettings().hasFull();
            }

            @Override
            public String getMessageType() {
                return "ALL";
            }

            @Override
            public void modifyModel(Model model, Object o, int priority) {
                // The selector's priority is passed on, so the first choice of a gesture and the
                // choices after it are tagged differently.
                applyEffectType((EffectType) o, priority);
            }

            @Override
            public void modifyParameters(Parameters parameters, Object o) {
            }
        }).create(activity).hide().build();
    }

    /** The preview, covering the cell and centred in it. */
    protected static void drawPreview(Bitmap preview, Paint paint, Canvas canvas, float tx, float ty, float width, float height) {
        // A null preview leaves the cell empty.
        if (preview != null) {
            // Taking the larger ratio fills the cell and crops what overflows. For example, a
            // 200x100 preview in a 100x100 cell gives max(0.5, 1) = 1, drawn at x offset (100 -
            // 200) / 2 = -50 and clipped to the cell.
            float scale = Math.max(width / preview.getWidth(), height / preview.getHeight());
            canvas.save();
            canvas.clipRect(tx, ty, tx + width, ty + height);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(tx + (width - preview.getWidth() * scale) / 2f, ty + (height - preview.getHeight() * scale) / 2f);
            canvas.drawBitmap(preview, matrix, paint);
            canvas.restore();
        }
    }

    /**
     * The preview of an effect type on the current picture, or (type null) of a filter; blocks
     * until it is computed.
     */
    protected Bitmap computePreview(EffectType type, Filter filter, int width, int height) {
        // One-element arrays let the anonymous callback write its results back to this method.
        final Bitmap[] bitmaps = new Bitmap[1];
        final boolean[] done = new boolean[1];
        final Object waiter = new Object();
        Function1 callback = new Function1() {
            @Override
            public Object eval(Object result) {
                // Any other result, null included, leaves the preview null but still wakes the
                // waiting thread.
                if (result instanceof Bitmap) {
                    bitmaps[0] = (Bitmap) result;
                } else if (result instanceof ScaledBitmap) {
                    bitmaps[0] = ((ScaledBitmap) result).bitmap;
                }
                // done is set under the same lock the waiter holds, so a callback that fires
                // before the wait starts is not missed. The while loop also absorbs spurious
                // wakeups.
                synchronized (waiter) {
                    done[0] = true;
                    waiter.notify();
                }
                return null;
            }
        };
        if (type != null) {
            type.computePreviewBitmap(activity, width, height, callback);
        } else {
            activity.computePreviewBitmap(filter, width, height, callback);
        }
        synchronized (waiter) {
            while (!done[0]) {
                try {
                    waiter.wait();
                } catch (InterruptedException e) {
                    // An interrupt stops the wait, and whatever was stored so far, possibly null,
                    // is returned.
                    break;
                }
            }
        }
        return bitmaps[0];
    }

    /** The bookmarks, recalled as the picture to work on. */
    protected void initBookmarksSelector() {
        // Of the button-and-selector pair that makeBookmarkSelector returns, only the selector
        // (right) is kept. It has an empty list of extra filters and writes the "source" arg of
        // model.preFilter.
        bookmarksSelector = Selectors.Utils.makeBookmarkSelector("bookmarks", this, newToolbar(), new TypedThunk1<View>() {
                    @Override
                    public void eval(View selector) {
                        placeSelector(selector);
                    }
                }, "Bookmarks", new TypedFunction0<ArrayList<NamedFilter>>() {
                    @Override
                    public ArrayList<NamedFilter> eval() {
                        return new ArrayList<>();
                    }
                }, model.preFilter, "source", R.drawable.ic_bm_recall_image, false).right;
    }

    protected void addbookmarkLoadButtonToToolbar(Toolbar toolbar) {
        ToolbarToggleButton button = toolbar.newToggleSelector(R.drawable.ic_bm_recall_image, bookmarksSelector);
        button.setLabel("Bookmarks".toUpperCase());
        toolbar.add(button);
        // The button joins "main buttons", so it shares one checked set with the main toolbar's
        // group buttons.
        viewManager.addCheckedExclusives("main buttons", button);
    }

    /** What the bookmark selector shows when there is no bookmark: the bookmark icon. */
    public static FluidSelector.ObjectSetPainter getEmptyBookmarkPainter(final Context context) {
        // The icon is decoded once per painter; when decoding fails, the empty set draws nothing.
        final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bm_recall_image);
        return new FluidSelector.ObjectSetPainter(context) {
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            @Override
            public void drawEmptySet(Canvas canvas) {
                if (icon != null) {
                    // An alpha of 128 out of 255 draws the icon half transparent.
                    paint.setAlpha(128);
                    // The icon is centred horizontally on the canvas width and vertically on the
                    // clip height; for example, a 300 px wide canvas with a 48 px icon gives x =
                    // 126.
                    canvas.drawBitmap(icon, (canvas.getWidth() - icon.getWidth()) / 2f,
                            (canvas.getClipBounds().height() - icon.getHeight()) / 2f, paint);
                }
            }
        };
    }

    protected void addBasicAdjustmentsToMainToolbar() {
        adjustButton = addButton(mainToolbar, R.drawable.ic_action_contrast, "Adjust", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // ADJUSTMENTS is applied only when the button is checked, when it is set, and when
                // it is not already the current type, so checking again does not restart it.
                // Unchecking only hides the bar, and the type stays until cancel or confirm.
                if (state && ADJUSTMENTS != null && currentEffectType != ADJUSTMENTS) {
                    applyEffectType(ADJUSTMENTS);
                }
                showToolbar(adjustmentsToolbar, state);
            }
        });
    }

    protected void addCropButtonToMainToolbar() {
        cropButton = addButton(mainToolbar, R.drawable.ic_aspect_ratio, "Crop", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                // The frame appears only when the picture bounds are known, but the toolbar shows
                // either way.
                showCropFrame(state);
                showToolbar(cropToolbar, state);
            }
        });
    }

    protected void addEraserToMainToolbar() {
        eraserButton = addButton(mainToolbar, R.drawable.ic_pencil, "Eraser", new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                if (state) {
                    startEraser();
                } else {
                    // Unchecking the button drops the strokes through stopEraser; only the confirm
                    // button keeps them.
                    stopEraser();
                }
                showToolbar(eraserToolbar, state);
            }
        });
    }

    /** A scale on a tool's toolbar, its button shown at once, writing the filter's argument. */
    protected void addToolbarScale(Toolbar toolbar, float min, float max, int nameId, Filter filter, String argName, int resId) {
        // Size 500 is the scale length, the same length the eraser scales use.
        Pair<ToolbarToggleButton, FluidSelector> pair = makeFloatSelector(toolbar, 500f, min, max, getString(nameId), filter, argName, resId);
        registerToolbarScale(pair, argName);
    }

    protected void registerToolbarScale(Pair<ToolbarToggleButton, FluidSelector> pair, String name) {
        // addSelectorButton hid this button. Tool scales are not among getParameterButtons, so
        // effect types neither show nor hide them.
        pair.left.setVisibility(View.VISIBLE);
        viewManager.add(pair.left, ViewManager.FadeInOut.NONE, "tool button " + name);
        // All tool scales share the "parameter buttons" checked set and the "selectors" visibility
        // set, so only one scale's selector is open at a time.
        viewManager.addCheckedExclusives("parameter buttons", pair.left);
        viewManager.add(pair.right, ViewManager.FadeInOut.NONE, "tool selector " + name);
        viewManager.addVisibilityExclusives("selectors", pair.right);
    }

    /** A scale of the eraser's brush: its radius in hundredths of the picture's width, or its hardness. */
    protected void addEraserScale(int nameId, int resId, float min, float max, final boolean radius) {
        FluidSelector selector = SelectorBuilder.newFloatBuilder(new SelectorBuilder.FloatSelector(500f, min, max, "ALL", getString(nameId)) {
            @Override
            public void modifyModel(Model model, float x, int priority) {
                // startEraser does not read these scales, so a new brush starts from its own
                // values rather than from the scales' positions, and moving a scale with no eraser
                // running changes nothing.
                if (eraserInteraction == null) {
                    return;
                }
                if (radius) {
                    // For example, 5 on the scale gives a radius of 0.05.
                    eraserInteraction.radius = x / 100f;
                } else {
                    eraserInteraction.hardness = x;
                }
            }

            @Override
            public void modifyParameters(Parameters parameters, float x) {
            }
        }).create(activity).hide().build();
        // The scales start at a radius of 5 and a hardness of 50.
        selector.setSelectionSilent(radius ? 5f : 50f);
        registerToolbarScale(addSelectorButton(eraserToolbar, selector, getString(nameId), resId), radius ? "eraser radius" : "eraser hardness");
    }

    /** Where the picture lies in the crop frame's view, in its pixels. */
    protected RectF getPictureBoundsInLayer() {
        // Returns null until the picture view shows a bitmap.
        Bitmap shown = activity.pictureView == null ? null : activity.pictureView.getBitmap();
        if (shown == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, shown.getWidth(), shown.getHeight());
        // The image matrix maps bitmap pixels to view pixels. The window-location difference then
        // moves the bounds from the picture view's frame into layer2's frame; for example, a
        // picture view at y 100 and layer2 at y 40 shift the bounds down by 60.
        activity.pictureView.getImageMatrix().mapRect(bounds);
        int[] picture = new int[2];
        int[] layer = new int[2];
        activity.pictureView.getLocationInWindow(picture);
        layer2.getLocationInWindow(layer);
        bounds.offset(picture[0] - layer[0], picture[1] - layer[1]);
        return bounds;
    }

    /**
     * While the picture moves under the crop frame (its first zoom, say), the frame keeps within
     * it, and a frame over the whole picture stays over the whole picture.
     */
    protected void followPictureWithCropFrame() {
        RectF bounds = getPictureBoundsInLayer();
        if (cropView == null || cropView.getVisibility() != View.VISIBLE || bounds == null) {
            return;
        }
        // The comparison runs before setBounds. A frame that still equals the last fitted bounds
        // counts as covering the whole picture and is reset to the new whole picture; any other
        // frame is not reset.
        boolean whole = cropView.getCropBounds().equals(cropFrameBounds);
        cropView.setBounds(bounds);
        if (whole) {
            cropView.setFullImageCrop();
        }
        // These bounds are remembered for the comparison on the next matrix change.
        cropFrameBounds = bounds;
        cropView.invalidate();
    }

    /** Puts the crop frame over the whole picture, or takes it away. */
    protected void showCropFrame(boolean show) {
        RectF bounds = getPictureBoundsInLayer();
        // Without picture bounds, showing the frame works the same as hiding it.
        if (show && bounds != null) {
            cropView.setBounds(bounds);
            cropView.setFullImageCrop();
            cropFrameBounds = bounds;
            cropView.setVisibility(View.VISIBLE);
            cropView.invalidate();
        } else {
            cropView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the part of the picture inside the crop frame the new picture (the type being edited
     * is kept first), as fractions of the picture's width as the crop filter takes them.
     */
    protected void cropToFrame() {
        RectF bounds = getPictureBoundsInLayer();
        if (bounds == null || cropView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentEffectType != null) {
            // The edited type is kept first, so the crop applies to the picture with that type on
            // it.
            confirmCurrentEffectType();
        }
        RectF frame = cropView.getCropBounds();
        // All four values are divided by the shown picture's width, so the y values are fractions
        // of the width too. On a picture shown 1000 wide and 500 high, a frame top 100 below
        // bounds.top gives y1 = 0.1, not 0.2.
        float width = bounds.width();
        model.cropFilter.setArg("x1", new Constant((frame.left - bounds.left) / width));
        model.cropFilter.setArg("x2", new Constant((frame.right - bounds.left) / width));
        model.cropFilter.setArg("y1", new Constant((frame.top - bounds.top) / width));
        model.cropFilter.setArg("y2", new Constant((frame.bottom - bounds.top) / width));
        model.cropped = true;
        // The crop filter becomes the new source through the same call that keeps an edited type.
        model.filterToSource(model.cropFilter);
        showCropFrame(false);
        viewManager.hide(cropToolbar);
        // Unchecking keeps the crop button in step with the toolbar that was just hidden.
        cropButton.setChecked(false);
    }

    /**
     * The picture shown (with the type being edited) goes under the eraser, over the picture
     * before it; strokes on the picture then bring that one back where drawn.
     */
    protected void startEraser() {
        erasedImage = new ErasedImage();
        // Taking resultFilter's current source keeps the edited type in the erased picture, and
        // stopEraser puts this same filter back.
        erasedImage.setArg("source", model.resultFilter.getArg("source"));
        erasedImage.setArg("source2", model.preFilter);
        // The erased picture starts with no strokes.
        erasedImage.setArg("strokes", new Constant(new ArrayList<Object>()));
        // The erased picture goes in silently: the interaction's start computes the result once,
        // and that result hands its state to the interaction (a second one would drop strokes).
        model.resultFilter.setArg("source", erasedImage, Filter.SILENT);
        eraserInteraction = new EraserProgressiveInteraction(erasedImage, model.settings.preventFlicker);
        // The interaction is stored in the model so that Interaction-mode gestures reach it
        // through pictureListener.
        model.interaction = eraserInteraction;
        eraserInteraction.start(activity);
        // setDelegationMode only returns a runnable; calling run() applies the mode at once.
        setDelegationMode(DelegationMode.Interaction).run();
    }

    /** Leaves the eraser: the strokes made are dropped, the picture shows what it showed before. */
    protected void stopEraser() {
        if (erasedImage == null) {
            return;
        }
        // The filter startEraser took is put back with the first-change tag, unlike the silent
        // swap in startEraser.
        model.resultFilter.setArg("source", erasedImage.getArg("source"), Filter.PRIORITY_0);
        endEraser();
    }

    /** The erased picture, with the strokes made, becomes the new picture. */
    protected void confirmEraser() {
        if (erasedImage == null) {
            return;
        }
        model.progressiveFilterInteractionCheckpoint();
        model.filterToSource(erasedImage);
        endEraser();
        currentEffectType = null;
        // This also closes the cancel/confirm and parameter bars, since the edited type is now
        // part of the new source.
        closeCurrentEffectType();
        viewManager.hide(eraserToolbar);
        eraserButton.setChecked(false);
    }

    protected void endEraser() {
        // The model's interaction is cleared only if it is still this eraser's, so an interaction
        // set by other code is left alone.
        if (model.interaction == eraserInteraction) {
            model.interaction = null;
        }
        erasedImage = null;
        eraserInteraction = null;
        // Gestures go back to the picture view.
        setDelegationMode(DelegationMode.None).run();
    }

    protected void showToolbar(View toolbar, boolean show) {
        if (show) {
            viewManager.show(toolbar);
        } else {
            viewManager.hide(toolbar);
        }
    }

    // ---- effect types ------------------------------------------------------------------------

    public void applyEffectType(EffectType type) {
        // Priority 0 marks this as the first change of a gesture.
        applyEffectType(type, 0);
    }

    /**
     * Puts the type's filter on the picture (priority 0 for the first choice of a gesture, 1
     * after), shows the parameter buttons it uses and checks the ones it names, and shows the
     * parameters and cancel/confirm toolbars.
     */
    public void applyEffectType(final EffectType type, final int priority) {
        // runOnUiThread posts the body when called from another thread and runs it at once on the
        // UI thread. Checks inside it therefore see the state at the time it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switching to another type runs the previous type's cancel; applying the same
                // type again skips it.
                if (currentEffectType != null && currentEffectType != type) {
                    currentEffectType.cancel();
                }
                currentEffectType = type;
                // Builds each named group the type needs, once; a name that was never declared, or
                // is already built, is skipped.
                for (String name : type.functionalViewGroups) {
                    Runnable declared = declaredViewGroups.remove(name);
                    if (declared != null) {
                        declared.run();
                    }
                }
                type.apply(model, priority);
                // The parameters bar shows only when the type uses at least one button.
                boolean withParameters = showParameterButtons(type);
                if (parametersToolbar != null) {
                    showToolbar(parametersToolbar, withParameters);
                }
                viewManager.show(cancelConfirmToolbar);
                // Lets the new type refresh itself once its buttons and bars are in place.
                updateCurrentEffectType();
            }
        });
    }

    /**
     * The buttons the type uses become visible, the others go; those it names are checked.
     * Whether the type uses any.
     */
    protected boolean showParameterButtons(EffectType type) {
        ArrayList<View> checked = new ArrayList<>();
        boolean any = false;
        // Every button is unchecked first, so checks left by the previous type do not linger.
        for (View button : getParameterButtons()) {
            if (button instanceof CompoundButton) {
                Toolbar.uncheck((CompoundButton) button);
            }
            // Whether a button is used and whether it starts checked are decided by the type,
            // button by button. The set from getParameterButtons holds each button once.
            boolean used = type.uses(this, button);
            any |= used;
            button.setVisibility(used ? View.VISIBLE : View.GONE);
            if (type.hasChecked(this, button)) {
                checked.add(button);
            }
        }
        // Checks are applied only after every button has been unchecked and shown or hidden, so
        // the check listeners they fire see the final visibility.
        for (View button : checked) {
            if (button instanceof CompoundButton) {
                ((CompoundButton) button).setChecked(true);
            }
        }
        return any;
    }

    /** The parameter, pan/zoom and named group buttons that effect types show. */
    protected LinkedHashSet<View> getParameterButtons() {
        // LinkedHashSet keeps insertion order and drops a button that is listed both as a
        // parameter button and as a group button.
        LinkedHashSet<View> buttons = new LinkedHashSet<>(filterParameterButtons2);
        if (panZoomButtons != null) {
            buttons.addAll(Arrays.asList(panZoomButtons));
        }
        for (FunctionalViewGroup group : functionalViewGroups.values()) {
            if (group.getActivationButton() != null) {
                buttons.add(group.getActivationButton());
            }
        }
        // Null entries, such as an unset pan/zoom slot, are dropped.
        buttons.remove(null);
        return buttons;
    }

    public void updateCurrentEffectType() {
        if (currentEffectType != null) {
            currentEffectType.update();
        }
    }

    public EffectType getCurrentEffectType() {
        return currentEffectType;
    }

    /** Runs the type's cancel actions and puts the picture back without it. */
    protected void cancelCurrentEffectType() {
        if (currentEffectType != null) {
            currentEffectType.cancel();
            // sourceToResult shows the source again without the preview. With no type being
            // edited, only the bars are closed.
            model.sourceToResult();
        }
        closeCurrentEffectType();
    }

    /** Makes the type's finalized filter the new picture, with a history point (and a bookmark). */
    protected void confirmCurrentEffectType() {
        if (currentEffectType != null) {
            // The finalized filter is wrapped with the area of effect before it becomes the new
            // source.
            model.filterToSource(model.getFilterWithAreaOfEffect(currentEffectType.getFinalizedFilter()));
            // With the bookmarks shown, each kept picture is bookmarked, to be recalled later.
            if (model.getSettings().showBookmarkUi) {
                model.addBookmarkIfPossible(model.getCurrentFilterState(), activity);
            }
        }
        closeCurrentEffectType();
    }

    protected void closeCurrentEffectType() {
        currentEffectType = null;
        // Ends any pan/zoom or interaction mode, which also hands gestures back to the picture
        // view.
        setDelegationMode(DelegationMode.None).run();
        viewManager.hide(cancelConfirmToolbar);
        for (View toolbar : new View[]{parametersToolbar, adjustmentsToolbar}) {
            if (toolbar != null) {
                viewManager.hide(toolbar);
            }
        }
        if (adjustButton != null) {
            adjustButton.setChecked(false);
        }
        // Parameter buttons are hidden as well as unchecked; the next applyEffectType shows again
        // the ones its type uses.
        for (View button : getParameterButtons()) {
            if (button instanceof CompoundButton) {
                ((CompoundButton) button).setChecked(false);
            }
            button.setVisibility(View.GONE);
        }
        if (typeButtons != null) {
            for (ToolbarToggleButton button : typeButtons) {
                button.setChecked(false);
            }
        }
    }

    // ---- picture gestures --------------------------------------------------------------------

    /** The mode whose delegations a gesture drives: the chosen locus for ScaleAndPanLocus. */
    public DelegationMode getEffectiveDelegationMode() {
        return delegationMode == DelegationMode.ScaleAndPanLocus ? locusDelegationMode : delegationMode;
    }

    /** Length of the picture referential in pixels of the picture shown, 0 without picture. */
    protected float getPictureScaling() {
        return activity.pictureView == null ? 0f : model.getPictureScaling(activity.pictureView.getBitmap());
    }

    /** A drag moves the fields the current type translates in the current mode. */
    protected void delegateTranslation(float relX, float relY, float relSpeedX, float relSpeedY) {
        DelegationMode mode = getEffectiveDelegationMode();
        float scaling = getPictureScaling();
        // A scaling of 0, meaning no picture, stops here, which also keeps the divisions below
        // from dividing by zero.
        if (currentEffectType == null || mode == DelegationMode.None || scaling <= 0) {
            return;
        }
        // The start point, current point and speed all go to the type in referential units; for
        // example, relX 300 with a scaling of 600 is 0.5.
        currentEffectType.applyDelegation(mode, model, touchDownX, touchDownY, relX / scaling, relY / scaling,
                relSpeedX / scaling, relSpeedY / scaling);
        updateCurrentEffectType();
    }

    /** A pinch scales the fields the current type scales in the current mode. */
    protected void delegateScaling(float zoomSpeed) {
        DelegationMode mode = getEffectiveDelegationMode();
        // Only a positive zoomSpeed is passed on; a value of 0 or below is ignored.
        if (currentEffectType == null || mode == DelegationMode.None || zoomSpeed <= 0) {
            return;
        }
        // When the type has no delegation for this mode, its "default" entry is used instead; with
        // neither, the pinch does nothing.
        EffectType.Delegation scaling = currentEffectType.scalings.get(mode);
        if (scaling == null) {
            scaling = currentEffectType.scalings.get("default");
        }
        if (scaling == null) {
            return;
        }
        // The factor comes from the type for this mode and zoom speed; the delegation only names
        // the fields it is applied to.
        float scale = currentEffectType.getScaling(mode, zoomSpeed);
        // With a delegateFilter, that function picks the one filter to scale from the type's
        // filter; otherwise the type lists the filters for the mode.
        Filter[] filters = scaling.delegateFilter != null
                ? new Filter[]{scaling.delegateFilter.eval(currentEffectType.getFilter())}
                : currentEffectType.getDelegationFilters(mode);
        for (Filter filter : filters) {
            model.applyScaling(filter, scale, scaling.fields);
        }
        updateCurrentEffectType();
    }

    // ---- actions handed to effect types ------------------------------------------------------

    /** Picture gestures go to the given mode; the picture stops moving by itself unless None. */
    public Runnable setDelegationMode(final DelegationMode mode) {
        // Returns a runnable instead of acting at once, so it can be handed to effect types and
        // buttons to run later; the callers in this class run it at once.
        return new Runnable() {
            @Override
            public void run() {
                delegationMode = mode;
                if (activity.pictureView != null) {
                    activity.pictureView.setDelegateTouchMotion(mode != DelegationMode.None);
                }
                // Lets the current type update itself for the new mode.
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
                // The filter is fixed when the runnable is made, so every run sets the same
                // filter.
                ref.setRef(filter);
            }
        };
    }

    private Runnable setRef(final com.bravotec.paplib.filter.FilterRef ref, final Generator<Filter> filter) {
        return new Runnable() {
            @Override
            public void run() {
                // The generator is evaluated on every run, so each run sets a freshly made filter.
                ref.setRef(filter.eval());
            }
        };
    }

    /**
     * Each of these returns a runnable that points one of the model's references at the given
     * filter when it runs.
     */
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
        // parametersToolbar has to be built before any pan/zoom or trace button is made.
        ToolbarToggleButton button = parametersToolbar.newToggleButton(resId, new ToggleAction() {
            @Override
            public void run(View v, boolean state) {
                if (state) {
                    setDelegationMode(mode).run();
                } else if (delegationMode == mode) {
                    setDelegationMode(DelegationMode.None).run();
                }
            }
        });
        parametersToolbar.add(button);
        // The button stays hidden until an effect type's showParameterButtons shows it.
        button.setVisibility(View.GONE);
        return button;
    }

    /** A trace button: checked, picture gestures draw through the model's interaction. */
    public ToolbarToggleButton makeTraceButton(int resId, DelegationMode mode) {
        // The button is the same as a pan/zoom button; the mode passed in decides where gestures
        // go.
        return makeMoveAndScaleButton(resId, mode);
    }

    // ---- parameter selectors of the app's screen ----------------------------------------------

    /** Puts a selector over the bottom of the picture, at the selectors' height. */
    protected void placeSelector(View selector) {
        // Every selector is stacked at the bottom of layer2, so they all share one band; the
        // "selectors" visibility set keeps only one of them open.
        Layouts.bottom(layer2, selector, (int) getResources().getDimension(R.dimen.selector_height));
    }

    /** The toolbar button of a selector, hidden until an effect type uses it. */
    protected Pair<ToolbarToggleButton, FluidSelector> addSelectorButton(Toolbar toolbar, FluidSelector selector, String name, int resId) {
        placeSelector(selector);
        ToolbarToggleButton button = toolbar.newToggleSelector(resId, selector);
        button.setLabel(name.toUpperCase());
        toolbar.add(button);
        button.setVisibility(View.GONE);
        return new Pair<>(button, selector);
    }

    public Pair<ToolbarToggleButton, FluidSelector> makeFloatSelector(Toolbar toolbar, float size, float min, float max, String name, Filter filter, String argName, int resId) {
        // A null mapper writes the scale's float as it is.
        return makeFloatSelector(toolbar, size, min, max, name, filter, argName, resId, null);
    }

    /**
     * A scale from min to max writing the filter's argument; the progress mapper, when given,
     * turns the scale's value into the value written (a rounded count, say).
     */
    public Pair<ToolbarToggleButton, FluidSelector> makeFloatSelector(Toolbar toolbar, float size, float min, float max, String name, final Filter filter, final String argName, int resId, final Function1 progressMapper) {
        FluidSelector selector = SelectorBuilder.newFloatBuilder(new SelectorBuilder.FloatSelector(size, min, max, "ALL", name) {
            @Override
            public void modifyModel(Model model, float x, int priority) {
                // For example, a mapper that rounds turns 3.6 into 4.
                Object value = progressMapper != null ? progressMapper.eval(x) : x;
                // Priority 0 is tagged SELECTOR_PRIORITY_0 and any other priority
                // SELECTOR_PRIORITY_1; the write is asynchronous.
                filter.setArgAsync(argName, new Constant(value), priority == 0 ? SELECTOR_PRIORITY_0 : SELECTOR_PRIORITY_1);
            }

            @Override
            public void modifyParameters(Parameters parameters, float x) {
            }
        }).create(activity).hide().build();
        // Scales that span zero, such as -100 to 100, return to 0 on tap; a 0 to 100 scale does
        // not.
        if (min < 0f && max > 0f) {
            selector.setResetOnTap(0f);
        }
        // The selector is subscribed before its button is added, so it starts at the filter's
        // current value.
        subscribeSelectorToFilter(filter, argName, selector);
        return addSelectorButton(toolbar, selector, name, resId);
    }

    /** A scale of angles in radians, shown in degrees. */
    public Pair<ToolbarToggleButton, FluidSelector> makeAngleSelector(Toolbar toolbar, String name, Filter filter, String argName, float minAngle, float maxAngle, int resId) {
        FluidSelector selector = SelectorBuilder.newFloatBuilder(new AngleInRadiansPhaseSelector(filter, argName, minAngle, maxAngle, name))
                .create(activity).hide().build();
        // Kept in sync with the filter the same way as the float scales.
        subscribeSelectorToFilter(filter, argName, selector);
        return addSelectorButton(toolbar, selector, name, resId);
    }

    /** A row of items whose value is written to the filter's argument. */
    public Pair<ToolbarToggleButton, FluidSelector> makeItemSelector(Toolbar toolbar, ArrayList<SelectorBuilder.Item> items, String name, Filter filter, String argName, int resId) {
        FluidSelector selector = SelectorBuilder.newVignetteBuilder(new ItemPhaseSelector(this, filter, argName, null, items))
                .create(activity).hide().build();
        // The selector shows the item whose value matches the arg, whenever the arg is a constant.
        subscribeSelectorToFilter(filter, argName, selector);
        return addSelectorButton(toolbar, selector, name, resId);
    }

    /**
     * A row of items whose values are lists, one element per argument: element i is written to
     * arguments[i] (a flip pair, say).
     */
    public Pair<ToolbarToggleButton, FluidSelector> makeItemSelector(Toolbar toolbar, ArrayList<SelectorBuilder.Item> items, String name, final Argument[] arguments, int resId) {
        FluidSelector selector = SelectorBuilder.newVignetteBuilder(new SelectorBuilder.SimpleVignetteSelector(items) {
            @Override
            public void modifyModel(Model model, Object o, int priority) {
                // Each item's value must be a list with at least as many elements as there are
                // arguments, or get(i) throws.
                List<?> values = (List<?>) o;
                for (int i = 0; i < arguments.length; i++) {
                    // Each argument is written separately, all with the same priority tag.
                    arguments[i].filter.setArgAsync(arguments[i].argName, new Constant(values.get(i)), priority == 0 ? SELECTOR_PRIORITY_0 : SELECTOR_PRIORITY_1);
                }
            }

            @Override
            public void modifyParameters(Parameters parameters, Object o) {
            }
        }).create(activity).hide().build();
        subscribeSelectorToFilter(arguments, selector);
        return addSelectorButton(toolbar, selector, name, resId);
    }

    /** The bookmarks, and the extra filters first, offered as the filter's argument. */
    public Pair<ToolbarToggleButton, FluidSelector> makeBookmarkSelector(Toolbar toolbar, String name, TypedFunction0<ArrayList<NamedFilter>> extraFilters, Filter filter, String argName, int resId) {
        // Unlike initBookmarksSelector, this method returns the whole pair, button included.
        Pair<ToolbarToggleButton, FluidSelector> pair = Selectors.Utils.makeBookmarkSelector(argName, this, toolbar, new TypedThunk1<View>() {
            @Override
            public void eval(View selector) {
                placeSelector(selector);
            }
        }, name, extraFilters, filter, argName, resId, false);
        return pair;
    }

    // ---- selectors kept in sync with filters --------------------------------------------------

    /** Whenever the filter's argument changes, the selector shows its new value. */
    public static void subscribeSelectorToFilter(final Filter filter, final String argName, final FluidSelector selector) {
        // The listener holds the selector only weakly, so a filter that outlives the screen does
        // not keep the selector alive. Once the selector is collected, the listener stays
        // registered but does nothing.
        final WeakReference<FluidSelector> selectorRef = new WeakReference<>(selector);
        filter.addListener(new FilterListener() {
            @Override
            public void onChange(Filter f, Object changeTag) {
                FluidSelector current = selectorRef.get();
                if (current != null) {
                    syncSelectorToFilter(filter, argName, current);
                }
            }
        });
        // Syncs once at the start, so the selector matches the filter before any change happens.
        syncSelectorToFilter(filter, argName, selector);
    }

    protected static void syncSelectorToFilter(Filter filter, String argName, FluidSelector selector) {
        Filter arg = filter.getArg(argName);
        // Only constant args are shown. An arg computed by another filter, or a null value, leaves
        // the selector where it is.
        if (arg instanceof Constant) {
            Object value = ((Constant) arg).getValue().getValue();
            if (value != null) {
                selector.setSelectionSilent(value);
            }
        }
    }

    /** The selector shows the list of the arguments' values. */
    protected static void subscribeSelectorToFilter(final Argument[] arguments, final FluidSelector selector) {
        final WeakReference<FluidSelector> selectorRef = new WeakReference<>(selector);
        FilterListener listener = new FilterListener() {
            @Override
            public void onChange(Filter f, Object changeTag) {
                FluidSelector current = selectorRef.get();
                if (current == null) {
                    return;
                }
                ArrayList<Object> values = new ArrayList<>();
                for (Argument argument : arguments) {
                    Filter arg = argument.filter.getArg(argument.argName);
                    // If any argument is not a constant, nothing is shown, so the selection never
                    // holds a partial list.
                    if (!(arg instanceof Constant)) {
                        return;
                    }
                    values.add(((Constant) arg).getValue().getValue());
                }
                current.setSelectionSilent(values);
            }
        };
        // The LinkedHashSet registers the listener once per distinct filter, even when several
        // arguments share one filter.
        for (Filter filter : new LinkedHashSet<>(argumentFilters(arguments))) {
            filter.addListener(listener);
        }
        // Called once directly, with nulls, to set the starting selection; the listener ignores
        // both parameters.
        listener.onChange(null, null);
    }

    protected static List<Filter> argumentFilters(Argument[] arguments) {
        // Filters are listed in argument order, duplicates included.
        ArrayList<Filter> filters = new ArrayList<>();
        for (Argument argument : arguments) {
            filters.add(argument.filter);
        }
        return filters;
    }

    /** Whenever the filter's argument changes, the color button shows the new color. */
    public static void subscribeColorButtonToFilter(final Filter filter, final String argName, final ToolbarToggleColorButton button) {
        // The button is held weakly, the same way subscribeSelectorToFilter holds selectors.
        final WeakReference<ToolbarToggleColorButton> buttonRef = new WeakReference<>(button);
        filter.addListener(new FilterListener() {
            @Override
            public void onChange(Filter f, Object changeTag) {
                ToolbarToggleColorButton current = buttonRef.get();
                if (current != null) {
                    syncColorButtonToFilter(filter, argName, current);
                }
            }
        });
        syncColorButtonToFilter(filter, argName, button);
    }

    protected static void syncColorButtonToFilter(Filter filter, String argName, ToolbarToggleColorButton button) {
        Filter arg = filter.getArg(argName);
        if (arg instanceof Constant) {
            Object value = ((Constant) arg).getValue().getValue();
            // Accepts a plain color int or a SelectableColor; any other value leaves the button's
            // color as it was.
            if (value instanceof Integer) {
                button.setColor((Integer) value);
            } else if (value instanceof SelectableColor) {
                button.setColor(((SelectableColor) value).color);
            }
        }
    }

    // ---- results and caches -------------------------------------------------------------------

    /** Called with each new result: the picture shows it, and overlays follow the current type. */
    public void displayedResultChanged(final Bitmap result) {
        // This method may be called from the model's thread; the work is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PictureView pictureView = activity.pictureView;
                if (pictureView != null && result != null) {
                    Bitmap shown = pictureView.getBitmap();
                    // A result of another shape is fitted anew; one of the same shape keeps the zoom.
                    if (shown == null || Math.abs((float) shown.getWidth() / shown.getHeight() - (float) result.getWidth() / result.getHeight()) > 0.01f) {
                        pictureView.setImageBitmapAndFit(result, activity.getApp().getPixelAspectRatio(), getResources());
                    } else {
                        pictureView.setImageBitmapAndPreserveTransform(result, activity.getApp().getPixelAspectRatio(), getResources());
                    }
                }
                // The type is updated even when nothing was shown, for example when there is no
                // picture view or the result is null.
                updateCurrentEffectType();
            }
        });
    }

    /** The frame selector's button shows while the source is a video. */
    protected void updateVideoFrameButton() {
        if (videoFrameButton != null) {
            // GONE rather than INVISIBLE, so the button takes no room on non-video sources.
            videoFrameButton.setVisibility(model.sourceIsVideo ? View.VISIBLE : View.GONE);
        }
    }

    /** Drops what the screen keeps only to go faster: the bookmark previews. */
    protected void clearCaches(String reason) {
        // Nothing is cleared unless the bookmarks selector exists and its painter is a caching
        // one; the previews of other selectors stay.
        if (bookmarksSelector != null && bookmarksSelector.getModel() instanceof FluidSelector.ObjectSetModel) {
            FluidSelector.ObjectPainter painter = ((FluidSelector.ObjectSetModel) bookmarksSelector.getModel()).objectPainter;
            if (painter instanceof FluidSelector.CachedObjectPainter) {
                ((FluidSelector.CachedObjectPainter) painter).clearCache();
            }
        }
    }
}
