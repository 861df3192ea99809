/*
 * Builds the editing screen of a mirror-effect image editor on top of FragmentMain: the parameters
 * toolbar with its selectors, the main toolbar, and the catalogue of effect types grouped into
 * effectGroups. initManagedViews builds the toolbars in a fixed order, and the parameters toolbar
 * must come before the main toolbar. initMainToolbar calls initMirrorTypes, whose effect types
 * receive the parameter button fields (moveAndScaleButton, flip1Button and others) as constructor
 * arguments at that moment. Most selectors write named arguments through refs held by MirrorModel,
 * such as flipRef, aspectRatioRef, colorRef and iterationRef, and the effect types' apply or
 * config actions point those refs at their own filter, so one shared selector edits whichever
 * effect is current. Lifecycle hooks open the generator group on request, show one-time hints and
 * cancel the delayed focus hint on pause.
 */
package com.eltavio.mirror.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;
import com.eltavio.mirror.model.MirrorModel;
import com.eltavio.mirror.model.Presets;
import com.bravotec.gui.AndroidUtils;
import com.bravotec.gui.FluidSelector;
import com.bravotec.gui.Layouts;
import com.bravotec.gui.MultiModeColorSelector;
import com.bravotec.gui.ToggleAction;
import com.bravotec.gui.ToolbarToggleButton;
import com.bravotec.gui.ViewManager;
import com.bravotec.paplib.effect.DefaultEffectType;
import com.bravotec.paplib.effect.DynamicEffectType;
import com.bravotec.paplib.effect.EffectGroup;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.effect.PresetEffectType;
import com.bravotec.paplib.effect.breaks.BrokenGlassGL;
import com.bravotec.paplib.effect.breaks.CellsGL;
import com.bravotec.paplib.effect.breaks.ShapesGL;
import com.bravotec.paplib.effect.breaks.ShuffleGL;
import com.bravotec.paplib.effect.breaks.VoronoiGL;
import com.bravotec.paplib.effect.distort.BumpGL;
import com.bravotec.paplib.effect.distort.BumpyGlassGL;
import com.bravotec.paplib.effect.distort.DropsGL;
import com.bravotec.paplib.effect.distort.FlowerGL;
import com.bravotec.paplib.effect.distort.FrostedGlassGL;
import com.bravotec.paplib.effect.distort.LinearRipplesGL;
import com.bravotec.paplib.effect.distort.MarbleGL;
import com.bravotec.paplib.effect.distort.MultiWhirlGL;
import com.bravotec.paplib.effect.distort.QuickSilverGL;
import com.bravotec.paplib.effect.distort.RipplesGL;
import com.bravotec.paplib.effect.distort.SlimGL;
import com.bravotec.paplib.effect.distort.StretchGL;
import com.bravotec.paplib.effect.distort.Swirl;
import com.bravotec.paplib.effect.distort.WaveGL;
import com.bravotec.paplib.effect.distort.WhirlGL;
import com.bravotec.paplib.effect.fractal.InversionGL;
import com.bravotec.paplib.effect.fractal.IteratedScaling;
import com.bravotec.paplib.effect.fractal.JuliaContinuousGL;
import com.bravotec.paplib.effect.fractal.JuliaGL;
import com.bravotec.paplib.effect.fractal.JuliaSmoothGL;
import com.bravotec.paplib.effect.fractal.KIFS;
import com.bravotec.paplib.effect.fractal.MandelbrotContinuousGL;
import com.bravotec.paplib.effect.fractal.MandelbrotGL;
import com.bravotec.paplib.effect.fractal.MandelbrotSmoothGL;
import com.bravotec.paplib.effect.fractal.Sierpinski;
import com.bravotec.paplib.effect.generator.CheckerboardGL;
import com.bravotec.paplib.effect.generator.CircleStreaksGL;
import com.bravotec.paplib.effect.generator.Circuit;
import com.bravotec.paplib.effect.generator.CitySkyline;
import com.bravotec.paplib.effect.generator.FourCornerGradientGL;
import com.bravotec.paplib.effect.generator.GenHexCube;
import com.bravotec.paplib.effect.generator.GenMetaballs;
import com.bravotec.paplib.effect.generator.GradientFromSourceGL;
import com.bravotec.paplib.effect.generator.GradientsGL;
import com.bravotec.paplib.effect.generator.HorizontalGradientGL;
import com.bravotec.paplib.effect.generator.LinesGL;
import com.bravotec.paplib.effect.generator.MoireGL;
import com.bravotec.paplib.effect.generator.RadialGradientGL;
import com.bravotec.paplib.effect.generator.Rosace;
import com.bravotec.paplib.effect.generator.RoundedRectangleGL;
import com.bravotec.paplib.effect.generator.SineWaves;
import com.bravotec.paplib.effect.generator.TruchetGL;
import com.bravotec.paplib.effect.generator.VerticalGradientGL;
import com.bravotec.paplib.effect.generator.VoronoiGems;
import com.bravotec.paplib.effect.generator.VoronoiNoiseGL;
import com.bravotec.paplib.effect.glitch.Portals;
import com.bravotec.paplib.effect.mirror.AxialSymmetryGL;
import com.bravotec.paplib.effect.mirror.BlurKaleidoscopeGL;
import com.bravotec.paplib.effect.mirror.CentralSymmetryGL;
import com.bravotec.paplib.effect.mirror.HexKaleidoscopeGL;
import com.bravotec.paplib.effect.mirror.HexTilesGL;
import com.bravotec.paplib.effect.mirror.KaleidoscopeGL;
import com.bravotec.paplib.effect.mirror.MultiKaleidoscopeGL;
import com.bravotec.paplib.effect.mirror.QuadraticGL;
import com.bravotec.paplib.effect.mirror.RectTilesGL;
import com.bravotec.paplib.effect.mirror.TriangleKaleidoscopeGL;
import com.bravotec.paplib.effect.mirror.TriangleTilesGL;
import com.bravotec.paplib.effect.perspective.AvgCubeGL;
import com.bravotec.paplib.effect.perspective.CubeGL;
import com.bravotec.paplib.effect.perspective.CubeMapGL;
import com.bravotec.paplib.effect.perspective.DualPlaneGL;
import com.bravotec.paplib.effect.perspective.HeightMapLightingGL;
import com.bravotec.paplib.effect.perspective.HeightMapLightingSimplifiedGL;
import com.bravotec.paplib.effect.perspective.InfiniteGL;
import com.bravotec.paplib.effect.perspective.Mandelbrot3DGL;
import com.bravotec.paplib.effect.perspective.MetaballsGL;
import com.bravotec.paplib.effect.perspective.MetaballsLightGL;
import com.bravotec.paplib.effect.perspective.MoebiusTorus;
import com.bravotec.paplib.effect.perspective.PlanarHeightMapGL;
import com.bravotec.paplib.effect.perspective.PlanarHeightMapLightGL;
import com.bravotec.paplib.effect.perspective.Quicksilver3D;
import com.bravotec.paplib.effect.perspective.QuicksilverLight3D;
import com.bravotec.paplib.effect.perspective.SphereGL;
import com.bravotec.paplib.effect.perspective.SphereMapGL;
import com.bravotec.paplib.effect.perspective.SpheresGL;
import com.bravotec.paplib.effect.perspective.StatisticalCubeGL;
import com.bravotec.paplib.effect.perspective.TorusGL;
import com.bravotec.paplib.effect.perspective.TorusKnotGL;
import com.bravotec.paplib.effect.perspective.TorusMap;
import com.bravotec.paplib.effect.perspective.TorusSphereGL;
import com.bravotec.paplib.effect.polar.MirroredPlanetGL;
import com.bravotec.paplib.effect.polar.MirroredPolarGL;
import com.bravotec.paplib.effect.polar.PlanetGL;
import com.bravotec.paplib.effect.polar.PolarGL;
import com.bravotec.paplib.effect.polar.PolarInverseGL;
import com.bravotec.paplib.effect.polar.Spiral1GL;
import com.bravotec.paplib.effect.polar.Spiral2GL;
import com.bravotec.paplib.effect.polar.Spiral3GL;
import com.bravotec.paplib.effect.polar.Spiral4GL;
import com.bravotec.paplib.filter.Argument;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.MirrorImage;
import com.bravotec.paplib.filter.NamedFilter;
import com.bravotec.paplib.filter.ScaledImage;
import com.bravotec.paplib.filter.distort.GlobeGL;
import com.bravotec.paplib.filter.progressive.PixelSortedImage;
import com.bravotec.paplib.filter.progressive.Progressive;
import com.bravotec.paplib.filter.shapes.Shapes;
import com.bravotec.paplib.filter.structural.DelaunayTriangulate;
import com.bravotec.paplib.filter.structural.Halftone;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Parameters;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.ui.FragmentMain;
import com.bravotec.paplib.ui.Selectors;
import com.bravotec.paplib.ui.util.PixelSortProgressiveInteraction;
import com.bravotec.paplib.ui.util.SelectorBuilder;
import com.bravotec.paplib.util.Promote;
import com.bravotec.util.Collections;
import com.bravotec.util.Crash;
import com.bravotec.util.Function1;
import com.bravotec.util.Generator;
import com.bravotec.util.Log;
import com.bravotec.util.Pair;
import com.bravotec.util.RunOnce;
import com.bravotec.util.TypedFunction0;
import com.bravotec.util.TypedThunk1;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Fields in ALL_CAPS hold effect types built in initMirrorTypes; the ToolbarToggleButton fields
 * are created in initParametersToolbar, which must run first because the effect type constructors
 * read these fields when they are called, and a type built earlier would capture null instead of
 * the button.
 */
public class FragmentMirror extends FragmentMain {
  /**
   * Class.toString() yields "class " followed by the fully qualified name, so log lines are tagged
   * with that whole string rather than the simple class name.
   */
  public static final String TAG = FragmentMirror.class.toString();
  /**
   * Value looked for under the "mode" key of the fragment arguments in onCreateView; when it
   * matches and the filter history is still empty, the generator group's type button is checked so
   * that group opens first.
   */
  public static final String SHOW_GENERATORS = "SHOW_GENERATORS";

  /**
   * Both set from getActivity() and its model after the super call in onCreateView and again in
   * initManagedViews; every builder in this class reads them, so they must be set before any
   * toolbar or effect type is built.
   */
  protected MirrorActivity activity;
  protected MirrorModel mirrorModel;
  /**
   * Assigned in initMirrorTypes from mirrorModel's shared mirror filters; the cutout and
   * concentric fields below are then listed in cutoutGroup and concentricGroup.
   */
  protected EffectType HORIZONTAL;
  protected EffectType VERTICAL;
  protected EffectType QUAD;
  protected EffectType CUTOUT_SQUARE;
  protected EffectType CUTOUT_CIRCLE;
  protected EffectType CUTOUT_DIAMOND;
  protected EffectType CUTOUT_HEART;
  protected EffectType CUTOUT_STAR4;
  protected EffectType CUTOUT_STAR5;
  protected EffectType CUTOUT_STAR6;
  protected EffectType CUTOUT_TRIANGLE;
  protected EffectType CUTOUT_PENTAGON;
  protected EffectType CUTOUT_HEXAGON;
  protected EffectType CUTOUT_SUN;
  /**
   * All concentric types share mirrorModel.concentricTransformFilter, so they differ only in the
   * shape string written on reset.
   */
  protected EffectType CONCENTRIC_SQUARE;
  protected EffectType CONCENTRIC_CIRCLE;
  protected EffectType CONCENTRIC_DIAMOND;
  protected EffectType CONCENTRIC_HEART;
  protected EffectType CONCENTRIC_STAR4;
  protected EffectType CONCENTRIC_STAR5;
  protected EffectType CONCENTRIC_STAR6;
  protected EffectType CONCENTRIC_TRIANGLE;
  protected EffectType CONCENTRIC_PENTAGON;
  protected EffectType CONCENTRIC_HEXAGON;
  protected EffectType CONCENTRIC_SUN;

  /**
   * Seven iteration buttons, one per power of ten: index 0 caps iterations at 10 and index 6 at
   * 10^7, filled by the loop in initParametersToolbar.
   */
  protected ToolbarToggleButton[] genericIterationButtons = new ToolbarToggleButton[7];
  /**
   * A separate iteration button capped at 10000; the melt and triangulation types list it as their
   * only parameter button and point iterationRef at their filter so this selector edits them.
   */
  protected ToolbarToggleButton genericIteration10000Button;
  /**
   * Buttons whose name ends in Pro get setShowProRestriction(true) where they are created, as does
   * genericPosterizeCountButton; genericIntensityButton and genericNegPosIntensityButton are taken
   * from functionalViewGroups instead of being built here.
   */
  protected ToolbarToggleButton genericPosterizeCountButton;
  protected ToolbarToggleButton genericBalanceProButton;
  protected ToolbarToggleButton genericVariabilityProButton;
  protected ToolbarToggleButton genericPerspectiveButton;
  protected ToolbarToggleButton genericPerspectiveProButton;
  protected ToolbarToggleButton genericDampeningProButton;
  protected ToolbarToggleButton genericDisplacementProButton;
  protected ToolbarToggleButton subAspectRatioProButton;
  protected ToolbarToggleButton genericBlendButton;
  protected ToolbarToggleButton genericNegPosIntensityButton;
  protected ToolbarToggleButton genericNegPosDampeningProButton;
  protected ToolbarToggleButton genericSmoothenButton;
  protected ToolbarToggleButton genericColor1Button;
  protected ToolbarToggleButton genericColor2Button;
  protected ToolbarToggleButton genericColor3Button;
  protected ToolbarToggleButton genericColor4Button;
  protected ToolbarToggleButton shadowButton;
  protected ToolbarToggleButton genericRoundednessButton;
  protected ToolbarToggleButton genericResolutionAsCountButton;
  protected ToolbarToggleButton lowResColorBleedProButton;
  protected ToolbarToggleButton halftoneModesButton;
  protected ToolbarToggleButton genericIntensityButton;
  protected ToolbarToggleButton genericPhaseButton;
  protected ToolbarToggleButton genericRotationProButton;
  protected ToolbarToggleButton genericPhase2ProButton;
  protected ToolbarToggleButton genericPhaseProButton;

  protected ToolbarToggleButton concentricCountButton;
  protected ToolbarToggleButton bumpHeightButton;
  protected ToolbarToggleButton bumpHeightForIntensityButton;
  protected ToolbarToggleButton bumpVignettingButton;
  protected ToolbarToggleButton offsetButton;
  protected ToolbarToggleButton rotationButton;
  protected ToolbarToggleButton phaseButton;
  protected ToolbarToggleButton aspectRatioButton;
  protected ToolbarToggleButton cutoutShapeButton;
  /**
   * Each move-and-scale button is bound to one DelegationMode: moveAndScaleButton to Window, the 1
   * and 2 variants to ScaleAndPan1 and ScaleAndPan2, the Shape and Locus variants to
   * ScaleAndPanShape and ScaleAndPanLocus.
   */
  protected ToolbarToggleButton moveAndScaleButton;
  protected ToolbarToggleButton moveAndScaleButton1;
  protected ToolbarToggleButton moveAndScaleButton2;
  protected ToolbarToggleButton moveAndScaleShapeButton;
  protected ToolbarToggleButton moveAndScaleLocusButton;
  protected ToolbarToggleButton punchIntensityButton;
  protected ToolbarToggleButton ripplesCountButton;
  protected ToolbarToggleButton adsCountButton;
  protected ToolbarToggleButton source2BookmarkButton;
  protected ToolbarToggleButton iterationButton;
  protected ToolbarToggleButton voronoiIterationButton;
  protected ToolbarToggleButton spiralCountButton;
  protected ToolbarToggleButton drawButton;
  protected ToolbarToggleButton flip1Button;
  protected ToolbarToggleButton flip2Button;
  protected ToolbarToggleButton countButton;
  /**
   * The filter parameter buttons made mutually exclusive as checked buttons in the "parameter
   * buttons" group, and also appended to the inherited filterParameterButtons2 list.
   */
  protected View[] filterParameterButtons;
  /**
   * Runs the delayed focus hint posted in onResume on the main thread; onPause removes everything
   * queued on it, so the hint never fires after the fragment has paused.
   */
  private final Handler focusHandler = new Handler(Looper.getMainLooper());

  /**
   * Returns a fragment with no arguments bundle, so onCreateView skips the SHOW_GENERATORS check
   * unless arguments are attached before it runs.
   */
  public static FragmentMirror newInstance() {
    return new FragmentMirror();
  }

  /**
   * After the base caches are cleared, walks every type selector and clears the cache of its name
   * painter; any Throwable is logged through Crash and swallowed, so a failure here never reaches
   * the caller.
   */
  @Override
  protected void clearCaches(String reason) {
    super.clearCaches(reason);
    try {
      // Skipped while typeSelectors is null, so calling this before the selectors exist does
      // nothing beyond the base class work.
      if (typeSelectors != null) {
        for (FluidSelector fluidSelector : typeSelectors) {
          Object model = fluidSelector.getModel();
          // Only selectors whose model is an ObjectSetModel with a NamedObjectPainter have a
          // painter cache; every other model or painter is passed over without error.
          if (model instanceof FluidSelector.ObjectSetModel) {
            Object objectPainter = ((FluidSelector.ObjectSetModel) model).objectPainter;
            if (objectPainter instanceof FluidSelector.NamedObjectPainter) {
              ((FluidSelector.NamedObjectPainter) objectPainter).clearCache();
            }
          }
        }
      }
    } catch (Throwable t) {
      // Catching Throwable also covers errors such as OutOfMemoryError, not only exceptions.
      Crash.logException(t);
    }
  }

  @Override
  public void displayedResultChanged(Bitmap result) {
    getResources().getDimension(R.dimen.toolbar_size);
    super.displayedResultChanged(result);
  }

  /**
   * Only runs the base crop toolbar setup; initManagedViews calls it after the adjustments toolbar
   * and before the area-of-effect toolbars.
   */
  @Override
  protected void initCropToolbar() {
    super.initCropToolbar();
  }

  /**
   * Builds the main bottom toolbar: an optional video frame selector, the effect catalogue and its
   * group buttons, bookmark, adjustments, crop, eraser and melt buttons, developer buttons, and
   * the area-of-effect button, then registers them with viewManager.
   */
  protected void initMainToolbar() {
    // Needs activity already set; initManagedViews assigns it before calling this method.
    mainToolbar = new Toolbar(activity);
    mainToolbar.setShowScrollHint(model.getSettings().showScrollViewHints);
    mainToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView);

    // The video frame selector and its button exist only when the settings report that video
    // import can be handled; otherwise videoFrameButton is never created here.
    if (model.settings.canHandleVideoImport()) {
      // modifyModel writes the selector's progress as a Constant into the "frame" argument of
      // videoFrameRef; the first change of a gesture (count 0) goes at SELECTOR_PRIORITY_0 and
      // later ones at SELECTOR_PRIORITY_1.
      FluidSelector videoFrameSelector = (SelectorBuilder.newFloatBuilder(new SelectorBuilder.FloatSelector(1000, 0, 1.0f, "ALL", "Frame") {
        @Override
        public void modifyModel(Model model, float progress, int count) {
          model.videoFrameRef.setArgAsync("frame", new Constant(progress), count == 0 ? SELECTOR_PRIORITY_0 : SELECTOR_PRIORITY_1);
        }

        // Left empty because the frame value reaches the filter only through modifyModel.
        @Override
        public void modifyParameters(Parameters parameters, float progress) {
        }
      }).create(getPapActivity()).hide().build());
      // Plus and minus buttons move the frame value by 1 per press.
      videoFrameSelector.addPlusMinusFloatButtons(1);
      // Places the selector directly above the main toolbar, with selector_height as its height.
      Layouts.above((RelativeLayout) rootView, mainToolbar, videoFrameSelector, (int) getResources().getDimension(R.dimen.selector_height));

      // The button toggles the frame selector; it is set to GONE right after being added, so it
      // stays hidden until something else makes it visible.
      videoFrameButton = mainToolbar.newToggleSelector(R.drawable.movieroll, videoFrameSelector);
      videoFrameButton.setLabel("Frame".toUpperCase());
      mainToolbar.add(videoFrameButton);
      videoFrameButton.setVisibility(View.GONE);

      // Links the selector to the "frame" argument of videoFrameRef.
      subscribeSelectorToFilter(model.videoFrameRef, "frame", videoFrameSelector);

      // Joining the "selectors" visibility group and the "main buttons" checked group puts the
      // frame selector and button under the same exclusivity rules as the other selectors and main
      // buttons.
      viewManager.add(videoFrameSelector, ViewManager.FadeInOut.NONE, "videoFrameSelector");
      viewManager.addVisibilityExclusives("selectors", videoFrameSelector);

      viewManager.add(videoFrameButton, ViewManager.FadeInOut.NONE, "videoFrameButton");
      viewManager.addCheckedExclusives("main buttons", videoFrameButton);
    }

    // initMirrorTypes assigns effectGroups, so it runs before initEffectGroupButtons; it also
    // reads the parameter button fields, which initManagedViews has already built.
    initMirrorTypes();
    initEffectGroupButtons();

    // The same showBookmarkUi setting also decides below whether the area-of-effect button is
    // placed on this toolbar.
    if (model.getSettings().showBookmarkUi) {
      addbookmarkLoadButtonToToolbar(mainToolbar);
    }
    mainToolbar.addSeparator();

    // Buttons are appended in call order, so this order is their left-to-right order after the
    // bookmark button and separator.
    addBasicAdjustmentsToMainToolbar();
    addCropButtonToMainToolbar();
    addEraserToMainToolbar();
    addMeltToMainToolbar();

    // With settings.hasDev() true, two extra buttons open the activity's OpenGL test and flow
    // screens; the toggle state is ignored.
    if (model.settings.hasDev()) {
      ToolbarToggleButton ogl = mainToolbar.newToggleButton(R.drawable.ic_overflow, new ToggleAction() {
        @Override
        public void run(View v, boolean state) {
          activity.showOpenGLTest();
        }
      });
      ogl.setLabel("OPENGL");
      mainToolbar.add(ogl);

      ToolbarToggleButton flow = mainToolbar.newToggleButton(R.drawable.ic_overflow, new ToggleAction() {
        @Override
        public void run(View v, boolean state) {
          activity.showFlow();
        }
      });
      flow.setLabel("FLOW");
      mainToolbar.add(flow);
    }

    // The button is always created, labelled and given a long-press tip, and is always registered
    // with viewManager below, even when it is not added to the toolbar.
    areaOfEffectButton = mainToolbar.newToggleButton(R.drawable.ic_select, aoeAction);
    areaOfEffectButton.setLabel(getString(R.string.button_aoe).toUpperCase());
    activity.getTipDisplay().addLongPressTip(areaOfEffectButton, R.string.tip_area_of_effect);

    if (model.getSettings().showBookmarkUi) {
      mainToolbar.add(areaOfEffectButton);
    }

    // The toolbar gets the view manager before being registered with it at BOTTOM fade.
    mainToolbar.setViewManager(viewManager);
    viewManager.add(mainToolbar, ViewManager.FadeInOut.BOTTOM, "mainToolbar");
    viewManager.add(adjustButton, ViewManager.FadeInOut.NONE, "adjustButton");
    viewManager.add(cropButton, ViewManager.FadeInOut.NONE, "cropButton");
    viewManager.add(eraserButton, ViewManager.FadeInOut.NONE, "eraserButton");
    viewManager.add(areaOfEffectButton, ViewManager.FadeInOut.NONE, "areaOfEffectButton");
    // Checking any one of these buttons unchecks the others; videoFrameButton, when created,
    // joined the same "main buttons" group earlier.
    viewManager.addCheckedExclusives("main buttons", adjustButton, cropButton, areaOfEffectButton, eraserButton);
  }

  /**
   * The melt button applies the melt type: the result goes through the melt filter
   * (MirrorModel.startMelt), and its iterations scale melts the picture further, each count
   * continuing from the picture the last one left.
   */
  protected void addMeltToMainToolbar() {
    final EffectType melt = new DefaultEffectType("Melt", mirrorModel.meltFilter, genericIteration10000Button)
        .applyAction(new Runnable() {
          @Override
          public void run() {
            // iterationRef is pointed at meltFilter before startMelt, so the iterations selector
            // shown with genericIteration10000Button edits the melt filter and not the filter used
            // before.
            mirrorModel.iterationRef.setRef(mirrorModel.meltFilter);
            mirrorModel.startMelt();
          }
        });
    // The toggle state is ignored; every press applies the melt type again.
    ToolbarToggleButton meltButton = mainToolbar.newToggleButton(R.drawable.ic_glitch, new ToggleAction() {
      @Override
      public void run(View v, boolean state) {
        applyEffectType(melt);
      }
    });
    meltButton.setLabel("Melt".toUpperCase());
    mainToolbar.add(meltButton);
    // Registered with viewManager but not added to the "main buttons" group, so it does not
    // uncheck the adjust, crop, eraser or area-of-effect buttons.
    viewManager.add(meltButton, ViewManager.FadeInOut.NONE, "meltButton");
  }

  /**
   * Builds every managed view after the base class has built its own; the log line after each step
   * shows where construction stopped if a step throws.
   */
  @Override
  protected void initManagedViews(boolean isOrientationChange) {
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews start)");
    super.initManagedViews(isOrientationChange);
    // activity and mirrorModel are assigned only after the super call, so the base implementation
    // runs before they are set.
    activity = (MirrorActivity) getActivity();
    mirrorModel = (MirrorModel) activity.getModel();

    initBookmarksSelector();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initBookmarksSelector)");
    // The hasDev flag chooses the top toolbar variant.
    initTopToolbar(model.settings.hasDev());
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initTopToolbar)");
    // The third argument places the area-of-effect button with cancel and confirm only when the
    // setting is WITH_CANCEL_CONFIRM; initParametersToolbar places it among filter parameters only
    // when the setting is WITH_FILTER_PARAMETERS.
    initCancelConfirmToolbar(true, true, model.settings.getAoeInFiltterButtonLocation(activity) == Settings.AoeInFiltterButtonLocation.WITH_CANCEL_CONFIRM, model.settings.getShowBookmarkButtonInCancelConfirm());
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initCancelConfirmToolbar)");
    // Must run before initMainToolbar, because initMirrorTypes passes moveAndScaleButton,
    // flip1Button, shadowButton and the other parameter buttons to effect type constructors and
    // would pass null if they did not exist yet.
    initParametersToolbar();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initParametersToolbar)");
    initAdjustmentsToolbar();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initAdjustmentsToolbar)");
    initCropToolbar();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initCropToolbar)");
    initCancelConfirmAOEToolbar();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initCancelConfirmAOEToolbar)");
    initAreaOfEffectToolbar();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initAreaOfEffectToolbar)");
    initEraserToolbar();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initEraserToolbar)");
    initMainToolbar();
    Log.d(TAG, ")))))))))) FragmentMirror instantation (initManagedViews initMainToolbar)");
  }

  /**
   * Builds every effect type with its parameter buttons, apply and cancel actions and gesture
   * bindings, then groups them into effectGroups in display order. Types built from shared
   * MirrorModel filters reuse one filter; DynamicEffectType and PresetEffectType get a generator
   * that builds a new filter graph each time it is evaluated.
   */
  protected void initMirrorTypes() {
    // In the adjustments type, cancelling leaves delegation mode and applying switches to shape
    // scale-and-pan. This lets "model_x" and "model_y" (the vignette's centre) be dragged on the shape.
    ADJUSTMENTS = new DefaultEffectType("Adjustments", mirrorModel.adjustmentsFilter)
        .cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.ScaleAndPanShape))
        .addTranslation("model_x", "model_y");

    // Works on the shared horizontalMirrorFilter: applying points aspectRatioRef and flipRef at
    // that filter so the aspect-ratio and flip selectors edit it, and window gestures drive
    // offset_x, offset_y and scale.
    HORIZONTAL = new DefaultEffectType("Horizontal", mirrorModel.horizontalMirrorFilter, moveAndScaleButton, aspectRatioButton, flip1Button, flip2Button)
        .applyAction(setAspectRatioRef(mirrorModel.horizontalMirrorFilter))
        .applyAction(setFlipRef(mirrorModel.horizontalMirrorFilter))
        .addTranslationAndScaling("offset_x", "offset_y", "scale")
        .addChecked(moveAndScaleButton);
    // The four horizontal variants differ only in the flip flags given to
    // makeHorizontalMirrorFilter: variant 1 flips x2, variant 2 flips x1, variant 3 flips x2 and
    // y2, variant 4 flips nothing.
    DynamicEffectType hm1 = makeHorizontalMirrorType("Horizontal 1", false, false, true, false);
    DynamicEffectType hm2 = makeHorizontalMirrorType("Horizontal 2", true, false, false, false);
    DynamicEffectType hm3 = makeHorizontalMirrorType("Horizontal 3", false, false, true, true);
    DynamicEffectType hm4 = makeHorizontalMirrorType("Horizontal 4", false, false, false, false);

    VERTICAL = new DefaultEffectType("Vertical", mirrorModel.verticalMirrorFilter, moveAndScaleButton, aspectRatioButton, flip1Button, flip2Button)
        .applyAction(setAspectRatioRef(mirrorModel.verticalMirrorFilter))
        .applyAction(setFlipRef(mirrorModel.verticalMirrorFilter))
        .addTranslationAndScaling("offset_x", "offset_y", "scale")
        .addChecked(moveAndScaleButton);
    // Vertical variants by flag: 1 flips y2, 2 flips y1, 3 flips x2 and y2, 4 flips nothing.
    DynamicEffectType vm1 = makeVerticalMirrorType("Vertical 1", false, false, false, true);
    DynamicEffectType vm2 = makeVerticalMirrorType("Vertical 2", false, true, false, false);
    DynamicEffectType vm3 = makeVerticalMirrorType("Vertical 3", false, false, true, true);
    DynamicEffectType vm4 = makeVerticalMirrorType("Vertical 4", false, false, false, false);

    // Beyond aspect ratio and flips, applying also points the angle and phase refs at
    // flexibleMirrorFilter, so the pro phase and rotation selectors edit the axis; window gestures
    // use scaled translation and scaling.
    new DefaultEffectType("Arbitrary axis", mirrorModel.flexibleMirrorFilter, moveAndScaleButton, aspectRatioButton, genericPhaseProButton, genericRotationProButton)
        .applyAction(setAspectRatioRef(mirrorModel.flexibleMirrorFilter))
        .applyAction(setFlipRef(mirrorModel.flexibleMirrorFilter))
        .applyAction(setAngleRef(mirrorModel.flexibleMirrorFilter))
        .applyAction(setPhaseRef(mirrorModel.flexibleMirrorFilter))
        .addScaledTranslationAndScaling(DelegationMode.Window, "offset_x", "offset_y", "scale", true, true)
        .addChecked(moveAndScaleButton);

    // Same wiring as the arbitrary-axis type, applied to rotationalSymmetryFilter.
    new DefaultEffectType("Rotational Symmetry", mirrorModel.rotationalSymmetryFilter, moveAndScaleButton, aspectRatioButton, genericPhaseProButton, genericRotationProButton)
        .applyAction(setAspectRatioRef(mirrorModel.rotationalSymmetryFilter))
        .applyAction(setFlipRef(mirrorModel.rotationalSymmetryFilter))
        .applyAction(setAngleRef(mirrorModel.rotationalSymmetryFilter))
        .applyAction(setPhaseRef(mirrorModel.rotationalSymmetryFilter))
        .addScaledTranslationAndScaling(DelegationMode.Window, "offset_x", "offset_y", "scale", true, true)
        .addChecked(moveAndScaleButton);

    // On reset, replaces the type's filter with a new chain: filter1 mirrors preFilter
    // horizontally with no flips, zero offset and scale 1, and filter0 mirrors that result
    // vertically, so the picture is mirrored along both axes. The offset and scale arguments sit
    // on the inner filter1; filter0 gets only source and orientation. Without reset, filterRef
    // keeps its current filter.
    QUAD = new DefaultEffectType("Quad", mirrorModel.doubleMirrorFilter, moveAndScaleButton) {
      @Override
      public void config(boolean reset) {
        if (reset) {
          MirrorImage filter0 = new MirrorImage();
          MirrorImage filter1 = new MirrorImage();
          filter0.setArg("source", filter1);
          filter1.setArg("source", mirrorModel.preFilter);
          filter1.setArg("orientation", new Constant(true)); // horizontal mirror
          filter1.setArg("flip_x1", new Constant(false));
          filter1.setArg("flip_y1", new Constant(false));
          filter1.setArg("flip_x2", new Constant(false));
          filter1.setArg("flip_y2", new Constant(false));
          filter1.setArg("offset_x", new Constant(0f));
          filter1.setArg("offset_y", new Constant(0f));
          filter1.setArg("scale", new Constant(1f));
          filter0.setArg("orientation", new Constant(false));
          filterRef.setRef(filter0);
        }
      }
    }
        .addTranslationAndScaling("offset_x", "offset_y", "scale")
        .addChecked(moveAndScaleButton);

    // Quad variants by flag: 1 flips x2; 2 flips x1; 3 flips y1, x2 and y2; 4 flips x1, y1 and y2.
    DynamicEffectType qm1 = makeQuadMirrorType("Quad 1", false, false, true, false);
    DynamicEffectType qm2 = makeQuadMirrorType("Quad 2", true, false, false, false);
    DynamicEffectType qm3 = makeQuadMirrorType("Quad 3", false, true, true, true);
    DynamicEffectType qm4 = makeQuadMirrorType("Quad 4", true, true, false, true);

    // Each cutout type shares cutoutMirrorFilter and differs only in the shape key; square, circle
    // and heart are free, the rest are marked pro.
    CUTOUT_SQUARE = makeCutoutMirrorType("Square", "RECTANGLE");
    CUTOUT_CIRCLE = makeCutoutMirrorType("Circle", "CIRCLE");
    CUTOUT_DIAMOND = makeCutoutMirrorType("Diamond", "DIAMOND").setPro();
    CUTOUT_HEART = makeCutoutMirrorType("Heart", "HEART");
    CUTOUT_STAR4 = makeCutoutMirrorType("Star (4)", "STAR4").setPro();
    CUTOUT_STAR5 = makeCutoutMirrorType("Star (5)", "STAR5").setPro();
    CUTOUT_STAR6 = makeCutoutMirrorType("Star (6)", "STAR6").setPro();
    CUTOUT_TRIANGLE = makeCutoutMirrorType("Triangle", "TRIANGLE").setPro();
    CUTOUT_PENTAGON = makeCutoutMirrorType("Pentagon", "PENTAGON").setPro();
    CUTOUT_HEXAGON = makeCutoutMirrorType("Hexagon", "HEXAGON").setPro();
    CUTOUT_SUN = makeCutoutMirrorType("Sun", "SUN").setPro();

    // Same shape keys and pro marking as the cutout types, applied to the shared
    // concentricTransformFilter.
    CONCENTRIC_SQUARE = makeConcentricTransformType("Square", "RECTANGLE");
    CONCENTRIC_CIRCLE = makeConcentricTransformType("Circle", "CIRCLE");
    CONCENTRIC_DIAMOND = makeConcentricTransformType("Diamond", "DIAMOND").setPro();
    CONCENTRIC_HEART = makeConcentricTransformType("Heart", "HEART");
    CONCENTRIC_STAR4 = makeConcentricTransformType("Star (4)", "STAR4").setPro();
    CONCENTRIC_STAR5 = makeConcentricTransformType("Star (5)", "STAR5").setPro();
    CONCENTRIC_STAR6 = makeConcentricTransformType("Star (6)", "STAR6").setPro();
    CONCENTRIC_TRIANGLE = makeConcentricTransformType("Triangle", "TRIANGLE").setPro();
    CONCENTRIC_PENTAGON = makeConcentricTransformType("Pentagon", "PENTAGON").setPro();
    CONCENTRIC_HEXAGON = makeConcentricTransformType("Hexagon", "HEXAGON").setPro();
    CONCENTRIC_SUN = makeConcentricTransformType("Sun", "SUN").setPro();

    // ALCHEMY GROUP
    final DynamicEffectType POLYGONIZE = new DynamicEffectType("Triangulation", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return DelaunayTriangulate.Companion.create(mirrorModel.preFilter, 200);
      }
    }, genericIteration10000Button);
    POLYGONIZE.applyAction(new Runnable() {
      @Override
      public void run() {
        getModel().iterationRef.setRef(POLYGONIZE.getFilter());
      }
    });

    // The generator downsizes preFilter with createResolutionScaling, sorts the smaller picture
    // with PixelSortedImage.create and keeps the scaled stage as ref "scaled" on the result, so
    // pixelCount can be pointed at it. The "countAsResolution" key names the resolution selector
    // created in initParametersToolbar under the same key.
    final DynamicEffectType PIXELSORT = new DynamicEffectType("Pixel Sort", new Generator<Filter>() {
      @Override
      public Filter eval() {
        ScaledImage pre = ScaledImage.createResolutionScaling(mirrorModel.preFilter, 800);
        Filter half = PixelSortedImage.create(pre, 10);
        return half.addRef("scaled", pre);
      }
    }, new View[]{genericIntensityButton, drawButton}, "countAsResolution", com.bravotec.paplib.ui.Parameters.Utils_2.getANGLE_PRO()) {
    };
    // Applying points the intensity ref at the sort filter, phase at the filter itself ("this")
    // and pixelCount at its "scaled" stage, so the intensity, angle and resolution selectors edit
    // the parts of this graph.
    PIXELSORT.applyAction(setIntensityRef(new Generator<Filter>() {
      @Override
      public Filter eval() {
        return PIXELSORT.getFilter();
      }
    })).applySetRefAction(model, "phase", "this")
        .applySetRefAction(model, "pixelCount", "scaled");
    // Applying also installs a progressive interaction on the filter and starts it, replacing
    // model.interaction; the cast requires the generated filter to implement Progressive, or it
    // throws ClassCastException.
    PIXELSORT.applyAction(new Runnable() {
      @Override
      public void run() {
        model.interaction = new PixelSortProgressiveInteraction((Progressive) PIXELSORT.getFilter(), model.settings.preventFlicker);
        model.interaction.start(activity);
      }
    });

    // Same graph and wiring as the pixel sort type, but built with
    // PixelSortedImage.createInterpolated.
    final DynamicEffectType PIXELINTERPOLATE = new DynamicEffectType("Pixel Interpolate", new Generator<Filter>() {
      @Override
      public Filter eval() {
        ScaledImage pre = ScaledImage.createResolutionScaling(mirrorModel.preFilter, 800);
        Filter half = PixelSortedImage.createInterpolated(pre, 10);
        return half.addRef("scaled", pre);
      }
    }, new View[]{genericIntensityButton, drawButton}, "countAsResolution", com.bravotec.paplib.ui.Parameters.Utils_2.getANGLE_PRO()) {
    };
    PIXELINTERPOLATE.applyAction(setIntensityRef(new Generator<Filter>() {
      @Override
      public Filter eval() {
        return PIXELINTERPOLATE.getFilter();
      }
    })).applySetRefAction(model, "phase", "this")
        .applySetRefAction(model, "pixelCount", "scaled");
    PIXELINTERPOLATE.applyAction(new Runnable() {
      @Override
      public void run() {
        model.interaction = new PixelSortProgressiveInteraction((Progressive) PIXELINTERPOLATE.getFilter(), model.settings.preventFlicker);
        model.interaction.start(activity);
      }
    });

    // Starts in "STRAIGHT" mode, the first key in the halftone modes selector. Applying points the
    // phase, color, count and smoothen refs at the halftone filter; the mode selector writes
    // "mode" through colorRef, so it edits this filter too.
    final DynamicEffectType HALFTONE = new DynamicEffectType("Halftone", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Halftone.create(mirrorModel.preFilter, "STRAIGHT");
      }
    }, new View[]{genericResolutionAsCountButton, genericSmoothenButton, genericPhaseProButton, halftoneModesButton}, com.bravotec.paplib.ui.Parameters.Utils_2.getCOLOR1A(), com.bravotec.paplib.ui.Parameters.Utils_2.getCOLOR2A());
    HALFTONE.applyAction(setPhaseRef(new Generator<Filter>() {
      @Override
      public Filter eval() {
        return HALFTONE.getFilter();
      }
    }));
    HALFTONE.applyAction(setColorRef(new Generator<Filter>() {
      @Override
      public Filter eval() {
        return HALFTONE.getFilter();
      }
    }));
    HALFTONE.applyAction(setCountRef(new Generator<Filter>() {
      @Override
      public Filter eval() {
        return HALFTONE.getFilter();
      }
    }));
    HALFTONE.applyAction(setSmoothenRef(new Generator<Filter>() {
      @Override
      public Filter eval() {
        return HALFTONE.getFilter();
      }
    }));

    // Each PresetEffectType factory receives a generator that builds the preset's filter graph
    // from Presets and mirrorModel, plus this fragment; the factory name selects the preset's
    // gesture wiring.
    PresetEffectType POINTILLISM = PresetEffectType.make_XY_SIZESHAPE_0_MODELALT("Pointillism", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeBumpedGlass1(mirrorModel);
      }
    }, this);

    PresetEffectType ICE_CUBES = PresetEffectType.make_XY_SIZE_0_MODELiALT("Ice cubes", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeRectTiles3(mirrorModel);
      }
    }, this);

    PresetEffectType HEXLIGHTS = PresetEffectType.make_XY_SIZE_0_MODELiALT("Hex Lights", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeHexTiles1(mirrorModel);
      }
    }, this);

    PresetEffectType HEX = PresetEffectType.make_XY_SIZE_0_MODELiALT("Hex", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeHexTiles2(mirrorModel);
      }
    }, this);

    PresetEffectType SKY = PresetEffectType.make_Y_SIZE_0_MODELALT("Sky globe", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeGlobe1(mirrorModel);
      }
    }, this);

    PresetEffectType HEX_GLOBE = PresetEffectType.make_XY_SIZE_1_MODELALT("Hex globe", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeHexGlobe(mirrorModel);
      }
    }, this);

    PresetEffectType FADED_TRIANGLES = PresetEffectType.make_XY_SIZE_0_MODELiALT("Faded Triangles", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeTriangleTiles1(mirrorModel);
      }
    }, this);

    // KALEIDOSCOPES

    EffectType KALEIDOSCOPE_1 = new DynamicEffectType("Kaleidoscope 1", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeKaleidoscope2(mirrorModel);
      }
    }).setNthSourcesAsDelegatedFilters(DelegationMode.Window, 2)
        .cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window));
    KALEIDOSCOPE_1.add2xTranslation("model_x", "model_y", true, "model_scale");
    KALEIDOSCOPE_1.addScaling("model_scale", true);

    // Same wiring as Kaleidoscope 1, but the delegated source is at index 1.
    EffectType KALEIDOSCOPE_2 = new DynamicEffectType("Kaleidoscope 2", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeMandelKaleidoscope(mirrorModel);
      }
    }).setNthSourcesAsDelegatedFilters(DelegationMode.Window, 1)
        .cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window));
    KALEIDOSCOPE_2.add2xTranslation("model_x", "model_y", true, "model_scale");
    KALEIDOSCOPE_2.addScaling("model_scale", true);

    PresetEffectType PUDDLE = PresetEffectType.make_XY_SIZE_012_MODELALT("Puddle", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makePuddle(mirrorModel);
      }
    }, this);

    // Delegates source 0 in Window mode; pinching changes "intensity" instead of a position.
    EffectType NAUSEA = new DynamicEffectType("Nausea", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeNausea(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setNthSourcesAsDelegatedFilters(DelegationMode.Window, 0)
        .addScaling("intensity", false);

    PresetEffectType PERI_TWIST = PresetEffectType.make_XY_SIZEi_0_MODELALT("Planetoid", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makePlanet1(mirrorModel);
      }
    }, this);

    PresetEffectType SUPER_TWIST = PresetEffectType.make_XY_SIZEi_0_MODELALT("Wormhole", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makePlanet2(mirrorModel);
      }
    }, this);

    PresetEffectType FLOWER_PLANET = PresetEffectType.make_XY_SIZEi_0_MODELALT("Floral", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeFlowerPlanet(mirrorModel);
      }
    }, this);

    PresetEffectType DISCO_PLANET = PresetEffectType.make_XY_SIZEi_0_MODELALT("Disco", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeDiscoPlanet(mirrorModel);
      }
    }, this);

    // Concentric preset generator; unlike the concentric types above, it builds its own graph
    // rather than using the shared concentricTransformFilter.
    PresetEffectType CONCENTRIC = PresetEffectType.make_OFFSETXY_SCALE_0("Concentric", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeConcentricCircles(mirrorModel);
      }
    }, this);

    PresetEffectType SUPER_PINCH = PresetEffectType.make_XY_SCALE_0_MODELALT("Fractal pinch", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeSuperPinch(mirrorModel);
      }
    }, this);

    PresetEffectType LAKE_REFLECTION = PresetEffectType.make_OFFSETXY_SCALE_1("Mirror lake", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeLakeReflection(mirrorModel);
      }
    }, this);

    // Built directly with PresetEffectType and index 0; drags move "x" and "y", and pinching
    // changes "vignetting".
    EffectType BLACK_AND_WHITE = new PresetEffectType("Black and white", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeBlackAndWhite(mirrorModel);
      }
    }, this, 0).addTranslation("x", "y", false)
        .addScaling("vignetting", true);

    // The delegated filters are computed when asked: the current filter's "source mask" argument,
    // or null while the type has no filter yet, in which case nothing is delegated.
    final PresetEffectType PRESET_CANDYLAND = new PresetEffectType("Candyland", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makePeripheralHueShift(mirrorModel);
      }
    }, this);
    PRESET_CANDYLAND.setAsDelegatedFilters(DelegationMode.Window, new TypedFunction0<Filter[]>() {
      @Override
      public Filter[] eval() {
        Filter filter = PRESET_CANDYLAND.getFilter();
        if (filter == null) return null;
        Filter sourceMask = filter.getArg("source mask");
        return new Filter[]{sourceMask};
      }
    });
    PRESET_CANDYLAND.add2xTranslation("model_x", "model_y", true, "model_scale")
        .addScaling("model_scale", true);

    // Horizontal drags change "view_angle" with factor 5 in Window mode, and one pinch scales
    // "vignetting" and "blur_vignetting" together.
    EffectType PERSPECTIVE = new PresetEffectType("Perspective", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makePerspective(mirrorModel);
      }
    }, this, new int[]{0, 1})
        .addXTranslation(DelegationMode.Window, "view_angle", null, false, null, 5.f)
        .addScaling(new String[]{"vignetting", "blur_vignetting"}, true);

    PresetEffectType MARBLED = PresetEffectType.make_XY_SCALE_0_INVMODELALT("Marbled", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeMarble(mirrorModel);
      }
    }, this);

    PresetEffectType TRIANGLED = PresetEffectType.make_XY_SIZE_1_MODELALT("Triangled", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeTriangleOpArt(mirrorModel);
      }
    }, this);

    PresetEffectType TRIANGLE_MOSAIC = PresetEffectType.make_XY_SIZE_01_MODELiALT("Triangle mosaic", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeTriangleBumpyPixels(mirrorModel, 0.04f);
      }
    }, this);

    // Uses ScaleAndPanShape delegation on sources 0 and 1; pinching changes "count", and 0.5f and
    // 6.0f are passed to the preset builder.
    EffectType RADIATE = new DynamicEffectType("Radiate", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeRadialBumps(mirrorModel, 0.5f, 6.0f);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.ScaleAndPanShape))
        .setNthSourcesAsDelegatedFilters(DelegationMode.ScaleAndPanShape, 0, 1);
    RADIATE.add2xTranslation("model_x", "model_y", false);
    RADIATE.addScaling("count", true);

    // Same wiring as Radiate with delegated sources 1 and 2 and builder values 1.5f and 6.0f.
    EffectType GLORY = new DynamicEffectType("Glory", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeGlory(mirrorModel, 1.5f, 6.0f);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.ScaleAndPanShape))
        .setNthSourcesAsDelegatedFilters(DelegationMode.ScaleAndPanShape, 1, 2);
    GLORY.add2xTranslation("model_x", "model_y", false);
    GLORY.addScaling("count", true);

    EffectType VIVID = new PresetEffectType("Vivid", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeSaturatedSquare(mirrorModel);
      }
    }, this, 1);
    VIVID.add2xTranslation("model_x", "model_y", false)
        .addScaling("vignetting", true);

    PresetEffectType SIMPLE_KALEIDOSCOPE = PresetEffectType.make_XY_SCALEi_0_TEXALT("Simple Kaleidoscope", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeSimpleKaleidoscope(mirrorModel);
      }
    }, this);

    PresetEffectType STRANGE_KALEIDOSCOPE = PresetEffectType.make_XY_SCALEi_0_TEXALT("Strange", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeStrangeKaleidoscope(mirrorModel);
      }
    }, this);
    PresetEffectType BORDER_KALEIDOSCOPE1 = PresetEffectType.make_XY_SCALEi_1_TEXALT("Kaleidoscope Frame 1", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeBorderKaleidoscope(mirrorModel);
      }
    }, this);
    PresetEffectType BORDER_KALEIDOSCOPE2 = PresetEffectType.make_XY_SCALEi_1_TEXALT("Kaleidoscope Frame 2", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeBorderKaleidoscope3(mirrorModel);
      }
    }, this);
    PresetEffectType STRETCH_KALEIDOSCOPE = PresetEffectType.make_XY_SCALEi_1_TEXALT("Stretch Kaleidoscope", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeStretchKaleidoscope(mirrorModel);
      }
    }, this);
    PresetEffectType HEX_KALEIDOSCOPE = PresetEffectType.make_XY_SIZE_0_VIEWALT("Hex Kaleidoscope", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeSimpleHexKaleidoscope(mirrorModel);
      }
    }, this);

    PresetEffectType SIMPLE_STRETCH = PresetEffectType.make_XY_SIZE_0_MODELALT("Warp", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeSimpleStretch(mirrorModel);
      }
    }, this);

    PresetEffectType SIMPLE_QUADRATIC = PresetEffectType.make_XYi_MAPPED_0_MODELALT("Fourth Dimension", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeSimpleQuadratic(mirrorModel);
      }
    }, this);

    // Delegates source 1 in Window mode; drags move model_x and model_y and pinching changes
    // "intensity".
    EffectType EXPLOSION = new DynamicEffectType("Explosion", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeExplosion(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setNthSourcesAsDelegatedFilters(DelegationMode.Window, 1);
    EXPLOSION.add2xTranslation("model_x", "model_y", false);
    EXPLOSION.addScaling("intensity", false);

    EffectType FLASHBACK = new PresetEffectType("Flashback", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeFlashback(mirrorModel);
      }
    }, this, new int[]{0, 1});
    FLASHBACK.add2xTranslation("model_x", "model_y", false);
    FLASHBACK.addScaling("count", true);

    // Delegated filters are found by class: the GlobeGL imported here is the filter class, not the
    // effect class of the same simple name used in the distort group.
    final DynamicEffectType GLASS_MIRROR = new DynamicEffectType("Glass marble", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeGlassMarble(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window));
    GLASS_MIRROR.setAsDelegatedFilters(DelegationMode.Window, GlobeGL.class);
    GLASS_MIRROR.add2xTranslation("model_x", "model_y", true);
    GLASS_MIRROR.addScaling("model_scale");

    // The delegated filter is the one registered under the ref name "split"; drags and pinches
    // drive tex_x, tex_y and tex_scale.
    EffectType POKER = new DynamicEffectType("Poker", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makePokerCard(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setAsDelegatedFilters(DelegationMode.Window, "split");
    POKER.addScaled2xTranslationAndScaling(DelegationMode.Window, "tex_x", "tex_y", "tex_scale", true, true);

    EffectType NEGATIVE = new DynamicEffectType("Negative", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeNegativeMirror(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setNthSourcesAsDelegatedFilters(DelegationMode.Window, 1)
        .addTranslationAndScaling(DelegationMode.Window, "offset_x", "offset_y", "scale");

    // Delegates source 0 and then its source mask; drags pass model_scale and model_angle along
    // with model_x and model_y.
    EffectType WATERFALL = new DynamicEffectType("Waterfall", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeWaterfall(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setNthSourceThenSourceMaskAsDelegatedFilters(DelegationMode.Window, 0);

    WATERFALL.add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle");
    WATERFALL.addScaling(DelegationMode.Window, "model_scale", true);

    // Delegates the filter itself ("this") and its "converter" ref; translation and scaling drive
    // model_x, model_y and model_scale.
    EffectType RAIN = new DynamicEffectType("Rainy day", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeRainGlass(mirrorModel);
      }
    }).setAsDelegatedFilters(DelegationMode.Window, "this", "converter")
        .cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window));
    RAIN.addScaled2xTranslationAndScaling(DelegationMode.Window, "model_x", "model_y", "model_scale", true, true);

    // Configured by separate statements instead of a chain; delegates sources 0 and 3, pinching
    // changes "intensity" and drags move model_x and model_y.
    DynamicEffectType WHIRLSORT = new DynamicEffectType("Whirlpool", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeWhirlSort(mirrorModel);
      }
    });
    WHIRLSORT.cancelAction(cancelDelegationMode());
    WHIRLSORT.applyAction(setDelegationMode(DelegationMode.Window));
    WHIRLSORT.setNthSourcesAsDelegatedFilters(DelegationMode.Window, 0, 3);
    WHIRLSORT.addScaling(DelegationMode.Window, "intensity", false);
    WHIRLSORT.add2xTranslation(DelegationMode.Window, "model_x", "model_y", false);

    // The 3D presets rotate their model: drags change rotation_x and rotation_y, with "3D" and
    // "post" as delegated refs.
    EffectType DECONSTRUCT = new DynamicEffectType("Deconstruct", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.make3D1(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setAsDelegatedFilters(DelegationMode.Window, "3D", "post")
        .add2xTranslation(DelegationMode.Window, "rotation_x", "rotation_y")
        .addScaling(DelegationMode.Window, "intensity");

    EffectType UNWIND = new DynamicEffectType("Unwind", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.make3D2(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setAsDelegatedFilters(DelegationMode.Window, "3D")

        .add2xTranslation(DelegationMode.Window, "rotation_x", "rotation_y")
        .addScaling(DelegationMode.Window, "model_scale", true);

    EffectType FLASH = new DynamicEffectType("Flash", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.make3D3(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setAsDelegatedFilters(DelegationMode.Window, "3D", "intensity")

        .add2xTranslation(DelegationMode.Window, "rotation_x", "rotation_y")
        .addScaling(DelegationMode.Window, "intensity", false);

    EffectType BURST = new DynamicEffectType("Burst", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.make3DLocal(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setAsDelegatedFilters(DelegationMode.Window, "mask", "intensity")
        .add2xTranslation(DelegationMode.Window, "model_x", "model_y", true)
        .addScaling(DelegationMode.Window, "intensity", false);

    PresetEffectType SPIRAL = PresetEffectType.make_XY_SCALEi_1_TEXALT("Penta-Spiral", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeKaleidoscopicSpiral(mirrorModel, 5);
      }
    }, this);

    EffectType AURA = new DynamicEffectType("Aura", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeVignettedMarble(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setAsDelegatedFilters(DelegationMode.Window, "mask")
        .add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        .addScaling(DelegationMode.Window, "model_scale", true);

    EffectType SMEAR = new DynamicEffectType("Jelly Smear", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeOily(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setAsDelegatedFilters(DelegationMode.Window, "displacement")
        .add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        .addScaling(DelegationMode.Window, "model_scale", true);

    // Shown as "Cyclone"; a plain translation moves model_x and model_y, and pinching changes
    // model_scale.
    EffectType JULIA = new DynamicEffectType("Cyclone", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeJulia(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .addTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        .addScaling(DelegationMode.Window, "model_scale", true);

    new DynamicEffectType("Cyclone2", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeJulia2(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .addTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        .addScaling(DelegationMode.Window, "model_scale", true);

    EffectType KUBE = new DynamicEffectType("Fisheye", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeSphereMap(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .add2xTranslation(DelegationMode.Window, "rotation_x", "rotation_y")
        .addScaling(DelegationMode.Window, "view_scale", true);

    EffectType FUNNY_FACE = new DynamicEffectType("Funny Mirror", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeFunnyFace(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .addTranslation(DelegationMode.Window, "model_x", "model_y", false)
        .addScaling(DelegationMode.Window, "model_scale", false);

    // Horizontal drags move tex_x and tex_y with tex_scale passed along and factor 3.0f; pinching
    // changes tex_scale.
    EffectType COMPOUND_EYE = new DynamicEffectType("Compound Eye", new Generator<Filter>() {
      @Override
      public Filter eval() {
        return Presets.makeKaleidOffset(mirrorModel);
      }
    }).cancelAction(cancelDelegationMode())
        .applyAction(setDelegationMode(DelegationMode.Window))
        .setNthSourcesAsDelegatedFilters(DelegationMode.Window, 1)
        .addXTranslation(DelegationMode.Window, "tex_x", "tex_y", true, "tex_scale", 3.0f)
        .addScaling(DelegationMode.Window, new String[]{"tex_scale"}, true);

    // The array order is the order of types handed to the presets group, which is the first entry
    // of effectGroups.
    EffectGroup presetsGroup = new EffectGroup(getString(R.string.group_presets), R.drawable.ic_magic_wand, getString(R.string.tip_magic_wand), false, //
        new EffectType[]{
            COMPOUND_EYE,
            LAKE_REFLECTION,
            SUPER_PINCH,
            GLASS_MIRROR,
            SPIRAL,
            PRESET_CANDYLAND,
            DECONSTRUCT,
            WATERFALL,
            STRANGE_KALEIDOSCOPE,
            KUBE,
            JULIA,
            FLASH,
            AURA,
            WHIRLSORT,
            SIMPLE_KALEIDOSCOPE,
            RAIN,
            MARBLED,
            FUNNY_FACE,
            PERSPECTIVE,
            NAUSEA,
            BURST,
            POKER,
            RADIATE,
            SIMPLE_STRETCH,
            NEGATIVE,
            PERI_TWIST,
            UNWIND,
            GLORY,
            BORDER_KALEIDOSCOPE1,
            BORDER_KALEIDOSCOPE2,
            SMEAR,
            EXPLOSION,
            HEX_KALEIDOSCOPE,
            SIMPLE_QUADRATIC,
            CONCENTRIC,
            TRIANGLED,
            TRIANGLE_MOSAIC,
            HEX,
            HEX_GLOBE,
            FADED_TRIANGLES,
            KALEIDOSCOPE_1,
            SKY,
            KALEIDOSCOPE_2,
            ICE_CUBES,
            BLACK_AND_WHITE,
            VIVID,
            FLASHBACK,
            STRETCH_KALEIDOSCOPE,
            SUPER_TWIST,
            FLOWER_PLANET,
            PUDDLE,
            POINTILLISM,
            HEXLIGHTS,
            DISCO_PLANET

        });
    // Placed between the presets group and the mirror group in effectGroups.
    EffectGroup separatorGroup = EffectGroup.separatorInstance();
    EffectGroup mirrorGroup;
    // Both branches list the horizontal, vertical and quad variants built above plus new axial and
    // central symmetry effects.
    if (model.settings.hasDev()) {
      mirrorGroup = new EffectGroup(getString(R.string.group_mirror), R.drawable.quasihorizontalrects, getString(R.string.tip_reflect_dual), //
          new EffectType[]{
              hm1,
              hm2,
              hm3,
              hm4,
              vm1,
              vm2,
              vm3,
              vm4,
              new AxialSymmetryGL(mirrorModel),
              new CentralSymmetryGL(mirrorModel),
              qm1,
              qm2,
              qm3,
              qm4
          });
    } else {
      mirrorGroup = new EffectGroup(getString(R.string.group_mirror), R.drawable.quasihorizontalrects, getString(R.string.tip_reflect_dual), //
          new EffectType[]{
              hm1,
              hm2,
              hm3,
              hm4,
              vm1,
              vm2,
              vm3,
              vm4,
              new AxialSymmetryGL(mirrorModel),
              new CentralSymmetryGL(mirrorModel),
              qm1,
              qm2,
              qm3,
              qm4
          });
    }

    // The three QuadraticGL entries differ only in the integer and flag passed to the constructor.
    EffectGroup complexGroup = new EffectGroup(getString(R.string.group_complex), R.drawable.ic_kaleidoscope, getString(R.string.tip_reflect_repeat), //
        new EffectType[]{
            new KaleidoscopeGL(mirrorModel),
            new MultiKaleidoscopeGL(mirrorModel),
            new TriangleKaleidoscopeGL(mirrorModel),
            new HexKaleidoscopeGL(mirrorModel),
            new BlurKaleidoscopeGL(mirrorModel),
            new RectTilesGL(mirrorModel),
            new TriangleTilesGL(mirrorModel),
            new HexTilesGL(mirrorModel),
            new QuadraticGL(mirrorModel, 2, false),
            new QuadraticGL(mirrorModel, 3, true),
            new QuadraticGL(mirrorModel, 4, true)
        });
    // Distort effects are built from mirrorModel; the globe entry names the effect GlobeGL by its
    // full name because the imported GlobeGL is the filter class.
    EffectGroup distortGroup = new EffectGroup(getString(R.string.group_distort), R.drawable.deform, getString(R.string.tip_distortions), //
        new EffectType[]{
            new RipplesGL(mirrorModel),
            new LinearRipplesGL(mirrorModel),
            new WaveGL(mirrorModel),
            new WhirlGL(mirrorModel),
            new Swirl(mirrorModel),
            new MultiWhirlGL(mirrorModel),
            new FlowerGL(mirrorModel),
            new BumpGL(mirrorModel),
            new com.bravotec.paplib.effect.distort.GlobeGL(mirrorModel),
            new DropsGL(mirrorModel),
            new StretchGL(mirrorModel),
            new SlimGL(mirrorModel),
            new BumpyGlassGL(mirrorModel),
            new FrostedGlassGL(mirrorModel),
            new MarbleGL(mirrorModel),
            new QuickSilverGL(mirrorModel),
        });

    // useBetaFilters chooses the full or light versions of the metaballs and quicksilver effects;
    // when hasDev() is false, the two dev-only slots hold null.
    EffectGroup group3d = new EffectGroup(getString(R.string.group_3d), R.drawable.ic_3d, getString(R.string.tip_3d), //
        new EffectType[]{
            new SphereMapGL(mirrorModel),
            new DualPlaneGL(mirrorModel),
            new CubeMapGL(mirrorModel),
            new TorusMap(mirrorModel),
            new SphereGL(mirrorModel),
            new SpheresGL(mirrorModel),
            new CubeGL(mirrorModel),
            new TorusGL(mirrorModel),
            new MoebiusTorus(mirrorModel),
            new TorusKnotGL(mirrorModel),
            new TorusSphereGL(mirrorModel),
            model.settings.useBetaFilters ? new MetaballsGL(mirrorModel) : new MetaballsLightGL(mirrorModel),
            model.settings.hasDev() ? new InfiniteGL(mirrorModel) : null,
            model.settings.hasDev() ? new Mandelbrot3DGL(mirrorModel) : null,
            model.settings.useBetaFilters ? new Quicksilver3D(mirrorModel) : new QuicksilverLight3D(mirrorModel)
        });

    EffectGroup polarGroup = new EffectGroup(getString(R.string.group_polar), R.drawable.ic_polar, getString(R.string.tip_polar), //
        new EffectType[]{
            new MirroredPolarGL(mirrorModel),
            new PolarGL(mirrorModel),
            new MirroredPlanetGL(mirrorModel),
            new PlanetGL(mirrorModel),
            new PolarInverseGL(mirrorModel),
            new com.bravotec.paplib.effect.polar.SphereMapGL(mirrorModel),
            new Spiral1GL(mirrorModel),
            new Spiral2GL(mirrorModel),
            new Spiral3GL(mirrorModel),
            new Spiral4GL(mirrorModel)
        });

    // The VoronoiGL entries differ by mode string, and the ShapesGL entries by Shapes pattern;
    // only the circular stripes are marked pro.
    EffectGroup breakGroup = new EffectGroup(getString(R.string.group_break), R.drawable.ic_broken, getString(R.string.tip_broken),  //
        new EffectType[]{

            new CellsGL(mirrorModel),
            new VoronoiGL(mirrorModel, "Spiral Breaks GL", "SPIRAL"),
            new VoronoiGL(mirrorModel, "InLine Breaks GL", "INLINE"),
            new ShapesGL(mirrorModel, "Stripes GL", Shapes.STRIPES1, true, 0.05f, 0.05f, 0.0f, 1.0f, 100.f),
            new ShapesGL(mirrorModel, "Circular Stripes GL", Shapes.CONCENTRIC_CIRCLES, true, 0.05f, 0.05f, 0.0f, 1.0f, 100.f).setPro(),
            new ShapesGL(mirrorModel, "Square Stripes GL", Shapes.CONCENTRIC_SQUARES, true, 0.05f, 0.05f, 0.0f, 1.0f, 100.f),
            new ShuffleGL(mirrorModel),
            new BrokenGlassGL(mirrorModel),

        });

    EffectGroup fractalGroup = new EffectGroup(getString(R.string.group_fractal), R.drawable.fractal, getString(R.string.tip_fractal), //
        new EffectType[]{
            new KIFS(mirrorModel),
            new MandelbrotGL(mirrorModel),
            new MandelbrotContinuousGL(mirrorModel),
            new MandelbrotSmoothGL(mirrorModel),
            new JuliaGL(mirrorModel),
            new JuliaContinuousGL(mirrorModel),
            new JuliaSmoothGL(mirrorModel),
            new IteratedScaling(mirrorModel),
            new Portals(mirrorModel),
            new InversionGL(mirrorModel),
            new Sierpinski(mirrorModel)
        });

    // The array order differs from the declaration order: heart comes before diamond and circle.
    EffectGroup cutoutGroup = new EffectGroup(getString(R.string.group_cutout), R.drawable.ic_circle, getString(R.string.tip_cutout), //
        new EffectType[]{
            CUTOUT_SQUARE,
            CUTOUT_HEART,
            CUTOUT_DIAMOND,
            CUTOUT_CIRCLE,
            CUTOUT_STAR4,
            CUTOUT_STAR5,
            CUTOUT_STAR6,
            CUTOUT_TRIANGLE,
            CUTOUT_PENTAGON,
            CUTOUT_HEXAGON,
            CUTOUT_SUN
        });
    EffectGroup concentricGroup = new EffectGroup(getString(R.string.group_concentric), R.drawable.ic_concentric_circles2, getString(R.string.tip_concentric),  //
        new EffectType[]{
            CONCENTRIC_SQUARE,
            CONCENTRIC_HEART,
            CONCENTRIC_DIAMOND,
            CONCENTRIC_CIRCLE,
            CONCENTRIC_STAR4,
            CONCENTRIC_STAR5,
            CONCENTRIC_STAR6,
            CONCENTRIC_TRIANGLE,
            CONCENTRIC_PENTAGON,
            CONCENTRIC_HEXAGON,
            CONCENTRIC_SUN
        });

    // ALCHEMY GROUP
    EffectGroup alchemyGroup;
    // With hasDev() true, the group also holds the statistical cube and the non-light planar
    // height map; otherwise useBetaFilters chooses the height-map lighting version. The four
    // alchemy types built above appear in both branches.
    if (model.settings.hasDev()) {
      alchemyGroup = new EffectGroup(getString(R.string.group_alchemy), R.drawable.ic_bottle, getString(R.string.tip_alchemy),  //
          new EffectType[]{
              new HeightMapLightingGL(mirrorModel),
              new PlanarHeightMapGL(mirrorModel),
              new StatisticalCubeGL(mirrorModel),
              new AvgCubeGL(mirrorModel),
              POLYGONIZE,
              PIXELSORT,
              PIXELINTERPOLATE,
              HALFTONE
          });
    } else {
      alchemyGroup = new EffectGroup(getString(R.string.group_alchemy), R.drawable.ic_bottle, getString(R.string.tip_alchemy),  //
          new EffectType[]{
              model.settings.useBetaFilters ? new HeightMapLightingGL(mirrorModel) : new HeightMapLightingSimplifiedGL(mirrorModel),
              new PlanarHeightMapLightGL(mirrorModel),
              new AvgCubeGL(mirrorModel),
              POLYGONIZE,
              PIXELSORT,
              PIXELINTERPOLATE,
              HALFTONE
          });
    }

    // The generator group comes last, after its own separator, and also receives a first-run tip;
    // its title string is the key onCreateView uses to find its type button.
    effectGroups = new EffectGroup[]{
        presetsGroup,
        separatorGroup,
        mirrorGroup,
        complexGroup,
        distortGroup,
        group3d,
        polarGroup,
        breakGroup,
        fractalGroup,
        cutoutGroup,
        concentricGroup,
        alchemyGroup,

        EffectGroup.separatorInstance(),
        new EffectGroup(getString(R.string.group_generate), R.drawable.ic_tree, getString(R.string.tip_generators), getString(R.string.generators_first_run_tip), //
            new EffectType[]{
                new HorizontalGradientGL(mirrorModel),
                new VerticalGradientGL(mirrorModel),
                new GradientsGL(mirrorModel),
                new GradientFromSourceGL(mirrorModel),
                new FourCornerGradientGL(mirrorModel),
                new RadialGradientGL(mirrorModel),
                new RoundedRectangleGL(mirrorModel),
                new LinesGL(mirrorModel),
                new CheckerboardGL(mirrorModel),
                new GenHexCube(mirrorModel),
                new MoireGL(mirrorModel),
                new GenMetaballs(mirrorModel),
                new VoronoiNoiseGL(mirrorModel),
                new CircleStreaksGL(mirrorModel),
                new Rosace(mirrorModel),
                new SineWaves(mirrorModel),
                new TruchetGL(mirrorModel),
                new Circuit(mirrorModel),
                new CitySkyline(mirrorModel),
                new VoronoiGems(mirrorModel)
            })
    };
  }

  /**
   * Builds the parameters toolbar and every parameter selector. Each make*Selector helper returns
   * a Pair of toolbar button (left) and selector (right); the buttons join the "parameter buttons"
   * checked group and the selectors the "selectors" visibility group. The toolbar starts GONE.
   */
  protected void initParametersToolbar() {
    // Lays a selector along the bottom of layer2 with selector_height as its height; passed to the
    // shared builders so their selectors sit in the same place.
    final TypedThunk1<View> bottomLayout = new TypedThunk1<View>() {
      @Override
      public void eval(View selector) {
        int scrollViewHeight = (int) getResources().getDimension(R.dimen.selector_height);
        Layouts.bottom(layer2, selector, scrollViewHeight);
      }
    };

    parametersToolbar = new FragmentMain.Toolbar(activity);
    parametersToolbar.setShowScrollHint(model.getSettings().showScrollViewHints);
    parametersToolbar.addToBottomOfRelativeLayout((RelativeLayout) rootView, (int) getResources().getDimension(R.dimen.selector_height));

    // Always created and registered with viewManager, but added to this toolbar, followed by a
    // separator, only when the setting is WITH_FILTER_PARAMETERS.
    areaOfEffectParameterButton = parametersToolbar.newToggleButton(R.drawable.ic_select, aoeAction);
    if (model.settings.getAoeInFiltterButtonLocation(activity) == Settings.AoeInFiltterButtonLocation.WITH_FILTER_PARAMETERS) {
      parametersToolbar.add(areaOfEffectParameterButton);
      parametersToolbar.addSeparator();
    }

    // The functionalViewGroups lookups for INTENSITY and INTENSITY_RELATIVE below read what these
    // shared builders set up, so these calls come first.
    com.bravotec.paplib.ui.Parameters.Utils_2.initGenericParameters(this, parametersToolbar, bottomLayout);
    com.bravotec.paplib.ui.Parameters.Utils_2.initColorParameters(this, parametersToolbar, bottomLayout);

    // Keys are the mode strings written to the "mode" argument through colorRef; "STRAIGHT"
    // matches the mode the halftone type starts with.
    ArrayList halftoneModes = Collections.makeArrayList(new SelectorBuilder.Item[]{
        new SelectorBuilder.Item("STRAIGHT", "Straight", bitmapFromId(R.drawable.s_straight), false, false),
        new SelectorBuilder.Item("WAVE", "Wave", bitmapFromId(R.drawable.s_wave), false, false),
        new SelectorBuilder.Item("CIRCULAR", "Circular", bitmapFromId(R.drawable.s_circular), false, false),
        new SelectorBuilder.Item("GRID", "Grid", bitmapFromId(R.drawable.s_grid_points), false, false),
        new SelectorBuilder.Item("SPIRAL_POINTS", "Spiral", bitmapFromId(R.drawable.s_spiral_points), false, false)
    });
    Pair<ToolbarToggleButton, FluidSelector> modesButtonAndSelector = makeItemSelector(parametersToolbar, halftoneModes, getString(R.string.parameter_mode), mirrorModel.colorRef, "mode", R.drawable.ic_mode_dial);
    FluidSelector halftoneModesSelector = modesButtonAndSelector.right;
    halftoneModesButton = modesButtonAndSelector.left;

    // "default" comes first, then width-to-height ratios from wide to tall: 16f/9f is about 1.78,
    // 1f is square, and 9f/16f is about 0.56. Each is written as "aspect_ratio" through
    // aspectRatioRef.
    ArrayList aspectRatios = Collections.makeArrayList(new SelectorBuilder.Item[]{
        new SelectorBuilder.Item("default", null, bitmapFromId(R.drawable.ratiofree)),
        new SelectorBuilder.Item(16f / 9f, null, bitmapFromId(R.drawable.ratio16_9)),
        new SelectorBuilder.Item(16f / 10f, null, bitmapFromId(R.drawable.ratio16_10)),
        new SelectorBuilder.Item(3f / 2f, null, bitmapFromId(R.drawable.ratio3_2)),
        new SelectorBuilder.Item(4f / 3f, null, bitmapFromId(R.drawable.ratio4_3)),
        new SelectorBuilder.Item(5f / 4f, null, bitmapFromId(R.drawable.ratio5_4)),
        new SelectorBuilder.Item(1f, null, bitmapFromId(R.drawable.ratio1_1)),
        new SelectorBuilder.Item(4f / 5f, null, bitmapFromId(R.drawable.ratio4_5)),
        new SelectorBuilder.Item(3f / 4f, null, bitmapFromId(R.drawable.ratio3_4)),
        new SelectorBuilder.Item(2f / 3f, null, bitmapFromId(R.drawable.ratio2_3)),
        new SelectorBuilder.Item(10f / 16f, null, bitmapFromId(R.drawable.ratio10_16)),
        new SelectorBuilder.Item(9f / 16f, null, bitmapFromId(R.drawable.ratio9_16))
    });
    Pair<ToolbarToggleButton, FluidSelector> aspectRatiosButtonAndSelector = makeItemSelector(parametersToolbar, aspectRatios, getString(R.string.parameter_aspect_ratio), mirrorModel.aspectRatioRef, "aspect_ratio", R.drawable.ic_aspect_ratio);
    FluidSelector aspectRatiosSelector = aspectRatiosButtonAndSelector.right;
    aspectRatioButton = aspectRatiosButtonAndSelector.left;

    // one iteration selector per power of ten, from 10 up to 10^7
    for (int i = 0; i < genericIterationButtons.length; i++) {
      // Math.pow returns a double, so the cast gives 10 for i = 0 up to 10000000 for i = 6, which
      // fits in an int.
      final int maxIterations = (int) Math.pow(10, i + 1);
      // Rounds the slider's float progress to a whole iteration count, for example 37.6f to 38;
      // the cast requires the progress to arrive as a Float.
      Function1 progressMapper = new Function1() {
        @Override
        public Object eval(Object progress) {
          return Math.round((Float) progress);
        }
      };
      // All of these selectors write "iterations" through iterationRef, so they edit whichever
      // filter the current effect pointed that ref at.
      Pair<ToolbarToggleButton, FluidSelector> iterationButtonAndSelector = makeFloatSelector(parametersToolbar, 600, 1, maxIterations, getString(R.string.parameter_iterations), mirrorModel.iterationRef, "iterations", R.drawable.ic_discrete_increase, progressMapper);
      FluidSelector iterationSelector = iterationButtonAndSelector.right;
      ((FluidSelector.ScaleModel) iterationSelector.getModel()).setIntModeMultiple(1).setLogModeExponent(1.f);
      iterationSelector.addPlusMinusFloatButtons(1);
      genericIterationButtons[i] = iterationButtonAndSelector.left;

      viewManager.add(genericIterationButtons[i], ViewManager.FadeInOut.NONE, "genericIterationButtons[" + i + "]");
      viewManager.addCheckedExclusives("parameter buttons", genericIterationButtons[i]);
      viewManager.add(iterationSelector, ViewManager.FadeInOut.NONE, "iterationSelector[" + i + "]");
      viewManager.addVisibilityExclusives("selectors", iterationSelector);
    }

    // Same rounding as inside the loop, for the separate selector capped at 10000; its button and
    // selector are registered with viewManager further down.
    Function1 progressMapper = new Function1() {
      @Override
      public Object eval(Object progress) {
        return Math.round((Float) progress);
      }
    };
    Pair<ToolbarToggleButton, FluidSelector> iteration10000ButtonAndSelector = makeFloatSelector(parametersToolbar, 600, 1, 10000, getString(R.string.parameter_iterations), mirrorModel.iterationRef, "iterations", R.drawable.ic_discrete_increase, progressMapper);
    FluidSelector iteration10000Selector = iteration10000ButtonAndSelector.right;
    ((FluidSelector.ScaleModel) iteration10000Selector.getModel()).setIntModeMultiple(1).setLogModeExponent(1.f);
    iteration10000Selector.addPlusMinusFloatButtons(1);
    genericIteration10000Button = iteration10000ButtonAndSelector.left;

    // Bounds 2 and 100; unlike most selectors, it writes "count" straight into the shared
    // concentricTransformFilter rather than through a ref, so every concentric type sees the same
    // count.
    Pair<ToolbarToggleButton, FluidSelector> concentricCountButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 2, 100, getString(R.string.parameter_count), mirrorModel.concentricTransformFilter, "count", R.drawable.fresnel);
    FluidSelector concentricCountSelector = concentricCountButtonAndSelector.right;
    concentricCountSelector.addPlusMinusFloatButtons(1);
    ((FluidSelector.ScaleModel) concentricCountSelector.getModel()).setIntModeMultiple(1).setLogModeExponent(1.f);
    concentricCountSelector.moveTo(concentricCountSelector.getSelection());
    concentricCountButton = concentricCountButtonAndSelector.left;

    // Bounds 4 and 400 for "count" through countRef; the halftone type points countRef at its
    // filter on apply.
    Pair<ToolbarToggleButton, FluidSelector> resolutionAsCountButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 4, 400, getString(R.string.parameter_resolution), mirrorModel.countRef, "count", R.drawable.ic_discrete_increase);
    FluidSelector resolutionAsCountSelector = resolutionAsCountButtonAndSelector.right;
    resolutionAsCountSelector.addPlusMinusFloatButtons(1);
    ((FluidSelector.ScaleModel) resolutionAsCountSelector.getModel()).setIntModeMultiple(1).setLogModeExponent(1.f);
    genericResolutionAsCountButton = resolutionAsCountButtonAndSelector.left;

    // Angle bounds are -π and π radians; the plus and minus buttons step by π/180, one degree.
    Pair<ToolbarToggleButton, FluidSelector> phaseButtonAndSelector = makeAngleSelector(parametersToolbar, getString(R.string.parameter_angle), mirrorModel.phaseRef, "phase", -(float) Math.PI, (float) Math.PI, R.drawable.ic_angle);
    FluidSelector phaseSelector = phaseButtonAndSelector.right;
    phaseSelector.addPlusMinusFloatButtons((float) Math.PI / 180.f);
    genericPhaseButton = phaseButtonAndSelector.left;

    // Writes "distortion" through bumpRef, while the next selector writes "intensity" through the
    // same ref.
    Pair<ToolbarToggleButton, FluidSelector> componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_distortion), mirrorModel.bumpRef, "distortion", R.drawable.bump_height);
    FluidSelector bumpHeightSelector = componentButtonAndSelector.right;
    bumpHeightSelector.addPlusMinusFloatButtons(1);
    bumpHeightButton = componentButtonAndSelector.left;

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_distortion), mirrorModel.bumpRef, "intensity", R.drawable.bump_height);
    FluidSelector bumpForIntensitySelector = componentButtonAndSelector.right;
    bumpForIntensitySelector.addPlusMinusFloatButtons(1);
    bumpHeightForIntensityButton = componentButtonAndSelector.left;
    // Taken from the functional view groups built at the start of this method, and cast because
    // those groups hand back a View.
    genericIntensityButton = (ToolbarToggleButton) functionalViewGroups.get(com.bravotec.paplib.ui.Parameters.Utils_2.getINTENSITY()).getActivationButton();
    genericNegPosIntensityButton = (ToolbarToggleButton) functionalViewGroups.get(com.bravotec.paplib.ui.Parameters.Utils_2.getINTENSITY_RELATIVE()).getActivationButton();

    // Balance ranges from -100 to 100, so the midpoint 0 sits in the middle of the slider.
    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, -100, 100, getString(R.string.parameter_balance), mirrorModel.balanceRef, "balance", R.drawable.ic_balance_simple);
    FluidSelector balanceSelector = componentButtonAndSelector.right;
    balanceSelector.addPlusMinusFloatButtons(1);
    genericBalanceProButton = componentButtonAndSelector.left;
    genericBalanceProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_variability), mirrorModel.variabilityRef, "variability", R.drawable.ic_variability);
    FluidSelector variabilitySelector = componentButtonAndSelector.right;
    variabilitySelector.addPlusMinusFloatButtons(1);
    genericVariabilityProButton = componentButtonAndSelector.left;
    genericVariabilityProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_dampening), mirrorModel.dampeningRef, "dampening", R.drawable.ic_dampening);
    FluidSelector dampeningSelector = componentButtonAndSelector.right;
    dampeningSelector.addPlusMinusFloatButtons(1);
    genericDampeningProButton = componentButtonAndSelector.left;
    genericDampeningProButton.setShowProRestriction(true);

    // Same ref and argument as the dampening selector above; only the range differs, -100 to 100
    // instead of 0 to 100.
    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, -100, 100, getString(R.string.parameter_dampening), mirrorModel.dampeningRef, "dampening", R.drawable.ic_dampening);
    FluidSelector negPosDampeningSelector = componentButtonAndSelector.right;
    negPosDampeningSelector.addPlusMinusFloatButtons(1);
    genericNegPosDampeningProButton = componentButtonAndSelector.left;
    genericNegPosDampeningProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_displacement), mirrorModel.displacementRef, "displacement", R.drawable.ic_dampening);
    FluidSelector displacementSelector = componentButtonAndSelector.right;
    displacementSelector.addPlusMinusFloatButtons(1);
    genericDisplacementProButton = componentButtonAndSelector.left;
    genericDisplacementProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_blend), mirrorModel.blendRef, "blend", R.drawable.ic_blend);
    FluidSelector blendSelector = componentButtonAndSelector.right;
    blendSelector.addPlusMinusFloatButtons(1);
    genericBlendButton = componentButtonAndSelector.left;

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_smoothing), mirrorModel.smoothenRef, "smoothing", R.drawable.ic_blur);
    FluidSelector smoothenSelector = componentButtonAndSelector.right;
    smoothenSelector.addPlusMinusFloatButtons(1);
    genericSmoothenButton = componentButtonAndSelector.left;

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, -100, 100, getString(R.string.parameter_aspect_ratio), mirrorModel.subAspectRatioRef, "sub_aspect_ratio", R.drawable.ic_sub_aspect_ratio);
    FluidSelector subAspectRatioSelector = componentButtonAndSelector.right;
    subAspectRatioSelector.addPlusMinusFloatButtons(1);
    subAspectRatioProButton = componentButtonAndSelector.left;
    subAspectRatioProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, -100, 100, getString(R.string.parameter_pixelation), mirrorModel.lowResColorBleedRef, "lowres_color_bleed", R.drawable.ic_square_in_circle);
    FluidSelector lowResColorBleedSelector = componentButtonAndSelector.right;
    lowResColorBleedSelector.addPlusMinusFloatButtons(1);
    lowResColorBleedProButton = componentButtonAndSelector.left;
    lowResColorBleedProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_shadow), mirrorModel.shadowRef, "shadow", R.drawable.ic_shadow);
    FluidSelector shadowSelector = componentButtonAndSelector.right;
    shadowSelector.addPlusMinusFloatButtons(1);
    shadowButton = componentButtonAndSelector.left;

    componentButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 0, 100, getString(R.string.parameter_roundedness), mirrorModel.roundednessRef, "roundedness", R.drawable.ic_roundedness);
    FluidSelector roundednessSelector = componentButtonAndSelector.right;
    roundednessSelector.addPlusMinusFloatButtons(1);
    genericRoundednessButton = componentButtonAndSelector.left;

    // Perspective is limited to 0 through π/2 radians, a quarter turn.
    componentButtonAndSelector = makeAngleSelector(parametersToolbar, getString(R.string.parameter_perspective), mirrorModel.angleRef, "perspective", 0, (float) Math.PI / 2, R.drawable.ic_perspective);
    FluidSelector perspectiveSelector = componentButtonAndSelector.right;
    perspectiveSelector.addPlusMinusFloatButtons((float) (Math.PI / 180));
    genericPerspectiveButton = componentButtonAndSelector.left;

    // Same angle binding as the plain phase selector, shown with the pro restriction; the next one
    // writes "phase2" through the same ref.
    componentButtonAndSelector = makeAngleSelector(parametersToolbar, getString(R.string.parameter_angle), mirrorModel.phaseRef, "phase", -(float) Math.PI, (float) Math.PI, R.drawable.ic_angle);
    FluidSelector phaseProSelector = componentButtonAndSelector.right;
    phaseProSelector.addPlusMinusFloatButtons((float) Math.PI / 180.f);
    genericPhaseProButton = componentButtonAndSelector.left;
    genericPhaseProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeAngleSelector(parametersToolbar, getString(R.string.parameter_angle), mirrorModel.phaseRef, "phase2", -(float) Math.PI, (float) Math.PI, R.drawable.ic_angle);
    FluidSelector phase2Selector = componentButtonAndSelector.right;
    phase2Selector.addPlusMinusFloatButtons((float) Math.PI / 180.f);
    genericPhase2ProButton = componentButtonAndSelector.left;
    genericPhase2ProButton.setShowProRestriction(true);

    // Writes "angle_in_radians" through angleRef, the ref the perspective selectors also use, but
    // under a different argument.
    componentButtonAndSelector = makeAngleSelector(parametersToolbar, getString(R.string.parameter_rotation), mirrorModel.angleRef, "angle_in_radians", -(float) Math.PI, (float) Math.PI, R.drawable.ic_rotate);
    FluidSelector rotationSelector = componentButtonAndSelector.right;
    rotationSelector.addPlusMinusFloatButtons((float) Math.PI / 180.f);
    genericRotationProButton = componentButtonAndSelector.left;
    genericRotationProButton.setShowProRestriction(true);

    componentButtonAndSelector = makeAngleSelector(parametersToolbar, getString(R.string.parameter_perspective), mirrorModel.angleRef, "perspective", 0, (float) Math.PI / 2, R.drawable.ic_perspective);
    FluidSelector perspectiveProSelector = componentButtonAndSelector.right;
    perspectiveProSelector.addPlusMinusFloatButtons((float) Math.PI / 180.f);
    genericPerspectiveProButton = componentButtonAndSelector.left;
    genericPerspectiveProButton.setShowProRestriction(true);

    // Registered under "countAsResolution", the key the pixel sort types pass, with bounds 30 and
    // 2000; it writes "resolution" through the "pixelCount" ref, which those types point at their
    // "scaled" stage.
    Selectors.Utils.makeFloatSelector("countAsResolution", this, parametersToolbar, bottomLayout, 1000, 30, 2000, getString(R.string.parameter_resolution), null, mirrorModel.getRef("pixelCount"), "resolution", R.drawable.ic_pixel_size, true, false, 1, true);

    // Each item writes a pair of booleans (flip x, flip y); flipping both axes equals a 180-degree
    // rotation, hence that item's label.
    ArrayList flips = Collections.makeArrayList(new SelectorBuilder.Item[]{
        new SelectorBuilder.Item(Collections.makeArrayList(new Object[]{false, false}), getString(R.string.parameter_no_flip), bitmapFromId(R.drawable.s_none)),
        new SelectorBuilder.Item(Collections.makeArrayList(new Object[]{true, false}), getString(R.string.parameter_flipH), bitmapFromId(R.drawable.s_fliph)),
        new SelectorBuilder.Item(Collections.makeArrayList(new Object[]{false, true}), getString(R.string.parameter_flipV), bitmapFromId(R.drawable.s_flipv)),
        new SelectorBuilder.Item(Collections.makeArrayList(new Object[]{true, true}), getString(R.string.parameter_rotate180), bitmapFromId(R.drawable.s_rot180))
    });

    // The first selector writes flip_x1 and flip_y1 and the second flip_x2 and flip_y2 through
    // flipRef; the mirror filter builders set the same four arguments from their flags.
    Pair<ToolbarToggleButton, FluidSelector> flip1ButtonAndSelector = makeItemSelector(parametersToolbar, flips, getString(R.string.parameter_flip), new Argument[]{new Argument(mirrorModel.flipRef, "flip_x1"), new Argument(mirrorModel.flipRef, "flip_y1")}, R.drawable.ic_flip1);
    FluidSelector flip1Selector = flip1ButtonAndSelector.right;
    flip1Button = flip1ButtonAndSelector.left;

    Pair<ToolbarToggleButton, FluidSelector> flip2ButtonAndSelector = makeItemSelector(parametersToolbar, flips, getString(R.string.parameter_flip), new Argument[]{new Argument(mirrorModel.flipRef, "flip_x2"), new Argument(mirrorModel.flipRef, "flip_y2")}, R.drawable.ic_flip2);
    FluidSelector flip2Selector = flip2ButtonAndSelector.right;
    flip2Button = flip2ButtonAndSelector.left;

    // Each button switches gestures to its DelegationMode; drawButton is a trace button in
    // Interaction mode instead.
    moveAndScaleButton = Selectors.Utils.makeMoveAndScaleButton("moveAndScale", this, R.drawable.ic_pan_window, DelegationMode.Window);
    moveAndScaleButton1 = Selectors.Utils.makeMoveAndScaleButton("moveAndScale1", this, R.drawable.ic_pan_bg, DelegationMode.ScaleAndPan1);
    moveAndScaleButton2 = Selectors.Utils.makeMoveAndScaleButton("moveAndScale2", this, R.drawable.ic_pan_fg, DelegationMode.ScaleAndPan2);
    moveAndScaleShapeButton = Selectors.Utils.makeMoveAndScaleButton("moveAndScaleShape", this, R.drawable.ic_pan_shape, DelegationMode.ScaleAndPanShape);
    moveAndScaleLocusButton = Selectors.Utils.makeMoveAndScaleButton("moveAndScaleLocus", this, R.drawable.ic_pan_target, DelegationMode.ScaleAndPanLocus);
    offsetButton = Selectors.Utils.makeMoveAndScaleButton("offset", this, R.drawable.ic_pan, DelegationMode.Offset);
    rotationButton = Selectors.Utils.makeMoveAndScaleButton("modelRotation", this, R.drawable.ic_rotate2, DelegationMode.ModelRotation);
    drawButton = Selectors.Utils.makeTraceButton("draw", this, R.drawable.ic_pencil, DelegationMode.Interaction);

    Function1 progressMapper2 = new Function1() {
      @Override
      public Object eval(Object progress) {
        return Math.round((Float) progress);
      }
    };
    // Bounds 1 and 300 on the same "iterations" argument and ref as the power-of-ten selectors,
    // with the same rounding.
    Pair<ToolbarToggleButton, FluidSelector> iterationButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 1, 300, getString(R.string.parameter_iterations), mirrorModel.iterationRef, "iterations", R.drawable.ic_discrete_increase, progressMapper2);
    FluidSelector iterationSelector = iterationButtonAndSelector.right;
    iterationSelector.addPlusMinusFloatButtons(1);
    ((FluidSelector.ScaleModel) iterationSelector.getModel()).setIntModeMultiple(1).setLogModeExponent(1.f);
    iterationButton = iterationButtonAndSelector.left;

    // Bounds 2 and 256 for the posterize level count, with the argument name as written.
    Pair<ToolbarToggleButton, FluidSelector> posterizeCountButtonAndSelector = makeFloatSelector(parametersToolbar, 500, 2, 256, getString(R.string.parameter_posterization), mirrorModel.posterizeRef, "posterize_cout", R.drawable.ic_posterize);
    FluidSelector posterizeCountSelector = posterizeCountButtonAndSelector.right;
    posterizeCountSelector.addPlusMinusFloatButtons(1);
    ((FluidSelector.ScaleModel) posterizeCountSelector.getModel()).setIntModeMultiple(1).setLogModeExponent(1.f);
    genericPosterizeCountButton = posterizeCountButtonAndSelector.left;
    genericPosterizeCountButton.setShowProRestriction(true);

    // The four color selectors write color1 through color4 through colorRef, the ref the halftone
    // type points at its filter.
    Pair<ToolbarToggleButton, MultiModeColorSelector> color1 = Selectors.Utils.makeMultiModeColorSelector("color1", this, parametersToolbar, bottomLayout, "Color 1", null, mirrorModel.colorRef, "color1", false, false);
    genericColor1Button = color1.left;
    Pair<ToolbarToggleButton, MultiModeColorSelector> color2 = Selectors.Utils.makeMultiModeColorSelector("color2", this, parametersToolbar, bottomLayout, "Color 2", null, mirrorModel.colorRef, "color2", false, false);
    genericColor2Button = color2.left;
    Pair<ToolbarToggleButton, MultiModeColorSelector> color3 = Selectors.Utils.makeMultiModeColorSelector("color3", this, parametersToolbar, bottomLayout, "Color 3", null, mirrorModel.colorRef, "color3", false, false);
    genericColor3Button = color3.left;
    Pair<ToolbarToggleButton, MultiModeColorSelector> color4 = Selectors.Utils.makeMultiModeColorSelector("color4", this, parametersToolbar, bottomLayout, "Color 4", null, mirrorModel.colorRef, "color4", false, false);
    genericColor4Button = color4.left;

    // Rebuilt on each call, so the single "self" entry always refers to the current
    // model.preFilter.
    TypedFunction0<ArrayList<NamedFilter>> getSource = new TypedFunction0<ArrayList<NamedFilter>>() {
      @Override
      public ArrayList<NamedFilter> eval() {
        ArrayList<NamedFilter> list = new ArrayList<>();
        list.add(new NamedFilter("self", model.preFilter));
        return list;
      }
    };
    // The chosen source is written as "source2" through sourceRef.
    Pair<ToolbarToggleButton, FluidSelector> button_pair = makeBookmarkSelector(parametersToolbar, getString(R.string.parameter_source2), getSource, mirrorModel.sourceRef, "source2", R.drawable.ic_bm_recall_field);
    FluidSelector source2BookmarkSelector = button_pair.right;
    source2BookmarkButton = button_pair.left;

    // The power-of-ten iteration buttons, color buttons, intensity buttons and move/scale buttons
    // are not in this list; the iteration buttons joined the checked group inside the loop above.
    filterParameterButtons = new View[]{
        aspectRatioButton,
        bumpHeightButton,
        bumpHeightForIntensityButton,
        genericDampeningProButton,
        genericNegPosDampeningProButton,
        genericBlendButton,
        genericSmoothenButton,
        genericBalanceProButton,
        genericVariabilityProButton,
        subAspectRatioProButton,
        concentricCountButton,
        genericResolutionAsCountButton,
        genericRotationProButton,
        genericPhaseProButton,
        genericPhaseButton,
        genericPhase2ProButton,
        genericPosterizeCountButton,
        genericPerspectiveButton,
        genericPerspectiveProButton,
        lowResColorBleedProButton,
        genericDisplacementProButton,
        shadowButton,
        genericRoundednessButton,
        halftoneModesButton,
        flip1Button,
        flip2Button,
        iterationButton,
        source2BookmarkButton,
        genericIteration10000Button
    };
    filterParameterButtons2.addAll(Collections.arrayList(filterParameterButtons));
    // The move, scale, rotate and draw buttons, kept apart from the filter parameter buttons.
    panZoomButtons = new View[]{
        moveAndScaleButton,
        moveAndScaleButton1,
        moveAndScaleButton2,
        moveAndScaleShapeButton,
        moveAndScaleLocusButton,
        offsetButton,
        rotationButton,
        drawButton
    };

    viewManager.add(areaOfEffectParameterButton, ViewManager.FadeInOut.NONE, "areaOfEffectParameterButton");
    viewManager.add(bumpHeightButton, ViewManager.FadeInOut.NONE, "bumpHeightButton");
    viewManager.add(bumpHeightForIntensityButton, ViewManager.FadeInOut.NONE, "bumpHeightForIntensityButton");
    viewManager.add(genericDampeningProButton, ViewManager.FadeInOut.NONE, "genericDampeningProButton");
    viewManager.add(genericNegPosDampeningProButton, ViewManager.FadeInOut.NONE, "genericNegPosDampeningProButton");
    viewManager.add(genericBlendButton, ViewManager.FadeInOut.NONE, "genericBlendButton");
    viewManager.add(genericSmoothenButton, ViewManager.FadeInOut.NONE, "genericSmoothenButton");
    viewManager.add(genericBalanceProButton, ViewManager.FadeInOut.NONE, "genericBalanceProButton");
    viewManager.add(genericVariabilityProButton, ViewManager.FadeInOut.NONE, "genericVariabilityProButton");
    viewManager.add(subAspectRatioProButton, ViewManager.FadeInOut.NONE, "subAspectRatioProButton");
    viewManager.add(concentricCountButton, ViewManager.FadeInOut.NONE, "concentricCountButton");
    viewManager.add(genericResolutionAsCountButton, ViewManager.FadeInOut.NONE, "genericResolutionAsCountButton");
    viewManager.add(genericRotationProButton, ViewManager.FadeInOut.NONE, "genericRotationProButton");
    viewManager.add(genericPhaseButton, ViewManager.FadeInOut.NONE, "genericPhaseButton");
    viewManager.add(genericPhaseProButton, ViewManager.FadeInOut.NONE, "genericPhaseProButton");
    viewManager.add(genericPhase2ProButton, ViewManager.FadeInOut.NONE, "genericPhase2ProButton");
    viewManager.add(genericPerspectiveButton, ViewManager.FadeInOut.NONE, "genericPerspectiveButton");
    viewManager.add(genericPerspectiveProButton, ViewManager.FadeInOut.NONE, "genericPerspectiveProButton");
    viewManager.add(genericPosterizeCountButton, ViewManager.FadeInOut.NONE, "genericPosterizeCountButton");
    viewManager.add(aspectRatioButton, ViewManager.FadeInOut.NONE, "aspectRatioButton");
    viewManager.add(lowResColorBleedProButton, ViewManager.FadeInOut.NONE, "lowResColorBleedProButton");
    viewManager.add(genericDisplacementProButton, ViewManager.FadeInOut.NONE, "genericDisplacementProButton");
    viewManager.add(shadowButton, ViewManager.FadeInOut.NONE, "shadowButton");
    viewManager.add(genericRoundednessButton, ViewManager.FadeInOut.NONE, "genericRoundednessButton");
    viewManager.add(halftoneModesButton, ViewManager.FadeInOut.NONE, "halftoneModesButton");
    viewManager.add(flip1Button, ViewManager.FadeInOut.NONE, "flip1Button");
    viewManager.add(flip2Button, ViewManager.FadeInOut.NONE, "flip2Button");
    viewManager.add(iterationButton, ViewManager.FadeInOut.NONE, "iterationButton");
    viewManager.add(moveAndScaleButton, ViewManager.FadeInOut.NONE, "moveAndScaleButton");
    viewManager.add(moveAndScaleButton1, ViewManager.FadeInOut.NONE, "moveAndScaleButton1");
    viewManager.add(moveAndScaleButton2, ViewManager.FadeInOut.NONE, "moveAndScaleButton2");
    viewManager.add(moveAndScaleShapeButton, ViewManager.FadeInOut.NONE, "moveAndScaleShapeButton");
    viewManager.add(moveAndScaleLocusButton, ViewManager.FadeInOut.NONE, "moveAndScaleLocusButton");
    viewManager.add(offsetButton, ViewManager.FadeInOut.NONE, "offsetButton");
    viewManager.add(rotationButton, ViewManager.FadeInOut.NONE, "rotationButton");
    viewManager.add(drawButton, ViewManager.FadeInOut.NONE, "drawButton");
    viewManager.add(source2BookmarkButton, ViewManager.FadeInOut.NONE, "source2BookmarkButton");
    viewManager.add(genericIteration10000Button, ViewManager.FadeInOut.NONE, "genericIteration10000Button");
    // The 10000 button joins the "parameter buttons" group here and again through the list on the
    // next line, where it is the last entry.
    viewManager.addCheckedExclusives("parameter buttons", genericIteration10000Button);
    viewManager.addCheckedExclusives("parameter buttons", filterParameterButtons);
    viewManager.add(bumpHeightSelector, ViewManager.FadeInOut.NONE, "bumpHeightSelector");
    viewManager.add(bumpForIntensitySelector, ViewManager.FadeInOut.NONE, "bumpHeightForIntensitySelector");
    viewManager.add(dampeningSelector, ViewManager.FadeInOut.NONE, "genericDampeningProSelector");
    viewManager.add(negPosDampeningSelector, ViewManager.FadeInOut.NONE, "genericNegPosDampeningProSelector");
    viewManager.add(blendSelector, ViewManager.FadeInOut.NONE, "genericBlendSelector");
    viewManager.add(smoothenSelector, ViewManager.FadeInOut.NONE, "genericSmoothenSelector");
    viewManager.add(balanceSelector, ViewManager.FadeInOut.NONE, "genericBalanceSelector");
    viewManager.add(variabilitySelector, ViewManager.FadeInOut.NONE, "genericVariabilitySelector");
    viewManager.add(subAspectRatioSelector, ViewManager.FadeInOut.NONE, "subAspectRatioProSelector");
    viewManager.add(concentricCountSelector, ViewManager.FadeInOut.NONE, "concentricCountSelector");
    viewManager.add(resolutionAsCountSelector, ViewManager.FadeInOut.NONE, "resolutionAsCountSelector");
    viewManager.add(phaseSelector, ViewManager.FadeInOut.NONE, "genericPhaseSelector");
    viewManager.add(phase2Selector, ViewManager.FadeInOut.NONE, "genericPhase2Selector");
    viewManager.add(phaseProSelector, ViewManager.FadeInOut.NONE, "genericPhaseProSelector");
    viewManager.add(rotationSelector, ViewManager.FadeInOut.NONE, "genericRotationProSelector");
    viewManager.add(perspectiveSelector, ViewManager.FadeInOut.NONE, "genericPerspectiveSelector");
    viewManager.add(perspectiveProSelector, ViewManager.FadeInOut.NONE, "genericPerspectiveProSelector");
    viewManager.add(displacementSelector, ViewManager.FadeInOut.NONE, "genericDisplacementProSelector");
    viewManager.add(posterizeCountSelector, ViewManager.FadeInOut.NONE, "genericPosterizeCountSelector");
    viewManager.add(lowResColorBleedSelector, ViewManager.FadeInOut.NONE, "lowResColorBleedProSelector");
    viewManager.add(iterationSelector, ViewManager.FadeInOut.NONE, "iterationSelector");
    viewManager.add(aspectRatiosSelector, ViewManager.FadeInOut.NONE, "aspectRatioSelector");
    viewManager.add(halftoneModesSelector, ViewManager.FadeInOut.NONE, "halftoneModesSelector");
    viewManager.add(flip1Selector, ViewManager.FadeInOut.NONE, "flip1Selector");
    viewManager.add(flip2Selector, ViewManager.FadeInOut.NONE, "flip2Selector");
    viewManager.add(shadowSelector, ViewManager.FadeInOut.NONE, "shadowSelector");
    viewManager.add(roundednessSelector, ViewManager.FadeInOut.NONE, "genericRoundednessSelector");
    viewManager.add(iteration10000Selector, ViewManager.FadeInOut.NONE, "iteration10000Selector");
    // Opening any one of these selectors hides the others, along with the iteration and video
    // frame selectors added to the same group earlier.
    viewManager.addVisibilityExclusives("selectors",
        bumpHeightSelector,
        bumpForIntensitySelector,
        dampeningSelector,
        negPosDampeningSelector,
        blendSelector,
        smoothenSelector,
        balanceSelector,
        variabilitySelector,
        subAspectRatioSelector,
        concentricCountSelector,
        resolutionAsCountSelector,
        rotationSelector,
        phaseSelector,
        phaseProSelector,
        phase2Selector,
        perspectiveSelector,
        perspectiveProSelector,
        displacementSelector,
        posterizeCountSelector,
        lowResColorBleedSelector,
        iterationSelector,
        aspectRatiosSelector,
        halftoneModesSelector,
        flip1Selector,
        flip2Selector,
        shadowSelector,
        roundednessSelector,
        source2BookmarkSelector,
        iteration10000Selector);
    viewManager.add(source2BookmarkSelector, ViewManager.FadeInOut.NONE, "source2BookmarkSelector");

    // The toolbar starts hidden and is made visible elsewhere; it is registered with viewManager
    // at BOTTOM fade like the main toolbar.
    parametersToolbar.setVisibility(View.GONE);
    parametersToolbar.setViewManager(viewManager);
    viewManager.add(parametersToolbar, ViewManager.FadeInOut.BOTTOM, "parametersToolbar");
  }

  /**
   * Concentric types share mirrorModel.concentricTransformFilter. config always points shadowRef
   * at it; on reset it writes the shape, centre (0, 0), scale 0.5 and angle 0 and points filterRef
   * at it. Without reset, the filter keeps whatever shape and arguments the last reset or edits
   * left, for example the heart shape after switching from the heart type.
   */
  public EffectType makeConcentricTransformType(String name, final String shape) {
    EffectType type = new DefaultEffectType(name, mirrorModel.concentricTransformFilter, moveAndScaleButton, moveAndScaleShapeButton, shadowButton, concentricCountButton) {
      @Override
      public void config(boolean reset) {
        // the shadow selector edits the filter that shadowRef points at
        mirrorModel.shadowRef.setRef(mirrorModel.concentricTransformFilter);
        if (reset) {
          mirrorModel.concentricTransformFilter.setArg("type", new Constant(shape));
          mirrorModel.concentricTransformFilter.setArg("x", new Constant(0.0f));
          mirrorModel.concentricTransformFilter.setArg("y", new Constant(0.0f));
          mirrorModel.concentricTransformFilter.setArg("scale", new Constant(0.5f));
          // scale_y is bound to the scale argument itself, not to a copy, so the shape starts
          // uniform and both axes follow one value until the binding is changed.
          mirrorModel.concentricTransformFilter.setArg("scale_y", mirrorModel.concentricTransformFilter.getArg("scale"));
          mirrorModel.concentricTransformFilter.setArg("scale_angle", new Constant(0.0f));
          filterRef.setRef(mirrorModel.concentricTransformFilter);
        }
      }
    };
    // Window mode pans and zooms the innermost picture (offset, scale); shape mode moves and sizes
    // the shape (x, y, size).
    return type.addTranslation(DelegationMode.Window, "offset_x", "offset_y")
        .addScaling(DelegationMode.Window, "scale")
        .addTranslation(DelegationMode.ScaleAndPanShape, "x", "y")
        .addScaling(DelegationMode.ScaleAndPanShape, "size");
  }

  /**
   * Cutout types share mirrorModel.cutoutMirrorFilter. config always points flipRef and shadowRef
   * at it; on reset the two pictures start at x = -0.25 and x = 0.25 on y = 0, each at scale 0.5
   * with no rotation, and the shape key is replaced.
   */
  public EffectType makeCutoutMirrorType(String name, final String shape) {
    EffectType type = new DefaultEffectType(name, mirrorModel.cutoutMirrorFilter, moveAndScaleButton1, moveAndScaleButton2, moveAndScaleShapeButton, shadowButton, flip1Button, flip2Button) {
      @Override
      public void config(boolean reset) {
        // the flip and shadow selectors edit the filter that flipRef and shadowRef point at
        mirrorModel.flipRef.setRef(mirrorModel.cutoutMirrorFilter);
        mirrorModel.shadowRef.setRef(mirrorModel.cutoutMirrorFilter);
        if (reset) {
          mirrorModel.cutoutMirrorFilter.setArg("type", new Constant(shape));
          mirrorModel.cutoutMirrorFilter.setArg("center1_x", new Constant(-0.25f));
          mirrorModel.cutoutMirrorFilter.setArg("center2_x", new Constant(0.25f));
          mirrorModel.cutoutMirrorFilter.setArg("center1_y", new Constant(0.0f));
          mirrorModel.cutoutMirrorFilter.setArg("center2_y", new Constant(0.0f));
          mirrorModel.cutoutMirrorFilter.setArg("scale_x1", new Constant(0.5f));
          mirrorModel.cutoutMirrorFilter.setArg("scale_y1", new Constant(0.5f));
          mirrorModel.cutoutMirrorFilter.setArg("scale_x2", new Constant(0.5f));
          mirrorModel.cutoutMirrorFilter.setArg("scale_y2", new Constant(0.5f));
          mirrorModel.cutoutMirrorFilter.setArg("scale_angle1", new Constant(0.0f));
          mirrorModel.cutoutMirrorFilter.setArg("scale_angle2", new Constant(0.0f));
          filterRef.setRef(mirrorModel.cutoutMirrorFilter);
        }
      }
    };
    // Pan and zoom of the background picture (1), of the picture in the shape (2) and of the shape.
    return type.addTranslation(DelegationMode.ScaleAndPan1, "x1", "y1")
        .addScaling(DelegationMode.ScaleAndPan1, "scale1")
        .addTranslation(DelegationMode.ScaleAndPan2, "x2", "y2")
        .addScaling(DelegationMode.ScaleAndPan2, "scale2")
        .addTranslation(DelegationMode.ScaleAndPanShape, "offset_x", "offset_y")
        .addScaling(DelegationMode.ScaleAndPanShape, "size");
  }

  /**
   * Each call returns a new horizontal MirrorImage over preFilter with aspect ratio 1, zero
   * offsets, scale 1 and the given flips; for example Horizontal 1 passes (false, false, true,
   * false) and flips only x2.
   */
  public Filter makeHorizontalMirrorFilter(final boolean flip_x1, final boolean flip_y1, final boolean flip_x2, final boolean flip_y2) {
    MirrorImage mirror;
    mirror = new MirrorImage();
    mirror.setArg("source", mirrorModel.preFilter);
    mirror.setArg("orientation", new Constant(true)); // horizontal mirror
    mirror.setArg("aspect_ratio", new Constant(1.f));
    mirror.setArg("offset_x", new Constant(0f));
    mirror.setArg("offset_y", new Constant(0f));
    mirror.setArg("flip_x1", new Constant(flip_x1));
    mirror.setArg("flip_y1", new Constant(flip_y1));
    mirror.setArg("flip_x2", new Constant(flip_x2));
    mirror.setArg("flip_y2", new Constant(flip_y2));
    mirror.setArg("scale", new Constant(1f));
    return mirror;
  }

  /**
   * The generator calls makeHorizontalMirrorFilter with the captured flags, so each evaluation
   * gets a new filter. The apply action runs setAspectRatioRef and setFlipRef on getFilter() at
   * apply time, which targets the filter current then rather than one fixed when the type was
   * built.
   */
  public DynamicEffectType makeHorizontalMirrorType(String name, final boolean flip_x1, final boolean flip_y1, final boolean flip_x2, final boolean flip_y2) {
    final FragmentMirror mirror = this;
    final DynamicEffectType HORIZONTAL_MIRROR = new DynamicEffectType(name, new Generator<Filter>() {
      @Override
      public Filter eval() {
        return mirror.makeHorizontalMirrorFilter(flip_x1, flip_y1, flip_x2, flip_y2);
      }
    }, moveAndScaleButton, aspectRatioButton, flip1Button, flip2Button);
    HORIZONTAL_MIRROR.applyAction(new Runnable() {
      @Override
      public void run() {
        mirror.setAspectRatioRef(HORIZONTAL_MIRROR.getFilter()).run();
        mirror.setFlipRef(HORIZONTAL_MIRROR.getFilter()).run();
      }
    })
        .addTranslationAndScaling("offset_x", "offset_y", "scale")
        .addChecked(moveAndScaleButton);
    return HORIZONTAL_MIRROR;
  }

  /**
   * Chains two mirrors: the inner one mirrors preFilter horizontally with the given flips, zero
   * offsets and scale 1, and the returned outer one mirrors that vertically. Only orientation and
   * source are set on the outer filter, and the inner one gets no aspect_ratio, unlike the
   * single-axis builders.
   */
  public Filter makeQuadMirrorFilter(final boolean flip_x1, final boolean flip_y1, final boolean flip_x2, final boolean flip_y2) {
    new MirrorImage();
    MirrorImage result;
    result = new MirrorImage();
    MirrorImage first = new MirrorImage();
    result.setArg("source", first);
    first.setArg("source", mirrorModel.preFilter);
    first.setArg("orientation", new Constant(true)); // horizontal mirror
    first.setArg("offset_x", new Constant(0f));
    first.setArg("offset_y", new Constant(0f));
    first.setArg("flip_x1", new Constant(flip_x1));
    first.setArg("flip_y1", new Constant(flip_y1));
    first.setArg("flip_x2", new Constant(flip_x2));
    first.setArg("flip_y2", new Constant(flip_y2));
    first.setArg("scale", new Constant(1f));
    result.setArg("orientation", new Constant(false)); // vertical mirror

    return result;
  }

  /**
   * Same lazy pattern as the horizontal type: the apply action reads getFilter(), the outer
   * mirror, when the type is applied.
   */
  public DynamicEffectType makeQuadMirrorType(String name, final boolean flip_x1, final boolean flip_y1, final boolean flip_x2, final boolean flip_y2) {
    final FragmentMirror mirror = this;
    final DynamicEffectType result = new DynamicEffectType(name, new Generator<Filter>() {
      @Override
      public Filter eval() {
        return mirror.makeQuadMirrorFilter(flip_x1, flip_y1, flip_x2, flip_y2);
      }
    }, moveAndScaleButton, aspectRatioButton, flip1Button, flip2Button) {
    };
    result.applyAction(new Runnable() {
      @Override
      public void run() {
        mirror.setAspectRatioRef(result.getFilter()).run();
        mirror.setFlipRef(result.getFilter()).run();
      }
    })
        .addTranslationAndScaling("offset_x", "offset_y", "scale")
        .addChecked(moveAndScaleButton);
    return result;
  }

  /**
   * The same argument set as the horizontal builder, with orientation false for a vertical mirror.
   */
  public Filter makeVerticalMirrorFilter(final boolean flip_x1, final boolean flip_y1, final boolean flip_x2, final boolean flip_y2) {
    Filter result;
    result = new MirrorImage();
    result.setArg("source", mirrorModel.preFilter);
    result.setArg("orientation", new Constant(false));
    result.setArg("aspect_ratio", new Constant(1.f));
    result.setArg("offset_x", new Constant(0f));
    result.setArg("offset_y", new Constant(0f));
    result.setArg("flip_x1", new Constant(flip_x1));
    result.setArg("flip_y1", new Constant(flip_y1));
    result.setArg("flip_x2", new Constant(flip_x2));
    result.setArg("flip_y2", new Constant(flip_y2));
    result.setArg("scale", new Constant(1f));
    return result;
  }

  /**
   * Same lazy filter and apply pattern as makeHorizontalMirrorType, using the vertical builder.
   */
  public DynamicEffectType makeVerticalMirrorType(String name, final boolean flip_x1, final boolean flip_y1, final boolean flip_x2, final boolean flip_y2) {
    final FragmentMirror mirror = this;
    final DynamicEffectType result = new DynamicEffectType(name, new Generator<Filter>() {
      @Override
      public Filter eval() {
        return mirror.makeVerticalMirrorFilter(flip_x1, flip_y1, flip_x2, flip_y2);
      }
    }, moveAndScaleButton, aspectRatioButton, flip1Button, flip2Button);

    result.applyAction(new Runnable() {
      @Override
      public void run() {
        mirror.setAspectRatioRef(result.getFilter()).run();
        mirror.setFlipRef(result.getFilter()).run();
      }
    })
        .addTranslationAndScaling("offset_x", "offset_y", "scale")
        .addChecked(moveAndScaleButton);
    return result;
  }

  /**
   * Sets activity and mirrorModel after the super call and returns the inherited rootView instead
   * of the super call's result. The generator group opens only when the "mode" argument equals
   * SHOW_GENERATORS and the filter history is empty; if no button is registered under the group's
   * title, nothing happens.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    Log.d(TAG, ")))))))))) FragmentMirror instantation (onCreateView)");
    activity = (MirrorActivity) getActivity();
    mirrorModel = (MirrorModel) activity.getModel();

    Bundle arguments = getArguments();
    if (arguments != null) {
      String mode = arguments.getString("mode", null);
      if (SHOW_GENERATORS.equals(mode) && model.filterHistory.isEmpty()) {
        ToolbarToggleButton generateTypeButton = typeButtonsByName.get(getString(R.string.group_generate));
        if (generateTypeButton != null) {
          generateTypeButton.setChecked(true);
        }
      }
    }

    Log.d(TAG, ")))))))))) FragmentMirror instantation (onCreateView done)");

    return rootView;
  }

  /**
   * After the base resume, shows the scroll hint for the top and main toolbars once under the
   * "scroll_bars" key, posts the focus hint, and runs the promotion check.
   */
  @Override
  public void onResume() {
    super.onResume();

    RunOnce.runNTimes(1, "scroll_bars", activity, new Runnable() {
      @Override
      public void run() {
        AndroidUtils.showScrollable(topToolbar.getScrollView(), mainToolbar.getScrollView());
      }
    });

    // After a 1500 ms delay, highlights the first type button in the accent color, at most twice
    // in total under the "presets_focus" key.
    focusHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        RunOnce.runNTimes(2, "presets_focus", activity, new Runnable() {
          @Override
          public void run() {
            activity.showFocus(typeButtons[0], getResources().getColor(R.color.colorAccent));
          }
        });
      }
    }, 1500L);

    proposeGlitchLab();
  }

  @Override
  public void onPause() {
    // The null token removes every pending callback and message on focusHandler, so a focus hint
    // still waiting from onResume is dropped before the base pause runs.
    focusHandler.removeCallbacksAndMessages(null);
    super.onPause();
  }

  public void proposeGlitchLab() {
    // GregorianCalendar months count from 0, so each month number is reduced by one.
    GregorianCalendar startDate = new GregorianCalendar(2016, 6 - 1, 29, 0, 0, 0);
    GregorianCalendar endDate = new GregorianCalendar(2019, 9 - 1, 15, 23, 0, 0);
    GregorianCalendar now = new GregorianCalendar();
    // after and before are both strict, so the promotion is proposed only strictly inside the
    // window and only once the model has counted at least 3 sessions.
    if (now.after(startDate) && now.before(endDate) && model.usageStats.sessionCount >= 3) {
      Promote.proposeAppOnce(activity, "Glitch Lab", "com.bravotec.glitch", getString(R.string.propose_glitchlab_from_mirrorlab_text));
    }
  }

  /**
   * Returns a Runnable instead of acting at once, so it can be registered as an apply action; the
   * filter is captured when the Runnable is made, and running it points bumpRef, edited by the
   * bump selectors, at that filter.
   */
  public Runnable setBumpRef(final Filter filter) {
    final FragmentMirror mirror = this;
    return new Runnable() {
      @Override
      public void run() {
        mirror.mirrorModel.bumpRef.setRef(filter);
      }
    };
  }

  /**
   * Same deferred pattern as setBumpRef, pointing lowResColorBleedRef, edited by the pixelation
   * selector, at the captured filter when run.
   */
  public Runnable setLowResColorBleedRef(final Filter filter) {
    final FragmentMirror mirror = this;
    return new Runnable() {
      @Override
      public void run() {
        mirror.mirrorModel.lowResColorBleedRef.setRef(filter);
      }
    };
  }
}
